/*
 * Models an ordered track list with a current position, an optional shuffled play order and repeat
 * handling. Playlist answers index queries and moves through its tracks by the play order.
 * PlaylistBuilder collects tracks from parallel string arrays, optionally fetching RSS feeds on a
 * worker thread, and turns them into a Playlist. PlaylistLoader round-trips a Playlist through
 * JSON in app-private storage. Builder and loader keep volatile pending, running and cancelled
 * flags, so the main thread can poll and stop work running on another thread.
 */
package net.quatalor.shariah;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, its play order and its modes. It is built
 * from the screen's four resource arrays (PlaylistBuilder) and saved to and loaded from an
 * app-private JSON file (PlaylistLoader).
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/**
	 * A manual move goes on to the next track even when one track repeats; the player replays
	 * that track itself when it completes.
	 */
	public enum AdvanceReason { MANUAL }

	/**
	 * The asset folder of the asset tracks, e.g. uri "a.wav" is the asset "audio/a.wav".
	 */
	static final String AUDIO_FOLDER = "audio";

	/**
	 * Shared by all lists for shuffling; java.util.Random may be used from several threads.
	 */
	private static final Random random = new Random();

	public String id;
	public String name;
	public String title;
	public String description;
	public String author;
	public String category;
	public String version;
	public String artwork;
	public String language;
	public String source;
	public String url;
	public String publicationDate;
	public String publisher;
	public String location;
	public String info;
	/**
	 * Indexes, currentIndex and the shuffled order all refer to positions in this list; the
	 * shuffled order is rebuilt when its length no longer matches the list's size.
	 */
	public List<AudioItem> tracks = new ArrayList<>();
	public long timestamp;
	public int sortOrder;
	public String audioFolder;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The screen that shows this list; the player's notification opens it.
	 */
	String ownerClassName;
	/**
	 * May hold any int, including out-of-range values from setCurrentIndex; the getters treat such
	 * a value as no current track.
	 */
	private int currentIndex;
	/**
	 * The shuffled play order (positions to track indexes), used while shuffleMode is SHUFFLE.
	 */
	private int[] order;

	/**
	 * True if any entry of the types array is a feed, which only the manager's worker expands.
	 */
	public static boolean isExpandable(Context c, int typesResId, int filesResId) {
		// Only the types array is read; the first FEED entry ends the scan.
		for (String type : c.getResources().getStringArray(typesResId)) {
			if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before the service's list is compared. A list needs nothing loaded beyond what it
	 * holds, so there is nothing to do.
	 */
	public static void ensureLoaded() {
	}

	public int size() {
		return tracks.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? tracks.get(i) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public void setCurrentIndex(int i) {
		// No range check here. An invalid index makes getCurrentItem return null, and the next
		// step starts from the first position of the play order.
		currentIndex = i;
	}

	public boolean isCurrentIndex(int i) {
		return isValidIndex(i) && i == currentIndex;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < tracks.size();
	}

	/**
	 * The index of this very item.
	 */
	public int indexOf(AudioItem item) {
		// -1 when the item is not in the list.
		return tracks.indexOf(item);
	}

	public int indexOf(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// A null uri never matches; the first track with an equal uri wins, and -1 means none.
			if (uri != null && uri.equals(tracks.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUriAt(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	/**
	 * The same logical list: a reloaded or expanded copy keeps the id.
	 */
	public boolean isSameAs(Playlist other) {
		// Two lists without an id are never the same, even when a list is compared with itself.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdentical(Object other) {
		return other == this;
	}

	/**
	 * The same tracks in the same play order.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Size is checked first so the two play orders below have equal length.
		if (other == null || other.size() != size()) {
			return false;
		}
		// In SHUFFLE mode without a fitting order, playOrder shuffles that list as a side effect.
		// Position k of one order is compared with position k of the other, so the same tracks
		// shuffled differently do not count as the same order.
		int[] mine = playOrder();
		int[] theirs = other.playOrder();
		for (int k = 0; k < mine.length; k++) {
			if (!tracks.get(mine[k]).matches(other.tracks.get(theirs[k]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A new random play order. The current track leads it, so next() goes on through all the
	 * others before the order ends.
	 */
	public void shuffle() {
		int n = tracks.size();
		order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		// Fisher-Yates: each position from the end swaps with a random position at or before it,
		// giving every permutation the same chance.
		for (int i = n - 1; i > 0; i--) {
			swap(order, i, random.nextInt(i + 1));
		}
		// With no current track (-1) nothing matches, and the order stays as shuffled. E.g.
		// current 2 and order [3,2,0,1]: k=1 holds 2 and swaps with position 0, giving [2,3,0,1].
		int current = getCurrentIndex();
		for (int k = 0; k < n; k++) {
			if (order[k] == current) {
				swap(order, 0, k);
			}
		}
	}

	private static void swap(int[] a, int i, int j) {
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	public void previous() {
		step(-1);
	}

	public void next(AdvanceReason reason) {
		step(1);
	}

	private int[] playOrder() {
		int n = tracks.size();
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Reshuffled lazily when there is no order yet or the track count has changed since
			// the last shuffle.
			if (order == null || order.length != n) {
				shuffle();
			}
			return order;
		}
		// Sequential mode builds the identity order afresh on every call.
		int[] sequence = new int[n];
		for (int i = 0; i < n; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	/**
	 * Moves through the play order. Past either end it wraps round only when all tracks repeat;
	 * otherwise the current index stays. With no current track it starts at the order's first.
	 */
	private void step(int delta) {
		int n = tracks.size();
		if (n == 0) {
			return;
		}
		int[] o = playOrder();
		int position = -1;
		// Finds where the current track sits in the play order; an out-of-range currentIndex
		// matches no position.
		for (int k = 0; k < n; k++) {
			if (o[k] == currentIndex) {
				position = k;
			}
		}
		if (position < 0) {
			currentIndex = o[0];
			return;
		}
		// E.g. 4 tracks in sequence, current 3, step +1: to is 4, which becomes (4+4)%4 = 0 with
		// ALL_TRACKS, while the current track stays 3 otherwise. Stepping back from position 0
		// gives (-1+4)%4 = 3; adding n keeps the remainder non-negative.
		int to = position + delta;
		if (to < 0 || to >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return;
			}
			to = (to + n) % n;
		}
		currentIndex = o[to];
	}

	/**
	 * Collects metadata and tracks, possibly on a worker thread, and build then turns them into a
	 * Playlist. The volatile flags let another thread poll progress and cancel.
	 */
	public static class PlaylistBuilder {
		public String name;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public int currentIndex;
		public String title;
		public String description;
		public String author;
		public String category;
		public String version;
		public String artwork;
		public String language;
		public String source;
		public String url;
		public String publicationDate;
		public String publisher;
		public String location;
		public String info;
		/**
		 * Null until fromResources or addTracks runs; each call appends to the tracks already
		 * here.
		 */
		public List<AudioItem> tracks;
		public long timestamp;
		public int sortOrder;
		/**
		 * Null for a new list, in which case build uses the name as the id.
		 */
		private final String id;
		/**
		 * pending turns false once the first add starts; running is true only while an add is
		 * under way.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * The feed request in flight; cancel() disconnects it to end a blocked read.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			this(null, null);
		}

		/**
		 * Rebuilds an existing list: the built list keeps this id.
		 */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * On the main thread: one track per index of the four arrays. Feed entries are left to
		 * the manager's expansion (addTracks); a screen uses this only for lists without one.
		 */
		public PlaylistBuilder fromResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			add(c.getResources().getStringArray(filesResId), c.getResources().getStringArray(titlesResId),
				c.getResources().getStringArray(descriptionsResId), c.getResources().getStringArray(typesResId), false);
			return this;
		}

		/**
		 * On the manager's worker: like fromResources, but each feed entry is fetched and its
		 * items take its place. A failed fetch makes build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			add(files, titles, descriptions, types, true);
			return this;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
			// Both flags change before any work, so a poller never sees a started add as still
			// pending.
			pending = false;
			running = true;
			// Built in a fresh list that replaces tracks in one assignment, so tracks is never
			// seen half-filled. After a cancel or failure it still holds what was added so far,
			// but build then returns null.
			List<AudioItem> list = new ArrayList<>();
			if (tracks != null) {
				list.addAll(tracks);
			}
			try {
				// The four arrays are read in parallel by index, with files setting the length; a
				// cancel or a failed feed stops the remaining entries.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
					if (type != AudioItem.TrackType.FEED) {
						list.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					} else if (expandFeeds) {
						try {
							readFeed(files[i], list);
						} catch (IOException | XmlPullParserException e) {
							e.printStackTrace();
							// One failed feed marks the whole build failed; items already read
							// from that feed stay in the list.
							failed = true;
						}
					}
				}
				tracks = list;
			} finally {
				running = false;
			}
		}

		/**
		 * An RSS 2.0 feed: each item with an enclosure becomes one url track, in document order.
		 */
		private void readFeed(String feedUrl, List<AudioItem> list) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
			// Published in the volatile field so cancel() on another thread can disconnect it.
			connection = c;
			try {
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				c.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
				// Any status other than 200 fails the feed.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the document.
				parser.setInput(c.getInputStream(), null);
				AudioItem item = null;
				String text = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// Only RSS's own elements count; itunes:title or media:description have the same
					// local names.
					boolean rss = "".equals(parser.getNamespace());
					if (event == XmlPullParser.START_TAG) {
						// Text is cleared at every start tag, so at an end tag it holds only text
						// read since the last start tag, such as the title's own text.
						text = null;
						if (rss && "item".equals(parser.getName())) {
							// item is null outside an item element, so channel-level title and
							// description are ignored.
							item = new AudioItem(null, null, null, AudioItem.TrackType.URL);
						} else if (rss && item != null && "enclosure".equals(parser.getName())) {
							item.uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.TEXT) {
						text = parser.getText();
					} else if (event == XmlPullParser.END_TAG && item != null && rss) {
						if ("title".equals(parser.getName())) {
							item.title = text;
						} else if ("description".equals(parser.getName())) {
							item.description = text;
						} else if ("item".equals(parser.getName())) {
							// Items without an enclosure url are dropped.
							if (item.uri != null) {
								list.add(item);
							}
							item = null;
						}
					}
				}
			} finally {
				// Cleared before disconnecting, so a later cancel no longer reaches the finished
				// request.
				connection = null;
				c.disconnect();
			}
		}

		/**
		 * Null when cancelled or failed. Without an id the name becomes the id.
		 */
		public Playlist build() {
			// A failed or cancelled build yields nothing, even if tracks were gathered.
			if (cancelled || failed) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = id != null ? id : name;
			p.name = name;
			p.title = title;
			p.description = description;
			p.author = author;
			p.category = category;
			p.version = version;
			p.artwork = artwork;
			p.language = language;
			p.source = source;
			p.url = url;
			p.publicationDate = publicationDate;
			p.publisher = publisher;
			p.location = location;
			p.info = info;
			if (tracks != null) {
				// Copied into the Playlist's own list, so later adds to the builder do not change
				// it.
				p.tracks.addAll(tracks);
			}
			// A timestamp of 0 means unset and becomes the build time.
			p.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
			p.sortOrder = sortOrder;
			p.audioFolder = AUDIO_FOLDER;
			p.ownerClassName = ownerClassName;
			// indexOf > 0 needs a non-empty part before the slash. E.g. id
			// "MainActivity/playlist_1" gives owner "net.quatalor.shariah.MainActivity".
			if (p.ownerClassName == null && p.id != null && p.id.indexOf('/') > 0) {
				// The screens name their lists "<screen>/playlist_N", and a rebuilt list keeps it.
				p.ownerClassName = Playlist.class.getPackage().getName() + "." + p.id.substring(0, p.id.indexOf('/'));
			}
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.currentIndex = currentIndex;
			return p;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * From the main thread while the worker builds.
		 */
		public void cancel() {
			// The loops in add and readFeed check this flag. A read ended by the disconnect
			// throws, which also marks the build failed.
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/**
	 * Reads and writes a list as an app-private JSON file: {"saved": ms, the list's fields,
	 * "tracks": [{uri, title, description, artist, album, year, type}]}.
	 */
	public static class PlaylistLoader {

		public enum LoadState { CANCELLED }

		/**
		 * The main thread writes CANCELLED to stop a load.
		 */
		public volatile LoadState state;
		/**
		 * When the loaded file was saved, epoch ms.
		 */
		public long timestamp;
		/**
		 * Set by the constructor for saving, or by a completed load; while it is null, getPlaylist
		 * throws.
		 */
		private Playlist playlist;
		private volatile boolean pending = true;
		private volatile boolean running;
		/**
		 * Set only by load, when the file cannot be parsed as a saved list.
		 */
		private boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist p) {
			playlist = p;
		}

		/**
		 * FileNotFoundException when there is no such file. A file that is not a saved list
		 * fails without an exception (hasFailed).
		 */
		public void load(Context c, String fileName) throws IOException {
			pending = false;
			running = true;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = c.openFileInput(fileName)) {
					byte[] buffer = new byte[8192];
					// Stops copying early when cancelled; the check after the loop then returns
					// without touching playlist.
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
						bytes.write(buffer, 0, n);
					}
				}
				if (isCancelled()) {
					return;
				}
				// A missing required key throws JSONException and marks the load failed. Required
				// keys are saved, timestamp, sortOrder, currentIndex, shuffleMode, repeatMode,
				// tracks, and each track's uri and type. Optional text fields come back null.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("saved");
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.category = json.optString("category", null);
				p.version = json.optString("version", null);
				p.artwork = json.optString("artwork", null);
				p.language = json.optString("language", null);
				p.source = json.optString("source", null);
				p.url = json.optString("url", null);
				p.publicationDate = json.optString("publicationDate", null);
				p.publisher = json.optString("publisher", null);
				p.location = json.optString("location", null);
				p.info = json.optString("info", null);
				p.audioFolder = json.optString("audioFolder", null);
				p.ownerClassName = json.optString("ownerClassName", null);
				p.timestamp = json.getLong("timestamp");
				p.sortOrder = json.getInt("sortOrder");
				p.currentIndex = json.getInt("currentIndex");
				// An enum name this code does not know throws IllegalArgumentException, which also
				// fails the load.
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
						t.optString("description", null), AudioItem.TrackType.fromString(t.getString("type")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					p.tracks.add(item);
				}
				if (!isCancelled()) {
					// A load cancelled halfway leaves the previous playlist in place.
					playlist = p;
				}
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
		}

		/**
		 * The list read by load, or the one given to save.
		 */
		public Playlist getPlaylist(Context c) throws IOException {
			if (playlist == null) {
				throw new IOException("no playlist loaded");
			}
			return playlist;
		}

		/**
		 * Written to a temporary file first, so a failed save leaves the old file whole.
		 */
		public void save(Context c, String fileName) throws IOException {
			pending = false;
			running = true;
			try {
				Playlist p = getPlaylist(c);
				JSONObject json = new JSONObject();
				// org.json drops a key whose value is null, so null fields are simply absent, and
				// load's optString turns them back into null.
				json.put("id", p.id);
				json.put("name", p.name);
				json.put("title", p.title);
				json.put("description", p.description);
				json.put("author", p.author);
				json.put("category", p.category);
				json.put("version", p.version);
				json.put("artwork", p.artwork);
				json.put("language", p.language);
				json.put("source", p.source);
				json.put("url", p.url);
				json.put("publicationDate", p.publicationDate);
				json.put("publisher", p.publisher);
				json.put("location", p.location);
				json.put("info", p.info);
				json.put("audioFolder", p.audioFolder);
				json.put("ownerClassName", p.ownerClassName);
				json.put("timestamp", p.timestamp);
				json.put("sortOrder", p.sortOrder);
				json.put("currentIndex", p.currentIndex);
				json.put("shuffleMode", p.shuffleMode.name());
				json.put("repeatMode", p.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : p.tracks) {
					JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					// Stored in lower case and read back through TrackType.fromString.
					t.put("type", item.type.name().toLowerCase(Locale.US));
					tracks.put(t);
				}
				json.put("tracks", tracks);
				// The loader's timestamp becomes the save time, the same value that is written as
				// saved.
				timestamp = System.currentTimeMillis();
				json.put("saved", timestamp);
				String temporary = fileName + ".tmp";
				try (OutputStream out = c.openFileOutput(temporary, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				// A false result leaves the old file and the .tmp copy in place.
				if (!c.getFileStreamPath(temporary).renameTo(c.getFileStreamPath(fileName))) {
					throw new IOException("cannot replace " + fileName);
				}
			} catch (JSONException e) {
				// JSON errors are rethrown as IOException, so callers handle one exception type.
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return failed;
		}
	}
}
