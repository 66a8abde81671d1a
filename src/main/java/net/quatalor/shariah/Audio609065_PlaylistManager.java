/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, keyed
 * by the intent's action, and reports each outcome through in-process local broadcasts. The
 * current playlist sits in a static field, so each job can use what an earlier one produced: a
 * LOAD sets it, and an EXPAND or SAVE reads it. Every status change is kept both in memory and in
 * private SharedPreferences, so other components can poll progress through the static is* helpers.
 * A CANCEL intent is handled in onStartCommand on the main thread, where it flags and stops the
 * job in flight.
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

public class Audio609065_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any single service instance for the life of the process; it is
    * replaced only by LOAD or EXPAND, and only after their cancellation checks pass.
    */
   private static Playlist sharedPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set only by a CANCEL in onStartCommand and never cleared, so every later job on this instance
    * sees it; a new service instance starts with false.
    */
   private volatile boolean cancelled;
   /**
    * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
    * main thread while onHandleIntent assigns them on the worker thread.
    */
   private volatile Playlist.PlaylistBuilder expander;
   private volatile Playlist.PlaylistLoader loader;
   private volatile PlaylistStatus status;

   public Audio609065_PlaylistManager() {
      super("Audio609065_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent createLoadIntent(Context context, String fileName) {
      // Passing the class as the component makes this an explicit intent that is delivered to this
      // service alone.
      Intent intent = new Intent("net.quatalor.shariah.Audio609065.PlaylistManager.action.LOAD", null, context, Audio609065_PlaylistManager.class);
      intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", fileName);
      // A max age of 0 makes loadPlaylist accept a saved playlist of any age, so the one-day
      // default in onHandleIntent applies only to intents built some other way.
      intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   public static String getActionPrefix() {
      return "net.quatalor.shariah.Audio609065.PlaylistManager.";
   }

   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // Reads the same preferences file and STATUS key that storeStatus writes. If the stored text
      // is not an enum constant name, valueOf throws IllegalArgumentException.
      SharedPreferences preferences = wrapper.getSharedPreferences("net.quatalor.shariah.Audio609065.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", fileName);
      // LocalBroadcastManager delivers only to receivers registered in this process.
      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      // Carries the current status, so setStatus must run before each call, which is how every
      // caller orders it.
      intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void storeStatus(String key, PlaylistStatus value) {
      // commit writes synchronously, so readers see the new status as soon as setStatus returns on
      // the worker thread.
      SharedPreferences preferences = this.getSharedPreferences("net.quatalor.shariah.Audio609065.PlaylistManager", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must run before any job, since every broadcast method dereferences this manager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, loader holds the save loader created in savePlaylist, so it is left unmarked
      // and only a load in progress is cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("net.quatalor.shariah.Audio609065.PlaylistManager.action.LOAD".equals(action)) {
            // Set before the file name is checked, so even an invalid request briefly shows
            // LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME");
            // the default maximum age is one day
            long maxAgeMillis = intent.getLongExtra("net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty name skips loading and reports ERROR_LOADING; broadcastError then
            // omits the file name extra when it is null.
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked again after the load returns, because a CANCEL can arrive
               // on the main thread while loadPlaylist is running; a cancelled load reports
               // CANCELLED_LOADING, not NOT_LOADED.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getSharedPlaylist see the new one.
                        setSharedPlaylist(playlist);
                        loaded.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", fileName);
                        loaded.putExtra("net.quatalor.shariah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                     }
                  } else {
                     Intent notLoaded = new Intent();
                     notLoaded.setAction("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoaded.addCategory("android.intent.category.DEFAULT");
                     // The status left by loadPlaylist gives the reason, such as STALE, NOT_FOUND
                     // or ERROR_LOADING.
                     notLoaded.putExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS", this.status.name());
                     notLoaded.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoaded);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else {
            if("net.quatalor.shariah.Audio609065.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // EXPAND works only on a playlist placed by an earlier LOAD or EXPAND; with none,
               // it ends with ERROR_EXPANDING and no playlist id.
               Playlist original = getSharedPlaylist();
               if(original != null) {
                  String playlistId = original.id;
                  boolean saveAfterExpanding = false;
                  // Missing resource ids default to 0, which Android never assigns, so
                  // getStringArray below would throw Resources.NotFoundException, which this
                  // method does not catch.
                  int filesResId = intent.getIntExtra("net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME");
                  // A null file name passes this test, so saving can be requested with no name;
                  // savePlaylist then reports ERROR_SAVING.
                  if(!"".equals(fileName) && intent.getBooleanExtra("net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  }

                  Playlist expanded;
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, original.id);
                     expanded = null;
                     return;
                  } else if(original != null) {
                     Resources resources = this.getResources();
                     expanded = null;
                     if(resources != null) {
                        // The builder is stored in the field before the tracks are added, so a
                        // CANCEL arriving during addTracks or build can reach it through
                        // expander.cancel().
                        this.expander = new Playlist.PlaylistBuilder(original.id, original.title);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistBuilder builder = this.expander;
                           // Only id, title, description, source, category and language come from
                           // the original; the tracks come from the four resource arrays.
                           builder.description = original.description;
                           builder.source = original.source;
                           builder.category = original.category;
                           builder.language = original.language;
                           expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  } else {
                     expanded = null;
                  }

                  // A cancellation during building takes precedence: even a built playlist is
                  // dropped and reported as CANCELLED_EXPANDING.
                  if(this.expander == null || !this.expander.isCancelled()) {
                     if(expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before the shared field is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                           Intent expandedIntent = new Intent();
                           expandedIntent.setAction("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                           expandedIntent.addCategory("android.intent.category.DEFAULT");
                           setSharedPlaylist(expanded);
                           expandedIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                           this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if(saveAfterExpanding) {
                           // Saving runs on the same worker thread after the expanded broadcast,
                           // so status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                           this.savePlaylist(expanded, fileName);
                        }
                     } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                     }

                     return;
                  }

                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            if("net.quatalor.shariah.Audio609065.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // Saves whatever playlist is shared at this moment; if there is none, savePlaylist
               // reports ERROR_SAVING.
               this.savePlaylist(getSharedPlaylist(), intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME"));
               return;
            }

            "net.quatalor.shariah.Audio609065.PlaylistManager.action.CANCEL".equals(action);
         }
      }

   }

   /**
    * Returns a playlist only when it is fresh. Stale, failed or cancelled loads return null; a
    * cancelled one leaves status at LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      // A fresh loader is kept in the field so onStartCommand and onDestroy can mark it cancelled
      // while load runs.
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         Playlist playlist = null;

         try {
            // The current time is taken before loading, so time spent reading the file does not
            // count toward the playlist's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // Zero or negative max age accepts any age. Otherwise a future timestamp (negative
               // age) counts as stale. Example: limit 86400000 and saved 90000000 ms ago gives
               // STALE.
               if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                  playlist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }

         return playlist;
      } else {
         return null;
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is handled here, on the main thread, because onHandleIntent would queue it behind
      // the job it has to stop.
      if(intent != null && "net.quatalor.shariah.Audio609065.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // stopSelf leads to onDestroy, which cancels any loader or builder still pending or
         // running.
         this.stopSelf();
      }

      // The super call still queues every intent, CANCEL included, for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null) {
         // An empty or missing name fails at once, before status becomes SAVING.
         if(fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
         }

         this.setStatus(PlaylistStatus.SAVING);
         // Replaces the field, so after a save it holds the save loader rather than the last load
         // loader.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached for a null playlist or after an IOException; a successful save has already
      // returned.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * All status changes go through here, keeping the volatile field and the stored STATUS key in
    * step.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.storeStatus("STATUS", newStatus);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      // EXPANDING counts as loading here, and also as saving in isSaving, so both checks report
      // true during an expansion.
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }
}
