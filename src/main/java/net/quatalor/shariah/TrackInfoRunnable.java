/*
 * Shows the info dialog for one AudioItem with only its title and description, blanking the
 * artist, album, year and stream fields. The pending task and track are cleared first.
 */
package net.quatalor.shariah;

final class TrackInfoRunnable implements Runnable {

    final Audio609075 audio;

    final AudioItem item;


    TrackInfoRunnable(Audio609075 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        // dialog 3 is shown while the track info is fetched, dialog 2 shows it
        this.audio.removeDialog(3);
        this.audio.pendingTask = null; this.audio.pendingTrack = null;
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
