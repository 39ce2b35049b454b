/*
 * Settings screen for scheduled awake rules. It loads stored rule values into a switch, two time
 * buttons and spinners, writes each user change back through the rule preferences, then asks the
 * rule engine to reconcile with a reason tag and redraws. A binding flag silences the widget
 * listeners while bindValues pushes stored values into them, so those programmatic updates are not
 * taken as user edits. The flag is cleared only after the next layout pass, and a generation
 * counter stops an older pending clear from ending a newer binding. Pause, resume, history
 * clearing and manual reconcile also finish by rebinding.
 */
package com.talnotia.screenawake;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public final class AutomationRulesActivity extends AwakeActivity {
    /**
     * The max spinner's position indexes this table, so its order must match the spinner's item
     * order. The value 0 at index 0 is also the fallback that maxIndex uses for unknown stored
     * values.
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
     * True while bindValues is writing stored values into the widgets; every listener returns
     * early during that time.
     */
    private boolean binding;
    /**
     * Incremented by each bindValues call; only the layout callback from the latest call may clear
     * binding.
     */
    private int bindingGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);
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
            // setChecked inside bindValues fires this listener, so without the guard every rebind
            // would record history and reconcile again.
            if (binding) return;
            AwakeRulePreferences.setScheduleEnabled(this, checked);
            AwakeRuleHistory.record(this, "schedule", checked ? "enabled" : "disabled");
            reconcile("settings_schedule");
        });
        startButton.setOnClickListener(button -> pickTime(true, AwakeRulePreferences.startMinute(this)));
        endButton.setOnClickListener(button -> pickTime(false, AwakeRulePreferences.endMinute(this)));
        daysSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            if (binding) return;
            AwakeRulePreferences.setDaysMode(this, position);
            reconcile("settings_days");
        }));
        maxSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            if (binding) return;
            // Stores the minutes rather than the position, e.g. position 3 saves 120.
            AwakeRulePreferences.setMaxMinutes(this, MAX_VALUES[position]);
            reconcile("settings_max");
        }));
        findViewById(R.id.lite_profile_apply).setOnClickListener(view -> {
            // Profile values come from the selected preset position and go to a preview. Any
            // failure while building or showing it is reported as an invalid profile instead of
            // propagating.
            try {
                ProfileTransfer.preview(
                        this,
                        AwakeRuleProfiles.values(this, profileSpinner.getSelectedItemPosition()),
                        R.string.lite_profile_apply,
                        true
                );
            } catch (Exception exception) {
                Toast.makeText(this, R.string.profile_invalid, Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.lite_rules_pause).setOnClickListener(view ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.lite_rules_pause)
                        .setItems(R.array.pause_entries, (dialog, which) -> {
                            // which is the index of the chosen pause entry and is passed straight
                            // to the engine.
                            AwakeRuleEngine.pauseAutomation(this, which);
                            bindValues();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
        );
        findViewById(R.id.lite_rules_resume).setOnClickListener(view -> {
            AwakeRuleEngine.resumeAutomation(this);
            bindValues();
        });
        findViewById(R.id.lite_rules_clear_history).setOnClickListener(view -> {
            AwakeRuleHistory.clear(this);
            bindValues();
        });
        findViewById(R.id.lite_rules_reconcile).setOnClickListener(view -> reconcile("settings_manual_reconcile"));
        bindValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindValues();
    }

    private void bindValues() {
        // Set before any widget update so listeners triggered by setChecked or setSelection see
        // it.
        binding = true;
        scheduleSwitch.setChecked(AwakeRulePreferences.scheduleEnabled(this));
        startButton.setText(getString(R.string.lite_rules_start_value, AwakeRuleEngine.timeText(AwakeRulePreferences.startMinute(this))));
        endButton.setText(getString(R.string.lite_rules_end_value, AwakeRuleEngine.timeText(AwakeRulePreferences.endMinute(this))));
        // animate false keeps the selection change immediate; the resulting item-selected callback
        // is still ignored through binding.
        daysSpinner.setSelection(AwakeRulePreferences.daysMode(this), false);
        maxSpinner.setSelection(maxIndex(AwakeRulePreferences.maxMinutes(this)), false);
        refreshStatus();
        history.setText(AwakeRuleHistory.formatted(this));
        // Each call takes its own generation. If bindValues runs twice before layout, giving
        // generations 1 then 2, the callback for 1 finds bindingGeneration is 2 and leaves binding
        // set, so only callback 2 clears it.
        int generation = ++bindingGeneration;
        AwakeBindings.afterLayout(findViewById(R.id.lite_rules_root), () -> {
            if (generation == bindingGeneration) binding = false;
        });
    }

    private void pickTime(boolean start, int current) {
        new TimePickerDialog(this, (picker, hour, minute) -> {
            // Converts to minute of day, e.g. 7:30 gives 450. The dialog splits the current value
            // back with current / 60 and current % 60.
            int minuteOfDay = hour * 60 + minute;
            if (start) {
                AwakeRulePreferences.setStartMinute(this, minuteOfDay);
            } else {
                AwakeRulePreferences.setEndMinute(this, minuteOfDay);
            }
            // Equal start and end leave an empty window, so the schedule is switched off rather
            // than left enabled.
            if (AwakeRulePreferences.startMinute(this) == AwakeRulePreferences.endMinute(this)) {
                AwakeRulePreferences.setScheduleEnabled(this, false);
            }
            AwakeRuleHistory.record(
                    this,
                    "schedule",
                    start ? "start=" + AwakeRuleEngine.timeText(minuteOfDay) : "end=" + AwakeRuleEngine.timeText(minuteOfDay)
            );
            // The reason string tags which setting triggered the reconcile.
            reconcile(start ? "settings_start_time" : "settings_end_time");
        }, current / 60, current % 60, true).show();
    }

    /**
     * Every settings change ends here, so the engine state and the displayed values are refreshed
     * together.
     */
    private void reconcile(String reason) {
        AwakeRuleEngine.reconcile(this, reason);
        bindValues();
    }

    private void refreshStatus() {
        // Window activity is computed from the wall clock at bind time and is not updated again
        // until the next bind.
        boolean active = AwakeRuleEngine.isScheduleActive(this, System.currentTimeMillis());
        String window = active ? getString(R.string.lite_rules_window_active) : getString(R.string.lite_rules_window_inactive);
        status.setText(getString(R.string.lite_rules_status_format, AwakeRuleEngine.summary(this), window));
    }

    /**
     * Reverse lookup in MAX_VALUES; a stored value missing from the table, e.g. 90, selects index
     * 0.
     */
    private int maxIndex(int minutes) {
        for (int i = 0; i < MAX_VALUES.length; i++) {
            if (MAX_VALUES[i] == minutes) return i;
        }
        return 0;
    }
}
