/*
 * Failure path of a track-info request. It closes GET_TRACK_INFO and shows a long toast, leaving
 * trackInfoTask, trackInfoItem and the info fields as they were.
 */
package net.quatalor.shariah;

import android.widget.Toast;

final class Audio609072_TrackInfoErrorRunnable implements Runnable
{
   final Audio609072 activity;

   Audio609072_TrackInfoErrorRunnable(Audio609072 audio)
   {
      activity = audio;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(Audio609072.GET_TRACK_INFO);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
