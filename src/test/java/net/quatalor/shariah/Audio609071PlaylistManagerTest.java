package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Audio609071PlaylistManagerTest {
    private static final String PREFIX = Audio609071_PlaylistManager.getActionPrefix();

    @Test
    public void aCancelledExpansionEndsCancelledAlone() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio609071/playlist_3";
        Audio609071_PlaylistManager.setLoadedPlaylist(builder.build());
        ServiceController<Audio609071_PlaylistManager> manager = Robolectric.buildService(Audio609071_PlaylistManager.class).create();
        ShadowLooper worker = shadowOf(Services.worker(manager.get()));
        // the cancel arrives while the expansion waits for the worker
        worker.pause();
        manager.withIntent(new Intent(PREFIX + "action.EXPAND")).startCommand(0, 1);
        manager.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 2);
        worker.idle();
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio609071_PlaylistManager.readStatus(app));
    }
}
