/*
 * Hosts an audio playlist screen: a RecyclerView of tracks, a bottom control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and a track info dialog. Playback runs in
 * AudioService and downloads in AudioCacheService; onStart binds both and registers local
 * broadcast receivers, and onStop undoes all of it. The playlist is either built directly from
 * resource arrays or loaded and expanded by Audio609072_PlaylistManager, which reports back
 * through PLAYLIST_* broadcasts. Each new list is then matched against the service's list so both
 * share one current index and state. Repeat and shuffle choices persist in shared preferences and
 * are mirrored onto the playlist, the service and the indicator icons.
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
 * Serves as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes this three times to
 * TrackListAdapter.
 */
public class Audio609072 extends AndromoActivity
                      implements View.OnClickListener, TrackListAdapter.AudioItemClickListener, TrackListAdapter.AudioItemContextMenuListener {
	private static boolean firstResume = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated once in onCreateDialog for TRACK_INFO and filled again by onPrepareDialog from the
     * trackInfo* strings each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. showTrackInfo resets it to 0, onSaveInstanceState
     * reads it from the live scroll view, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the context menu pick until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so that a recreated
     * activity counts as coming from an orientation change.
     */
    AudioItem trackInfoItem;
    /**
     * Running details fetch; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose URL equals this value skips the network fetch in onPrepareDialog. Being
	 * volatile, a write made on another thread is seen by the main thread that reads it.
	 */
	volatile String lastFailedUrl;
    /**
     * True while the track info dialog is meant to be open. OK or cancel clears it, and a true
     * value restored in onCreate makes the playlist load with a max age of 0.
     */
    boolean showingTrackInfo;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(net.quatalor.shariah.R.string.Audio609072_activity_title);
	}

    /**
     * Lower-casing gives "audio", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils.getDefaultColor, and the share
     * fallbacks pass it to ColorUtils.getAppLabel.
     */
    int appSeed = -1;
    /**
     * Replaced in onStart from PodcastPreferences before the playback service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so quick repeated taps on shuffle or
     * repeat replace the shown text instead of queueing new toasts.
     */
    private Toast toast = null;

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Starting tint only; applyThemeColors replaces it during onCreate when the toolbar theme
     * resolves. It tints the main controls and time texts, and marks shuffle or repeat as on.
     */
    private int activeColor = -1 ^ (1 << 29);
    /**
     * Tint for shuffle and repeat when they are off; applyThemeColors derives it from the primary
     * color and activeColor.
     */
    private int inactiveColor = activeColor;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether a newer title may overwrite it.
     */
    private String statusText;
    /**
     * Looked up lazily; onStop and playTrackAt reset it to null so the next use finds the current
     * view again.
     */
    private TextView trackTitleView;

    /**
     * Switches for the track context menu actions and the share item in the options menu. All are
     * true here, and this class never changes them.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuAction = true;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    static final int TRACK_INFO = 2;
    static final int GET_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 name which sound to set and double as runtime permission request codes; 50
     * identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private CacheSession cacheSession;

    /**
     * Toggled on every blinker tick so the current time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Built when the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the details fetch path use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either on service connection or in refreshPlaylistView, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Taken from the binder's serviceReference on connection and set to null in onDestroy; every
     * use checks it for null first.
     */
    private AudioService audioService;
    /**
     * On connection this reconciles the activity's playlist with the service's list, starts any
     * pending auto play, and refreshes the control bar and indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI refresh comes first, so the seek bar and title reflect the service before any
            // playlist swap below.
            updatePlaybackUi();

            // Resumes the paused blink of the time label, which onStop ended, when the service is
            // paused on this screen's list.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, receives ours but stays idle:
                // startPosition 0 and no play on load.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance so the adapter and both sides share one current index and
                    // player state. A service holding a different list is left untouched.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter tla = (TrackListAdapter) recyclerView.getAdapter();
                        if (tla != null) {
                            tla.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // A requested track index takes precedence over autoPlayFirst. Both are cleared
                // after use so that a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);

                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn here because getShuffleMode and getRepeatMode may fall back
            // to the service's values once it is known.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Registered in onStart and unregistered and set to null in onStop, so a null value means it
     * is not registered.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Turns the playback service's local broadcasts into title, seek bar, button and blink
     * updates, but only while the service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                // This may be a broadcast from a service playing a different playlist
                return;
            }

            if ("net.quatalor.shariah.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.quatalor.shariah.extra.STATE");
                intent.getIntExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on any other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is being prepared: the title switches to its text, the pause
                    // button shows, and position and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        // After onStop has cleared seekBar, this looks it up again so the reset
                        // still reaches the view.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(net.quatalor.shariah.R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // When the title shows a track name, it is blanked on stop; the no_track
                        // placeholder is kept as is.
                        if (statusText != null && !statusText.equals(getString(net.quatalor.shariah.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi also reads the duration and schedules progressUpdater, so
                    // the seek bar starts moving again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    // The blink is not stopped here. Preparing, Stopped and Playing stop it, and
                    // stopBlinking makes the label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn because the adapter can show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.quatalor.shariah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as getCurrentPosition and getDuration, which
                    // also set the seek bar's max.
                    int seekPosition = intent.getIntExtra("net.quatalor.shariah.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.quatalor.shariah.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(net.quatalor.shariah.R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(net.quatalor.shariah.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.quatalor.shariah.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.quatalor.shariah.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.quatalor.shariah.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connection it points the cache service at the shared cache file, folds the older
     * per-activity file into it, and restarts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // setCurrentFile runs before mergeAndDelete, so the merge of CACHE_FILE_OLD happens
            // with CACHE_FILE already current.
            audioCacheService.setCurrentFile(CACHE_FILE);
            audioCacheService.mergeAndDelete(CACHE_FILE_OLD);
            // A sync still running from an earlier connection is cancelled, so only one task
            // touches the cache entries at a time.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads every field through this reference in doInBackground, so it must be
            // set before execute.
            cacheSyncTask.activity = Audio609072.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheSession is dropped together with the flag; audioCacheService itself is not
            // cleared here.
            cacheBound = false;
            cacheSession = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True between onServiceConnected and onStop or disconnection; onStop unbinds only when it is
     * set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the results of LOAD and EXPAND requests from Audio609072_PlaylistManager and adopts
     * the manager's current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is true when a service exists and either holds no playlist or holds the
                // same list as the current playlist, compared before the playlist is replaced
                // below. Example: a bound service with getPlaylist() null counts as playing
                // and is handed the loaded list.
                boolean audioPlaying = true;

                if (audioService == null) {
                    audioPlaying = false;
                }
                else {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && !audioPlaylist.isSameAs(playlist)) {
                        audioPlaying = false;
                    }
                }

                // The modes are read before the swap and written onto the incoming list, so the
                // user's choices win over whatever the loaded file held.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                // The manager publishes its result through this static accessor; a null result
                // leaves the screen unchanged.
                Playlist svcPlaylist = Audio609072_PlaylistManager.getCurrentPlaylist();

                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // Order matters here: syncing with the service first lets the new list take
                    // over the service's current index before the rows are drawn.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // A freshly loaded list is written back through the manager right away.
                    savePlaylist();

                    // Only when the service was idle or already on this list is it handed the new
                    // instance; a service playing another list keeps it.
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list available, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the PLAYLIST_LOADED branch without the save and the playback UI refresh,
                // and stops the refresh animation even when no playlist came back.
                boolean audioPlaying = true;

                if (audioService == null) {
                    audioPlaying = false;
                }
                else {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && !audioPlaylist.isSameAs(playlist)) {
                        audioPlaying = false;
                    }
                }

                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                Playlist svcPlaylist = Audio609072_PlaylistManager.getCurrentPlaylist();

                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws on an unknown
                // name. Only ERROR_EXPANDING ends the refresh animation.
                String statusName = intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Takes over the current position and state of the service's playlist when it holds the same list
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a list. When the service holds no list, the new
        // list is simply handed to it.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.ensureLoaded();

                // Both callers assign the playlist field before calling, so playlist and
                // newPlaylist are then the same object; a service already holding that object
                // skips the index search.
                if (!audioPlaylist.isIdentical(playlist)) {
                    // A service playing different tracks is left alone and is not given the new
                    // list.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused directly when the item at that index is still
                    // the service's current item. This relies on isSameAs meaning the same
                    // tracks.
                    int index = audioPlaylist.getCurrentIndex();

                    // Fallback search: find the service's current item in the new list, first by
                    // item and then by its uri. Example: the service index is 3 but item 3 is no
                    // longer the current item, so the lookup yields that item's position, or -1
                    // when it is absent.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();

                        if (svcItem != null) {
                            index = newPlaylist.indexOf(svcItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(svcItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 leaves the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the list, so rows can show playing
                // or paused.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whether or not the service had a list of its own, with playback restarting
            // from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the track info dialog with only the item's own fields and no stream statistics.
     */
    private class AssetErrorRunnable implements Runnable {
        AudioItem item;

        AssetErrorRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Dismisses the progress dialog and nothing else.
     */
    private class NoItemRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(GET_TRACK_INFO);
        }
    }


    /**
     * False for a null URL and for the URL stored in lastFailedUrl; true for any other URL.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }


    /**
     * Finishes a details fetch. The task and item are cleared first, and the dialog work is posted
     * to the main-thread handler so this can be called from whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO);

                    // Compared by reference with ShoutcastInfo.empty(); only a real result builds
                    // the statistics section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");

                        // Example: item title "Radio X" with stream song "Tune" gives "Radio X",
                        // two line separators, then "Tune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder statsText = new StringBuilder();

                        // A status of 0 reads as offline; any other value reads as online.
                        statsText.append(getString(shoutcastInfo.status != 0 ? net.quatalor.shariah.R.string.metadata_status_online : net.quatalor.shariah.R.string.metadata_status_offline));
                        statsText.append(sep);
                        // Each statistic is a formatted string resource, joined with the platform
                        // line separator, so every value gets its own line in the dialog.
                        statsText.append(getString(net.quatalor.shariah.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        statsText.append(sep);
                        statsText.append(getString(net.quatalor.shariah.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        statsText.append(sep);
                        statsText.append(getString(net.quatalor.shariah.R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        statsText.append(sep);
                        statsText.append(getString(net.quatalor.shariah.R.string.metadata_bitrate, shoutcastInfo.bitrate));

                        trackInfoShoutcast = statsText.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new item always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The dialog is created once; onPrepareDialog refills it from the fields set
                    // above on each show.
                    showDialog(TRACK_INFO);

                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

	/**
	 * Null or empty messages are ignored. Otherwise the shared toast is created with empty text on
	 * first use and then given the message.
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
     * The list on screen. Manager broadcasts can replace it, and on connection it may become the
     * service's own instance.
     */
    private Playlist playlist;

    /**
     * Whether the track arrays need expanding per Playlist.isExpandable. It decides between
     * loading through the manager and building from resources, and it gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready; it is reset
     * after first use.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Seeds the manager with an empty playlist that carries the name, modes and owner, then sends
     * EXPAND with the ids of the four resource arrays. The answer comes as PLAYLIST_EXPANDED or an
     * ERROR broadcast, either of which ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.quatalor.shariah.Audio609072.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609072_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audio609072/playlist_4";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        // The seed playlist is set before startService so the manager already finds it when the
        // intent arrives.
        Audio609072_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID", net.quatalor.shariah.R.array.Audio609072_track_files);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID", net.quatalor.shariah.R.array.Audio609072_track_titles);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.quatalor.shariah.R.array.Audio609072_track_descriptions);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.quatalor.shariah.R.array.Audio609072_track_types);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609072_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its list, restores the saved
     * scroll row, and then applies any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, net.quatalor.shariah.R.layout.audio_list_row_audio609072);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll restoration follows every list change, so a refresh keeps the row saved by
        // saveListScroll.
        restoreListScroll();

        // Without both a list and a service, the auto play flags are kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on another list.
                // Example: paused on this same list, the service keeps its position and the
                // request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // The request is consumed even when playback did not start.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

	/**
	 * Repeat and shuffle choices live in this named file, apart from the
	 * getPreferences file that holds scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.quatalor.shariah.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Mode lookup order: the saved preference, then the playlist, then the service, then OFF. The
	 * later steps apply only when loadSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
	}

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With nothing stored the default is OFF. A stored name that no longer matches a
            // constant makes valueOf throw.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The key "PLAYLIST_MODE" holds the shuffle mode name, with SEQUENTIAL as the default.
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return null;
    }

    /**
     * Scrolls to the row saved in the activity's own preferences, or to the top when none is
     * stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState must be non-null here, since name() is called on it.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the row is stored before the activity leaves
                    // the foreground.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this is true whenever the service holds a list that isSameAs this one,
     * whatever its playback state; it is false with no service or no list.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist audioPlaylist = audioService.getPlaylist();
        return (playlist.isSameAs(audioPlaylist));
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks the
     * file at the path the cache service builds. CacheSyncTask calls it off the main thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Set in onCreateOptionsMenu only when needRefresh is true; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the animation was requested before the menu existed, so onCreateOptionsMenu
     * can start it. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action is offered; it is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * With the menu item present the action view expands now; otherwise the request is deferred
     * through progressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean setProgress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            setProgress = false;
        }

        progressWhenReady = setProgress;
    }

    /**
     * Collapses the spinner when present and always drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Cached control buttons; updatePlayPauseButtons keeps exactly one of them visible once both
     * are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

	private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(net.quatalor.shariah.R.id.seekbar);

        if (seekBar != null) {
            // With no service or a different list, the bar is disabled and reset: zero times, the
            // placeholder title, no blink.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(net.quatalor.shariah.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The max uses the same unit as getCurrentPosition, which sets the progress
                    // below.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is missing or still the placeholder, so
                    // an error or status text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(net.quatalor.shariah.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 marks an unknown position and resets the bar and label to zero.
                    int seekProgressMillis = audioService.getCurrentPosition();

                    if (seekProgressMillis != -1) {
                        seekBar.setProgress(seekProgressMillis);
                        setCurrentTimeText(TimeFormatter.format(seekProgressMillis));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // An unknown duration of -1 shows "0:00".
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Starts the once-per-second refresh; progressUpdater keeps posting itself
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. User drags seek only while the service
                // holds this list, but the time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar b) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar b) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
	}

	/**
	 * Runs on the seek bar's queue every 1000 ms. It stops rescheduling when there is no service,
	 * when the seek bar was cleared by onStop, or when playback is no longer running.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

            if (seekBar == null) {
                return;
            }

            int seekProgressMillis = audioService.getCurrentPosition();

			if (seekProgressMillis != -1) {
				seekBar.setProgress(seekProgressMillis);
				setCurrentTimeText(TimeFormatter.format(seekProgressMillis));
			}
			else {
				seekBar.setProgress(seekProgressMillis);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

    /**
     * Setup order: controls, list, saved state, the intent's auto play index, then how the
     * playlist is obtained, and finally volume stream, ads and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(net.quatalor.shariah.R.string.Audio609072_activity_title);

		// The control bar is inflated from a stub into the music_controls layout; when inflation
		// yields nothing the stub is hidden.
		ViewStub toolbarBottomStub = (ViewStub) findViewById(net.quatalor.shariah.R.id.music_controls);
		if (toolbarBottomStub != null) {
			toolbarBottomStub.setLayoutResource(net.quatalor.shariah.R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the ids from the music_controls
			// layout.
			toolbarBottomStub.setInflatedId(View.NO_ID);
			View inflatedView = toolbarBottomStub.inflate();
			if (inflatedView == null) { // inflation failed
				toolbarBottomStub.setVisibility(View.GONE);
			}
		}

        // Play and pause are kept in fields because their visibility changes later; the other
        // buttons only need this class as click listener.
        if (playButton == null) {
			playButton = (ImageButton) findViewById(net.quatalor.shariah.R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.quatalor.shariah.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn;

		btn = (ImageButton) findViewById(net.quatalor.shariah.R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(net.quatalor.shariah.R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(net.quatalor.shariah.R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(net.quatalor.shariah.R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(net.quatalor.shariah.R.id.recycler);
        // Row changes do not alter the list's own size, which lets RecyclerView skip relayout of
        // the whole view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app color is resolved only once per instance.
        if (appSeed == -1) {
            appSeed = ColorUtils.getDefaultColor(this);
        }

		boolean fromOrientationChange = false;

        // Restores the dialog strings, title, refresh flags and expandability saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending details item means a fetch was under way, and that is treated as coming
            // from an orientation change.
            if (trackInfoItem != null) {
                fromOrientationChange = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the extra is absent, which means no auto play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayFirst = false;
        // When the manager is idle, this decides between a managed load and a direct build; while
        // it is busy only the flags are set and its broadcast fills the list later.
        if (!Audio609072_PlaylistManager.isLoadingOrExpanding(Audio609072.this)) {
            playlistExpandable = Playlist.isExpandable(
                    Audio609072.this,
                    net.quatalor.shariah.R.array.Audio609072_track_types,
                    net.quatalor.shariah.R.array.Audio609072_track_files);

            if (playlistExpandable) {
                long maxAgeMillis;

                needRefresh = true;
                // With the track info dialog open or pending, the load accepts no cached age (0
                // ms); otherwise a saved list up to a day old is used.
                if (showingTrackInfo || fromOrientationChange) {
                    maxAgeMillis = 0;
                }
                else {
                    // milliseconds in a day
                    maxAgeMillis = 86400000L;
                }

                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                // Non-expandable arrays become a playlist right here, without the manager or any
                // broadcast.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audio609072/playlist_4";

                pb = pb.fromResources(this,
                        net.quatalor.shariah.R.array.Audio609072_track_files,
                        net.quatalor.shariah.R.array.Audio609072_track_titles,
                        net.quatalor.shariah.R.array.Audio609072_track_descriptions,
                        net.quatalor.shariah.R.array.Audio609072_track_types);

                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();

                playlist = pb.build();

                refreshPlaylistView();
            }
        }
        else {
            // A fresh start computes the flags now; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(
                        Audio609072.this,
                        net.quatalor.shariah.R.array.Audio609072_track_types,
                        net.quatalor.shariah.R.array.Audio609072_track_files);
            }

            // If an expansion is in progress, show the refresh animation again
            if (Audio609072_PlaylistManager.isExpanding(Audio609072.this)) {
                startRefreshAnimation();
            }
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(net.quatalor.shariah.R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

        // -1 selects the theme-derived colors in applyThemeColors.
        applyThemeColors(-1);
	}

    /**
     * With -1 the active color becomes the contrast of the toolbar theme's primary color; any
     * other value is used directly. When resolveResourceId yields 0, the theme step is skipped and
     * the previous color stays.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int defaultTheme = ThemeUtils.resolveResourceId(this, net.quatalor.shariah.R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, defaultTheme));
            }
        }
        else {
            activeColor = newColor;
        }

        // The inactive color starts equal to the active one and is replaced only when the toolbar
        // theme resolves.
        inactiveColor = activeColor;
        int defaultTheme = ThemeUtils.resolveResourceId(this, net.quatalor.shariah.R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getPrimaryColor(this, defaultTheme), activeColor);
        }

        // Play, pause, previous, next and both time labels take the active color; shuffle and
        // repeat start inactive until the indicator updates tint them.
        ImageView image = (ImageView) findViewById(net.quatalor.shariah.R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(net.quatalor.shariah.R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(net.quatalor.shariah.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(net.quatalor.shariah.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(net.quatalor.shariah.R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(net.quatalor.shariah.R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(net.quatalor.shariah.R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(net.quatalor.shariah.R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(net.quatalor.shariah.R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
		this.setContentView(net.quatalor.shariah.R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	/**
	 * Each start binds the playback service once, starts and binds the cache service, registers
	 * three receivers, and refreshes the control bar.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // start in that window does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.quatalor.shariah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound; a started service keeps running after its
        // clients unbind.
        startService(new Intent("net.quatalor.shariah.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created only when its field is null, and onStop resets the fields, so
		// registration happens once per start.
		if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.quatalor.shariah.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.quatalor.shariah.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.quatalor.shariah.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.quatalor.shariah.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.quatalor.shariah.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.quatalor.shariah.Audio609072.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

		updatePlaybackUi();
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the pending set-sound
	 * request; a refusal drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * A swatch of -1 leaves the bar color unchanged. The app seed color goes to applyThemeColors,
     * where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int appSeedColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsBar = (LinearLayout) findViewById(net.quatalor.shariah.R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(appSeedColor);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The visible row is stored at every pause, so restoreListScroll can return to it.
        saveListScroll();
        retainingInstance = false;
    }

	/**
	 * onStop undoes onStart: it saves the list, cancels the cache sync, unbinds both services,
	 * unregisters the receivers and forgets cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The blink starts again when the audio service connects on the next start.
		stopBlinking();

        // The list is saved only when expandable and when the manager is not already saving or
        // expanding, to avoid competing writes.
        if (playlistExpandable && !Audio609072_PlaylistManager.isSavingOrExpanding(Audio609072.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone also triggers unbinding, which covers a bind still awaiting its
        // connection.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

		if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Clearing seekBar also ends the progressUpdater loop, which returns when it finds no seek
		// bar.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

    /**
     * TRACK_INFO fills the dialog from the saved strings; GET_TRACK_INFO starts the background
     * fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO:
                // Each section below has a heading, a divider and a text view, all three shown
                // only when their string is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(net.quatalor.shariah.R.id.title_text);
                    if (title != null) {
                        // An empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            title.setText(getString(net.quatalor.shariah.R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(net.quatalor.shariah.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(net.quatalor.shariah.R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(net.quatalor.shariah.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(net.quatalor.shariah.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(net.quatalor.shariah.R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(net.quatalor.shariah.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(net.quatalor.shariah.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(net.quatalor.shariah.R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(net.quatalor.shariah.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(net.quatalor.shariah.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(net.quatalor.shariah.R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(net.quatalor.shariah.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(net.quatalor.shariah.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(net.quatalor.shariah.R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(net.quatalor.shariah.R.id.description_text);
                    // Only the description section restores the scroll position, as it is the part
                    // that can overflow.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.quatalor.shariah.R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so that the scroll applies after the new text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Three fetch paths: live streams use a URL task unless their URL last failed, assets
            // read through an asset file descriptor, and other items read by file path.
            case GET_TRACK_INFO:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Example: when the URI equals lastFailedUrl, the dialog opens at once
                        // without stream statistics.
                        if (isDifferentFromLastFailed(item.uri)) {
                            trackInfoItem = item;
                            UrlTrackInfoTask.FetchCallback callback = new Audio609072_TrackInfoFetchCallback(this, item);
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // A non-stream item keeps trackInfoItem set until its callback reports
                        // back.
                        trackInfoItem = item;

                        DetailsCallback callback = new Audio609072_TrackDetailsCallback(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                // Example: an audioFolder of "audio" and file "a.mp3" give
                                // "audio/a.mp3". A null or empty folder leaves the bare file name.
                                String folder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                                String fullName = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                AssetFileDescriptor afd = getAssets().openFd(fullName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // Audio609072_TrackInfoRunnable is posted with the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio609072_TrackInfoRunnable(this, item));
                                }
                            }

                        }
                        else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                    // This break is inside the item check, so Audio609072_TrackInfoErrorRunnable is
                    // posted only when no item was pending.
                    break;
                }
                // Reached only when no item was pending.
                if (handler != null) {
                    handler.post(new Audio609072_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * The platform calls this once per id until removeDialog. GET_TRACK_INFO is removed after
     * every fetch, so each fetch gets a fresh progress dialog, while TRACK_INFO stays and reuses
     * trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int dialogid) {
        Dialog dialog = null;

        switch (dialogid){
            case TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(net.quatalor.shariah.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(net.quatalor.shariah.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Closing by OK or by cancel clears the flag, so saved state records
                            // the dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(net.quatalor.shariah.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and discards the progress dialog; with
                        // no task running, the cancel leaves the state alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogid);
                break;
        }

        return dialog;
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered for the SetRingtoneService RINGTONE_SET and ERROR broadcasts, which setAsSound's
     * requests lead to.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("net.quatalor.shariah.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

		item = menu.findItem(net.quatalor.shariah.R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
				// SEQUENTIAL checks the off item; any other mode checks the on item.
				MenuItem modeItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? net.quatalor.shariah.R.id.shuffle_mode_off : net.quatalor.shariah.R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(net.quatalor.shariah.R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Starts at the off item, so a mode outside the three cases checks off.
				int repeatModeItem = net.quatalor.shariah.R.id.repeat_mode_off;
				switch (mode) {
					case OFF: repeatModeItem = net.quatalor.shariah.R.id.repeat_mode_off; break;
					case ONE_TRACK: repeatModeItem = net.quatalor.shariah.R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatModeItem = net.quatalor.shariah.R.id.repeat_mode_all;  break;
				}

				MenuItem modeItem = submenu.findItem(repeatModeItem);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(net.quatalor.shariah.R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; with the switch off it is
        // removed.
        if (showShareMenuAction) {
            MenuItem item = menu.findItem(net.quatalor.shariah.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(net.quatalor.shariah.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(net.quatalor.shariah.R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(net.quatalor.shariah.R.id.refresh);

            // Begin the refresh animation
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(net.quatalor.shariah.R.id.refresh);
        }

		// Finishes through the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(net.quatalor.shariah.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    /**
     * Cancels any details fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

        switch (item.getItemId()) {
            // Reports that there is no current track.
            case net.quatalor.shariah.R.id.goto_current_track:
                Toast.makeText(Audio609072.this, net.quatalor.shariah.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll is saved before expanding, so the refreshed list returns to the same row.
            case net.quatalor.shariah.R.id.refresh:
                saveListScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio609072");

                break;
            // Repeat choices need a playlist; without one the item falls through to the base
            // class.
            case net.quatalor.shariah.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case net.quatalor.shariah.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case net.quatalor.shariah.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            // Share text order: the service's track title plus its URI for URL items, else the
            // playlist's current item, else a listening_to message with the app label.
            case net.quatalor.shariah.R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(net.quatalor.shariah.R.string.no_track))) {
                        message = getString(net.quatalor.shariah.R.string.listening_to, title);
                    }

                    AudioItem svcItem = audioService.getCurrentItem();
                    if (svcItem != null && svcItem.isUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += svcItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    message = buildNowPlayingText(current);
                }

                if (message.length() == 0) {
                    message = getString(net.quatalor.shariah.R.string.listening_to, ColorUtils.getAppLabel(this, appSeed));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                break;
            // The shuffle items set result to false after handling, so the base class also
            // receives them.
            case net.quatalor.shariah.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case net.quatalor.shariah.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Sends the service's own stop action to it as a started command.
            case net.quatalor.shariah.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = false;
                break;
        }

		// Items this switch did not take, or marked unhandled, go to the base class.
		if (result == false) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609072");
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the playlist position, and onContextItemSelected decodes both.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, net.quatalor.shariah.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(net.quatalor.shariah.R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when the device reports a phone type.
            if (showRingtoneAction && hasTelephony()) {
                menu.add(1, position, 0, net.quatalor.shariah.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0, net.quatalor.shariah.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, net.quatalor.shariah.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0, net.quatalor.shariah.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play hands the service this list and starts at the current index. Previous and next go
     * through the service when it holds this list, otherwise they only move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == net.quatalor.shariah.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                intent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609072");
            }
        }
        else if (id == net.quatalor.shariah.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == net.quatalor.shariah.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == net.quatalor.shariah.R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Without a service on this list, only the highlighted row moves; nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, net.quatalor.shariah.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == net.quatalor.shariah.R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, net.quatalor.shariah.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == net.quatalor.shariah.R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the result
            // with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.quatalor.shariah.R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.quatalor.shariah.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == net.quatalor.shariah.R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.quatalor.shariah.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.quatalor.shariah.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(net.quatalor.shariah.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
	public void onResume() {
		super.onResume();
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable list refreshes ads and then reloads according to the
        // manager's last status: re-expand after EXPANDED, or load a saved list up to a day old
        // after SAVED.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio609072_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // milliseconds in a day
                loadPlaylistWithMaxAge(86400000L);
            }
        }

    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.quatalor.shariah.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// The item id is the playlist position placed there when the menu was built; -1 means no
		// position and goes to the base class.
		int playlistIndex = menuItem.getItemId();

        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 6 come from onCreateTrackContextMenu; groups 11 to 19 cover download,
        // playback and cache actions.
        switch (menuItem.getGroupId()) {
            case 1:
                //ringtone
                if (!showRingtoneAction) {
                    break;
                }

                // Setting a system sound needs the write-settings grant first; without it a
                // rationale dialog leads to the system settings screen.
                if (canWriteSettings()) {
                    setSoundWithPermission(SET_RINGTONE_REQUEST_CODE, playlistIndex);
                }
                else {
                    requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, playlistIndex);
                }

                break;
            case 2:
                // notification sound
                if (!showNotificationAction) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(SET_NOTIFICATION_REQUEST_CODE, playlistIndex);
                }
                else {
                    requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, playlistIndex);
                }

                break;
            case 3:
                // alarm sound
                if (!showAlarmAction) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(SET_ALARM_REQUEST_CODE, playlistIndex);
                }
                else {
                    requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, playlistIndex);
                }

                break;
            case 4: {
                // share
                if (!showShareAction) {
                    break;
                }

                // The share intent stays null when the item or playlist is missing, and an error
                // toast is shown instead.
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        String message = buildNowPlayingText(item);

                        if (message.length() == 0) {
                            message = getString(net.quatalor.shariah.R.string.listening_to, ColorUtils.getAppLabel(this, appSeed));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, net.quatalor.shariah.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, net.quatalor.shariah.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        // Setting the item before showDialog lets onPrepareDialog start the fetch
                        // for it.
                        trackInfoItem = item;
                        showDialog(GET_TRACK_INFO);
                    }
                }
                break;
			// Download and play: a PLAY intent for this position is wrapped in a PendingIntent
			// that the cache service can fire once the file is downloaded.
			case 11: {
				//download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(playlistIndex);

					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Two separate ids from IdGenerator are used because PendingIntents with
						// the same request code and an equal intent are shared, which would merge
						// the load and play requests.
						int requestID = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String audioTitle = item.title;

						Intent playIntent = new Intent("net.quatalor.shariah.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_MANAGER_PREFIX", Audio609072_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							playIntent.putExtra("net.quatalor.shariah.extra.TITLE", audioTitle);
						}

						// A PendingIntent for reloading the saved playlist travels inside the play
						// intent.
						Intent loadIntent = Audio609072_PlaylistManager.createLoadIntent(this, "Audio609072_playlist.json");
						playIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent service = PendingIntent.getService(this, requestID, playIntent, 0);
						if (service != null) {
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD command carries the same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item.uri, false, true, service);
							}
							else {
								Intent downloadIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio609072");
						}
						else {
							Toast.makeText(this, net.quatalor.shariah.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
                break;
			}
			case 12:
				//download only
				if (playlist != null) {
					AudioItem item = playlist.getItem(playlistIndex);

					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

						// Download only, through the bound service when possible and otherwise as
						// a DOWNLOAD command with autoplay off.
						if (audioCacheService == null) {
							Intent intent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.quatalor.shariah.extra.FROM_URI", item.uri);
							intent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				//cancel download
                if (playlist != null && audioCacheService != null) {
    				AudioItem item = playlist.getItem(playlistIndex);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
			// Both groups start playback at the chosen position.
			case 14:
            case 15:
                // play single
                playTrackAt(playlistIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609072");
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // Pause and stop apply only when the service holds this list and the chosen
                    // row is its current track.
                    if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset: for the track now playing, playback seeks to 0 as well; in both cases the
            // cached size becomes 0 and the rows are redrawn.
            case 18:
				//delete from cache and reset
				if (audioService != null && playlist != null) {
                    boolean changed = false;
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUriAt(playlistIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUriAt(playlistIndex), 0);
                        changed = true;
                    }
					if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
					}
				}
                break;
			case 19:
				//delete from cache only
                if (playlist != null) {
    				AudioItem item = playlist.getItem(playlistIndex);

                    if (item != null) {
                        // Deleting from the cache uses the bound service when present, otherwise a
                        // DELETE command.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.quatalor.shariah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.quatalor.shariah.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteDownload(item.uri);
                        }
                    }
                }
                break;
			// Any other group goes to the base class.
			default:
                return super.onContextItemSelected(menuItem);
		}
		return true;
	}

    /**
     * Builds "title (artist, album, year)" with only the present parts, then appends the URI for
     * URL items. Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
     * 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        String name, album, artist, year;

        if (item != null) {
        	name = item.title;
			if (name != null && name.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					name += " (";

					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}

					name += ")";
				}

				result = name;

				if (item.isUrl()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
            }
            else {
            	// Without a title, the URI alone is used when it is non-empty.
            	String url = item.uri;
            	if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string resource.
        return getString(net.quatalor.shariah.R.string.listening_to, result);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean handled = false;

		// Request codes 1 to 3 carry the sound type; a grant sets the sound for pendingItemIndex.
		switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
        }
		if (!handled) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

        // The pending request is cleared after any result, granted or not, including codes this
        // method does not handle.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
	}

    /**
     * Finds the label lazily and caches it; without the view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(net.quatalor.shariah.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(net.quatalor.shariah.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the current index first, then starts the service's play action for the index when the
	 * adapter has an item there.
	 */
	private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so nothing plays until refreshPlaylistView has attached
        // one.
        TrackListAdapter tla = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = tla != null ? tla.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);

            startService(intent);

            // Forgetting the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
			// When not yet bound, the play intent also binds, and the connection then refreshes
			// the UI; when bound, the refresh happens at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
                updatePlaybackUi();
            }
        }
    }

	private String getSoundTypeName(int type) {
		int resID;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resID = net.quatalor.shariah.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resID = net.quatalor.shariah.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resID = net.quatalor.shariah.R.string.alarm_sound;
				break;
			// Only the three RingtoneManager types are accepted; any other value throws
			// IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resID);
	}

	private void requestWriteSettingsPermission(int request, int itemIndex) {

        // The pending request is recorded, so onActivityResult can resume it after the settings
        // screen.
        permissionRequestCode = request;
        pendingItemIndex = itemIndex;

        String message = getString(net.quatalor.shariah.R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package and returns with
                        // code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.quatalor.shariah"));
                        Audio609072.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showRationaleDialog(message, listener, cancelListener);
    }

    /**
     * Checks the storage permission. When granted it sets the sound and clears the pending fields;
     * when asking, the fields stay set until onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int request, int itemIndex) {

        permissionRequestCode = request;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(net.quatalor.shariah.R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode holds the same value as request here, so
                                // the result arrives with the sound type's code.
                                ActivityCompat.requestPermissions(Audio609072.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showRationaleDialog(message, listener, cancelListener);

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        }
        else {
            switch (request) {
                case SET_RINGTONE_REQUEST_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * True when no TelephonyManager is available; false only when the phone type is NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * -1 means no set-sound request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

	/**
	 * Refuses, with a toast, when external storage is not mounted, there is no playlist or item,
	 * the item is a live stream, or a ringtone is requested without telephony; otherwise
	 * SetRingtoneService receives the item, the audio folder and the sound type.
	 */
	private void setAsSound(int index, int type) {
		if (!isExternalStorageMounted()) {
			String message = getString(net.quatalor.shariah.R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
		}
		else {
			Toast.makeText(this, net.quatalor.shariah.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null) {
			if (item.type.isLiveStream()) {
				String message = getString(net.quatalor.shariah.R.string.unable_to_set_live_stream, getSoundTypeName(type));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, net.quatalor.shariah.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
			intent.putExtra("net.quatalor.shariah.SetRingtoneService.RINGTONE_TYPE", type);

			startService(intent);
		}
		else {
			Toast.makeText(this, net.quatalor.shariah.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(net.quatalor.shariah.R.array.activity_000_classes);
	}

	/**
	 * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image;
        int color;

        image = (ImageView) findViewById(net.quatalor.shariah.R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(net.quatalor.shariah.R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(net.quatalor.shariah.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(net.quatalor.shariah.R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, net.quatalor.shariah.R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(net.quatalor.shariah.R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			// This final tint overrides any filter set in the switch.
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, the playlist, the indicator and the preferences; menu choices
	 * pass a null message and show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String quickToastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

		if (quickToastMessage != null && quickToastMessage.length() > 0) {
			showToast(quickToastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image;
        int color;

        image = (ImageButton) findViewById(net.quatalor.shariah.R.id.indicator_shuffle);
		if (image != null) {
			switch (mode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(net.quatalor.shariah.R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// SHUFFLE keeps the current drawable and only tints it active.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(net.quatalor.shariah.R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String quickToastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The local list is reshuffled every time SHUFFLE is chosen.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		else {
			audioPlaylist = null;
		}

		// Only the mode is copied to the service's list when it is already in the same order as
		// this one.
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// only reshuffle the service's list when it isn't already ordered like this one
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Saved under "PLAYLIST_MODE", which loadSavedShuffleMode reads.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (quickToastMessage != null && quickToastMessage.length() > 0) {
			showToast(quickToastMessage);
		}
	}

	private void setTrackTitle(String message) {
		// statusText is updated even when the view is not found, so the text can still be saved
		// and restored.
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(net.quatalor.shariah.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing on this screen's list; in every other case play shows.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.quatalor.shariah.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.quatalor.shariah.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    // Shows an informational Alert box with OK and Cancel buttons
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("net.quatalor.shariah.Audio609072.PlaylistManager.action.LOAD", null,
                this, Audio609072_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609072_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.quatalor.shariah.Audio609072.PlaylistManager.action.SAVE", null, this, Audio609072_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609072_playlist.json");
        // The manager saves its current playlist, so this list is published before SAVE is sent.
        Audio609072_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Started on each cache service connection; cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Needs a known time label; it stops the blinker and leaves the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the label; since blinkVisible starts false, the first tick hides it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The shared cache file; CACHE_FILE_OLD is an older per-activity file merged into it on
     * connection.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILE_OLD = "Audio609072_cache.dat";

    /**
     * Reconciles cache entries with the files on disk and the service's playback state off the
     * main thread; it returns true when any entry changed, so the rows are redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        /**
         * Assigned before execute; every field access goes through it.
         */
        Audio609072 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean connected = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service holds another list, nothing counts as current, because
                    // items are matched against AudioItem.empty().
                    AudioItem svcItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // Checks isCancelled before each item, so cancelling stops the loop between
                    // items.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrent = item.matches(svcItem);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only with storage available and
                                // its file on disk; otherwise it is unpinned.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With downloads allowed, queued cacheable non-stream items resume
                                // downloading.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Entries marked PLAYING or STREAMING that are not the
                                    // service's current item become STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    // Any other service state leaves the entry unchanged and does
                                    // not count as a change.
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags and states are reconciled;
                    // playback states are left alone.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Nothing is redrawn after a cancel or when no entry changed.
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
