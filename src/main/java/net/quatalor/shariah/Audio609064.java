/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, sends play, pause, stop,
 * skip, seek, shuffle and repeat commands to a bound AudioService, and mirrors that service's
 * state in the seek bar, time labels, title line and play/pause buttons. The playlist is either
 * built straight from resource arrays or, when it can expand, loaded, expanded and saved by
 * Audio609064_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers the receivers,
 * and onStop undoes both, so audioService and cacheService may be null and most paths check for
 * that. A bound AudioCacheService handles downloads, and CacheSyncTask lines its entries up with
 * files on disk and with playback. Track-info dialogs, the sound-setting permission flows and the
 * refresh spinner keep their progress in fields that survive recreation through saved state.
 */
package net.quatalor.shariah;

import android.Manifest;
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
import android.text.format.DateUtils;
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
 * An activity that provides a user interface for an audio player.
 */
public class Audio609064 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.AudioItemClickListener,
        TrackListAdapter.AudioItemContextMenuListener {

    /**
     * Dialog ids for the managed-dialog calls. DIALOG_GETTING_TRACK_INFO is the progress dialog,
     * and preparing it starts the fetch. DIALOG_TRACK_INFO_ID shows the fields that the fetch
     * filled in.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes handed to requestPermissions, also kept in pendingPermissionRequest.
     * setSoundWithPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * sound type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Labels passed to Analytics.logEvent when a track is played or the playlist is refreshed.
     */
    private static final String ANALYTICS_EVENT_NAME = "Audio";
    private static final String ANALYTICS_ACTION_PLAY = "Play";
    private static final String ANALYTICS_ACTION_REFRESH = "Refresh";

    private static boolean cacheEnabled = true;

    /**
     * True from the moment showTrackInfo posts the info dialog until that dialog's OK button or
     * cancel clears it. It is saved in instance state, and a restored true makes onCreate load the
     * playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isDifferentFromLastFailed before a live-stream info fetch: a stream whose uri
     * equals this value skips the network fetch and shows empty info. It is carried through saved
     * state under LAST_BAD7HTML_KEY.
     */
    volatile String lastFailedUrl;
    /**
     * The info fetch in flight, if any. The progress dialog's cancel handler and onDestroy cancel
     * it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The item whose details are being fetched. A non-null value is saved as a parcelable, and
     * onCreate treats it as a pending info request after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Text that onPrepareDialog puts into the info dialog. A null or empty value hides that row's
     * heading, divider and text. All of these are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog and reused by onPrepareDialog to fill the rows and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured on save and reapplied through
     * a posted scrollTo, so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;

    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu then
     * starts the animation once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is true only for expandable playlists
     * and is saved in instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Null whenever the refresh action was removed or the menu has not been created yet;
     * start/stopRefreshAnimation check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Shared by every instance, since it is static, and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. When the service already holds a matching list,
     * onServiceConnected swaps this reference for the service's instance so both share one current
     * index and order.
     */
    private Playlist playlist;
    /**
     * Set by audioConnection when the bind completes and nulled in onDestroy. onStop unbinds but
     * leaves the reference, so serviceBound is the flag that tracks the binding.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, cache actions fall back to startService intents
     * aimed at AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a quick run of shuffle or repeat messages replaces the
     * shown text instead of stacking toasts.
     */
    private Toast toast = null;

    private CacheSession cacheSession;

    /**
     * Both start at the same value, and applyThemeColors recomputes them from the toolbar theme or
     * a swatch. activeColor tints the main controls and on-state indicators, inactiveColor the
     * off-state indicators.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Toolbar main color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * serviceBound is set once the audio connection reports in. bindRequested stops a second
     * bindService while an earlier one is still pending. onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;

    private boolean bindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private static final String LAST_BAD7HTML_KEY = "LastBad7Html";

    /**
     * Switches for the context-menu entries and their handlers: setting a track as ringtone,
     * notification sound or alarm sound, and sharing. shareOptionEnabled governs the toolbar share
     * action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareMenuEnabled = true;

    private boolean shareOptionEnabled = true;

    /**
     * startupAutoPlay asks for track 0 to play on a fresh launch. autoPlayTrack, taken from the
     * launch intent's AutoPlayTrack extra, names a specific track to play and is reset to -1 once
     * used.
     */
    private boolean startupAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Local broadcast registrations made in onStart and removed in onStop. A null receiver field
     * means that receiver is not currently registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each time the blinker runs its callback, the current-time label flips between visible and
     * invisible. Callers start the blinker while paused, and stopBlinking restores visibility.
     */
    private boolean blinkVisible = false;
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
     * Created with the activity on the main thread, so runnables posted from fetch callbacks touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms while the service
     * is playing. The chain ends when playback stops, when the service reference is gone, or when
     * onStop nulls seekBar. A position of -1 still goes to setProgress but shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Both are -1 when nothing is pending. pendingTrackIndex holds the playlist track index the
     * sound is for.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text put in the title line, even when the view was missing. It is saved in instance
     * state, and other methods compare it with the no_track string to decide whether to overwrite
     * it.
     */
    private String statusText;

    /**
     * -1 means not yet chosen; onCreate replaces it with ColorUtils' default before any share
     * fallback uses it.
     */
    int accentColor = -1;

    /**
     * Lowercases the event name and appends a suffix, for example "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEvent() {
        return ANALYTICS_EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. With title "Song", empty album, artist "Ann" and year
     * "1999", the result is "Song (Ann, 1999)". URL items then get a space and the uri appended.
     * An item without a title uses its uri alone, and a null item leaves the text empty before
     * wrapping.
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String tags = item.album;
                String authors = item.artist;
                String year = item.year;
                boolean hasTags = (tags != null && tags.length() > 0);
                boolean hasAuthors = (authors != null && authors.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and the first present value takes no leading comma.
                if (hasTags || hasAuthors || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasTags) {
                        itemTitle += tags;
                        if (hasAuthors) {
                            itemTitle += ", " + authors;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAuthors) {
                        itemTitle += authors;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                title = itemTitle;
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // Every path ends here, so even an empty title comes back wrapped in the listening_to
        // format string.
        title = getString(R.string.listening_to, title);
        return title;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609064_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    /**
     * Reachability of the parent screen is decided by the shared checker for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items encode the track index as the item id and the action as the group id;
        // onCreateTrackContextMenu builds them that way. Groups 1–4 and 6 come from there, and groups
        // 11–19 are handled here as well. An id of -1, or an unknown group, goes to super.
        int trackIndex = item.getItemId();
        // Actions 1 to 3 share one pattern: on Android M and later, write-settings access must
        // come first. requestWriteSettings stores the action and track and resumes them in
        // onActivityResult. Otherwise the storage-permission step starts at once.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // The share intent is created only when both the playlist and the selected
                        // item exist. Each failure shows its own toast and starts nothing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String shareTitle = formatTrackTitle(selectedItem);
                                // Falls back to the listening_to text built around the app label
                                // when the formatted title is empty.
                                if (shareTitle.length() == 0) {
                                    shareTitle = getString(R.string.listening_to, ColorUtils.getAppLabel(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Removes the item's download. If the cache service is not bound yet, a DELETE
                // intent starts it with the uri so the request is still carried out.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent cacheDeleteIntent = new Intent("net.quatalor.shariah.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", selectedItem.uri);
                                startService(cacheDeleteIntent);
                            } else {
                                cacheService.deleteDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, only for cacheable items that are not live
                // streams, through the bound service or else a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; with no binding the choice does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Download-then-play: a PLAY intent for AudioService, carrying the track index,
                // playlist id, manager prefix, optional title and a PendingIntent that reloads the
                // saved playlist file, is wrapped as the callback to fire when the download
                // finishes.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // A fresh request code per call means PendingIntent.getService
                                // makes a new PendingIntent rather than returning an existing
                                // matching one that carries older extras.
                                int requestCode = IdGenerator.nextId();
                                Playlist selectedItemPlaylist = playlist;
                                String selectedItemTitle = selectedItem.title;
                                Intent callbackIntent = new Intent("net.quatalor.shariah.audio.action.PLAY", null, this,
                                        AudioService.class);
                                callbackIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", trackIndex);
                                callbackIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                                if (selectedItemPlaylist != null) {
                                    callbackIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_ID", selectedItemPlaylist.id);
                                }
                                callbackIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio609064_PlaylistManager.getActionPrefix());
                                if (selectedItemTitle != null && !selectedItemTitle.isEmpty()) {
                                    callbackIntent.putExtra("net.quatalor.shariah.extra.TITLE", selectedItemTitle);
                                }
                                Intent loadPlaylistIntent = Audio609064_PlaylistManager.createLoadIntent(this, "Audio609064_playlist.json");
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0);
                                callbackIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                                PendingIntent pendingCallback = PendingIntent.getService(this, requestCode, callbackIntent, 0);
                                if (pendingCallback != null) {
                                    // A bound cache service queues the download directly.
                                    // Otherwise a DOWNLOAD intent passes the same uri and callback
                                    // with AUTOPLAY set.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(selectedItem.uri, false, true, pendingCallback);
                                    } else {
                                        Intent downloadIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT", pendingCallback);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent(ANALYTICS_EVENT_NAME, ANALYTICS_ACTION_PLAY, "Audio609064");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Records the item and opens the progress dialog. onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Pause and stop act only when this screen's playlist is the service's and the
                // chosen track is its current one. Resetting startPosition and auto-resume first
                // keeps the service from jumping back to an old position.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets saved progress. For the playing track the service seeks to 0 as well, and
                // in both branches the cache entry's size is set to 0 when the cache service is
                // bound. The list refreshes only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean removedProgress = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUriAt(trackIndex), 0);
                            }
                            removedProgress = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUriAt(trackIndex), 0);
                                removedProgress = true;
                            }
                        }
                        if (removedProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both play actions go through playTrackAt and log a play event.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_EVENT_NAME, ANALYTICS_ACTION_PLAY, "Audio609064");
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609064_activity_title);

        // View.NO_ID lets the inflated controls keep the id from their own layout
        // instead of taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These buttons are cached in fields that updatePlayPauseButtons also fills lazily; the
        // null checks keep the layout-optional controls from failing.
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

        // The layout must contain the recycler, since it is used without a null check here and in
        // many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        // Set when a track info dialog was showing or being prepared
        boolean trackInfoPending = false;
        // A non-null GettingTrackInfo parcelable means a fetch was under way at save time, so the
        // request counts as pending even if the dialog was not yet showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title line back before the service connects, so the view does not
            // start blank.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay on startup applies only to a fresh launch (no saved state) that did not come
        // from a notification.
        boolean createdFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            createdFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startupAutoPlay = (savedInstanceState == null && !createdFromNotification);

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // one-day maximum age, or age zero when a track-info request is pending. A fixed playlist
        // is built here from resource arrays with the stored shuffle and repeat modes.
        if (!Audio609064_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609064_track_types, R.array.Audio609064_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio609064/playlist_0";
                builder = builder.fromResources(this, R.array.Audio609064_track_files, R.array.Audio609064_track_titles,
                        R.array.Audio609064_track_descriptions, R.array.Audio609064_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio609064_track_types, R.array.Audio609064_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio609064_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // may recolor later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is inflated once per dialog instance and kept in trackInfoView so
            // onPrepareDialog can fill it each time the dialog is shown.
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both the OK button and cancel clear the flag, so saved state
                                // will not reopen the dialog.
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
            // Cancelling the progress dialog stops the running fetch, forgets the item and
            // discards the dialog so the next request builds a fresh one. It does this only when a
            // task exists.
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon when enabled, and removed from
        // the menu when disabled.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and cached only for expandable playlists. A spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad slot is reloaded in the same layout container used by onCreate.
        super.onDelayedAdLoad();
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference so late callbacks find
        // nothing to act on.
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
        boolean handled;
        switch (item.getItemId()) {
            // Shuffle choices return false, so the base class also receives the item after the
            // mode changes. Repeat choices count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, plus the current item's uri for URL items. Without a service track it
            // formats the playlist's current item. It falls back to an app-label message when
            // still empty.
            case R.id.share:
                String shareTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackActual = audioService.getNowPlayingText();
                    if (currentTrackActual != null && currentTrackActual.length() > 0 &&
                            !currentTrackActual.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, currentTrackActual);
                    }
                    AudioItem currentTrackItemActual = audioService.getCurrentItem();
                    if (currentTrackItemActual != null && currentTrackItemActual.isUrl()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += currentTrackItemActual.uri;
                    }
                } else {
                    Playlist shareTitlePlaylist = playlist;
                    if (shareTitlePlaylist != null) {
                        int currentTrackIndexActual = shareTitlePlaylist.getCurrentIndex();
                        if (currentTrackIndexActual != -1) {
                            AudioItem currentTrackItemActual = shareTitlePlaylist.getCurrentItem();
                            shareTitle = formatTrackTitle(currentTrackItemActual);
                        }
                    }
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, ColorUtils.getAppLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            // Always answers with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, so the rebuilt list can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_EVENT_NAME, ANALYTICS_ACTION_REFRESH, "Audio609064");
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled or deliberately unhandled items go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private void applyThemeColors(int swatchColor) {
        // With -1, the active color is the contrast color of the toolbar theme's primary color,
        // and it keeps its previous value when no theme resolves. Any other value is a swatch
        // color used directly.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        } else {
            activeColor = swatchColor;
        }
        // The inactive color equals the active one unless a toolbar theme exists, in which case it
        // comes from ThemeUtils' secondary color for that primary and active pair.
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
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are written on every pause, so they survive the
        // activity being killed in the background.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Rows are filled only while the dialog is meant to show; a missing title shows
                // the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView;
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View currentLabel;
                    View currentLine;
                    TextView currentTextView;

                    currentLabel = trackInfoView.findViewById(R.id.artist_heading);
                    currentLine = trackInfoView.findViewById(R.id.artist_line);
                    currentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream metadata and description each follow this
                    // pattern: heading, divider line and text become visible only for a non-empty
                    // value, and all three are GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.VISIBLE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.VISIBLE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setText(trackInfoArtist);
                            currentTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.GONE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.GONE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setVisibility(View.GONE);
                        }
                    }

                    currentLabel = trackInfoView.findViewById(R.id.album_heading);
                    currentLine = trackInfoView.findViewById(R.id.album_line);
                    currentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.VISIBLE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.VISIBLE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setText(trackInfoAlbum);
                            currentTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.GONE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.GONE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setVisibility(View.GONE);
                        }
                    }

                    currentLabel = trackInfoView.findViewById(R.id.year_heading);
                    currentLine = trackInfoView.findViewById(R.id.year_line);
                    currentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.VISIBLE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.VISIBLE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setText(trackInfoYear);
                            currentTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.GONE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.GONE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setVisibility(View.GONE);
                        }
                    }

                    currentLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    currentLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    currentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.VISIBLE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.VISIBLE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setText(trackInfoShoutcast);
                            currentTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.GONE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.GONE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setVisibility(View.GONE);
                        }
                    }

                    currentLabel = trackInfoView.findViewById(R.id.description_heading);
                    currentLine = trackInfoView.findViewById(R.id.description_line);
                    currentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.VISIBLE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.VISIBLE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setText(trackInfoDescription);
                            currentTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out; a
                            // scrollTo before layout would be lost.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (currentLabel != null) {
                            currentLabel.setVisibility(View.GONE);
                        }
                        if (currentLine != null) {
                            currentLine.setVisibility(View.GONE);
                        }
                        if (currentTextView != null) {
                            currentTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the fetch that ends in showTrackInfo. A live stream whose uri matches
            // lastFailedUrl skips the network and shows empty metadata at once.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastFailed(item.uri)) {
                            trackInfoItem = item;
                            UrlTrackInfoTask.FetchCallback listener = new Audio609064_TrackInfoFetchCallback(this, item);
                            UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        DetailsCallback listener = new Audio609064_TrackDetailsCallback(this, item);
                        // Bundled assets are opened through the playlist's audio folder, or the
                        // default folder with no playlist. A folder of "audio" and uri "a.mp3"
                        // open "audio/a.mp3", and an empty folder leaves the uri unchanged.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String audioFolder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio609064_TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Anything neither live nor asset is read by uri in the file task.
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // Reached when the dialog is prepared without an item; an error runnable is
                    // posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio609064_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks in the shuffle and repeat submenus follow getShuffleMode and
        // getRepeatMode each time the menu is prepared; any repeat mode other than ONE_TRACK or
        // ALL_TRACKS checks the off item.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu menuItems = shuffleModeItem.getSubMenu();
            if (menuItems != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedShuffleItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedItem = menuItems.findItem(selectedShuffleItem);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu menuItems = repeatModeItem.getSubMenu();
            if (menuItems != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedRepeatModeItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatModeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = menuItems.findItem(selectedRepeatModeItem);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the PERMISSION_REQUEST_* value passed to requestPermissions, and it
        // picks the RingtoneManager type. pendingTrackIndex holds the track index.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // One permission is requested at a time, so only the first result is checked; a
                // denial simply drops the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes handled by the base
        // class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, ads refresh and the manager's status picks the next step:
        // EXPANDED expands again, SAVED reloads from file with a one-day maximum age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio609064_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending, since onCreate reads its mere presence
        // as a pending request.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString(LAST_BAD7HTML_KEY, lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    protected void onToolbarSwatchReady(int mainColor, int swatchColor) {
        // -1 means no main color, so only the control tints are updated.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The write-settings screen gives no useful result code, so access is checked
                // again. Granted with a pending action and track, the storage-permission step
                // follows; otherwise the pending pair is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a click not mapped to a row, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_EVENT_NAME, ANALYTICS_ACTION_PLAY, "Audio609064");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries encode the action as the group id and the row position as the item id, which
        // onContextItemSelected decodes. Track info needs a real item, and the ringtone entry also
        // needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is reread on every start so settings changed elsewhere apply.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts at most once until onStop; bindRequested covers the gap before
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("net.quatalor.shariah.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        startService(new Intent("net.quatalor.shariah.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.quatalor.shariah.broadcast.STATE_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.POSITION_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.TRACK_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.quatalor.shariah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the idle or playing state at once; it runs again when the audio connection
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The blink starts again when the audio service connects on the next start.
        stopBlinking();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would save it anyway.
        if (playlistExpandable) {
            if (!Audio609064_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads service state, so it is cancelled before the services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is valid once a bind was requested, even if the connection never arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar ends the progress updater chain; clearing trackTitleView makes
        // refreshPlaybackUi reset the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private boolean canWriteSettings() {
        // Before Android M, apps need no special access to change system sound settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setter rather than the intent, and
        // the intent carries only the action and file name.
        Intent intent = new Intent("net.quatalor.shariah.Audio609064.PlaylistManager.action.SAVE", null, this,
                Audio609064_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609064_playlist.json");
        Audio609064_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached, so it is found even if the controls were
        // inflated after onCreate.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * requestType is one of the PERMISSION_REQUEST_* codes, and trackIndex is the playlist track index.
     * Both are stored first, because the dialog and permission callbacks arrive later.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        // Stored before anything else, because the rationale dialog and the permission callback
        // both read these fields later.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        int writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains first. OK
            // requests the permission with the stored code, and cancel or dismissal clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio609064.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the action type, which onRequestPermissionsResult maps back
                // to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // pair cleared.
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid and item found,
     * not a live stream, then telephony present unless the type is not a ringtone. Each failure
     * shows its own toast, and success hands the item, audio folder and type to
     * SetRingtoneService.
     */
    private void setAsSound(int playlistTrackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(playlistTrackIndex)) {
                    selectedItem = playlist.getItem(playlistTrackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        serviceIntent.putExtra("net.quatalor.shariah.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are handled; every caller in this class passes one of
     * them, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    private static boolean isExternalStorageMounted() {
        // Setting a sound needs mounted external storage, which this checks.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The manager decides from maxAge whether the saved file is recent enough. It answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.quatalor.shariah.Audio609064.PlaylistManager.action.LOAD", null, this,
                Audio609064_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609064_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the name, load mode, current shuffle
     * and repeat modes and owner class. The resource-array ids and file name go in the intent, and
     * SAVE_AFTER_EXPANDING asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.quatalor.shariah.Audio609064.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609064_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio609064/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist initialPlaylist = builder.build();
        Audio609064_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609064_track_files);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609064_track_titles);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609064_track_descriptions);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609064_track_types);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609064_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609064));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay waits for both the playlist and the service. A specific autoPlayTrack wins over
        // startup autoplay, and play starts only if the service is stopped, or paused on a
        // different playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()) && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startupAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()) && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Startup autoplay is used up after one check even when playback was not started, so
            // later refreshes never start it.
            startupAutoPlay = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // The saved index comes from the activity's private preferences, defaulting to the
            // top.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; the top is stored instead. The playlist's player
            // state and current index are saved in the same commit.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so saved state and later comparisons still see
        // the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Keeps the service's playlist and current track in step with the given playlist
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Acts only when the service holds a playlist and a new one was given. If the service list
        // differs from this.playlist and is not the same as newPlaylist, the method returns and
        // the service keeps its list. Otherwise the service's current track is carried over: by
        // its own index when that still matches, else found in newPlaylist by item and then by
        // uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int listIndex = servicePlaylist.getCurrentIndex();
                    if (listIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            listIndex = newPlaylist.indexOf(currentTrack);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // playlist; a service without a playlist gets the new list with no state copied.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Service Receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another player screen's playback leaves these controls alone.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.quatalor.shariah.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because valueOf is applied
                // to it directly.
                String state = intent.getStringExtra("net.quatalor.shariah.extra.STATE");
                intent.getIntExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and pause button and resets the time to 0:00.
                    // Playing redraws everything. Paused starts the blinking time. Stopped resets
                    // the bar and time and blanks the title unless it already reads no_track.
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
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Row states in the list depend on playback state, so it is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.quatalor.shariah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("net.quatalor.shariah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.quatalor.shariah.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, any other text is
                // blanked unless the title already shows the placeholder, which keeps a stale name
                // from reappearing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"net.quatalor.shariah.broadcast.TRACK_CHANGED".equals(action)
                    && "net.quatalor.shariah.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.quatalor.shariah.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.quatalor.shariah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.quatalor.shariah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // needStart is worked out before the playlist is replaced. It is true when a service
            // exists and either has no playlist or holds one that matches the current one, and
            // only then is the service handed the loaded list.
            if ("net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needStart = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needStart = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio609064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored shuffle and repeat modes override whatever the file held, so a reload
                    // does not undo the user's choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once; on expansion the manager saves it
                    // because of SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // If playback was paused on this playlist, the time label starts blinking
                    // again after the reload.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Missing or stale saved data falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needStart = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needStart = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio609064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager had a playlist ready.
                stopRefreshAnimation();
            } else if (!"net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.quatalor.shariah.Audio609064.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // action, since a spinner is running for it.
                String status = intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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

    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder carries a reference to the service, which may yield null; later checks guard
        // for that.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty playlist matching this one, the screen adopts
                // the service's instance so both share index and order. Otherwise the service gets
                // this screen's playlist. Either way startPosition and auto-resume are reset.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter =
                                (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Same precedence as refreshPlaylistView: a requested track first, then track 0 on
                // a fresh launch, and both flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                } else if (startupAutoPlay) {
                    playTrackAt(0);
                    startupAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The service is pointed at its data file, and the screen's own cache file is merged into
        // it before any sync runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio609064_cache.dat");
            // The task needs the bound service, so it starts here.
            if (cacheSyncTask != null) {
                // A sync task from an earlier connection is cancelled, so two never run at once.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio609064.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and the session are cleared; cacheService keeps its reference.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service's playlist matches this one; many controls use
        // it to decide between commanding the service and moving the local cursor.
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. The playlist, service and SEQUENTIAL fallbacks apply only
        // when loadShuffleMode returns null, which happens only if the preferences object is null.
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The screen's playlist takes the mode and reshuffles when shuffling is turned on.
        Playlist playlistToChange = playlist;
        if (playlistToChange != null) {
            playlistToChange.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlistToChange.shuffle();
            }
        }

        playlistToChange = null;
        if (audioService != null) {
            playlistToChange = audioService.getPlaylist();
        }
        // The service's list then takes the mode. It is shuffled only if its order differs from
        // this screen's list after that shuffle, so a list already in the same order is not
        // shuffled twice.
        if (playlistToChange != null) {
            playlistToChange.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistChanged = true;
                if (playlist != null) {
                    if (playlistToChange.hasSameOrder(playlist)) {
                        playlistChanged = false;
                    }
                }
                if (playlistChanged) {
                    playlistToChange.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads first; the
                // toast shows only when a message was given.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // Stored text must be a ShuffleMode constant name, since valueOf throws on anything
            // else; an absent key defaults to SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color = inactiveColor;
            // SHUFFLE keeps the current drawable and takes the active tint; every other mode
            // resets the shuffle icon and uses the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode, defaulting to OFF; the stored value always applies
        // when the preferences exist.
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local playlist and the persisted REPEAT_MODE preference all take the
        // new mode, so a later rebind or reload reads the same value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // The stored text must be a RepeatMode constant name; an absent key defaults to OFF.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color = inactiveColor;
            // ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon; both take the
            // active tint, while OFF and anything else use the inactive tint.
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands the screen's playlist to the service and starts the current index, or
                // 0 with no playlist. It does nothing before the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_EVENT_NAME, ANALYTICS_ACTION_PLAY, "Audio609064");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Skipping goes to the service when this playlist is playing. Otherwise it only
                // moves the local playlist's cursor and redraws the list, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast each time.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void playTrackAt(int index) {
        // The cursor moves even if playback cannot start, so the list still highlights the chosen
        // row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem selectedItem = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }
        // Playback needs both an adapter item at that index and a connected service. Clearing
        // trackTitleView makes the next refreshPlaybackUi take the service's now-playing text.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            // If the binding dropped, binding with the play intent reconnects, and
            // onServiceConnected redraws the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while this screen's playlist is the service's. Its maximum
            // becomes the track duration, and the title is replaced when no view is cached or the
            // status is empty or no_track.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress updater is scheduled only while playing; each run reposts
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is active; the time
                        // label follows the drag whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no active playlist the controls reset to an idle state: bar disabled at
                // zero, play button shown, times 0:00, no_track title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void stopBlinking() {
        // Restores visibility when stopping, because the blink may have left the label hidden; it
        // does nothing until the time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        boolean needSetFlag;
        // Without the refresh item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu to honor.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needSetFlag = false;
        } else {
            needSetFlag = true;
        }
        startProgressWhenReady = needSetFlag;
    }

    private void stopRefreshAnimation() {
        // Clears the deferred flag as well, so a menu created later does not start a spinner that
        // is no longer wanted.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; callers tell OK from cancel by the which value.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
        // reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String text) {
        // Empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isDifferentFromLastFailed(String url) {
        // A null url counts as not different. For example, with lastFailedUrl "x", the uri "x"
        // returns false and "y" returns true.
        return (url != null && !url.equals(lastFailedUrl));
    }

    private SharedPreferences getPlayerPreferences() {
        // Player modes live in a named shared file, separate from the activity preferences that
        // hold the list position.
        return getSharedPreferences("net.quatalor.shariah.AudioActivity", MODE_PRIVATE);
    }

    private void requestWriteSettings(int requestId, int trackIndex) {
        // Stored first, because onActivityResult resumes from these fields. OK opens this
        // package's write-settings screen; cancel or dismissal clears the pending pair.
        pendingPermissionRequest = requestId;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:net.quatalor.shariah"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these marks the fetch finished, so a later save will not restart it; the UI
        // work is posted because fetch callbacks may run off the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Empty info is recognized by identity with ShoutcastInfo.empty(). Otherwise
                    // the title gains the stream's song after two line separators when one is
                    // present, and the metadata block lists status, listeners, peak, maximum and
                    // bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so their rows stay hidden,
                    // and the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the caller reports playing and this screen's playlist is the
        // service's; otherwise play shows. Exactly one of the two is visible.
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set and cancelled by the cache connection and by onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Checks cache entries against files on disk and against playback in the background, returning
     * whether any entry changed so onPostExecute can redraw the list. It reads the activity's
     * fields directly, set through the activity field before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio609064 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean modified = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean canStartDownloads = NetworkUtils.isDownloadAllowed();
                // With a service, the current item is taken only when the visible playlist is the
                // service's; otherwise the empty item is used, which matches nothing.
                if (activity.audioService != null) {
                    boolean isVisiblePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isVisiblePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // A cached entry stays flagged only when its storage is
                                    // available, it has a file name, and the file exists.
                                    // Otherwise the flag is cleared.
                                    boolean exists = (storageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                } else {
                                    // An entry marked DOWNLOADED without the flag gets the flag
                                    // back if its file exists, or is reset to NONE if not; either
                                    // way it counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (storageAvailable &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (exists) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is cacheable and not live. Entries marked playing
                                // or streaming that are not the current item are set to STOPPED.
                                if (canStartDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!isVisiblePlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isVisiblePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean exists = (storageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (storageAvailable &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (exists) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // The list is redrawn only when the task finished uncancelled and changed at least one
            // entry.
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
