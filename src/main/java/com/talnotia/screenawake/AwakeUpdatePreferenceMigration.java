/*
 * Returns only the update preferences that are missing from the current map, so existing values
 * are never overwritten. autoCheck falls back to the legacy flag, or true. autoDownload needs both
 * flags, autoPrompt starts false, and checkedAt comes from legacy last_check, floored at 0.
 */
package com.talnotia.screenawake;

import java.util.LinkedHashMap;
import java.util.Map;

final class AwakeUpdatePreferenceMigration {
    private AwakeUpdatePreferenceMigration() { }

    static Map<String, Object> values(Map<String, ?> current, Map<String, ?> legacy) {
        Map<String, Object> migrated = new LinkedHashMap<>();
        // A non-Boolean or missing legacy value counts as true, so only a stored false turns
        // auto-check off.
        boolean autoCheck = current.get("autoCheck") instanceof Boolean value
                ? value : !(legacy.get("auto_check") instanceof Boolean legacyAuto)
                || legacyAuto;
        boolean autoDownload = legacy.get("auto_download") instanceof Boolean legacyDownload
                && legacyDownload;
        if (!current.containsKey("autoCheck")) migrated.put("autoCheck", autoCheck);
        if (!current.containsKey("autoDownload")) {
            migrated.put("autoDownload", autoCheck && autoDownload);
        }
        if (!current.containsKey("autoPrompt")) migrated.put("autoPrompt", false);
        if (!current.containsKey("checkedAt")) {
            migrated.put("checkedAt", legacy.get("last_check") instanceof Long checked
                    ? Math.max(0L, checked) : 0L);
        }
        return migrated;
    }
}
