package net.quatalor.shariah;

final class Audio609077$17
    implements DetailsCallback {

    Audio609077$17(Audio609077 audio609077, AudioItem item) {
        audio = audio609077;
        this.item = item;
    }

    final Audio609077 audio;
    final AudioItem item;

    @Override
    public final void onDetails(TrackDetails trackDetails) {
        audio.removeDialog(3);
        Audio609077.access$5400(audio);
        audio.trackInfoTitle = item.title;
        // Null details still open dialog 2, with artist, album and year blanked so values from an
        // earlier track do not show. Shoutcast is always cleared here.
        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio609077.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio609077.access$5600(audio);
        audio.showDialog(2);
    }
}
