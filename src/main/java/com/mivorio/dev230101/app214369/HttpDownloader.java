/*
 * Fetches one URL into one file on the calling thread. The flow is: request, status check,
 * content-type check, then a copy loop that asks the Callback for a chunk size and reports
 * progress. Any report can stop the copy. Every exit path closes both streams and the connection.
 */
package com.mivorio.dev230101.app214369;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Streams a URL into a file over HttpURLConnection and reports the progress to a Callback,
 * which can cancel the download.
 */
final class HttpDownloader {

    interface Callback {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /**
         * @return true to cancel the download
         */
        boolean reportProgress(long bytesDownloaded);
    }

    private HttpDownloader() {
    }

    /**
     * A cancelled or broken download leaves no partial file behind.
     */
    static void download(
            String fromUri,
            File to,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            Callback cb) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the status sends the request, so a non-2xx reply throws before the target
            // file is created.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // A server that sends no Content-Type passes this check.
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" counts as "text/html"
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength is -1 when the server gives no length, so the total is only
            // reported when it is known.
            long length = connection.getContentLength();
            if (length >= 0) {
                cb.setTotalBytes(length);
            }
            boolean cancelled = false;
            boolean finished = false;
            InputStream in = connection.getInputStream();
            // Opening the stream creates the file or empties an existing one.
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // With a chunk size of 65536, the first report comes after the read that crosses
                // 65536 bytes, say at 69632. The next comes once 65536 more bytes have arrived, at
                // 135168 or later.
                long nextReport = cb.getChunkSize();
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        nextReport = bytes + cb.getChunkSize();
                        cancelled = cb.reportProgress(bytes);
                    }
                }
                // A body shorter than the declared length is treated as a broken download, so the
                // finally block deletes the file.
                if (!cancelled && (length >= 0) && (bytes < length)) {
                    throw new IOException("Download ended after " + bytes + " of " + length + " bytes: " + fromUri);
                }
                // This final report passes the exact total even when the last threshold was not
                // reached, and it can still cancel.
                if (!cancelled) {
                    cancelled = cb.reportProgress(bytes);
                }
                finished = true;
            } finally {
                out.close();
                in.close();
                // finished is set only after the last report, so an exception or a cancel removes
                // the file.
                if (cancelled || !finished) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
