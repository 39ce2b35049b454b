/*
 * One immutable set of ARGB colours for a light or dark theme. Buttons, screens and the update
 * presentation read the fields directly.
 */
package com.talnotia.skazka.android.theme;

public final class ThemePalette {
    public final int primary;
    public final int primaryStrong;
    public final int secondary;
    public final int gradientStart;
    public final int gradientEnd;
    public final int onPrimary;
    public final int background;
    public final int surface;
    public final int surfaceVariant;
    public final int onSurface;
    public final int onSurfaceSecondary;
    public final int outline;
    public final int divider;
    public final int disabled;
    public final int error;

    public ThemePalette(int primary, int primaryStrong, int secondary, int gradientStart,
            int gradientEnd, int onPrimary, int background, int surface, int surfaceVariant,
            int onSurface, int onSurfaceSecondary, int outline, int divider, int disabled, int error) {
        this.primary = primary;
        this.primaryStrong = primaryStrong;
        this.secondary = secondary;
        this.gradientStart = gradientStart;
        this.gradientEnd = gradientEnd;
        this.onPrimary = onPrimary;
        this.background = background;
        this.surface = surface;
        this.surfaceVariant = surfaceVariant;
        this.onSurface = onSurface;
        this.onSurfaceSecondary = onSurfaceSecondary;
        this.outline = outline;
        this.divider = divider;
        this.disabled = disabled;
        this.error = error;
    }
}
