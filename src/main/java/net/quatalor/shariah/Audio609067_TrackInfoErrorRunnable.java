/*
 * Failure path of a track-info request. It shows a long toast and leaves trackInfoTask,
 * pendingItem and the info fields untouched.
 */
package net.quatalor.shariah;

import android.widget.Toast;

final class Audio609067_TrackInfoErrorRunnable implements Runnable {
   final Audio609067 audio;

   Audio609067_TrackInfoErrorRunnable(Audio609067 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is dismissed first.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
