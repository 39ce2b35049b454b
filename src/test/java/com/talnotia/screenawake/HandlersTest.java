/*
 * Drives the app's background entry points and checks the same observable results each time: the
 * system screen-off timeout, the mode state and the posted notification. The entry points are
 * alarm intents, power broadcasts, notification actions, the quick settings tile, the home-screen
 * widget and a content provider's call methods. A session started through
 * ScreenAwakeController.requestStart sets the timeout to the keep-awake value, and each stop path
 * tested here expects ORIGINAL back.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/** Receivers, alarms, the tile, the widget and the coordination provider. */
public class HandlersTest extends AppTestBase {
    /**
     * Starts a session owned by the "app" source for the given number of minutes, and fails the
     * test if the controller refuses it.
     */
    private void startTimed(int minutes) {
        // Same boot, so the session's deadline follows the elapsed clock the test advances.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        assertTrue(ScreenAwakeController.requestStart(app, "app", minutes, false));
    }

    @Test
    public void timerAlarmEndsTheSession() throws Exception {
        startTimed(15);
        // Advancing 16 minutes puts the elapsed clock one minute past the 15-minute deadline
        // before the alarm is delivered.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        fire(ModeAutomation.ACTION_TIMEOUT);
        // The timeout alarm must both restore the saved timeout and clear the requested flag.
        assertEquals(ORIGINAL, timeout());
        assertFalse(AppState.isRequested(app));
    }

    @Test
    public void batteryGuardAlarmStopsOnLowBattery() throws Exception {
        // A threshold of 20 with the battery at 50 lets the start through. Dropping to 15, below
        // 20, is the state the battery alarm acts on.
        ModePreferences.setBatteryThreshold(app, 20);
        battery(50, false);
        startTimed(0);
        battery(15, false);
        fire(ModeAutomation.ACTION_BATTERY);
        assertEquals(ORIGINAL, timeout());
    }

    @Test
    public void chargerStartsAndStopsTheChargingMode() throws Exception {
        // Charging mode is switched on first, and the battery is set to charging so the connect
        // broadcast finds a charger attached.
        ModePreferences.setChargingEnabled(app, true);
        battery(50, true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals(ModeStateMachine.State.ON_CHARGING, ModeStateMachine.current(app));
        assertEquals(ScreenTimeoutController.KEEP_AWAKE_TIMEOUT_MS, timeout());
        // The battery is set to unplugged before the disconnect broadcast so the two agree, and
        // the timeout goes back to ORIGINAL.
        battery(50, false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertEquals(ORIGINAL, timeout());
    }

    @Test
    public void notificationActionsExtendHoldAndStop() throws Exception {
        startTimed(15);
        // The deadline before extending, used to measure the extension.
        long end = ModePreferences.endAt(app);
        // A timed session's notification carries three actions. Going by the checks below, index 1
        // extends and index 2 holds.
        Notification.Action[] actions = notification().actions;
        assertEquals(3, actions.length);
        actions[1].actionIntent.send();
        idle();
        // The extend action must push the deadline at least 29 minutes past the old one. The L
        // suffix keeps the product in long milliseconds.
        assertTrue(ModePreferences.endAt(app) >= end + 29 * 60_000L);
        notification().actions[2].actionIntent.send();
        idle();
        // After hold the session is ON_INFINITE, and its notification keeps only the stop action,
        // at index 0.
        assertEquals(ModeStateMachine.State.ON_INFINITE, ModeStateMachine.current(app));
        assertEquals(1, notification().actions.length);
        notification().actions[0].actionIntent.send();
        idle();
        assertEquals(ORIGINAL, timeout());
        // Stopping restores the timeout and also removes the notification.
        assertNull(notification());
    }

    @Test
    public void tileTogglesTheMode() throws Exception {
        ScreenAwakeTileService tile = Robolectric.buildService(ScreenAwakeTileService.class).create().get();
        // onStartListening records that the tile is known to be added, before any click.
        tile.onStartListening();
        assertTrue(QuickTileState.isKnownAdded(app));
        // Each click flips the mode, and the tile's state follows: ACTIVE while keeping awake,
        // INACTIVE after restoring.
        tile.onClick();
        idle();
        assertEquals(ScreenTimeoutController.KEEP_AWAKE_TIMEOUT_MS, timeout());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        idle();
        assertEquals(ORIGINAL, timeout());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void widgetTogglesTheMode() throws Exception {
        // The widget shadow creates an instance with the real layout and inflates its views, so
        // performClick reaches the widget's pending intents.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ScreenAwakeWidget.class, R.layout.widget_screen_awake);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(app.getString(R.string.mode_state_ready), ((TextView) widget.findViewById(R.id.widget_state)).getText().toString());
        widget.findViewById(R.id.widget_toggle_button).performClick();
        idle();
        assertEquals(ScreenTimeoutController.KEEP_AWAKE_TIMEOUT_MS, timeout());
        // The view is fetched again to read the views pushed after the toggle, where the button
        // now offers turn off.
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(app.getString(R.string.turn_off), ((TextView) widget.findViewById(R.id.widget_toggle_button)).getText().toString());
    }

    @Test
    public void coordinationProviderPingsAndReleases() throws Exception {
        // The provider is reached only through ContentResolver.call: ping answers ok and whether a
        // session is active, and release_mode ends the session and answers released.
        Uri uri = Uri.parse("content://com.talnotia.screenawake.lite.coordination");
        Bundle ping = app.getContentResolver().call(uri, "ping", null, null);
        assertTrue(ping.getBoolean("ok"));
        assertFalse(ping.getBoolean("active"));
        // Starting a session flips the ping's active flag to true.
        startTimed(0);
        assertTrue(app.getContentResolver().call(uri, "ping", null, null).getBoolean("active"));
        assertTrue(app.getContentResolver().call(uri, "release_mode", null, null).getBoolean("released"));
        // Releasing through the provider restores the original timeout, like the other stop paths.
        assertEquals(ORIGINAL, timeout());
    }
}
