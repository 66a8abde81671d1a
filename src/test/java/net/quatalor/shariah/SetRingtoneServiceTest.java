/*
 * Runs SetRingtoneService once per request through Services.run, against a content provider
 * registered under MediaStore's authority, and records its broadcasts as action suffix, ringtone
 * type and any error. Requests cover a live stream, a url track fetched from a local HttpServer,
 * the same url kind taken from a cached file, and an asset. The test then checks the copied files'
 * sizes and that each default sound URI resolves to audio/x-wav.
 */
package net.quatalor.shariah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import net.quatalor.shariah.stubs.MediaStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "net.quatalor.shariah.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    private void set(AudioItem item, int type) throws Exception {
        Services.run(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", Playlist.AUDIO_FOLDER).putExtra(P + "RINGTONE_TYPE", type));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        // The registered provider answers the inserts the service makes and the getType queries at
        // the end.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = intent.getStringExtra(P + "ERROR_MESSAGE");
                broadcasts.add(intent.getAction().substring(P.length()) + " " + intent.getIntExtra(P + "RINGTONE_TYPE", 0)
                        + (error != null ? " " + error : ""));
            }
        }, filter);
        Playlist list = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio609064_track_files,
                R.array.Audio609064_track_titles, R.array.Audio609064_track_descriptions, R.array.Audio609064_track_types).build();
        AudioItem asset = list.getItem(0);
        AudioItem url = list.getItem(1);
        set(list.getItem(2), RingtoneManager.TYPE_ALARM);

        // a url track that is not downloaded: what its URL serves
        byte[] served = new byte[2345];
        // A fixed seed gives the same 2345 bytes every run; the copy is compared with them byte
        // for byte.
        new Random(7).nextBytes(served);
        // Port 0 takes any free port, which is read back from getAddress for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/served.wav", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            set(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/served.wav", "Served", null,
                    AudioItem.TrackType.URL), RingtoneManager.TYPE_RINGTONE);
        } finally {
            // Stopping in finally closes the server even if running the service throws.
            server.stop(0);
        }
        File servedCopy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "served.wav");
        // The fetched copy is named after the URL's last path segment and placed in the ringtones
        // folder.
        assertArrayEquals(served, Files.readAllBytes(servedCopy.toPath()));

        // the url track once downloaded into the cache
        File download = new File(app.getFilesDir(), "download.wav");
        try (FileOutputStream out = new FileOutputStream(download)) {
            // 1234 zero bytes give a size distinct from the asset's, so the check below shows the
            // cached file was copied rather than the URL.
            out.write(new byte[1234]);
        }
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath(url.uri, download.getAbsolutePath());
        cache.setFlag(url.uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            set(asset, RingtoneManager.TYPE_RINGTONE);
            set(url, RingtoneManager.TYPE_NOTIFICATION);
            set(asset, RingtoneManager.TYPE_ALARM);
        } finally {
            // The cache registry is static, so it is cleared even if a request throws.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        // RingtoneManager's types are RINGTONE 1, NOTIFICATION 2 and ALARM 4; the order is the
        // stream's error, the served file, then the three cached or asset requests.
        assertEquals(Arrays.asList("ERROR 4 " + app.getString(R.string.ringtone_error_live_stream),
                "RINGTONE_SET 1", "RINGTONE_SET 1", "RINGTONE_SET 2", "RINGTONE_SET 4"), broadcasts);

        // Each row is type, folder, file name and expected length; the url track keeps its URL's
        // name, morning.wav, but has the cached file's 1234 bytes.
        String[][] expected = {
            {"1", Environment.DIRECTORY_RINGTONES, "chime.wav", "4844"},
            {"2", Environment.DIRECTORY_NOTIFICATIONS, "morning.wav", "1234"},
            {"4", Environment.DIRECTORY_ALARMS, "chime.wav", "4844"},
        };
        for (String[] e : expected) {
            File copy = new File(Environment.getExternalStoragePublicDirectory(e[1]), e[2]);
            assertEquals(Long.parseLong(e[3]), copy.length());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, Integer.parseInt(e[0]));
            // Resolving each default URI through the provider to audio/x-wav shows the default
            // points at a row the service inserted.
            assertEquals("audio/x-wav", app.getContentResolver().getType(sound));
        }
    }
}
