/*
 * Opens each screen that MainActivity links to and checks the preferences and system effects each
 * control writes. A screen is opened by clicking its button and building the activity from the
 * intent the click started. The file also fires the rule alarms directly, and checks the overnight
 * schedule arithmetic of AwakeRuleEngine and LiteRuleEngine against the same Saturday instant.
 * Dialogs are read from ShadowAlertDialog after draining the main looper, and toasts from
 * ShadowToast.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The screens reached from the main screen, and the rules behind them. */
public class ScreensTest extends AppTestBase {
    /** Clicks a button on the main screen and opens the activity it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(int button) {
        // A fresh MainActivity is built on each call. The started intent's class name is loaded by
        // reflection so one helper serves every target screen, and a name that does not load fails
        // the test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            T next = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            idle();
            return next;
        } catch (ClassNotFoundException missing) {
            throw new AssertionError(missing);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Idles first, so a dialog shown from posted work exists before the latest one is read.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void permissionCentreShowsAndAsksForGrants() {
        // Denying POST_NOTIFICATIONS while write settings stays allowed gives one granted row and
        // one missing row.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PermissionCenterActivity centre = open(R.id.permission_center_button);
        assertEquals(app.getString(R.string.permission_allowed), text(centre, R.id.permission_write_status));
        assertEquals(app.getString(R.string.permission_not_allowed), text(centre, R.id.permission_notification_status));
        centre.findViewById(R.id.permission_notification_button).performClick();
        // The notification button asks for the runtime permission. Write settings cannot be asked
        // for that way, so its button opens the system settings screen instead.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(centre).getLastRequestedPermission().requestedPermissions[0]);
        centre.findViewById(R.id.permission_write_button).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(centre).getNextStartedActivity().getAction());
    }

    @Test
    public void rulesScreenEditsPausesAndKeepsHistory() {
        AutomationRulesActivity rules = open(R.id.rules_button);
        // Each switch or spinner change is followed by idle so its listener runs before the
        // preference is read.
        rules.findViewById(R.id.lite_schedule_switch).performClick();
        idle();
        assertTrue(AwakeRulePreferences.scheduleEnabled(app));
        ((Spinner) rules.findViewById(R.id.lite_schedule_days)).setSelection(AwakeRulePreferences.DAYS_WEEKENDS);
        idle();
        ((Spinner) rules.findViewById(R.id.lite_max_awake)).setSelection(3);
        idle();
        assertEquals(AwakeRulePreferences.DAYS_WEEKENDS, AwakeRulePreferences.daysMode(app));
        assertEquals(120, AwakeRulePreferences.maxMinutes(app));
        rules.findViewById(R.id.lite_rules_pause).performClick();
        // The third choice of the pause dialog pauses all rules.
        shadowOf(dialog()).clickOnItem(2);
        assertTrue(AwakeRulePreferences.globallyPaused(app));
        rules.findViewById(R.id.lite_rules_resume).performClick();
        // Resume and reconcile together leave the rules unpaused, schedule the reconcile alarm and
        // add entries to the history shown below.
        rules.findViewById(R.id.lite_rules_reconcile).performClick();
        assertFalse(AwakeRulePreferences.globallyPaused(app));
        assertTrue(scheduled(AwakeRuleReceiver.ACTION_RECONCILE));
        assertFalse(text(rules, R.id.lite_rules_history).equals(app.getString(R.string.lite_rules_history_empty)));
        rules.findViewById(R.id.lite_rules_clear_history).performClick();
        assertEquals(app.getString(R.string.lite_rules_history_empty), text(rules, R.id.lite_rules_history));
        ((Spinner) rules.findViewById(R.id.lite_profile_spinner)).setSelection(AwakeRuleProfiles.READING);
        idle();
        rules.findViewById(R.id.lite_profile_apply).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(60, ModePreferences.defaultMinutes(app));
        assertEquals(15, ModePreferences.batteryThreshold(app));
    }

    @Test
    public void ruleAlarmsStartTheWindowAndEndAtTheMaximum() throws Exception {
        // A fixed boot count keeps the session's deadline on the elapsed clock that advanceBy
        // moves.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        Calendar now = Calendar.getInstance();
        // The current minute of the day, from 0 to 1439.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // (minute + 1439) % 1440 is one minute ago, wrapping at midnight: at minute 0 it gives
        // 1439, the previous day's last minute.
        AwakeRulePreferences.setStartMinute(app, (minute + 1439) % 1440);
        // Ending three hours on keeps now inside the window, and the 30-minute maximum is shorter
        // than that.
        AwakeRulePreferences.setEndMinute(app, (minute + 180) % 1440);
        AwakeRulePreferences.setScheduleEnabled(app, true);
        AwakeRulePreferences.setMaxMinutes(app, 30);
        // The reconcile broadcast starts a session owned by schedule at once, because now is
        // inside the window.
        app.sendBroadcast(new Intent(app, AwakeRuleReceiver.class).setAction(AwakeRuleReceiver.ACTION_RECONCILE));
        idle();
        assertEquals("schedule", AwakeRulePreferences.sessionOwner(app));
        assertEquals(ScreenTimeoutController.KEEP_AWAKE_TIMEOUT_MS, timeout());
        // 31 minutes passes the 30-minute maximum, so the max-awake alarm ends the session
        // although the window is still open.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        fire(AwakeRuleReceiver.ACTION_MAX_AWAKE);
        assertEquals(ORIGINAL, timeout());
        assertFalse(AppState.isRequested(app));
    }

    @Test
    public void overnightWindowEndsOnTheMorningAfterASelectedDay() {
        Calendar saturday = Calendar.getInstance();
        // A fixed Saturday at 02:00, inside a window that runs from 22:00 to 06:00.
        saturday.set(2026, Calendar.DECEMBER, 19, 2, 0, 0);
        saturday.set(Calendar.MILLISECOND, 0);
        // The window ends at 06:00 the same morning, four hours after 02:00.
        long end = saturday.getTimeInMillis() + Duration.ofHours(4).toMillis();
        AwakeRulePreferences.setStartMinute(app, 22 * 60);
        AwakeRulePreferences.setEndMinute(app, 6 * 60);
        // With weekdays only, the window that began on Friday evening must still count on Saturday
        // morning, so the overnight window belongs to the day it starts.
        AwakeRulePreferences.setDaysMode(app, AwakeRulePreferences.DAYS_WEEKDAYS);
        AwakeRulePreferences.setScheduleEnabled(app, true);
        assertTrue(AwakeRuleEngine.isScheduleActive(app, saturday.getTimeInMillis()));
        assertEquals(end, AwakeRuleEngine.nextBoundary(app, saturday.getTimeInMillis()));
        // LiteRulePreferences and LiteRuleEngine get the same settings and must give both the same
        // results.
        LiteRulePreferences.setStartMinute(app, 22 * 60);
        LiteRulePreferences.setEndMinute(app, 6 * 60);
        LiteRulePreferences.setDaysMode(app, LiteRulePreferences.DAYS_WEEKDAYS);
        LiteRulePreferences.setScheduleEnabled(app, true);
        assertTrue(LiteRuleEngine.isScheduleActive(app, saturday.getTimeInMillis()));
        assertEquals(end, LiteRuleEngine.nextBoundary(app, saturday.getTimeInMillis()));
    }

    @Test
    public void settingsWriteTheirOptions() {
        SettingsActivity settings = open(R.id.settings_button);
        // The charging switch, battery position 2 and timer position 1 are set together and read
        // after one idle, giving a 10 percent threshold and 30 minutes.
        settings.findViewById(R.id.charging_switch).performClick();
        ((Spinner) settings.findViewById(R.id.battery_spinner)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.default_timer_spinner)).setSelection(1);
        idle();
        assertTrue(ModePreferences.chargingEnabled(app));
        assertEquals(10, ModePreferences.batteryThreshold(app));
        assertEquals(30, ModePreferences.defaultMinutes(app));
        ((Spinner) settings.findViewById(R.id.default_timer_spinner)).setSelection(4);
        AlertDialog custom = dialog();
        ((EditText) shadowOf(custom).getView()).setText("45");
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(45, ModePreferences.defaultMinutes(app));
        assertEquals(app.getString(R.string.settings_timer_current_minutes, 45), text(settings, R.id.timer_current));
        EditText presets = settings.findViewById(R.id.quick_preset_edit);
        // Saving "10 20 10" stores "10,20": the duplicate is dropped and the values are
        // comma-joined. A lone 10 is refused with an error set on the field.
        presets.setText("10 20 10");
        settings.findViewById(R.id.quick_preset_save).performClick();
        assertEquals("10,20", ModePreferences.presetsText(app));
        presets.setText("10");
        settings.findViewById(R.id.quick_preset_save).performClick();
        assertNotNull(presets.getError());
        idle();
        settings.findViewById(R.id.update_auto_check_switch).performClick();
        // The auto-check switch writes into the update library's skazka-update preferences, whose
        // default read here is true, so false means the switch turned it off.
        assertFalse(app.getSharedPreferences("skazka-update", Context.MODE_PRIVATE).getBoolean("autoCheck", true));
        settings.findViewById(R.id.settings_updates_button).performClick();
        assertEquals("com.talnotia.skazka.update.android.UpdateActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataAndDiagnosticsSwitchesExtendedAnalytics() {
        SettingsActivity settings = open(R.id.settings_button);
        settings.findViewById(R.id.settings_data_button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The data screen is built from the intent the settings button started, the same way open
        // does it for the main screen.
        DataDiagnosticsActivity data = Robolectric.buildActivity(DataDiagnosticsActivity.class, intent).setup().get();
        data.findViewById(R.id.extended_analytics_switch).performClick();
        assertTrue(Observability.isExtendedEnabled(app));
        assertFalse(text(data, R.id.observability_status).isEmpty());
    }

    @Test
    public void themeChoiceSwitchesToDark() {
        SettingsActivity settings = open(R.id.settings_button);
        settings.findViewById(R.id.theme_button).performClick();
        // Choice 2 of the theme dialog is dark, and a newly built SettingsActivity then runs in
        // the night UI mode.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("dark", AwakeTheme.mode(app));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void supportCopiesDetailsAndReportsNoMailApp() {
        // checkActivities makes startActivity fail when no activity resolves the intent, which
        // stands for a device with no mail app.
        shadowOf(app).checkActivities(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.support_button).performClick();
        // The neutral button copies support details, including the version name, to the clipboard.
        // The positive button tries to open mail and, with nothing to handle it, shows a toast.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()
                .toString().contains(BuildConfig.VERSION_NAME));
        main.findViewById(R.id.support_button).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.support_open_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidProfileFileIsRefused() throws Exception {
        ModePreferences.setDefaultMinutes(app, 30);
        SettingsActivity settings = open(R.id.settings_button);
        settings.findViewById(R.id.profile_import_button).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File file = File.createTempFile("profile", ".json");
        // A well-formed wrapper with an empty settings object is still refused, and the default of
        // 30 set earlier survives.
        Files.writeString(file.toPath(), "{\"schema\":\"screen-awake-profile\",\"version\":\"1\",\"settings\":{}}");
        // receiveResult delivers the temporary file as if the document picker had returned it.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(app.getString(R.string.profile_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(30, ModePreferences.defaultMinutes(app));
    }
}
