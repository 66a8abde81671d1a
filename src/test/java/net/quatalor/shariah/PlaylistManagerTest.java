/*
 * Drives Audio609064_PlaylistManager, a service that handles intents on a worker looper, with
 * expand, load and cancel intents. Each local broadcast is recorded as its action suffix plus any
 * STATUS extra. setUp starts MediaHost, hands the manager an empty named list and creates the
 * service. run() queues intents while the worker is paused, so they all arrive before any is
 * handled, then drains the worker and the main looper. The tests cover expanding and saving,
 * loading back, stale and missing files, and cancelling mid-expansion.
 */
package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.quatalor.shariah.stubs.MediaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action.X" and broadcasts PREFIX + "broadcast.X".
     */
    private static final String PREFIX = Audio609064_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "net.quatalor.shariah.PlaylistManager.extra.";
    private static final String FILE = "Audio609064_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<Audio609064_PlaylistManager> manager;
    private int startId;

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // PREFIX.length() + 10 also skips "broadcast.", which is ten characters long,
                // leaving e.g. "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // the list a screen hands over before it asks for the expansion
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio609064/playlist_0";
        // The manager expands its static current playlist; this list's name later comes back as
        // the loaded list's id.
        Audio609064_PlaylistManager.setCurrentPlaylist(builder.build());
        // The service is only created here; every intent reaches it through run().
        manager = Robolectric.buildService(Audio609064_PlaylistManager.class).create();
    }

    private Intent expand() {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio609064_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio609064_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio609064_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio609064_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAge) {
        // A saved file older than maxAge milliseconds is refused as STALE.
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the manager with the intents while its worker waits, then lets it run them all. */
    private List<String> run(Intent... intents) {
        broadcasts.clear();
        // The worker looper is read by reflection; pausing it keeps startCommand from handling
        // anything.
        ShadowLooper worker = shadowOf(Services.worker(manager.get()));
        worker.pause();
        for (Intent intent : intents) {
            // Start ids keep rising across calls within one test.
            manager.withIntent(intent).startCommand(0, ++startId);
        }
        worker.idle();
        // The worker posts its broadcasts, so the main looper must run before the list is
        // complete.
        ShadowLooper.idleMainLooper();
        // The shared list is returned and cleared by the next run, so callers compare it at once.
        return broadcasts;
    }

    private static List<String> describe(Playlist p) {
        List<String> rows = new ArrayList<>();
        for (AudioItem item : p.tracks) {
            rows.add(item.type + " " + item.uri + " " + item.title + " / " + item.description);
        }
        return rows;
    }

    @Test
    public void expandsTheFeedSavesAndLoadsBack() throws Exception {
        // Expansion keeps the four direct tracks and replaces the feed entry with its two
        // episodes, then saves because SAVE_AFTER_EXPANDING is set.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        Playlist expanded = Audio609064_PlaylistManager.getCurrentPlaylist();
        // the feed's items also carry itunes:title and media:description; RSS's own elements count
        assertEquals(Arrays.asList(
                "ASSET chime.wav Chime / A short chime that comes with the app",
                "URL http://localhost:8609/audio/morning.wav Morning tone / A bright tone to start the day",
                "STREAM http://localhost:8609/stream Tone radio / Live tones around the clock",
                "STREAM http://localhost:8610/live Tone radio (Icecast) / The same tones from a host whose status page is HTML",
                "URL http://localhost:8609/podcast/episode1.wav Episode 1: The low A / A tone of 440 Hz",
                "URL http://localhost:8609/podcast/episode2.wav Episode 2: The high E / A tone of 660 Hz"),
                describe(expanded));
        assertEquals(PlaylistStatus.SAVED, Audio609064_PlaylistManager.readStatus(app));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(60000)));
        Playlist loaded = Audio609064_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new Playlist object from the file rather than reusing the expanded one.
        assertNotSame(expanded, loaded);
        assertEquals(describe(expanded), describe(loaded));
        assertEquals("Audio609064/playlist_0", loaded.id);
        // A successful load within max age records FRESH as the status.
        assertEquals(PlaylistStatus.FRESH, Audio609064_PlaylistManager.readStatus(app));

        // Sleeping 5 ms makes the file older than the 1 ms max age used next.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(1)));
        app.deleteFile(FILE);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(60000)));
        // Failed loads leave the last loaded list in place.
        assertEquals(loaded, Audio609064_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelDuringExpansionEndsCancelledAlone() {
        Intent cancel = new Intent(PREFIX + "action.CANCEL");
        // The cancel is queued behind the expansion, and no EXPANDED or SAVED broadcast appears,
        // only the cancelled error.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expand(), cancel));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio609064_PlaylistManager.readStatus(app));
    }
}
