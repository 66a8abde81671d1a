/*
 * Runs an audio track-list screen. It builds or loads a Playlist and shows it in a RecyclerView
 * through TrackListAdapter, and it drives playback by sending intents to a bound AudioService
 * while a bound AudioCacheService records downloaded copies. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the list, cancels the cache sync,
 * unbinds and unregisters, so code reached from callbacks checks the service fields for null.
 * Playlist data arrives from resource arrays or from Audio609071_PlaylistManager broadcasts, goes
 * into the playlist field and is handed to the service by syncServicePlaylist. Shuffle and repeat
 * modes are kept in a named SharedPreferences file and copied onto each new list.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for the control bar and as the row-click and context-menu listener
 * that TrackListAdapter receives in refreshAdapter.
 */
public class Audio609071 extends AndromoActivity
		implements View.OnClickListener,
		TrackListAdapter.AudioItemClickListener,
		TrackListAdapter.AudioItemContextMenuListener {

	/**
	 * Name of the cache index that cacheService.setCurrentFile selects on every cache connection.
	 * The older per-screen "Audio609071_cache.dat" is merged into it and deleted at the same
	 * moment.
	 */
	private static final String AudioCacheFilename = "audio_cache.dat";
	/**
	 * File name sent as the FILENAME extra with every load, save and expand request to the
	 * playlist manager, and to createLoadIntent for download-then-play.
	 */
	private static final String PlaylistFilename = "Audio609071_playlist.json";
	/**
	 * Dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 * TrackInfoDialog shows the collected details, and GettingTrackInfoDialog is the progress
	 * dialog whose preparation starts the lookup.
	 */
	static final int TrackInfoDialog = 2;
	static final int GettingTrackInfoDialog = 3;
	/**
	 * Static, so one checker serves every instance of this screen through isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;

	private static boolean sFirstLaunch = true;
	private final Handler handler = new Handler();
	int themeColor = -1;
	protected RecyclerView recyclerView;
	/**
	 * Row to start playing once both the playlist and the service exist, or -1 for none. It is
	 * read from the "AutoPlayTrack" extra in onCreate and reset to -1 by whichever of
	 * onServiceConnected and refreshAdapter consumes it first, so a later reconnect does not
	 * replay it.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * progressWhenReady remembers a progress request made before that item existed. All three
	 * flags are carried across recreation in onSaveInstanceState.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean progressWhenReady;
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	boolean showingTrackInfo;
	/**
	 * isNewBadUrl compares stream URLs against this value. A URL equal to it skips the network
	 * lookup and shows empty stream info. It survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastFailedUrl;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is captured in onSaveInstanceState while the
	 * dialog shows and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the dialog text between setTrackInfoText and onPrepareDialog, and they
	 * are saved so a recreated activity can redraw the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is pending. It is saved as "GettingTrackInfo", so
	 * onCreate can treat the restore as track-info-in-progress.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	private String statusText;
	private MenuItem refreshMenuItem;
	private int controlsColor;
	/**
	 * Pending ringtone request: the code (1 ringtone, 2 notification, 3 alarm) and the playlist
	 * row, or -1 when none is pending. They outlive the permission dialogs and the settings round
	 * trip, and every outcome path resets both to -1.
	 */
	private int storageRequestCode = -1;
	private int storageRequestIndex = -1;

	private Audio609071.CacheSyncTask cacheSyncTask;
	private boolean blinkVisible = false;

	private AudioService audioService;
	/**
	 * audioBound becomes true on connection. audioBinding is set from each bindService call until
	 * onStop. Together they stop onStart and playTrackAt from binding twice, and they let onStop
	 * unbind a connection that is still pending.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private boolean retainingInstance;
	private Toast toast = null;

	/**
	 * -1 is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: as an ARGB color, white with alpha 0xDF.
	 * Both tints keep this value until applyThemeColors runs.
	 */
	private int activeColor = -1 & 0xDfffffff;
	private int inactiveColor = -1 & 0xDfffffff;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * With all flags true as initialised, every context-menu entry is offered (the ringtone entry
	 * also needs a cellular radio) and the share item is shown as an action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// Takes the service instance from the binder. The code after this point checks
			// audioService for null before use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			updateSeekBarAndLabels();
			// A paused track on this screen's list restarts the blinking time label, because
			// onStop stopped the blink and left it visible.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds no list, it adopts this one without starting playback.
				// startPosition and auto-resume are reset as at every setPlaylist call here.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Pending autoplay runs here when the service connects after the playlist is
				// ready. Example: launched with AutoPlayTrack 2, row 2 starts on connect and the
				// field returns to -1.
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

			// Indicators are redrawn from getShuffleMode and getRepeatMode, where the saved
			// preference takes precedence over the lists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The file is selected and the legacy file merged before the sync starts, so the sync
			// reads the merged index. A running sync is cancelled first so only one task scans the
			// list.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile(AudioCacheFilename);
			cacheService.mergeAndDelete("Audio609071_cache.dat");
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// owner must be set before execute, because doInBackground and onPostExecute read the
			// activity only through it.
			cacheSyncTask.owner = Audio609071.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	private AudioCacheService cacheService;

	/**
	 * Each tick shows or hides the current-time label and flips blinkVisible, so successive ticks
	 * alternate. stopBlinkAndShowTime stops it and forces the label visible.
	 */
	private BlinkController blinker = new BlinkController(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	/**
	 * Refreshes the seek bar and the time label from the service position in milliseconds, then
	 * reposts itself after 1000 ms only while the service reports playing. A pause or stop ends
	 * the chain. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(timeFor(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. With no title, the text is the uri (or empty when there
	 * is none). Otherwise non-empty album, artist and year go in parentheses, comma-separated, and
	 * a URL item appends its uri after a space. Example: title "Intro", album "Live", artist
	 * "Band", no year gives "Intro (Live, Band)".
	 */
	private String getListeningToText(AudioItem current) {
		String text = "";
		if (current != null) {
			String title = current.title;
			if (title == null || title.length() <= 0) {
				String trackUrl = current.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					text = current.uri;
				}
			}
			else {
				String album = current.album;
				String artist = current.artist;
				String year = current.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				else {
					text = title;
				}

				if (current.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += current.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public final void onTrackSelected(int position) {
		if (position < 0)
			return;

		playTrackAt(position);
		getEventKey();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio609071");
	}

	/**
	 * Records the request first so the asynchronous paths can find it. If permission is already
	 * granted, it acts at once and clears the request. Otherwise it shows a rationale dialog or
	 * goes straight to the system prompt, whose answer returns to onRequestPermissionsResult with
	 * the same request code.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {
		storageRequestCode = requestCode;
		storageRequestIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new HandleConfirmAccess(),
						new android.content.DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								Audio609071.this.storageRequestCode = -1;
								Audio609071.this.storageRequestIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else {
			// The request code selects the ringtone type: 1 ringtone, 2 notification, 3 alarm. Any
			// other code does nothing.
			switch (requestCode) {
				case 1:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			storageRequestCode = -1;
			storageRequestIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved file, passing the allowed age. The
	 * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliseconds) {
		Intent serviceIntent = new Intent(
				"net.quatalor.shariah.Audio609071.PlaylistManager.action.LOAD",
				null,
				this,
				Audio609071_PlaylistManager.class);
		serviceIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", PlaylistFilename);
		serviceIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	/**
	 * Both buttons go to the same listener, which switches on the button id. Back or an outside
	 * touch goes to cancelListener instead, so callers must reset the pending request in both
	 * places.
	 */
	private void showConfirmDialog(
			String message,
			android.content.DialogInterface.OnClickListener resultListener,
			android.content.DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, resultListener)
				.setNegativeButton(android.R.string.cancel, resultListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * OK repeats the system permission request using the stored code. Cancel drops the pending
	 * request.
	 */
	private class HandleConfirmAccess implements android.content.DialogInterface.OnClickListener {
		@Override
		public final void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(Audio609071.this,
							new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio609071.this.storageRequestCode);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Permission denied
					Audio609071.this.storageRequestCode = -1;
					Audio609071.this.storageRequestIndex = -1;
					break;
			}
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult checks canWriteSettings again before moving on to the storage permission
	 * step.
	 */
	private class HandleConfirmSettingsAccess implements android.content.DialogInterface.OnClickListener {
		@Override
		public final void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Send user to the settings screen to grant access
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.quatalor.shariah"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Permission denied
					Audio609071.this.storageRequestCode = -1;
					Audio609071.this.storageRequestIndex = -1;
					break;
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label string. Other values throw, and every caller in
	 * this class passes one of the three types.
	 */
	private String getTypeLabel(int ringtoneType) {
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
	 * Returns "audio_event". It is static and has no side effects.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * With stream info that is neither null nor ShoutcastInfo.empty(), the song title goes after
	 * two line separators and a five-line block is built (status, listeners, peak, max, bitrate).
	 * Artist, album and year are always cleared, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfoText(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle =
					info.getSongTitle().length() > 0 ?
							item.title + newline + newline + info.getSongTitle() :
							item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else {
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
	 * Clears the pending lookup first, so onSaveInstanceState stops recording it. The UI work is
	 * posted to the handler built with the activity.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before showing the result, and
					// showingTrackInfo is set before showDialog because onPrepareDialog returns
					// early while it is false.
					removeDialog(GettingTrackInfoDialog);
					setTrackInfoText(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TrackInfoDialog);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastFailedUrl. Example: with lastFailedUrl "a",
	 * "b" gives true and "a" or null gives false.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * False when the cache service is unbound or the name is empty. Otherwise the name is resolved
	 * through getFilePath and checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Uses the activity's own preferences (getPreferences with a mode), not the named file used
	 * for the play modes. It stores the first fully visible row (0 when none is), plus the player
	 * state and current index when a list exists. commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * Scrolls back to the row stored by saveListState, or row 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. The no-argument overload keeps
	 * it apart from the activity-scoped file.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences(
				"net.quatalor.shariah.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns SEQUENTIAL when nothing is stored. valueOf throws on a stored name that no longer
	 * matches the enum.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * The saved preference wins. The lists and the SEQUENTIAL default are reached only when the
	 * preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so it returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * SHUFFLE keeps the current icon and applies the active tint. Every other mode reloads the
	 * shuffle icon and applies the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int color = inactiveColor;
			Drawable drawable;
			switch (shuffleMode) {
				case SEQUENTIAL:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					image.setImageDrawable(drawable);
					color = inactiveColor;
					image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					color = activeColor;
					image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					image.setImageDrawable(drawable);
					color = inactiveColor;
					image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both lists. On SHUFFLE the activity list is reshuffled, and the service
	 * list is shuffled only when hasSameOrder says its order differs from the activity list. The
	 * mode is then saved, and a toast is shown for non-empty messages.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		Playlist activityPlaylist = playlist;
		Playlist servicePlaylist = null;
		if (activityPlaylist != null) {
			activityPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				activityPlaylist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			boolean sameOrder = false;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				sameOrder = activityPlaylist != null && servicePlaylist.hasSameOrder(activityPlaylist);
				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Returns OFF when nothing is stored. valueOf throws on an unknown stored name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getShuffleMode: the saved value, then the lists, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * OFF uses the repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both with the active tint applied last.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = activeColor;
			Drawable drawable;
			switch (repeatMode) {
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					color = inactiveColor;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					color = activeColor;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(ThemeUtils.resolveColor(Audio609071.this, R.attr.colorPrimary));
					color = activeColor;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					color = inactiveColor;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service takes the mode through its setter and the local list through its field. The mode
	 * is then saved to preferences and the indicator redrawn.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Before the menu exists there is no item to expand, so the request is remembered and
	 * onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The pause button shows only when playing is true and the service holds this screen's list.
	 * Example: the service is playing another screen's list, so the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean paused = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (paused) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (paused) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateSeekBarAndLabels() {
		// Looked up again on every call because onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only for this screen's list. The title is replaced only when no
			// title view is cached, no status is set, or the status is the no-track text, so a
			// title set by broadcasts is kept.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					String timeText;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = timeFor(position);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int total = audioService.getDuration();
					if (total != -1) {
						timeText = timeFor(total);
					}
					else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it holds this list, but the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTimeText(timeFor(progress));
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
			}
			else {
				// With no service or another list playing, everything resets to zero and "no
				// track", and the rows are redrawn to drop any highlight.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinkAndShowTime();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlinkAndShowTime() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Positions and durations here are in milliseconds.
	 */
	private static String timeFor(int msec) {
		return TimeFormatter.format(msec);
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is stored even when the view is missing, because other code compares it with the
	 * no-track string.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * True when the service holds a list that isSameAs this one, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean sameList = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			sameList = playlist.isSameAs(servicePlaylist);
		}
		return sameList;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and (for
	 * ringtones only) a cellular radio. Each failed check shows a toast. Otherwise the item, the
	 * audio folder and the type go to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// We can't copy a stream!
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.quatalor.shariah.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("net.quatalor.shariah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void playTrackAt(int index) {
		// The list index moves even when no service is bound, so the highlight follows the tap.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is taken from the adapter, and no playback starts when the adapter returns
		// null.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Cleared so setTrackTitle looks the view up again.
			titleView = null;
			// Ensure that service is starting first, then bind to it
			if (!audioBound) {
				audioBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBarAndLabels();
			}
		}
	}

	/**
	 * Called after the playlist field already holds newPlaylist. If the service holds a different
	 * list (neither identical nor isSameAs the new one), it returns early and the service keeps
	 * it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item is the service's current item.
					// Otherwise the current item is searched for in the new list, first by item
					// and then by uri. Example: the service is playing X, and X is at row 6 of the
					// reloaded list, so index 6 is used.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							position = newPlaylist.indexOf(serviceItem);
							if (position == -1) {
								// Fall back to the file name
								position = newPlaylist.indexOf(serviceItem.uri);
							}
						}
						else {
							position = -1;
						}
					}

					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new list inherits the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}

			// startPosition is reset whenever the service's list is replaced. The same reset follows
			// every setPlaylist call in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Listens for broadcasts from the playlist manager and sets the adapter contents
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// True when a service is bound and holds either no list or the previous list. It
				// is computed before playlist is replaced, because afterwards the comparison would
				// be against the new list.
				boolean sameList = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// Modes are read before the swap and copied onto the new list, so a reload keeps
				// the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio609071_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If the service was on the old list, it takes the new one even when
					// syncServicePlaylist returned early.
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Same handling as an expansion, but the loaded list is also saved, and the seek
				// bar and the pause blink are refreshed.
				boolean sameList = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio609071_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBarAndLabels();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws on a status name the enum lacks. Only ERROR_EXPANDING has an
					// effect, ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for broadcasts from SetRingtoneService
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

	/**
	 * Listens for broadcasts from AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Listens for broadcasts from AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's list, so playback
			// started elsewhere leaves these controls alone.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("net.quatalor.shariah.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("net.quatalor.shariah.extra.STATE");
				intent.getIntExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateText)) {
					// Preparing shows the new title with the pause button and a zeroed position.
					// Stopped clears the title unless it already reads "no track". Playing
					// refreshes everything. Paused restarts the blinking time.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinkAndShowTime();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkAndShowTime();
						if (statusText != null && !statusText.equals(Audio609071.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBarAndLabels();
						updatePlayPauseButtons(true);
						stopBlinkAndShowTime();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so their status follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.quatalor.shariah.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in milliseconds and defaults to 0 when the extra is absent.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.quatalor.shariah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(timeFor(seekPosition));
				}
			}
			else if ("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.quatalor.shariah.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". While stopped with a real title showing, the
				// title is blanked instead. Example: stop after playing "Intro" clears "Intro"
				// rather than replacing it.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio609071.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("net.quatalor.shariah.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.quatalor.shariah.broadcast.ERROR".equals(action)) {
				// Service errors replace the title with the message.
				String message = intent.getStringExtra("net.quatalor.shariah.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * An AsyncTask to find downloaded files and update their status.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by the cache connection before execute. Every read of activity state goes through
		 * it.
		 */
		Audio609071 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changedAny = false;

			if (owner.playlist != null && owner.cacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean networkAvailable = NetworkUtils.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem current = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = owner.playlist.size();
					// The loop checks isCancelled on each item, so onStop and reconnects can end a
					// scan partway through.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.uri;
							boolean thisIsCurrent = item.matches(current);

							if (owner.cacheService.containsItem(trackUrl)) {
								CacheItem cacheItem = owner.cacheService.getItem(trackUrl);
								if (cacheItem.downloaded) {
									boolean available = storageAvailable && owner.cachedFileExists(cacheItem.fileName);
									if (!available) {
										owner.cacheService.setItemFlag(trackUrl, false);
										changedAny = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = storageAvailable && owner.cachedFileExists(cacheItem.fileName);
									if (available) {
										owner.cacheService.setItemFlag(trackUrl, true);
									}
									else {
										owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changedAny = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items start downloading only when the network allows
								// downloads and the item is cacheable and not a live stream.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any row other than the
									// service's current item is turned to STOPPED.
									if (!samePlaylist || !thisIsCurrent) {
										owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
										changedAny = true;
									}
								}
							}

							// The current item's mark is set to STREAMING, PLAYING or PAUSED from
							// the live service state.
							if (samePlaylist && thisIsCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
									changedAny = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
									changedAny = true;
								}
							}
						}
					}
				}
				else {
					// With no audio service bound, only the file reconciliation runs. Playback
					// marks are left alone.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.uri;

							if (owner.cacheService.containsItem(trackUrl)) {
								CacheItem cacheItem = owner.cacheService.getItem(trackUrl);
								if (cacheItem.downloaded) {
									boolean available = storageAvailable && owner.cachedFileExists(cacheItem.fileName);
									if (!available) {
										owner.cacheService.setItemFlag(trackUrl, false);
										changedAny = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = storageAvailable && owner.cachedFileExists(cacheItem.fileName);
									if (available) {
										owner.cacheService.setItemFlag(trackUrl, true);
									}
									else {
										owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changedAny = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.cacheService;
			}

			return changedAny;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On devices without write-settings access, a confirmation comes first. OK leads to the
	 * settings screen, and onActivityResult then continues with the storage step for the stored
	 * code and row.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
		storageRequestCode = requestCode;
		storageRequestIndex = itemIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new HandleConfirmSettingsAccess(),
				new android.content.DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Audio609071.this.storageRequestCode = -1;
						Audio609071.this.storageRequestIndex = -1;
					}
				});
	}

	/**
	 * A single Toast is created lazily and reused, with its text changed on each call. Empty
	 * messages are ignored.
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
	 * Colors play, pause, prev, next, the title and both time labels with the active tint, and
	 * shuffle and repeat with the inactive tint. Called from onCreate with WHITE and from
	 * onToolbarSwatchReady with the toolbar text color.
	 */
	private void applyThemeColors(int controlsColor) {
		// WHITE means no usable swatch color. The control color is then the contrast of the
		// toolbar theme color. Without a toolbar theme, activeColor keeps its previous value.
		if (controlsColor == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				controlsColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId));
				activeColor = controlsColor;
			}
		}
		else {
			activeColor = controlsColor;
		}

		// inactiveColor is the inactive tint. It starts equal to the active color and becomes a
		// blend with the toolbar color only when a toolbar theme resolves.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId), activeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	//
	// AndromoActivity overrides
	//

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio609071_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub is inflated before any control lookup, because every button below
		// lives in that layout.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio609071_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking a new
			// one.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The adapter is attached later by refreshAdapter, once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ColorUtils.getDefaultColor(this);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			// Was showing track info?
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// restoringTrackInfo is true when the dialog was open or a lookup was pending. Either
			// case makes the load below ignore the saved file's age.
			restoringTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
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

			// Were we refreshing?
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle: an expandable list is loaded (and refreshed if stale), while a
		// fixed list is built straight from the resource arrays and shown at once.
		if (!Audio609071_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio609071_track_types,
					R.array.Audio609071_track_files);
			if (playlistExpandable) {
				// Need to refresh to update (and save)
				needRefreshAction = true;
				// Example: a normal start allows a saved file up to 86,400,000 ms (one day) old.
				// Restoring track info passes 0.
				loadPlaylistIfStale(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio609071/playlist_3";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Audio609071_track_files,
						R.array.Audio609071_track_titles,
						R.array.Audio609071_track_descriptions,
						R.array.Audio609071_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else { // List in Audio609071_PlaylistManager, not Audio609071
			// While the manager is busy, only the flags are set (on a fresh start). The list
			// arrives by broadcast once onStart registers the receiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio609071_track_types,
						R.array.Audio609071_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio609071_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the ad in the background
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// WHITE tells applyThemeColors there is no swatch yet, so it derives the tint from the
		// toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int controlsColor, int toolbarTextColor) {
		// The bar background changes only for a real swatch color. The tints use the toolbar text
		// color.
		if (controlsColor != Color.WHITE) {
			this.controlsColor = controlsColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsColor);
			}
		}

		applyThemeColors(toolbarTextColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the ad in the background
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//
	// Activity overrides below this point
	//

	@Override
	public void onDestroy() {
		// The pending lookup is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. If access was granted and a request is pending,
		// the flow continues with the storage permission step. Otherwise the pending request is
		// dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (storageRequestCode != -1 && storageRequestIndex != -1) {
						requestStoragePermissionThenSet(storageRequestCode, storageRequestIndex);
					}
				}
				else {
					storageRequestCode = -1;
					storageRequestIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 match the ringtone types. A grant acts on the stored row, and other codes
		// go to the superclass. The pending request is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(storageRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(storageRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(storageRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		storageRequestCode = -1;
		storageRequestIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// earlier value is kept.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored whenever the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound with a START intent but not started here, so it lives only as long
		// as bindings or earlier starts keep it.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent serviceIntent = new Intent("net.quatalor.shariah.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and bound on every start. Its connection starts a new sync
		// each time.
		startService(new Intent("net.quatalor.shariah.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered once per start. onStop unregisters it and clears the field,
		// so the next start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.quatalor.shariah.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.quatalor.shariah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.quatalor.shariah.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.quatalor.shariah.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.quatalor.shariah.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("net.quatalor.shariah.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("net.quatalor.shariah.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("net.quatalor.shariah.Audio609071.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Always do this
		updateSeekBarAndLabels();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The blink starts again when the audio service connects on the next start.
		stopBlinkAndShowTime();

		// An expandable list is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Audio609071_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Don't kill the service, let it play in the background
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again.
		if (titleView != null)
			titleView = null;
		if (seekBar != null)
			seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists only: an EXPANDED status reruns the expansion, and a SAVED status
		// reloads the file if it is older than one day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio609071_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMSec = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(maxAgeMSec);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A progress request remembered earlier
		// is replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		if (needRefreshAction && progressWhenReady) {
			showRefreshProgress();
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check shuffle and repeat modes
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				// The checked sub-items mirror the modes from getShuffleMode and getRepeatMode, so
				// saved preferences decide them.
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem picked =
						subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (picked != null) {
					picked.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem picked = subMenu.findItem(id);
				if (picked != null) {
					picked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		Playlist.ShuffleMode mode = null;
		switch (item.getItemId()) {
			// The off case falls through with mode already set, so both shuffle items share one
			// call.
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			case R.id.shuffle_mode_on:
				if (mode == null)
					mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = false; // still need ancestor handler
				break;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_single:
				// Repeat choices are ignored without a playlist and then go to the superclass.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode;
					switch (item.getItemId()) {
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						case R.id.repeat_mode_off:
						default:
							repeatMode = Playlist.RepeatMode.OFF;
							break;
					}
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshAdapter can scroll back
				// to it after the reload.
				saveListState();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio609071");
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.share:
				// Share text comes first from the service's now-playing text plus the uri for URL
				// items, then from the list's current item, and finally from the app label.
				String listeningToText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningToText = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isUrl()) {
						if (listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem current = playlist.getCurrentItem();
					listeningToText = getListeningToText(current);
				}

				if (listeningToText.length() == 0) {
					listeningToText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, themeColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(sendIntent);

				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each item's id carries the row position. Groups 6 and 1 to 4 select track info, the
		// three ringtone types and share, and the ringtone entry needs a cellular radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularRadio()) {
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
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id carries the row position set in onCreateTrackContextMenu. Groups 1 to 3 pass
		// their group code on as the ringtone code.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// The item is stored before showDialog, because onPrepareDialog reads it to choose
				// the lookup.
				case 6:
					if (playlist != null) {
						AudioItem current = playlist.getItem(index);
						if (current != null) {
							trackInfoItem = current;
							showDialog(GettingTrackInfoDialog);
						}
					}
					handled = true;
					break;
				case 1:
					if (ringtoneEnabled) {
						// Ringtone
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(1, index);
						}
						else {
							requestWriteSettingsThenSet(1, index);
						}
					}
					break;
				case 2:
					// Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(2, index);
						}
						else {
							requestWriteSettingsThenSet(2, index);
						}
					}
					break;
				case 3:
					// Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(3, index);
						}
						else {
							requestWriteSettingsThenSet(3, index);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem current = playlist.getItem(index);
							if (current != null) {
								String listeningToText = getListeningToText(current);

								if (listeningToText.length() == 0) {
									listeningToText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, themeColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Downloads a non-stream track and plays it afterwards. It builds a PendingIntent
				// for the service PLAY action that carries the row, playlist id, manager prefix,
				// title and a nested PendingIntent that reloads the playlist. The two IdGenerator
				// ids keep the two PendingIntents apart.
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) { // Not stream
							int requestCode = IdGenerator.nextId();

							Playlist current = playlist;

							String title = track.title;

							Intent serviceIntent = new Intent("net.quatalor.shariah.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
							if (current != null) {
								serviceIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_ID", current.id);
							}
							serviceIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_MANAGER_PREFIX", Audio609071_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("net.quatalor.shariah.extra.TITLE", title);
							}

							Intent pmIntent = Audio609071_PlaylistManager.createLoadIntent(this, PlaylistFilename);
							serviceIntent.putExtra("net.quatalor.shariah.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), pmIntent, 0));

							// Create intent to go after download
							PendingIntent thisIntent = PendingIntent.getService(
									this,
									requestCode,
									serviceIntent,
									0);

							// With the cache service bound the download is queued directly.
							// Otherwise an intent carries the uri and the autoplay PendingIntent.
							if (thisIntent != null) {
								if (cacheService != null) {
									cacheService.enqueueDownload(track.uri, false, true, thisIntent);
								}
								else {
									Intent cacheIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", true);
									cacheIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY_INTENT", thisIntent);
									startService(cacheIntent);
								}

								getEventKey();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio609071");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Starts a download without playback, either directly or through a service intent
				// when unbound.
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) { // Not stream
							if (cacheService == null) {
								Intent serviceIntent = new Intent("net.quatalor.shariah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", track.uri);
								serviceIntent.putExtra("net.quatalor.shariah.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
							else {
								cacheService.downloadFile(track.uri);
							}
						}
					}
					break;
				case 13: // Cancel
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Play
					playTrackAt(index);
					getEventKey();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio609071");
					break;
				// Pause and stop act only when the row is the current one of the service's list.
				case 16: // Pause
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) { // Same list
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) { // Same list
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 18: // Uncache
					// Sets the cached size to 0. For the current row of the service's list, it
					// also seeks to 0 first.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) { // Same list
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUriAt(index), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUriAt(index), 0);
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
				case 19: // Delete
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService == null) {
								Intent serviceIntent = new Intent("net.quatalor.shariah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", track.uri);
								startService(serviceIntent);
							}
							else {
								cacheService.deleteDownload(track.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every group matched above counts as handled even when its checks did nothing.
			handled = true;
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TrackInfoDialog:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
						new android.support.v7.app.AlertDialog.Builder(this)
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
				break;
			case GettingTrackInfoDialog:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling ends the running lookup and removes the dialog, so the next
				// showDialog builds it again and onPrepareDialog starts a new lookup.
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(GettingTrackInfoDialog);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TrackInfoDialog:
				// Returns early after dismissal, so a reshown dialog without fresh data is not
				// refilled.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				// Each of the five sections shows its heading, line and text only when its string
				// is non-empty, and hides all three otherwise.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						String noTitleText = getString(R.string.track_has_no_title);
						titleText.setText(noTitleText);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View split = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (split != null)
						split.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (split != null)
						split.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				split = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (split != null)
						split.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (split != null)
						split.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				split = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (split != null)
						split.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (split != null)
						split.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				split = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (split != null)
						split.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (split != null)
						split.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				split = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (split != null)
						split.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the description's layout is not
							// measured until after this call returns.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (split != null)
						split.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;
			case GettingTrackInfoDialog:
				// Live streams with a new URL are fetched over the network. A stream whose URL
				// equals lastFailedUrl shows empty stream info at once. Assets and other files use
				// their own tasks.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Shoutcast
						if (isNewBadUrl(item.uri)) {
							trackInfoItem = item;
							UrlTrackInfoTask task = new UrlTrackInfoTask(new Audio609071_TrackInfoFetchCallback(this, item));
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
							return;
						}
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}

					trackInfoItem = item;
					DetailsCallback listener = new Audio609071_TrackDetailsCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetLocation = item.uri;

							// The asset path is prefixed with the list's audio folder, or
							// Playlist.AUDIO_FOLDER without a list. Example: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
							if (folder != null && !"".equals(folder)) {
								assetLocation = folder + "/" + assetLocation;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(assetLocation);
							task.execute(new AssetFileDescriptor[] {descriptor});
							return;
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio609071_TrackInfoRunnable(this, item));
							}
							return;
						}
					}
					FileTrackInfoTask task = new FileTrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] {item.uri});
					return;
				}
				// With no pending item, the error runnable is posted.
				if (handler != null) {
					handler.post(new Audio609071_TrackInfoErrorRunnable(this));
				}
				break;
			default:
				break;
		}
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"net.quatalor.shariah.Audio609071.PlaylistManager.action.SAVE",
				null,
				this,
				Audio609071_PlaylistManager.class);
		serviceIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", PlaylistFilename);
		// The list is handed over through setLoadedPlaylist, because the intent carries only the
		// file name.
		Audio609071_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as all three listeners. Later
		// calls just swap in the new list.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new TrackListAdapter(
					Audio609071.this,
					Audio609071.this,
					Audio609071.this,
					playlist,
					R.layout.audio_list_row_audio609071);
			recyclerView.setAdapter(adapter);
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on another list.
			// Example: the service is paused on this same list, so nothing restarts but the
			// request is still consumed.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!autoPlayFirst)
				return;
			else {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"net.quatalor.shariah.Audio609071.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio609071_PlaylistManager.class);

		// The manager is seeded with an empty list carrying the name, modes and owner. The
		// resource ids let it fill that list and save it afterwards.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio609071/playlist_3";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio609071_PlaylistManager.setLoadedPlaylist(builder.build());
		serviceIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609071_track_files);
		serviceIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609071_track_titles);
		serviceIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609071_track_descriptions);
		serviceIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609071_track_types);
		serviceIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", PlaylistFilename);
		serviceIntent.putExtra("net.quatalor.shariah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The progress ends on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error, or in onStop.
		showRefreshProgress();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the service this list and starts the current row, or row 0 when there
				// is no list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("net.quatalor.shariah.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("net.quatalor.shariah.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio609071");
			}
		}

		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}

		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}

		else if (id == R.id.prev) {
			// When the service holds this list it moves tracks itself. Otherwise only the local
			// highlight moves, and nothing plays.
			if (isCurrentPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.previous();

				// Simply update the adapter to show the new highlighted row
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				// Simply update the adapter to show the new highlighted row
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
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
