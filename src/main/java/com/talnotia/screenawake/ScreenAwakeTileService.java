/*
 * Quick Settings tile that shows and drives the mode. Its lifecycle callbacks record in
 * QuickTileState whether the tile is added, and onStartListening redraws it from ModeStateMachine.
 * A tap stops a running mode, runs recovery, opens the permission screen, or starts with the
 * default preset, depending on the current state. requestRefresh lets the controller ask the
 * system to bind the tile again after any change.
 */
package com.talnotia.screenawake;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class ScreenAwakeTileService extends TileService {
    @Override
    public void onTileAdded() {
        super.onTileAdded();
        QuickTileState.setKnownAdded(this, true);
    }

    @Override
    public void onTileRemoved() {
        QuickTileState.setKnownAdded(this, false);
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // The system only listens to an added tile, so the flag is set here as well as in
        // onTileAdded.
        QuickTileState.setKnownAdded(this, true);
        updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        ModeStateMachine.State state = ModeStateMachine.current(this);
        if (ModeStateMachine.isRunning(state)) {
            // Decided before the stop; the default preset is cycled only if the stop actually
            // succeeds.
            boolean cycle = EditionRules.shouldCyclePresetAfterTileStop(this);
            if (ScreenAwakeController.requestStop(this, "tile") && cycle) {
                ModePreferences.cycleDefaultPreset(this);
            }
            updateTile();
            return;
        }
        // Recovery and permission states are handled before falling through to a start, so a tap
        // never tries to start in those states.
        if (state == ModeStateMachine.State.RECOVERY_REQUIRED) {
            ScreenAwakeController.recover(this, "tile");
            updateTile();
            return;
        }
        if (state == ModeStateMachine.State.NEEDS_WRITE_SETTINGS
                || state == ModeStateMachine.State.NEEDS_NOTIFICATIONS) {
            openPermissionCenter();
            return;
        }
        // Whether or not the start succeeds, the tile is redrawn later on the main executor and a
        // new listening request is sent.
        ScreenAwakeController.requestStart(this, "tile", ModePreferences.defaultMinutes(this), false);
        getMainExecutor().execute(() -> {
            updateTile();
            requestRefresh(this);
        });
    }

    /**
     * Returns without drawing when no tile is bound. The subtitle is chosen in order: permission
     * needed, recovery, charging, timer end time, indefinite, then the ready text with the default
     * preset.
     */
    private void updateTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        ModeStateMachine.State state = ModeStateMachine.current(this);
        boolean active = ModeStateMachine.isRunning(state);
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(getString(R.string.tile_label));
        if (state == ModeStateMachine.State.NEEDS_WRITE_SETTINGS
                || state == ModeStateMachine.State.NEEDS_NOTIFICATIONS) {
            tile.setSubtitle(getString(R.string.tile_permission));
        } else if (state == ModeStateMachine.State.RECOVERY_REQUIRED) {
            tile.setSubtitle(getString(R.string.tile_recovery));
        } else if (state == ModeStateMachine.State.ON_CHARGING) {
            tile.setSubtitle(getString(R.string.tile_charging));
        } else if (state == ModeStateMachine.State.ON_TIMER) {
            String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                    .format(new Date(ModePreferences.endAt(this)));
            tile.setSubtitle(getString(R.string.tile_until, time));
        } else if (state == ModeStateMachine.State.ON_INFINITE) {
            tile.setSubtitle(getString(R.string.tile_active));
        } else {
            tile.setSubtitle(getString(R.string.tile_ready_preset, ModePreferences.durationLabel(this, ModePreferences.defaultMinutes(this))));
        }
        tile.updateTile();
    }

    private void openPermissionCenter() {
        Intent intent = new Intent(this, PermissionCenterActivity.class);
        PendingIntent pending = PendingIntent.getActivity(
                this,
                3,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // API 34 and later use the PendingIntent overload; older versions pass the Intent
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(pending);
        } else {
            startActivityAndCollapse(intent);
        }
    }

    /**
     * Any RuntimeException from requestListeningState is swallowed, so a failed refresh never
     * breaks the transition that called it.
     */
    static void requestRefresh(Context context) {
        try {
            TileService.requestListeningState(
                    context,
                    new ComponentName(context, ScreenAwakeTileService.class)
            );
        } catch (RuntimeException ignored) {
        }
    }
}
