/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's own extras. onStartCommand runs on the main
 * thread and acts on cancel intents at once, matching them against the URI and timestamp that
 * onHandleIntent stores in volatile fields for the request in progress. A matching cancel sets the
 * service flag and the current ProgressListener's flag, and reportProgress hands that flag back to
 * HttpDownloader. onHandleIntent reads the extras, downloadFile resolves the destination, holds a
 * wifi lock around HttpDownloader.download, and the outcome picks the cancelled, downloaded or
 * error broadcast.
 */
package com.mivorio.dev230101.app214369;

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
     * Broadcast action: download is starting
     */
    private static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev230101.app214369.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast action: download progress
     */
    private static final String BROADCAST_PROGRESS =
            "com.mivorio.dev230101.app214369.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast action: download cancelled
     */
    private static final String BROADCAST_CANCELLED =
            "com.mivorio.dev230101.app214369.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast action: download completed
     */
    private static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev230101.app214369.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast action: download error
     */
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app214369.FileDownloader.broadcast.ERROR";

    /**
     * The source URI
     */
    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev230101.app214369.extra.FROM_URI";

    /**
     * The destination path/filename
     */
    private static final String EXTRA_TO_PATH =
            "com.mivorio.dev230101.app214369.extra.TO_PATH";

    /**
     * A timestamp identifying the request
     */
    private static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev230101.app214369.extra.TIMESTAMP";

    /**
     * (Boolean) whether to replace any existing file at the destination
     */
    private static final String EXTRA_OVERWRITE =
            "com.mivorio.dev230101.app214369.extra.OVERWRITE";

    /**
     * The Accept header to use for a server request
     */
    private static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev230101.app214369.extra.ACCEPT_HEADER";

    /**
     * MIME types considered to be invalid for the received content
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev230101.app214369.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The progress value reported by the downloader
     */
    private static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev230101.app214369.extra.PROGRESS_BYTES";

    /**
     * The full byte size of the download, if available
     */
    private static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev230101.app214369.extra.TOTAL_BYTES";

    /**
     * An explanatory error message
     */
    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev230101.app214369.extra.ERROR_MESSAGE";

    /**
     * Cancel action
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev230101.app214369.FileDownloader.action.CANCEL";

    /**
     * Set in onCreate and used by every send method, so no broadcast can be sent before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * URI of the request being handled; written on the worker thread and read by onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile String fromUri;

    // the timestamp of the request currently being handled
    private volatile long timestamp;

    /**
     * Cleared at the start of each request and set by a matching cancel or by onDestroy;
     * onHandleIntent checks it after the download returns to choose the cancelled broadcast over
     * the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download in downloadFile and kept here so that onStartCommand and
     * onDestroy can set its own cancelled flag, which reportProgress returns to HttpDownloader.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a download still running on the worker thread is asked to
        // stop at its next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_CANCEL: {
                        String incomingUri = intent.getStringExtra(EXTRA_FROM_URI);
                        long incomingTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                        // ignore a cancel request that is older than the current download
                        boolean timestampOkay =
                                incomingTimestamp == 0 ||
                                timestamp == 0 ||
                                incomingTimestamp >= timestamp;
                        // Because && binds tighter than ||, a cancel with no URI extra cancels
                        // whatever is running; otherwise the URI must be non-empty, equal the
                        // current one and pass the timestamp check. Example: with a current
                        // timestamp of 1000, a cancel stamped 900 for the same URI is ignored,
                        // while one stamped 0, 1000 or 1200 cancels.
                        if (incomingUri == null ||
                                incomingUri.length() > 0 &&
                                incomingUri.equals(fromUri) &&
                                timestampOkay)
                        {
                            cancelled = true;
                            if (progressListener != null) {
                                progressListener.cancelled = true;
                            }
                            // The broadcast copies the cancel intent's extras but reports the URI
                            // of the running download.
                            sendCancelled(fromUri, intent);
                            stopSelf();
                        }
                        break;
                    }
                }
            }
        }
        // Every intent, cancel ones included, is handed to super, which queues it for
        // onHandleIntent, so the service stops only after the last one; a cancel is skipped there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand and arrive here only because
        // super queued them.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset before the new request's fields are read, so a cancel aimed at the previous
        // request does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp is stored as 0, which the cancel check treats as matching a cancel
        // with any timestamp.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String tempToPath = intent.getStringExtra(EXTRA_TO_PATH);
        String tempAcceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> tempUnacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || tempToPath == null) {
            // error - the service wasn't configured correctly
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File toPath = downloadFile(
                fromUri,
                tempToPath,
                tempAcceptHeader,
                tempUnacceptableMimeTypes,
                overwrite,
                intent
        );
        // Cancellation wins: even if downloadFile returned a file, a cancel that arrived meanwhile
        // yields the cancelled broadcast. A null result without a cancel means downloadFile
        // already sent an error, so nothing more is sent.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else if (toPath != null) {
            sendDownloaded(fromUri, toPath.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(
            String fromUri,
            String toPath,
            String tempAcceptHeader,
            Collection<String> tempUnacceptableMimeTypes,
            boolean overwrite,
            Intent originalIntent)
    {
        if (fromUri == null || toPath == null) {
            // error - the service wasn't configured correctly
            return null;
        }
        File toDestinationFile = new File(toPath);
        if (toDestinationFile.isDirectory()) {
            // a directory was given, so try to infer the filename from the source URI
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // This is thrown rather than sent as an error broadcast, and onHandleIntent does
                // not catch it.
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename)
                );
            }
            toDestinationFile = new File(toDestinationFile, fileName);
        }
        // With overwrite off, an existing file counts as success without any network access, and
        // onHandleIntent then sends the downloaded broadcast for it unless a cancel arrived.
        if (!overwrite && toDestinationFile.exists()) {
            return toDestinationFile;
        }

        // hold a wifi lock so that network access isn't cut off during the download
        WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock =
                wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock no matter how often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                String filePath = toDestinationFile.getAbsolutePath();
                // The downloading broadcast carries the resolved absolute path, which may include
                // a filename inferred from the URI.
                sendDownloading(fromUri, filePath, originalIntent);
                // Each download gets a fresh listener, whose cancelled flag starts false, holding
                // a copy of the request intent for its progress broadcasts.
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                HttpDownloader.download(
                    fromUri,
                    toDestinationFile,
                    tempAcceptHeader,
                    tempUnacceptableMimeTypes,
                    progressListener
                );

                // let onHandleIntent() know which file was written, since its name
                // may have been inferred
                return toDestinationFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message becomes the error text, and the method then falls through
                // to return null.
                sendError(fromUri, e.getMessage(), originalIntent);
            }
        } finally {
            // This runs on every exit from the try, including the successful return and any
            // unchecked exception from the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Each broadcast starts from the request's extras and then writes its own keys, so receivers
     * still see the request's timestamp and other extras while the URI and path set here replace
     * the request's values.
     */
    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The extras come from the intent passed in, which is the cancel intent when called from
     * onStartCommand and the download request when called from onHandleIntent.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also used from onHandleIntent for missing parameters, where fromUri may itself be null.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    //--------------------------------------------------------------------------------------
    final class ProgressListener implements HttpDownloader.Callback {
        /**
         * Holds whatever the downloader reports through setTotalBytes and stays 0 until then,
         * which makes every chunk the 2 MiB minimum.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Set from the service's main-thread callbacks and read on the worker thread in
         * reportProgress.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * @return the size of the reported progress chunks: 5% of the total size,
         * but at least 2 MiB
         */
        @Override
        public final int getChunkSize() {
            // Example: a 100 MiB total gives 5% of 104,857,600, that is 5,242,880-byte chunks; a
            // 10 MiB total gives 524,288, so the 2,097,152 floor applies instead.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        /**
         * @param bytesDownloaded The progress value reported by the downloader
         * @return true to cancel the download; false to let it continue
         */
        @Override
        public final boolean reportProgress(long bytesDownloaded) {
            // Once the listener is cancelled, no further progress broadcasts go out, and returning
            // true asks the downloader to stop.
            if (!cancelled) {
                sendProgress(
                    fromUri,
                    bytesDownloaded,
                    totalBytes,
                    originalIntent
                );
            }
            return cancelled;
        }

        private void sendProgress(
                String fromUri,
                long progressBytes,
                long totalBytes,
                Intent originalIntent) {

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // The extras come from the copy of the request intent taken when the listener was
                // created.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
