/*
 * Owns one MediaPlayer and the list it plays from, and moves through Preparing, Playing, Paused
 * and Stopped. Start actions go from onStartCommand to handlePlay, pause, stop or move. play
 * builds a new player from an asset, a cached file or the remote uri and prepares it
 * asynchronously; onPrepared starts it and onCompletion advances. Lists from the managers arrive
 * on worker threads and are posted to main, where takePlaylist handles them. Every state change
 * passes through setState, which moves the notification and broadcasts.
 */
package net.quatalor.shariah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: assets under the list's audio folder, URLs
 * (from the cached file once AudioCacheService has downloaded them) and live streams. The screens
 * bind to it and hand it their list, then start it with the play, pause, stop, previous and next
 * actions. It reports through local broadcasts and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The constant names are the STATE extra's values.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "net.quatalor.shariah.audio.action.";
	private static final String EXTRA = "net.quatalor.shariah.extra.";
	private static final String BROADCAST = "net.quatalor.shariah.broadcast.";
	private static final String CHANNEL = "audio_player";

	/**
	 * The running service, for the managers' static callbacks. Only read and written on main.
	 */
	private static AudioService instance;

	/**
	 * Where the next playback starts, in ms; reset to 0 once it has started.
	 */
	public int startPosition;
	/**
	 * This is the object handed to setPlaylist, so the index, repeat mode and playerState written
	 * here reach whoever else holds it.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release; position, duration and seeking read the
	 * player only while it holds.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean autoResume;
	/**
	 * Read only while no list is held; otherwise getRepeatMode uses the list's own mode.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Taken from the bind or play intent and sent in every STATE_CHANGED broadcast; an intent
	 * without it keeps the last value.
	 */
	private int playerType;
	private String nowPlayingText;
	/**
	 * A play request for a list the service does not hold; it waits for the manager to load it.
	 */
	private String pendingPlaylistId;
	/**
	 * The waiting TRACK_INDEX, possibly -1; takePlaylist plays it only if the loaded list accepts
	 * it as a valid index.
	 */
	private int pendingIndex;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called on a manager's worker before it broadcasts PLAYLIST_LOADED.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		offer(loaded);
	}

	/**
	 * Called on a manager's worker with the expanded list.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		offer(expanded);
	}

	private static void offer(final Playlist p) {
		if (p != null) {
			// Posting to the main looper keeps every read and write of instance and playback state
			// on main.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (instance != null) {
						instance.takePlaylist(p);
					}
				}
			});
		}
	}

	/**
	 * A list from a manager answers a play request that waits for it. Otherwise it is taken when
	 * the service holds no list or a stopped copy of it, and played at once with auto-resume.
	 */
	private void takePlaylist(Playlist p) {
		// If the loaded list lacks the pending index, the request keeps waiting and the checks
		// below apply.
		if (p.id != null && p.id.equals(pendingPlaylistId) && p.isValidIndex(pendingIndex)) {
			pendingPlaylistId = null;
			setPlaylist(p);
			play(pendingIndex);
		} else if (playlist == null || (state == PlaybackState.Stopped && playlist.isSameAs(p))) {
			setPlaylist(p);
			if (autoResume && p.getCurrentIndex() >= 0) {
				play(p.getCurrentIndex());
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
				getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground(true);
		// The static is cleared only if it still points here, so a newer instance that set it in
		// onCreate keeps it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			handlePlay(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			move(false);
		} else if (getNextAction().equals(action)) {
			move(true);
		}
		return START_NOT_STICKY;
	}

	/**
	 * PLAY for the paused current track resumes it; otherwise the track at TRACK_INDEX (or the
	 * list's current one) starts. When PLAYLIST_ID names a list the service does not hold, e.g.
	 * after the process was lost while a download ran, PLAYLIST_LOAD_INTENT has its manager load
	 * the saved list, and the track plays when the manager hands it over.
	 */
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A named list other than the held one, or any named list when none is held, goes through
		// its manager.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (load != null) {
				try {
					load.send();
					// The request is recorded only after send succeeds; a cancelled intent leaves
					// nothing waiting and ends in an error.
					pendingPlaylistId = playlistId;
					pendingIndex = index;
					setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
					return;
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
			broadcastError(getString(R.string.audio_error_no_playlist));
			return;
		}
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.audio_error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// A missing or invalid index falls back to the current track, or to 0 when the current
			// index is -1.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// A paused player resumes only for the same uri; any other track is released and rebuilt
		// by play.
		if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			play(index);
		}
	}

	private void play(int index) {
		AudioItem item = playlist.getItem(index);
		// The index is stored first, so TRACK_CHANGED receivers already see the new current track.
		playlist.setCurrentIndex(index);
		releasePlayer();
		currentItem = item;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (item.isAsset()) {
				String folder = playlist.audioFolder;
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor is closed right after setDataSource, and the finally block
					// closes it also when setDataSource throws.
					afd.close();
				}
			} else {
				String cached = getCachedFile(item);
				// With no usable cached file the uri is played from the network, and isStreaming
				// reports that.
				streaming = cached == null;
				player.setDataSource(streaming ? item.uri : cached);
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	/**
	 * The downloaded copy of a URL item, or null to stream it.
	 */
	static String getCachedFile(AudioItem item) {
		// Only the main cache file's map is checked. A URL item counts as cached only when that
		// map marks it downloaded and its recorded path exists on disk.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (item.isCacheable() && cache != null && cache.isDownloaded(item.uri)) {
			String path = cache.getFilePath(item.uri);
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			prepared = true;
			// The start position is used once, so the next track starts at 0 unless seekTo sets a
			// new one.
			int position = startPosition;
			startPosition = 0;
			if (position > 0) {
				mp.seekTo(position);
			}
			mp.start();
			setState(PlaybackState.Playing);
			broadcastPosition(position);
		}
	}

	/**
	 * One repeated track plays again. Otherwise the next in play order follows; past the last
	 * one playback stops unless all tracks repeat.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		int index = playlist != null ? playlist.getCurrentIndex() : -1;
		// With no list or no current index nothing can follow, so playback ends.
		if (index < 0) {
			stop();
		} else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
			play(index);
		} else {
			// When next leaves the index unmoved at the end of the play order, playback stops
			// unless ALL_TRACKS is set. In that case the same index plays again, so a one-track
			// list with ALL_TRACKS replays track 0.
			playlist.next(Playlist.AdvanceReason.MANUAL);
			if (playlist.getCurrentIndex() == index && getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS) {
				stop();
			} else {
				play(playlist.getCurrentIndex());
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, even for a stale player.
		return true;
	}

	private void fail() {
		// The text is read before the reset, so the message names the failed track rather than the
		// no-track label.
		String title = getNowPlayingText();
		releasePlayer();
		currentItem = null;
		nowPlayingText = null;
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.audio_error_cannot_play, title));
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		pendingPlaylistId = null;
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		setNowPlayingText(null);
		stopSelf();
	}

	/**
	 * Moves through the list's play order; a stopped player only moves its current index. At
	 * either end of the order nothing changes unless all tracks repeat.
	 */
	private void move(boolean forward) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		int from = playlist.getCurrentIndex();
		if (forward) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
		} else {
			playlist.previous();
		}
		// An unmoved index ends here unless ALL_TRACKS is set. Then the same track restarts, or a
		// stopped player only rebroadcasts TRACK_CHANGED.
		if (playlist.getCurrentIndex() == from && getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS) {
			return;
		}
		if (state == PlaybackState.Stopped) {
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// These flags are reset even when no player exists, so they never outlive the player they
		// describe.
		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == PlaybackState.Stopped) {
			// Stopped removes the notification, and Paused leaves the foreground but keeps the
			// notification shown. Preparing and Playing post or refresh it in the foreground.
			stopForeground(true);
		} else if (newState == PlaybackState.Paused) {
			stopForeground(false);
		} else {
			startForeground(R.id.audio_player_notification, buildNotification());
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	/**
	 * Tapping it opens the list's screen, which then leaves playback as it is.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		if (playlist != null && playlist.ownerClassName != null) {
			// The owning activity is opened by class name. SINGLE_TOP reuses it when it is on top,
			// and the fromNotification extra marks the source.
			Intent open = new Intent().setClassName(this, playlist.ownerClassName)
				.putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every build replace the extras of one
			// shared PendingIntent.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
			builder.setContentText(playlist.title);
		}
		return builder.build();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastPosition(int ms) {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", ms);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the default category, so receivers whose filters list
		// CATEGORY_DEFAULT still match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the list as it is. The track that plays goes on until a play, previous or next
	 * action picks one from the new list.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;
		if (p != null) {
			// The new list takes the current playback state, even when its own current track
			// differs from the one playing.
			p.playerState = state;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * Playing from the network rather than from an asset or the cache.
	 */
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	public String getNowPlayingText() {
		// A null or empty text falls back to the no_track string, so callers never get null.
		return nowPlayingText != null && nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
	}

	/**
	 * -1 while nothing is prepared.
	 */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * Before the track is prepared this sets where it starts.
	 */
	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			broadcastPosition(ms);
		} else {
			// The position is kept until onPrepared, which seeks there and resets it;
			// seekTo(30000) while preparing starts the track at 30 s.
			startPosition = ms;
		}
	}

	/**
	 * With auto-resume a list handed over by a manager starts playing at once.
	 */
	public void setAutoResume(boolean b) {
		autoResume = b;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode m) {
		// The mode is stored here and in the list, so it survives while no list is held and stays
		// with the list once one is.
		repeatMode = m;
		if (playlist != null) {
			playlist.repeatMode = m;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}
}
