package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import org.junit.Test;

/**
 * Audio609065's jobs. Its list has no feed: it is built from the arrays on the main thread, never
 * loaded, expanded or saved through its playlist manager, and nothing starts by itself.
 */
public class Audio609065Test extends AudioScreenTest {
    public Audio609065Test() {
        super(Audio609065.class);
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
    public void theListIsBuiltFromTheArraysWithoutItsManager() throws Exception {
        int tracks = app.getResources().getStringArray(R.array.Audio609065_track_files).length;
        assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNull(((Toolbar) screen.findViewById(R.id.andromo_toolbar)).getMenu().findItem(R.id.refresh));
        restart();
        assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (String action : host.ran) {
            assertFalse(action, String.valueOf(action).contains(".Audio609065.PlaylistManager."));
        }
    }
}
