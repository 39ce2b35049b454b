/*
 * Settings screen that loads Lite rule preferences into its widgets and saves user edits back,
 * running LiteRuleEngine.reconcile with a reason tag and a full rebind after each edit. bindValues
 * is the only path from stored state to the UI. It raises the binding flag while it sets widgets,
 * so listeners fired by those programmatic changes don't write back. The profile, pause, resume
 * and history buttons call their helpers and then rebind.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Settings screen for Lite schedule, maximum awake time and profiles.
 */
public final class LiteRulesActivity extends Activity {
    /**
     * Maximum awake choices in minutes, indexed by maxSpinner position, so the spinner's entries
     * must match this order and count. Index 0 is also the fallback for a stored value that isn't
     * listed.
     */
    private static final int[] MAX_VALUES = {0, 30, 60, 120, 240, 480};
    private Switch scheduleSwitch;
    private Button startButton;
    private Button endButton;
    private Spinner daysSpinner;
    private Spinner maxSpinner;
    private Spinner profileSpinner;
    private TextView status;
    private TextView history;
    /**
     * True from bindValues until the layout pass after it, when the spinners report their new
     * selection. Without it, widget updates would save values back, record history and call
     * reconcile, whose rebind would start the cycle again.
     */
    private boolean binding;
    /** Incremented by each bindValues call; only the latest call's layout callback clears binding. */
    private int bindingGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lite_rules);
        ResponsiveUi.apply(this, findViewById(R.id.lite_rules_root));

        scheduleSwitch = findViewById(R.id.lite_schedule_switch);
        startButton = findViewById(R.id.lite_schedule_start);
        endButton = findViewById(R.id.lite_schedule_end);
        daysSpinner = findViewById(R.id.lite_schedule_days);
        maxSpinner = findViewById(R.id.lite_max_awake);
        profileSpinner = findViewById(R.id.lite_profile_spinner);
        status = findViewById(R.id.lite_rules_status);
        history = findViewById(R.id.lite_rules_history);

        scheduleSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (binding) return;
            LiteRulePreferences.setScheduleEnabled(this, checked);
            LiteRuleHistory.record(this, "schedule", checked ? "enabled" : "disabled");
            reconcile("settings_schedule");
        });

        // The picker opens at the minute of day currently stored for that end of the window.
        startButton.setOnClickListener(button -> pickTime(true, LiteRulePreferences.startMinute(this)));
        endButton.setOnClickListener(button -> pickTime(false, LiteRulePreferences.endMinute(this)));

        daysSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            if (binding) return;
            LiteRulePreferences.setDaysMode(this, position);
            reconcile("settings_days");
        }));

        maxSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            if (binding) return;
            LiteRulePreferences.setMaxMinutes(this, MAX_VALUES[position]);
            reconcile("settings_max");
        }));

        findViewById(R.id.lite_profile_apply).setOnClickListener(button -> {
            LiteRuleProfiles.apply(this, profileSpinner.getSelectedItemPosition());
            bindValues();
        });
        findViewById(R.id.lite_rules_pause).setOnClickListener(button -> {
            LiteRuleEngine.pauseAutomation(this);
            bindValues();
        });
        findViewById(R.id.lite_rules_resume).setOnClickListener(button -> {
            LiteRuleEngine.resumeAutomation(this);
            bindValues();
        });
        findViewById(R.id.lite_rules_clear_history).setOnClickListener(button -> {
            LiteRuleHistory.clear(this);
            bindValues();
        });
        findViewById(R.id.lite_rules_reconcile).setOnClickListener(button ->
                reconcile("settings_manual_reconcile"));

        bindValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindValues();
    }

    private void bindValues() {
        // setChecked notifies the switch listener synchronously, so the flag must already be set.
        binding = true;
        scheduleSwitch.setChecked(LiteRulePreferences.scheduleEnabled(this));
        startButton.setText(getString(R.string.lite_rules_start_value,
                LiteRuleEngine.timeText(LiteRulePreferences.startMinute(this))));
        endButton.setText(getString(R.string.lite_rules_end_value,
                LiteRuleEngine.timeText(LiteRulePreferences.endMinute(this))));
        daysSpinner.setSelection(LiteRulePreferences.daysMode(this), false);
        // A stored maximum that isn't in MAX_VALUES, such as 90, shows as index 0, meaning 0
        // minutes.
        maxSpinner.setSelection(maxIndex(LiteRulePreferences.maxMinutes(this)), false);
        refreshStatus();
        history.setText(LiteRuleHistory.formatted(this));
        int generation = ++bindingGeneration;
        AwakeBindings.afterLayout(findViewById(R.id.lite_rules_root), () -> {
            if (generation == bindingGeneration) binding = false;
        });
    }

    private void pickTime(boolean start, int minuteOfDay) {
        TimePickerDialog dialog = new TimePickerDialog(this, (view, hour, minute) -> {
            // Converts the pick to a minute of day: 07:30 gives 7*60+30 = 450. The dialog is
            // opened the reverse way, so 1380 gives hour 23 and minute 0, shown in 24-hour mode.
            int selected = hour * 60 + minute;
            if (start) LiteRulePreferences.setStartMinute(this, selected);
            else LiteRulePreferences.setEndMinute(this, selected);

            // Equal start and end times turn the schedule off.
            if (LiteRulePreferences.startMinute(this) == LiteRulePreferences.endMinute(this)) {
                LiteRulePreferences.setScheduleEnabled(this, false);
            }
            // History records the newly picked time even when the equality check has just turned
            // the schedule off.
            LiteRuleHistory.record(this, "schedule", start
                    ? "start=" + LiteRuleEngine.timeText(selected)
                    : "end=" + LiteRuleEngine.timeText(selected));
            reconcile(start ? "settings_start_time" : "settings_end_time");
        }, minuteOfDay / 60, minuteOfDay % 60, true);
        dialog.show();
    }

    /**
     * The engine runs first and the rebind second, so the screen shows the state read after
     * reconcile.
     */
    private void reconcile(String reason) {
        LiteRuleEngine.reconcile(this, reason);
        bindValues();
    }

    private void refreshStatus() {
        // Whether the window is active is judged at the wall-clock time of each rebind, so the
        // text can go stale while the screen stays open without edits.
        long now = System.currentTimeMillis();
        boolean active = LiteRuleEngine.isScheduleActive(this, now);
        status.setText(getString(R.string.lite_rules_status_format,
                LiteRuleEngine.summary(this),
                active ? getString(R.string.lite_rules_window_active)
                        : getString(R.string.lite_rules_window_inactive)));
    }

    private int maxIndex(int value) {
        for (int i = 0; i < MAX_VALUES.length; i++) if (MAX_VALUES[i] == value) return i;
        return 0;
    }
}
