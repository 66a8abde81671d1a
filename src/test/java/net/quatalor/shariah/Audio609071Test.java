/*
 * Runs the shared AudioScreenTest checks against Audio609071, with startsPlaying and expandable
 * both overridden to answer false.
 */
package net.quatalor.shariah;

/**
 * Audio609071's jobs. Its arrays hold no feed, so its list is built from them without the
 * playlist manager, and it starts no track by itself.
 */
public class Audio609071Test extends AudioScreenTest {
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
}
