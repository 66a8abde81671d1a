package net.quatalor.shariah;

import android.widget.Toast;

final class Audio609072_TrackInfoErrorRunnable implements Runnable
{
   final Audio609072 outer;

   Audio609072_TrackInfoErrorRunnable(Audio609072 audio)
   {
      outer = audio;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
