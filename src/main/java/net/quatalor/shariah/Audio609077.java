/*
 * Shows one fixed set of audio tracks, built from resource arrays, and plays them through a bound
 * AudioService, while AudioCacheService keeps download records. The playlist is built from
 * resources directly or, when expandable, obtained through Audio609077_PlaylistManager, which
 * loads, expands and saves a JSON copy and replies with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers. The
 * connections then reconcile the playlist field with the service, run any requested auto-play and
 * start CacheSyncTask, and onStop unbinds and unregisters again. AudioServiceReceiver mirrors
 * playback state into the buttons, seek bar, times and title, and menu actions send intents to the
 * services.
 */
package net.quatalor.shariah;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the row-tap and row-context-menu
 * listener handed to TrackListAdapter in refreshAdapter, so every user action on this screen
 * arrives at a method of this class.
 */
public class Audio609077 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.AudioItemClickListener, TrackListAdapter.AudioItemContextMenuListener {

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.quatalor.shariah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.quatalor.shariah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the audio service's local broadcasts into the controls. It is registered in onStart
     * and unregistered in onStop, so it only runs while the screen is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // isCurrentPlaylistPlaying is false with no bound service or when the service holds
            // another playlist, so broadcasts about another screen's list never touch these
            // controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("net.quatalor.shariah.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("net.quatalor.shariah.extra.STATE");
                intent.getIntExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                // stateName must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: take its title from the service, show the pause
                    // button, end any pause blink and reset the position display to zero before
                    // the first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A real title is cleared on stop, but the no_track placeholder is left as it
                    // is, so a stopped screen that never played keeps showing that text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar rereads duration and position and, while playing, posts
                    // seekBarUpdater for one-second refreshes.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so the whole list is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.quatalor.shariah.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.quatalor.shariah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("net.quatalor.shariah.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"net.quatalor.shariah.broadcast.TRACK_CHANGED".equals(intentAction)
                && "net.quatalor.shariah.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("net.quatalor.shariah.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the results of the playlist manager's load, expand, save and error broadcasts to
     * this screen's playlist, list and refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // syncService ends true only when a service is bound and either has no playlist or
            // holds one that isSameAs the current field; only then is the new list pushed and its
            // start position cleared below.
            boolean syncService = true;
            if ("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Evaluated before the field is replaced, so the comparison is against the list
                // shown so far. A null service also makes it false, which keeps the later
                // audioService calls from running on null.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                // The modes are read before the field changes, so any fallback inside
                // getRepeatMode and getShuffleMode still sees the previous list, and the loaded
                // list takes over the modes the user has now.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is handed over through a static held by
                // Audio609077_PlaylistManager, not through the broadcast; null leaves the current
                // list in place.
                Playlist newPlaylist = Audio609077_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already points at newPlaylist here, so inside syncServicePlaylist
                    // the field and the argument are the same object.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the list back through the manager so the stored copy carries the
                    // modes just applied.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused track of this list gets its time label blinking again, as after a
                    // fresh service connection.
                    if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing usable was stored, so the list is rebuilt from the resource arrays; the
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same handling as PLAYLIST_LOADED, without an explicit save (expandPlaylist
                // already asked the manager to save after expanding) and without a seek bar
                // refresh.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio609077_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is collapsed whether or not a list was
                // delivered.
                hideRefreshMenu();
            } else {
                if ("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                    return;
                }
                // Only an ERROR whose status is ERROR_EXPANDING stops the spinner;
                // PlaylistStatus.valueOf throws if the status string names no constant.
                if ("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                    String statusStr = intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        if (status == PlaylistStatus.ERROR_EXPANDING) {
                            hideRefreshMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist track with the files on disk and
     * with the player state, off the main thread. owner must be set before execute, as
     * cacheServiceConnection does, and the result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio609077 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            AudioItem currentItem;
            String fileName;
            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // reports no change.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService svc = owner.audioCacheService;
                }
                return false;
            }
            boolean modified = false;
            // With allowCache false every downloaded record counts as having no file, so its
            // downloaded flag is cleared in the loop.
            boolean allowCache = NetworkUtils.isStorageAvailable();
            boolean allowDownload = NetworkUtils.isDownloadAllowed();
            if (owner.audioService != null) {
                // samePlaylist means only that the service holds this activity's playlist, not that
                // audio is sounding. When it does not, currentItem is AudioItem.empty(), so no row
                // can match the current item.
                boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                if (samePlaylist) {
                    currentItem = owner.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int count = owner.playlist.size();
                // isCancelled is checked on each pass, so a cancel from onStop or a new connection
                // ends the loop between tracks.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) continue;
                    fileName = item.uri;
                    boolean isCurrentItem = item.matches(currentItem);
                    if (owner.audioCacheService.containsItem(fileName)) {
                        CacheItem ci = owner.audioCacheService.getItem(fileName);
                        // A record flagged downloaded whose file is gone loses the flag.
                        if (ci.downloaded) {
                            boolean fileExists = allowCache && owner.isCachedFilePresent(ci.fileName);
                            if (!fileExists) {
                                owner.audioCacheService.setItemFlag(fileName, false);
                                modified = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = allowCache && owner.isCachedFilePresent(ci.fileName);
                            if (fileExists) {
                                owner.audioCacheService.setItemFlag(fileName, true);
                            } else {
                                owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                        CacheItem.CacheState state = ci.state;
                        // Queued downloads are restarted when downloads are allowed, but only for
                        // cacheable tracks that are not live streams.
                        if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                owner.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!samePlaylist || !isCurrentItem) {
                                owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }
                    // The current item's record is written from the live player: STREAMING or
                    // PLAYING while playing, depending on isStreaming, PAUSED while paused, and
                    // left alone otherwise. This runs even when the cache had no record for the
                    // track.
                    if (samePlaylist && isCurrentItem) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                            }
                            modified = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                            modified = true;
                        }
                    }
                }
            } else {
                // With no audio service only the file checks run; playback-related states are not
                // touched.
                int count = owner.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) continue;
                    fileName = item.uri;
                    if (!owner.audioCacheService.containsItem(fileName)) continue;
                    CacheItem ci = owner.audioCacheService.getItem(fileName);
                    if (ci.downloaded) {
                        boolean fileExists = allowCache && owner.isCachedFilePresent(ci.fileName);
                        if (!fileExists) {
                            owner.audioCacheService.setItemFlag(fileName, false);
                            modified = true;
                        }
                    } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean fileExists = allowCache && owner.isCachedFilePresent(ci.fileName);
                        if (fileExists) {
                            owner.audioCacheService.setItemFlag(fileName, true);
                        } else {
                            owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                        }
                        modified = true;
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for a task that finished uncancelled and changed at least
            // one record, and only while the list view exists.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the share text for one track. A titled item gives title plus the non-empty artist,
     * album and year in brackets, so title T, artist A, no album, year Y gives "T (A, Y)"; a URL
     * item then gets a space and its uri. An untitled item uses its uri alone, and a null item an
     * empty text. The result is always passed through the listening_to string format.
     */
    private String getNowPlayingText(AudioItem item) {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // title is the base string
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String result = title + " (";
                    if (hasArtist) {
                        result = result + artist;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    title = result + ")";
                }
                // hasArtist is reused from here on to hold whether the item is a URL.
                hasArtist = item.isUrl();
                if (hasArtist) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode 1, 2 and 3 select ringtone, notification and alarm, and are also the
     * storage-permission request codes. The code and track index are kept in the pending fields,
     * because the rationale dialog and onRequestPermissionsResult need them after this call
     * returns.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // SetRingtoneService is only started once WRITE_EXTERNAL_STORAGE is granted; without it
        // the method asks and returns, leaving the pending values set.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the request is only made from the
            // dialog's OK button; Cancel and back both drop the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio609077.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Permission is already held, so the ringtone is set at once; codes other than 1 to 3 do
        // nothing.
        switch (requestCode) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending values are cleared after a direct start so a later result cannot set the
        // same track again.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the stored JSON list, passing a maximum age in milliseconds; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.quatalor.shariah.Audio609077.PlaylistManager.action.LOAD", null, this,
            Audio609077_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609077_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The one click listener serves both OK and Cancel, so it has to switch on which; back or an
     * outside touch reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the fields that onPrepareDialog shows in the track info dialog. With stream info, the
     * title gets two line breaks and the song title when one is known, and the stream block lists
     * status, current and unique listeners, peak, maximum and bitrate on separate lines. An info
     * object that is ShoutcastInfo.empty() by reference counts as none, and artist, album and year
     * are always blanked here, which hides their sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track info fetch and shows the result. The pending task and item are dropped first,
     * so onSaveInstanceState no longer saves a finished fetch and cancelling the progress dialog
     * finds no task to cancel. The dialog work is posted to the main-thread handler; it removes
     * the progress dialog, fills the fields, scrolls the text to the top and shows the info
     * dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the inactive color; SHUFFLE keeps whatever icon
     * is set and only takes the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local list and the service's list. The service's list is
     * shuffled only when its order differs from the local list or there is no local list, so when
     * both hold the same order, as when they are one object, it is not shuffled twice. The mode is
     * saved under PLAYLIST_MODE, and a null or empty message skips the toast, as the menu items
     * use.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending in the active color set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and the local list directly. Saving under
     * REPEAT_MODE lets getSavedRepeatMode return it on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause shows only when playing is true
     * and the service holds this screen's list, so another screen's playback leaves the play
     * button showing. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null url, and for the url equal to lastFailedUrl.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the service maps
     * the name to a path and the file's existence decides.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Callers write "0:00" themselves for zero or unknown positions instead of calling this.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * On Android M and later, setting a ringtone needs the system write-settings grant, which only
     * a settings screen can give. OK opens that screen for this package with request code 50, and
     * onActivityResult then resumes with the pending code and index; Cancel and back clear them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.quatalor.shariah"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One Toast is created lazily and reused, so quick repeated presses replace its text instead
     * of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the service
     * holds a list that is not identical to the field but isSameAs newPlaylist, the track index is
     * carried over, looked up by item and then by uri when the service's own index no longer
     * points at its current item, and an invalid index is not applied. A service holding an
     * unrelated list returns without any change, and a service with no list takes newPlaylist
     * without a copied state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                if (!current.isIdentical(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list so its rows show the
                // state of the track being played.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * An argument of -1 means no accent is known yet: the active color is then the contrast color
     * of the toolbar theme's primary color, or stays as it was without a toolbar theme. The
     * inactive color is a secondary color derived from the primary and the active color, or equals
     * the active color. Buttons, title and time labels take the active color, and the shuffle and
     * repeat indicators the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, a non-live track
     * and, for TYPE_RINGTONE only, a phone radio; each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the playlist's audio folder and the type, and
     * reports back through the SetRingtoneReceiver actions.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("net.quatalor.shariah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up once and cached; onStop does not clear it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The local current index moves even when nothing can be played. Playback starts only when the
     * adapter has a row at index and a service is bound; the list is then pushed to the service
     * with start position and auto-resume cleared, and the play action carries the track index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar, which tests for a null view,
            // take the title from the service again.
            trackTitleView = null;
            // Without a bound service the same play intent is also used to bind, and
            // onServiceConnected then refreshes the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * other methods compare it with the no_track text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Registers a playlist built with only name, modes and owner class as the manager's current
     * list, then asks the manager to fill it from the four resource arrays and to save the result.
     * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.quatalor.shariah.Audio609077.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio609077_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio609077/playlist_6";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio609077_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609077_track_files);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609077_track_titles);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609077_track_descriptions);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609077_track_types);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609077_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll position.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609077));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play runs only with both a list and a service; otherwise onServiceConnected handles
        // it. The test reads stopped, or paused on a different list, so a track paused in this
        // same list is not restarted. An AutoPlayTrack request is consumed even when it did not
        // play.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * REPEAT_MODE and PLAYLIST_MODE are kept in this named preference file, unlike the list
     * position, which uses this activity's own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.quatalor.shariah.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode already defaults a missing key to OFF, so the fallbacks to the list, the
     * service and OFF apply only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws if the stored text names no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index stored by saveListPosition, or to the first row when none is
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0. The list's
     * player state and current index are written in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also finds the seek bar when onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever a service is bound and holds a list that isSameAs this screen's list, whatever
     * the playback state; stopped or paused playback of this list also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime write-settings grant exists, so the answer is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // "phone" is the telephony service name. A missing manager counts as having telephony, and
        // PHONE_TYPE_NONE means a device with no phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A spinner asked for before the options menu exists is remembered in startProgressWhenReady;
     * onCreateOptionsMenu then calls this method again.
     */
    private void showRefreshMenu() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // the menu is not created yet; start once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not start the spinner
     * again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is always looked up again because onStop clears it. When the service holds this
     * list, the bar is enabled and, if a track is loaded, takes its duration as maximum and its
     * position, with -1 meaning unknown and shown as 0:00. The title is refreshed from the service
     * while it is unset or the placeholder.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // While playing, seekBarUpdater is posted to refresh once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user seek the service, and only for this screen's list;
                // progress set from code in this class leaves the player alone.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No service or another list: everything is reset to the idle look, with the bar
            // disabled, zero times, the no_track title and no blink.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the list from its static, so it is set there before the save request
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.quatalor.shariah.Audio609077.PlaylistManager.action.SAVE", null, this,
            Audio609077_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609077_playlist.json");
        Audio609077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stopping the blink may catch the label in its invisible phase, so it is forced visible. With
     * no cached label nothing happens.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // A negative position means the tap hit no list row.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609077");
    }

    /**
     * Each entry carries its action as group id and the row position as item id, the pairing
     * onContextItemSelected decodes. The ringtone entry needs a phone radio, and a null item gets
     * the generic header and no track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // One static parentChecker serves every instance of this screen.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from requestWriteSettingsPermission. If the grant is now present, the
     * stored ringtone request is retried and may go on to ask for storage permission; otherwise it
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always pushes this screen's list to the service and plays the list's current
            // index, or index 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609077");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the row position as item id and the action as group id, as added in
     * onCreateTrackContextMenu. An id of -1 and any unknown group go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need the write-settings grant on Android M and later, then
                // storage permission inside setRingtoneWithPermission; the group number is passed
                // on as the request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares the row's now-playing text as plain text, falling back to the app label
                // when that text is empty; a missing list or item only shows a toast.
                case 4: {
                    if (!shareEnabled) break;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String playingText = getNowPlayingText(shareItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                // The item is stored before showDialog(3), because onPrepareDialog starts the info
                // fetch for pendingItem.
                case 6: {
                    if (playlist == null) break;
                    AudioItem trackInfoItem = playlist.getItem(index);
                    if (trackInfoItem == null) break;
                    pendingItem = trackInfoItem;
                    showDialog(3);
                    break;
                }
                // Downloads the track and then plays it. The play intent, with track index,
                // playlist id, manager prefix, title and a PendingIntent that reloads the stored
                // playlist, is wrapped in a service PendingIntent and handed to the cache service,
                // or to a DOWNLOAD intent when that service is not bound. Fresh request codes from
                // IdGenerator keep these PendingIntents from matching earlier ones that differ
                // only in extras.
                case 11: {
                    if (playlist == null) break;
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem == null || !trackItem.isCacheable() || trackItem.type.isLiveStream()) break;
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = this.playlist;
                    String title = trackItem.title;
                    Intent playNextIntent = new Intent("net.quatalor.shariah.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                    playNextIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);
                    playNextIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playNextIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playNextIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_MANAGER_PREFIX", Audio609077_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playNextIntent.putExtra("net.quatalor.shariah.extra.TITLE", title);
                    }
                    Intent loadReceiverIntent = Audio609077_PlaylistManager.createLoadIntent(this, "Audio609077_playlist.json");
                    PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.nextId(), loadReceiverIntent, 0);
                    playNextIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_LOAD_INTENT", loadPending);
                    PendingIntent playPending = PendingIntent.getService(this, requestCode, playNextIntent, 0);
                    // A null PendingIntent means the play step cannot be scheduled, so no download
                    // starts and a toast reports it.
                    if (playPending != null) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri, false, true, playPending);
                        } else {
                            Intent downloadIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT", playPending);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio609077");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Download only: the bound cache service is called directly, otherwise a DOWNLOAD
                // intent with autoplay off goes to AudioCacheService.
                case 12: {
                    if (playlist == null) break;
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem == null || !trackItem.isCacheable() || trackItem.type.isLiveStream()) break;
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(trackItem.uri);
                        break;
                    }
                    Intent downloadIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    downloadIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    break;
                }
                // Cancelling needs a bound cache service; without one this entry does nothing.
                case 13: {
                    if (playlist == null || audioCacheService == null) break;
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem == null) break;
                    audioCacheService.cancelDownload(trackItem.uri);
                    break;
                }
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609077");
                    break;
                // Pause and stop act only when this list is in the service and the row is its
                // current track, so a row of another list cannot pause the service.
                case 16: {
                    if (audioService == null || playlist == null) break;
                    if (!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) break;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    break;
                }
                case 17: {
                    if (audioService == null || playlist == null) break;
                    if (!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) break;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                    break;
                }
                // For the service's current track of this list, playback seeks back to 0 and the
                // cached size is reset; for any other row only the size is reset, which needs the
                // cache service. The rows are redrawn only when something changed.
                case 18: {
                    if (audioService == null || playlist == null) break;
                    boolean shouldRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUriAt(index), 0);
                        }
                        shouldRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUriAt(index), 0);
                        shouldRefresh = true;
                    }
                    if (!shouldRefresh) break;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                // Deletes the download through the bound cache service, or through a DELETE intent
                // to AudioCacheService when it is not bound.
                case 19: {
                    if (playlist == null) break;
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem == null) break;
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(trackItem.uri);
                        break;
                    }
                    Intent deleteIntent = new Intent("net.quatalor.shariah.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    deleteIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", trackItem.uri);
                    startService(deleteIntent);
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // A recognised group counts as handled even when one of its guards stopped it early.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609077_activity_title);
        // The controls are inflated into the stub; NO_ID leaves the inflated root's own id in
        // place.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ColorUtils.getDefaultColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track info dialog fields, the pending fetch item, the title and the refresh
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once a service is available; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its stored copy, with a max
        // age of 0 while a track info dialog was open or being fetched and one day (86400000 ms)
        // otherwise. A list that is not expandable is built right here from the resource arrays
        // and shown at once.
        if (!Audio609077_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609077_track_types, R.array.Audio609077_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio609077/playlist_6";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio609077_track_files,
                    R.array.Audio609077_track_titles, R.array.Audio609077_track_descriptions, R.array.Audio609077_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is loading or expanding, the refresh flags are recomputed only on a
            // fresh start; after recreation the saved values stand. A manager still at work
            // restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio609077_track_types, R.array.Audio609077_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Audio609077_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // The first coloring uses the toolbar theme; onToolbarSwatchReady colors the controls
        // again once the accent is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it
                // each time the dialog is shown and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            // The progress dialog's cancel ends a running fetch and removes the dialog, so the
            // next showDialog(3) builds it afresh; without a pending task the cancel changes
            // nothing here.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either pinned to the toolbar with its icon or removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch so it does not report to a destroyed screen; the service
        // reference is dropped, since unbinding already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first so the rebuilt list can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio609077");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Prefers whatever track the service has loaded, from any list: the listening_to
                // text unless it is the placeholder, plus the uri of a URL item. Without one, the
                // list's current item is used, and an empty result falls back to the app label.
                String currentText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (currentText.length() > 0) {
                            currentText = currentText + " ";
                        }
                        currentText = currentText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (currentText.length() == 0) {
                    currentText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, this.themeColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", currentText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here also covers leaving for another screen without onStop having run.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Id 2 fills the info dialog and id 3 starts the fetch whose result fills it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of artist, album, year, stream and description shows its heading, divider and
            // text only when the value is non-empty; an empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text has its
                            // height; trackInfoScrollY is 0 for a new dialog or the value saved
                            // before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, URL metadata is fetched only when its uri differs from
                // lastFailedUrl; a uri equal to it goes straight to an empty info dialog.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastFailed(item.uri)) {
                        pendingItem = item;
                        UrlTrackInfoTask.FetchCallback callback = new Audio609077_TrackInfoFetchCallback(this, item);
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
                        pendingTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                // Non-live items read tag details from the audio data itself, by asset or by file
                // path.
                pendingItem = item;
                DetailsCallback infoCallback = new Audio609077_TrackDetailsCallback(this, item);
                // Asset tracks are opened from the playlist's audio folder when it is set. For
                // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A screen restored
                // before its list has loaded takes the folder every list has.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
                    pendingTask = assetTask;
                    try {
                        String itemFilename = item.uri;
                        String folderName = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + itemFilename : itemFilename;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio609077_TrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                FileTrackInfoTask fileTask = new FileTrackInfoTask(infoCallback);
                pendingTask = fileTask;
                fileTask.execute(new String[] { item.uri });
            } else if (handler != null) {
                handler.post(new Audio609077_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the sub-menu entry matching the current modes each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem checkedItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = sub.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission; a grant sets the stored track, a
        // denial does nothing. The pending values are cleared after every result, including those
        // passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status repeats the expansion,
        // SAVED reloads the stored copy if it is at most a day old, and other statuses change
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio609077_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The scroll position is read from the live dialog
     * only while it shows; otherwise the key is omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while a connection is pending; onStop clears both
        // flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("net.quatalor.shariah.audio.action.START",
                null,
                this,
                AudioService.class);
            bindIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound so it keeps running when this screen
        // unbinds.
        startService(new Intent("net.quatalor.shariah.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if onStop has not left one in place, so repeated starts
        // do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.quatalor.shariah.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.quatalor.shariah.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.quatalor.shariah.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.quatalor.shariah.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.quatalor.shariah.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("net.quatalor.shariah.Audio609077.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Draws the idle or current state right away, before either service connection arrives.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The blink starts again when the audio service connects on the next start.
        stopTimeBlink();
        // An expandable list is saved on each stop unless the manager is already saving.
        boolean needsSave = playlistExpandable && !Audio609077_PlaylistManager.isBusySaving(this);
        if (needsSave) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next start looks them up again;
        // seekBarUpdater stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary color was found, and the control strip keeps its background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean firstStart = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text shown as the track title; saved across recreation and compared with the no_track
     * text to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Set when the service connects and cleared in onDestroy; many methods test it for null before
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one reconciliation runs; a new cache connection or onStop cancels the previous one.
     */
    private Audio609077.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog, written by setTrackInfo, read by onPrepareDialog and kept
     * across recreation through the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched and the task fetching it; both are null when no fetch
     * is running.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Declared volatile, so a write on one thread is seen by readers on others.
     */
    volatile String lastFailedUrl;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * true when the refresh spinner was asked for before the options menu existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int themeColor = -1;
    /**
     * Ringtone request waiting for a permission answer, as request code 1 to 3 and a row index; -1
     * in both means none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference, whose get() may return
            // null, so later code still checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // A non-empty service list that isSameAs this one replaces the field, so screen and
            // service share one object and one current index. An empty or missing service list
            // gets this screen's list instead, and a different non-empty list is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Covers auto-play requests that refreshAdapter could not serve because no service
                // was bound yet.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // After connecting, the service is pointed at the shared cache file and given this
            // screen's own cache file through mergeAndDelete, before the sync task compares
            // records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio609077_cache.dat");
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // A running sync is cancelled first so only one task works on the records at a time.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio609077.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // toggles the current time between visible and invisible while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label's visibility; stopTimeBlink forces it visible without
            // resetting blinkVisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every second while the service is playing and stops when playback stops; a -1
     * position shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio609077.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

}
