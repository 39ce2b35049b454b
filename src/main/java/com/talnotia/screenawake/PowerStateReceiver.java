/*
 * Turns charger plug and unplug events into start and stop requests for the keep-awake mode when
 * charging mode is enabled, and offers reconcile to reach the same outcome from the current plug
 * state. A stop is requested only when the session is marked as charging-owned, so sessions
 * started another way survive an unplug. The edition rules hear about each power change before any
 * decision is made.
 */
package com.talnotia.screenawake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class PowerStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored; any other action falls through with no effect.
        if (intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) handlePowerConnected(context);
        else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) handlePowerDisconnected(context);
    }

    static void handlePowerConnected(Context context) {
        EditionRules.onPowerConnected(context);
        if (!ModePreferences.chargingEnabled(context)) return;
        startForCharging(context);
    }

    static void handlePowerDisconnected(Context context) {
        EditionRules.onPowerDisconnected(context);
        // Stopping needs both charging mode on and a charging-owned session, but the edition
        // reconcile below runs in every case.
        if (ModePreferences.chargingEnabled(context) && ModePreferences.chargingOwned(context)) {
            ScreenAwakeController.requestStop(context, "charging");
        }
        EditionRules.reconcile(context, "power_disconnected");
    }

    static void reconcile(Context context) {
        // With charging mode off, only a leftover charging-owned session is stopped and nothing is
        // started.
        if (!ModePreferences.chargingEnabled(context)) {
            if (ModePreferences.chargingOwned(context) && AppState.isRequested(context)) {
                ScreenAwakeController.requestStop(context, "charging");
            }
            return;
        }
        if (isPlugged(context)) {
            startForCharging(context);
        } else if (ModePreferences.chargingOwned(context) && AppState.isRequested(context)) {
            ScreenAwakeController.requestStop(context, "charging");
        }
    }

    static boolean isPlugged(Context context) {
        // ACTION_BATTERY_CHANGED is sticky, so registering a null receiver returns the last
        // broadcast without subscribing; EXTRA_PLUGGED is 0 on battery and nonzero for any power
        // source, and a missing intent counts as unplugged.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private static void startForCharging(Context context) {
        // Skips when a session is already requested, a timeout is already applied, the edition
        // rules refuse an automatic start, or write access is missing.
        if (AppState.isRequested(context) || ScreenTimeoutController.isApplied(context)
                || !EditionRules.allowAutomaticStart(context, "charging")
                || !ScreenTimeoutController.canWrite(context)) return;
        // Uses the same charging source tag that the stop paths above pass to requestStop.
        ScreenAwakeController.requestStart(context, "charging", 0, true);
    }
}
