/*
 * The constructor creates AudioService and AudioCacheService once and registers a binder for each
 * bind intent screens use, including a play-action intent. run() drains recorded start intents and
 * skips bind intents and back-to-back repeats. It hands the two bound services' intents to the
 * existing controllers with rising start ids, runs all others through Services.run, and records
 * each action in ran.
 */
package net.quatalor.shariah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.List;
import net.quatalor.shariah.stubs.MediaHost;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the host gives a screen: the media-host stand-in, AudioService and AudioCacheService
 * created once and bound by the screens' bind intents, MediaPlayer able to open every source (a
 * 30 s track, ready 10 ms after it is asked for), and every other started service run per intent.
 */
final class ScreenHost {
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    private final Intent audioBind;
    private final Intent cacheBind;
    /** The actions of the started intents run, in order. */
    final List<String> ran = new ArrayList<>();
    private int startId;

    ScreenHost() throws Exception {
        MediaHost.start();
        // the registry is static: no cache map of an earlier test
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        audioBind = new Intent("net.quatalor.shariah.audio.action.START", null, app, AudioService.class);
        cacheBind = new Intent(app, AudioCacheService.class);
        bindable(audioBind, audio.get());
        // A screen may bind with a play-action intent, so it is registered separately to reach the
        // same AudioService.
        bindable(new Intent(audio.get().getPlayAction(), null, app, AudioService.class), audio.get());
        bindable(cacheBind, cache.get());
    }

    private static void bindable(Intent intent, Service service) {
        // onBind is called directly; the shadow application then answers bindService for this
        // intent with that binder.
        IBinder binder = service.onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Hands each started service its intent, and those they start in turn; the main thread runs
     * what is due after each.
     */
    void run() throws Exception {
        // Anything already posted, such as bind callbacks, runs before intents are handed out.
        ShadowLooper.idleMainLooper();
        Intent last = null;
        // next() also returns intents started during the loop, so it ends only when nothing new
        // was started.
        for (Intent intent = Services.next(); intent != null; last = intent, intent = Services.next()) {
            // Robolectric lists a bind's intent as started too; a play intent that also binds
            // comes twice in a row.
            if (intent == last || intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
                continue;
            }
            ran.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Reusing the controller keeps every command on the one instance the screens are
                // bound to.
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else {
                Services.run(intent);
            }
            // Idling after each intent lets its posted work run before the next intent is handed
            // out.
            ShadowLooper.idleMainLooper();
        }
    }
}
