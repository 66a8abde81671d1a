/*
 * When details arrive for one AudioItem, fills the Audio609075 track-info fields from
 * TrackDetails, clears the pending task and track, and swaps the progress dialog for the info
 * dialog. A null result still shows the dialog, with an empty artist, album and year.
 */
package net.quatalor.shariah;

final class TrackDetailsCallback implements DetailsCallback {

    final Audio609075 audio;

    final AudioItem item;


    TrackDetailsCallback(Audio609075 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onDetails(TrackDetails td) {
        // dialog 3 is shown while the track info is fetched, dialog 2 shows it
        this.audio.removeDialog(3);
        this.audio.pendingTask = null; this.audio.pendingTrack = null;
        this.audio.trackInfoTitle = this.item.title;
        if (td != null) {
            this.audio.trackInfoArtist = td.artist;
            this.audio.trackInfoAlbum = td.album;
            this.audio.trackInfoYear = td.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // Reset so the new info opens at the top.
        this.audio.trackInfoScrollY = 0;

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

}
