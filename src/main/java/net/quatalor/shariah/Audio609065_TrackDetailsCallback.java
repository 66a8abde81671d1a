package net.quatalor.shariah;

final class Audio609065_TrackDetailsCallback implements DetailsCallback {
   final Audio609065 this$0;
   final AudioItem val$item;

   Audio609065_TrackDetailsCallback(Audio609065 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onDetails(TrackDetails details) {
      this.this$0.removeDialog(3);
      this.this$0.pendingTask = null; this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result still opens the info dialog, with artist, album and year blanked so nothing
      // from an earlier track remains.
      if(details != null) {
         this.this$0.trackInfoArtist = details.artist;
         this.this$0.trackInfoAlbum = details.album;
         this.this$0.trackInfoYear = details.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The stream info is always cleared; details never supply one.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
