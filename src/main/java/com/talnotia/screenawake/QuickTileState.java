/*
 * Keeps a small private preferences file that records whether the tile has been observed, whether
 * it was added and when. Both the add-tile prompt result and reads of the system tile list feed
 * it. The observed flag gates the added flag, so before any observation the state reads as unknown
 * rather than not added. Every write goes through setKnownAdded, which always sets observed and
 * records the time.
 */
package com.talnotia.screenawake;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/** Remembers whether the Quick Settings tile is known to be added. */
final class QuickTileState {
    private static final String PREFS = "screen_awake_tile";
    private static final String KEY_ADDED = "tile_added";
    private static final String KEY_OBSERVED = "tile_observed";
    private static final String KEY_OBSERVED_AT = "tile_observed_at";
    /**
     * Secure setting holding the system tile list; when it is missing, blank or unreadable the
     * stored state is left unchanged.
     */
    private static final String SYSTEM_TILE_SETTING = "sysui_qs_tiles";
    /**
     * Wait before the second read of the tile list.
     */
    private static final long PROBE_DELAY_MS = 750L;

    private QuickTileState() {}

    static boolean isObserved(Context context) {
        return preferences(context).getBoolean(KEY_OBSERVED, false);
    }

    static boolean isKnownAdded(Context context) {
        SharedPreferences preferences = preferences(context);
        return preferences.getBoolean(KEY_OBSERVED, false) && preferences.getBoolean(KEY_ADDED, false);
    }

    /**
     * Returns 0 when nothing has been observed yet.
     */
    static long observedAt(Context context) {
        return preferences(context).getLong(KEY_OBSERVED_AT, 0L);
    }

    static void setKnownAdded(Context context, boolean added) {
        preferences(context).edit()
                .putBoolean(KEY_OBSERVED, true)
                .putBoolean(KEY_ADDED, added)
                .putLong(KEY_OBSERVED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Reads the system tile list, asks the tile to refresh, and reads the list again
     * after a short delay before running the callback.
     */
    static void probe(Context context, Runnable afterProbe) {
        // The application context is what the delayed task keeps, not the caller's activity.
        Context app = context.getApplicationContext();
        refreshFromSystemTileList(app);
        ScreenAwakeTileService.requestRefresh(app);
        // With a null callback only the immediate read and the refresh request happen; no second
        // read is scheduled.
        if (afterProbe != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                refreshFromSystemTileList(app);
                afterProbe.run();
            }, PROBE_DELAY_MS);
        }
    }

    private static boolean refreshFromSystemTileList(Context context) {
        try {
            String tiles = Settings.Secure.getString(context.getContentResolver(), SYSTEM_TILE_SETTING);
            // A missing or blank list counts as no information, not as not added.
            if (tiles == null || tiles.isBlank()) return false;
            ComponentName tile = new ComponentName(context, ScreenAwakeTileService.class);
            String full = tile.flattenToString();
            String shortName = tile.flattenToShortString();
            // Matches the component in full or short form, bare or wrapped in custom(...); it is a
            // substring test, so any entry containing the name also matches.
            boolean added = tiles.contains(full) || tiles.contains(shortName)
                    || tiles.contains("custom(" + full + ")") || tiles.contains("custom(" + shortName + ")");
            setKnownAdded(context, added);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static SharedPreferences preferences(Context context) {
        // Always goes through the application context, so any context passed in reads the same
        // file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
