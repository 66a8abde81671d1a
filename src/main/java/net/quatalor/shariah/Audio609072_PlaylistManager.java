/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a file and
 * checks its age, EXPAND rebuilds the current playlist from four string-array resources and may
 * then save it, and SAVE writes the current playlist; CANCEL is acted on in onStartCommand on the
 * main thread. Each step records its PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll it through readStatus and the is* helpers. Results go
 * out as local broadcasts whose actions start with the prefix. The static currentPlaylist is
 * replaced just before a loaded or expanded result is broadcast.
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
public class Audio609072_PlaylistManager extends IntentService {


    /**
     * Obtained in onCreate and used for every result and error broadcast, so receivers must
     * register with LocalBroadcastManager to hear them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; LOAD and EXPAND overwrite it on success, and EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last value written by setStatus; onDestroy reads it on the main thread, and
     * broadcastError copies its name into the intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    /**
     * Holds whichever loader was created last, for a load or a save, so that onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder of the last EXPAND job, kept for the same cross-thread cancellation as loader.
     */
    private volatile Playlist.PlaylistBuilder expander;


    public Audio609072_PlaylistManager() {
        super("Audio609072_PlaylistManager");
    }


    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio609072_PlaylistManager.ACTION_LOAD, null,
                context, Audio609072_PlaylistManager.class);
        intent.putExtra(Audio609072_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio609072_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * The prefix plus a dot is the common start of every action and broadcast name this class
     * builds, such as the PLAYLIST_LOADED broadcast.
     */
    public static String getActionPrefix() {
        return Audio609072_PlaylistManager.ACTION_PREFIX + ".";
    }


    /*
     * Loads a playlist file, unless it is older than maxAge (when maxAge is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for a stale, missing, unreadable, cancelled or failed load, and the status
        // records which. For a cancelled read the status stays LOADING.
        Playlist pl = null;

        // Stored in the field rather than a local, so a CANCEL arriving during the load can set
        // its state to CANCELLED.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(Audio609072_PlaylistManager.this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example: maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now give
                    // an age of 90,000,000 > maxAge, so STALE. A timestamp later than now gives a
                    // negative age, also STALE. A maxAge of 0 skips both checks.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        // the playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = this.loader.getPlaylist(Audio609072_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent assigns currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is told apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }


    /**
     * Static, so callers can read the state without a service instance; it uses the same
     * preferences file as storeStatus and returns UNKNOWN when no STATUS key exists.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The status is kept in shared preferences
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio609072_PlaylistManager.ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    /**
     * Sent only after save returns without an exception.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio609072_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sends the current status field rather than a parameter, so callers set the error status
     * first. The filename and id extras are added only when non-null, so receivers must allow for
     * them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio609072_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio609072_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio609072_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }


    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Audio609072_PlaylistManager.ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once this returns a readStatus call on another
                // thread sees the new value.
                editor.commit();
            }
        }
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * These helpers reread shared preferences on every call rather than the instance field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /*
     * Saves a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so during a save onStartCommand and onDestroy see this
            // saving loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(Audio609072_PlaylistManager.this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    // An IOException leaves success false, so the failure path below reports
                    // ERROR_SAVING.
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, since all of the broadcast helpers
        // dereference it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Keeps the field and the stored STATUS preference in step; every status change in the class
     * goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }


    @Override
    public void onDestroy() {
        // During a save the loader is not marked cancelled. Otherwise a pending or running load is
        // flagged CANCELLED, and a pending or running expansion is cancelled, before the service
        // is torn down.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation so pollers see activity at once; an empty
                // filename then replaces it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAge);

                    // Cancellation wins over any result: the service flag, the loader or a
                    // leftover expander marked cancelled each yield CANCELLED_LOADING, even when
                    // pl is non-null.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        // Broadcast the loaded playlist
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so a receiver that calls
                        // getCurrentPlaylist finds the new playlist.
                        currentPlaylist = pl;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                    } else {
                        // Broadcast intent to show that the playlist is not available
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist once, so the whole expansion works on one snapshot.
                final Playlist initialPlaylist = currentPlaylist;
                final String playlistId = initialPlaylist != null ? initialPlaylist.id : null;
                Playlist expandedPlaylist = null;

                if (initialPlaylist != null) {
                    // Each id defaults to 0 when the extra is absent; all four are read as string
                    // arrays and passed together to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires the flag and a filename other than the empty string. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Handle a "cancel expanding" request
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist != null ? initialPlaylist.id : null);
                        return;
                    } else if (initialPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current id and title, so the expanded
                            // playlist keeps the id that the error and expanded broadcasts report.
                            this.expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Set properties from the playlist being expanded
                                this.expander.author = initialPlaylist.author;
                                this.expander.location = initialPlaylist.location;
                                this.expander.info = initialPlaylist.info;
                                this.expander.artwork = initialPlaylist.artwork;

                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Handle the case where expanding the playlist was cancelled
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (initialPlaylist != null) {
                            // AudioService receives the expanded playlist, and currentPlaylist is
                            // not yet replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                        }

                        // Broadcast the expanded playlist
                        if (expandedPlaylist != null) {
                            Intent expandedPlaylistIntent = new Intent();
                            expandedPlaylistIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped in just before the broadcast, after AudioService has
                            // received the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedPlaylistIntent);
                        }

                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast the error
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename makes savePlaylist store
                // ERROR_SAVING right after this SAVING.
                savePlaylist(Audio609072_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio609072_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by checking Intent.getAction in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread as the intent is delivered, before it is queued, so a job
            // already running on the worker thread can see the flags; stopSelf then ends the
            // service, which leads to onDestroy.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent still goes to super, so it is queued and later reaches the empty
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Also names the shared preferences file that holds STATUS.
     */
    private static final String ACTION_PREFIX = "net.quatalor.shariah.Audio609072.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Private, so within this class only createLoadIntent sets it; intents built without it get
     * the one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILENAME = "net.quatalor.shariah.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = "net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "net.quatalor.shariah.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "net.quatalor.shariah.PlaylistManager.extra.PLAYLIST_ID";

}
