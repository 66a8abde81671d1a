/*
 * Checks that Glide, configured by the module named in the manifest, decodes with
 * PREFER_ARGB_8888, reading the package-private getter by reflection.
 */
package net.quatalor.shariah;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideTakesTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3 keeps the format package-private; its own default is PREFER_RGB_565.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The getter is not public, so it must be made accessible before invoke.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
