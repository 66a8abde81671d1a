/*
 * Holds one parsed SHOUTcast status reading, built by the package-private constructor from the
 * seven fields of the status line. Callers tell a real reading from the shared empty one by
 * identity.
 */
package net.quatalor.shariah;

/**
 * A SHOUTcast server's status line: listeners, stream status, bitrate and the song playing.
 */
public class ShoutcastInfo {

    /**
     * This is the shared sentinel, with every count zero and an empty title; empty() always hands
     * out this one instance.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * 0 when the stream is offline.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                  int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle does not return null for a title passed in as
        // null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one "no info" value, compared by ==.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
