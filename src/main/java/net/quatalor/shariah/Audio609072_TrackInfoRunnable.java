package net.quatalor.shariah;

final class Audio609072_TrackInfoRunnable implements Runnable
{
   final Audio609072 outer;
   final AudioItem item;

   Audio609072_TrackInfoRunnable(Audio609072 audio, AudioItem audioItem)
   {
      outer = audio;
      item = audioItem;
   }

   /**
    * Shows only the item's title and description with the other fields blank. Fields and
    * showingTrackInfo are set before showDialog(2).
    */
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.trackInfoTask = null; outer.trackInfoItem = null;
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
