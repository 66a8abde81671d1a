package net.quatalor.shariah;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens load content ads from. It shows no ad and leaves the
 * ad layout as it is.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        Log.d("AdManager", "no ad for " + activity.getClass().getSimpleName());
    }

    public static void refresh() {
        Log.d("AdManager", "no ad to refresh");
    }
}
