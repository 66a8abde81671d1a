/*
 * Opens TrackInfoDialog for an item without reading any tags. It closes GettingTrackInfoDialog,
 * ends the request by clearing trackInfoTask and trackInfoItem, and keeps only the item's title
 * and description.
 */
package net.quatalor.shariah;

final class Audio609071_TrackInfoRunnable implements Runnable
{
    final Audio609071 activity;
    final AudioItem item;

    Audio609071_TrackInfoRunnable(Audio609071 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the details callback, but artist, album, year and Shoutcast are always
        // empty.
        activity.removeDialog(Audio609071.GettingTrackInfoDialog);

        // Cleared even though nothing was read, so the request counts as finished on this path
        // too.
        activity.trackInfoTask = null; activity.trackInfoItem = null;

        // Title and description come straight from the item.
        activity.trackInfoTitle = item.title;

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Reset before showingTrackInfo is set and dialog 2 opens.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio609071.TrackInfoDialog);
    }
}
