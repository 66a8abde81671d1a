/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers such as
 * readStatus and isBusyLoading can check progress from any component without binding to the
 * service. A successful load or expand stores its result in a static current playlist, and later
 * expand and save intents work from that playlist, so a load normally comes first. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the loader and builder the worker
 * thread is using.
 */
package net.quatalor.shariah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio609077_PlaylistManager extends IntentService {

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and change this loader's
    * state while the worker thread may be using it.
    */
   private volatile Playlist.PlaylistLoader store;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Only the constructor sets this false, so after a cancel intent, later load and expand intents
    * handled by the same instance report cancellation.
    */
   private volatile boolean cancelled;
   /**
    * Last status set, also sent as EXTRA_STATUS in broadcasts, so it must be set before any
    * broadcast that reads it.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcaster;
   /**
    * Static so the playlist outlives the service instance, which IntentService stops once its
    * queue is empty.
    */
   private static Playlist currentPlaylist;

   private static String ACTION_PREFIX = "net.quatalor.shariah.";
   private static String PLAYLIST_MANAGER = "Audio609077.PlaylistManager.";
   /**
    * Yields "net.quatalor.shariah.Audio609077.PlaylistManager.", so ACTION_LOAD ends in
    * "...PlaylistManager.action.LOAD".
    */
   public static String getActionPrefix() { return ACTION_PREFIX + PLAYLIST_MANAGER; }

   private static final String PREFS_NAME = "net.quatalor.shariah.Audio609077.PlaylistManager";

   /**
    * Static initializers run in textual order, so ACTION_PREFIX and PLAYLIST_MANAGER must stay
    * declared above these lines or the prefix would read "nullnull".
    */
   public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
   public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
   public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

   public static final String STATUS = "STATUS";
   /**
    * Extra keys use only ACTION_PREFIX followed by "PlaylistManager.", not the longer action
    * prefix.
    */
   public static final String EXTRA_FILENAME = ACTION_PREFIX + "PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS = ACTION_PREFIX + "PlaylistManager.extra.STATUS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
   public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist counts
    * as fresh; without this extra the one-day default applies.
    */
   static Intent createLoadIntent(final Context context, final String fileName) {
      Intent intentNew = new Intent(ACTION_LOAD, null, context, Audio609077_PlaylistManager.class);
      intentNew.putExtra(EXTRA_FILENAME, fileName);
      intentNew.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intentNew;
   }

   /**
    * Reads the persisted status, so it answers even when the service is not running; EXPANDING
    * counts as busy here and in isBusySaving.
    */
   static boolean isBusyLoading(final ContextWrapper context) {
      PlaylistStatus playlistStatus = readStatus(context);
      return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isBusySaving(final ContextWrapper context) {
      PlaylistStatus playlistStatus = readStatus(context);
      return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(final ContextWrapper context) {
      PlaylistStatus playlistStatus = readStatus(context);
      return playlistStatus == PlaylistStatus.EXPANDING;
   }

   static void setCurrentPlaylist(final Playlist toCurrentPlaylist) {
      currentPlaylist =  toCurrentPlaylist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
    * if the stored string matches no constant.
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (sharedPref != null) {
         if (sharedPref.contains(STATUS)) {
            String statusString = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
         }
      }
      return playlistStatus;
   }
   
   /**
    * The system creates an IntentService through this no-argument constructor; the name given to
    * super names its worker thread.
    */
   public Audio609077_PlaylistManager() {
      super("Audio609077_PlaylistManager");
      this.store = null;
      this.expander = null;
      this.cancelled = false;
      this.status = PlaylistStatus.UNKNOWN;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Set here because onCreate runs before any intent reaches onHandleIntent, and every
      // broadcast path uses this field.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, store holds the loader writing the file and is left alone; otherwise a
      // loader still pending or running is marked CANCELLED directly.
      if ((status != PlaylistStatus.SAVING)) {
         if ((store != null) && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      if ((expander != null) && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Entry point when Intent is started.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      // Runs on the worker thread, one intent at a time in arrival order.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Default of 86400000 ms is 24 hours, used when the intent has no max-age extra.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (fileName == null || "".equals(fileName)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            } else {
               Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is tested before the null result, so a cancelled load reports
               // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
               if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               } else if (playlist == null) {
                  // Here status holds whatever loadPlaylist set, such as STALE, NOT_FOUND or
                  // ERROR_LOADING, and receivers read it from EXTRA_STATUS.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                  broadcaster.sendBroadcast(broadcastIntent);
               } else {
                  // Broadcast the loaded playlist
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before sending, so a receiver calling getCurrentPlaylist gets this
                     // playlist.
                     setCurrentPlaylist(playlist);
                     broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist toPlaylist = getCurrentPlaylist();
            if (toPlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            } else  {
               String toPlaylistId = toPlaylist.id;
               // All four resource-id extras must be supplied; a missing one reads as 0, which is
               // not a valid resource id for getStringArray.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs both the flag and a non-empty name; savePlaylist itself turns a null
               // name into ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist playlist = null;
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, toPlaylist.id);
                  return;
               } else {
                  if (toPlaylist != null) {
                     Resources resources = getResources();
                     if (resources != null) {
                        // Kept in a field so a cancel intent or onDestroy can cancel the builder
                        // while addTracks and build run.
                        this.expander = new Playlist.PlaylistBuilder(toPlaylist.id, toPlaylist.name);
                        if (this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);

                           expander.title = toPlaylist.title;
                           expander.description = toPlaylist.description;
                           expander.author = toPlaylist.author;
                           expander.artwork = toPlaylist.artwork;
                           playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               // Checked before the null result so a cancelled build reports CANCELLED_EXPANDING,
               // not ERROR_EXPANDING.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, toPlaylistId);
               } else if (playlist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, toPlaylistId);
               } else {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the new playlist before any receiver gets the expanded
                  // broadcast.
                  AudioService.onPlaylistExpanded(playlist);
                  // Broadcast the expanded playlist
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     setCurrentPlaylist(playlist);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  // Runs on the same worker thread, so SAVED or ERROR_SAVING replaces EXPANDED and
                  // its broadcast follows the expanded one.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, fileName);
                  }
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist toPlaylist = getCurrentPlaylist();
            // Saves the static current playlist; if none is set, or the name is null or empty, the
            // result is ERROR_SAVING and an error broadcast.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(toPlaylist, fileName);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a cancel here reaches work already
      // running; queued, it would wait behind that work. super still queues the cancel intent, and
      // onHandleIntent does nothing with it.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (store != null) {
               store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns the playlist only when it loaded, was not cancelled and is fresh; every other path
    * returns null with status recording why.
    */
   private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
      Playlist playlist = null;

      // A new loader per call, published to the field so cancellation can reach it during load.
      store = new Playlist.PlaylistLoader();
      if (store != null) {
         try {
            // Time is taken before load, so the time spent loading does not count toward the
            // playlist's age.
            long nowMillis = System.currentTimeMillis();
            store.load(this, fileName);
            if (!(store.isCancelled() || store.hasFailed())) {
               long ageMillis = nowMillis - store.timestamp;
               // With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge and the
               // playlist is STALE; a future timestamp gives negative age and is also stale;
               // maxAge 0 skips both tests.
               boolean stale = (maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis));
               if (stale) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = store.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (store.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(final Playlist playlist, final String fileName) {
      if (playlist == null || fileName == null || "".equals(fileName)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // Wraps the playlist in a new loader that replaces store; with status SAVING, onDestroy
         // does not cancel it.
         this.store = new Playlist.PlaylistLoader(playlist);
         if (this.store == null) {
            // nothing to save
         } else {
            try {
               store.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(fileName);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
            }
         }
      }
   }

   /**
    * Receivers get only the file name; the saved playlist stays available through
    * getCurrentPlaylist.
    */
   private void broadcastSaved(final String fileName) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   /**
    * Reads the status field, so callers set the status first; file name and playlist id are added
    * only when non-null.
    */
   private void broadcastError(final String fileName, final String toPlaylistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
      }
      if (toPlaylistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, toPlaylistId);
      }
      broadcaster.sendBroadcast(broadcastIntent);
   }

   private void setStatus(final PlaylistStatus status) {
      // The field feeds broadcasts from this instance; the stored copy serves readStatus callers
      // in other components.
      this.status = status;
      putStatus(STATUS, status);
   }

   private void putStatus(final String key, final PlaylistStatus playlistStatus) {
      SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (sharedPref != null) {
         SharedPreferences.Editor editor = sharedPref.edit();
         if (editor != null) {
            editor.putString(key, playlistStatus.name());
            // commit writes synchronously, so readStatus sees the new value once setStatus
            // returns; its boolean result is not checked.
            editor.commit();
         }
      }
   }
}
