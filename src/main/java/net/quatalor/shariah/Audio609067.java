/*
 * Runs a playlist screen for audio tracks: a RecyclerView of rows plus a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar). The control bar drives a bound AudioService through
 * start intents that carry action strings and a track index. The activity's playlist field is the
 * shared state: it is built from resource arrays, or loaded, expanded and saved as JSON by
 * Audio609067_PlaylistManager, whose answers come back as local broadcasts to
 * PlaylistManagerReceiver, and it is reconciled with the service's own playlist whenever either
 * side changes. onStart binds the audio and cache services and registers three receivers; onStop
 * undoes all of that and saves an expandable playlist, so every service call is guarded for the
 * unbound case. Row context menus lead either to a set-as-sound path (write-settings screen, then
 * storage permission, then SetRingtoneService) or to a track info path (progress dialog 3, a
 * background fetch task, then postTrackInfo showing dialog 2).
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
 * The activity is its own listener for control bar clicks and for the two adapter callbacks:
 * onTrackSelected for a row tap and onCreateTrackContextMenu for a long press, whose menu items
 * come back through onContextItemSelected.
 */
public class Audio609067 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.AudioItemClickListener, TrackListAdapter.AudioItemContextMenuListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the colour as unset; onCreate replaces it with ColorUtils.getDefaultColor, and it
     * is passed to ColorUtils.getAppLabel when share text falls back to the app label.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex this remembers which sound type (1 ringtone, 2 notification
     * sound, 3 alarm sound) and which row a set-as-sound request is for while a permission dialog
     * or the system settings screen is open. Both are -1 when nothing is pending and are reset to
     * -1 after every grant, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle. It outlives the cached title view, is saved in the
     * instance state, and is compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and its text is replaced on each later showToast call, so
     * successive messages reuse a single toast object.
     */
    private Toast toast = null;
    /**
     * Accent and tint both start at this colour until applyTheme replaces them. The accent colours
     * the main controls and an active shuffle or repeat indicator; the tint colours the indicators
     * while their mode is off.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is set only by the connection callback, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, so a bind still in flight is
     * not repeated. onStop unbinds when either is true, so a bind whose callback has not arrived
     * yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries; each is checked once when the menu is built and
     * again when its item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True only between cacheConnection's connect callback and onStop or a disconnect; onStop
     * unbinds the cache service only while it is true.
     */
    private boolean cacheBound;
    /**
     * Flipped by blinkerTask on every tick, so the current time alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * builds the activity, the main thread. Runnables posted to it by the track info code
     * therefore touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState captures it
     * while the dialog is showing, onPrepareDialog restores it with a posted scrollTo, and
     * postTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the five sections of dialog 2. showTrackInfo fills them, the
     * instance state saves and restores them so the dialog can be rebuilt after recreation, and
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showDialog(3);
     * postTrackInfo, the progress dialog's cancel and onDestroy clear it. It is saved as a
     * parcelable, so after recreation onPrepareDialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running track info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value written on one thread is visible to reads on another.
     * isDifferentFromLastFailed compares stream uris with it to decide whether a live stream's
     * info is fetched, and it is carried across recreation in the instance state.
     */
    volatile String lastFailedUrl;
    /**
     * True while dialog 2 is meant to be on screen. onPrepareDialog fills the dialog only when it
     * is set; the dialog's OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Taken from the binder in audioConnection. It is null before the first connection and after
     * onDestroy, which is why each control checks it before building an intent.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only when the refresh action is shown. Its action view is expanded as the refresh
     * progress indicator and collapsed when an expand finishes or fails.
     */
    private MenuItem refreshMenuItem;
    /**
     * Inflated once when dialog 2 is first created, then reused by onPrepareDialog and
     * onSaveInstanceState to find the section views.
     */
    private View trackInfoView;
    /**
     * Local broadcast manager for the three receivers below. Each receiver is created and
     * registered in onStart only while its field is null, and unregistered and nulled in onStop,
     * so a start without a matching stop does not register it twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Result of Playlist.isExpandable for the resource arrays. When true, the playlist goes
     * through the playlist manager (load, expand, save) and the refresh action is offered; when
     * false, onCreate builds the playlist straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or track list refresh with a bound service starts
     * track 0. Both places clear it afterwards, and onCreate starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once by onServiceConnected or refreshTrackList, whichever runs with both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when a non-configuration instance is retained for recreation, and cleared again by the
     * next onPause.
     */
    private boolean retainingInstance;
    /**
     * At most one sync task is kept: each new cache-service connection cancels the previous task
     * before starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * starts the progress once the refresh item is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. After a service connection it may be the very object the
     * service holds, so changes to its index or modes are then shared with the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession serviceHandle;
    /**
     * Cached views, each looked up with findViewById on first use. seekBar and trackTitleView are
     * set to null in onStop, and trackTitleView also in playTrack, so the next use looks them up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and the time text, and reposts itself only while the service is still playing, so the
     * loop ends on its own after a pause or stop; refreshPlaybackUi starts it again. A position of
     * -1 sets the bar to -1 and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == audioService) {
                return;
            }
            if (null != seekBar) {
                int pos = audioService.getCurrentPosition();
                if (-1 != pos) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Builds the share line for a row: the title, then the non-empty ones of album, artist and
     * year in brackets, then the uri for URL items, all wrapped in the listening_to string. For
     * title "Intro", album "", artist "Band" and year "" the text is "Intro (Band)"; with album
     * "Live" it becomes "Intro (Live, Band)". With no title the uri alone is used, and a null item
     * leaves the argument empty.
     */
    private String buildTrackText(AudioItem item) {
        String track = "";
        if (null != item) {
            String name = item.title;
            if (null != name && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean addAlbum = null != album && album.length() > 0;
                boolean addArtist = null != artist && artist.length() > 0;
                boolean addYear = null != year && year.length() > 0;
                // Brackets are added only when at least one part is present, so "Intro" with no
                // album, artist or year stays "Intro" rather than "Intro ()".
                if (addAlbum || addArtist || addYear) {
                    name += " (";
                    if (addAlbum) {
                        name += album;
                        if (addArtist) {
                            name += ", " + artist;
                        }
                        if (addYear) {
                            name += ", " + year;
                        }
                    }
                    else {
                        if (addArtist) {
                            name += artist;
                            if (addYear) {
                                name += ", " + year;
                            }
                        }
                        else {
                            if (addYear) {
                                name += year;
                            }
                        }
                    }
                    name += ")";
                }
                // For URL items the uri follows after a space; for uri "u" the text becomes "Intro
                // (Band) u".
                if (item.isUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                track = name;
            }
            else {
                String file = item.uri;
                if (null != file && file.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }
    /**
     * Second step of the set-as-sound flow, reached once writing system settings is allowed. The
     * request code also serves as the permission request code, so onRequestPermissionsResult can
     * map 1, 2 and 3 back to ringtone, notification and alarm. With the storage permission already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void requestSoundPermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first. OK
            // requests the permission with the stored code; Cancel or dismissing clears the
            // pending request, so a later result does not act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio609067.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    }
                                    break;

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                } // switch
                            } // onClick
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } // shouldShow
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            } // !shouldShow
        } // !granted
        else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other code sets nothing.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

                default: {
                }
                break;
            } // switch
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } // granted
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
     * may be. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the playlist,
     * and PLAYLIST_NOT_LOADED starts an expand instead. onCreate passes one day, or 0 while a
     * track info dialog is being restored; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.quatalor.shariah.Audio609067.PlaylistManager.action.LOAD", null, this, Audio609067_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609067_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing with back or an outside touch goes to the cancel listener instead, so callers
     * must clear their pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Fills the trackInfo fields that onPrepareDialog shows in dialog 2. Stream info counts only
     * when it is non-null and not the very ShoutcastInfo.empty() instance, since the comparison is
     * by reference. In that case the current song is appended to the title, and the stream section
     * gets five lines: online or offline status, current and unique listeners, peak listeners,
     * maximum listeners and bitrate. Artist, album and year are always blank here, so those
     * sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        if ((null != info) && (info != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // With item title "Radio" and song title "Tune", the title becomes "Radio", an empty
            // line, then "Tune"; an empty song title leaves just "Radio".
            this.trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
            this.trackInfoArtist = "";

            this.trackInfoAlbum = "";

            this.trackInfoYear = "";

            this.trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);

            this.trackInfoDescription = item.description;
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
            this.trackInfoShoutcast = "";
            this.trackInfoDescription = item.description;
        }
    }
    /**
     * Delivery point for a finished fetch. The task and pending item are cleared first, so a later
     * cancel or instance save no longer refers to them. The dialog work is posted to the
     * main-thread handler, where the progress dialog 3 is removed, the fields are filled, the
     * scroll is reset and dialog 2 is shown.
     */
    void postTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (null != handler) {
            handler.post(

                    new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastFailed(item.uri);
                } // run
            });
        }
    }
    /**
     * The SHUFFLE case only recolours the icon to the accent; the other cases also reset the
     * drawable to the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    shuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
            } // switch
        }
    }
    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * indicator icon and the "PLAYLIST_MODE" preference, then shows the message if one is given.
     * The options menu passes null, so no toast appears there, while the indicator button passes a
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (null != this.playlist) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (null != this.audioService) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled again only when hasSameOrder says its order differs
            // from the freshly shuffled local one; a playlist that already matches is left as it
            // is.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean execute = true;
                if (null != this.playlist) {
                    execute = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (execute) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences sp = getPlayerPreferences();
        if (null != sp) {
            android.content.SharedPreferences.Editor prefsEditor = sp.edit();
            if (null != prefsEditor) {
                // Stored by enum name and read back by savedShuffleMode with valueOf, so the
                // stored string must stay the name of a ShuffleMode constant.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in
     * the accent, and ALL_TRACKS shows the plain icon in the accent; any other value falls back to
     * the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
            } // switch
        }
    }
    /**
     * Same fan-out as setShuffleMode, for repeat: the service, the local playlist, the indicator
     * and the "REPEAT_MODE" preference, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != this.playlist) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences sp = getPlayerPreferences();
        if (null != sp) {
            android.content.SharedPreferences.Editor prefsEditor = sp.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * Shows exactly one of the two buttons. Pause appears only when the player runs and the
     * service's playlist is this activity's, so playback started from another playlist still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playerRunning) {
        boolean isPlaying = playerRunning && isPlayingThisPlaylist();
        if (null == this.playButton) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != this.playButton) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != this.pauseButton) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Returns true for any non-null uri that differs from lastFailedUrl. While lastFailedUrl is null,
     * every non-null uri counts as new, and a null uri never does.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return (null != url) && !url.equals(this.lastFailedUrl);
    }
    /**
     * Null or empty messages are dropped without showing anything.
     */
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
            if (null == this.toast) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != this.toast) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    /**
     * First step of the set-as-sound flow when system settings may not be written. After
     * confirmation, the write-settings screen for this package opens with request code 50.
     * onActivityResult then re-checks the permission and continues with
     * requestSoundPermissionAndSet, using the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.quatalor.shariah"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        } // switch
                    } // onClick
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    private void setTotalTimeText(String text) {
        if (null == this.totalTimeView) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != this.totalTimeView) {
            this.totalTimeView.setText(text);
        }
    }
    /**
     * Works out the two control colours and paints the bar. A swatch colour of -1 means none: the
     * accent then becomes the contrast colour of the toolbar theme's primary colour, and stays
     * unchanged when that theme attribute resolves to 0. The tint is ThemeUtils' secondary colour
     * for the toolbar colour and the accent, or the accent itself without a toolbar theme.
     * onCreate calls it with -1, and onToolbarSwatchReady calls it with the swatch's accent.
     */
    private void applyTheme(int swatchAccentColor) {
        if (swatchAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                int toolbarColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                this.accentColor = ThemeUtils.getContrastColor(toolbarColor);
            }
        }
        else {
            this.accentColor = swatchAccentColor;
        }
        this.tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            int toolbarColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            this.tintColor = ThemeUtils.getSecondaryColor(toolbarColor, accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (null != playIcon) {
            playIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (null != pauseIcon) {
            pauseIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (null != title) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (null != time) {
            time.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (null != prevIcon) {
            prevIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (null != nextIcon) {
            nextIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive tint here; updateShuffleIcon and updateRepeatIcon switch
        // them to the accent when a mode is active.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIcon) {
            shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIcon) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (null != timeTotal) {
            timeTotal.setTextColor(accentColor);
        }
    }
    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in this order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and for ringtones a phone radio; each failure shows a long toast.
        // Only when all pass does SetRingtoneService receive the item, the playlist's audio folder
        // and the type, and its result broadcasts go to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (null != this.playlist) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types and throws
                        // IllegalArgumentException for any other value, so ringtoneType must be
                        // one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!this.hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        setRingtone.putExtra("net.quatalor.shariah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtone);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } // else
            } // playlist != null
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // playlist == null
        } // mounted
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } // !mounted
    } // setAsSound
    private void setCurrentTimeText(String text) {
        if (null == this.currentTimeView) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != this.currentTimeView) {
            this.currentTimeView.setText(text);
        }
    } // setCurrentTimeText
    /**
     * Runs when the AudioService bind completes. serviceReference.get() may yield null, which the
     * checks that follow allow for.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The bar is refreshed first so it reflects the service's state, and a service paused
            // on this playlist restarts the time blink that onStop stopped.
            Audio609067.this.refreshPlaybackUi();
            if ((null != audioService) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (null != blinker) {
                        blinker.start();
                    }
                }
            }
            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's object and gives it to the adapter,
            // so both share index and state. If the service has none or an empty one, ours is
            // handed over. A non-empty service playlist for some other list is left alone.
            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null != servicePlaylist) && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    } // isPlayingThisPlaylist
                } // servicePlaylist not empty
                else {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play index wins over a pending refresh, and both flags are
                // cleared either way, so the launch request plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else {
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            } // Playlist and AudioService

            // Icons use the saved preferences first, so they match what the user last chose even
            // if the service's playlist carries other modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Starts the row at position on the service. The local current index moves even when nothing
     * can be played; the play request goes out only when the adapter has an item there and a
     * service exists. The playlist is given to the service first with start position 0 and auto
     * resume off, then the play action is sent through startService, so the service keeps running
     * after the activity unbinds.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (null != adapter) {
            item = adapter.getItem(position);
        }

        if ((null != item) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio609067.this, audioService.getClass());
            intent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", position);
            Audio609067.this.startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi look it up again, and because
            // its null-view check then holds, the service's now-playing text is written into it.
            Audio609067.this.trackTitleView = null;
            // Without a bound service the same intent is used for bindService, whose callback
            // refreshes the bar; otherwise the bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                Audio609067.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } // start and bind the service
            else {
                Audio609067.this.refreshPlaybackUi();
            } // update the ui
        } // have non-null audio item and audio service
    } // playTrack
    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat" file,
     * mergeAndDelete is called with the per-activity "Audio609067_cache.dat", and a fresh
     * CacheSyncTask is started after any earlier one is cancelled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio609067_cache.dat");
            if (null != cacheSyncTask) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio609067.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The disconnect callback clears cacheBound and serviceHandle; audioCacheService
            // itself is not reset here.
            cacheBound = false;
            serviceHandle = null;
        } // onServiceDisconnected
    };
    // Player state is copied from the service, and its current track is carried over to the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Three cases. A service with no playlist simply receives the new one. A service whose
        // playlist isIdentical to the activity's current one only has its state copied. Any other
        // service playlist is switched only when it isSameAs the new one; a service playing
        // something unrelated is returned from untouched.
        if ((null != this.audioService) && (null != newPlaylist)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it is not -1 and its item is still the
                    // service's current item. Otherwise the playing item is searched in the new
                    // list, first as an item and then by uri; a track found at index 5 of the new
                    // list gives 5. Nothing found, or nothing playing, gives -1, which
                    // isValidIndex rejects, so the new playlist keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.audioService.getCurrentItem();
                        if (null != nowPlaying) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, and the service is
                // then given it with start position 0.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    /**
     * Context menu actions arrive here with the action in the group id and the row in the item id.
     * A row id of -1 and unknown groups are passed to the superclass; every group handled here
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int group = item.getGroupId();
        int position = item.getItemId();
        if (-1 == position) {
            return super.onContextItemSelected(item);
        }

        switch(group) {
            // Sound groups 1 to 3 carry their group number as the request code through the whole
            // permission flow. Without the right to write system settings, the settings screen
            // comes first and the flow resumes in onActivityResult.
            case 1: {
                if (!this.ringtoneEnabled) {
                }
                else {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            break;

            case 2: {
                if (!this.notificationEnabled) {
                }
                else {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            break;

            case 3: {
                if (!this.alarmEnabled) {
                }
                else {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            break;

            // Share builds text for the chosen row with buildTrackText and sends it as plain text
            // through ACTION_SEND; a missing playlist or item shows a toast instead, and nothing
            // is sent.
            case 4: {
                if (!this.shareEnabled) {
                }
                else {
                    Intent share = null;
                    if (null != this.playlist) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (null != audioItem) {
                            String content = this.buildTrackText(audioItem);
                            // An empty built text is replaced by the app label as the thing being
                            // listened to.
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, ColorUtils.getAppLabel(this, this.themeColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, content);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != share) {
                        this.startActivity(share);
                    }
                }
            }
            break;

            // The item is stored before showDialog(3) because onPrepareDialog for the progress
            // dialog reads pendingItem to choose and start the fetch task.
            case 6: {
                if (null != this.playlist) {
                    AudioItem trackInfoItem = this.playlist.getItem(position);
                    if (null != trackInfoItem) {
                        this.pendingItem = trackInfoItem;
                        this.showDialog(3);
                    }
                }
            }
            break;

            // Download then play, only for cacheable items that are not live streams. A
            // PendingIntent telling AudioService to play this row carries the playlist id, the
            // manager's action prefix, the title and a nested PendingIntent that reloads the
            // playlist JSON. It is handed to the cache service as the autoplay intent: through
            // enqueueDownload when the service is bound, otherwise inside a DOWNLOAD start intent
            // with AUTOPLAY set.
            case 11: {
                if ((null != this.playlist)) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if ((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator id as request code, because
                        // the system returns an existing PendingIntent for an equal intent with
                        // the same request code, with its old extras.
                        int uniqueId = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent replyIntent = new Intent("net.quatalor.shariah.audio.action.PLAY", null, this, AudioService.class);
                        replyIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", position);
                        replyIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist) {
                            replyIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        replyIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_MANAGER_PREFIX", Audio609067_PlaylistManager.getActionPrefix());
                        if ((null != title) && !title.isEmpty()) {
                            replyIntent.putExtra("net.quatalor.shariah.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio609067_PlaylistManager.createLoadIntent(this, "Audio609067_playlist.json");
                        replyIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, uniqueId, replyIntent, 0);
                        if (null != autoplayIntent) {
                            if (null != this.audioCacheService) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent cacheStartIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheStartIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", audioItem.uri);
                                cacheStartIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", true);
                                cacheStartIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(cacheStartIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio609067");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    } // downloadable, not a live stream
                } // playlist
            }
            break;

            // Download only: a direct downloadFile call when the cache service is bound, otherwise
            // a DOWNLOAD start intent with AUTOPLAY false. Live streams and non-cacheable items
            // are skipped.
            case 12: {
                if ((null != this.playlist)) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if ((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        Intent cacheDownloadIntent = null;
                        if (null == this.audioCacheService) {
                            cacheDownloadIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", audioItem.uri);
                            cacheDownloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", false);
                            this.startService(cacheDownloadIntent);
                        }
                        else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: {
                if ((null != this.playlist) && (null != this.audioCacheService)) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (null != audioItem) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Delete works bound or unbound: a direct deleteDownload call, or a DELETE start
            // intent carrying the uri.
            case 19: {
                if ((null != this.playlist)) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (null != audioItem) {
                        if (null == this.audioCacheService) {
                            Intent cacheDeleteIntent = new Intent("net.quatalor.shariah.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", audioItem.uri);
                            this.startService(cacheDeleteIntent);
                        }
                        else {
                            this.audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the row and log the play event.
            case 14:
            case 15: {
                this.playTrack(position);
                getEventAction();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609067");
            }
            break;

            // Pause, and stop in the next group, act only when the service holds this playlist and
            // the row is its current track, so the menu of another row cannot pause the track that
            // is playing.
            case 16: {
                if ((null != this.audioService)) {
                    boolean execute = null != this.playlist;
                    if (execute) {
                        execute = this.playlist.isSameAs(this.audioService.getPlaylist());
                    }
                    if (execute) {
                        execute = this.playlist.isCurrentIndex(position);
                    }
                    if (execute) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
            }
            break;

            case 17: {
                if ((null != this.audioService)) {
                    boolean execute = null != this.playlist;
                    if (execute) {
                        execute = this.playlist.isSameAs(this.audioService.getPlaylist());
                    }
                    if (execute) {
                        execute = this.playlist.isCurrentIndex(position);
                    }
                    if (execute) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } // execute
                }
            }
            break;

            case 18: {
                if ((null != this.audioService) && (null != this.playlist)) {
                    boolean execute = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (execute) {
                        execute = this.playlist.isCurrentIndex(position);
                    }
                    // On the playing row, the service also seeks to 0. On any row, the saved
                    // position for the uri is set to 0 when the cache service is bound. needsRedraw
                    // marks that the list needs redrawing.
                    boolean needsRedraw = false;
                    if (execute) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (null != this.audioCacheService) {
                            this.audioCacheService.setItemSize(this.playlist.getUriAt(position), 0);
                        }
                        needsRedraw = true;
                    }
                    else {
                        if (null != this.audioCacheService) {
                            this.audioCacheService.setItemSize(this.playlist.getUriAt(position), 0);
                            needsRedraw = true;
                        }
                    }
                    if (needsRedraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    /**
     * Each run flips the current time's visibility; runs are skipped until the time view has been
     * looked up, and stopBlinking leaves the view visible.
     */
    private final Runnable blinkerTask = new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };
    private BlinkController blinker = new BlinkController(blinkerTask);
    /**
     * Records the text in statusText even when the view cannot be found, so the title survives for
     * instance saving and for later checks against no_track.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (null == this.trackTitleView) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != this.trackTitleView) {
            this.trackTitleView.setText(trackTitle);
        }
    }
    /**
     * Starts a rebuild of the playlist from the resource arrays. The manager first receives a
     * playlist built with this name, the current modes and this owner, then the EXPAND intent
     * names the four resource arrays and asks for saving afterwards. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.quatalor.shariah.Audio609067.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio609067_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio609067/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio609067_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609067_track_files);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609067_track_titles);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609067_track_descriptions);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609067_track_types);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609067_playlist.json");
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshProgress();
    }
    /**
     * Pushes the current playlist into the list, creating the adapter on first use, and restores
     * the saved scroll. With a bound service it also consumes one pending start: the auto-play
     * index, or failing that a pending refresh that plays track 0. Either starts only if the
     * service is stopped, or paused on another playlist, so playback already running is not
     * interrupted. Without a service the flags stay for onServiceConnected.
     */
    private void refreshTrackList() {
        if (null == recyclerView) return;
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio609067));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();

        if (null != this.playlist) {
            if (null != this.audioService) {
                if (autoPlayTrack >= 0) {
                    boolean hasNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !hasNowPlaying)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else {
                    if (!pendingRefresh) {
                        return;
                    }
                    boolean hasNowPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !hasNowPlaying)) {
                        playTrack(0);
                    }
                }

                pendingRefresh = false;
            }
        }
    }
    /**
     * Shuffle and repeat modes live in this named preferences file; the scroll position and player
     * state use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.quatalor.shariah.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The saved preference comes first. Because savedRepeatMode falls back to OFF when the key is
     * missing, the playlist and service fallbacks are reached only if getSharedPreferences
     * returned null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = this.savedRepeatMode();
        if (null == repeatMode) {
            if (null != this.playlist) {
                repeatMode = this.playlist.repeatMode;
            }
            else {
                if (null != this.audioService) {
                    repeatMode = this.audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }
    /**
     * Same order for shuffle: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.savedShuffleMode();
        if (null == shuffleMode) {
            if (null != this.playlist) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else {
                if (null != this.audioService) {
                    shuffleMode = this.audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
    /**
     * The stored text goes through RepeatMode.valueOf, so a value that is not a constant name
     * throws IllegalArgumentException; a missing key yields OFF.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPlayerPreferences();
        if (null != sp) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }
    /**
     * As for repeat: a missing key yields SEQUENTIAL, and any stored text must be a ShuffleMode
     * constant name for valueOf to accept it.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPlayerPreferences();
        if (null != sp) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    /**
     * Scrolls to the first row that was fully visible when saveScrollPosition last ran, or to row
     * 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
        if (null != sp) {
            int firstVisible = sp.getInt("listIndex", 0);
            if (null != this.layoutManager) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }
    }
    /**
     * Saves the first fully visible row under "listIndex", storing 0 when the layout manager
     * reports -1 because no row is fully visible, plus the playlist's player state and current
     * index. Runs on every onPause and before a refresh, and does nothing before the layout
     * manager exists.
     */
    private void saveScrollPosition() {
        if (null != this.layoutManager) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == listIndex) listIndex = 0;
            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (null != sp) {
                android.content.SharedPreferences.Editor prefsEditor = sp.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * True only when both the service and the playlist exist and the service's playlist isSameAs
     * this one. Most controls use it to decide between telling the service and changing only the
     * local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean matching = false;
        if ((null != audioService) && (null != playlist)) {
            matching = playlist.isSameAs(audioService.getPlaylist());
        }
        return matching;
    }
    /**
     * Below VERSION_CODES.M the answer is always true; from that level on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * PHONE_TYPE_NONE means no radio. Without a TelephonyManager the device is assumed to have one.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhone = true;
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != phone) {
            hasPhone = (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }
    /**
     * External storage must be mounted before any track can be set as a sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expands the refresh item's action view as the busy indicator. When the options menu has not
     * been built yet, the request is kept in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean delayed = true;
        if (null != this.refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            delayed = false;
        }
        this.startProgressWhenReady = delayed;
    }
    /**
     * Collapses the indicator if the item exists and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (null != this.refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    /**
     * Rebuilds the control bar from the service. The seek bar is looked up on every call because
     * onStop drops it. When the service plays this playlist, the bar is enabled and set from its
     * duration and position, the title is refreshed and the progress loop starts if playing;
     * otherwise everything resets to "0:00", the no_track title, the play button and a steady time
     * display.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != this.seekBar) {
            if ((null != this.audioService) && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title view was not
                    // cached, no text was set, or the title reads no_track, so a message set by
                    // the receiver is not overwritten on every refresh.
                    if ((null == trackTitleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))){
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int currentPos = audioService.getCurrentPosition();
                    String posText = "0:00";
                    // -1 from the service means no position: the bar then sits at 0 and the time
                    // reads "0:00". A duration of -1 below likewise shows "0:00".
                    if (-1 != currentPos) {
                        seekBar.setProgress(currentPos);
                        posText = TimeFormatter.format(currentPos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(posText);

                    int total = audioService.getDuration();
                    String totalText = "0:00";
                    if (-1 != total) {
                        totalText = TimeFormatter.format(total);
                    }
                    setTotalTimeText(totalText);

                    // The first poll is scheduled one second later; progressUpdater keeps
                    // rescheduling itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user are acted on; progress set by code arrives with
                        // fromUser false and is ignored. The service seeks only while it plays
                        // this playlist, but the time text follows the thumb in every case.
                        if ((!fromUser) || (null == audioService)) {
                            return;
                        }
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }); // setOnSeekBarChangeListener
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                // The list is redrawn so its rows follow the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent,
     * which names the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.quatalor.shariah.Audio609067.PlaylistManager.action.SAVE", null, this, Audio609067_PlaylistManager.class);
        intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609067_playlist.json");
        Audio609067_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    /**
     * Acts only when the time view has been looked up, and makes it visible again, so a stop
     * during the hidden half of a blink does not leave the time invisible.
     */
    private void stopBlinking() {
        if ((null != this.blinker) && (null != this.currentTimeView)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609067_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Code 50 is the return from the write-settings screen. If the permission is now granted and a
     * request is pending, the flow continues to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((-1 != pendingRequestCode) && (-1 != pendingTrackIndex)) {
                        requestSoundPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;

            default: {
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Play gives the playlist to the service and asks it to play the playlist's current index, or
     * 0 without a playlist. Previous and next go to the service only when it plays this playlist;
     * otherwise they move the selection in the local playlist and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != this.audioService) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", (null != this.playlist ? this.playlist.getCurrentIndex() : 0));
                    intent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609067");
                }
            }
            else if (id == R.id.pause) {
                if (null != this.audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                }
                else {
                    if (null != this.playlist) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                }
                else {
                    if (null != this.playlist) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The mode is read through currentShuffleMode, so the toggle starts from the saved
                // preference.
                Playlist.ShuffleMode mode = this.currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.currentRepeatMode();
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default: {
                    }
                    break;
                } // switch
            }

        } // non-null view
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return navChecker.isReachable(this, "material");
    }
    /**
     * Answer to the storage permission request. Codes 1 to 3 set the stored row as ringtone,
     * notification or alarm sound when the first result is a grant; an empty result array counts
     * as a refusal. The pending values are cleared afterwards in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Row taps with a negative position are ignored; any other position is played and logged.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio609067");
    }
    /**
     * Inflates the control bar into its stub, wires the buttons, restores dialog, title and
     * refresh state from the bundle, reads the auto-play extra, then obtains the playlist. If the
     * manager is not already loading, an expandable playlist is requested from the saved JSON and
     * any other playlist is built directly from the four resource arrays. While the manager is
     * loading, the activity waits for its broadcast and shows refresh progress only when an expand
     * is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio609067_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id, the inflated root keeps the id from its own layout
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if(inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (null == this.playButton) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != this.playButton) {
            this.playButton.setOnClickListener(this);
        }
        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != this.pauseButton) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }


        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the following lines use the result without
        // a null check.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ColorUtils.getDefaultColor(this);
        }
        // Reads back what onSaveInstanceState wrote, under the same keys: track info state, title
        // and refresh flags.
        if (null != savedInstanceState) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }


            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (null != intent) {
            // -1 when the extra is absent; a value of 0 or more is played once the service and the
            // playlist are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        if (!Audio609067_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609067_track_types, R.array.Audio609067_track_files);

            if (playlistExpandable) {
                this.needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the same age limit onRestart
                // passes.
                long threshold = 24 * 60 * 60 * 1000;
                // reload right away when a track info dialog is being restored
                if (this.showingTrackInfo || (pendingItem != null)) {
                    threshold = 0;
                }
                this.loadPlaylist(threshold);
            }
            else {
                // A playlist that needs no expanding is built at once from the track resources
                // with the current modes, and the list shows it without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio609067/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio609067_track_files, R.array.Audio609067_track_titles,
                        R.array.Audio609067_track_descriptions, R.array.Audio609067_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } // !isLoading
        else {
            // Only a fresh start recomputes the flags; after recreation the restored values are
            // kept.
            if (null == savedInstanceState) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609067_track_types, R.array.Audio609067_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio609067_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            this.displayRotation = display.getRotation();
        }
        // The bar is first painted with derived colours; onToolbarSwatchReady may repaint it with
        // swatch colours.
        this.applyTheme(-1);
    } // onCreate
    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 is the progress dialog shown while
     * info is fetched. No content is set here; onPrepareDialog runs before every show and fills
     * dialog 2 or starts the fetch for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Audio609067.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio609067.this.showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one and onPrepareDialog starts a new fetch. When no task is
                // running, the cancel leaves the fields unchanged.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }
    /**
     * The share item is pinned to the toolbar when sharing is enabled and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if ((this.needRefreshAction)) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    /**
     * A running fetch is cancelled and the pending item cleared, so no fetch result is tied to
     * this instance anymore, and the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }
    /**
     * Share prefers the service's now-playing text, adding the uri for URL items; without a
     * service track it describes the local playlist's current item; if the text is still empty it
     * names the app. Refresh saves the scroll and rebuilds the playlist. Shuffle items return
     * false after acting, which passes them on to the superclass too, and repeat items do nothing
     * without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (null != this.audioService) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (itemId == R.id.share) {
            String shareText = "";
            if ((null != audioService) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared; only the uri, if any, remains in that
                // case.
                if ((null != trackTitle) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((null != currentItem) && currentItem.isUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else {
                Playlist currentList = this.playlist;
                if ((null != currentList) && (currentList.getCurrentIndex() != -1)) {
                    AudioItem currentItem = currentList.getCurrentItem();
                    shareText = this.buildTrackText(currentItem);
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, this.themeColor));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);
        }
        else if (itemId == R.id.refresh) {
            this.saveScrollPosition();
            this.expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();

            Analytics.logEvent("Audio", "Refresh", "Audio609067");
        }
        else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (null != this.playlist) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (null != this.playlist) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (null != this.playlist) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Every pause saves the list position, so the next refreshTrackList can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section is shown with its heading and divider only when its text is non-empty,
            // and hidden entirely otherwise; an empty title shows the track_has_no_title text
            // instead.
            case 2: {
                if (this.showingTrackInfo) {
                    if (null != this.trackInfoView) {
                        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (null != titleText) {
                            titleText.setText(((null != this.trackInfoTitle) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title)));
                        }

                        View header = this.trackInfoView.findViewById(R.id.artist_heading);
                        View line = this.trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                        if ((null != this.trackInfoArtist) && (this.trackInfoArtist.length() > 0)) {
                            if (null != header) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != textView) {
                                textView.setText(this.trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (null != header) {
                                header.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != textView) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = this.trackInfoView.findViewById(R.id.album_heading);
                        line = this.trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                        if ((null != this.trackInfoAlbum) && (this.trackInfoAlbum.length() > 0)) {
                            if (null != header) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != textView) {
                                textView.setText(this.trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (null != header) {
                                header.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != textView) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = this.trackInfoView.findViewById(R.id.year_heading);
                        line = this.trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                        if ((null != this.trackInfoYear) && (this.trackInfoYear.length() > 0)) {
                            if (null != header) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != textView) {
                                textView.setText(this.trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (null != header) {
                                header.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != textView) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((null != this.trackInfoShoutcast) && (this.trackInfoShoutcast.length() > 0)) {
                            if (null != header) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != textView) {
                                textView.setText(this.trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (null != header) {
                                header.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != textView) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = this.trackInfoView.findViewById(R.id.description_heading);
                        line = this.trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                        if ((null != this.trackInfoDescription) && (this.trackInfoDescription.length() > 0)) {
                            if (null != header) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != textView) {
                                textView.setText(this.trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll is applied in a posted runnable because the
                                // scroll view can only reach that offset after the new text has
                                // been laid out.
                                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                                if (null != scrollView) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, Audio609067.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (null != header) {
                                header.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != textView) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;

            case 3: {
                // Live streams are fetched with UrlTrackInfoTask; other items are read from a
                // bundled asset through AssetTrackInfoTask or from their uri through
                // FileTrackInfoTask. Each task is stored in trackInfoTask so the progress dialog's
                // cancel can stop it.
                final AudioItem pendingItem = this.pendingItem;

                if (null != pendingItem) {
                    if (pendingItem.type.isLiveStream()) {
                        // Stream info is fetched only when the uri differs from lastFailedUrl.
                        // Otherwise the dialog shows at once with empty stream info.
                        if (this.isDifferentFromLastFailed(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final UrlTrackInfoTask.FetchCallback callback = new Audio609067_TrackInfoFetchCallback(this, pendingItem);
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
                            this.trackInfoTask = urlTask;
                            urlTask.execute(new String[] { pendingItem.uri });
                        }
                        else {
                            final ShoutcastInfo info = ShoutcastInfo.empty();
                            this.postTrackInfo(pendingItem, info);
                        }
                    }
                    else {
                        this.pendingItem = pendingItem;
                        final DetailsCallback callback = new Audio609067_TrackDetailsCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            this.trackInfoTask = assetTask;
                            try {
                                // The asset path is the audio folder, "/", then the uri: folder
                                // "audio" with uri "a.mp3" opens "audio/a.mp3", and a null or
                                // empty folder opens "a.mp3".
                                String assetFilename = pendingItem.uri;
                                String assetSubfolder = null != this.playlist ? this.playlist.audioFolder : Playlist.AUDIO_FOLDER;
                                if ((null != assetSubfolder) && !"".equals(assetSubfolder)) {
                                    assetFilename = assetSubfolder + "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(assetFilename);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch(IOException e) {
                                // When the asset cannot be opened, the task and pending item are
                                // cleared and a runnable for the item is posted instead of running
                                // the task.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (null != this.handler) {
                                    this.handler.post(new Audio609067_TrackInfoRunnable(this, pendingItem));
                                }
                            }
                        }
                        else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            this.trackInfoTask = fileTask;
                            fileTask.execute(new String[] { pendingItem.uri });
                        }
                    }
                }
                else {
                    // With no pending item, for instance after a restore that saved none, an error
                    // runnable is posted instead of a fetch.
                    if (null != this.handler) {
                        this.handler.post(new Audio609067_TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;

            default: {
            }
            break;
        }
    }
    /**
     * Ticks the shuffle and repeat radio items matching the current modes each time the menu is
     * about to show, so the ticks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (null != submenu) {
                Playlist.ShuffleMode mode = this.currentShuffleMode();
                int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(menuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (null != submenu) {
                Playlist.RepeatMode mode = this.currentRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        menuId = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                    }
                    break;

                    default: {
                    }
                    break;
                }
                MenuItem item = submenu.findItem(menuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Returning to a stopped activity with an expandable playlist: if the manager reports EXPANDED
     * the playlist is expanded again, and if it reports SAVED the JSON is reloaded with a one-day
     * age limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio609067_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(86400000L);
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
    /**
     * Marks that the activity is being recreated with retained state; the next onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves what onCreate reads back: the pending item, the track info texts and scroll, the
     * refresh flags and the title. The scroll offset is read from the dialog's view only while the
     * dialog is showing, so otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (null != this.pendingItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (null != trackInfoView) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }
    /**
     * Binds the audio service with a START intent unless a bind is already requested or done. The
     * cache service is both started and bound, so it keeps running after onStop unbinds it. The
     * receivers for playback state, ringtone results and playlist manager results are registered,
     * and the bar is refreshed, showing the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.quatalor.shariah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        startService(new Intent("net.quatalor.shariah.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("net.quatalor.shariah.broadcast.STATE_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.POSITION_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.TRACK_CHANGED");
            filter.addAction("net.quatalor.shariah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.quatalor.shariah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        // The blink starts again when the audio service connects on the next start.
        this.stopBlinking();

        // An expandable playlist is saved on every stop unless the manager is already saving it.
        if (this.playlistExpandable) {
            if (!Audio609067_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding follows the flags, and both are cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        } // serviceBound
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // The refresh indicator is collapsed and any deferred start is cleared.
        this.stopRefreshProgress();
    }
    /**
     * Last toolbar swatch colour, used as the control bar's background.
     */
    private int toolbarColor;
    /**
     * A toolbar swatch of -1 means no colour, and the bar's background is then left unchanged. The
     * accent is always passed on, and -1 makes applyTheme derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(accentColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringResId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                stringResId = R.string.alarm_sound;
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringResId);
    }
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    /**
     * Builds the long-press menu for one row. Group ids name the action and the item id carries
     * the row, matching what onContextItemSelected reads. The header is the track title with a
     * track info entry, or a generic title when the row has no item, and the ringtone entry
     * appears only on a device with a phone radio. Invalid rows get no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (null != this.playlist) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (null != item) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && this.hasPhoneRadio()) {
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
    }
    /**
     * Background pass that brings the cache record of every playlist row in line with storage and
     * the player, reading the playlist and both services from the activity. Each row first checks
     * isCancelled, so onStop or a rebind stops the pass between rows. It returns whether any
     * record changed, and onPostExecute redraws the list only then, and only if the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio609067 activity;
        @Override
        protected final Object doInBackground(Object... params) {
            boolean statusChanged = false;
            if ((null != this.activity.playlist) && (null != this.activity.audioCacheService)) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With an audio service the pass also marks the playback state of the current
                // track; the branch further down does only the file checks.
                if (null != this.activity.audioService) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int pos = 0;
                    int count = this.activity.playlist.size();
                    while (pos < count) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if (null != item) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(nowPlayingItem);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded track counts as playable only while its
                                    // storage can be read, with a non-empty file name whose file
                                    // exists. Otherwise its downloaded flag is cleared.
                                    boolean playable = storageAvailable && (null != this.activity.audioCacheService) && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0) &&
                                            (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!playable) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        statusChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record whose flag is off but whose state says DOWNLOADED
                                    // is settled one way or the other: the flag is set when the
                                    // file is there, otherwise the state goes back to NONE.
                                    boolean playable = storageAvailable && (null != this.activity.audioCacheService) && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0) &&
                                            (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (playable) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }

                                // A QUEUED record starts downloading only when downloads are
                                // allowed and the item is cacheable and not a live stream. A
                                // record still marked PLAYING or STREAMING for a row that is not
                                // the current track of this playlist is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            this.activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !currentTrack) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }
                            // The current track then gets STREAMING or PLAYING while playing, or
                            // PAUSED while paused, whether or not the row already had a cache
                            // record.
                            if (samePlaylist) {
                                if (currentTrack) {
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                            statusChanged = true;
                                        }
                                        else {
                                            this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                            statusChanged = true;
                                        }
                                    }
                                    else if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        statusChanged = true;
                                    }
                                }
                            }
                        }
                        ++pos;
                    } // while
                }
                else {
                    // Without an audio service, only the downloaded-file checks run and no
                    // playback state is touched.
                    int pos = 0;
                    int count = this.activity.playlist.size();
                    while (pos < count) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if (null != item) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean playable = storageAvailable && (null != this.activity.audioCacheService) && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0) &&
                                            (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!playable) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        statusChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean playable = storageAvailable && (null != this.activity.audioCacheService) && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0) &&
                                            (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (playable) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }
                            }
                        }
                        ++pos;
                    } // while
                } // else

            } // playlist and cache service not null
            return statusChanged;
        }
        @Override
        protected final void onCancelled() {

        }
        /**
         * The result is the Boolean from doInBackground; a cancelled task never redraws.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean statusChanged = (Boolean)result;
            if (!this.isCancelled()) {
                if (statusChanged && (null != this.activity.recyclerView)) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * LOADED and EXPANDED install the manager's new playlist with the current shuffle and repeat
     * modes, sync it into the service, and refresh the list and icons. LOADED also saves the
     * playlist and restores the pause blink, while EXPANDED stops refresh progress. NOT_LOADED
     * starts an expand instead, and an ERROR with status ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when a service exists and
                // either has no playlist or holds the one being replaced. In that case the service
                // is given the new playlist below.
                boolean hasNowPlaying = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Audio609067.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio609067.this.currentShuffleMode();
                Playlist newPlaylist = Audio609067_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio609067.this.syncServicePlaylist(playlist);
                    Audio609067.this.refreshTrackList();
                    Audio609067.this.updateShuffleIcon(Audio609067.this.currentShuffleMode());
                    Audio609067.this.updateRepeatIcon(Audio609067.this.currentRepeatMode());
                    Audio609067.this.savePlaylist();
                    if (hasNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    Audio609067.this.refreshPlaybackUi();
                    if ((null != audioService) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (null != blinker) {
                            blinker.start();
                        }
                    }
                } // non-null playlist
            } // PLAYLIST_LOADED
            else if ("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio609067.this.expandPlaylist();
            } // PLAYLIST_NOT_LOADED
            else if ("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasNowPlaying = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Audio609067.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio609067.this.currentShuffleMode();
                Playlist newPlaylist = Audio609067_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio609067.this.syncServicePlaylist(playlist);
                    Audio609067.this.refreshTrackList();
                    Audio609067.this.updateShuffleIcon(Audio609067.this.currentShuffleMode());
                    Audio609067.this.updateRepeatIcon(Audio609067.this.currentRepeatMode());
                    if (hasNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } // hasNowPlaying
                } // non-null playlist
                Audio609067.this.stopRefreshProgress();
            } // PLAYLIST_EXPANDED
            else if ("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } // PLAYLIST_SAVED
            else if ("net.quatalor.shariah.Audio609067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // The status extra must be a PlaylistStatus constant name, since valueOf
                    // throws for anything else; only ERROR_EXPANDING leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio609067.this.stopRefreshProgress();
                        }
                        break;

                        default: {
                        }
                        break;

                    } // switch
                } // statusString != null
            } // ERROR
        } // onReceive
    }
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
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Reacts to playback broadcasts only while the service plays this activity's playlist, so
     * broadcasts about other playlists leave this screen's bar idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio609067.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("net.quatalor.shariah.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.quatalor.shariah.extra.STATE");
                intent.getIntExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. Preparing shows the
                // now-playing text and pause button and resets the progress. Stopped resets the
                // bar and blanks the title unless it already reads no_track. Playing rebuilds the
                // bar, which restarts the progress loop, and Paused shows play and starts the time
                // blink. Every state change ends with a list redraw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (null != audioService) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            Audio609067.this.setTrackTitle(nowPlayingText);
                        }
                        Audio609067.this.updatePlayPauseButtons(true);
                        Audio609067.this.stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped: {
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        Audio609067.this.updatePlayPauseButtons(false);
                        Audio609067.this.stopBlinking();
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            Audio609067.this.setTrackTitle("");
                        }
                    }
                    break;

                    case Playing: {
                        Audio609067.this.refreshPlaybackUi();
                        Audio609067.this.updatePlayPauseButtons(true);
                        Audio609067.this.stopBlinking();
                    }
                    break;

                    case Paused: {
                        Audio609067.this.updatePlayPauseButtons(false);
                        if (null != blinker) {
                            blinker.start();
                        }
                    }
                    break;
                    default: {
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.quatalor.shariah.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position, 0 when missing, moves the bar and the time text; it is
                // dropped while the seek bar has not been looked up.
                if (null != seekBar) {
                    int position = intent.getIntExtra("net.quatalor.shariah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String posText = TimeFormatter.format(position);
                    Audio609067.this.setCurrentTimeText(posText);
                }
            }
            else if ("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. A non-empty text that arrives while the
                // service is stopped and a real title is showing blanks the title instead.
                String trackTitle = intent.getStringExtra("net.quatalor.shariah.extra.NOW_PLAYING_TEXT");
                if ((null == trackTitle) || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((null != audioService) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                Audio609067.this.setTrackTitle(trackTitle);
            }
            else if ("net.quatalor.shariah.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.quatalor.shariah.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.quatalor.shariah.extra.ERROR_MESSAGE");
                if (errorMessage == null) {
                }
                else {
                    Audio609067.this.setTrackTitle(errorMessage);
                }
            }
        } // onReceive
    } // AudioServiceReceiver
}
