/*
 * Reads a track's tags off the main thread with MediaMetadataRetriever and delivers them, or null
 * on failure, to a DetailsCallback on the main thread.
 */
package net.quatalor.shariah;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a file, given by its path or its http(s) URL.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackDetails> {

    private final DetailsCallback callback;

    public FileTrackInfoTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote sources go through the overload that takes request headers, here an empty
            // map; anything else is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w("FileTrackInfoTask", "No tags for " + uri + ": " + e);
            return null;
        } finally {
            // release runs on every path, and a failure there is ignored so it cannot replace the
            // result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetails(details);
    }
}
