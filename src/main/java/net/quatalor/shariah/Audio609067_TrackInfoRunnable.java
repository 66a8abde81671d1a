/*
 * Opens dialog 2 for an item without tag or stream info. It closes dialog 3 and drops
 * trackInfoTask and pendingItem. Only the item's title and description are kept, the rest is
 * blanked and the scroll offset is reset to 0.
 */
package net.quatalor.shariah;

final class Audio609067_TrackInfoRunnable implements Runnable {
   final Audio609067 audio;
   final AudioItem item;

   Audio609067_TrackInfoRunnable(Audio609067 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null; this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
