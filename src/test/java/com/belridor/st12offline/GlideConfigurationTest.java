/*
 * Checks that Glide, built on first use for the Robolectric application, decodes images as
 * ARGB_8888 rather than its default, by reading the format it was built with through reflection.
 */
package com.belridor.st12offline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesAsArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide's own default is PREFER_RGB_565; the format it was built with is private.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        // Lifts the private access check; the lookup fails if the library renames the field.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
