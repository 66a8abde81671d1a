/*
 * Measures AspectRatioImageView under Robolectric, using a drawable of set intrinsic size, and
 * checks the measured sizes. The aspectMode of width, height or both decides which side follows
 * the spec. A parentId with widthRatio limits the width to a fraction of that ancestor.
 */
package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Extra attributes come in pairs: an attribute id as a decimal string, then its value. The
     * drawable's intrinsic size sets the aspect ratio.
     */
    private AspectRatioImageView view(String mode, int drawableWidth, int drawableHeight, String... more) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        for (int i = 0; i < more.length; i += 2) {
            attrs.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(drawableWidth);
        d.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(d);
        return view;
    }

    private static void measure(AspectRatioImageView view, int widthMode, int width, int heightMode, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void sizesFromWidthHeightOrBoth() {
        AspectRatioImageView byWidth = view("width", 200, 100);
        // The width is fixed at 300, so a 2:1 drawable gets height 300/2 = 150 even though 1000 is
        // allowed.
        measure(byWidth, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 1000);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", 200, 100);
        // A height of 300 fixes the width at 300 * 2 = 600, which is within the 1000 allowed.
        measure(byHeight, MeasureSpec.AT_MOST, 1000, MeasureSpec.EXACTLY, 300);
        assertEquals(600, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", 100, 200);
        // A 1:2 drawable in at most 300 by 400. Height 400 needs width 200, which fits; width 300
        // would need height 600, which does not.
        measure(both, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 400);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(400, both.getMeasuredHeight());
    }

    @Test
    public void cappedByAFractionOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor sits two levels above the view, with its width set to 400 through layout
        // params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = view("width|height", 200, 100,
                String.valueOf(R.attr.parentId), "@android:id/content",
                String.valueOf(R.attr.widthRatio), "0.5");
        middle.addView(view);

        // Half the ancestor's 400 is 200, which is below the 300 allowed. So the width is 200, and
        // the 2:1 drawable gives height 100.
        measure(view, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 400);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // no ancestor up to the window's root has the id: nothing caps the size
        AspectRatioImageView alone = view("width|height", 200, 100,
                String.valueOf(R.attr.parentId), "@android:id/button1",
                String.valueOf(R.attr.widthRatio), "0.5");
        // As the content view, the search climbs through the window's views without meeting
        // button1, so the result is the plain 300 by 150.
        activity.setContentView(alone);
        measure(alone, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 400);
        assertEquals(300, alone.getMeasuredWidth());
        assertEquals(150, alone.getMeasuredHeight());
    }
}
