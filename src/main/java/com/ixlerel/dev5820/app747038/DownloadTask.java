/*
 * Streams an HTTP response body into a .part file beside the target in chunks sized by the
 * callback, reporting progress after each chunk, then renames it to the target; a finally block
 * disconnects and deletes the .part file on every path.
 */
package com.ixlerel.dev5820.app747038;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET, on the calling thread.
 */
public class DownloadTask {

    /**
     * Added to the target's path while the download runs; the file gets its own name only once
     * it is complete.
     */
    static final String PART_SUFFIX = ".part";

    public interface DownloadCallback {
        /**
         * The length the server announced, or -1 when it gave none.
         */
        void setTotalBytes(final long totalBytes);

        /**
         * Bytes read between two onProgress calls; asked once setTotalBytes has been called.
         */
        int getBufferSize();

        /**
         * Called with the bytes stored so far; returning true stops the download.
         */
        boolean onProgress(final long progressBytes);
    }

    /**
     * Sends acceptHeader as the Accept header (when given) and refuses an answer whose
     * Content-Type is in unacceptableMimeTypes with an IOException. A download that fails or is
     * stopped leaves no file behind, and one that is stopped returns normally.
     */
    public static void download(final String fromUri, final File toFile, final String acceptHeader,
                                final Collection<String> unacceptableMimeTypes,
                                final DownloadCallback callback) throws IOException {
        final File partFile = new File(toFile.getPath() + PART_SUFFIX);
        // The cast needs an http or https URL; other schemes fail here with ClassCastException.
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // This call sends the request, so the Accept header must already be set.
            final int responseCode = connection.getResponseCode();
            // Only 200 counts; a 204 or 206, for example, ends in IOException.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // "text/html; charset=UTF-8" is compared as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(contentType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                }
            }
            // getContentLength is an int and is -1 when the length is missing or too large for an
            // int.
            callback.setTotalBytes(connection.getContentLength());
            // A size of 0 makes fill return 0 at once, so the loop body never runs and an empty
            // file becomes the target.
            final byte[] buffer = new byte[callback.getBufferSize()];
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                long progressBytes = 0;
                int count;
                // With an 8192-byte buffer and a 20000-byte body, fill returns 8192, 8192, 3616
                // and then 0, so onProgress sees 8192, 16384 and 20000.
                while (!stopped && (count = fill(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A true on the last chunk still counts as stopped, so even a complete file is
                    // discarded.
                    stopped = callback.onProgress(progressBytes);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!stopped && !partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
        } finally {
            connection.disconnect();
            // After a successful rename the .part file is gone and this does nothing.
            partFile.delete();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the bytes read.
     */
    private static int fill(final InputStream in, final byte[] buffer) throws IOException {
        // InputStream.read blocks for at least one byte or returns -1, so a short fill means the
        // stream has ended.
        int filled = 0;
        int count;
        while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
            filled += count;
        }
        return filled;
    }
}
