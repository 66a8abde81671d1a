/*
 * Routes the outcome of a URL track-info fetch for one item back to the activity.
 */
package net.quatalor.shariah;

final class Audio609077_TrackInfoFetchCallback
    implements UrlTrackInfoTask.FetchCallback {

    Audio609077_TrackInfoFetchCallback(Audio609077 audio609077, AudioItem item) {
        audio = audio609077;
        this.item = item;
    }

    final Audio609077 audio;
    final AudioItem item;

    @Override
    public final void onError(String failedUrl, int code) {
        // Only -3 and -1 record the failed URL. Any other code, negative or not, leaves
        // lastFailedUrl as it was.
        if (code < 0) {
            if (code == -3 || code == -1) {
                audio.lastFailedUrl = failedUrl;
            }
        }
    }

    @Override
    public final void onFetchSuccess(ShoutcastInfo info) {
        // Success hands this callback's item and the ShoutcastInfo to showTrackInfoDialog.
        audio.showTrackInfoDialog(item, info);
    }
}
