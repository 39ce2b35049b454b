/*
 * Shows one screen with the current mode and the app's three grants: write access to system
 * settings, notification posting and the Quick Settings tile. Each grant has a button that either
 * asks for it or opens the matching system page. Every label comes from refresh, which runs on
 * resume, again after the tile probe's delayed callback, after the tile prompt answers and after
 * the notification permission result, so the screen follows changes made in system pages.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public final class PermissionCenterActivity extends AwakeActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult refreshes only when
     * this value comes back.
     */
    private static final int REQUEST_NOTIFICATIONS = 301;

    private TextView stateValue, writeValue, notificationValue, tileValue;
    private Button writeButton, notificationButton, tileButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_center);
        ResponsiveUi.apply(this, findViewById(R.id.permission_center_root));
        stateValue = findViewById(R.id.permission_mode_state);
        writeValue = findViewById(R.id.permission_write_status);
        notificationValue = findViewById(R.id.permission_notification_status);
        tileValue = findViewById(R.id.permission_tile_status);
        writeButton = findViewById(R.id.permission_write_button);
        notificationButton = findViewById(R.id.permission_notification_button);
        tileButton = findViewById(R.id.permission_tile_button);
        // Listeners are bound once; refresh changes only the button text, and handleNotifications
        // decides its route at click time.
        writeButton.setOnClickListener(view -> openWriteSettings());
        notificationButton.setOnClickListener(view -> handleNotifications());
        tileButton.setOnClickListener(view -> requestTile());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The probe reads the system tile list at once and calls refresh again after its delay,
        // while the direct refresh below fills every label right away from what is already stored.
        QuickTileState.probe(this, this::refresh);
        refresh();
    }

    /**
     * Reads each status afresh from its source and sets both the label and the button text;
     * nothing is cached between calls.
     */
    private void refresh() {
        ModeStateMachine.State state = ModeStateMachine.current(this);
        stateValue.setText(getString(R.string.permission_state_value, getString(ModeStateMachine.labelRes(state))));
        boolean writeAllowed = Settings.System.canWrite(this);
        writeValue.setText(writeAllowed ? R.string.permission_allowed : R.string.permission_not_allowed);
        // When access is already granted only the text changes; the button still opens the same
        // write-settings page.
        writeButton.setText(writeAllowed ? R.string.permission_open_settings : R.string.permission_grant_write);
        // The same runtime check decides the label here and, at click time, whether
        // handleNotifications requests the permission or opens settings.
        boolean notificationAllowed = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        notificationValue.setText(notificationAllowed
                ? R.string.permission_allowed : R.string.permission_not_allowed);
        notificationButton.setText(notificationAllowed
                ? R.string.permission_open_settings : R.string.permission_grant_notifications);
        boolean tileObserved = QuickTileState.isObserved(this);
        boolean tileAdded = QuickTileState.isKnownAdded(this);
        // Three outcomes: never observed gives unknown, otherwise added or not added; isKnownAdded
        // already requires the observed flag, so an unobserved tile never counts as added.
        tileValue.setText(!tileObserved ? R.string.permission_tile_unknown
                : tileAdded ? R.string.permission_tile_added
                : R.string.permission_tile_not_added);
        // The manage label appears only when the tile is known added; either way the click goes to
        // requestTile.
        tileButton.setText(tileAdded ? R.string.permission_tile_manage : R.string.tile_add);
    }

    private void openWriteSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS));
        } catch (ActivityNotFoundException ignored) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    private void handleNotifications() {
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // Already granted, so instead of requesting again the button opens this app's
            // notification settings page.
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            return;
        }
        // The answer arrives in onRequestPermissionsResult with REQUEST_NOTIFICATIONS.
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_NOTIFICATIONS);
    }

    private void requestTile() {
        requestTile(this, this::refresh);
    }

    /** Also used by the settings screen; afterAnswer runs once the stored answer is updated. */
    static void requestTile(Activity activity, Runnable afterAnswer) {
        StatusBarManager manager = activity.getSystemService(StatusBarManager.class);
        // Asks the system to show its add-tile prompt for ScreenAwakeTileService; the callback
        // runs on the main executor, so it can show a toast and update views directly.
        manager.requestAddTileService(
                new ComponentName(activity, ScreenAwakeTileService.class),
                activity.getString(R.string.tile_label),
                Icon.createWithResource(activity, R.drawable.ic_notification),
                activity.getMainExecutor(),
                resultCode -> {
                    // Newly added and already added both count as added; any other result code,
                    // such as a refusal, is stored as not added.
                    boolean added = resultCode == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
                            || resultCode == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED;
                    // Storing the answer also marks the tile state as observed and records the
                    // time.
                    QuickTileState.setKnownAdded(activity, added);
                    Toast.makeText(activity,
                            added ? R.string.tile_added : R.string.tile_not_added, Toast.LENGTH_SHORT).show();
                    afterAnswer.run();
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Results for other request codes only reach the superclass.
        if (requestCode == REQUEST_NOTIFICATIONS) {
            refresh();
        }
    }
}
