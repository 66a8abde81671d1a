/*
 * Static helpers with a private constructor, so no instance exists. One resolves the theme's
 * primary colour through ThemeUtils, and the other loads the application label through the package
 * manager.
 */
package net.quatalor.shariah;

import android.content.Context;

/**
 * The app's own colour and the label that goes with it.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * The app theme's colorPrimary.
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label, named in share texts when there is no track to name. The app has one label
     * for its one colour.
     */
    public static String getAppLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
