/*
 * Routes the outcome of a URL track-info fetch for one item back to the activity. Success hands
 * the item and its ShoutcastInfo to showTrackInfo; failure at most records the URL and shows
 * nothing.
 */
package net.quatalor.shariah;

final class Audio609071_TrackInfoFetchCallback implements UrlTrackInfoTask.FetchCallback
{
    final Audio609071 activity;
    final AudioItem item;

    Audio609071_TrackInfoFetchCallback(Audio609071 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String failedUrl, int errCode) {
        // Only error codes -3 and -1 keep the failed URL; every other code is ignored.
        if (errCode == -3 || errCode == -1) {
            activity.lastFailedUrl = failedUrl;
        }
    }

    @Override
    public final void onFetchSuccess(ShoutcastInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }
}
