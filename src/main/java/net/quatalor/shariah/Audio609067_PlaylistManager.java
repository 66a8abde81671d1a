/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is sent as a local broadcast, and a PlaylistStatus is stored in shared preferences,
 * where other components read it through the static helpers. Loading reads a file through a
 * PlaylistLoader and treats it as stale when its timestamp is too old. Expanding rebuilds the
 * shared current playlist with extra tracks taken from string-array resources, and can then save
 * it. The static currentPlaylist is the shared state: successful load and expand broadcasts
 * replace it, and expand and save read it.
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
public class Audio609067_PlaylistManager extends IntentService {

    // Intent actions
    public static final String ACTION_PREFIX = "net.quatalor.shariah.Audio609067.PlaylistManager.";

    /**
     * onHandleIntent handles these actions, except CANCEL, which onStartCommand acts on before the
     * intent is queued.
     */
    public static final String ACTION_LOAD_PLAYLIST   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_TASK     = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * These go out through LocalBroadcastManager, so only receivers inside this app's process get
     * them, and each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Intent extra parameters
    public static final String EXTRA_PREFIX = "net.quatalor.shariah.PlaylistManager.extra.";

    /**
     * For the max-age extra, zero or a negative value turns off the staleness check in
     * loadPlaylist, and a missing extra defaults to one day (86,400,000 ms).
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These name four string arrays that are passed together to PlaylistBuilder.addTracks. Each
     * must be supplied, because the default 0 names no resource.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * This flag has no effect when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Playlist id sent in responses
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Status Shared Preferences
    private static final String STATUS_PREFERENCES = "net.quatalor.shariah.Audio609067.PlaylistManager";

    /**
     * The only key used; it holds the latest PlaylistStatus as its enum name, which readStatus
     * parses back.
     */
    private static final String STATUS_KEY = "STATUS";

    // Errors
    public static final String ERROR_CODE = EXTRA_PREFIX + "STATUS";

    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, hence volatile; each request replaces them with a new builder or loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader fileStorage;

    /**
     * This mirrors the last stored status. onDestroy reads it so a running save is not cancelled,
     * and broadcasts copy its name as the error code.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; the load and expand paths check it to choose a cancelled outcome.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance, because the service stops once its queue is
     * empty; the static accessors let other components read or replace it.
     */
    private static Playlist currentPlaylist;

    public Audio609067_PlaylistManager() {
        super("Audio609067_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader belongs to savePlaylist, so a file write in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (fileStorage != null) {
                if (fileStorage.isPending() || fileStorage.isRunning()) {
                    fileStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // The status is stored first so that isLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // broadcastError adds the filename only when it is non-null, so an empty name is
                // sent back but a missing one is not.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    // Returns null for a stale, missing, failed or cancelled file, and leaves the
                    // reason in status.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // A cancel that arrived during the read overrides the result, even if the file
                    // loaded.
                    if (cancelled || (fileStorage != null && fileStorage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // This also makes the playlist the shared current one. The status
                            // stays FRESH, as set by loadPlaylist.
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The broadcast carries the status name, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing loaded.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole run works on one base playlist, even if
                // currentPlaylist is replaced meanwhile.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                // Kept so later error broadcasts can name the playlist.
                final String playlistId = basePlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" with the flag set gives false, so no save happens. A
                // null filename still passes, and savePlaylist then reports ERROR_SAVING after a
                // successful expansion.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                // A cancel that arrived before this request reached the worker stops it before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder reuses the base id and name, so receivers see the same
                            // playlist id after expanding.
                            this.expander = new Playlist.PlaylistBuilder(
                                                                basePlaylist.id,
                                                                basePlaylist.name
                                                            );

                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = this.expander;
                                // Copying the index and the modes carries the base playlist's
                                // position and settings into the expanded one.
                                builder.currentIndex = basePlaylist.getCurrentIndex();
                                builder.repeatMode = basePlaylist.repeatMode;
                                builder.shuffleMode = basePlaylist.shuffleMode;
                                builder.sortOrder = basePlaylist.sortOrder;

                                newPlaylist = builder
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                }

                // A cancel received through onStartCommand during the build marks the expander,
                // and the built playlist is then dropped with CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the new playlist. currentPlaylist is switched to it
                        // only by the broadcast below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        broadcastPlaylistExpanded(newPlaylist);

                        // Saving happens after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist has been loaded, expanded or set, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_TASK.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches a task that is running instead of waiting behind it.
            if (ACTION_CANCEL_TASK.equals(action)) {
                cancelled = true;

                if (fileStorage != null) {
                    fileStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        fileStorage = new Playlist.PlaylistLoader();

        if (fileStorage != null) {
            try {
                final long startMilliseconds = System.currentTimeMillis();
                fileStorage.load(this, filename);

                if (!fileStorage.isCancelled() && !fileStorage.hasFailed()) {
                    // Example: with the default max age of 86,400,000, a file stamped 90,000,000
                    // ms before the start has a larger age, so it is STALE and null is returned. A
                    // negative age, meaning a timestamp after the start, also counts as stale.
                    final long ageMilliseconds = startMilliseconds - fileStorage.timestamp;
                    if (maxAgeMilliseconds > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStorage.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist updatedPlaylist, String filename) {
        // A null playlist, a null filename or an empty filename is an error, and storage is never
        // touched.
        boolean errorSaving = (updatedPlaylist == null || filename == null || "".equals(filename));

        if (!errorSaving) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the new loader in fileStorage lets a cancel request reach it, while
            // onDestroy leaves it alone during SAVING.
            fileStorage = new Playlist.PlaylistLoader(updatedPlaylist);
            if (fileStorage != null) {
                try {
                    fileStorage.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    errorSaving = true;
                }
            } else {
                return;
            }
        }

        // Missing input and an IOException both end here, with ERROR_SAVING and an error broadcast
        // that includes the filename when it is non-null.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so the status is stored before the caller's next step or
        // broadcast, and readStatus in other components sees it.
        writeStatusPreference(STATUS_KEY, status);
    }

    private void writeStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The error code is the current status name, so every caller sets the status before
        // calling this method.
        broadcast.putExtra(ERROR_CODE, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The shared playlist is replaced before the broadcast is sent, so a receiver that
            // calls getPlaylist gets the new one.
            currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(ERROR_CODE, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    // ************************************************************************
    // Static methods
    // ************************************************************************
    static void setPlaylist(Playlist playlist) {
        // Lets other components install the playlist that later expand and save requests use.
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            // With no stored key, the result is UNKNOWN. valueOf throws IllegalArgumentException
            // for a name that matches no constant, but writeStatusPreference stores only name()
            // values.
            if (preferences.contains(STATUS_KEY)) {
                String value = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }

        return status;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                context,
                Audio609067_PlaylistManager.class
        );

        intent.putExtra(EXTRA_FILENAME, filename);

        // Zero makes the maxAgeMilliseconds > 0 test in loadPlaylist false, so a file with any
        // timestamp is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
