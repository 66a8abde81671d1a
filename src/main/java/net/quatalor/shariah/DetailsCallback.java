/*
 * A one-method callback through which the tag-reading tasks deliver their result.
 */
package net.quatalor.shariah;

/**
 * Receives the tags read by AssetTrackInfoTask or FileTrackInfoTask, on the main thread; null when
 * none could be read.
 */
public interface DetailsCallback {
    void onDetails(TrackDetails details);
}
