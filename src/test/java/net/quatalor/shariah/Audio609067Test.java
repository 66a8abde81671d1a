/*
 * Runs the shared AudioScreenTest checks against Audio609067, overriding only startsPlaying and
 * launchShareText.
 */
package net.quatalor.shariah;

/**
 * Audio609067's jobs; it starts no track by itself on launch, and its expanded list has no
 * current track then, so the share names the app.
 */
public class Audio609067Test extends AudioScreenTest {
    public Audio609067Test() {
        super(Audio609067.class);
    }

    @Override
    protected boolean startsPlaying() {
        return false;
    }

    @Override
    protected String launchShareText() {
        // Built from the app_name string resource, so the expected text follows the app's
        // resources.
        return "Listening to " + app.getString(R.string.app_name);
    }
}
