/*
 * Finishes a tag request for one item. It closes dialog 3, clears pendingTask and pendingItem,
 * fills the track-info fields and opens dialog 2.
 */
package net.quatalor.shariah;

final class Audio609077_TrackDetailsCallback
    implements DetailsCallback {

    Audio609077_TrackDetailsCallback(Audio609077 audio609077, AudioItem item) {
        audio = audio609077;
        this.item = item;
    }

    final Audio609077 audio;
    final AudioItem item;

    @Override
    public final void onDetails(TrackDetails trackDetails) {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        // Title and description come from the item, never from the details.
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
        // The scroll offset restarts at 0, and showingTrackInfo is set before showDialog(2).
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
