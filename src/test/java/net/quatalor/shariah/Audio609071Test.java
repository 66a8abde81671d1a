package net.quatalor.shariah;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.Toolbar;
import org.junit.Test;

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
        // stopped and brought back (onRestart), then started afresh
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        restart();
        for (String action : host.ran) {
            assertFalse(action, String.valueOf(action).startsWith(PREFIX));
        }
    }
}
