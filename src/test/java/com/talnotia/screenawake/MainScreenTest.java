/*
 * Launches MainActivity through the package manager's launcher intent, as the home screen would.
 * It checks the buttons and texts against the app's effects on the screen-off timeout, the
 * notification and stored preferences. The cases cover turning the mode on and off, a quick
 * duration choice, a timeout changed outside the app while the screen was stopped, a missing
 * write-settings grant, and a battery below the start threshold.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen, started as the launcher starts it. */
public class MainScreenTest extends AppTestBase {
    /**
     * Asserting the launcher intent's component catches a manifest that routes the launcher to
     * another activity. setup() then runs the activity through create, start and resume.
     */
    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheReadyScreen() {
        MainActivity activity = launch().get();
        // The application object must be the app's own AwakeApplication class.
        assertTrue(app instanceof AwakeApplication);
        assertEquals(app.getString(R.string.mode_state_ready), text(activity, R.id.status_title));
        assertEquals(app.getString(R.string.turn_on), text(activity, R.id.primary_button));
    }

    @Test
    public void modeOnKeepsAwakeAndOffRestores() throws Exception {
        MainActivity activity = launch().get();
        // One click on the primary button starts the mode, and the label changes to turn off. A
        // second click restores the timeout and removes the notification.
        activity.findViewById(R.id.primary_button).performClick();
        idle();
        assertEquals(ScreenTimeoutController.KEEP_AWAKE_TIMEOUT_MS, timeout());
        assertNotNull(notification());
        assertEquals(app.getString(R.string.turn_off), text(activity, R.id.primary_button));
        activity.findViewById(R.id.primary_button).performClick();
        idle();
        assertEquals(ORIGINAL, timeout());
        assertNull(notification());
    }

    @Test
    public void quickDurationPicksTheNextSession() {
        MainActivity activity = launch().get();
        // Choosing 30 stores it as the default for the next session without starting one, and the
        // line under the buttons shows the formatted label.
        activity.findViewById(R.id.duration_30).performClick();
        assertEquals(30, ModePreferences.defaultMinutes(app));
        assertEquals(app.getString(R.string.next_duration, ModePreferences.durationLabel(app, 30)),
                text(activity, R.id.duration_current));
    }

    @Test
    public void outsideChangeIsKeptOnReturn() throws Exception {
        ActivityController<MainActivity> controller = launch();
        controller.get().findViewById(R.id.primary_button).performClick();
        idle();
        // The activity is stopped, then 120000 ms is written as if the user changed the timeout in
        // system settings meanwhile.
        controller.pause().stop();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120_000);
        // On return the app must keep the outside value and drop its own request, showing turn on
        // again instead of reapplying keep-awake.
        controller.start().resume();
        idle();
        assertEquals(120_000, timeout());
        assertFalse(AppState.isRequested(app));
        assertEquals(app.getString(R.string.turn_on), text(controller.get(), R.id.primary_button));
    }

    @Test
    public void startWithoutWriteGrantOpensThePermissionCentre() throws Exception {
        // MODE_ERRORED on OP_WRITE_SETTINGS makes the app see the write-settings grant as missing.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch().get();
        activity.findViewById(R.id.primary_button).performClick();
        // Without the grant the click opens PermissionCenterActivity instead of starting the mode,
        // and the timeout is left alone.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionCenterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ORIGINAL, timeout());
    }

    @Test
    public void startOnLowBatteryIsBlocked() throws Exception {
        // A battery of 10 is below the threshold of 20, so the description already warns before
        // any click.
        ModePreferences.setBatteryThreshold(app, 20);
        battery(10, false);
        MainActivity activity = launch().get();
        assertEquals(app.getString(R.string.battery_start_blocked), text(activity, R.id.status_description));
        activity.findViewById(R.id.primary_button).performClick();
        idle();
        // The click shows the same message as a toast and leaves the timeout untouched.
        assertEquals(app.getString(R.string.battery_start_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals(ORIGINAL, timeout());
    }
}
