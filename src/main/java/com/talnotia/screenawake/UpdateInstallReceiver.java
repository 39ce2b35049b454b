/*
 * Handles install-status broadcasts by turning the PackageInstaller status into a short result
 * string kept in the screen_awake_updates preferences. When the installer needs user confirmation,
 * it posts a notification holding the confirmation intent and also tries to open that intent
 * directly. Any other status clears that notification and records and uploads the result through
 * Observability. Every accepted broadcast ends by telling ScreenAwakeController the state changed.
 */
package com.talnotia.screenawake;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    static final String ACTION = "com.talnotia.screenawake.lite.action.INSTALL_STATUS";

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        // A missing status extra is read as STATUS_FAILURE, so it is stored as failed.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // Any status other than success, pending confirmation or aborted maps to failed; only that
        // case adds the raw status code to the recorded detail.
        String result = status == PackageInstaller.STATUS_SUCCESS ? "success"
                : status == PackageInstaller.STATUS_PENDING_USER_ACTION ? "confirmation"
                : status == PackageInstaller.STATUS_FAILURE_ABORTED ? "cancelled" : "failed";
        context.getSharedPreferences("screen_awake_updates", Context.MODE_PRIVATE)
                .edit().putString("install_result", result).apply();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (confirm != null) {
                NotificationManager notifications =
                        context.getSystemService(NotificationManager.class);
                notifications.createNotificationChannel(new NotificationChannel(
                        "screen_awake_updates", context.getString(R.string.updates_title),
                        NotificationManager.IMPORTANCE_DEFAULT));
                PendingIntent pending = PendingIntent.getActivity(context, 901, confirm,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Without notification permission nothing is posted, and the direct launch below
                // is the only prompt.
                if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    notifications.notify(1002, new Notification.Builder(
                            context, "screen_awake_updates")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getString(R.string.updates_install))
                            .setContentText(context.getString(R.string.updates_confirmation))
                            .setContentIntent(pending).setAutoCancel(true).build());
                }
                // The direct launch can throw; the error is ignored, so a posted notification
                // remains the way to confirm.
                try {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                } catch (RuntimeException ignored) {}
            }
        } else {
            // Id 1002 matches the confirmation notification, so a prompt left from an earlier
            // pending status is removed once a final status arrives.
            context.getSystemService(NotificationManager.class).cancel(1002);
            Observability.recordUpdate(context, "update.install_result", result, null,
                    "failed".equals(result) ? "installer_status_" + status : null,
                    "install", -1L);
            Observability.scheduleUpload(context);
        }
        ScreenAwakeController.notifyStateChanged(context);
    }
}
