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

import net.quatalor.shariah.AudioService.PlaybackState;
import net.quatalor.shariah.Playlist.RepeatMode;
import net.quatalor.shariah.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio609075 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.AudioItemClickListener, TrackListAdapter.AudioItemContextMenuListener {

	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent can be reached,
	 * passing the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means not chosen yet; onCreate replaces it with ColorUtils' default, and it is later used
	 * to pick the app label for fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Starting tint until applyThemeColors runs; onCreate always calls applyThemeColors(-1), which
	 * may replace it with a colour derived from the toolbar theme.
	 */
	private int accentColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Track whose details the progress dialog (id 3) is fetching, with its running task below;
	 * both are cleared by showTrackInfo, by cancelling that dialog and in onDestroy, and
	 * pendingTrack is saved in instance state so the fetch can restart after recreation.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	private MenuItem refreshMenuItem;
	/**
	 * True while the refresh spinner should be shown but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu starts the spinner when it finds this set.
	 */
	private boolean progressActive;
	/**
	 * Decides whether the options menu keeps its refresh item; set only when the playlist is
	 * expandable from resources.
	 */
	private boolean refreshNeeded;
	private boolean retainingInstance;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is set by the audio connection callback; serviceBinding marks a bindService
	 * call whose callback has not arrived, so onStart does not bind twice and onStop still unbinds
	 * it.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	/**
	 * Url of a live stream whose details should not be fetched again; saved and restored with
	 * instance state, and compared in isDifferentFromLastFailed.
	 */
	volatile String lastFailedUrl;
	private boolean cacheBound;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;

	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private View trackInfoView;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; consumed once, by
	 * refreshTrackList or by the service connection, whichever first has both a playlist and a
	 * bound service.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
	 * dialog or the system settings screen is open; -1 in both means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Vertical scroll of the track-info dialog, carried across recreation so the description
	 * reopens where it was.
	 */
	int trackInfoScrollY;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;

	/**
	 * Texts shown by the track-info dialog (id 2); showTrackInfo fills them, onPrepareDialog
	 * copies them into the views, and they are saved with instance state so the dialog can be
	 * rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Moves the seek bar and current-time text to the service position, then reposts itself after
	 * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop;
	 * updatePlayerUi is what starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio609075.this.audioService != null) {
				if (Audio609075.this.seekBar != null) {
					int offset = Audio609075.this.audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no known position, and the time
					// text then falls back to 0:00.
					if (offset != -1) {
						Audio609075.this.seekBar.setProgress(offset);
						Audio609075.this.setCurrentTimeText(TimeFormatter.format(offset));
					} else {
						Audio609075.this.seekBar.setProgress(offset);
						Audio609075.this.setCurrentTimeText("0:00");
					}

					if (Audio609075.this.audioService.isPlaying()) {
						Audio609075.this.seekBar.postDelayed(Audio609075.this.progressUpdater, 1000L);
					}
				}

			}
		}
	};

	/**
	 * Handles various broadcasts from the AudioCache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Handles various broadcasts from the Audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!Audio609075.this.isPlayingCurrentPlaylist()) {
				//Ignore broadcasts from the service unless we are playing back the current playlist.
				return;
			}

			// The state extra is turned into the enum with valueOf, so it must be the exact name
			// of a PlaybackState constant; a null or unknown name throws.
			if ("net.quatalor.shariah.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("net.quatalor.shariah.extra.STATE");
				intent.getIntExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
				final PlaybackState stateEnum = PlaybackState.valueOf(state);
				switch (stateEnum) {
					case Playing:
						Audio609075.this.updatePlayerUi();
						Audio609075.this.updatePlayPauseButtons(true);
						Audio609075.this.stopBlinking();
						break;
					// A paused player makes the current-time view blink; the Playing, Preparing
					// and Stopped branches all stop the blink.
					case Paused:
						Audio609075.this.updatePlayPauseButtons(false);

						if (Audio609075.this.blinker != null) {
							Audio609075.this.blinker.start();
						}
						break;
					// While a track is buffering the pause button is already shown and the seek
					// position and time go back to the start.
					case Preparing:
						if (Audio609075.this.audioService != null) {
							Audio609075.this.setTrackTitleText(Audio609075.this.audioService.getNowPlayingText());
						}
						Audio609075.this.updatePlayPauseButtons(true);
						Audio609075.this.stopBlinking();

						if (Audio609075.this.seekBar != null) {
							Audio609075.this.seekBar.setProgress(0);
						}

						Audio609075.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast after a restart
						// looks the view up again before resetting it.
						if (Audio609075.this.seekBar == null) {
							Audio609075.this.seekBar = (SeekBar) Audio609075.this.findViewById(R.id.seekbar);
						}

						if (Audio609075.this.seekBar != null) {
							Audio609075.this.seekBar.setProgress(0);
						}

						Audio609075.this.setCurrentTimeText("0:00");
						Audio609075.this.updatePlayPauseButtons(false);
						Audio609075.this.stopBlinking();
						// The title is blanked only when it does not already show the no-track
						// string, so that placeholder survives a stop.
						if (Audio609075.this.statusText != null && !Audio609075.this.statusText.equals(Audio609075.this.getString(R.string.no_track))) {
							Audio609075.this.setTrackTitleText("");
						}
						break;
					default:
						break;
				}

				// Every state change redraws all rows, so per-row playback marks in the adapter
				// follow the service.
				final RecyclerView.Adapter adapter = Audio609075.this.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("net.quatalor.shariah.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio609075.this.seekBar != null) {
					// The extra is a player position used both as seek-bar progress and,
					// formatted, as the time text; 0 when missing.
					final int seekPosition = intent.getIntExtra("net.quatalor.shariah.extra.SEEK_POSITION", 0);
					Audio609075.this.seekBar.setProgress(seekPosition);
					Audio609075.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("net.quatalor.shariah.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string; a stopped service blanks the title
				// instead, matching the Stopped branch above, unless no-track is already showing.
				if (title == null || title.length() == 0) {
					title = Audio609075.this.getString(R.string.no_track);
				} else if (Audio609075.this.audioService != null
						&& Audio609075.this.audioService.getState() == PlaybackState.Stopped
						&& Audio609075.this.statusText != null
						&& !Audio609075.this.statusText.equals(Audio609075.this.getString(R.string.no_track))) {
					title = "";
				}

				Audio609075.this.setTrackTitleText(title);
			} else if ("net.quatalor.shariah.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes.
			} else if ("net.quatalor.shariah.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a broadcast without a message leaves the
				// title as it is.
				final String title = intent.getStringExtra("net.quatalor.shariah.extra.ERROR_MESSAGE");
				if (title != null) {
					Audio609075.this.setTrackTitleText(title);
				}
			}
		}
	}

	/**
	 * Handles various broadcasts from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set.
			} else if ("net.quatalor.shariah.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here.
			}
		}
	}

	/**
	 * Handles various broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the playlist held before this broadcast; a bound service that
				// has no playlist yet also counts, so it will receive the loaded one.
				final boolean isPlayingCurPlaylist = Audio609075.this.audioService != null
						&& (Audio609075.this.audioService.getPlaylist() == null
							|| Audio609075.this.audioService.getPlaylist().isSameAs(playlist));

				// Read before the playlist is swapped; because saved preferences win in these
				// getters, the loaded playlist takes the user's stored modes instead of keeping
				// its own.
				final RepeatMode repeatMode = Audio609075.this.getEffectiveRepeatMode();

				final ShuffleMode shuffleMode = Audio609075.this.getEffectiveShuffleMode();

				// The manager hands the result over through its static slot, not in the intent;
				// when the slot is empty the current playlist is kept and nothing else happens.
				final Playlist mgrPlaylist = Audio609075_PlaylistManager.getLoadedPlaylist();

				if (mgrPlaylist != null) {
					Audio609075.this.playlist = mgrPlaylist;
					Audio609075.this.playlist.repeatMode = repeatMode;
					Audio609075.this.playlist.shuffleMode = shuffleMode;
					// Matches the new playlist's current index and player state to what the
					// service is playing before the list is drawn.
					Audio609075.this.syncWithServicePlaylist(Audio609075.this.playlist);

					Audio609075.this.refreshTrackList();
					Audio609075.this.updateShuffleIcon(Audio609075.this.getEffectiveShuffleMode());
					Audio609075.this.updateRepeatIcon(Audio609075.this.getEffectiveRepeatMode());
					// Writes the playlist back with the modes just applied.
					Audio609075.this.savePlaylist();

					if (isPlayingCurPlaylist) {
						//Sync-up playlist and service playlist.
						Audio609075.this.audioService.setPlaylist(Audio609075.this.playlist);
						// Restarts the service from position 0 so a resumed track does not jump to
						// a stale offset.
						Audio609075.this.audioService.startPosition = 0;
					}
					Audio609075.this.updatePlayerUi();
					// Restores the paused blink, since replacing the playlist may have run after
					// the Paused broadcast.
					if (Audio609075.this.audioService != null && Audio609075.this.isPlayingCurrentPlaylist()
							&& Audio609075.this.audioService.getState() == PlaybackState.Paused) {
						if (Audio609075.this.blinker != null) {
							Audio609075.this.blinker.start();
						}
					}
				}
			} else if ("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//No playlist found, start expanding playlist entry data.
				Audio609075.this.expandPlaylist();
			} else if ("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				//Track files, titles and descriptions have been copied into the playlist.

				final boolean isPlayingCurPlaylist = Audio609075.this.audioService != null
						&& (Audio609075.this.audioService.getPlaylist() == null
							|| Audio609075.this.audioService.getPlaylist().isSameAs(playlist));

				// Same hand-over as PLAYLIST_LOADED, but without savePlaylist here: expandPlaylist
				// asked the manager to save after expanding.
				final RepeatMode repeatMode = Audio609075.this.getEffectiveRepeatMode();
				final ShuffleMode shuffleMode = Audio609075.this.getEffectiveShuffleMode();
				final Playlist mgrPlaylist = Audio609075_PlaylistManager.getLoadedPlaylist();
				if (mgrPlaylist != null) {
					Audio609075.this.playlist = mgrPlaylist;
					Audio609075.this.playlist.repeatMode = repeatMode;
					Audio609075.this.playlist.shuffleMode = shuffleMode;
					Audio609075.this.syncWithServicePlaylist(Audio609075.this.playlist);

					Audio609075.this.refreshTrackList();
					Audio609075.this.updateShuffleIcon(Audio609075.this.getEffectiveShuffleMode());
					Audio609075.this.updateRepeatIcon(Audio609075.this.getEffectiveRepeatMode());

					if (isPlayingCurPlaylist) {
						//Sync-up playlist and service playlist.
						Audio609075.this.audioService.setPlaylist(Audio609075.this.playlist);
						Audio609075.this.audioService.startPosition = 0;
					}
				}

				// Runs even when no playlist was handed over, so the refresh spinner always ends
				// after an expansion.
				Audio609075.this.stopRefreshProgress();
			} else if ("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				//Current playlist has been saved to private storage.
			} else if ("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, so it must name a PlaylistStatus
				// constant; only ERROR_EXPANDING ends the spinner, and other errors leave the UI
				// unchanged.
				final String status = intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch (stat) {
						case ERROR_EXPANDING:
							Audio609075.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Aligns the given playlist with the one the service holds, then hands it to the service. A
	 * different playlist in the service returns early and is left alone; the same playlist held as
	 * another object has its current index matched to the service's current item; an identical one
	 * only copies the player state. With no service playlist the given one is simply handed over.
	 * Does nothing without a bound service or a playlist.
	 */
	private void syncWithServicePlaylist(final Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			final Playlist svcPlaylist = this.audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureLoaded();
				if (!svcPlaylist.isIdentical(this.playlist)) {
					//Playlists are not identical, so we need to match up the track index.
					if (!svcPlaylist.isSameAs(playlist)) {
						// A different playlist is playing: return before the hand-over below so
						// the service keeps its own list.
						return;
					}
					//Same playlist, so match up playlist indexes based on saved index.
					int curTrack = svcPlaylist.getCurrentIndex();
					// The service index is trusted only if the item at that index is the service's
					// current item; for example, with index 3 holding another track after a
					// reorder, the current item is searched for, first as an item and then by its
					// uri, and if it sits at 7 the UI playlist's current index becomes 7.
					if (curTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(curTrack), this.audioService.getCurrentItem())) {
						//Indexes do not match, so find the current track in the UI playlist.
						curTrack = -1;
						final AudioItem trk = this.audioService.getCurrentItem();
						if (trk != null) {
							curTrack = playlist.indexOf(trk);
							if (curTrack == -1) {
								curTrack = playlist.indexOf(trk.uri);
							}
						}
					}
					if (playlist.isValidIndex(curTrack)) {
						playlist.setCurrentIndex(curTrack);
					}
				}
				// Copied so saveListPosition can store the player state together with the current
				// index.
				playlist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Builds the share text for a track as "title (artist, album, year)", leaving out missing
	 * parts and the brackets when all three are missing, and appends the uri for url tracks. For
	 * example title "Dawn", no artist, album "Live", year "1999" gives "Dawn (Live, 1999)". A
	 * track without a title uses its uri alone, and with neither the inserted text is empty, but
	 * the result is still the formatted listening_to string.
	 */
	private String describeTrack(final AudioItem track) {
		String result = "";

		if (track != null && track.title != null && track.title.length() > 0) {
			String title = track.title;

			String artist = track.artist;
			String album = track.album;
			String year = track.year;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasArtist || hasAlbum || hasYear) {
				StringBuilder value = new StringBuilder();

				value.append(title);
				value.append(" (");

				if (hasArtist) {
					value.append(artist);
					if (hasAlbum) {
						value.append(", ");
						value.append(album);
					}
					if (hasYear) {
						value.append(", ");
						value.append(year);
					}
				} else if (hasAlbum) {
					value.append(album);
					if (hasYear) {
						value.append(", ");
						value.append(year);
					}
				} else if (hasYear) {
					value.append(year);
				}

				value.append(")");
				title = value.toString();
			}

			if (track.isUrl()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += track.uri;
			}

			result = title;
		} else if (track != null && track.uri != null && track.uri.length() > 0) {
			result = track.uri;
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Request codes map 1 to ringtone, 2 to notification sound and 3 to alarm sound. The code and
	 * track are stored first so that onRequestPermissionsResult, which only gets the code back,
	 * can finish the job; they are cleared once the sound is set here, or when the rationale
	 * dialog is refused or cancelled.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int track) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested once the user confirms.
				String msg = getString(R.string.file_save_permission_request);
				// Both buttons share this listener, told apart by the button id; the permission is
				// requested with the stored code so the result lands in the matching case of
				// onRequestPermissionsResult.
				this.showPermissionRationale(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Audio609075.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio609075.this.pendingRequestCode = -1;
								Audio609075.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio609075.this.pendingRequestCode = -1;
						Audio609075.this.pendingTrackIndex = -1;
					}
				});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					setAsRingtoneType(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneType(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneType(track, RingtoneManager.TYPE_ALARM);
					break;
			}

			Audio609075.this.pendingRequestCode = -1;
			Audio609075.this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis through; the
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading
	 * to expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("net.quatalor.shariah.Audio609075.PlaylistManager.action.LOAD", null, this,
				Audio609075_PlaylistManager.class);
		intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609075_playlist.json");
		intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by button id; dismissing with back
	 * or an outside tap goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Clears the pending fetch, then posts the dialog work to the main-thread handler: the
	 * progress dialog is removed, the info fields are filled and the info dialog (id 2) is shown.
	 * Artist, album and year are always blanked here, so their rows are hidden by onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo stats) {
		pendingTask = null;
		pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";

					// Stream stats are used only when present and not the object returned by
					// empty(), checked with != and so by identity.
					if (stats != null && stats != ShoutcastInfo.empty()) {
						String crlf = System.getProperty("line.separator");
						// A stream's current song title goes under the track title, separated by a
						// blank line.
						trackInfoTitle = stats.getSongTitle().length() > 0 ? track.title + crlf + crlf + stats.getSongTitle() : track.title;
						// Status 0 reads as offline, any other value as online; listener counts,
						// peak, max and bitrate follow, one per line.
						shoutcast = getString(stats.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + crlf;
						shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + crlf;
						shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + crlf;
						shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + crlf;
						shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = track.title;
					}

					trackInfoShoutcast = shoutcast;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastFailed(track.uri);
				}
			});
		}
	}


	/**
	 * Shuffle on keeps the current drawable and tints it with the accent colour; off, and any
	 * other value, resets the drawable and uses the toolbar accent so it looks like an idle
	 * control.
	 */
	private void updateShuffleIcon(final ShuffleMode shuffleMode) {

		final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist, shuffling it when turning shuffle on, and on the
	 * service's playlist, then updates the icon, stores the mode under PLAYLIST_MODE and shows the
	 * toast. commit writes before returning, so getEffectiveShuffleMode sees the new value
	 * straight away.
	 */
	private void applyShuffleMode(final ShuffleMode shuffleMode, final String toastMsg) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist svcPlayList = null;
		if (this.audioService != null) {
			svcPlayList = this.audioService.getPlaylist();
		}
		if (svcPlayList != null) {
			svcPlayList.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// When both fields refer to one list, or the service list already has the order
				// just shuffled, shuffling it again would break the match, so it is only shuffled
				// when there is no UI playlist or the orders differ.
				if (this.playlist != null ? !svcPlayList.hasSameOrder(this.playlist) : true) {
					svcPlayList.shuffle();
				}
			}
		}
		this.updateShuffleIcon(shuffleMode);

		final SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			this.showToast(toastMsg);
		}
	}

	/**
	 * Repeat-all and repeat-one get the accent tint, with repeat-one using its own drawable; off,
	 * and any other value, uses the plain drawable with the toolbar accent.
	 */
	private void updateRepeatIcon(final RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					//Tint the icon to match the current theme.
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, the activity's playlist through its
	 * field; the mode is stored under REPEAT_MODE so later effective-mode lookups return it.
	 */
	private void applyRepeatMode(final RepeatMode repeatMode, final String toastMsg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);

		final SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			this.showToast(toastMsg);
		}
	}

	/**
	 * The pause button shows only when playing and the service's playlist is this activity's;
	 * otherwise the play button shows, so a track playing from another list still shows play here.
	 * Button views are looked up lazily because onStart may run this before they were cached.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean playCurrent = isPlaying && this.isPlayingCurrentPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (playCurrent) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (playCurrent) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null url counts as not different, so a null uri never starts a fetch.
	 */
	private boolean isDifferentFromLastFailed(final String url) {
		return url != null && !url.equals(this.lastFailedUrl);
	}

	/**
	 * Needs a bound cache service to turn the cached name into a file path; no service or an empty
	 * name gives false.
	 */
	private boolean isCachedFilePresent(final String path) {
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * One Toast is kept and reused, so a new message replaces the text of the previous one instead
	 * of creating another.
	 */
	private void showToast(final String toastMsg) {
		if (toastMsg != null && toastMsg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(toastMsg);
				this.toast.show();
			}
		}
	}

	/**
	 * Explains why the app needs to change system settings; OK opens the system write-settings
	 * screen with request code 50, and onActivityResult resumes the ringtone flow with the stored
	 * code and track if the right was granted.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int track) {

		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = track;

		String msg = getString(R.string.write_settings_permission_request);
		this.showPermissionRationale(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Prompt the user once explanation has been shown
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri makes the system screen open for this app's own package
						// name.
						intent.setData(Uri.parse("package:net.quatalor.shariah"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio609075.this.pendingRequestCode = -1;
						Audio609075.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio609075.this.pendingRequestCode = -1;
				Audio609075.this.pendingTrackIndex = -1;
			}
		});
	}

	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * With -1 the accent becomes the contrast colour of the toolbar theme's primary colour; if
	 * that theme attribute is missing the previous accent is kept. The toolbar accent starts equal
	 * to the accent and is replaced by a secondary colour of the toolbar primary when the theme
	 * exists. Playback buttons, title and times take the accent, while the shuffle and repeat
	 * indicators take the toolbar accent.
	 */
	private void applyThemeColors(final int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				int color = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
				this.accentColor = ThemeUtils.getContrastColor(color);
			}
		} else {
			this.accentColor = accentColor;
		}
		this.toolbarAccentColor = this.accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			int color = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
			this.toolbarAccentColor = ThemeUtils.getSecondaryColor(color, this.accentColor);
		}

		ImageView disp = (ImageView) this.findViewById(R.id.play);
		if (disp != null) {
			disp.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		disp = (ImageView) this.findViewById(R.id.pause);
		if (disp != null) {
			disp.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeDisplay = (TextView) this.findViewById(R.id.track_title);
		if (timeDisplay != null) {
			timeDisplay.setTextColor(this.accentColor);
		}

		timeDisplay = (TextView) this.findViewById(R.id.time_current);
		if (timeDisplay != null) {
			timeDisplay.setTextColor(this.accentColor);
		}

		disp = (ImageView) this.findViewById(R.id.prev);
		if (disp != null) {
			disp.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		disp = (ImageView) this.findViewById(R.id.next);
		if (disp != null) {
			disp.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		disp = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (disp != null) {
			disp.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		disp = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (disp != null) {
			disp.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		timeDisplay = (TextView) this.findViewById(R.id.time_total);
		if (timeDisplay != null) {
			timeDisplay.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream and, for a ringtone only, that the device has telephony;
	 * each failing check shows a long toast. Otherwise SetRingtoneService receives the item, the
	 * playlist's audio folder and the sound type, and reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtoneType(final int track, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								this.getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
						intent.putExtra("net.quatalor.shariah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index, then plays the item the adapter shows at that index;
	 * nothing more happens without an adapter item or a bound service. The service gets this
	 * playlist, a 0 start position and no auto-resume before the play intent carries the index.
	 */
	private void playTrackAt(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = Audio609075.this.trackList.getAdapter();
		AudioItem track = adapter != null ? ((TrackListAdapter) adapter).getItem(index) : null;

		if (track != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

				intent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);
				this.startService(intent);

				// Cleared so the next setTrackTitleText looks the title view up again.
				this.titleView = null;

				// Not bound yet: bind with the same intent; onServiceConnected refreshes the UI
				// when the binding arrives.
				if (!this.serviceBound) {
					this.serviceBinding = true;
					this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.updatePlayerUi();
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Always "audio_event".
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by the ringtone menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		final int resId;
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(resId);
	}

	/**
	 * statusText keeps the last title even when the view cannot be found; it is saved with
	 * instance state and compared with the no-track string elsewhere.
	 */
	private void setTrackTitleText(final String title) {
		this.statusText = title;

		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Parks an empty playlist carrying the effective modes and this class as owner in the
	 * manager's static slot, then asks the manager to fill it from the files, titles, descriptions
	 * and types resource arrays and save it to the JSON file. The result arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, which ends the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.quatalor.shariah.Audio609075.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Audio609075_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio609075/playlist_5";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getEffectiveShuffleMode();
		builder.repeatMode = this.getEffectiveRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist playlist = builder.build();
		Audio609075_PlaylistManager.setLoadedPlaylist(playlist);
		intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609075_track_files);
		intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609075_track_titles);
		intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609075_track_descriptions);
		intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609075_track_types);
		intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609075_playlist.json");
		intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, then
	 * restores the saved scroll position. Pending auto-play only runs when both a playlist and a
	 * bound service exist; otherwise its flags stay set for onServiceConnected.
	 */
	private void refreshTrackList() {
		if (this.trackList == null) {
			return;
		}
		final RecyclerView.Adapter adapter = this.trackList.getAdapter();

		if (adapter == null) {
			this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio609075));
		} else {
			TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
			if (trackListAdapter != null) {
				trackListAdapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();

		if (this.playlist != null && this.audioService != null) {
			// An explicit track from the launch intent wins over autoPlayPending; it plays only
			// when the service is stopped, or paused on another list, and the flags are cleared
			// either way so auto-play happens at most once.
			if (this.autoPlayTrack >= 0) {
				boolean listIsCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !listIsCurrent)) {
					//If we are stopped or if the lists are different, play the track.
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				boolean listIsCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !listIsCurrent)) {
					//If we are stopped or if the lists are different, play the track.
					this.playTrackAt(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	@Override
	public void onTrackSelected(final int position) {
		// Negative positions, such as a row no longer bound to an adapter position, are ignored.
		if (position < 0) {
			return;
		}

		this.playTrackAt(position);

		final String eventAction = getEventAction();
		final String eventLabel = this.getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio609075");
	}

	/**
	 * Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * every item id is the track position, which onContextItemSelected reads back. The ringtone
	 * entry is offered only on devices with telephony, matching the check in setAsRingtoneType.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem track = this.playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Mode preferences live in this named file, apart from the activity-private getPreferences
	 * file that holds the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("net.quatalor.shariah.AudioActivity", Context.MODE_PRIVATE);
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
	 * are only reached if getAppPreferences returns null; with no playlist and no service the
	 * result is OFF.
	 */
	private RepeatMode getEffectiveRepeatMode() {
		RepeatMode repeatMode = this.getSavedRepeatMode();

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as the repeat mode: stored value first, default SEQUENTIAL when nothing is
	 * stored, and the playlist or service value only when no preferences are available.
	 */
	private ShuffleMode getEffectiveShuffleMode() {
		ShuffleMode shuffleMode = this.getSavedShuffleMode();

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode result = null;
		final SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			// valueOf throws if the stored string is not the name of a RepeatMode constant;
			// applyRepeatMode always stores name().
			result = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
		}
		return result;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode result = null;
		final SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			// The stored string must be a ShuffleMode constant name, as written by
			// applyShuffleMode.
			result = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio609075_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * @return The class names of the hierarchical parent of this activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Scrolls to the row index that saveListPosition stored, or row 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int idx = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(idx);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION),
	 * together with the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int idx = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (idx == RecyclerView.NO_POSITION) {
				idx = 0;
			}

			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", idx);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound and it holds the same playlist as this activity; it
	 * decides whether service broadcasts and controls apply here.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before Android M the right to change system settings is granted at install, so the check
	 * only runs on M and later.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Without a TelephonyManager telephony is assumed present; otherwise a phone type of NONE
	 * means no telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item exists its progress view is expanded now and the flag dropped; otherwise
	 * the flag stays true so onCreateOptionsMenu starts it when the item appears.
	 */
	private void startRefreshProgress() {
		progressActive = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressActive = false;
		}
	}

	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * On connect takes the service from the binder, refreshes the UI and restores the paused
	 * blink. An empty or missing service playlist is replaced by this one; if the service already
	 * holds the same playlist, the activity adopts the service's instance so both work on one
	 * object. Pending auto-play is then run, and the mode icons are redrawn.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {

			ServiceBinder svcBinder = (ServiceBinder) service;

			Audio609075.this.audioService = (AudioService) svcBinder.serviceReference.get();
			Audio609075.this.serviceBound = true;

			Audio609075.this.updatePlayerUi();

			if (Audio609075.this.audioService != null && Audio609075.this.isPlayingCurrentPlaylist()
					&& Audio609075.this.audioService.getState() == PlaybackState.Paused) {
				if (Audio609075.this.blinker != null) {
					Audio609075.this.blinker.start();
				}
			}

			if (Audio609075.this.playlist != null && Audio609075.this.audioService != null) {
				boolean need_to_refresh = false;
				Playlist svcPlaylist = Audio609075.this.audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					Audio609075.this.audioService.setPlaylist(Audio609075.this.playlist);
					Audio609075.this.audioService.startPosition = 0;
					Audio609075.this.audioService.setAutoResume(false);
				} else {
					// Adopting the service's object keeps its current index and shuffled order, so
					// the list shown matches what is playing.
					need_to_refresh = Audio609075.this.playlist.isSameAs(svcPlaylist);
					if (need_to_refresh) {
						Audio609075.this.playlist = svcPlaylist;
						Audio609075.this.audioService.startPosition = 0;
						Audio609075.this.audioService.setAutoResume(false);
						RecyclerView.Adapter adapter = Audio609075.this.trackList.getAdapter();
						if (adapter != null) {
							((TrackListAdapter) adapter).setPlaylist(svcPlaylist);
						}
					}
				}

				// Unlike refreshTrackList, this plays whatever the service state is.
				if (Audio609075.this.autoPlayTrack >= 0) {
					Audio609075.this.playTrackAt(Audio609075.this.autoPlayTrack);
					Audio609075.this.autoPlayTrack = -1;
					Audio609075.this.autoPlayPending = false;
				} else if (Audio609075.this.autoPlayPending) {
					Audio609075.this.playTrackAt(0);
					Audio609075.this.autoPlayPending = false;
				}
			}
			Audio609075.this.updateShuffleIcon(Audio609075.this.getEffectiveShuffleMode());
			Audio609075.this.updateRepeatIcon(Audio609075.this.getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag changes; audioService keeps its last reference.
			Audio609075.this.serviceBound = false;
		}

	};

	/**
	 * On connect sets "audio_cache.dat" as the current cache file and passes the activity's own
	 * cache file name to mergeAndDelete, then starts a fresh CacheSyncTask, cancelling any earlier
	 * one so only one sync walks the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			Audio609075.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio609075.this.cacheBound = true;
			Audio609075.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio609075.this.audioCacheService.mergeAndDelete("Audio609075_cache.dat");
			if (Audio609075.this.cacheSyncTask != null) {
				Audio609075.this.cacheSyncTask.cancel(true);
			}
			Audio609075.this.cacheSyncTask = new CacheSyncTask();
			Audio609075.this.cacheSyncTask.activity = Audio609075.this;
			Audio609075.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Drops the cache session along with the bound flag.
			Audio609075.this.cacheBound = false;
			Audio609075.this.cacheSession = null;
		}
	};

	/**
	 * The seek bar is looked up again on every call because onStop sets it to null. When this
	 * activity's playlist is the one in the service, the bar is enabled and set from the service
	 * duration and position, and the one-second updater starts if playing; otherwise the bar,
	 * times and buttons reset, the title shows no-track and the rows are redrawn.
	 */
	private void updatePlayerUi() {

		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {

			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when there is no
					// title view yet or the title is empty or no-track, so an error message
					// already shown is kept.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int offset = audioService.getCurrentPosition();

					if (offset != -1) {
						seekBar.setProgress(offset);
						setCurrentTimeText(TimeFormatter.format(offset));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = audioService.getDuration();

					// -1 means the duration is unknown and shows as 0:00.
					setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one each time the UI is refreshed.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// fromUser filters out the setProgress calls made by the updater and by
						// broadcasts, which would otherwise seek the player to its own position.
						if (fromUser && Audio609075.this.audioService != null) {
							// Seeking reaches the player only while it plays this playlist, but
							// the time text always follows the thumb.
							if (Audio609075.this.isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {

					}

				});
				this.updatePlayPauseButtons(audioService != null && audioService.isPlaying());
			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));

				this.stopBlinking();

				RecyclerView.Adapter adapter = Audio609075.this.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Puts this playlist into the manager's static slot, then asks the manager to write it to the
	 * JSON file; the PLAYLIST_SAVED reply needs no action here.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("net.quatalor.shariah.Audio609075.PlaylistManager.action.SAVE", null,
				this,
				Audio609075_PlaylistManager.class);
		intent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "Audio609075_playlist.json");
		Audio609075_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Needs the current-time view to have been found; restores its visibility so a stop mid-blink
	 * does not leave it hidden.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run flips the current-time view between visible and invisible; BlinkController decides
	 * when runs happen.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (Audio609075.this.currentTimeView != null) {
				Audio609075.this.currentTimeView.setVisibility(Audio609075.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio609075.this.blinkVisible = !Audio609075.this.blinkVisible;
			}
		}
	});

	/**
	 * Code 50 returns from the system write-settings screen; if the right is now granted the
	 * stored ringtone request continues, which may still ask for storage permission, and otherwise
	 * the stored request is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service only when it plays this playlist; otherwise they
	 * move the playlist's current index and redraw the list, so the next play starts there.
	 * Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
				this.startService(intent);

				final String eventAction = getEventAction();
				final String eventLabel = this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio609075");
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (this.getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
				this.applyShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.applyShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			final RepeatMode repeatMode = this.getEffectiveRepeatMode();
			switch (repeatMode) {
				case OFF:
					this.applyRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.applyRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.applyRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Item ids carry the track position and group ids the action, as set by
	 * onCreateTrackContextMenu; an item id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		// Track info: the track is stored as pending and dialog 3 shown, and onPrepareDialog
		// starts the actual fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem track = this.playlist.getItem(itemId);
				if (track != null) {
					this.pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		}

		// Ringtone, notification and alarm first need the right to change system settings, then
		// setRingtoneWithPermission checks storage permission.
		switch (groupId) {
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(1, itemId);
					} else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(2, itemId);
					} else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(3, itemId);
					} else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (this.shareMenuEnabled) {
					Intent sharingIntent = null;
					if (this.playlist != null) {
						final AudioItem track = this.playlist.getItem(itemId);
						if (track != null) {
							String shareText = this.describeTrack(track);
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to,
										ColorUtils.getAppLabel(this, this.themeColor));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						this.startActivity(sharingIntent);
					}
				}
				break;
			// Downloads the track and plays it when cached. The play intent carries the track
			// index, playlist id, manager action prefix, title and a pending intent that reloads
			// the playlist file, so the service can start the right list later even without this
			// activity.
			case 11:
				// Download the track and play it once it is cached.
				if (this.playlist != null) {
					final AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep the two pending intents
						// distinct, since the system reuses a PendingIntent with the same request
						// code and an equal intent.
						final int requestCode = IdGenerator.nextId();
						final Playlist currentPlaylist = this.playlist;
						final String title = track.title;
						final Intent playIntent = new Intent("net.quatalor.shariah.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_MANAGER_PREFIX",
								Audio609075_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.quatalor.shariah.extra.TITLE", title);
						}
						final Intent loadIntent = Audio609075_PlaylistManager.createLoadIntent(this, "Audio609075_playlist.json");
						playIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service gets the download directly; otherwise a
							// DOWNLOAD intent starts the service with the same uri and auto-play
							// intent.
							if (this.audioCacheService != null) {
								this.audioCacheService.enqueueDownload(track.uri, false, true, autoPlayIntent);
							} else {
								final Intent downloadIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT", autoPlayIntent);
								this.startService(downloadIntent);
							}

							final String eventAction = getEventAction();
							final String eventLabel = this.getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio609075");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the track without playing it.
				if (this.playlist != null) {
					final AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// Unbound, the cache service is started with a DOWNLOAD intent and
						// auto-play off; bound, downloadFile is called directly.
						if (this.audioCacheService == null) {
							final Intent downloadIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						} else {
							this.audioCacheService.downloadFile(track.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs a bound cache service; otherwise nothing happens.
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						this.audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
			case 15: {
				this.playTrackAt(itemId);

				final String eventAction = getEventAction();
				final String eventLabel = this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio609075");
				break;
			}
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				// Rewind the track to the beginning.
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					// Only the service's current track is also sought to 0; any other track only
					// has its cached item size set to 0, and that needs a bound cache service.
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemSize(this.playlist.getUriAt(itemId), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemSize(this.playlist.getUriAt(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = this.trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached copy of the track.
				if (this.playlist != null) {
					final AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						// Unbound, deletion goes through a DELETE intent; bound, deleteDownload is
						// called directly.
						if (this.audioCacheService == null) {
							final Intent deleteIntent = new Intent("net.quatalor.shariah.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", track.uri);
							this.startService(deleteIntent);
						} else {
							this.audioCacheService.deleteDownload(track.uri);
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
	 * Inflates the playback controls and wires their clicks, sets up the track list before any
	 * call to refreshTrackList, restores saved state and reads the auto-play index. The playlist
	 * then comes from one of three paths: loading the manager's saved file, building it straight
	 * from resources, or waiting for the manager if it is already loading or expanding.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio609075_activity_title);

		final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If the stub yields no view the stub itself is hidden.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
		this.trackList.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(this.layoutManager);

		if (this.themeColor == -1) {
			this.themeColor = ColorUtils.getDefaultColor(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			// The key "LastBad7Html" must stay the same as in onSaveInstanceState.
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			// A saved pending track means a detail fetch was interrupted, so it counts as getting
			// track info.
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track is never requested here; only the intent's track index can
		// trigger auto-play.
		this.autoPlayPending = false;

		// If the manager is already busy, its broadcast will deliver the playlist, so no new load
		// or build is started.
		if (!Audio609075_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609075_track_types,
					R.array.Audio609075_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// 86400000 ms is one day; 0 is passed while track info is shown or being fetched.
				this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio609075/playlist_5";
				final Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio609075_track_files,
						R.array.Audio609075_track_titles,
						R.array.Audio609075_track_descriptions,
						R.array.Audio609075_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = this.getEffectiveShuffleMode();
				loaded.repeatMode = this.getEffectiveRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshTrackList();
			}
		} else {
			// After recreation these flags come from the saved bundle, so they are only recomputed
			// on a fresh start.
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609075_track_types,
						R.array.Audio609075_track_files);
			}
			// A running expansion shows the spinner, or flags it until the refresh menu item
			// exists.
			if (Audio609075_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it, and OK or
	 * cancel clears showingTrackInfo so it is not reopened after recreation. Dialog 3 is the
	 * indeterminate fetch progress; cancelling it cancels the running task and removes the dialog
	 * so the next show builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								Audio609075.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								Audio609075.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (Audio609075.this.pendingTask != null) {
							Audio609075.this.pendingTask.cancel(true);
							Audio609075.this.pendingTask = null;
							Audio609075.this.pendingTrack = null;
							Audio609075.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the toolbar with its icon when the share icon is enabled, and
	 * removed otherwise; the refresh item is kept only when the playlist can be refreshed, and a
	 * spinner requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareIconEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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

		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressActive) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Drops the fetch task and pending track, and clears the service reference, before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Share builds its text from the service's now-playing text plus the uri of url tracks, else
	 * from the playlist's current track, else a generic line with the app label. Refresh saves the
	 * scroll position before expanding again. The shuffle items leave handled false, so they also
	 * reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				this.applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.applyShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.applyRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.applyRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.applyRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String shareText = "";

				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackName = this.audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, trackName);
					}

					final AudioItem playing = this.audioService.getCurrentItem();
					if (playing != null && playing.isUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playing.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeTrack(this.playlist.getCurrentItem());
				}

				// The fallback text uses the ColorUtils name for themeColor.
				if (shareText.length() == 0) { //We don't have anything in progress so use standard text.
					shareText = this.getString(R.string.listening_to,
							ColorUtils.getAppLabel(this, this.themeColor));
				}
				final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				this.startActivity(sharingIntent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				this.saveListPosition();
				this.expandPlaylist();

				final String eventAction = getEventAction();
				final String eventLabel = this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio609075");

				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause so the list reopens where it was.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2 each optional section (artist, album, year, stream stats, description) is shown
	 * with its heading and divider only when its text is non-empty, and the title falls back to a
	 * no-title string. For dialog 3 the fetch for the pending track starts here, each time the
	 * dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView text;
				View heading;
				View line;

				text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll runs after the dialog's views are laid out.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, Audio609075.this.trackInfoScrollY);
								}
							});
						}
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams use the url task unless their uri matches lastFailedUrl; assets are
			// opened through the asset manager; any other track is read by path. With no pending
			// track an error runnable is posted.
			final AudioItem fTrack = this.pendingTrack;
			if (fTrack != null) {
				// A live-stream url equal to lastFailedUrl is not fetched again; the dialog opens
				// with empty stream info instead.
				if (fTrack.type.isLiveStream()) {
					if (this.isDifferentFromLastFailed(fTrack.uri)) {
						this.pendingTrack = fTrack;

						final UrlTrackInfoTask.FetchCallback listener = new TrackInfoFetchCallback(this, fTrack);

						final UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
						this.pendingTask = task;
						task.execute(new String[]{fTrack.uri});
					} else {
						this.showTrackInfo(fTrack, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrack = fTrack;

					final DetailsCallback listener = new TrackDetailsCallback(this, fTrack);

					if (fTrack.isAsset()) {
						final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						this.pendingTask = task;
						try {
							final String folder = this.playlist.audioFolder;
							// An asset path is the playlist's audio folder plus the uri, for
							// example folder "a" and uri "t.mp3" give "a/t.mp3"; without a folder
							// the uri is used as is.
							final String path = folder != null && !"".equals(folder)
									? folder + "/" + fTrack.uri
									: fTrack.uri;
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (final IOException e) {
							// A missing or unopenable asset clears the pending fetch and posts a
							// runnable for the track instead of starting a task.
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new TrackInfoRunnable(this, fTrack));
							}
						}
					} else {
						final FileTrackInfoTask task = new FileTrackInfoTask(listener);
						this.pendingTask = task;
						task.execute(new String[]{fTrack.uri});
					}
				}
			} else {
				if (this.handler != null) {
					this.handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes each time the
	 * menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

			MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
			if (menuItem != null) {
				final SubMenu submenu = menuItem.getSubMenu();
				if (submenu != null) {
					final ShuffleMode shuffleMode = this.getEffectiveShuffleMode();
					final int resId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
					menuItem = submenu.findItem(resId);

					if (menuItem != null) {
						menuItem.setChecked(true);
					}
				}
			}


			menuItem = menu.findItem(R.id.repeat_mode);
			if (menuItem != null) {
				final SubMenu submenu = menuItem.getSubMenu();
				if (submenu != null) {
					int resId;
					final RepeatMode repeatMode = this.getEffectiveRepeatMode();
					switch (repeatMode) {
						case ONE_TRACK:
							resId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							resId = R.id.repeat_mode_all;
							break;
						case OFF:
						default:
							resId = R.id.repeat_mode_off;
							break;
					}
					menuItem = submenu.findItem(resId);

					if (menuItem != null) {
						menuItem.setChecked(true);
					}
				}
			}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones used by setRingtoneWithPermission and set the matching sound only
	 * when permission was granted. The stored request is cleared afterwards whatever the outcome,
	 * including for codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, an EXPANDED status triggers a new expansion and a SAVED status a
	 * reload with a one-day limit (24 * 60 * 60 * 1000 = 86400000 ms); other statuses leave the
	 * playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio609075_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks the instance as retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate; the dialog's scroll position is read live from its
	 * view so the description reopens at the same place.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}

		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroll = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service once, guarded by the two flags, since the connection arrives later;
	 * the cache service is both started and bound. Receivers are registered only when their field
	 * is null, which onStop restores. updatePlayerUi runs before the connection arrives, so the UI
	 * shows its idle state until onServiceConnected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;

			// The bind intent uses the service's START action with player type 0.
			final Intent intent = new Intent("net.quatalor.shariah.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// A started service keeps running after this activity unbinds.
		this.startService(new Intent("net.quatalor.shariah.AudioCache.action.START", null, this, AudioCacheService.class));
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.quatalor.shariah.broadcast.STATE_CHANGED");
			filter.addAction("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.quatalor.shariah.broadcast.POSITION_CHANGED");
			filter.addAction("net.quatalor.shariah.broadcast.TRACK_CHANGED");
			filter.addAction("net.quatalor.shariah.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.quatalor.shariah.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.quatalor.shariah.Audio609075.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, undoes both bindings and unregisters every receiver registered in onStart.
	 * Cached views are dropped so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The blink starts again when the audio service connects on the next start.
		this.stopBlinking();

		if (this.playlistExpandable && !Audio609075_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// serviceBinding is included so a bind whose connection has not arrived yet is also
		// undone.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}


		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;

		this.stopRefreshProgress();
	}

	/**
	 * A toolbar colour of -1 leaves the controls background unchanged; the accent is passed on,
	 * and applyThemeColors itself treats -1 as "derive from the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(final int tbColor, final int accentColor) {
		if (tbColor != -1) {
			this.toolbarColor = tbColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Brings the cache state of the playlist's tracks in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set before execute; the background work reads the activity's playlist and services
		 * through it.
		 */
		Audio609075 activity;

		/**
		 * Walks the playlist off the main thread and makes each cached item match the files and
		 * the player. A downloaded flag without a file, or without storage, is cleared; a
		 * DOWNLOADED state without the flag sets the flag when the file exists and resets to NONE
		 * when it does not. With a bound audio service, queued items start downloading when
		 * allowed, and playing or streaming marks move to STOPPED unless the track is the current
		 * one. Returns whether anything changed.
		 */
		@Override
		protected final Boolean doInBackground(final Void... params) {
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean storageAvailable = NetworkUtils.isStorageAvailable();
				final boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// so the matches call below compares against that item instead.
					final AudioItem current = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						final String uri = track.uri;
						final boolean isCurrentTrack = track.matches(current);
						if (activity.audioCacheService.containsItem(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
								if (track.isCacheable() && !track.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(track.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentTrack)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track gets STREAMING or PLAYING while playing and PAUSED
						// while paused; a stopped player leaves its state alone.
						if (isCurrentList && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded flag and the file on
					// storage are reconciled.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						final String uri = track.uri;
						if (activity.audioCacheService.containsItem(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when something changed and the task was not cancelled, which
		 * onStop and a new cache connection do.
		 */
		@Override
		protected final void onPostExecute(final Boolean changed) {
			if (!isCancelled() && changed && activity.trackList != null) {
				final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
