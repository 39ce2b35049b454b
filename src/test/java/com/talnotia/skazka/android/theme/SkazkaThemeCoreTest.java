package com.talnotia.skazka.android.theme;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SkazkaThemeCoreTest {
    @Test
    public void modesResolveToLightOrDark() {
        ThemePalette light = SkazkaThemeCore.resolve("light", true);
        ThemePalette dark = SkazkaThemeCore.resolve("dark", false);
        assertNotEquals(light.background, dark.background);
        assertNotEquals(light.onSurface, dark.onSurface);
        assertSame(light, SkazkaThemeCore.resolve("system", false));
        assertSame(dark, SkazkaThemeCore.resolve("system", true));
    }
}
