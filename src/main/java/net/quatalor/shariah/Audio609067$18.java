package net.quatalor.shariah;

final class Audio609067$18 implements Runnable {
   final Audio609067 this$0;
   final AudioItem val$item;

   Audio609067$18(Audio609067 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio609067.access$5400(this.this$0);
      Audio609067.access$5600(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoLocation = this.val$item.location;
      Audio609067.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
