/*
 * Plain holder filled by TrackInfoTask.readTags; its fields start as "" rather than null.
 */
package net.quatalor.shariah;

/**
 * Tags of an audio file; "" for a tag the file lacks.
 */
public class TrackDetails {
    public String artist = "";
    public String album = "";
    public String year = "";
}
