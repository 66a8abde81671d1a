/*
 * Completes a tag request for one item. It closes dialog 3, clears trackInfoTask and pendingItem,
 * fills the track-info fields from the item and the details, and opens dialog 2.
 */
package net.quatalor.shariah;

final class Audio609067_TrackDetailsCallback implements DetailsCallback {
   final Audio609067 audio;
   final AudioItem item;

   Audio609067_TrackDetailsCallback(Audio609067 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onDetails(TrackDetails details) {
      this.audio.removeDialog(3);
      // Both references are dropped whether or not any details were found, which ends this
      // request.
      this.audio.trackInfoTask = null; this.audio.pendingItem = null;
      // Title and description always come from the item; only artist, album and year come from the
      // details.
      this.audio.trackInfoTitle = this.item.title;
      // A null result still opens the info dialog, with artist, album and year blanked so nothing
      // from an earlier track remains.
      if(details != null) {
         this.audio.trackInfoArtist = details.artist;
         this.audio.trackInfoAlbum = details.album;
         this.audio.trackInfoYear = details.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // The Shoutcast line is always cleared; details never supply one.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The scroll offset restarts at 0, and showingTrackInfo is set before showDialog(2).
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
