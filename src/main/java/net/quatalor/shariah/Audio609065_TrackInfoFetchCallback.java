package net.quatalor.shariah;

final class Audio609065_TrackInfoFetchCallback implements UrlTrackInfoTask.FetchCallback {
   final Audio609065 this$0;
   final AudioItem val$item;

   Audio609065_TrackInfoFetchCallback(Audio609065 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message; any other code is ignored and lastBadHtml
      // keeps its earlier value.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }

   }

   @Override
   public final void onFetchSuccess(ShoutcastInfo info) {
      this.this$0.showTrackInfoDialog(this.val$item, info);
   }
}
