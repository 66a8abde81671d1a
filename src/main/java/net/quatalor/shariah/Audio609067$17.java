package net.quatalor.shariah;

final class Audio609067$17 implements DetailsCallback {
   final Audio609067 this$0;
   final AudioItem val$item;

   Audio609067$17(Audio609067 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackDetails details) {
      this.this$0.removeDialog(3);
      Audio609067.access$5400(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      // A null result still opens the info dialog, with artist, album and genre blanked so nothing
      // from an earlier track remains.
      if(details != null) {
         this.this$0.infoArtist = details.artist;
         this.this$0.infoAlbum = details.album;
         this.this$0.infoGenre = details.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      // Comment is always cleared; details never supply one.
      this.this$0.infoComment = "";
      this.this$0.infoLocation = this.val$item.location;
      Audio609067.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio609067.access$5600(this.this$0);
      this.this$0.showDialog(2);
   }
}
