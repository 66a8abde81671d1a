/*
 * Finishes a tag request for one item. It closes GET_TRACK_INFO, clears trackInfoTask and
 * trackInfoItem, and opens TRACK_INFO filled from the item and the details.
 */
package net.quatalor.shariah;

final class Audio609072_TrackDetailsCallback implements DetailsCallback
{
   final Audio609072 activity;
   final AudioItem item;

   Audio609072_TrackDetailsCallback(Audio609072 audio, AudioItem audioItem)
   {
      activity = audio;
      item = audioItem;
   }

   /**
    * With null details, artist, album and year are shown empty rather than skipping the dialog.
    * Every field is set before showDialog(TRACK_INFO) so the dialog is filled from them.
    */
   @Override
   public final void onDetails(TrackDetails trackDetails)
   {
      activity.removeDialog(Audio609072.GET_TRACK_INFO);
      // Both references are dropped here whether or not any details were found.
      activity.trackInfoTask = null; activity.trackInfoItem = null;
      // Title and description come from the item; only artist, album and year come from the
      // details.
      activity.trackInfoTitle = item.title;
      if (trackDetails != null)
      {
         activity.trackInfoArtist = trackDetails.artist;
         activity.trackInfoAlbum = trackDetails.album;
         activity.trackInfoYear = trackDetails.year;
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      // Stream info is always blank on this path.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(Audio609072.TRACK_INFO);
   }
}
