/*
 * Base for background lookups of track information. It shares a helper that reads a retriever's
 * tags into a TrackDetails, with "" for any tag the source lacks.
 */
package net.quatalor.shariah;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and reports on the main thread. A cancelled task
 * reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The artist, album and year tags of the source the retriever was set to.
     */
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        // The retriever's data source must already be set; only the artist, album and year keys
        // are read.
        TrackDetails details = new TrackDetails();
        details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent key, which is mapped here to "".
        return value != null ? value : "";
    }
}
