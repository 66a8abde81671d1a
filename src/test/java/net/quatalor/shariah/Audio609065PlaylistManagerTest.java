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
public class Audio609065PlaylistManagerTest {
    private static final String PREFIX = Audio609065_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "net.quatalor.shariah.PlaylistManager.extra.";

    @Test
    public void cancelDuringExpansionEndsCancelledAlone() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio609065/playlist_1";
        Audio609065_PlaylistManager.setSharedPlaylist(builder.build());
        ServiceController<Audio609065_PlaylistManager> manager = Robolectric.buildService(Audio609065_PlaylistManager.class).create();
        ShadowLooper worker = shadowOf(Services.worker(manager.get()));
        worker.pause();
        manager.withIntent(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio609065_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio609065_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio609065_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio609065_track_types)).startCommand(0, 1);
        manager.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 2);
        worker.idle();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio609065_PlaylistManager.readStatus(app));
    }
}
