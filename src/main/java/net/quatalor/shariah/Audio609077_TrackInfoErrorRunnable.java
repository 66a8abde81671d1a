/*
 * Failure path of a track-info request. It shows a long toast and leaves pendingTask, pendingItem
 * and the info fields unchanged.
 */
package net.quatalor.shariah;

import android.widget.Toast;

final class Audio609077_TrackInfoErrorRunnable implements Runnable {
    final Audio609077 audio;

    Audio609077_TrackInfoErrorRunnable(Audio609077 audio609077) {
        audio = audio609077;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is dismissed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
