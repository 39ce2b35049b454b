/*
 * Drives the main screen: it reads the current mode from ModeStateMachine and the preference
 * stores, shows status, remaining time, quick durations and permission readiness, and sends the
 * single primary button to a start, stop, recovery or permission flow. All drawing goes through
 * updateUi. It runs on lifecycle events, on the state-change broadcast while the activity is
 * started, and from a one-second ticker that also enforces timer, maximum-awake and schedule
 * limits while the screen is visible. When a start or stop needs the write-settings permission,
 * the wanted action is kept in pendingWriteAction. It survives recreation through the saved-state
 * bundle and is replayed on a later resume once the grant is present.
 */
package com.talnotia.screenawake;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.update.android.UpdateCoordinator;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class MainActivity extends AwakeActivity {
    /**
     * Bundle key for pendingWriteAction, so an action requested before leaving for a permission
     * screen survives recreation of the activity.
     */
    private static final String STATE_PENDING_WRITE_ACTION = "pending_write_action";
    /**
     * Values of pendingWriteAction; NONE means nothing is waiting for the write-settings grant.
     */
    private static final int WRITE_ACTION_NONE = 0;
    private static final int WRITE_ACTION_START = 1;
    private static final int WRITE_ACTION_STOP = 2;
    /**
     * Request code checked in onRequestPermissionsResult; results carrying any other code are
     * ignored.
     */
    private static final int REQUEST_NOTIFICATIONS = 100;

    private View root;
    private View statusDot;
    private TextView statusTitle;
    private TextView statusDescription;
    private Button primaryButton;
    private TextView readinessSummary;
    /**
     * Guards registration so onStart never registers stateReceiver twice and onStop only
     * unregisters what was registered.
     */
    private boolean receiverRegistered;
    private int pendingWriteAction = WRITE_ACTION_NONE;
    /**
     * Rounded-up minutes left at the last render; the ticker compares against it to notice a
     * minute boundary.
     */
    private long lastTimerMinute = -1L;
    /**
     * Elapsed-realtime stamp of the last render, used by the ticker to force a redraw at least
     * every ten seconds.
     */
    private long lastRenderedAt;
    /**
     * Checks end conditions in priority order while a session is requested, and only one branch
     * acts per tick: an expired timer stops, then a reached maximum awake age goes to the rule
     * engine, then a schedule-owned session outside its window is reconciled.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (AppState.isRequested(MainActivity.this)) {
                if (ModePreferences.timerExpired(MainActivity.this)) {
                    ScreenAwakeController.requestStop(MainActivity.this, "timer");
                } else if (AwakeRulePreferences.maxMinutes(MainActivity.this) > 0
                        && ModePreferences.ageMillis(MainActivity.this) >= AwakeRulePreferences.maxMinutes(MainActivity.this) * 60_000L) {
                    // With maxMinutes 90 the limit is 90 * 60_000 = 5_400_000 ms of session age;
                    // the long multiplication keeps large minute values from overflowing int.
                    AwakeRuleEngine.onMaxAwakeAlarm(MainActivity.this);
                } else if ("schedule".equals(AwakeRulePreferences.sessionOwner(MainActivity.this))
                        && !AwakeRuleEngine.isScheduleActive(MainActivity.this, System.currentTimeMillis())) {
                    AwakeRuleEngine.reconcile(MainActivity.this, "foreground_window_end");
                }
            }
            // Rounds up to whole minutes: 61_000 ms gives (61_000 + 59_999) / 60_000 = 2, 60_000
            // gives 1 and 0 gives 0, so the screen redraws on a minute change or after ten
            // seconds, not on every tick.
            long minute = (ModePreferences.remainingMillis(MainActivity.this) + 59_999L) / 60_000L;
            long now = SystemClock.elapsedRealtime();
            if (minute != lastTimerMinute || now - lastRenderedAt >= 10_000L) updateUi();
            // Re-posts itself each second; onStop removes it and onStart removes it before
            // posting, so only one copy stays queued.
            root.postDelayed(this, 1_000L);
        }
    };
    /**
     * Redraws on every state-change broadcast; it is registered only between onStart and onStop.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { updateUi(); }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ResponsiveUi.apply(this, findViewById(R.id.root));
        bindViews();
        configureInsets();
        // Restores a start or stop that was waiting for the write-settings grant when the activity
        // was recreated, so it still runs on the next resume.
        if (savedInstanceState != null) pendingWriteAction = savedInstanceState.getInt(STATE_PENDING_WRITE_ACTION, WRITE_ACTION_NONE);
        primaryButton.setOnClickListener(view -> handlePrimaryAction());
        findViewById(R.id.permission_center_button).setOnClickListener(view -> startActivity(new Intent(this, PermissionCenterActivity.class)));
        findViewById(R.id.settings_button).setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.rules_button).setOnClickListener(view -> startActivity(new Intent(this, AutomationRulesActivity.class)));
        findViewById(R.id.support_button).setOnClickListener(view -> SupportEntry.open(this));
        bindQuickDurations();
        UpdateCoordinator.get(this).foreground(this);
        Observability.initialize(this, "activity");
        // Records both permission grants once per creation; onResume records only write settings
        // again.
        Observability.recordPermissionState(this, "write_settings", Settings.System.canWrite(this));
        Observability.recordPermissionState(this, "notifications",
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        EditionMetrics.recordAppOpen(this);
        EditionMetrics.scheduleUpload(this);
    }

    private void bindViews() {
        root = findViewById(R.id.root); statusDot = findViewById(R.id.status_dot);
        statusTitle = findViewById(R.id.status_title); statusDescription = findViewById(R.id.status_description);
        primaryButton = findViewById(R.id.primary_button); readinessSummary = findViewById(R.id.readiness_summary);
        TextView version = findViewById(R.id.version_label); version.setText(getString(R.string.version_label, "0.1.28"));
    }

    /**
     * Draws behind the system bars and pads root by their insets on top of its layout padding. The
     * base padding is captured once, before the listener exists, so repeated inset passes add the
     * bars to the original values instead of piling up.
     */
    private void configureInsets() {
        getWindow().setDecorFitsSystemWindows(false);
        final int left = root.getPaddingLeft(), top = root.getPaddingTop(), right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return insets;
        });
    }

    @Override protected void onStart() {
        super.onStart();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("com.talnotia.screenawake.lite.action.STATE_CHANGED");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching stateReceiver.
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        // Recovery, power, edition reconciliation and the tile probe all run before the first
        // updateUi, so the first frame shows the reconciled state.
        ScreenAwakeController.recover(this);
        PowerStateReceiver.reconcile(this);
        EditionRules.reconcile(this, "activity");
        QuickTileState.probe(this, this::updateReadinessSummary);
        // The ticker is removed before posting, so a start without a matching stop cannot leave
        // two tickers running.
        updateUi(); root.removeCallbacks(ticker); root.postDelayed(ticker, 1_000L);
    }

    /**
     * Stops the ticker and the receiver, so no drawing work runs while the activity is hidden.
     */
    @Override protected void onStop() {
        root.removeCallbacks(ticker);
        if (receiverRegistered) { unregisterReceiver(stateReceiver); receiverRegistered = false; }
        super.onStop();
    }

    /**
     * Returning from a permission screen lands here, so the write grant is recorded again and any
     * pending start or stop is replayed.
     */
    @Override protected void onResume() {
        super.onResume();
        Observability.recordPermissionState(this, "write_settings", Settings.System.canWrite(this));
        QuickTileState.probe(this, this::updateReadinessSummary);
        updateUi();
        resumePendingWriteAction();
    }

    /**
     * Runs the pending action at once if the grant is already visible; otherwise checks once more
     * after 750 ms and only shows a toast if it is still missing. The pending action is not
     * cleared in that case, so a later resume tries again.
     */
    private void resumePendingWriteAction() {
        if (pendingWriteAction == WRITE_ACTION_NONE) return;
        if (Settings.System.canWrite(this)) {
            executePendingWriteAction();
            return;
        }
        // Check the permission once more shortly after resuming.
        root.postDelayed(() -> {
            // Bails out if the activity is closing or the action was already used during the
            // delay, for example by another resume.
            if (isFinishing() || pendingWriteAction == WRITE_ACTION_NONE) return;
            if (Settings.System.canWrite(this)) executePendingWriteAction();
            else Toast.makeText(this, R.string.write_settings_permission_required, Toast.LENGTH_LONG).show();
        }, 750L);
    }

    /**
     * Clears the field before acting, so the action runs only once, and a failing start or stop
     * can store a new pending action without it being wiped afterwards.
     */
    private void executePendingWriteAction() {
        int action = pendingWriteAction;
        pendingWriteAction = WRITE_ACTION_NONE;
        if (action == WRITE_ACTION_STOP) stopAwakeMode();
        else if (action == WRITE_ACTION_START) requestNotificationOrStart();
    }

    /**
     * Picks the action in the same order updateUi picks the button label. A running state, or
     * recovery with a requested session or a saved original timeout, stops. Missing write settings
     * opens the permission screen and remembers START. Missing notifications asks for them. Other
     * recovery runs recovery. Anything else starts. Change both methods together.
     */
    private void handlePrimaryAction() {
        ModeStateMachine.State state = ModeStateMachine.current(this);
        if (ModeStateMachine.isRunning(state)
                || (state == ModeStateMachine.State.RECOVERY_REQUIRED
                && (AppState.isRequested(this) || ScreenTimeoutController.hasSavedOriginal(this)))) stopAwakeMode();
        else if (state == ModeStateMachine.State.NEEDS_WRITE_SETTINGS) {
            pendingWriteAction = WRITE_ACTION_START;
            startActivity(new Intent(this, PermissionCenterActivity.class));
        } else if (state == ModeStateMachine.State.NEEDS_NOTIFICATIONS) {
            requestNotificationOrStart();
        } else if (state == ModeStateMachine.State.RECOVERY_REQUIRED) {
            ScreenAwakeController.recover(this, "activity_primary");
            updateUi();
        } else requestNotificationOrStart();
    }

    /**
     * Starts only once POST_NOTIFICATIONS is granted; otherwise it asks, and the flow continues in
     * onRequestPermissionsResult.
     */
    private void requestNotificationOrStart() {
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            startAwakeMode();
        } else requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }

    /**
     * A refused start is explained here. Missing write settings opens the permission screen with
     * START remembered; otherwise a toast names the block. On success the button is disabled for
     * 400 ms to absorb a double tap, then re-enabled with a redraw.
     */
    private void startAwakeMode() {
        if (!ScreenAwakeController.requestStart(this)) {
            if (!Settings.System.canWrite(this)) {
                pendingWriteAction = WRITE_ACTION_START;
                startActivity(new Intent(this, PermissionCenterActivity.class));
            } else {
                // Battery safety is checked first. A timeout applied with no saved original while
                // no other edition is active means the owner is unknown. Every other refusal is
                // reported as an edition conflict.
                int message = !AwakeSafety.allowsStart(this) ? R.string.battery_start_blocked
                        : ScreenTimeoutController.isApplied(this) && !ScreenTimeoutController.hasSavedOriginal(this)
                        && !EditionCoordinator.otherActive(this) ? R.string.timeout_owner_unknown
                        : R.string.other_edition_conflict;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            updateUi(); return;
        }
        primaryButton.setEnabled(false);
        root.postDelayed(() -> { primaryButton.setEnabled(true); updateUi(); }, 400L);
    }

    /**
     * If requestStop refuses, STOP is remembered and settings opens with the write-settings focus
     * extra, so the stop is replayed on return. A successful stop disables the button for 250 ms.
     */
    private void stopAwakeMode() {
        if (!ScreenAwakeController.requestStop(this)) {
            pendingWriteAction = WRITE_ACTION_STOP;
            startActivity(new Intent(this, SettingsActivity.class)
                    .putExtra("focus_write_settings", true));
            return;
        }
        primaryButton.setEnabled(false);
        root.postDelayed(() -> { primaryButton.setEnabled(true); updateUi(); }, 250L);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != REQUEST_NOTIFICATIONS) return;
        // Only the first grant is read, since only one permission is requested; an empty array, as
        // from a cancelled dialog, counts as denied.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) startAwakeMode();
        else Toast.makeText(this, R.string.notification_permission_required, Toast.LENGTH_LONG).show();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_PENDING_WRITE_ACTION, pendingWriteAction);
        super.onSaveInstanceState(outState);
    }

    /**
     * Also runs as the tile probe callback, so it returns early when the view is not bound or the
     * activity is closing. Tile state shows unknown until the tile has been observed.
     */
    private void updateReadinessSummary() {
        if (readinessSummary == null || isFinishing()) return;
        boolean write = Settings.System.canWrite(this);
        boolean notifications = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        String writeState = write ? getString(R.string.permission_short_ok) : getString(R.string.permission_short_missing);
        String notificationState = notifications ? getString(R.string.permission_short_ok) : getString(R.string.permission_short_missing);
        String tileState = !QuickTileState.isObserved(this) ? getString(R.string.permission_short_unknown)
                : QuickTileState.isKnownAdded(this) ? getString(R.string.permission_short_ok) : getString(R.string.permission_short_not_added);
        // The card hides only when both write settings and notifications are granted; the tile
        // state alone never shows it.
        findViewById(R.id.readiness_card).setVisibility(write && notifications ? View.GONE : View.VISIBLE);
        readinessSummary.setText(getString(R.string.readiness_summary, writeState, notificationState, tileState));
    }

    /**
     * Stores the render time and minute first, so the ticker compares against this render. The
     * description is set in two passes: a text chosen by state, then overrides for another edition
     * holding the mode, a battery block, a global pause, or the awake reason while on.
     */
    private void updateUi() {
        lastRenderedAt = SystemClock.elapsedRealtime();
        lastTimerMinute = (ModePreferences.remainingMillis(this) + 59_999L) / 60_000L;
        ModeStateMachine.State state = ModeStateMachine.current(this);
        boolean on = ModeStateMachine.isRunning(state);
        boolean otherActive = !on && EditionCoordinator.otherActive(this);
        statusDot.setBackgroundResource(on ? R.drawable.status_dot_on : R.drawable.status_dot_off);
        statusTitle.setText(ModeStateMachine.labelRes(state));
        if (state == ModeStateMachine.State.ON_CHARGING) statusDescription.setText(R.string.status_description_charging);
        else if (state == ModeStateMachine.State.ON_TIMER) {
            String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(ModePreferences.endAt(this)));
            statusDescription.setText(getString(R.string.status_description_until, time));
        } else if (state == ModeStateMachine.State.ON_INFINITE) statusDescription.setText(R.string.status_description_on);
        else if (state == ModeStateMachine.State.NEEDS_WRITE_SETTINGS) statusDescription.setText(R.string.status_description_permission);
        else if (state == ModeStateMachine.State.NEEDS_NOTIFICATIONS) statusDescription.setText(R.string.status_description_notifications);
        else if (state == ModeStateMachine.State.RECOVERY_REQUIRED) statusDescription.setText(R.string.status_description_recovery);
        else statusDescription.setText(R.string.status_description_off);

        if (on || (state == ModeStateMachine.State.RECOVERY_REQUIRED
                && (AppState.isRequested(this) || ScreenTimeoutController.hasSavedOriginal(this)))) primaryButton.setText(R.string.turn_off);
        else if (state == ModeStateMachine.State.NEEDS_WRITE_SETTINGS
                || state == ModeStateMachine.State.NEEDS_NOTIFICATIONS) primaryButton.setText(R.string.permission_center_open);
        else primaryButton.setText(R.string.turn_on);
        // When another edition holds the mode, the title, description and button label are all
        // replaced; only the running check decides otherwise.
        if (otherActive) {
            statusTitle.setText(R.string.other_edition_active);
            statusDescription.setText(getString(R.string.other_edition_holding, EditionCoordinator.otherLabel(this)));
            primaryButton.setText(R.string.transfer_here);
        } else if (!on && !AwakeSafety.allowsStart(this)) statusDescription.setText(R.string.battery_start_blocked);
        else if (!on && AwakeRulePreferences.globallyPaused(this)) statusDescription.setText(R.string.automation_until_resume);
        else if (on) statusDescription.setText(getString(R.string.awake_reason,
                AwakeRuleHistory.human(this, AwakeRulePreferences.sessionOwner(this))));
        // The shown time is the tightest of the timer, the maximum awake ceiling and the schedule
        // window end. With 30 minutes left on the timer, a 60-minute maximum and 50 minutes
        // elapsed, the ceiling is 10 minutes and 10 is shown. With no timer (0), the ceiling alone
        // is used.
        TextView remaining = findViewById(R.id.session_remaining);
        long remainingMillis = ModePreferences.remainingMillis(this);
        int maxAwake = AwakeRulePreferences.maxMinutes(this);
        if (on && maxAwake > 0) {
            long ceiling = Math.max(0L, maxAwake * 60_000L - ModePreferences.ageMillis(this));
            remainingMillis = remainingMillis > 0L ? Math.min(remainingMillis, ceiling) : ceiling;
        }
        if (on && "schedule".equals(AwakeRulePreferences.sessionOwner(this))) {
            long ceiling = Math.max(0L, AwakeRuleEngine.currentScheduleWindowEnd(this, System.currentTimeMillis())
                    - System.currentTimeMillis());
            remainingMillis = remainingMillis > 0L ? Math.min(remainingMillis, ceiling) : ceiling;
        }
        remaining.setVisibility(on ? View.VISIBLE : View.GONE);
        // Rounds up, so 90_001 ms shows 2 minutes; a total of 0 shows the infinite label.
        remaining.setText(remainingMillis > 0L
                ? getString(R.string.remaining_minutes, Math.max(1L, (remainingMillis + 59_999L) / 60_000L))
                : getString(R.string.duration_infinite));
        ((TextView) findViewById(R.id.timer_accuracy)).setText(AwakeAlarm.precise(this)
                ? R.string.timer_precise : R.string.timer_inexact);
        updateQuickDurations();
        updateReadinessSummary();
        // Keeps the screen on from this window while a session runs, separate from the system
        // timeout setting, and clears the flag otherwise.
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Minutes 0 stands for infinite. A click only stores the default for the next session and
     * redraws the buttons; nothing here touches a running session.
     */
    private void bindQuickDurations() {
        int[] ids = {R.id.duration_15, R.id.duration_30, R.id.duration_60, R.id.duration_infinite};
        int[] minutes = {15, 30, 60, 0};
        for (int i = 0; i < ids.length; i++) {
            int value = minutes[i];
            findViewById(ids[i]).setOnClickListener(view -> {
                ModePreferences.setDefaultMinutes(this, value);
                updateQuickDurations();
            });
        }
    }

    /**
     * A button is selected when its minutes equal the stored default; a stored value outside 15,
     * 30, 60 and 0 leaves none selected. The id and minute arrays must stay parallel with
     * bindQuickDurations.
     */
    private void updateQuickDurations() {
        int current = ModePreferences.defaultMinutes(this);
        ((TextView) findViewById(R.id.duration_current)).setText(getString(R.string.next_duration,
                ModePreferences.durationLabel(this, current)));
        int[] ids = {R.id.duration_15, R.id.duration_30, R.id.duration_60, R.id.duration_infinite};
        int[] minutes = {15, 30, 60, 0};
        for (int i = 0; i < ids.length; i++) {
            Button button = findViewById(ids[i]);
            boolean selected = minutes[i] == current;
            button.setSelected(selected);
            button.setText(selected
                    ? getString(R.string.duration_checked, ModePreferences.durationLabel(this, minutes[i]))
                    : ModePreferences.durationLabel(this, minutes[i]));
            button.setContentDescription(getString(
                    selected ? R.string.duration_selected : R.string.duration_choose,
                    ModePreferences.durationLabel(this, minutes[i])));
        }
    }
}
