/*
 * Decides whether a session may start under the battery threshold. It keeps the last blocked state
 * in the "screen_awake_safety" preferences, so each evaluation can pass the previous state to the
 * guard.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.talnotia.skazka.android.awake.ScreenAwakeBatteryGuard;

final class AwakeSafety {

    private AwakeSafety() {
    }

    static boolean allowsStart(Context context) {
        int threshold = ModePreferences.batteryThreshold(context);
        SharedPreferences safety = context.getSharedPreferences("screen_awake_safety", Context.MODE_PRIVATE);
        // With a null receiver this reads the last sticky battery broadcast and registers nothing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Converts the reading to a percentage: level 45 on scale 50 gives 90, and an unknown
        // reading gives -1.
        int percent = level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;
        boolean previouslyBlocked = safety.getBoolean("battery_blocked", false);
        ScreenAwakeBatteryGuard.Decision decision = ScreenAwakeBatteryGuard.evaluate(
                threshold, percent, charging, previouslyBlocked);
        // Writes only when the blocked state changes.
        if (decision.blocked() != previouslyBlocked) {
            safety.edit().putBoolean("battery_blocked", decision.blocked()).apply();
        }
        return decision.allowed();
    }
}
