/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras
 * and openTrack opens the source stream. copy then moves the bytes into either a public folder
 * file or the media store row, depending on the Android version. The new row's URI becomes the
 * default for the chosen sound type, and a result action is broadcast at the end.
 */
package com.mivorio.dev614087.app1001809;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track, an asset or a
 * file in the audio cache, is copied to the shared folder of that sound type and added to the
 * media store. RINGTONE_SET or ERROR is then sent as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra names and the two result actions, so senders and receivers must
     * use the same string.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app1001809.SetRingtoneService.";

    /**
     * Names the worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Reads the AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras (type 1 ringtone, 2
     * notification, 4 alarm, as in RingtoneManager) and sets the sound.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the insert returns a row URI and the default is set; an IOException
        // anywhere below leaves it so.
        String result = "ERROR";
        try {
            // Any type other than 1 or 2 falls through to the alarms folder, so 4 and also unknown
            // values land there.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // Only the last path segment is kept, so a uri of "songs/bell.mp3" is saved as
            // "bell.mp3".
            String name = new File(item.uri).getName();
            // Opened before the media store is touched, so a track missing from the cache fails
            // without leaving a row behind.
            InputStream in = openTrack(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the media store writes the shared file itself; before, the file is
            // written first and registered by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // copy closes the input stream, so the second copy is reached only on the Q
                // branch, where the stream is still unread.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // A null result means no row was made, and the broadcast stays ERROR.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Opens an asset track under its playlist folder, or the track's file in the audio cache.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is joined as a path, e.g. folder "chimes" and uri "bell.mp3" open
            // "chimes/bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // The cache is looked up by its data file name; an uncached track becomes an IOException
        // and so an ERROR broadcast.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache == null || !cache.isCached(item.uri)) {
            throw new IOException("Not cached: " + item.uri);
        }
        return new FileInputStream(cache.getFilePath(item.uri));
    }

    /**
     * Copies one stream into the other and closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The finally block closes both streams even when a read or write fails.
            in.close();
            out.close();
        }
    }
}
