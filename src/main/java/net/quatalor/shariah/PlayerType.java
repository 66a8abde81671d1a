/*
 * Lists the playback kinds, of which there is one, STREAM.
 */
package net.quatalor.shariah;

/**
 * How tracks are played; the player plays every kind of item as a stream through MediaPlayer.
 */
public enum PlayerType {
	STREAM
}
