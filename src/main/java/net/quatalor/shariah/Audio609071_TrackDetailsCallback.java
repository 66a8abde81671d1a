/*
 * Finishes a tag request for one item by filling the activity's track-info fields and opening
 * TrackInfoDialog. Title and description always come from the item; only artist, album and year
 * come from the details.
 */
package net.quatalor.shariah;

final class Audio609071_TrackDetailsCallback implements DetailsCallback
{
    final Audio609071 activity;
    final AudioItem item;

    Audio609071_TrackDetailsCallback(Audio609071 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
        // Dialog 3 is closed before dialog 2 shows the details.
        activity.removeDialog(Audio609071.GettingTrackInfoDialog);

        // Both references are cleared as the request completes, whether or not details were found.
        activity.trackInfoTask = null; activity.trackInfoItem = null;

        activity.trackInfoTitle = item.title;

        // With no details, artist, album and year become empty strings, never null.
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Always blanked, because details carry no stream info, so a value from an earlier stream
        // cannot remain.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        // The scroll position is reset before showingTrackInfo is set and dialog 2 is shown.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

        activity.showDialog(Audio609071.TrackInfoDialog);
    }
}
