/*
 * A Glide module that sets only the bitmap decode format on the builder and leaves component
 * registration empty.
 */
package net.quatalor.shariah;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        //prefer full-quality ARGB_8888 bitmaps
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Nothing is registered here, so Glide keeps its default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
