package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio609077's jobs; a fresh launch starts no track by itself.
 */
public class Audio609077Test extends AudioScreenTest {
    public Audio609077Test() {
        super(Audio609077.class);
    }

    @Override
    protected boolean startsPlaying() {
        return false;
    }

    /** A cancel that reaches the manager before its expansion ends it with one error, CANCELLED_EXPANDING. */
    @Test
    public void aCancelledExpansionIsReportedOnce() {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio609077_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(Audio609077_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
        ServiceController<Audio609077_PlaylistManager> manager = Robolectric.buildService(Audio609077_PlaylistManager.class).create();
        ShadowLooper worker = shadowOf(Services.worker(manager.get()));
        worker.pause();
        manager.withIntent(new Intent(Audio609077_PlaylistManager.ACTION_EXPAND)).startCommand(0, 1);
        manager.withIntent(new Intent(Audio609077_PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
        worker.idle();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio609077_PlaylistManager.readStatus(app));
    }

    /** Track info of an asset that cannot be opened shows the track's own title and description. */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpened() {
        AudioItem asset = ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(0);
        asset.uri = "missing.wav";
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        assertTrue(screen.onContextItemSelected(info));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.getWindow().getDecorView();
        assertEquals(asset.title, ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        assertEquals(asset.description, ((TextView) view.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
    }
}
