/*
 * Drives AudioService under Robolectric with a fake MediaPlayer and records each local broadcast
 * it sends. setUp binds the service, takes its instance from the binder and builds a four-track
 * list from resources. send() delivers a start command and then advances the main looper so a
 * track finishes preparing. The first test covers play, seek, pause, a cached download, a live
 * stream, stop, and a play intent that has to load its list first. The second test checks next and
 * previous under each repeat and shuffle mode.
 */
package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The prefixes of the service's broadcast actions (B) and intent extras (X); the receiver
     * strips B, so a record reads like "STATE_CHANGED Playing".
     */
    private static final String B = "net.quatalor.shariah.broadcast.";
    private static final String X = "net.quatalor.shariah.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every data source the fake player was asked to open, in order; the last entry shows whether
     * the current track came from its URL or from a file.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // every track lasts a second and is prepared 10 ms after it is asked for
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Recording happens inside the provider, so a source is added each time a player opens
            // it, repeats included.
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 10);
        });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras are appended in the fixed order STATE, SEEK_POSITION, NOW_PLAYING_TEXT,
                // ERROR_MESSAGE, so the expected strings in the tests depend on that order.
                String action = intent.getAction().substring(B.length());
                for (String extra : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(X + extra)) {
                        action += " " + intent.getExtras().get(X + extra);
                    }
                }
                broadcasts.add(action);
            }
        }, filter);
        Intent bind = new Intent("net.quatalor.shariah.audio.action.START", null, app, AudioService.class).putExtra(X + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The test calls the instance reached through the binder's serviceReference, while start
        // commands go through the controller.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
        // asset, url, stream and the Icecast-style stream: the feed entry is left to the manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio609064/playlist_0";
        list = builder.fromResources(app, R.array.Audio609064_track_files, R.array.Audio609064_track_titles,
                R.array.Audio609064_track_descriptions, R.array.Audio609064_track_types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(X + "TRACK_INDEX", index);
        }
        // Every send uses start id 1; the service is never stopped by start id here.
        controller.withIntent(intent).startCommand(0, 1);
        // 20 ms covers the 10 ms preparation, so a play command leaves the track playing and its
        // first position broadcast already recorded.
        idle(20);
    }

    /**
     * Advancing the looper clock is what moves the fake player's position and fires track
     * completion.
     */
    private void idle(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsAssetUrlAndStreamAndReportsStateAndPosition() throws Exception {
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // Track change and text come before Preparing, and Playing follows once the 10 ms
        // preparation is over.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), broadcasts);
        assertEquals("chime.wav", service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Chime", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        idle(300);
        // 310 = the 10 ms of play left in send's 20 ms idle after the 10 ms preparation, plus the
        // 300 ms idled here.
        assertEquals(310, service.getCurrentPosition());
        service.seekTo(700);
        // idle(0) runs the posted seek without moving the clock, so the position is exactly 700.
        idle(0);
        assertEquals(700, service.getCurrentPosition());
        broadcasts.clear();
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // send idled 20 ms after the pause, yet the position stays at 700.
        assertEquals(700, service.getCurrentPosition());
        send(service.getPlayAction(), 0);
        // Playing the current index again resumes it: only state changes are broadcast, with no
        // TRACK_CHANGED or preparation.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), broadcasts);

        send(service.getPlayAction(), 1);
        assertEquals("Morning tone", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isStreaming());
        // The url track is not cached yet, so the player opens its URL and the service reports
        // streaming.
        assertEquals(DataSource.toDataSource(list.getUriAt(1)), sources.get(sources.size() - 1));
        // once downloaded, the url track plays from its file
        File download = new File(app.getFilesDir(), "download.wav");
        assertTrue(download.createNewFile());
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath(list.getUriAt(1), download.getAbsolutePath());
        cache.setFlag(list.getUriAt(1), true);
        // Registering the map under this name is how the service finds that the url is downloaded
        // to this path.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        send(service.getPlayAction(), 1);
        // The registry is cleared at once so later plays and tests do not see this map; the
        // service has already chosen the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(DataSource.toDataSource(download.getAbsolutePath()), sources.get(sources.size() - 1));
        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying() && service.isStreaming() && service.getCurrentItem().type.isLiveStream());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // With no track the position is reported as -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // a download's autoplay for a list the service does not hold: its manager loads it first
        new Playlist.PlaylistLoader(list).save(app, "Audio609064_playlist.json");
        // Without a list the service cannot resolve index 1 until the manager has loaded it.
        service.setPlaylist(null);
        Intent load = Audio609064_PlaylistManager.createLoadIntent(app, "Audio609064_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", list.id).putExtra(X + "TITLE", "Morning tone")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 2);
        // Before the list is loaded, the TITLE extra already serves as the now-playing text.
        assertEquals("Morning tone", service.getNowPlayingText());
        // This runs the manager that the PendingIntent started; its load lets the service go on to
        // play index 1.
        Services.runAll();
        idle(20);
        assertTrue(service.isPlaying());
        assertEquals(list.id, service.getPlaylist().id);
        // The cache was unregistered earlier, so the url track plays from its URL again.
        assertEquals("http://localhost:8609/audio/morning.wav", service.getCurrentItem().uri);
    }

    /**
     * Sends next for "n" and previous for anything else, checks that playback continues, and
     * returns the list index reached after each move.
     */
    private List<Integer> moves(String... actions) {
        List<Integer> at = new ArrayList<>();
        for (String action : actions) {
            send(action.equals("n") ? service.getNextAction() : service.getPreviousAction(), -1);
            assertTrue(service.isPlaying());
            at.add(list.indexOf(service.getCurrentItem()));
        }
        return at;
    }

    @Test
    public void movesUnderEachRepeatAndShuffleMode() {
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // With repeat off, moves stop at the ends instead of wrapping: from 0, next gives 1, 2, 3,
        // 3 and previous gives 2, 1, 0, 0.
        assertEquals(Arrays.asList(1, 2, 3, 3, 2, 1, 0, 0), moves("n", "n", "n", "n", "p", "p", "p", "p"));
        // The one-second track ends and playback moves on from 0 to 1.
        idle(1000);
        assertEquals(1, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK still lets an explicit next advance from 1 to 2; only a track's natural end
        // repeats it.
        assertEquals(Arrays.asList(2), moves("n"));
        idle(1000);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: from 2, next gives 3 and then 0, and previous goes back to
        // 3; the end of 3 then wraps to 0.
        assertEquals(Arrays.asList(3, 0, 3), moves("n", "n", "p"));
        idle(1000);
        assertEquals(0, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        idle(1000);
        // With repeat off, the end of the last track stops playback.
        assertTrue(service.isStopped());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        send(service.getPlayAction(), 3);
        List<Integer> order = moves("n", "n", "n", "n");
        // From 3, four nexts reach the other three indices and then stay on the last one in the
        // shuffled order, so the last two entries match and, together with 3, cover all four
        // tracks.
        assertEquals(order.get(2), order.get(3));
        Set<Integer> all = new HashSet<>(order);
        all.add(3);
        assertEquals(4, all.size());
        // Previous walks the shuffled order back to 3 and then stays there.
        assertEquals(Arrays.asList(order.get(1), order.get(0), 3, 3), moves("p", "p", "p", "p"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, previous from the start of the shuffled order wraps to its last track,
        // order.get(2).
        assertEquals(Arrays.asList(order.get(2)), moves("p"));
    }
}
