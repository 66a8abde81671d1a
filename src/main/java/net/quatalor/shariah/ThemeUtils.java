/*
 * Reads colours and resource ids out of Android themes and derives toolbar colours from them.
 * getPrimaryColor finds a background, getContrastColor picks black or white for it, and
 * getSecondaryColor blends the two into a dimmed tone. Each TypedArray is recycled in a finally
 * block, so it is returned even when reading throws.
 */
package net.quatalor.shariah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours taken from the themes: the toolbar theme's background, a colour that reads on it, and
 * a dimmed colour for inactive icons.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, e.g. R.attr.toolbar_theme; 0 when unset.
     */
    public static int resolveResourceId(Context c, int attrResId) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        if (c.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * colorPrimary of the given theme (the toolbar background); the app theme's when the given
     * theme has none.
     */
    public static int getPrimaryColor(Context c, int themeResId) {
        TypedArray a = c.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        try {
            if (a.hasValue(0)) {
                return a.getColor(0, 0);
            }
        } finally {
            a.recycle();
        }
        // Reached when the given theme lacks colorPrimary; by then the finally block has already
        // recycled the array.
        return resolveColor(c, R.attr.colorPrimary);
    }

    /**
     * Black on light backgrounds, white on dark ones.
     */
    public static int getContrastColor(int backgroundColor) {
        // The weights sum to 1000, so luma stays within 0 to 255. Pure red (255,0,0) gives 76 and
        // white; pure yellow (255,255,0) gives 225 and black.
        int luma = (299 * Color.red(backgroundColor) + 587 * Color.green(backgroundColor)
                + 114 * Color.blue(backgroundColor)) / 1000;
        return luma >= 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * activeColor halfway toward the background, for icons of modes that are off.
     */
    public static int getSecondaryColor(int backgroundColor, int activeColor) {
        // Each channel is the integer mean, rounded down. For example, white over a background red
        // of 64 gives (64+255)/2 = 159. Alpha is not blended, because Color.rgb makes the result
        // opaque.
        return Color.rgb((Color.red(backgroundColor) + Color.red(activeColor)) / 2,
                (Color.green(backgroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }

    /**
     * The colour of a theme attribute, e.g. R.attr.colorPrimary; 0 when unset.
     */
    public static int resolveColor(Context c, int attrResId) {
        TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{attrResId});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
