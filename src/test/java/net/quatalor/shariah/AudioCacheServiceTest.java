/*
 * Drives AudioCacheService through start commands and direct calls while a com.sun HttpServer on a
 * loopback port serves the files. AsyncTasks run inline, and the intents the services start are
 * taken from the Services helper. Tests either drain them with runAll or step through them with
 * next and run. Every local broadcast of the two action families is kept in received, which tests
 * query by action. setUp leaves a service on audio_cache.dat with nothing received. tearDown
 * releases the latch, destroys the service and clears the static registry for both file names.
 */
package net.quatalor.shariah;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import net.quatalor.shariah.CacheItem.CacheState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Downloads and the audio cache, driven through AudioCacheService and FileDownloader against a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String FILE = "audio_cache.dat";
    private static final String OTHER = "Audio609064_cache.dat";
    private static final String EXTRA = "net.quatalor.shariah.extra.";
    private static final String FD = "net.quatalor.shariah.FileDownloader.broadcast.";
    private static final String AC = "net.quatalor.shariah.AudioCache.broadcast.";
    /**
     * setUp fills it with each index as a byte, so a truncated or reordered file fails
     * assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[3000];
    private static final int MIB = 1 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * requestArrived opens when /long.mp3 is hit, and cancelSent holds that response back until
     * the test has cancelled. tearDown also opens cancelSent, so a waiting handler returns at
     * once.
     */
    private final CountDownLatch requestArrived = new CountDownLatch(1);
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread, hence volatile; it holds the
     * Accept header of the latest /a.mp3 request.
     */
    private volatile String accept;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // AsyncTasks then run on the calling thread, so their results are in place when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, "audio/mpeg", AUDIO);
        });
        // An HTML answer with status 200, so only the content type marks it as not audio.
        server.createContext("/page", exchange -> send(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Answers only once the cancel has gone out, then sends more than one 2 MiB chunk.
        server.createContext("/long.mp3", exchange -> {
            requestArrived.countDown();
            try {
                cancelSent.await(10, SECONDS);
                send(exchange, "audio/mpeg", new byte[3 * MIB]);
            } catch (IOException | InterruptedException e) {
                // the client has hung up
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED",
                AC + "DOWNLOADED", AC + "DELETED", AC + "ERROR", AC + "LOADED", AC + "SAVED"}) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match too, because every category on an
        // intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // As a screen does once bound; no map file exists yet.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.setCurrentFile(FILE);
        Services.runAll();
        // Drops whatever setting the file broadcast, so each test sees only its own events.
        received.clear();
    }

    @After
    public void tearDown() {
        cancelSent.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The registry is static and outlives the test, so both names are cleared before the next
        // test.
        AudioCacheService.registerCache(FILE, null);
        AudioCacheService.registerCache(OTHER, null);
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Delivers the action through onStartCommand with flags 0 and start id 1.
     */
    private void command(String action, String extra, String value) {
        controller.withIntent(new Intent("net.quatalor.shariah.AudioCache.action." + action)
                .putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent last(String action) {
        // The most recent intent with that action; when none was received, lastIndexOf gives -1
        // and get throws.
        return received.get(actions().lastIndexOf(action));
    }

    private String download(String path) throws Exception {
        String uri = url(path);
        command("DOWNLOAD", "FROM_URI", uri);
        // Runs every queued intent, the download included, before returning.
        Services.runAll();
        return uri;
    }

    @Test
    public void downloadIsStoredAndLoadedBackByANewService() throws Exception {
        String uri = download("/a.mp3");
        File file = new File(cache.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The download's request asks for any audio type.
        assertEquals("audio/*", accept);
        assertTrue(cache.getItem(uri).downloaded);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        // The final progress report carries the full 3000 bytes as its total.
        assertEquals(AUDIO.length, last(FD + "PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(actions().containsAll(Arrays.asList(FD + "DOWNLOADED", AC + "DOWNLOADED", AC + "SAVED")));
        // asked again while the file is there: nothing is fetched, and the service leaves the foreground
        assertTrue(cache.enqueueDownload(uri, false, false, null));
        assertNull(Services.next());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A new process: a new service and an empty registry.
        controller.destroy();
        // With the registry entry cleared, the reloaded state can only come from the saved file.
        AudioCacheService.registerCache(FILE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        command("LOAD_CACHE", "FILENAME", FILE);
        Services.runAll();
        // Set after the load has run; the assertion below expects it to queue nothing.
        cache.setCurrentFile(FILE);
        assertNull(Services.next());
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(file.getPath(), cache.getFilePath(uri));
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFile() throws Exception {
        String uri = download("/page");
        assertEquals(CacheState.ERROR, cache.getItem(uri).state);
        // The cache directory stays empty, so no partial file is left behind.
        assertEquals(0, new File(cache.getCachePath()).list().length);
        // The ERROR broadcast's FILE extra mentions the content type that was received.
        assertTrue(last(AC + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void cancellingTheRunningDownloadEndsCancelledWithNoFile() throws Exception {
        String uri = url("/long.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // The FileDownloader is started by hand from the queued intent, so the test controls when
        // its second command arrives.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, Services.next()).create().startCommand(0, 1);
        // Waits until the server thread holds the request, so the cancel lands while the transfer
        // is open.
        assertTrue(requestArrived.await(10, SECONDS));
        cache.cancelDownload(uri);
        // The cancel reaches the downloader as its second command, with start id 2, after which it
        // has stopped itself.
        downloader.withIntent(Services.next()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // The system destroys the stopped service. The transfer goes on until its first chunk.
        Thread worker = Services.worker(downloader.get()).getThread();
        downloader.destroy();
        // Lets the server answer; the worker must then end within ten seconds or the test fails.
        cancelSent.countDown();
        worker.join(10000);
        assertFalse(worker.isAlive());
        // Runs the messages posted to the main thread, so the final state and broadcasts are in
        // place before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, cache.getItem(uri).state);
        assertEquals(0, new File(cache.getCachePath()).list().length);
        assertTrue(actions().contains(FD + "CANCELLED"));
        assertFalse(actions().contains(FD + "DOWNLOADED"));
    }

    @Test
    public void aCancelThatComesAfterTheDownloadLeavesItDownloaded() throws Exception {
        String uri = url("/a.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // The cancel is issued before the queued download intent runs, and the test expects the
        // finished download to stay untouched.
        cache.cancelDownload(uri);
        Services.runAll();
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertFalse(actions().contains(AC + "ERROR"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String uri = download("/a.mp3");
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        command("DELETE", "FROM_URI", uri);
        // The delete finishes through the main looper, which must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);
        // The record stays but drops to READY rather than being removed.
        assertEquals(CacheState.READY, cache.getItem(uri).state);
        assertEquals(file.getPath(), last(AC + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void mergeAndDeleteMergesAnotherCacheFileOnceAndDeletesIt() throws Exception {
        // Another screen's cache file, written by the saver.
        String old = "http://old/b.mp3";
        // Built in memory and registered under OTHER so the saver can find it. It is then
        // unregistered, so only the file on disk remains.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        other.setFlag(old, true);
        other.setPath(old, "b.mp3");
        other.setStatus(old, CacheState.DOWNLOADED);
        AudioCacheService.registerCache(OTHER, other);
        Services.run(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", OTHER));
        AudioCacheService.registerCache(OTHER, null);
        assertTrue(app.getFileStreamPath(OTHER).exists());
        // An in-flight item in the current map, which the merge must leave QUEUED.
        cache.setItemStatus("http://new/c.mp3", CacheState.QUEUED);

        cache.mergeAndDelete(OTHER);
        Services.runAll();
        assertTrue(cache.isDownloaded(old));
        // The stored relative path comes back resolved under the cache directory.
        assertEquals(new File(cache.getCachePath(), "b.mp3").getPath(), cache.getFilePath(old));
        assertEquals(CacheState.QUEUED, cache.getItem("http://new/c.mp3").state);
        assertFalse(app.getFileStreamPath(OTHER).exists());
        assertTrue(actions().contains(AC + "LOADED"));
        // A second merge finds no file and queues nothing.
        cache.mergeAndDelete(OTHER);
        assertNull(Services.next());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        String uri = url("/a.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // Held back so the file switch happens before the download runs.
        Intent download = Services.next();
        // The service moves to another file while the download runs.
        cache.setCurrentFile(OTHER);
        Services.run(download);
        Services.runAll();
        // The finished download is recorded in audio_cache.dat on disk, not in the map that is now
        // current.
        assertFalse(cache.containsItem(uri));
        AudioCacheMap saved = AudioCacheMap.load(app, FILE);
        assertTrue(saved.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, saved.getStatus(uri));
        File file = new File(saved.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), last(AC + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
