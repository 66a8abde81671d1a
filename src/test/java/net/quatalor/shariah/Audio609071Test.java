package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Audio609071's jobs. It starts no track on launch, and its arrays hold no feed: its list is built
 * from them, without its playlist manager.
 */
public class Audio609071Test extends AudioScreenTest {
    private static final String PREFIX = Audio609071_PlaylistManager.getActionPrefix();

    public Audio609071Test() {
        super(Audio609071.class);
    }

    @Override
    protected boolean startsPlaying() {
        return false;
    }

    @Override
    protected boolean expandable() {
        return false;
    }

    @Test
    public void theListIsBuiltFromTheArraysWithoutTheManager() throws Exception {
        assertNull(((Toolbar) screen.findViewById(R.id.andromo_toolbar)).getMenu().findItem(R.id.refresh));
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        List<String> managerActions = new ArrayList<>();
        for (String action : host.ran) {
            if (action != null && action.startsWith(PREFIX)) {
                managerActions.add(action);
            }
        }
        assertEquals(new ArrayList<String>(), managerActions);
    }

    @Test
    public void aCancelledExpansionEndsCancelledAlone() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio609071/playlist_3";
        Audio609071_PlaylistManager.setLoadedPlaylist(builder.build());
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        ServiceController<Audio609071_PlaylistManager> manager = Robolectric.buildService(Audio609071_PlaylistManager.class).create();
        ShadowLooper worker = shadowOf(Services.worker(manager.get()));
        worker.pause();
        manager.withIntent(new Intent(PREFIX + "action.EXPAND")).startCommand(0, 1);
        manager.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 2);
        worker.idle();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio609071_PlaylistManager.readStatus(app));
    }
}
