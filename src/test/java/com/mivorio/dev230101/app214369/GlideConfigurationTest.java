/*
 * Parses the app manifest for Glide modules, expects GlideConfiguration as the only one, applies
 * its options to a fresh GlideBuilder, and reads the builder's private decodeFormat field by
 * reflection to confirm PREFER_ARGB_8888.
 */
package com.mivorio.dev230101.app214369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestModuleAsksForArgb8888() throws Exception {
        List<GlideModule> modules = new ManifestParser(TestHost.context()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(TestHost.context());
        modules.get(0).applyOptions(TestHost.context(), builder);
        // The field is read by name through reflection, so the test depends on GlideBuilder
        // keeping a field called decodeFormat.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
