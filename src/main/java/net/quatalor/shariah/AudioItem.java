/*
 * Describes one playable track and passes between components as a Parcelable. The type decides how
 * the track is played and shared through isAsset, isUrl and isCacheable. matches and areSame
 * compare items by uri only. writeToParcel and CREATOR keep the same field order.
 */
package net.quatalor.shariah;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is the entry of the files array: an asset name relative to
 * Playlist.audioFolder, or the URL of a file or live stream. It is also the cache key.
 */
public class AudioItem implements Parcelable {

	/**
	 * The values of the track_types arrays. A feed entry is expanded into its tracks and never
	 * becomes an item.
	 */
	public enum TrackType {
		ASSET, URL, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Case-insensitive. An unknown value is a resource error, so it throws.
		 */
		public static TrackType fromString(String typesArrayValue) {
			// For example, " stream " becomes STREAM. A null value throws a NullPointerException,
			// and an unknown one throws an IllegalArgumentException from valueOf.
			return valueOf(typesArrayValue.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title;
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A shared placeholder; it has no uri, so it matches nothing.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * A web URL that goes into the share text.
	 */
	public boolean isUrl() {
		return type == TrackType.URL || type == TrackType.STREAM;
	}

	/**
	 * A remote file that can be downloaded into the cache.
	 */
	public boolean isCacheable() {
		return type == TrackType.URL;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean matches(AudioItem other) {
		// Items with a null uri never match, so the empty placeholder does not even match itself;
		// areSame covers that case by identity.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Identity is checked first, so two nulls or one instance count as the same; a null a with
		// a non-null b does not.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type is stored by name so the creator can rebuild the constant with valueOf.
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The three reads are evaluated left to right and follow the first three writes: uri,
			// title, description.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
