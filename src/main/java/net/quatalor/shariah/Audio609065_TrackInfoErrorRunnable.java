/*
 * Failure path of a track-info request. It leaves pendingTask, pendingItem and the info fields
 * unchanged and shows a long toast instead of the info dialog.
 */
package net.quatalor.shariah;

import android.widget.Toast;

final class Audio609065_TrackInfoErrorRunnable implements Runnable {
   final Audio609065 audio;

   Audio609065_TrackInfoErrorRunnable(Audio609065 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio609065.GETTING_TRACK_INFO_DIALOG_ID);
      // The progress dialog (GETTING_TRACK_INFO_DIALOG_ID) is dismissed first.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
