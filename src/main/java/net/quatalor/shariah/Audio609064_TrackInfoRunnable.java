/*
 * Opens the info dialog for an item without tag or stream info. It clears trackInfoTask and
 * trackInfoItem, so this request ends just as it does in the details callback.
 */
package net.quatalor.shariah;

/**
 * Closes dialog 3 and shows dialog 2 with only the item's title and description; every other info
 * field is set to empty.
 */
final class Audio609064_TrackInfoRunnable implements Runnable {
	final Audio609064 activity;
	
	final AudioItem item;
	
	Audio609064_TrackInfoRunnable( Audio609064 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( Audio609064.DIALOG_GETTING_TRACK_INFO );
		activity.trackInfoTask = null; activity.trackInfoItem = null;
		// Only the title and description come from the item; artist, album, year and Shoutcast are
		// blanked so that nothing from an earlier track remains.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Every field is assigned before showDialog is called.
		activity.showingTrackInfo = true;
		activity.showDialog( Audio609064.DIALOG_TRACK_INFO_ID );
	}
}
