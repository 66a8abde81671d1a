/*
 * Failure path of a track-info request. It leaves trackInfoTask, trackInfoItem and the info fields
 * as they were and does not show TrackInfoDialog.
 */
package net.quatalor.shariah;

import android.widget.Toast;

final class Audio609071_TrackInfoErrorRunnable implements Runnable
{
    final Audio609071 activity;

    Audio609071_TrackInfoErrorRunnable(Audio609071 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of track info.
        activity.removeDialog(Audio609071.GettingTrackInfoDialog);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
