/*
 * Styles an existing Android Button from a theme palette. apply checks its inputs, then sets the
 * minimum height, the background and the text colors. background builds a StateListDrawable of
 * three rounded shapes from shape, and textColors builds a ColorStateList over the same STATES
 * rows, so the disabled, pressed and default entries line up by index. Sizes go through dp, which
 * converts density-independent values to pixels using the button's own display metrics.
 */
package com.talnotia.skazka.android.component;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.Button;

import com.talnotia.skazka.android.theme.ThemePalette;

public final class SkazkaButton {
    public enum Variant {
        PRIMARY,
        SECONDARY,
        DESTRUCTIVE
    }

    /**
     * Rows are matched in order and the first match wins: disabled, then pressed, then the empty
     * row, which matches every state and so must stay last. Each row's index is also the state
     * number that shape receives.
     */
    private static final int[][] STATES = new int[][]{
            {-android.R.attr.state_enabled},
            {android.R.attr.state_pressed},
            new int[0]
    };

    private SkazkaButton() {
    }

    public static void apply(Button button, ThemePalette palette, Variant variant) {
        if (button == null || palette == null || variant == null) {
            throw new IllegalArgumentException("button, palette and variant are required");
        }
        button.setAllCaps(false);
        // TextView.setMinHeight and View.setMinimumHeight each enforce their own minimum, so both
        // are set to 48 dp.
        button.setMinHeight(dp(button, 48));
        button.setMinimumHeight(dp(button, 48));
        button.setBackground(background(button, palette, variant));
        button.setTextColor(textColors(palette, variant));
    }

    private static StateListDrawable background(Button button, ThemePalette palette, Variant variant) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATES[0], shape(button, palette, variant, 0));
        drawable.addState(STATES[1], shape(button, palette, variant, 1));
        drawable.addState(STATES[2], shape(button, palette, variant, 2));
        return drawable;
    }

    private static GradientDrawable shape(Button button, ThemePalette palette, Variant variant, int state) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(button, 12));
        // PRIMARY is a flat disabled color when disabled, and a two-color left-to-right gradient
        // when pressed or in the default state.
        if (variant == Variant.PRIMARY) {
            if (state == 0) {
                drawable.setColor(palette.disabled);
            } else if (state == 1) {
                drawable.setColors(new int[]{palette.primaryStrong, palette.secondary});
            } else {
                drawable.setColors(new int[]{palette.gradientStart, palette.gradientEnd});
            }
            drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        } else if (variant == Variant.DESTRUCTIVE) {
            drawable.setColor(state == 0 ? palette.disabled : palette.error);
            if (state == 1) {
                drawable.setStroke(dp(button, 1), palette.onSurface);
            }
        } else {
            drawable.setColor(state == 1 ? palette.outline : palette.surfaceVariant);
            drawable.setStroke(dp(button, 1), state == 0 ? palette.divider : palette.outline);
        }
        return drawable;
    }

    private static ColorStateList textColors(ThemePalette palette, Variant variant) {
        int secondaryText = palette.onSurfaceSecondary;
        // Disabled text is always onSurfaceSecondary; SECONDARY uses onSurface, and the filled
        // variants use onPrimary.
        int normalText = variant == Variant.SECONDARY ? palette.onSurface : palette.onPrimary;
        return new ColorStateList(STATES, new int[]{secondaryText, normalText, normalText});
    }

    /**
     * Rounds to the nearest pixel, so 12 dp at density 2.0 gives 24 px and at density 1.5 gives 18
     * px.
     */
    private static int dp(Button button, int dpValue) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                button.getResources().getDisplayMetrics()));
    }
}
