/*
 * Runs the shared AudioScreenTest checks against Audio609064, with soundsEnabled answering false.
 */
package net.quatalor.shariah;

/**
 * Audio609064's jobs; its ringtone, notification and alarm entries are switched off.
 */
public class Audio609064Test extends AudioScreenTest {
    public Audio609064Test() {
        super(Audio609064.class);
    }

    @Override
    protected boolean soundsEnabled() {
        return false;
    }
}
