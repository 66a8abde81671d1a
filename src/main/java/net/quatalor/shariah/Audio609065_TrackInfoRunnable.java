/*
 * Opens the info dialog for an item with only its title and description. It dismisses the progress
 * dialog, clears pendingTask and pendingItem, blanks artist, album, year and stream info, resets
 * the scroll offset to 0 and shows TRACK_INFO_DIALOG_ID.
 */
package net.quatalor.shariah;

final class Audio609065_TrackInfoRunnable implements Runnable {
   final Audio609065 audio;
   final AudioItem item;

   Audio609065_TrackInfoRunnable(Audio609065 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio609065.GETTING_TRACK_INFO_DIALOG_ID);
      this.audio.pendingTask = null; this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio609065.TRACK_INFO_DIALOG_ID);
   }
}
