/*
 * Downloads a file from a URI to a local path on the IntentService worker thread and reports each
 * stage through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the caller's extras. onStartCommand runs on the main thread, so it can act on
 * a CANCEL intent while onHandleIntent is still busy. The volatile fields fromUri, timestamp and
 * cancelled are shared between the two threads. Cancellation reaches DownloadTask through the
 * ProgressCallback flag, which onProgress returns.
 */
package com.ixlerel.dev5820.app747038;

import android.app.IntentService;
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
     * Set in onCreate; every send method uses it, so no broadcast can be sent before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Created anew for each download in downloadFile; onDestroy and a matching cancel set its flag
     * so the running DownloadTask sees it on its next onProgress.
     */
    ProgressCallback progressCallback;
    /**
     * Identify the download being handled; written on the worker thread in onHandleIntent and read
     * on the main thread in onStartCommand, hence volatile.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so an in-flight download is told to stop before the service is torn
        // down.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel intents are examined here, on the main thread, rather than queued behind the
        // running download in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev5820.app747038.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev5820.app747038.extra.TIMESTAMP", 0);
                // A zero timestamp on either side skips the age check; otherwise the cancel must
                // be no older than the running download, e.g. running 1000 with cancel 900 is
                // ignored, while cancel 1000 or 1200 applies.
                boolean ok = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A null FROM_URI cancels whatever is running; an empty one never matches; any
                // other value must equal the current fromUri and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && ok)) {
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }
                    // Reports the running download's URI, not the cancel intent's, which may be
                    // null.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields so onStartCommand can match later cancel intents against this download.
        fromUri = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev5820.app747038.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev5820.app747038.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app747038.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before localFile so a cancelled run reports CANCELLED whatever downloadFile
            // returned; a null file without cancellation means downloadFile has already sent
            // ERROR.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (localFile != null) {
                sendDownloaded(fromUri, localFile.getAbsolutePath(), intent);
            }
        } else {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    // INTERNAL ///////////////////////////////////////////////////////////////////////////////////////

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent intent) {
        File localFile = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a name guessed from the URI, e.g. directory /sdcard/x and
            // URI ending in a.pdf gives /sdcard/x/a.pdf.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            // With overwrite off, an existing file is returned without any network access, so
            // onHandleIntent sends DOWNLOADED with no DOWNLOADING or PROGRESS before it.
            if (!overwrite && toFile.exists()) {
                localFile = toFile;
            } else {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Keeps Wi-Fi up during the transfer; without reference counting, the single
                // release in finally undoes the acquire, and a failed acquire is only logged while
                // the download goes ahead.
                WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    sendDownloading(fromUri, toFile.getAbsolutePath(), intent);
                    // A copy of the intent is given to the callback so every PROGRESS broadcast
                    // carries the original extras.
                    progressCallback = new ProgressCallback(fromUri, new Intent(intent));
                    DownloadTask.download(fromUri, toFile, acceptHeader,
                            unacceptableMimeTypes, progressCallback);
                    // Reached only if DownloadTask returned without throwing IOException.
                    localFile = toFile;
                } catch(IOException e) {
                    e.printStackTrace();
                    // The message goes out as ERROR_MESSAGE and localFile stays null; other
                    // exceptions, such as the IllegalArgumentException above, are not caught here.
                    sendError(fromUri, e.getMessage(), intent);
                } finally {
                    // isHeld guards the case where acquire threw and the lock was never taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return localFile;
    }

    private void sendDownloading(final String fromUri, final String toPath, final Intent intent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Caller extras go in first, so the FROM_URI and TO_PATH set below replace any values
            // of the same name.
            downloadingIntent.putExtras(intent.getExtras());
        }
        downloadingIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void sendDownloaded(final String fromUri, final String toPath, final Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        resultIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void sendCancelled(final String fromUri, final Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel may come without extras.
        if (intent != null && intent.getExtras() != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendError(final String fromUri, final String error, final Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.ixlerel.dev5820.app747038.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Adapts DownloadTask's callback to this service: it records the total size, sizes the read
     * buffer and turns progress into PROGRESS broadcasts until cancelled.
     */
    final class ProgressCallback implements DownloadTask.DownloadCallback {

        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressCallback(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never below the floor, e.g. 100 MB gives 5 MB
            // and 10 MB gives 512 KB, raised to 2 MB; before setTotalBytes, totalBytes is 0, so
            // the floor applies.
            double fivePercent = 0.05 * totalBytes;
            return Math.max((int) fivePercent, 2097152); // min buffer = 2MB
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the true return value
            // tells DownloadTask to stop.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        private void sendProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent intent) {
            Intent progressIntent = new Intent();
            progressIntent.setAction("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.PROGRESS");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                progressIntent.putExtras(intent.getExtras());
            }
            progressIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", fromUri);
            progressIntent.putExtra("com.ixlerel.dev5820.app747038.extra.PROGRESS_BYTES", progressBytes);
            progressIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(progressIntent);
        }
    }
}
