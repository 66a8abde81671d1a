/*
 * Runs playlist work (load from file, expand with tracks from string-array resources, save to
 * file) on the IntentService worker thread, one intent at a time in arrival order. Results and
 * failures go out as local broadcasts whose actions start with ACTION_PREFIX. Every status change
 * passes through setStatus, which keeps it in memory and commits it to shared preferences, so the
 * static readers can query progress from other components. The playlist that load or expand
 * produces is kept in a static field, so a later expand or save works on it. Cancel requests are
 * caught in onStartCommand and signalled through volatile fields that the worker checks.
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

public class Audio609071_PlaylistManager extends IntentService
{
   private static final String ACTION_PREFIX = "net.quatalor.shariah.Audio609071.PlaylistManager.";
   private static final String EXTRA_PREFIX  = "net.quatalor.shariah.PlaylistManager.";
   private static final String PREFS_NAME    = "net.quatalor.shariah.Audio609071.PlaylistManager";

   private static final String ACTION_LOAD        = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_CANCEL      = ACTION_PREFIX + "action.CANCEL";
   private static final String ACTION_EXPAND      = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE        = ACTION_PREFIX + "action.SAVE";
   
   private static final String BROADCAST_ERROR           = ACTION_PREFIX + "broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   
   private static final String EXTRA_FILENAME         = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";   
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";   
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";   
   private static final String EXTRA_PLAYLIST_ID      = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS           = EXTRA_PREFIX + "extra.STATUS";
   
   /**
    * Preference key under which setStatus stores the enum name that readStatus turns back into a
    * PlaylistStatus.
    */
   private static final String KEY_STATUS = "STATUS";   

   // 24 hours.
   private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

   /**
    * Static so the last loaded or expanded playlist outlives this service instance, which the
    * system may destroy once its queue is empty; ACTION_EXPAND and ACTION_SAVE read it, and
    * nothing here clears it.
    */
   private static Playlist loadedPlaylist = null;

   /**
    * In-memory copy of the status; broadcastError and the not-loaded broadcast send its name, so
    * it must be set before they are called.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel request and never cleared on this instance, so a load or expand handled
    * afterwards by the same instance also ends as cancelled.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder builder;

   private LocalBroadcastManager localBroadcastManager;


   public Audio609071_PlaylistManager()
   {
      super("Audio609071_PlaylistManager");
   }
   
   /**
    * Load intents built here skip the age check because a max age of 0 passes the first test in
    * loadPlaylist.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(Audio609071_PlaylistManager.ACTION_LOAD, null, context, Audio609071_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Disable staleness checking 
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;      
   }
   
   /**
    * All broadcast actions sent here begin with this prefix.
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Loads playlist object.
    * @param filename - File to load the playlist from.
    * @param maxAgeMilliSecs - Maximum accepted playlist age;
    *   if 0, staleness check is disabled.
    * @return Playlist object, or null if it was not loaded.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
   {
      // Stays null unless the file loads, is not cancelled or failed, and passes the age check;
      // the status set along the way tells the caller which case happened.
      Playlist result = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before the load so the time spent reading the file does not count toward the
            // playlist's age.
            long nowMilliSecs = System.currentTimeMillis();
            loader.load(this, filename);
            // If open was cancelled, the result stays null and status stays LOADING as set by the
            // caller; if it failed without throwing, the status is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               // Compare playlist timestamp with current.
               long ageMilliSecs = nowMilliSecs - loader.timestamp;
               // Example with the 24-hour default: now 100,000,000 and timestamp 20,000,000 give
               // age 80,000,000, which is at most 86,400,000, so FRESH. A timestamp later than now
               // gives a negative age, which counts as STALE unless the check is off.
               if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs))
               {
                  result = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  
                  // Inform AudioService of the loaded playlist.
                  AudioService.onPlaylistLoaded(result);
               }
               else
               {
                  result = null;
                  setStatus(PlaylistStatus.STALE);
               }
            }         	
            else if (loader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);            
         }
      }
      
      return result;
   }
   
   private void savePlaylist(Playlist playlist, String outputFilename)
   {
      // Both a null and an empty file name are rejected, so a save requested after expanding with
      // no file name ends here as ERROR_SAVING.
      if (playlist == null || outputFilename == null || "".equals(outputFilename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(outputFilename, null);
         return;
      }

      // Set before the loader exists so that onDestroy, which checks for SAVING, does not mark
      // this loader cancelled.
      setStatus(PlaylistStatus.SAVING);
      // Use Playlist object stored in memory.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
         return;
      }
      
      try
      {
         loader.save(this, outputFilename); // Save playlist to specified file.
         // Status is set before the broadcast so receivers that call readStatus see SAVED.
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(outputFilename);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(outputFilename, null);
      }
   }   
   
   private void broadcastPlaylistSaved(String outputFilename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, outputFilename);
      localBroadcastManager.sendBroadcast(intent);
   }  

   /**
    * Sends whatever status is current, so each caller sets the specific error status first; a null
    * file name or playlist ID is left out of the intent.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);      
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }     
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      localBroadcastManager.sendBroadcast(intent);         
   }
   
   /**
    * Reads the committed value, not the in-memory field, so other components and later service
    * instances can use it; with no stored key the result is UNKNOWN.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(KEY_STATUS))
      {
         result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }
   
   private void saveStatus(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)    
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(key, value.name());
            // commit writes synchronously, so the value is on disk before the next broadcast is
            // sent.
            prefsEditor.commit();         
         }
      }
   }

   static void setLoadedPlaylist(Playlist loadedPlaylist)
   {
      Audio609071_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }

   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus(KEY_STATUS, this.status);
   }
   
   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }
   
   // True if last saved status of PlaylistManager (apart from the one in memory)
   // is expanding.
   static boolean isExpanding(ContextWrapper wrapper)
   {
      return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
   }

   // True if last saved status of PlaylistManager (apart from the one in memory)
   // is loading or expanding.
   static boolean isLoadingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

   }

   // True if last saved status of PlaylistManager (apart from the one in memory)
   // is saving or expanding.
   static boolean isSavingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left alone on shutdown; any other pending or running load is marked
      // cancelled, and a pending or running expansion is cancelled.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null)
         {
            if (loader.isPending() || loader.isRunning())
            {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
         }    
      }
      if (builder != null)
      {
         if (builder.isPending() || builder.isRunning())
         {
            builder.cancel();
         }         
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
      {
         return;
      }
      // Intents arrive here one at a time on the worker thread, so a load, expand or save never
      // overlaps another on the same instance.
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
         setStatus(PlaylistStatus.LOADING);
         final String sourceFilename = intent.getStringExtra(EXTRA_FILENAME);
         long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 

         if (sourceFilename == null || "".equals(sourceFilename))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(sourceFilename, null);
            return;
         }

         Playlist playlist = this.loadPlaylist(sourceFilename, maxAgeMilliSecs);
         // Cancellation wins even if a playlist was returned, so a late cancel still produces
         // CANCELLED_LOADING and no loaded broadcast.
         if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(sourceFilename, null);
         }
         else if (playlist != null)
         {
            if (playlist != null)
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Stored before the broadcast so receivers that call getLoadedPlaylist get this
               // playlist.
               loadedPlaylist = playlist;
               broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename); 
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               localBroadcastManager.sendBroadcast(broadcastIntent);
            }                       
         }
         else    
         {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);  
            localBroadcastManager.sendBroadcast(broadcastIntent);
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         Playlist playlist = null;

         // Expanding works on the playlist left by a previous load or expand; without one it ends
         // at once as ERROR_EXPANDING.
         Playlist oldPlaylist = loadedPlaylist;
         if (oldPlaylist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;            
         }
         // Capture for error broadcasts.
         String oldPlaylistId = oldPlaylist.id;
         // Resource IDs.
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         // All four array IDs default to 0 when missing, and getStringArray throws for an ID that
         // does not exist, so callers supply all four.
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);        
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         
         String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
         boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         // An empty output name turns off saving; a null name is left on and is rejected later by
         // savePlaylist with ERROR_SAVING.
         if ("".equals(outputFilename))
         {
            saveAfterExpanding = false;
         }

         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
         }
         else
         {
            // Expand old playlist.
            Resources res = this.getResources();
            if (res != null)
            {
               // The builder gets the old playlist's ID, name, tracks, description, version and
               // timestamp before the resource tracks are added, and it is stored in the field so
               // a cancel request can reach it.
               this.builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name); 
               if (builder != null)
               {
                  final String[] sources = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);      
                  final String[] trackTypes = res.getStringArray(trackTypesResId);
                  
                  builder.tracks = oldPlaylist.tracks;
                  builder.description = oldPlaylist.description;     
                  builder.version = oldPlaylist.version;
                  builder.timestamp = oldPlaylist.timestamp;

                  playlist = builder.addTracks(sources, titles, descriptions, trackTypes).build();
               }
            }
         }
         // Checked after build because a cancel from onStartCommand can land while tracks are
         // being added.
         if (builder != null && builder.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
            return;
         }
         if (playlist != null)
         {
            // Order on success: AudioService is told, loadedPlaylist is replaced and the expanded
            // broadcast goes out, then the optional save moves the status on to SAVING and SAVED
            // or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // Inform AudioService of the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);   
            
            if (playlist != null)
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               loadedPlaylist = playlist;
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               localBroadcastManager.sendBroadcast(broadcastIntent);
            }                  

            if (saveAfterExpanding)
            {
            	savePlaylist(playlist, outputFilename);
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
            return;            
         }
      }
      else if (ACTION_SAVE.equals(action))
      {
         // savePlaylist sets SAVING again, or ERROR_SAVING if no playlist has been loaded or the
         // file name is null or empty.
         setStatus(PlaylistStatus.SAVING);
         String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(loadedPlaylist, outputFilename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // Cancellation is handled in onStartCommand().
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Called on the main thread as each intent arrives, before it is queued, so a cancel reaches
      // a load or expand that is still running on the worker; that is why these fields are
      // volatile.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
                  loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null)
            {
               builder.cancel();
            }
            this.stopSelf();
         }
      }
      // The cancel intent is still queued here and later reaches onHandleIntent, where it does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
