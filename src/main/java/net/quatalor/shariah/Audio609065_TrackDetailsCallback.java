/*
 * Takes the tags read for one item, ends the pending request and opens the track-info dialog. In
 * order, it dismisses the GETTING_TRACK_INFO_DIALOG_ID dialog and clears pendingTask and
 * pendingItem. It then copies the title and description from the item and the artist, album and
 * year from the details. Finally it shows TRACK_INFO_DIALOG_ID.
 */
package net.quatalor.shariah;

final class Audio609065_TrackDetailsCallback implements DetailsCallback {
   final Audio609065 audio;
   final AudioItem item;

   Audio609065_TrackDetailsCallback(Audio609065 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onDetails(TrackDetails details) {
      this.audio.removeDialog(Audio609065.GETTING_TRACK_INFO_DIALOG_ID);
      this.audio.pendingTask = null; this.audio.pendingItem = null;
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

      // The stream info is always cleared; details never supply one.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The saved scroll offset restarts at 0 for each new track.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio609065.TRACK_INFO_DIALOG_ID);
   }
}
