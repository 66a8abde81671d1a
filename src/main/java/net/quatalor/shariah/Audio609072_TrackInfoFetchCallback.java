/*
 * On success, the item this callback was built for and the fetched ShoutcastInfo go to
 * showTrackInfo. On failure nothing is shown, and the URL is stored only for two result codes.
 */
package net.quatalor.shariah;

/**
 * Routes the outcome of a track's URL info fetch back to the activity.
 */
final class Audio609072_TrackInfoFetchCallback implements UrlTrackInfoTask.FetchCallback
{
   final Audio609072 activity;
   final AudioItem item;

   Audio609072_TrackInfoFetchCallback(Audio609072 audio, AudioItem audioItem)
   {
      activity = audio;
      item = audioItem;
   }

   @Override
   public final void onError(String failedUrl, int resultCode)
   {
      // Only result codes -3 and -1 keep the failed URL in lastFailedUrl; other failures are
      // ignored.
      if ((resultCode == -3) || (resultCode == -1))
         activity.lastFailedUrl = failedUrl;
   }

   @Override
   public final void onFetchSuccess(ShoutcastInfo shoutcastInfo)
   {
      // The item comes from the constructor, so each fetch reports for the item it was started
      // with.
      activity.showTrackInfo(item, shoutcastInfo);
   }
}
