/*
 * Shows one playlist as a track list with a player bar, and drives a bound audio service and an
 * audio cache service from it. The playlist is either built at once from resource arrays or, when
 * it can expand, loaded and expanded by a playlist manager service. That service returns results
 * through a static shared slot and local broadcasts. Playback changes come back from the audio
 * service as local broadcasts, which update the seek bar, times, title and buttons. Track context
 * menus set sounds through write-settings and storage permission steps, share tracks, fetch track
 * info in background tasks and manage cached downloads. onStart binds and registers what onStop
 * releases.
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
 * The activity is its own click listener for the player bar buttons, which onCreate wires up. It
 * is also the adapter's item-click and context-menu listener, which is why refreshList passes this
 * three times to the TrackListAdapter constructor.
 */
public class Audio609065 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.AudioItemClickListener,
        TrackListAdapter.AudioItemContextMenuListener {

    private static boolean debug = true;

    /**
     * Group ids of track context menu items. onContextItemSelected dispatches on the group, while
     * the item id carries the track position. onCreateTrackContextMenu here adds the ringtone,
     * notification, alarm, share and info groups. The play, pause, stop, cache, delete and resume
     * groups are handled in onContextItemSelected as well.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int SHOW_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int AUTOPLAY_CONTEXT_MENU_GROUP = 11;
    private static final int CACHE_CONTEXT_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP = 14;
    private static final int RESUME_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int CLEAR_RESUME_CONTEXT_MENU_GROUP = 18;
    private static final int DELETE_CONTEXT_MENU_GROUP = 19;

    // Dialogs
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed dialogs. Showing GETTING_TRACK_INFO_DIALOG_ID puts up a progress dialog
     * and makes onPrepareDialog start the background fetch. The fetch result then replaces it with
     * TRACK_INFO_DIALOG_ID.
     */
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Request codes for permissions and other system intents:
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    /**
     * The three SET_* codes serve as permission request codes and also as the pendingRequestCode
     * value that remembers which sound type is wanted. WRITE_SETTINGS_REQUEST_CODE is used only
     * with startActivityForResult and comes back in onActivityResult.
     */
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Created in onCreate. playTrack, the broadcast receivers and the context menu handlers call
     * getAdapter on it, so onCreate must run before any of them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track info dialog state. The strings are filled just before the dialog is shown and read by
     * onPrepareDialog. They are written to the saved instance state and read back in onCreate, so
     * an open dialog keeps its text and scroll offset across recreation. showingTrackInfo becomes
     * false when the dialog is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose details are being fetched, and pendingTask is the task doing
     * it. Both are cleared when the result is shown, when the progress dialog is cancelled, and in
     * onDestroy. A non-null pendingItem is saved as GettingTrackInfo; after recreation it makes
     * onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of a stream whose info lookup failed. isDifferentFromLastFailed compares against it so
     * that the same stream is not requested again. volatile makes a value written on another
     * thread visible to the main thread that reads it.
     */
    volatile String lastFailedUrl;

    /**
     * playlistExpandable means the playlist comes from the playlist manager instead of being built
     * directly. refreshNeeded keeps the refresh menu item. refreshPending asks the next service
     * connection or refreshList to play track 0. progressPending remembers a refresh animation
     * requested before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean retainingInstance;

    /**
     * The activity's playlist. When the service already holds an equivalent playlist,
     * onServiceConnected replaces this field with the service's instance, so from then on both
     * change the same object.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart and playTrack do not bind twice. onStop unbinds if either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean cacheBound;

    /**
     * Each menu flag gates two things: adding the matching track context menu item, and acting on
     * it in onContextItemSelected. shareActionEnabled instead controls the share item of the
     * options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * -1 means no color yet. onCreate replaces it with ColorUtils.getDefaultColor, and share text
     * later passes it to ColorUtils.getAppLabel.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Which sound type and which track are waiting for a permission step; -1 in both means nothing
     * waits. They are set before any prompt because the answer comes back in a separate callback.
     * Every outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One reused Toast, so a new message from showToast replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Initial values only. applyColorTheme replaces both, and the shuffle and repeat icons pick
     * between them by mode.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected or refreshList first finds both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text handed to setTrackTitle. Other methods compare it with the no_track string to tell
     * a real title from the placeholder before overwriting it.
     */
    private String statusText;

    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread. showTrackInfoDialog relies on this to touch dialogs from callbacks.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in the connection callbacks from the binder's service reference and used to drive
     * playback. audioService stays set after onStop unbinds and is cleared only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * When the audio service connects, this refreshes the player bar, resumes the pause blink,
     * then reconciles playlists. If the service holds a non-empty playlist equal to this one by
     * isSameAs, the activity adopts the service's instance and gives it to the adapter. If the
     * service holds none or an empty one, this playlist is handed to it; a different non-empty
     * service playlist is left alone. Finally a pending autoplay track, or track 0 when
     * refreshPending is set, is played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // A playlist exists. Compare it to the one currently in the
                // service. If it is the same playlist, use the service's instance.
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
                // autoPlayTrack wins over refreshPending, and both flags are cleared so the play
                // happens once. For example, an autoPlayTrack of 3 plays track 3 and then becomes
                // -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons come from getShuffleMode and getRepeatMode, which prefer the stored
            // preference values over the playlist's or the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * This is the entry point once write-settings access is in place. pendingRequestCode receives
     * the request code and pendingTrackIndex the track position, because a permission prompt
     * finishes later in onRequestPermissionsResult and must find both there.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // The caller has already dealt with write-settings access. The sound is set right away
        // only when WRITE_EXTERNAL_STORAGE is already granted; otherwise a prompt comes first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale dialog comes first when the system asks for one. OK requests the
                // permission with the stored pendingRequestCode. Cancel, back or an outside tap
                // clear the pending pair, so a later permission result finds nothing waiting.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio609065.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With the permission already granted, the request code is mapped to its
                // RingtoneManager type and the sound is set now. For example,
                // SET_ALARM_SOUND_REQUEST_CODE gives TYPE_ALARM. Nothing waits afterwards, so the
                // pair is reset.
                case SET_RINGTONE_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file; maxAge is in
     * milliseconds, as the extra's name says. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, where NOT_LOADED leads to
     * expandPlaylist. onCreate normally passes 86400000, which is 24 hours, and passes 0 while
     * track info is shown or being fetched.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.quatalor.shariah.Audio609065.PlaylistManager.action.LOAD", null, this,
                Audio609065_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609065_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back presses and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * When the cache service connects, it is pointed at the shared cache file and the
     * activity-specific cache file is merged into it, then a fresh CacheSyncTask starts. An
     * earlier task is cancelled first, so only one sync runs at a time.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio609065_cache.dat");
            // The task needs the bound service, so it starts here.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio609065.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run flips the label's visibility, so repeated calls from the controller
                // make the current time blink. blinkOn holds whether the next run shows the label.
                // stopBlinking leaves the label visible whatever the phase.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service's position. It then posts itself
     * again one second later only while the service is playing, so the loop ends on its own after
     * pause or stop. A position of -1 shows 0:00. It returns early once onStop has cleared
     * seekBar.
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
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio609065.this.progressUpdater, 1000L);
            }
        }
    };

    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609065");
    }

    /**
     * Prepares the dialog fields for a stream. With station info, the song title is added below
     * the track title after a blank line: title Radio and song News give Radio, an empty line,
     * then News. The Shoutcast text lists online or offline status (status 0 means offline),
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are emptied so
     * onPrepareDialog hides those rows.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // != compares references, so only the very object returned by ShoutcastInfo.empty() counts
        // as "no info" here.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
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
     * Null or empty names, or an unbound cache service, give false without touching the file
     * system. Otherwise the file at the service's path for that name must exist.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // isIdentical is checked against the activity's current playlist: if the service
                // already holds that very list, its index needs no mapping. Otherwise the new list
                // must be the same playlist by isSameAs. If it is not, the method returns and the
                // service keeps its unrelated playlist untouched.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the
                    // service's current item. If not, that item is looked up in the new list,
                    // first as an item and then by uri. For example, a current item at index 4 of
                    // the old list that sits at index 2 after reloading gives 2. If it is not
                    // found, the result is -1 and the new list's index stays as it was.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = newPlaylist.indexOf(current);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state is copied so the new list reflects whether playback is running.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the new list is then handed over with
            // nothing to match.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist travels to the manager through a static shared slot, not the intent, so the
     * slot must be set before startService. The manager receives the same JSON file name that
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.quatalor.shariah.Audio609065.PlaylistManager.action.SAVE", null, this,
                Audio609065_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609065_playlist.json");
        Audio609065_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws the player bar from the service. The seek bar is looked up again on every call
     * because onStop clears the field. When the service plays this playlist, the bar is enabled,
     * sized to the duration and filled with position, title and times. Otherwise the bar is
     * disabled and reset to 0:00 with the no_track title, blinking stops, and the list is redrawn.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Update the title with the track name only if
                // (1) The title view is null; or
                // (2) The status text is not set; or
                // (3) The status text is the default.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from the service means no position: the bar goes to 0 and the label stays
                // 0:00. The same -1 rule applies to the duration below.
                int currentPosition = audioService.getCurrentPosition();
                String timeLabel = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeLabel = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeLabel);

                int totalTime = audioService.getDuration();
                timeLabel = "0:00";
                if (totalTime != -1) {
                    timeLabel = TimeFormatter.format(totalTime);
                }
                setTotalTime(timeLabel);

                // Starts the one-second progress loop, which keeps rescheduling itself only while
                // the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only moves made by the user seek, and only when the service is playing this
            // playlist. The label follows the thumb in either case while a service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeLabel = TimeFormatter.format(progress);
                            setCurrentTime(timeLabel);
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
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking() {
        if (blinker == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * The playing flag counts only if the service is playing this activity's playlist. When both
     * buttons exist, exactly one of play and pause is visible. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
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
     * A null uri counts as not different, so it is never fetched. A uri also counts as different
     * while no failure has been recorded.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Can be called from any thread. The pending pair is cleared at once, and the dialog work is
     * posted to the main-thread handler. There the progress dialog is removed, so the next fetch
     * builds a fresh one. The fields are then filled from the stream info, the scroll offset is
     * reset to the top, and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                fillShoutcastTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                //noinspection deprecation
                showDialog(TRACK_INFO_DIALOG_ID);
                isDifferentFromLastFailed(item.uri);
            }
        });
    }

    /**
     * Checks, in this order: external storage mounted, a playlist, a valid index with an item, not
     * a live stream, and, for ringtones only, a device with telephony. The first failed check
     * shows a toast and stops. Otherwise SetRingtoneService receives the item, the playlist's
     * audio folder and the type, and answers by local broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("net.quatalor.shariah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    // Dialog Handlers
    ////////////////////////////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a dismissed dialog
                                // is not reopened from saved state and onPrepareDialog stops
                                // filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG_ID:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog. Without
                // a pending task nothing is done.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * statusText is recorded even when the title view is missing, so comparisons against no_track
     * always see the latest text. The view is looked up lazily because playTrack and onStop clear
     * the field.
     */
    protected void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    protected void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    protected void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609065_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * SHUFFLE tints the button with the active color and keeps its current drawable. Any other
     * mode sets the plain shuffle drawable with the inactive color. SRC_IN replaces the drawable's
     * color with the tint while keeping its shape.
     */
    protected void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int iconColor = inactiveIconColor;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    iconColor = activeIconColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, stores it under
     * PLAYLIST_MODE and updates the icon. Turning shuffle on reorders the activity's list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Update the playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the activity has no playlist, or it has a different order
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    // When both hold the same instance, the shuffle above has already reordered
                    // it, hasSameOrder is true, and the list is not shuffled a second time.
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable; ALL_TRACKS and OFF get the plain repeat drawable.
     * The two repeating modes use the active color and OFF uses the inactive one. The final SRC_IN
     * filter sets the tint for every mode.
     */
    protected void updateRepeatIcon(Playlist.RepeatMode mode) {
        int iconColor = inactiveIconColor;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    iconColor = activeIconColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = activeIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter and the activity's playlist through its
     * field. The value is then stored under REPEAT_MODE, so getRepeatMode returns it next time,
     * even before a service or playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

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
     * A menuIconColor of -1 means none was supplied. The active color then becomes the contrast
     * color of the toolbar theme's primary color, or stays as it was when no toolbar theme
     * resolves. The inactive color is derived from that primary color and the active color, or
     * equals the active color when there is no toolbar theme.
     */
    private void applyColorTheme(int menuIconColor) {

        if (menuIconColor != -1) {
            activeIconColor = menuIconColor;
        } else {
            // Without an explicit color, derive one from the toolbar theme.
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int primaryDarkColor = ThemeUtils.getPrimaryColor(this, resId);
                menuIconColor = ThemeUtils.getContrastColor(primaryDarkColor);
                activeIconColor = menuIconColor;
            }
        }
        inactiveIconColor = activeIconColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int primaryDarkColor = ThemeUtils.getPrimaryColor(this, resId);
            inactiveIconColor = ThemeUtils.getSecondaryColor(primaryDarkColor, activeIconColor);
        }

        // Playback buttons, the title and both time labels take the active color. Shuffle and
        // repeat start with the inactive color, and their update methods switch them to active by
        // mode.
        ImageView indicator = (ImageView) findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeIconColor);
        }
        indicator = (ImageView) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryThemeColor, final int menuIconColor) {
        if (primaryThemeColor != -1) {
            toolbarColor = primaryThemeColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(menuIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses a fixed preferences file name rather than getPreferences, which is per activity. The
     * repeat and shuffle modes stored here are seen by any code that opens the same name, while
     * the scroll position uses the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.quatalor.shariah.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences, together with the playlist's player state and current index.
     * restoreScrollPosition reads listIndex back. Nothing is written without a layout manager.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Checks the stored preference first, then the playlist, then the service, then falls back to
     * OFF. Because readRepeatMode defaults to OFF whenever preferences exist, the other fallbacks
     * apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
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


    /**
     * Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL, which is
     * also the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return mode;
    }

    /**
     * Scrolls to the saved listIndex, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists are taken from the
     * manager's shared slot, given the stored repeat and shuffle modes, synced into the service
     * and shown. A failed load falls back to expanding from resources. An expansion error only
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceNeedsReload is computed before the playlist field is replaced below.
                // isSameAs therefore compares the service's playlist with the list this screen
                // showed until now. Computing it after the assignment would compare the service
                // against the freshly loaded list instead.
                Playlist audioPlaylist = (audioService != null) ?
                        audioService.getPlaylist() : null;
                // If the service has no playlist, or the same playlist, reload it
                boolean serviceNeedsReload = audioService != null
                        && (audioPlaylist == null || audioPlaylist.isSameAs(playlist));
                // The modes are read before the loaded list replaces the field, so getRepeatMode
                // and getShuffleMode can still fall back to the old list. The stored preferences
                // override whatever modes the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio609065_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back. Expanded lists are not saved here
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    // serviceNeedsReload can only be true if audioService was not null when it was
                    // computed.
                    if (serviceNeedsReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlaying();
                    // A paused track of this playlist gets its blinking time back, since
                    // updateNowPlaying never starts the blink.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist audioPlaylist = (audioService != null) ?
                        audioService.getPlaylist() : null;
                // If the service has no playlist, or the same playlist, reload it
                boolean serviceNeedsReload = audioService != null
                        && (audioPlaylist == null || audioPlaylist.isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio609065_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceNeedsReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on. valueOf throws IllegalArgumentException if the
                // status name matches no PlaylistStatus constant.
                String statusName = intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.quatalor.shariah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the player bar. Every broadcast is ignored
     * unless the service is playing this activity's playlist, so broadcasts about another playlist
     * leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.quatalor.shariah.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.quatalor.shariah.extra.STATE");
                intent.getIntExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. A missing extra makes
                // valueOf throw NullPointerException, and an unknown name throws
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets position and buttons, ends the blink and blanks the title.
                    // The title is kept only if none was set or it already shows the no_track
                    // placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        boolean textEmpty;
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        textEmpty = statusText == null
                                || statusText.equals(getString(R.string.no_track));
                        if (!textEmpty) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new title, so the bar
                    // reacts before playback actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the time blink; the bar keeps its
                    // last position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.quatalor.shariah.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop cleared it and until updateNowPlaying finds it
                // again; position updates are dropped during that time.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.quatalor.shariah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String timeLabel = TimeFormatter.format(pos);
                    setCurrentTime(timeLabel);
                }
            } else if ("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.quatalor.shariah.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text is
                // blanked while the service is stopped and statusText is neither null nor the
                // placeholder. For example, after the Stopped case sets the title to an empty
                // string, statusText is empty, so later text is blanked too until the state
                // changes.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("net.quatalor.shariah.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.quatalor.shariah.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String text = intent.getStringExtra("net.quatalor.shariah.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609065_activity_title);

        // The controls are inflated from a ViewStub. View.NO_ID leaves the inflated root with the
        // id from its own layout. The buttons below are then looked up and wired to onClick.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorUtils.getDefaultColor(this);
        }
        boolean gettingTrackInfo = false;
        // Keys match those written in onSaveInstanceState. A saved pendingItem marks a fetch that
        // was running, which makes gettingTrackInfo true.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. The track is played later, once both a playlist and a service
            // exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        if (!Audio609065_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609065_track_types, R.array.Audio609065_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // While track info is shown or being fetched, the max age is 0; otherwise it is
                // 86400000 ms. For example, a recreated activity with the info dialog open loads
                // with 0.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot expand is built in place from the files, titles,
                // descriptions and types arrays, with the stored modes, and shown immediately
                // without a round trip to the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio609065/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio609065_track_files,
                        R.array.Audio609065_track_titles, R.array.Audio609065_track_descriptions,
                        R.array.Audio609065_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // With saved state, the flags restored above are kept; only a fresh launch computes
            // them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio609065_track_types, R.array.Audio609065_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio609065_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout here, and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the colors from the toolbar theme.
        // onToolbarSwatchReady can apply them again later.
        applyColorTheme(-1);
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time, and scrolls to the
     * saved row. With a service bound, it then handles a pending autoplay. The track plays only if
     * the service is stopped, or is paused on another playlist, so a paused track of this playlist
     * is not restarted. autoPlayTrack is cleared either way; refreshPending is cleared only when
     * one of the two branches ran.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio609065));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean autoplayCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !autoplayCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean autoplayCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !autoplayCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Without a menu item yet, progressPending records the request, and onCreateOptionsMenu starts
     * the animation once the refresh item exists. With an item, its action view is expanded at
     * once.
     */
    private void startRefreshAnimation() {
        boolean retainingRefresh = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            retainingRefresh = false;
        } else {
            retainingRefresh = true;
        }
        progressPending = retainingRefresh;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * True only when both a service and a playlist exist and the service holds the same playlist
     * by isSameAs. Most player bar updates depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        } else {
            return playlist.isSameAs(audioService.getPlaylist());
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent nextIntent = null;
        switch (item.getGroupId()) {
            case RINGTONE_CONTEXT_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    // Without write-settings access, the request is parked and the settings screen
                    // is offered; the flow resumes in onActivityResult.
                    if (!canWriteSettings()) {
                        requestWriteSettings(SET_RINGTONE_REQUEST_CODE, index);
                    } else {
                        setRingtoneWithPermission(SET_RINGTONE_REQUEST_CODE, index);
                    }
                }
                break;
            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(SET_NOTIFICATION_SOUND_REQUEST_CODE, index);
                    } else {
                        setRingtoneWithPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, index);
                    }
                }
                break;
            case ALARM_SOUND_CONTEXT_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(SET_ALARM_SOUND_REQUEST_CODE, index);
                    } else {
                        setRingtoneWithPermission(SET_ALARM_SOUND_REQUEST_CODE, index);
                    }
                }
                break;
            case SHARE_CONTEXT_MENU_GROUP:
                if (shareMenuEnabled) {
                    // Share text comes from buildTrackLabel. An empty label falls back to the
                    // listening_to text with the app label.
                    int messageId = 0;
                    if (this.playlist != null) {
                        AudioItem listItem = this.playlist.getItem(index);
                        if (listItem != null) {
                            String label = buildTrackLabel(listItem);
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to,
                                        ColorUtils.getAppLabel(Audio609065.this, themeColor));
                            }
                            nextIntent = new Intent(Intent.ACTION_SEND);
                            nextIntent.setType("text/plain");
                            nextIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (nextIntent != null) {
                        startActivity(nextIntent);
                    }
                }
                break;
            case SHOW_INFO_CONTEXT_MENU_GROUP:
                if (this.playlist != null) {
                    AudioItem pendingItem = this.playlist.getItem(index);
                    if (pendingItem != null) {
                        // Showing the progress dialog is what starts the fetch, because
                        // onPrepareDialog reads this pendingItem.
                        this.pendingItem = pendingItem;
                        //noinspection deprecation
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case AUTOPLAY_CONTEXT_MENU_GROUP:
                if (this.playlist != null) {
                    AudioItem listItem = this.playlist.getItem(index);
                    if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
                        // Downloads the track and asks for it to be played when the download is
                        // done. The play intent carries the index, playlist id, manager prefix,
                        // title and a PendingIntent that loads the playlist file. Fresh request
                        // codes from IdGenerator keep these PendingIntents apart, because
                        // PendingIntents whose intents differ only in extras would otherwise
                        // match.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String trackName = listItem.title;

                        // Plays the track once the download has finished.
                        Intent playIntent = new Intent("net.quatalor.shariah.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609065_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("net.quatalor.shariah.extra.TITLE", trackName);
                        }

                        Intent loadIntent = Audio609065_PlaylistManager.createLoadIntent(this,
                                "Audio609065_playlist.json");
                        playIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service queues the download directly. Otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // autoplay PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(
                                        listItem.uri, false, true, autoPlayIntent);
                            } else {
                                nextIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                nextIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", listItem.uri);
                                nextIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", true);
                                nextIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(nextIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio609065");
                        }
                    }
                }
                break;
            case CACHE_CONTEXT_MENU_GROUP:
                if (this.playlist != null) {
                    AudioItem listItem = this.playlist.getItem(index);
                    if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
                        // Same choice as the autoplay case, but without autoplay.
                        if (this.audioCacheService == null) {
                            nextIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            nextIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", listItem.uri);
                            nextIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", false);
                            startService(nextIntent);
                        } else {
                            this.audioCacheService.downloadFile(listItem.uri);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem currentItem = this.playlist.getItem(index);
                    if (currentItem != null) {
                        this.audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            case PLAY_CONTEXT_MENU_GROUP:
            case RESUME_CONTEXT_MENU_GROUP:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609065");
                break;
            case PAUSE_CONTEXT_MENU_GROUP:
                // Pause and stop act only on the track the service is currently on in this same
                // playlist. The resume position is reset first.
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    nextIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(nextIntent);
                }
                break;
            case STOP_CONTEXT_MENU_GROUP:
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    nextIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(nextIntent);
                }
                break;
            case CLEAR_RESUME_CONTEXT_MENU_GROUP:
                boolean needRefresh = false;
                if (this.audioService != null
                        && this.playlist != null) {

                    // For the current track, the service also seeks to 0. For any other track only
                    // the cache entry is changed, which needs the bound cache service. The list is
                    // redrawn when something changed.
                    boolean thisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index);
                    if (thisPlaylist) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUriAt(index), 0);
                        }
                        needRefresh = true;
                    } else {
                        // still need to clear resume point for item, if it exists.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUriAt(index), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_CONTEXT_MENU_GROUP:
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(index);
                    if (currentItem != null) {
                        // Deleting uses the bound cache service when there is one, and otherwise
                        // starts it with a DELETE intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteDownload(currentItem.uri);
                        } else {
                            nextIntent = new Intent(
                                    "net.quatalor.shariah.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            nextIntent.putExtra(
                                    "net.quatalor.shariah.extra.FROM_URI", currentItem.uri);
                            startService(nextIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The title is followed by the non-empty parts among album, artist and year in
     * brackets, and by the uri for URL items. For example, title "T", album "A" and artist
     * "R" give "T (A, R)", and title "T" with artist "R" and year "Y" gives "T (R, Y)". An empty
     * title gives just the uri, or an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String titleStr = item.title;
            if (titleStr == null || titleStr.length() <= 0) {
                String urlStr = item.uri;
                if (urlStr != null && urlStr.length() > 0) {
                    label = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Year alone gives "T (Y)", and album with year gives "T (A, Y)". For URL items
                // the uri follows after a space; for example, uri u gives "T (A) u".
                if (hasAlbum || hasArtist || hasYear) {
                    titleStr += " (";
                    if (hasAlbum) {
                        titleStr += album;
                        if (hasArtist) {
                            titleStr = titleStr + ", " + artist;
                        }
                        if (hasYear) {
                            titleStr = titleStr + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            titleStr = titleStr + artist;
                            if (hasYear) {
                                titleStr = titleStr + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                titleStr = titleStr + year;
                            }
                        }
                    }
                    titleStr = titleStr + ")";
                }
                if (item.isUrl()) {
                    if (titleStr.length() > 0) {
                        titleStr += " ";
                    }
                    titleStr += item.uri;
                }
                label = titleStr;
            }
        }
        return getString(R.string.listening_to, label);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Parks the request, then asks the user. OK opens the system's write-settings screen for this
     * package, and the answer returns to onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
     * Cancel, back or an outside tap drop the parked request.
     */
    private void requestWriteSettings(final int reqCode, final int index) {
        pendingRequestCode = reqCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.quatalor.shariah"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Before that there is no runtime
     * write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Moves the playlist's current index first. Then, if the adapter has an item at that index and
     * a service is bound, it hands the playlist to the service and sends a play intent for that
     * index. The title view is cleared so the next title update finds it again. If the binding is
     * gone, the same intent rebinds; otherwise the bar is refreshed now. Without a service, only
     * the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null) {
            // Item is null, do nothing:
        } else if (audioService == null) {
        } else {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless the dialog is meant to be open and its view exists.
                // Each optional row, made of heading, divider and text, is shown only when its
                // value is non-empty. An empty title shows the no-title text instead.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                } else {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position of the description.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted to the scroll view so it runs later on the main thread,
                                // after the new description text has been set.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        // Without a pending item, the error runnable is posted instead of starting
                        // a fetch.
                        handler.post(new Audio609065_TrackInfoErrorRunnable(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // If the page is the same as the last bad one, don't request it again.
                    if (isDifferentFromLastFailed(item.uri)) {
                        // Live streams are looked up by uri with the stream info task, and its
                        // callback receives the item.
                        pendingItem = item;
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(new Audio609065_TrackInfoFetchCallback(this, item));
                        pendingTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    } else {
                        // A stream that failed before shows the dialog with empty station info, so
                        // only its title and description appear.
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // The callback, called on the main thread, swaps the progress dialog for the
                    // info dialog. Artist, album and year become empty strings when no tags could
                    // be read.
                    DetailsCallback callback = new Audio609065_TrackDetailsCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            // Asset tracks are opened relative to the playlist folder when one is
                            // set; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            // If openFd fails, the pending state is cleared and the progress
                            // dialog gives way to the item's own title and description.
                            String assetPath = item.uri;
                            String rootFolder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                            if (rootFolder != null && !"".equals(rootFolder)) {
                                assetPath = rootFolder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio609065_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other non-asset tracks are read from their uri by the file task, with
                        // the same details callback.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the reloaded list returns to the same row
                // through restoreScrollPosition.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio609065");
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
                // The share text is the service's now-playing text when it has a track, plus the
                // uri for URL items. Otherwise it is the playlist's current item through
                // buildTrackLabel. An empty result falls back to listening_to with the app label.
                // The service branch applies even when the service plays another playlist.
                String label = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() == -1) {
                            // label is unchanged (i.e. "")
                        } else {
                            label = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to,
                            ColorUtils.getAppLabel(Audio609065.this, themeColor));
                }
                Intent nextIntent = new Intent(Intent.ACTION_SEND);
                nextIntent.setType("text/plain");
                nextIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(nextIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio609065_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.quatalor.shariah.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        startService(new Intent("net.quatalor.shariah.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.quatalor.shariah.broadcast.STATE_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.POSITION_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.TRACK_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.quatalor.shariah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.quatalor.shariah.Audio609065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The blink starts again when the audio service connects on the next start.
        stopBlinking();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio609065_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a bind was requested matches the earlier bindService call. Both
        // flags are reset so that onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled, so onStart registers fresh ones; no broadcasts
        // reach this screen between onStop and onStart.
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

        // View fields are cleared so that later lookups find the views again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays, save it to the JSON file
     * afterwards, and broadcast PLAYLIST_EXPANDED or an error. First an empty playlist with this
     * screen's name, load mode and stored modes is put in the shared slot. The refresh animation
     * runs until the answer arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.quatalor.shariah.Audio609065.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609065_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio609065/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio609065_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609065_track_files);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609065_track_titles);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609065_track_descriptions);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609065_track_types);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609065_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Returns "audio_event": "Audio" lower-cased, followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and both
         * services from the worker thread.
         */
        Audio609065 activity;

        /**
         * Returns whether any cache entry changed. With the audio service, it repairs downloaded
         * flags, starts queued downloads, marks stale playing items STOPPED, and sets the current
         * track's state from the service. Without the service, only the downloaded flags are
         * repaired. isCancelled is checked on every pass, so a cancel from onStop or from a
         * reconnect ends the loop early.
         */
        @Override
        protected final Boolean doInBackground(final Object... args) {
            boolean itemChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // audio service available
                    boolean fromAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty is used as the
                    // current item, so no item of this list counts as current.
                    AudioItem currentItem = fromAudioService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            if (ci.downloaded) {
                                // The cached flag is cleared when the file is missing or storage is
                                // unavailable. A DOWNLOADED item without the flag gets the flag
                                // when the file exists and storage is available, and is reset to
                                // NONE otherwise.
                                if (!(storageAvailable && activity.cacheFileExists(ci.fileName))) {
                                    // cached file is missing
                                    activity.audioCacheService.setItemFlag(url, false);
                                    itemChanged = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(ci.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // Queued items are downloaded only when allowed. An item still marked
                            // playing or streaming that is not the service's current track is
                            // marked STOPPED.
                            if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                // item is queued
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!fromAudioService || !isCurrent)) {
                                // item is no longer playing
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }
                        // The current track mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other service state, such as
                        // stopped, the loop moves on without marking a change.
                        if (fromAudioService && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            itemChanged = true;
                        }
                    }
                } else {
                    // no audio service
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            // Without the service, the same flag repair runs. A downloaded entry
                            // whose file is present is skipped, and one whose file is missing
                            // loses its flag. A DOWNLOADED entry without the flag gains it or
                            // drops to NONE. Any repair marks a change.
                            if (ci.downloaded) {
                                if (storageAvailable && activity.cacheFileExists(ci.fileName)) {
                                    continue;
                                }
                                // cached file is missing
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cacheFileExists(ci.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            itemChanged = true;
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean itemChanged) {
            // The list is redrawn only when something changed and the task was not cancelled in
            // the meantime.
            if (!isCancelled() && itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int index = (playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);
                    intent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609065");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the list's current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
     * A missing TelephonyManager counts as telephony, so only a known PHONE_TYPE_NONE hides the
     * ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the SET_*_REQUEST_CODE values used in requestPermissions.
        // pendingTrackIndex is the track position stored before the prompt. The pending pair is
        // cleared afterwards whether or not the permission was granted, and also for codes handed
        // to super.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                // An empty grantResults array, which the system delivers when the prompt is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

}
