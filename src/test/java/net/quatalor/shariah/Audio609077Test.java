/*
 * Runs the shared AudioScreenTest checks against Audio609077, with startsPlaying answering false.
 */
package net.quatalor.shariah;

/**
 * Audio609077's jobs; it starts no track by itself on launch.
 */
public class Audio609077Test extends AudioScreenTest {
    public Audio609077Test() {
        super(Audio609077.class);
    }

    @Override
    protected boolean startsPlaying() {
        return false;
    }
}
