/*
 * Opens dialog 2 for an item with only its title and description. It closes dialog 3, clears
 * pendingTask and pendingItem, blanks artist, album, year and Shoutcast, and resets the scroll
 * offset to 0.
 */
package net.quatalor.shariah;

final class Audio609077_TrackInfoRunnable

    implements Runnable {

    Audio609077_TrackInfoRunnable(Audio609077 audio609077, AudioItem item) {
        audio = audio609077;
        this.item = item;
    }

    final Audio609077 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
