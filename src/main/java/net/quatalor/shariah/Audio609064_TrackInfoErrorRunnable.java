/*
 * Failure path of a track-info request. Unlike the other runnables, it leaves trackInfoTask,
 * trackInfoItem and the info fields untouched and opens no info dialog.
 */
package net.quatalor.shariah;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that the track info could not be fetched.
 */
final class Audio609064_TrackInfoErrorRunnable implements Runnable {
	final Audio609064 activity;
	
	Audio609064_TrackInfoErrorRunnable( Audio609064 activity ) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( Audio609064.DIALOG_GETTING_TRACK_INFO );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
