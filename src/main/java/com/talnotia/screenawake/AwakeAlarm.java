/*
 * Schedules a wakeup on the elapsed-realtime clock. It always sets an inexact while-idle fallback
 * and adds an exact alarm when the platform permits exact alarms.
 */
package com.talnotia.screenawake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

final class AwakeAlarm {
    private AwakeAlarm() {
    }

    static boolean precise(Context context) {
        return context.getSystemService(AlarmManager.class)
                .canScheduleExactAlarms();
    }

    static void schedule(
            Context context,
            long triggerElapsedRealtime,
            PendingIntent exact,
            PendingIntent fallback
    ) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Set first so a trigger exists even if the exact alarm is refused.
        alarms.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerElapsedRealtime,
                fallback
        );
        if (precise(context)) {
            try {
                alarms.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerElapsedRealtime,
                        exact
                );
                return;
            } catch (SecurityException ignored) {
            }
        }
        // Reached when exact alarms are not permitted or throw. Cancelling exact removes any
        // earlier exact alarm, so only the fallback fires.
        alarms.cancel(exact);
    }
}
