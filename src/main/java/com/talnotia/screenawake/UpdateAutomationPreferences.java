/*
 * Carries the update switches and the last check time of older builds over into the updater's
 * own preferences once, at application start. AwakeUpdatePreferenceMigration decides the values;
 * keys the updater already holds are left alone.
 */
package com.talnotia.screenawake;

import android.content.Context;

final class UpdateAutomationPreferences {
    private UpdateAutomationPreferences() { }

    static void migrate(Context context) {
        var current = context.getSharedPreferences("skazka-update", Context.MODE_PRIVATE);
        var legacy = context.getSharedPreferences("screen_awake_updates", Context.MODE_PRIVATE);
        var migrated = AwakeUpdatePreferenceMigration.values(current.getAll(), legacy.getAll());
        if (migrated.isEmpty()) return;
        var editor = current.edit();
        migrated.forEach((key, value) -> {
            if (value instanceof Boolean flag) editor.putBoolean(key, flag);
            else editor.putLong(key, (Long) value);
        });
        editor.apply();
    }
}
