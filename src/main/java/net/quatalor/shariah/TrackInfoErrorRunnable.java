/*
 * Removes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package net.quatalor.shariah;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio609075 audio;


    TrackInfoErrorRunnable(Audio609075 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        // dialog 3 is shown while the track info is fetched
        this.audio.removeDialog(3);
        Toast toast = Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();

    }

}
