/*
 * Routes the stop, extend and infinite broadcasts to ScreenAwakeController or ModeAutomation; any
 * other action is ignored.
 */
package com.talnotia.screenawake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenAwakeActionReceiver extends BroadcastReceiver {
    static final String ACTION_STOP = "com.talnotia.screenawake.lite.action.STOP";
    static final String ACTION_EXTEND = "com.talnotia.screenawake.lite.action.EXTEND_30";
    static final String ACTION_INFINITE = "com.talnotia.screenawake.lite.action.INFINITE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Calling equals on the constant means a null action matches nothing and falls through.
        if (ACTION_STOP.equals(action)) {
            ScreenAwakeController.requestStop(context, "notification");
        } else if (ACTION_EXTEND.equals(action)) {
            // The 30 matches the EXTEND_30 action string.
            ModeAutomation.extend(context, 30);
        } else if (ACTION_INFINITE.equals(action)) {
            ModeAutomation.makeInfinite(context);
        }
    }
}
