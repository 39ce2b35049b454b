/*
 * A base test class gives each subclass a fresh device with a 60 000 ms screen timeout and the
 * notification permission granted. It adds helpers that read the current timeout and notification
 * 1001, post a sticky battery broadcast, and fire or look up scheduled alarms by action prefix.
 * Every helper that delivers something drains the main looper afterwards, so receivers have run
 * before a test asserts.
 */
package com.talnotia.screenawake;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Shared set-up: a device with a one-minute screen timeout and both grants given. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One minute in milliseconds; tests compare timeout() with it to see whether the setting was
     * changed or restored.
     */
    static final int ORIGINAL = 60_000;
    Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // Written before every test so each one starts from the same timeout.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, ORIGINAL);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    int timeout() throws Exception {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
    }

    Notification notification() {
        // Returns null when nothing with id 1001 is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
    }

    void battery(int percent, boolean plugged) {
        // The scale is 100, so the level reads directly as a percentage; plugged uses AC power or
        // 0 for unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        idle();
    }

    /** Fires the scheduled alarm for this action (or its backup), as AlarmManager would. */
    void fire(String action) throws Exception {
        // Takes the first scheduled alarm whose intent action starts with the given text, so a
        // prefix also matches a backup alarm with a longer action.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(action)) {
                // Sending the pending intent only queues its delivery; idle() then runs it.
                alarm.operation.send();
                idle();
                return;
            }
        }
        // Fails the test when no alarm matches.
        throw new AssertionError("no alarm " + action);
    }

    boolean scheduled(String action) {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(alarm -> shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(action));
    }

    /**
     * Runs every task queued on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
