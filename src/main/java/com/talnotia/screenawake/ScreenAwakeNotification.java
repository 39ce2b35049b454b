/*
 * Posts and removes the one ongoing status notification shown while the mode is on. show creates
 * the low-importance channel on every call and then builds a notification that opens MainActivity.
 * It carries a stop action and, for timed runs not owned by charging, extend and infinite actions;
 * all three are handled by ScreenAwakeActionReceiver. The timestamp counts down to the end time or
 * up from the start time, both read from ModePreferences. Posting again under the same ID replaces
 * the shown notification instead of adding another.
 */
package com.talnotia.screenawake;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

final class ScreenAwakeNotification {
    private static final String CHANNEL_ID = "screen_awake_active";
    /**
     * One fixed ID, so every show replaces the same notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1001;

    private ScreenAwakeNotification() {
    }

    static void show(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created before the permission check, so it exists even when posting is
        // not allowed.
        createChannel(context, manager);
        // Without POST_NOTIFICATIONS, show returns quietly and the mode runs with no notification.
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Each PendingIntent here has its own request code (0 to 3); FLAG_UPDATE_CURRENT makes an
        // existing matching PendingIntent take the new Intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        PendingIntent stopIntent = PendingIntent.getBroadcast(
                context,
                1,
                new Intent(context, ScreenAwakeActionReceiver.class)
                        .setAction("com.talnotia.screenawake.lite.action.STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Action stopAction = new Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_stop),
                context.getString(R.string.notification_stop),
                stopIntent
        ).build();

        // Ongoing, so the user cannot swipe it away while the mode runs; setOnlyAlertOnce stops
        // each repost from alerting again.
        Notification.Builder notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(notificationText(context))
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(stopAction);

        long endAt = ModePreferences.endAt(context);
        long startedAt = ModePreferences.startedAt(context);
        // A future end time gives a countdown, so an end at 10:30 at 10:00 shows 30:00 counting
        // down. Otherwise a known start time counts up, and with neither set no chronometer is
        // shown.
        if (endAt > System.currentTimeMillis()) {
            notification.setWhen(endAt)
                    .setUsesChronometer(true)
                    .setChronometerCountDown(true);
        } else if (startedAt > 0L) {
            notification.setWhen(startedAt).setUsesChronometer(true);
        }
        // The extend and infinite actions appear only for a timed run not owned by charging; an
        // indefinite or expired run shows only Stop.
        if (!ModePreferences.chargingOwned(context)
                && ModePreferences.endAt(context) > System.currentTimeMillis()) {
            PendingIntent addIntent = PendingIntent.getBroadcast(
                    context,
                    2,
                    new Intent(context, ScreenAwakeActionReceiver.class)
                            .setAction("com.talnotia.screenawake.lite.action.EXTEND_30"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            notification.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_notification),
                    context.getString(R.string.notification_extend),
                    addIntent
            ).build());
            PendingIntent infiniteIntent = PendingIntent.getBroadcast(
                    context,
                    3,
                    new Intent(context, ScreenAwakeActionReceiver.class)
                            .setAction("com.talnotia.screenawake.lite.action.INFINITE"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            notification.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_notification),
                    context.getString(R.string.notification_infinite),
                    infiniteIntent
            ).build());
        }

        manager.notify(NOTIFICATION_ID, notification.build());
    }

    /**
     * Text is chosen in order: the charging text, then the end time in the locale's short time
     * format passed into notification_text_until, then the plain text.
     */
    private static String notificationText(Context context) {
        if (ModePreferences.chargingOwned(context)) {
            return context.getString(R.string.notification_text_charging);
        }
        long endAt = ModePreferences.endAt(context);
        if (endAt > System.currentTimeMillis()) {
            String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                    .format(new Date(endAt));
            return context.getString(R.string.notification_text_until, time);
        }
        return context.getString(R.string.notification_text);
    }

    static void cancel(Context context) {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    private static void createChannel(Context context, NotificationManager manager) {
        // Low importance and no badge keep this status item quiet.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(context.getString(R.string.notification_channel_description));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}
