/*
 * Receives the rule alarms and forwards them to AwakeRuleEngine with the application context; any
 * other action is ignored.
 */
package com.talnotia.screenawake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AwakeRuleReceiver extends BroadcastReceiver {

    static final String ACTION_RECONCILE =
            "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE";
    static final String ACTION_MAX_AWAKE =
            "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE";
    static final String ACTION_PAUSE_END =
            "com.talnotia.screenawake.lite.action.AWAKE_PAUSE_END";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An action ending in ".BACKUP" is cut to its base name, so a backup alarm reaches the
        // same handler as the primary one.
        String action = intent == null ? null : intent.getAction();
        if (action != null && action.endsWith(".BACKUP")) {
            action = action.substring(0, action.length() - ".BACKUP".length());
        }
        if (ACTION_MAX_AWAKE.equals(action)) {
            AwakeRuleEngine.onMaxAwakeAlarm(context.getApplicationContext());
            return;
        }
        // The end of a pause is handled as a full reconcile, with the reason "schedule_alarm" for
        // both actions.
        if (ACTION_RECONCILE.equals(action) || ACTION_PAUSE_END.equals(action)) {
            AwakeRuleEngine.reconcile(context.getApplicationContext(), "schedule_alarm");
        }
    }
}
