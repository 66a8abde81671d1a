package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio609075's jobs. Its arrays hold no feed, so its list is built from them without the
 * playlist manager, and it starts no track by itself.
 */
public class Audio609075Test extends AudioScreenTest {
    private static final String MANAGER = "net.quatalor.shariah.Audio609075.PlaylistManager.";

    public Audio609075Test() {
        super(Audio609075.class);
    }

    @Override
    protected boolean startsPlaying() {
        return false;
    }

    @Override
    protected boolean expandable() {
        return false;
    }

    private Playlist playlist() {
        return host.audio.get().getPlaylist();
    }

    private void startAgain() throws Exception {
        controller.restart().resume();
        host.run();
    }

    @Test
    public void listIsBuiltFromTheArraysWithoutTheManager() throws Exception {
        List<AudioItem.TrackType> types = new ArrayList<>();
        for (int i = 0; i < playlist().size(); i++) {
            types.add(playlist().getItem(i).type);
        }
        assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, AudioItem.TrackType.URL,
                AudioItem.TrackType.STREAM, AudioItem.TrackType.STREAM), types);
        assertNull(((Toolbar) screen.findViewById(R.id.andromo_toolbar)).getMenu().findItem(R.id.refresh));
        controller.pause().stop();
        startAgain();
        for (String action : host.ran) {
            assertFalse(action, action != null && action.startsWith(MANAGER));
        }
    }

    @Test
    public void cacheRecordsAreMadeRightWhenTheCacheServiceConnects() throws Exception {
        AudioCacheService cache = host.cache.get();
        controller.pause().stop();
        // none of the files is there and nothing plays
        cache.setItemStatus(playlist().getUriAt(0), CacheItem.CacheState.PLAYING);
        cache.setItemFlag(playlist().getUriAt(1), true);
        cache.setItemStatus(playlist().getUriAt(2), CacheItem.CacheState.DOWNLOADED);
        startAgain();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(playlist().getUriAt(0)).state);
        assertFalse(cache.isDownloaded(playlist().getUriAt(1)));
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(playlist().getUriAt(2)).state);
    }

    @Test
    public void trackInfoWithoutTagsOrWithoutATrack() throws Exception {
        // an asset that cannot be opened shows its title and description alone
        AudioItem asset = playlist().getItem(0);
        asset.uri = "missing.wav";
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 0, 0, ""));
        ShadowLooper.idleMainLooper();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(asset.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(asset.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // with no track to look up, the wait ends with a toast
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        // (Robolectric's removeDialog forgets the dialog without dismissing it)
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledExpansionStaysCancelled() throws Exception {
        Audio609075_PlaylistManager.setLoadedPlaylist(playlist());
        ServiceController<Audio609075_PlaylistManager> manager =
                Robolectric.buildService(Audio609075_PlaylistManager.class).create();
        shadowOf(Services.worker(manager.get())).pause();
        manager.withIntent(new Intent(MANAGER + "action.EXPAND")).startCommand(0, 1);
        manager.withIntent(new Intent(MANAGER + "action.CANCEL")).startCommand(0, 2);
        shadowOf(Services.worker(manager.get())).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio609075_PlaylistManager.getStatus(app));
        manager.destroy();
    }
}
