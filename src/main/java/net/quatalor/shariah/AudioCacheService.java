/*
 * Keeps one in-memory audio cache map as the current cache, and drives helper services that
 * download files into it and load it from or save it to named files. Requests arrive as start
 * intents or through the bound interface. Work goes out as intents to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their results come back as local
 * broadcasts, which the inner receivers use to update item states and rebroadcast events under the
 * AudioCache action names. A static map keyed by file name holds cache maps, so a save or load
 * request carries only the file name. lastChangeTime against lastSaveTime decides whether a save
 * is due, and foregroundCount, raised per sent download and lowered as each one ends, decides when
 * the service leaves the foreground.
 */
package net.quatalor.shariah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set when the saver reports SAVED for the tracked file; hasUnsavedChanges compares it with
	 * lastChangeTime.
	 */
	private long lastSaveTime; // System.currentTimeMillis()
	/**
	 * Set by the item listener on every status change and by the loader receiver after a load or
	 * merge.
	 */
	private long lastChangeTime; // System.currentTimeMillis()
	/**
	 * Number of sent downloads that have not yet ended. It is lowered on DOWNLOADED, CANCELLED or
	 * ERROR for pending or main-cache items and clamped at zero, where changes are saved and the
	 * foreground notification is removed.
	 */
	private int foregroundCount = 0;
	/**
	 * Shared by every instance and created lazily by registerCache. A ConcurrentHashMap rejects
	 * null keys and values, which is why registerCache removes the entry instead of storing a null
	 * cache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private AudioCacheMap currentCache;
	/**
	 * Empty until setCurrentFile picks a file; while it is empty, setCurrentFile treats the
	 * startup cache as unnamed and merges it into the first chosen one.
	 */
	private String currentFileName = "";
	private String pendingFileName = "";
	/**
	 * Name of the file whose save is in flight. It blocks a second save of the same name, is
	 * matched against saver broadcasts, and is reset to empty when one arrives.
	 */
	private String savingFileName;
	/**
	 * Name of the file whose load is in flight; loadFile drops repeat requests for it, and loader
	 * broadcasts are matched against it.
	 */
	private String loadingFileName;
	/**
	 * URIs sent for download and not yet finished. The set is created on first add and set back to
	 * null when emptied, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	private CacheSession.Listener listener;
	/**
	 * Obtained in onCreate; every broadcast helper and receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Capacity given to each AudioCacheMap that the service creates itself, both at startup and
	 * when selecting an unregistered file.
	 */
	static int defaultCapacity() {
		return 1024;
	}
	
	/**
	 * Raises the count before promoting the service. Every call uses the same notification id, so
	 * several downloads share one notification instead of adding more.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Stores the cache for a non-empty name, or removes the entry when cache is null; null or
	 * empty names are ignored. The map is created on first use, so getCache returns null until
	 * something is registered.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(fileName, cache);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Writes a flag into the service's private preferences, applied asynchronously; for example
	 * the name a.cache gives the key notfound_a.cache. isNotFound reads the same key, so
	 * mergeAndDelete skips that name from then on.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPrefs =
				context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor ed = sharedPrefs.edit();
				if (ed != null) {
					ed.putBoolean("notfound_" + fileName, true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * The cache is registered under the name before the intent is sent, because the intent carries
	 * only the name. The saver is started as a foreground service. A repeat request for the name
	 * already being saved is dropped until a saver broadcast clears savingFileName.
	 */
	private void saveCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 &&
			cache != null && !fileName.equals(savingFileName)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(fileName, cache);
			saveIntent.putExtra("net.quatalor.shariah.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Makes the cache registered under the name current. When none is registered, it creates an
	 * empty map, registers it and starts a load, so items arrive later through the loader's LOADED
	 * broadcast. When one exists, that map takes over this service's listeners and, with sync set,
	 * calls mergeFrom with the previous current cache before replacing it.
	 */
	private void selectCache(String fileName, boolean sync) {
		AudioCacheMap cache = getCache(fileName);
		if (cache == null) {
			currentCache = new AudioCacheMap(defaultCapacity(), mapListener);
			currentCache.itemListener = itemListener;
			AudioCacheService.registerCache(fileName, currentCache);
			loadFile(fileName);
		} else {
			cache.mapListener = mapListener;
			cache.itemListener = itemListener;
			if (sync) {
				// Skips the merge when the registered map is already the current one, so a map is
				// never merged with itself.
				if (currentCache != null && cache != currentCache) {
					cache.mergeFrom(currentCache);
				}
			}
			currentCache = cache;
		}
		currentFileName = fileName;
	}

	/**
	 * False for a null or empty name and for any name never flagged by markNotFound.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		boolean found = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPrefs =
				context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPrefs != null) {
				found = sharedPrefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return found;
	}

	/**
	 * Saves under currentFileName only if a change was stamped after the last save; an empty
	 * currentFileName makes saveCache do nothing.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long ms = System.currentTimeMillis();
			saveCache(currentFileName, currentCache);
		}
	}

	/**
	 * Sent instead of starting a download when the file is already on disk; it uses the same
	 * FROM_URI and TO_PATH extras as DOWNLOADED.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent;
        intent = new Intent();
        intent.setAction("net.quatalor.shariah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.quatalor.shariah.extra.FROM_URI", key);
		intent.putExtra("net.quatalor.shariah.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used before switching files, so the outgoing cache stays in the static map under its own
	 * name and is written out.
	 */
	private void saveCurrentCache() {
		AudioCacheService.registerCache(currentFileName, currentCache);
		saveCacheFile(currentFileName);
	}

	/**
	 * Gets notified when a cache item's status changes; records
	 * the change and rebroadcasts it.
	 */
	private CacheSession.Listener itemListener = new CacheSession.Listener() {
		@Override
		public final void onStatusChanged(
			String fromUri,
			CacheItem.CacheState status) {
			// Stamping the change time here makes hasUnsavedChanges true, so the change is saved
			// when the last download ends, on SAVE_CACHE, or when the service is destroyed.
			lastChangeTime = System.currentTimeMillis();
			Intent intent;
			intent = new Intent();
			intent.setAction("net.quatalor.shariah.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state travels as its enum constant name.
			intent.putExtra("net.quatalor.shariah.extra.STATUS", status.name());
			intent.putExtra("net.quatalor.shariah.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(intent);
			// Any outside listener is told after the local broadcast has gone out.
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Reports the outcome of deleting a cached file.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
		@Override
		public final void onDeleteResult(
			String fromUri,
			String fileName,
			boolean result) {
			if (result) {
				broadcastDeleted(fromUri, fileName);
			} else {
				// The failure message names the file, while the URI goes into FILE so that
				// listeners can tell which item failed.
				broadcastErrorMessage(
					fromUri, 
					getString(R.string.unable_to_delete_file, fileName));
			}
		}
	};

	/**
	 * Strict comparison: with both times at zero at start, nothing counts as unsaved, and a change
	 * stamped in the same millisecond as a save counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused on the audio_cache channel that onCreate creates. Callers change only
	 * the text or progress, so the last progress stays on the builder until it is overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Pairs the given name with the current cache; the name chooses only the target file.
	 */
	private void saveCacheFile(String fileName) {
		saveCache(fileName, currentCache);
	}

	/**
	 * A repeat add is harmless because of set semantics. DOWNLOADING broadcasts also call this, so
	 * the URI is pending whichever way its download began.
	 */
	private void addPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Sent as a plain started service; the loader's LOADED broadcast later installs the map. A
	 * second request for the name already loading is dropped until a loader broadcast clears
	 * loadingFileName.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0 &&
			!fileName.equals(loadingFileName)) {
			Intent intent;
			intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("net.quatalor.shariah.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			// Starting this load fulfils the deferred request for the same name, so that request
			// is cleared.
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Like the other item setters below, this forwards to the current cache and silently drops the
	 * call when there is none.
	 */
	public final void setItemSize(String fromUri, int size) {
		if (currentCache != null) {
			currentCache.setSize(fromUri, size);
		}
	}

	public final void setItemSizeAndStatus(
		String fromUri, 
		int size,
		CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setSizeAndStatus(fromUri, size, status);
		}
	}

	/**
	 * Rebroadcasts a finished download under the AudioCache action; used both when the downloader
	 * reports directly and when the updater reports a save.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent;
        intent = new Intent();
        intent.setAction("net.quatalor.shariah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.quatalor.shariah.extra.FROM_URI", fromUri);
		intent.putExtra("net.quatalor.shariah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
	}

	public final void setItemStatus(String uri, CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setStatus(uri, status);
		}
	}

	public final void setItemFlag(String uri, boolean flag) {
		if (currentCache != null) {
			currentCache.setFlag(uri, flag);
		}
	}

	/**
	 * Returns true when the URI is already pending, already on disk, or a download was sent.
	 * Returns false when there is no current cache, the URI is null or empty, or the device is
	 * offline. The pending check runs first, so a repeat request never starts a second download or
	 * raises foregroundCount twice.
	 */
	public final boolean enqueueDownload(
		String fromUri, 
		boolean overwrite,
		boolean autoplay,
		PendingIntent pendingIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		if (currentCache == null || fromUri == null || fromUri.length() == 0) {
			return false;
		}
		// With overwrite false, a downloaded item whose file still exists is marked READY without
		// using the network; if the file is missing, a new download starts.
		if (!overwrite && currentCache.isDownloaded(fromUri)) {
			String path = currentCache.getFilePath(fromUri);
			if (new File(path).exists()) {
				currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}
		if (NetworkUtils.isOnline()) {
			String fileName;
			// The item is marked QUEUED, the directory is created and a fresh path is stored in
			// the cache before the intent is built, because TO_PATH is read back from the cache.
			currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
			File audioDir = new File(currentCache.getDirectory());
			audioDir.mkdirs();
			fileName = currentCache.createFilePath(fromUri);
			currentCache.setPath(fromUri, fileName);
			Intent downloadIntent;
			downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra(
				"net.quatalor.shariah.extra.FROM_URI", fromUri);
			downloadIntent.putExtra(
				"net.quatalor.shariah.extra.TO_PATH", currentCache.getFilePath(fromUri));
			downloadIntent.putExtra(
				"net.quatalor.shariah.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra(
				"net.quatalor.shariah.extra.AUTOPLAY", autoplay);
			downloadIntent.putExtra(
				"net.quatalor.shariah.extra.AUDIO_CACHE_FILENAME", currentFileName);
			downloadIntent.putExtra(
				"net.quatalor.shariah.extra.TIMESTAMP", System.currentTimeMillis());
			if (pendingIntent != null) {
				downloadIntent.putExtra(
					"net.quatalor.shariah.extra.AUTOPLAY_INTENT", pendingIntent);
			}
			downloadIntent.putExtra(
				"net.quatalor.shariah.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloadIntent.putStringArrayListExtra(
				"net.quatalor.shariah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// Only a download that is sent raises the count, which its end releases.
			startForegroundNotification(
				getNotificationBuilder()
				.setContentText("")
				.build());
			startService(downloadIntent);
			// The URI becomes pending only after the intent has been sent.
			addPending(fromUri);
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty string when there is no current cache.
	 */
	public final String getCachePath() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	final void broadcastDeleted(String fromUri, String fileName) {
		Intent intent;
		intent = new Intent();
		intent.setAction("net.quatalor.shariah.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.quatalor.shariah.extra.FROM_URI", fromUri);
		intent.putExtra("net.quatalor.shariah.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error carrying an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent intent;
		intent = new Intent();
		intent.setAction("net.quatalor.shariah.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.quatalor.shariah.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver
	 * then merges it, deletes the file and flags the name as not found. Names already flagged and
	 * the current file are skipped. fileName must not be null, because length() is called on it
	 * first.
	 */
	public final void mergeAndDelete(String fileName) {
		if (fileName.length() > 0 && !isNotFound(this, fileName)) {
			if (!fileName.equals(currentFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("net.quatalor.shariah.extra.FILENAME", fileName);
				loadIntent.putExtra("net.quatalor.shariah.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	final void broadcastErrorMessage(String key, String msg) {
		Intent intent;
		intent = new Intent();
		intent.setAction("net.quatalor.shariah.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.quatalor.shariah.extra.ERROR_MESSAGE", msg);
		intent.putExtra("net.quatalor.shariah.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Ignores an empty name and returns at once if the name is already current. If no name is
	 * current yet, the unnamed startup cache is merged into a cache already registered under the
	 * new name. Otherwise the outgoing cache is saved first and the new one is selected without
	 * merging. fileName must not be null.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (currentCache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					selectCache(fileName, true);
					return;
				}
				saveCurrentCache();
			}
			selectCache(fileName, false);
		}
	}

	/**
	 * False when nothing is pending, when the URI is null, or when it is not in the set.
	 */
	final boolean isPending(String fromUri) {
		return (pendingDownloads != null &&
			fromUri != null &&
			pendingDownloads.contains(fromUri));
	}

	/**
	 * Downloads without overwrite or autoplay, so a file already on disk is reported instead of
	 * fetched again.
	 */
	public final boolean downloadFile(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The item state and the pending set are left
	 * for the downloader's CANCELLED broadcast to update.
	 */
	public final void cancelDownload(String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = currentCache.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING) {
				Intent downloadIntent;
				downloadIntent = new Intent(
					"net.quatalor.shariah.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class);
				downloadIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", fromUri);
				downloadIntent.putExtra(
					"net.quatalor.shariah.extra.TIMESTAMP", System.currentTimeMillis());
				downloadIntent.putExtra(
					"net.quatalor.shariah.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(downloadIntent);
			}
		}
	}

	/**
	 * Proceeds only when the device is online and the item is downloaded. It returns true as soon
	 * as the item qualifies, before the asynchronous delete ends. The callback then clears the
	 * flag, marks READY and broadcasts DELETED on success, or broadcasts an error naming the path
	 * on failure.
	 */
	public final boolean deleteDownload(final String fromUri) {
		if (currentCache != null &&
			fromUri != null &&
			fromUri.length() > 0 &&
			NetworkUtils.isOnline() &&
			currentCache.isDownloaded(fromUri)) {
			final String path = currentCache.getFilePath(fromUri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					(new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								currentCache.setFlag(fromUri, false);
								currentCache.setStatus(
									fromUri, 
									CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(
									fromUri, 
									getString(R.string.unable_to_delete_file, path));
							}
						}
					})).execute(path);
				} else {
					// A file already gone is treated as deleted, but no DELETED broadcast is sent.
					currentCache.setFlag(fromUri, false);
					currentCache.setStatus(
						fromUri,
						CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no current cache.
	 */
	public final CacheItem getItem(String fromUri) {
		if (currentCache != null) {
			return currentCache.getItem(fromUri);
		}
		return CacheItem.empty();	
	}

	public final boolean containsItem(String path) {
		if (currentCache != null) {
			return currentCache.containsItem(path);
		}
		return false;
	}

	public final boolean isDownloaded(String uri) {
		if (currentCache != null) {
			return currentCache.isDownloaded(uri);
		}
		return false;
	}

	public final String getFilePath(String uri) {
		if (currentCache != null) {
			return currentCache.getFilePath(uri);
		}
		return "";
	}

	public final String getItemName(String uri) {
		if (currentCache != null) {
			return currentCache.getItemName(uri);
		}
		return "";
	}

	final void broadcastLoaded(String fileName) {
		Intent intent;
		intent = new Intent();
		intent.setAction("net.quatalor.shariah.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.quatalor.shariah.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for cancelled loads and cancelled saves alike, told apart only by the file name.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent;
		intent = new Intent();
		intent.setAction("net.quatalor.shariah.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.quatalor.shariah.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
			getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; the id must match the one
		// getNotificationBuilder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel;
			channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Starts with an empty, unnamed cache, so calls made before setCurrentFile have a map to
		// work on.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCapacity(), mapListener);
		}
		currentCache.itemListener = itemListener;
		// Each receiver is registered once, and each filter includes the default category that
		// broadcasts here add.
		if (downloaderReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.quatalor.shariah.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.quatalor.shariah.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.quatalor.shariah.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.quatalor.shariah.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.quatalor.shariah.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter;
			filter =
				new IntentFilter("net.quatalor.shariah.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.quatalor.shariah.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.quatalor.shariah.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Cleared when the receiver is registered, so a stale name cannot block saveCache.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter;
			filter =
				new IntentFilter("net.quatalor.shariah.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.quatalor.shariah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.quatalor.shariah.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.quatalor.shariah.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Cleared for the same reason, so a stale name cannot block loadFile.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter;
			filter =
				new IntentFilter("net.quatalor.shariah.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.quatalor.shariah.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.quatalor.shariah.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are removed first, then any unsaved change is saved; saveIfChanged needs
	 * currentCache and currentFileName, so it runs before the cache is dropped. The listeners are
	 * detached so a map still held in the static registry no longer calls back into this service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null) {
			currentCache.itemListener = null;
			currentCache.mapListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the action; actions not listed do nothing, and the intent must carry an
	 * action. START_NOT_STICKY means the system does not recreate the service after killing it
	 * unless start requests are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("net.quatalor.shariah.AudioCache.action.START")) {
		} else if (action.equals("net.quatalor.shariah.AudioCache.action.SAVE_CACHE")) {
			String fileName = "";
			fileName = intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
			// Without a FILENAME extra the current file name is used; if there is neither,
			// saveCache ignores the missing name.
			if ((fileName == null || fileName.length() == 0) && 
				currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
			// last SAVED.
			if (!intent.getBooleanExtra("net.quatalor.shariah.extra.ONLY_IF_CHANGED", false) ||
				hasUnsavedChanges()) {
				saveCacheFile(fileName);
			}
		} else if (action.equals("net.quatalor.shariah.AudioCache.action.LOAD_CACHE")) {
			String fileName = "";
			fileName = intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
				currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if (action.equals("net.quatalor.shariah.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("net.quatalor.shariah.AudioCache.action.DOWNLOAD")) {
			// The extras map one-to-one onto the parameters of enqueueDownload.
			String fromUri = intent.getStringExtra("net.quatalor.shariah.extra.FROM_URI");
			boolean overwrite =
				intent.getBooleanExtra("net.quatalor.shariah.extra.OVERWRITE", false);
			boolean autoplay =
				intent.getBooleanExtra("net.quatalor.shariah.extra.AUTOPLAY", false);
			PendingIntent pendingIntent =
				(PendingIntent)intent.getParcelableExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
		} else if (action.equals("net.quatalor.shariah.AudioCache.action.DELETE")) {
			String fromUri =
				intent.getStringExtra("net.quatalor.shariah.extra.FROM_URI");
			deleteDownload(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Class to receive broadcasts from FileDownloader
	 */

	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * isMainCache is true when the result names the current cache file. Otherwise the result
		 * still applies to the current cache if that cache contains the URI. In the DOWNLOADED
		 * case, a result for another cache file is also handed to AudioCacheUpdater, so that file
		 * records the download.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFileName =
				intent.getStringExtra("net.quatalor.shariah.extra.AUDIO_CACHE_FILENAME");
			boolean isMainCache = ((audioCacheFileName != null) &&
				audioCacheFileName.equals(currentFileName));
			// A started download marks the item DOWNLOADING and makes it pending here, so its end
			// releases a foreground count.
			if ("net.quatalor.shariah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri =
					intent.getStringExtra("net.quatalor.shariah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isMainCache || currentCache.containsItem(fromUri)) {
						String toPath =
							intent.getStringExtra("net.quatalor.shariah.extra.TO_PATH");
						currentCache.setStatus(
							fromUri, CacheItem.CacheState.DOWNLOADING);
						addPending(fromUri);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.quatalor.shariah.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("net.quatalor.shariah.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			if ("net.quatalor.shariah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri =
					intent.getStringExtra("net.quatalor.shariah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isMainCache || currentCache.containsItem(fromUri)) {
						String toPath =
							intent.getStringExtra("net.quatalor.shariah.extra.TO_PATH");
						currentCache.setFlag(fromUri, true);
						currentCache.setStatus(
							fromUri, CacheItem.CacheState.DOWNLOADED);
						// The autoplay intent travels in the downloader's extras; a cancelled
						// PendingIntent is ignored.
						if (intent.getBooleanExtra("net.quatalor.shariah.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent =
								(PendingIntent)
								intent.getParcelableExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ce) {
								}
							}
						}
						// Read before the URI is removed from the pending set, because removing it
						// would make isPending false.
						boolean notifyForeground =
							(isMainCache || isPending(fromUri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Worked example: two sent downloads raise the count to 2. The first
						// DOWNLOADED lowers it to 1 and the notification stays. The second lowers
						// it to 0, which saves changes and removes the notification.
						if (notifyForeground) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A result for another cache file goes to AudioCacheUpdater with all the
					// original extras plus KEY and PATH; its SAVED broadcast is later handled by
					// AudioCacheUpdaterReceiver.
					if (!isMainCache) {
						String toPath =
							intent.getStringExtra("net.quatalor.shariah.extra.TO_PATH");
						if (audioCacheFileName != null
								&& audioCacheFileName.length() > 0
								&& fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent updateIntent;
							updateIntent = new Intent(
								"net.quatalor.shariah.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra(
								"net.quatalor.shariah.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updateIntent.putExtra("net.quatalor.shariah.extra.KEY", fromUri);
							updateIntent.putExtra("net.quatalor.shariah.extra.PATH", toPath);
							ContextCompat.startForegroundService(
								AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("net.quatalor.shariah.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("net.quatalor.shariah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isMainCache || currentCache.containsItem(fromUri)) {
						long progress =
							intent.getLongExtra("net.quatalor.shariah.extra.PROGRESS_BYTES", 0);
						long total =
							intent.getLongExtra("net.quatalor.shariah.extra.TOTAL_BYTES", 0);
						String path =
							intent.getStringExtra("net.quatalor.shariah.extra.TO_PATH");
						String fileName = "";
						if (path != null) {
							fileName = path;
							// Keeps the part after the last slash, falling back to a backslash;
							// for example /x/a.mp3 gives a.mp3, and a path with no separator is
							// shown whole.
							int i = fileName.lastIndexOf('/');
							if (i < 0) {
								i = fileName.lastIndexOf('\\');
							}
							if (i >= 0) {
								fileName = fileName.substring(i + 1);
							}
						}
						// The bar uses the byte counts as maximum and progress; for example 512000
						// of 1024000 shows half.
						Notification notification =
							getNotificationBuilder()
							.setContentText(fileName)
							.setProgress(
								(int)total,
								(int)progress,
								false)
							.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification instead of adding one.
						notificationManager.notify(
							R.id.audio_download_notification,
							notification);
					}
				}
			} else if ("net.quatalor.shariah.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.quatalor.shariah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isMainCache || currentCache.containsItem(fromUri)) {
						currentCache.setStatus(
							fromUri, CacheItem.CacheState.CANCELLED);
						// Only main-cache or pending URIs release a pending entry and a foreground
						// count.
						if (isMainCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("net.quatalor.shariah.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.quatalor.shariah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isMainCache || currentCache.containsItem(fromUri)) {
						currentCache.setStatus(
							fromUri, CacheItem.CacheState.ERROR);
						String message =
							intent.getStringExtra("net.quatalor.shariah.extra.ERROR_MESSAGE");
						// The downloader's message is sent in the FILE extra, without the URI; an
						// empty or missing message falls back to broadcastError.
						if (message != null && message.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.quatalor.shariah.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("net.quatalor.shariah.extra.FILE", message);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
						if (isMainCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file. SAVED fires
	 * any autoplay intent and always rebroadcasts DOWNLOADED. Every result for a pending URI also
	 * releases that entry and a foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.quatalor.shariah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("net.quatalor.shariah.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String filePath = intent.getStringExtra("net.quatalor.shariah.extra.PATH");
					if (intent.getBooleanExtra("net.quatalor.shariah.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent =
							(PendingIntent)
							intent.getParcelableExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ce) {
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, filePath);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, filePath);
					}
				}
			} else if ("net.quatalor.shariah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.quatalor.shariah.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("net.quatalor.shariah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.quatalor.shariah.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. With MERGE_AND_DELETE set, LOADED merges the current cache into the
	 * loaded map, makes that map current under the current name, deletes the source file, flags it
	 * as not found and drops it from the registry. Otherwise, LOADED for the current file
	 * reselects that file with sync on.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.quatalor.shariah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName =
					intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean deleteNotFound =
						intent.getBooleanExtra(
						"net.quatalor.shariah.extra.MERGE_AND_DELETE",
						false);
					if (deleteNotFound) {
						boolean found = false;
						if (fileName != null && fileName.length() > 0) {
							// The current file is never merged into itself and deleted.
							if (!fileName.equals(currentFileName)) {
								AudioCacheMap loadedCache;
								loadedCache = AudioCacheService.getCache(fileName);
								if (loadedCache != null) {
									if (loadedCache != null) {
										loadedCache.mapListener = mapListener;
										loadedCache.itemListener = itemListener;
										if (loadedCache != currentCache && currentCache != null) {
											loadedCache.mergeFrom(currentCache);
										}
										currentCache = loadedCache;
										// Registers the merged map under the current name, so the
										// loaded file's content now lives under currentFileName.
										registerCache(currentFileName, currentCache);
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory, where the cache file is deleted
									// asynchronously.
									File pathFile = getFileStreamPath(fileName);
									final String path =
										pathFile.getAbsolutePath();
									if (pathFile.exists()) {
										(new FileDeleteTask(
											new DeleteCallback(AudioCacheService.this, path))).execute(path);
									}
									// Flagged before the asynchronous delete finishes, so
									// mergeAndDelete does not ask for this name again.
									markNotFound(AudioCacheService.this, fileName);
									found = true;
									if (fileName != null && fileName.length() > 0) {
										if (cacheMaps != null) {
											// Removed from the registry so getCache no longer
											// returns the merged map under its old name.
											cacheMaps.remove(fileName);
										}
									}
								}
							}
						}
						// Only a real merge stamps a change, which makes the merged map due for
						// saving, and announces LOADED.
						if (found) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A LOADED result for a file that is no longer current is ignored.
						if (fileName.equals(currentFileName)) {
							// If the registry now holds a different map for this name, sync merges
							// the placeholder current map into it before it becomes current; if it
							// holds the same map, nothing is merged.
							selectCache(fileName, true);
							if (fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("net.quatalor.shariah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName =
					intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
				// Only the load being tracked is reported; results for other names are ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("net.quatalor.shariah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName =
					intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
				boolean deleteNotFound =
					intent.getBooleanExtra(
					"net.quatalor.shariah.extra.MERGE_AND_DELETE",
					false);
				// For a merge request, a missing file is only flagged so it is not asked for
				// again; for the tracked normal load, it becomes a generic error.
				if (deleteNotFound) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("net.quatalor.shariah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName =
					intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
				boolean deleteNotFound =
					intent.getBooleanExtra(
					"net.quatalor.shariah.extra.MERGE_AND_DELETE",
					false);
				// Errors from merge requests are not reported.
				if (!deleteNotFound && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles saver results for the tracked save only. SAVED stamps lastSaveTime and rebroadcasts.
	 * Each of the three outcomes clears savingFileName so the next save can run, then starts any
	 * deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.quatalor.shariah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName =
					intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// The time is taken when the result arrives, so any change stamped before this
					// moment counts as saved.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.quatalor.shariah.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.quatalor.shariah.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("net.quatalor.shariah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName =
					intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("net.quatalor.shariah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName =
					intent.getStringExtra("net.quatalor.shariah.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
}
