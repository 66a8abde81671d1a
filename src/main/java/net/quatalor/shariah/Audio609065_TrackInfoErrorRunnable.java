package net.quatalor.shariah;

import android.widget.Toast;

final class Audio609065_TrackInfoErrorRunnable implements Runnable {
   final Audio609065 this$0;

   Audio609065_TrackInfoErrorRunnable(Audio609065 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
