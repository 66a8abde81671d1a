/*
 * Streams an HTTP response body into a file while reporting progress to a caller-supplied callback
 * that can also cancel. download opens the connection, rejects listed media types and copies the
 * body into a sibling .part file in 8 KB reads. It renames that file over the target only once
 * every byte is written and the final progress call did not cancel. Every exit path closes the
 * streams, disconnects and removes a leftover .part file.
 */
package net.quatalor.shariah;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, on the calling thread.
 */
public final class DownloadEngine {

    /**
     * Supplied by the caller of download; all three methods are called on the downloading thread.
     */
    public interface DownloadCallback {
        /**
         * Bytes between two onProgress calls.
         */
        int getChunkSize();

        /**
         * Gets the bytes downloaded so far; true cancels the download.
         */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long bytes);
    }

    /**
     * Blocks until the download ends. A normal return leaves either the complete file at `to`, or,
     * when onProgress asked to cancel, nothing. An error, or a Content-Type (without parameters)
     * listed in unacceptableMediaTypes, throws an IOException and leaves nothing at `to` either:
     * the body goes to `to` + ".part" and is renamed only when complete. A null acceptHeader sends
     * no Accept header; a null list accepts every type.
     */
    public static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMediaTypes, DownloadCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        File part = new File(to.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the content type makes the connection send the request, so the Accept header
            // has to be set before this line.
            String type = connection.getContentType();
            if (type != null && unacceptableMediaTypes != null) {
                // Parameters are cut off before comparing, e.g. "text/html; charset=utf-8" becomes
                // "text/html", which is then matched ignoring case.
                String mediaType = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMediaTypes) {
                    if (mediaType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mediaType + " from " + from);
                    }
                }
            }
            // A missing or unknown length is -1, so setTotalBytes is called only when the size is
            // known.
            int length = connection.getContentLength();
            if (length > 0) {
                cb.setTotalBytes(length);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            int chunkSize = cb.getChunkSize();
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                downloaded += count;
                // Progress is reported once at least chunkSize bytes have arrived since the last
                // report. With full 8192-byte reads and a chunk size of 100000, the first report
                // comes after 13 reads, at 106496 bytes. A chunk size of 0 or less reports after
                // every read.
                if (downloaded - reported >= chunkSize) {
                    reported = downloaded;
                    if (cb.onProgress(downloaded)) {
                        return;
                    }
                }
            }
            // A final report always gives the total, even if that total was just reported, and is
            // the last chance to cancel before the file appears at `to`.
            if (cb.onProgress(downloaded)) {
                return;
            }
            // Closed before renaming so every byte is flushed to the .part file; the second close
            // in finally has no effect.
            out.close();
            if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
            complete = true;
        } finally {
            // The outcome is settled by now, so a failing close changes nothing.
            close(out);
            close(in);
            connection.disconnect();
            // Reached on cancel, on any exception and on a failed rename, so no partial file stays
            // behind.
            if (!complete) {
                part.delete();
            }
        }
    }

    /**
     * Swallows close failures so they cannot replace the exception or return already leaving
     * download.
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
