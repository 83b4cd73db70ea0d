/*
 * Reads the decode format of the Glide instance built for the test application. The getter is
 * called through reflection, and the result must match the format only the app's module asks for.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Glide finds the app's module through the manifest when it starts, and applies its setting. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    /** Glide decodes with ARGB_8888, which only GlideConfiguration asks for (Glide's default is RGB_565). */
    @Test
    public void glideDecodesWithTheModulesFormat() throws Exception {
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat"); // package-private in Glide 3.7.0
        decodeFormat.setAccessible(true);

        // invoke returns the enum as an Object. assertEquals compares it with equals, which for an
        // enum constant is identity.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
