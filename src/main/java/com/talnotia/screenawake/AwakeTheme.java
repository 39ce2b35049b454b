/*
 * The stored theme mode ("system", "light" or "dark", in the order of R.array.theme_entries) and
 * its styling: palette resolves the mode against the context's night setting, and apply paints
 * the window background and styles every plain button under the given view through SkazkaButton,
 * the main screen's primary button as PRIMARY and all others as SECONDARY.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.talnotia.skazka.android.component.SkazkaButton;
import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.android.theme.ThemePalette;

final class AwakeTheme {
    static final String[] MODES = {"system", "light", "dark"};

    private AwakeTheme() {}

    /** An unknown stored value reads as "system". */
    static String mode(Context context) {
        return MODES[index(AwakeSettings.prefs(context).getString("theme_mode", MODES[0]))];
    }

    /** The position of the mode in MODES, 0 for an unknown one. */
    static int index(String mode) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) return i;
        }
        return 0;
    }

    static ThemePalette palette(Context context) {
        boolean systemDark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        return SkazkaThemeCore.resolve(mode(context), systemDark);
    }

    static void apply(Activity activity, View root) {
        ThemePalette palette = palette(activity);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(palette.background));
        style(root, palette);
    }

    private static void style(View view, ThemePalette palette) {
        if (view instanceof Button button && !(view instanceof CompoundButton)) {
            SkazkaButton.apply(button, palette, view.getId() == R.id.primary_button
                    ? SkazkaButton.Variant.PRIMARY : SkazkaButton.Variant.SECONDARY);
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) style(group.getChildAt(i), palette);
        }
    }
}
