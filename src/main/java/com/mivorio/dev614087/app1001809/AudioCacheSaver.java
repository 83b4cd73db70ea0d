/*
 * Writes an in-memory audio cache to the app's private storage on a background worker and then
 * reports the outcome by local broadcast. onHandleIntent looks the cache up in AudioCacheService
 * by the FILENAME extra and writes it through save. It then broadcasts an action ending in SAVED
 * or ERROR that carries every extra of the request, so receivers can match the reply to their
 * request. AudioCacheUpdater shares the static startForeground, save and broadcast helpers and
 * runs under the same notification id.
 */
package com.mivorio.dev614087.app1001809;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the registered cache named by extra.FILENAME to that file of the app's private files and
 * broadcasts SAVED or ERROR with the request's extras. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /** Id of the notification the saver and the updater run in the foreground with. */
    static final int NOTIFICATION_ID = 2;

    /** Makes the service. */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground.
     */
    static void startForeground(Service service) {
        // A service started with startForegroundService has to call startForeground soon after it
        // starts; the notification uses the channel id audio_cache.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /**
     * Writes the map to the file of the given name in the app's private files.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // getFileStreamPath resolves the name inside the app's private files directory, and
        // FileOutputStream truncates any file already there.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(context.getFileStreamPath(filename))));
        try {
            map.writeTo(out);
        } finally {
            // Closing in finally flushes the buffer and releases the file even when writeTo
            // throws; the IOException still goes to the caller.
            out.close();
        }
    }

    /**
     * Sends the action in category DEFAULT, with the request's extras, to the app's local receivers.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category of the intent has
        // to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all the request's extras, so the reply carries FILENAME and anything
        // else the sender added.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
        // A null filename or a name with no registered cache both give null here, and the request
        // ends as ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // Starts as ERROR; only a save that completes switches it to SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR below
            }
        }
        // For a successful save the action is
        // com.mivorio.dev614087.app1001809.AudioCacheSaver.broadcast.SAVED.
        broadcast(this, "com.mivorio.dev614087.app1001809.AudioCacheSaver.broadcast." + result, intent);
    }
}
