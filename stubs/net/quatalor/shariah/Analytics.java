package net.quatalor.shariah;

import android.util.Log;

/**
 * Stand-in for the analytics service the screens report events to. It writes each event to the
 * log.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
