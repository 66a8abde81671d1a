package net.quatalor.shariah;

final class Audio609072_TrackDetailsCallback implements DetailsCallback
{
   final Audio609072 outer;
   final AudioItem item;

   Audio609072_TrackDetailsCallback(Audio609072 audio, AudioItem audioItem)
   {
      outer = audio;
      item = audioItem;
   }

   /**
    * With null details, artist, album and year are shown empty rather than skipping the dialog.
    * Every field is set before showDialog(2) so the dialog is filled from them.
    */
   @Override
   public final void onDetails(TrackDetails trackDetails)
   {
      outer.removeDialog(3);
      outer.trackInfoTask = null; outer.trackInfoItem = null;
      outer.trackInfoTitle = item.title;
      if (trackDetails != null)
      {
         outer.trackInfoArtist = trackDetails.artist;
         outer.trackInfoAlbum = trackDetails.album;
         outer.trackInfoYear = trackDetails.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
