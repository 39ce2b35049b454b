/*
 * Captures one snapshot of wall-clock time, elapsed time since boot and the device boot count, and
 * wraps them together in a ScreenAwakeClock.
 */
package com.talnotia.skazka.android.awake.system;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.talnotia.skazka.android.awake.ScreenAwakeClock;

public final class ScreenAwakeAndroidClock {
    private ScreenAwakeAndroidClock() {}

    public static ScreenAwakeClock now(Context context) {
        if (context == null) throw new IllegalArgumentException("Context is required");
        // Stays -1 when the setting is absent or reading it throws SecurityException, so a clock
        // is still returned without a boot count.
        int bootCount = -1;
        try {
            bootCount = Settings.Global.getInt(
                    context.getContentResolver(),
                    Settings.Global.BOOT_COUNT,
                    -1
            );
        } catch (SecurityException ignored) {
        }
        return new ScreenAwakeClock(
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                bootCount
        );
    }
}
