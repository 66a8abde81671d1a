/*
 * doInBackground reads the tags of one asset's byte range with a MediaMetadataRetriever and always
 * closes both the retriever and the descriptor. onPostExecute then passes the result, which is
 * null when reading failed, to the callback.
 */
package net.quatalor.shariah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset and closes its descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final DetailsCallback callback;

    public AssetTrackInfoTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and this task closes it in every case.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor usually covers only
            // part of a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w("AssetTrackInfoTask", "No tags: " + e);
            return null;
        } finally {
            // Each close has its own guard, so a failing release still lets the descriptor close.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetails(details);
    }
}
