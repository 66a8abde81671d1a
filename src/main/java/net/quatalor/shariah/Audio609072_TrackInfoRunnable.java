/*
 * Fallback that opens the TRACK_INFO dialog for an item without tags or stream info. It closes
 * GET_TRACK_INFO and clears trackInfoTask and trackInfoItem, which ends the request.
 */
package net.quatalor.shariah;

final class Audio609072_TrackInfoRunnable implements Runnable
{
   final Audio609072 activity;
   final AudioItem item;

   Audio609072_TrackInfoRunnable(Audio609072 audio, AudioItem audioItem)
   {
      activity = audio;
      item = audioItem;
   }

   /**
    * Shows only the item's title and description with the other fields blank. Fields and
    * showingTrackInfo are set before showDialog(TRACK_INFO).
    */
   @Override
   public final void run()
   {
      activity.removeDialog(Audio609072.GET_TRACK_INFO);
      // Dropped here even though nothing was read, so the request is finished on either path.
      activity.trackInfoTask = null; activity.trackInfoItem = null;
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(Audio609072.TRACK_INFO);
   }
}
