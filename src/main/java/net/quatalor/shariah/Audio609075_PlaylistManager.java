/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist with tracks taken from string-array resources, and saves a playlist. Each
 * outcome is kept as a PlaylistStatus in a volatile field and also in private SharedPreferences,
 * so static helpers such as getStatus can report progress from any ContextWrapper, and each
 * outcome is announced by local broadcast. The current playlist is held in a static field that
 * LOAD, EXPAND and SAVE all share, so EXPAND and SAVE work on whatever the last load, expand or
 * setLoadedPlaylist stored. A CANCEL intent is handled in onStartCommand on the main thread, which
 * marks the live loader and builder cancelled so the running job ends with a CANCELLED status.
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

public class Audio609075_PlaylistManager
    extends IntentService {
    /**
     * Action and broadcast strings begin with the prefix that getActionPrefix returns. Extra keys
     * use a different prefix.
     */
    private static final String ACTION_CANCEL = "net.quatalor.shariah.Audio609075.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "net.quatalor.shariah.Audio609075.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.quatalor.shariah.Audio609075.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.quatalor.shariah.Audio609075.PlaylistManager.action.EXPAND";

    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "net.quatalor.shariah.Audio609075.PlaylistManager";

    /**
     * Volatile because onHandleIntent writes it on the worker thread, while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted copy rather than the instance field, so the result reflects the last
     * setStatus call even when no service instance exists. It returns UNKNOWN when the key was
     * never written. A stored value must be a PlaylistStatus constant name, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE );
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());

                ret = PlaylistStatus.valueOf(statusName);
            }
        }

        return ret;
    }

    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcaster;
    private static final String EXTRA_FILENAME = "net.quatalor.shariah.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILES_RES_ID = "net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID";

    public static String getActionPrefix() {
        return "net.quatalor.shariah.Audio609075.PlaylistManager.";
    }

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it outlives each service instance and is visible to getLoadedPlaylist callers. A
     * successful LOAD or EXPAND replaces it, and so does setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private static final String BROADCAST_PLAYLIST_SAVED = "net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "net.quatalor.shariah.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "net.quatalor.shariah.PlaylistManager.extra.STATUS";

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the builder the worker
     * thread created and can cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAge > 0. The file is then accepted whatever its timestamp. A LOAD intent without this
     * extra gets one day, 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio609075_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaced on every load and every save. onStartCommand and onDestroy cancel it by writing its
     * state directly.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio609075_PlaylistManager() {
        super("Audio609075_PlaylistManager");
    }

    /**
     * Returns null unless the file was read. Status is then NOT_FOUND, STALE or ERROR_LOADING, or
     * stays LOADING when the loader was cancelled during open.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null ) {
            try {
                // The current time is taken before the read, so age counts from the request. With
                // maxAge 86400000 and a file timestamp 1000 ms before now, age is 1000 and the
                // result is FRESH. A timestamp later than now gives a negative age, which counts
                // as STALE whenever maxAge > 0.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge )) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // This is the only place where a playlist is produced. AudioService is
                        // told about it before onHandleIntent broadcasts PLAYLIST_LOADED.
                        playlist = this.loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, filename);

        this.broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The receiver learns the reason only from the STATUS extra, so every caller runs setStatus
     * before calling this. The filename and playlist ID extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit() writes synchronously on the worker thread, so a getStatus call made after setStatus
     * returns already sees the new value.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE );
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, value.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * Set only by onStartCommand. LOAD checks it after loading, and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING.
     * In that case the error broadcast carries the filename, if there is one. success starts true
     * for a valid request and turns false only when save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            success = true;
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from an earlier load. While status is SAVING,
            // onDestroy leaves this loader alone, so the write is not cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }

        if (! success) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcast extras and onDestroy. The preference copy feeds the static
     * status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    @Override // android.os.Service
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed. An expand is still
        // cancelled.
        if (this.status != PlaylistStatus.SAVING ) {
            if (this.loader != null ) {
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

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day is treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked even when a playlist was read. A cancel that arrives
                    // after reading therefore still reports CANCELLED_LOADING, and loadedPlaylist
                    // is left unchanged. A cancelled builder from an earlier expand on this
                    // instance also counts here.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is set before the broadcast, so a receiver that calls
                            // getLoadedPlaylist gets the new playlist.
                            loadedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(localIntent);
                            return;
                        }
                        return;
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell the cause from the status: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(localIntent);
                        return;
                    }
                } else {
                    // A LOAD intent with a missing or empty filename fails at once without
                    // touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always starts from the shared playlist. When there is none, the job falls
                // through to ERROR_EXPANDING with no filename and no playlist ID in the broadcast.
                Playlist srcPlaylist = loadedPlaylist;
                Playlist destPlaylist = null;
                if (srcPlaylist != null) {
                    // Every one of the four resource IDs must be supplied. A missing extra gives
                    // 0, which is not a valid resource ID, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so saving can still be requested.
                    // savePlaylist then reports ERROR_SAVING for the null filename.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the source's id and name, and then its
                            // description, category, author and version. The expanded playlist
                            // keeps the source's identity, and its broadcasts carry the same ID.
                            this.expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);

                            if (this.expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder playlistBuilder = this.expander;
                                playlistBuilder.description = srcPlaylist.description;
                                playlistBuilder.category = srcPlaylist.category;
                                playlistBuilder.author = srcPlaylist.author;
                                playlistBuilder.version = srcPlaylist.version;
                                destPlaylist = playlistBuilder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after the build, so a cancel that lands during addTracks or build
                    // wins over a successful result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    } else if (destPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first. Then the shared playlist is replaced, so
                        // a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(destPlaylist);

                        if (destPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = destPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
                            this.broadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING, so a later getStatus no longer returns EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(destPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid. A missing
                // filename extra, or no loaded playlist, ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier job. The cancel intent is still passed to super and
     * queued, and onHandleIntent does nothing for it.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // Writing CANCELLED makes loader.isCancelled() true. Both loadPlaylist and
                    // onHandleIntent check that after the load call returns.
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() asks the service to stop, which leads to onDestroy, where any pending
                // or running expander is cancelled as well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
