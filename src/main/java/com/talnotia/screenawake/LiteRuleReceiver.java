/*
 * Routes the two Lite rule alarm broadcasts to the engine: the max-awake action goes to its
 * max-awake alarm handler, and the reconcile action runs a reconcile tagged "schedule_alarm". A
 * null intent or any other action is ignored.
 */
package com.talnotia.screenawake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives Lite rule alarms and delegates to the engine. */
public final class LiteRuleReceiver extends BroadcastReceiver {
    static final String ACTION_MAX_AWAKE =
            "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE";
    static final String ACTION_RECONCILE =
            "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Both engine calls receive the application context rather than the receiver's context.
        if (ACTION_MAX_AWAKE.equals(action)) {
            LiteRuleEngine.onMaxAwakeAlarm(context.getApplicationContext());
        } else if (ACTION_RECONCILE.equals(action)) {
            LiteRuleEngine.reconcile(context.getApplicationContext(), "schedule_alarm");
        }
    }
}
