/*
 * A layout that draws once to read the largest bitmap size a hardware-accelerated canvas accepts
 * and stores the width and height in TextureLimits' static fields.
 */
package net.quatalor.shariah;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Layouts skip onDraw by default; clearing that flag lets the first draw reach onDraw.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // records the hardware canvas' maximum bitmap size once, then stops drawing
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas limits are read only from API 14 on and only on hardware canvases; otherwise
        // TextureLimits keeps its existing values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                int maximumBitmapWidth = canvas.getMaximumBitmapWidth();
                int maximumBitmapHeight = canvas.getMaximumBitmapHeight();

                TextureLimits.maxWidth = maximumBitmapWidth;
                TextureLimits.maxHeight = maximumBitmapHeight;
            }
        }

        // Later draws skip onDraw, so the sizes are read at most once for each view.
        setWillNotDraw(true);
    }
}
