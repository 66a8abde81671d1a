/*
 * Routes the outcome of a URL track-info fetch for one item back to the activity. Success passes
 * the item and its ShoutcastInfo to postTrackInfo, while failure can only record the URL.
 */
package net.quatalor.shariah;

final class Audio609067_TrackInfoFetchCallback implements UrlTrackInfoTask.FetchCallback {
   final Audio609067 audio;
   final AudioItem item;

   Audio609067_TrackInfoFetchCallback(Audio609067 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onError(String failedUrl, int code) {
      // Only codes -3 and -1 record the failed URL; any other code is ignored and lastFailedUrl
      // keeps its earlier value.
      if(code == -3 || code == -1) {
         this.audio.lastFailedUrl = failedUrl;
      }

   }

   @Override
   public final void onFetchSuccess(ShoutcastInfo info) {
      // The item is the one this callback was built with; it is not read back from the activity.
      this.audio.postTrackInfo(this.item, info);
   }
}
