/*
 * Keeps, per uri, the state, size, downloaded flag and file name of a cached audio item, and reads
 * and writes this table as a binary map file. Every mutator goes through item(), which creates
 * missing entries, and then calls deleteDropped. The files of entries pushed out while the lock
 * was held are therefore deleted afterwards, outside it. Readers hand out copies, never the stored
 * CacheItem.
 */
package net.quatalor.shariah;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one map file, keyed by uri. The service (main thread) and the loader,
 * saver and updater workers share a map through AudioCacheService's registry, so every access
 * locks the map; listeners are called outside the lock.
 *
 * The map keeps at most capacity items. Past that, the least recently used item is dropped, and
 * its downloaded file is deleted and reported to mapListener.
 */
public class AudioCacheMap {
	/**
	 * Stands for no map.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Folder of the downloaded files. AudioApplication sets it.
	 */
	static String directory = "";

	/**
	 * May be null. Evicted files are then still deleted but not reported.
	 */
	AudioCacheMap.Listener mapListener;
	/**
	 * Hears of status changes from setStatus only; null means no one is told.
	 */
	CacheSession.Listener itemListener;
	/**
	 * Guarded by this object's lock. Only copies of its items ever leave the map.
	 */
	private final LinkedHashMap<String, CacheItem> items;
	/**
	 * Entries evicted by removeEldestEntry wait here until deleteDropped empties the list after
	 * the lock is released.
	 */
	private final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();

	interface Listener {
		void onDeleteResult(String fromUri, String fileName, boolean result);
	}

	AudioCacheMap(final int capacity, AudioCacheMap.Listener mapListener) {
		this.mapListener = mapListener;
		// The third argument true puts the map in access order: get and put move an entry to the
		// end, so the head is the least recently used. getStatus, getItem and isDownloaded
		// therefore refresh an item, while containsItem, which uses containsKey, does not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put, so the map briefly holds capacity + 1 items. For example,
				// with capacity 2 and items a and b, putting c moves a into dropped. EMPTY has
				// capacity 0, so any item put into it is dropped at once.
				if (size() > capacity) {
					dropped.add(eldest);
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Takes in the other map's items. An item of the other map replaces this map's item for the
	 * same uri, unless only this map's item is downloaded.
	 */
	void mergeFrom(AudioCacheMap other) {
		// Items are copied under the other map's lock and put under this one, so the two locks are
		// never held together.
		Map<String, CacheItem> incoming = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				incoming.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				// Example: if this map has the uri downloaded and the other does not, this map's
				// item stays; in every other case the other map's item wins. Each put counts as an
				// access and may evict.
				if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// Runs once after the loop, so all evictions caused by the merge are handled together.
		deleteDropped();
	}

	void setSize(String uri, int size) {
		synchronized (this) {
			item(uri).size = size;
		}
		// item() may have added the uri and pushed out the eldest item, whose file is deleted
		// here; setFlag and setPath follow the same pattern.
		deleteDropped();
	}

	void setSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
		synchronized (this) {
			item(uri).size = size;
		}
		// setStatus takes the lock again and calls deleteDropped itself. The size and the status
		// are not set in one atomic step.
		setStatus(uri, status);
	}

	/**
	 * Creates the item if absent. itemListener hears of the status only when it changes.
	 */
	void setStatus(String uri, CacheItem.CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(uri);
			// Compared with the item's current state, which for a new item is whatever new
			// CacheItem() holds.
			changed = (item.state != status);
			item.state = status;
		}
		deleteDropped();
		// Read into a local once, so the check and the call see the same listener. The call runs
		// outside the lock.
		CacheSession.Listener listener = itemListener;
		if (changed && listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	void setFlag(String uri, boolean flag) {
		synchronized (this) {
			item(uri).downloaded = flag;
		}
		deleteDropped();
	}

	void setPath(String uri, String path) {
		synchronized (this) {
			item(uri).fileName = path;
		}
		deleteDropped();
	}

	/**
	 * An unknown uri gives NONE without creating an item; a known one moves to the most recent
	 * end.
	 */
	synchronized CacheItem.CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return (item != null ? item.state : CacheItem.CacheState.NONE);
	}

	/**
	 * A copy of the item, or CacheItem.empty() for an unknown uri.
	 */
	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A copy, so callers can change it without touching the map.
		return (item != null ? copy(item) : CacheItem.empty());
	}

	synchronized boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return (item != null && item.downloaded);
	}

	/**
	 * For an item key, the absolute path of that item's file ("" while it has none). Otherwise
	 * the argument is taken as a stored file name and resolved against getDirectory().
	 */
	synchronized String getFilePath(String keyOrFileName) {
		if (keyOrFileName == null) {
			return "";
		}
		CacheItem item = items.get(keyOrFileName);
		if (item != null) {
			// Example: fileName "a.mp3" with directory D gives the absolute form of D/a.mp3. An
			// empty or null fileName gives "" rather than the folder itself.
			return (item.fileName != null && item.fileName.length() > 0 ? resolve(item.fileName) : "");
		}
		// With no matching key, the argument is treated as a file name: an absolute one is kept as
		// it is, and a relative one is placed under directory.
		return resolve(keyOrFileName);
	}

	/**
	 * The name of the item's file, without its folder; "" while it has none.
	 */
	synchronized String getItemName(String uri) {
		CacheItem item = items.get(uri);
		// getName strips any folder, so a stored absolute path also yields only its last part.
		return (item != null && item.fileName != null ? new File(item.fileName).getName() : "");
	}

	String getDirectory() {
		return directory;
	}

	/**
	 * A file name for the uri, relative to getDirectory(): its last path segment made safe,
	 * behind the uri's hash so that equal names from different uris do not meet.
	 */
	String createFilePath(String uri) {
		// Example: for a uri whose last segment is "track 1.mp3", the result is the uri's hashCode
		// in hex, then "_", then "track_1.mp3". A uri with no path segments gives only the hash
		// and "_".
		String name = Uri.parse(uri).getLastPathSegment();
		return Integer.toHexString(uri.hashCode()) + "_" +
			(name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
	}

	/**
	 * Reads the map file of the given name from app-internal storage. A download that was in
	 * flight when the map was saved is QUEUED again. Throws FileNotFoundException when there is
	 * no such file.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		// New maps get AudioCacheService.defaultCapacity() and no map listener. A file with more
		// items than that drops the earliest ones read into dropped.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		// The class lock serialises all map-file reads and writes in this process, so load never
		// reads a file that save is still writing.
		synchronized (AudioCacheMap.class) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
			try {
				// Fields are read in exactly the order save writes them. A count of 0 or less
				// gives an empty map.
				for (int count = in.readInt(); count > 0; count--) {
					String uri = in.readUTF();
					CacheItem item = new CacheItem();
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
					item.size = in.readInt();
					item.downloaded = in.readBoolean();
					item.fileName = in.readUTF();
					if (item.state == CacheItem.CacheState.DOWNLOADING) {
						item.state = CacheItem.CacheState.QUEUED;
					}
					// Items are put in file order, which save wrote from least to most recently
					// used, so the same recency order comes back.
					map.items.put(uri, item);
				}
			} finally {
				in.close();
			}
		}
		return map;
	}

	/**
	 * Writes the map to app-internal storage under the given name: the item count, then per item
	 * uri, status name, size, downloaded flag and file name.
	 */
	void save(Context context, String fileName) throws IOException {
		// The bytes are built in memory under the map lock and written under the class lock, so
		// the map is not locked during file I/O.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		synchronized (this) {
			data.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				data.writeUTF(entry.getKey());
				data.writeUTF(item.state.name());
				data.writeInt(item.size);
				data.writeBoolean(item.downloaded);
				// A null file name is stored as "", so it loads back as "" rather than null.
				data.writeUTF(item.fileName != null ? item.fileName : "");
			}
		}
		synchronized (AudioCacheMap.class) {
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(bytes.toByteArray());
			} finally {
				out.close();
			}
		}
	}

	/**
	 * The caller must hold this object's lock. A new item goes to the most recent end, and the put
	 * may evict the eldest item into dropped.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private String resolve(String fileName) {
		File file = new File(fileName);
		// An absolute name is kept; a relative one is resolved against the static directory.
		return (file.isAbsolute() ? file : new File(directory, fileName)).getAbsolutePath();
	}

	/**
	 * Copies the four fields one by one. Getters and mergeFrom use it so that stored items are
	 * never shared.
	 */
	private static CacheItem copy(CacheItem from) {
		CacheItem item = new CacheItem();
		item.downloaded = from.downloaded;
		item.fileName = from.fileName;
		item.state = from.state;
		item.size = from.size;
		return item;
	}

	/**
	 * Deletes the files of the items dropped past capacity and reports each result.
	 */
	private void deleteDropped() {
		List<Map.Entry<String, CacheItem>> list;
		synchronized (this) {
			if (dropped.isEmpty()) {
				return;
			}
			// Copying and clearing under the lock hands each dropped entry to exactly one caller,
			// even when two threads arrive together.
			list = new ArrayList<>(dropped);
			dropped.clear();
		}
		for (Map.Entry<String, CacheItem> entry : list) {
			CacheItem item = entry.getValue();
			// Items never downloaded, or with no file name, are dropped without any delete or
			// report.
			if (item.downloaded && item.fileName != null && item.fileName.length() > 0) {
				String path = resolve(item.fileName);
				// File.delete returns false when the file is missing or cannot be removed. The
				// result is only reported, never retried.
				boolean result = new File(path).delete();
				AudioCacheMap.Listener listener = mapListener;
				if (listener != null) {
					listener.onDeleteResult(entry.getKey(), path, result);
				}
			}
		}
	}
}
