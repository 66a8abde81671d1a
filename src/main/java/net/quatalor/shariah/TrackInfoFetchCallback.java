package net.quatalor.shariah;

/**
 * Passes the fetched Shoutcast info for one item back to the activity.
 */
final class TrackInfoFetchCallback implements UrlTrackInfoTask.FetchCallback {

    final Audio609075 audio;

    final AudioItem item;


    TrackInfoFetchCallback(Audio609075 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onError(String failedUrl, int result) {
        switch (result) {
            // Only -3 and -1 store the URL in lastFailedUrl. Other results leave the earlier value
            // in place.
            case -3:
            case -1:
                this.audio.lastFailedUrl = failedUrl;
                break;
        }
    }


    @Override
    public final void onFetchSuccess(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

}
