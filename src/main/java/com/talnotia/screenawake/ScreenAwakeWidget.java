/*
 * Home screen widget showing the mode state and default preset, with a toggle button and a
 * next-preset button. Both buttons send broadcasts back to this provider. onReceive acts on them
 * through ScreenAwakeController or ModePreferences and then redraws every instance through
 * updateAll, which the controller also calls after each transition. Every instance is built the
 * same way from the current state.
 */
package com.talnotia.screenawake;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class ScreenAwakeWidget extends AppWidgetProvider {
    /**
     * Both actions target this provider by class, so they reach onReceive next to the standard
     * widget broadcasts.
     */
    private static final String ACTION_TOGGLE =
            "com.talnotia.screenawake.lite.action.WIDGET_TOGGLE";
    private static final String ACTION_NEXT_PRESET =
            "com.talnotia.screenawake.lite.action.WIDGET_NEXT_PRESET";

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds
    ) {
        for (int appWidgetId : appWidgetIds) {
            update(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super handles the standard widget broadcasts, including calls to onUpdate; the custom
        // actions are matched below and any other action is ignored here.
        super.onReceive(context, intent);
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_NEXT_PRESET.equals(action)) {
            // Cycling is skipped while the mode runs, matching the button disabled in update; the
            // widgets are still redrawn.
            if (!ModeStateMachine.isRunning(ModeStateMachine.current(context))) {
                ModePreferences.cycleDefaultPreset(context);
            }
            updateAll(context);
        } else if (ACTION_TOGGLE.equals(action)) {
            ModeStateMachine.State state = ModeStateMachine.current(context);
            // Running: stop. READY: start with the default preset. Any other state, such as
            // missing permission or recovery, opens MainActivity instead, since those need the
            // user.
            if (ModeStateMachine.isRunning(state)) {
                ScreenAwakeController.requestStop(context, "widget");
            } else if (state == ModeStateMachine.State.READY) {
                ScreenAwakeController.requestStart(
                        context,
                        "widget",
                        ModePreferences.defaultMinutes(context),
                        false
                );
            } else {
                openMain(context);
            }
            updateAll(context);
        }
    }

    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // With no instances placed the array is empty and nothing is drawn.
        int[] ids = manager.getAppWidgetIds(
                new ComponentName(context, ScreenAwakeWidget.class)
        );
        for (int id : ids) {
            update(context, manager, id);
        }
    }

    private static void update(
            Context context,
            AppWidgetManager manager,
            int appWidgetId
    ) {
        ModeStateMachine.State state = ModeStateMachine.current(context);
        boolean active = ModeStateMachine.isRunning(state);
        RemoteViews views = new RemoteViews(
                context.getPackageName(),
                R.layout.widget_screen_awake
        );
        views.setTextViewText(R.id.widget_title, context.getString(R.string.tile_label));
        views.setTextViewText(R.id.widget_state, widgetState(context, state));
        views.setTextViewText(
                R.id.widget_preset,
                context.getString(
                        R.string.widget_preset_value,
                        ModePreferences.durationLabel(
                                context,
                                ModePreferences.defaultMinutes(context)
                        )
                )
        );
        views.setTextViewText(
                R.id.widget_toggle_button,
                context.getString(active ? R.string.turn_off : R.string.turn_on)
        );

        // Request codes 5101, 5102 and 5103 keep the three PendingIntents apart; they carry no
        // widget ID, so all instances share them.
        PendingIntent togglePending = PendingIntent.getBroadcast(
                context,
                5101,
                new Intent(context, ScreenAwakeWidget.class).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.widget_toggle_button, togglePending);

        PendingIntent presetPending = PendingIntent.getBroadcast(
                context,
                5102,
                new Intent(context, ScreenAwakeWidget.class)
                        .setAction(ACTION_NEXT_PRESET),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.widget_preset_button, presetPending);
        // setEnabled is called by name through RemoteViews; the preset button is disabled while
        // the mode runs.
        views.setBoolean(R.id.widget_preset_button, "setEnabled", !active);

        PendingIntent openPending = PendingIntent.getActivity(
                context,
                5103,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.widget_title, openPending);
        views.setOnClickPendingIntent(R.id.widget_state, openPending);
        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Only the timer state shows the formatted end time; every other state uses the label from
     * ModeStateMachine.labelRes.
     */
    private static String widgetState(Context context, ModeStateMachine.State state) {
        if (state == ModeStateMachine.State.ON_TIMER) {
            String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                    .format(new Date(ModePreferences.endAt(context)));
            return context.getString(R.string.widget_until, time);
        }
        return context.getString(ModeStateMachine.labelRes(state));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because this starts from a broadcast context, not an
     * Activity.
     */
    private static void openMain(Context context) {
        context.startActivity(
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );
    }
}
