/*
 * Receives the outcome of a URL track-info fetch for one item. Success forwards the ShoutcastInfo
 * together with this item to showTrackInfo; failure at most records the URL.
 */
package net.quatalor.shariah;

/**
 * Fetch callback for one item; only error codes -1 and -3 store the failed URL, and other codes are
 * ignored.
 */
final class Audio609064_TrackInfoFetchCallback implements UrlTrackInfoTask.FetchCallback {
	final Audio609064 activity;
	
	final AudioItem item;
	
	Audio609064_TrackInfoFetchCallback( Audio609064 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onError( String failedUrl, int code ) {
		// Any other code leaves lastFailedUrl as it was, and nothing is shown to the user here.
		if ( ( code == -1 ) || ( code == -3 ) ) {
			activity.lastFailedUrl = failedUrl;
		}
	}
	
	@Override
	public final void onFetchSuccess( ShoutcastInfo info ) {
		// Hands the fetched info for this item to the activity.
		activity.showTrackInfo( item, info );
	}
}
