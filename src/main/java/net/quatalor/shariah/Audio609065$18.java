package net.quatalor.shariah;

final class Audio609065$18 implements Runnable {
   final Audio609065 this$0;
   final AudioItem val$item;

   Audio609065$18(Audio609065 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio609065.access$5400(this.this$0);
      Audio609065.access$5600(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoLocation = this.val$item.location;
      Audio609065.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
