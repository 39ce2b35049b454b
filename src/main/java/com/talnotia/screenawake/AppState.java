/*
 * Persists one boolean, whether the awake state was requested, in a private shared-preferences
 * file. setRequested writes it asynchronously through apply, and isRequested reads it back, giving
 * false until anything has been written.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

final class AppState {
    private static final String PREFS = "screen_awake_state";
    private static final String KEY_REQUESTED = "requested_enabled";

    private AppState() {}

    static void setRequested(Context context, boolean enabled) {
        preferences(context)
                .edit()
                .putBoolean(KEY_REQUESTED, enabled)
                .apply();
    }

    static boolean isRequested(Context context) {
        return preferences(context).getBoolean(KEY_REQUESTED, false);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
