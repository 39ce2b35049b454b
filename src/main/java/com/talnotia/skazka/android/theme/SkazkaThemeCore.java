/*
 * Resolves a theme mode to its palette: "light" and "dark" pick their palette, any other mode
 * follows the system's night setting. The base colours are those of res/values/colors.xml and
 * res/values-night/colors.xml (accent, background, surface, divider, text_primary,
 * text_secondary); the rest are shades of them.
 */
package com.talnotia.skazka.android.theme;

public final class SkazkaThemeCore {
    private static final ThemePalette LIGHT = new ThemePalette(
            0xFF1E6FD9, 0xFF1758AD, 0xFF23824A, 0xFF1E6FD9, 0xFF23824A, 0xFFFFFFFF,
            0xFFF6F7F9, 0xFFFFFFFF, 0xFFECEFF3, 0xFF1B1F24, 0xFF5B636E, 0xFFB4BAC3,
            0xFFD6DAE0, 0xFFC9CED6, 0xFFC62828);
    private static final ThemePalette DARK = new ThemePalette(
            0xFF6AA6F8, 0xFF3F86E8, 0xFF4CC27E, 0xFF3F86E8, 0xFF35A866, 0xFF0E1116,
            0xFF121417, 0xFF1C1F24, 0xFF262A31, 0xFFE8EAED, 0xFFA9B0BA, 0xFF4A515B,
            0xFF2E343B, 0xFF3A4048, 0xFFEF6F6C);

    private SkazkaThemeCore() {
    }

    public static ThemePalette resolve(String mode, boolean systemDark) {
        if ("light".equals(mode)) return LIGHT;
        if ("dark".equals(mode)) return DARK;
        return systemDark ? DARK : LIGHT;
    }
}
