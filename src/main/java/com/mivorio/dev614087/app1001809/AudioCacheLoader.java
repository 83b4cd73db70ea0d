/*
 * Each request runs on the IntentService worker thread. It checks that the named file exists,
 * parses it with read into a fresh AudioCacheMap, and hands that map to AudioCacheService. Every
 * request ends with exactly one broadcast.
 */
package com.mivorio.dev614087.app1001809;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the cache file named by extra.FILENAME from the app's private files, registers the map
 * with AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /** Makes the service. */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache file of the given name from the app's private files into a new map.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The new map has the default cache size and no delete callback. An entry beyond that size
        // evicts the oldest one while reading and deletes its file, and nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))));
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
        String result = "LOADED";
        // A missing file skips reading and is reported as FILE_NOT_FOUND. An IOException while
        // reading reports ERROR, and no map is registered.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev614087.app1001809.AudioCacheLoader.broadcast." + result, intent);
    }
}
