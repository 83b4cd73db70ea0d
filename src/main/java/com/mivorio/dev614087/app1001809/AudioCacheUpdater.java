/*
 * Records a finished download in an audio cache and writes that cache to disk, using
 * AudioCacheSaver's foreground, save and broadcast helpers. It updates the cache already
 * registered in AudioCacheService when there is one, so screens see the change. Otherwise it reads
 * the cache from its file first.
 */
package com.mivorio.dev614087.app1001809;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Marks the track extra.KEY downloaded to extra.PATH in the cache named by
 * extra.AUDIO_CACHE_FILENAME, saves that cache, and broadcasts SAVED or ERROR with the request's
 * extras. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    /** Makes the service. */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.KEY");
        // Starts as SAVED; only an IOException from reading or saving turns it into ERROR.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // When reading throws, nothing is changed and the request is reported as ERROR.
                map = AudioCacheLoader.read(this, filename);
            }
            // Path, flag and DOWNLOADED state are all set before the save, so the written file
            // holds all three together.
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev614087.app1001809.AudioCacheUpdater.broadcast." + result, intent);
    }
}
