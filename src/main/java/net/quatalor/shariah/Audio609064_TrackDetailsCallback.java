/*
 * Receives the tag details read for one audio item and turns them into the activity's track-info
 * state. It also ends the request by clearing trackInfoTask and trackInfoItem.
 */
package net.quatalor.shariah;

/**
 * When the details arrive, closes dialog 3, fills the activity's info fields and then shows dialog
 * 2.
 */
final class Audio609064_TrackDetailsCallback implements DetailsCallback {
	final Audio609064 activity;
	
	final AudioItem item;
	
	Audio609064_TrackDetailsCallback( Audio609064 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDetails( TrackDetails details ) {
		activity.removeDialog( Audio609064.DIALOG_GETTING_TRACK_INFO );
		// Both references are dropped whether or not any details were found.
		activity.trackInfoTask = null; activity.trackInfoItem = null;
		// Title and description always come from the item; only artist, album and year come from
		// the details.
		activity.trackInfoTitle = item.title;
		// Null details leave the text fields empty rather than null.
		if ( details != null ) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The saved scroll offset restarts at 0 for each new track.
		activity.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.showDialog( Audio609064.DIALOG_TRACK_INFO_ID );
	}
}
