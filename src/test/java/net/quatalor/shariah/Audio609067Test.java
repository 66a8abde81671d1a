package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Audio609067's jobs; a launch plays nothing by itself.
 */
public class Audio609067Test extends AudioScreenTest {
    public Audio609067Test() {
        super(Audio609067.class);
    }

    @Override
    protected boolean playsFirstTrackOnLaunch() {
        return false;
    }

    @Test
    public void aLaunchPlaysNothingAndTheShareNamesTheApp() throws Exception {
        assertTrue(audio().isStopped());
        assertEquals(item(0).title, rowText(0));
        menu(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), shared());
    }
}
