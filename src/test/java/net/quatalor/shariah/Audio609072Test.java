/*
 * Runs the shared AudioScreenTest checks against Audio609072, with startsPlaying answering false.
 */
package net.quatalor.shariah;

/**
 * Audio609072's jobs; it starts no track by itself on launch.
 */
public class Audio609072Test extends AudioScreenTest {
    public Audio609072Test() {
        super(Audio609072.class);
    }

    @Override
    protected boolean startsPlaying() {
        return false;
    }
}
