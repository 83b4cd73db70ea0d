/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED. onStartCommand
 * runs on the main thread, so a cancel intent can act at once instead of waiting in the queue. The
 * cancel works by setting volatile flags that the worker reads. The progress listener returns the
 * shared flag to DownloadHelper to abort the transfer. sourceUri and timestamp record the request
 * in progress so that a cancel can be matched against it. Every broadcast carries the extras of
 * the request it belongs to.
 */
package com.mivorio.dev614087.app1001809;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The progress listener for one transfer. Its cancelled flag is written on the main thread and
     * read on the worker thread, which is why the flag is volatile.
     */
    final class DownloadProgress implements DownloadHelper.Listener {
        private Intent requestIntent;
        private String fromUri;

        /**
         * This stays 0 until setTotalBytes is called, so the progress interval falls back to the 2
         * MB floor.
         */
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgress(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // Returns true to abort the download.
        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and the listener returns
            // true on every call.
            if (!cancelled) {
                Intent progressIntent = new Intent("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    progressIntent.putExtras(requestIntent.getExtras());
                }
                // FROM_URI is put after the copied request extras, so it replaces any value those
                // extras held under the same key.
                progressIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PROGRESS_BYTES", downloadedBytes);
                progressIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MB.
        @Override
        public final int getProgressInterval() {
            // For a 100 MB total (104857600), 5% is 5242880, which is above 2097152, so the
            // interval is 5 MB. For a 10 MB total, 5% is 524288, so the floor of 2 MB applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    /**
     * The worker thread creates this, and onStartCommand and onDestroy read it on the main thread.
     * It is null until the first transfer starts.
     */
    volatile DownloadProgress progressCallback;
    /**
     * This flag is only ever set to true, in onDestroy and for a matching cancel. Once set, it
     * stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Set before validation in onHandleIntent, so that a cancel arriving during the transfer can
     * compare its URI and timestamp against the current request.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager. onCreate runs before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a running transfer stop at its next progress report.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were handled in onStartCommand.
        if ("com.mivorio.dev614087.app1001809.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev614087.app1001809.extra.TIMESTAMP", 0);
        String destPath = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev614087.app1001809.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1001809.extra.OVERWRITE", true);

        // A missing path still sends ERROR, carrying whatever URI was given, which may be null.
        if (sourceUri == null || destPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // The result is null after an IOException, and ERROR has already been broadcast in that
        // case. When overwrite is false and the file exists, the existing file is returned without
        // any transfer.
        File destFile = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the transfer returns, so a cancelled download does not report DOWNLOADED;
        // onStartCommand has already reported CANCELLED.
        if (cancelled) {
            return;
        }

        // A file kept because overwrite was false is also reported as DOWNLOADED.
        if (destFile != null) {
            String toPath = destFile.getAbsolutePath();
            Intent downloadedIntent = new Intent("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", sourceUri);
            downloadedIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev614087.app1001809.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev614087.app1001809.extra.TIMESTAMP", 0);
                // A cancel older than the running request is ignored; a zero on either side skips
                // this check. For example, if the running timestamp is 500, a cancel with 400
                // fails and a cancel with 500 passes.
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty URI never matches. Any other
                // URI must equal the current sourceUri.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOk)) {
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }
                    // The broadcast carries the running request's URI rather than the cancel's own
                    // URI, so a null-URI cancel still reports what it stopped.
                    sendCancelledBroadcast(sourceUri, intent);
                    // stopSelf without a start id stops the service even if other requests are
                    // still queued.
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel, is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Resolves the destination file, holds a Wi-Fi lock, announces DOWNLOADING, and runs the
     * transfer with a fresh progress listener. It returns the file, or null if an IOException
     * occurred.
     */
    private File downloadFile(String sourceUri, String destPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        if (sourceUri == null || destPath == null) {
            return null;
        }

        File destFile = new File(destPath);
        // When the path is a directory, a file name is guessed from the URI. For example,
        // ".../files/report.pdf" gives report.pdf inside that directory.
        if (destFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null) {
                // This exception is not an IOException, so it is not caught below and propagates
                // out of onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, fileName);
        }

        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context
                .WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock however many times
                // it was acquired.
                wifiLock.setReferenceCounted(false);

                try {
                    // If acquire throws UnsupportedOperationException, the stack trace is printed
                    // and the download continues without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String displayPath = destFile.getAbsolutePath();
            Intent startBroadcastIntent = new Intent("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.DOWNLOADING");
            startBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                startBroadcastIntent.putExtras(intent.getExtras());
            }
            startBroadcastIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", sourceUri);
            startBroadcastIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH", displayPath);
            broadcastManager.sendBroadcast(startBroadcastIntent);

            // The listener gets its own copy of the request intent, whose extras it copies into
            // each PROGRESS broadcast.
            progressCallback = new DownloadProgress(sourceUri, new Intent(intent));
            // A cancel that came before the callback existed still stops the transfer.
            progressCallback.cancelled = cancelled;
            DownloadHelper.download(sourceUri, destFile, acceptHeader, unacceptableMimeTypes,
                    progressCallback);
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message may be null, and it is sent as the ERROR text unchanged.
            sendErrorBroadcast(sourceUri, e.getMessage(), intent);
            destFile = null;
        } finally {
            // Runs on every exit, including exceptions. The isHeld check covers the case where
            // acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return destFile;
    }

    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when the request has some. FROM_URI is added afterwards, so it
        // takes precedence.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent errorIntent = new Intent("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            errorIntent.putExtras(requestIntent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev614087.app1001809.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
