/*
 * Shows the observability status screen: a switch for extended analytics, a button that queues an
 * upload, and a text line summarising queued events and the last upload. Creation, resume, a
 * switch change and a send all end in refresh, which rereads an Observability snapshot and redraws
 * from it. The screen therefore follows stored state rather than the last tap.
 */
package com.talnotia.screenawake;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class DataDiagnosticsActivity extends AwakeActivity {
    private Switch extendedSwitch;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_diagnostics);
        ResponsiveUi.apply(this, findViewById(R.id.data_diagnostics_root));

        extendedSwitch = findViewById(R.id.extended_analytics_switch);
        statusView = findViewById(R.id.observability_status);
        Button sendButton = findViewById(R.id.observability_send_button);

        // The switch is seeded before the listener is attached, so this initial setChecked does
        // not write the setting back.
        extendedSwitch.setChecked(Observability.isExtendedEnabled(this));
        extendedSwitch.setOnCheckedChangeListener((button, checked) -> {
            Observability.setExtendedEnabled(this, checked);
            refresh();
        });
        sendButton.setOnClickListener(view -> {
            Observability.scheduleUpload(this);
            // The immediate refresh shows the queued state. The delayed one, 1.5 seconds later,
            // gives the scheduled upload time to change the snapshot before the screen redraws
            // again.
            statusView.postDelayed(this::refresh, 1500L);
            refresh();
        });
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        Observability.Snapshot snapshot = Observability.snapshot(this);
        // The switch is resynced only when it differs. setChecked fires the listener, which stores
        // the same value and refreshes again; on that pass the values match, so the loop stops
        // after one extra round.
        if (extendedSwitch.isChecked() != snapshot.extendedEnabled) {
            extendedSwitch.setChecked(snapshot.extendedEnabled);
        }
        // A timestamp of zero or less means no upload is recorded and shows the "never" string.
        // Otherwise the time is formatted with medium date and time in the default locale.
        String lastUpload = snapshot.lastUploadAt <= 0L
                ? getString(R.string.obs_never)
                : DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(new Date(snapshot.lastUploadAt));
        statusView.setText(getString(
                R.string.obs_status_value,
                Integer.toString(snapshot.queuedEvents),
                lastUpload,
                snapshot.lastUploadResult,
                snapshot.remoteEnabled ? getString(R.string.obs_allowed) : getString(R.string.obs_paused),
                snapshot.remoteExtendedAllowed ? getString(R.string.obs_allowed) : getString(R.string.obs_paused)));
    }
}
