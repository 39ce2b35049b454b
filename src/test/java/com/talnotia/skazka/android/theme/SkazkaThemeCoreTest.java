/*
 * Checks that each theme mode resolves to one shared palette instance and that the palettes hold
 * the app's colour resources in the day and night configurations.
 */
package com.talnotia.skazka.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.talnotia.screenawake.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkazkaThemeCoreTest {
    @Test
    public void modesResolveToThePalettesOfTheColourResources() {
        ThemePalette light = SkazkaThemeCore.resolve("light", true);
        ThemePalette dark = SkazkaThemeCore.resolve("dark", false);
        // The second argument only matters for "system": false yields the light palette and true
        // the dark one, as the very same instances.
        assertSame(light, SkazkaThemeCore.resolve("system", false));
        assertSame(dark, SkazkaThemeCore.resolve("system", true));

        assertColours(light, RuntimeEnvironment.getApplication());
        // The night qualifier makes the same resource ids return their night colours, which must
        // equal the dark palette.
        RuntimeEnvironment.setQualifiers("+night");
        assertColours(dark, RuntimeEnvironment.getApplication());
    }

    private static void assertColours(ThemePalette palette, Context context) {
        assertEquals(context.getColor(R.color.background), palette.background);
        assertEquals(context.getColor(R.color.surface), palette.surface);
        assertEquals(context.getColor(R.color.text_primary), palette.onSurface);
        assertEquals(context.getColor(R.color.text_secondary), palette.onSurfaceSecondary);
        assertEquals(context.getColor(R.color.accent), palette.primary);
        assertEquals(context.getColor(R.color.divider), palette.divider);
    }
}
