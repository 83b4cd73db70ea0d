/*
 * Deletes one file in the background and reports the outcome. execute takes a path, doInBackground
 * deletes only its first element with File.delete, and onPostExecute passes the boolean to the
 * DeleteCallback given at construction.
 */
package com.mivorio.dev614087.app1001809;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome back on the main thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    /**
     * Told, on the main thread, whether the file was deleted.
     */
    public interface DeleteCallback {
        /** Called with true when the file is gone. */
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    /** Makes a deleter that reports to callback. */
    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete returns false when nothing could be removed, so a path that never existed
        // also reports false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
