/*
 * Holds the global screen-off timeout at the keep-awake value and gives it back. enableDetailed
 * commits the original timeout to the named preferences store before writing, so a crash in
 * between still leaves the original to restore. restoreDetailed rebuilds the ScreenTimeoutLease
 * from the store and lets it decide: the original comes back only while the keep-awake value is
 * still in place; a value changed meanwhile is left as found. The store may be shared with other
 * state, so every key here carries the "timeout_" prefix.
 */
package com.talnotia.skazka.android.awake.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.talnotia.skazka.android.awake.ScreenTimeoutLease;

import java.util.UUID;

public final class SystemScreenTimeoutController {
    private static final String KEY_SESSION = "timeout_lease_session";
    private static final String KEY_ORIGINAL = "timeout_saved_original";
    private static final String KEY_OWNED = "timeout_owned_value";
    private static final String KEY_LAST_ORIGINAL = "timeout_last_original";

    public enum EnableOutcome { ENABLED, ALREADY_APPLIED, NEEDS_PERMISSION, READ_FAILED, OWNER_UNKNOWN, SAVE_FAILED, WRITE_FAILED }

    public enum RestoreOutcome { RESTORED, EXTERNAL_PRESERVED, NEEDS_PERMISSION, NO_SAVED_VALUE, READ_FAILED, WRITE_FAILED }

    public record EnableResult(boolean enabled, EnableOutcome outcome) {
    }

    /** expectedTimeout is the saved original (-1 when none), actualTimeout the value read after. */
    public record RestoreDetails(RestoreOutcome outcome, boolean restored, int expectedTimeout, int actualTimeout) {
    }

    private final Context context;
    private final SharedPreferences store;

    public SystemScreenTimeoutController(Context context, String store) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.store = this.context.getSharedPreferences(store, Context.MODE_PRIVATE);
    }

    public boolean canWrite() {
        return Settings.System.canWrite(context);
    }

    /** The current system value, or -1 when it cannot be read. */
    public int currentTimeout() {
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        } catch (RuntimeException unreadable) {
            return -1;
        }
    }

    public EnableResult enableDetailed() {
        if (!canWrite()) return new EnableResult(false, EnableOutcome.NEEDS_PERMISSION);
        int current = currentTimeout();
        if (current <= 0) return new EnableResult(false, EnableOutcome.READ_FAILED);
        ScreenTimeoutLease saved = lease();
        if (saved != null && current == saved.ownedTimeoutMs()) {
            return new EnableResult(true, EnableOutcome.ALREADY_APPLIED);
        }
        ScreenTimeoutLease lease;
        try {
            lease = ScreenTimeoutLease.acquire(UUID.randomUUID().toString(), current);
        } catch (IllegalArgumentException alreadyKeptAwake) {
            // The keep-awake value is in place without a lease of ours: its real original is
            // unknown, so nothing is taken over.
            return new EnableResult(false, EnableOutcome.OWNER_UNKNOWN);
        }
        // A saved original whose value was replaced meanwhile is stale: the current value is the
        // one to give back now.
        if (!store.edit()
                .putString(KEY_SESSION, lease.sessionId())
                .putInt(KEY_ORIGINAL, lease.originalTimeoutMs())
                .putInt(KEY_OWNED, lease.ownedTimeoutMs())
                .putInt(KEY_LAST_ORIGINAL, lease.originalTimeoutMs())
                .commit()) {
            return new EnableResult(false, EnableOutcome.SAVE_FAILED);
        }
        if (!write(lease.ownedTimeoutMs())) {
            clearLease();
            return new EnableResult(false, EnableOutcome.WRITE_FAILED);
        }
        return new EnableResult(true, EnableOutcome.ENABLED);
    }

    public RestoreDetails restoreDetailed() {
        ScreenTimeoutLease lease = lease();
        if (lease == null) {
            return new RestoreDetails(RestoreOutcome.NO_SAVED_VALUE, true, -1, currentTimeout());
        }
        int original = lease.originalTimeoutMs();
        switch (lease.restoreAction(currentTimeout(), canWrite())) {
            case RESTORE_ORIGINAL:
                if (!write(original)) {
                    return new RestoreDetails(RestoreOutcome.WRITE_FAILED, false, original, currentTimeout());
                }
                clearLease();
                return new RestoreDetails(RestoreOutcome.RESTORED, true, original, currentTimeout());
            case PRESERVE_EXTERNAL:
                // The user's own value stays; the lease ends without touching it.
                clearLease();
                return new RestoreDetails(RestoreOutcome.EXTERNAL_PRESERVED, true, original, currentTimeout());
            case NEEDS_PERMISSION:
                return new RestoreDetails(RestoreOutcome.NEEDS_PERMISSION, false, original, currentTimeout());
            default:
                return new RestoreDetails(RestoreOutcome.READ_FAILED, false, original, currentTimeout());
        }
    }

    public boolean hasSavedOriginal() {
        return lease() != null;
    }

    /** The original held by the current lease, or -1 when there is none. */
    public int savedOriginalTimeout() {
        ScreenTimeoutLease lease = lease();
        return lease == null ? -1 : lease.originalTimeoutMs();
    }

    /** The original of the latest lease, kept after it ends; -1 before the first one. */
    public int lastOriginalTimeout() {
        return store.getInt(KEY_LAST_ORIGINAL, -1);
    }

    /** Whether the keep-awake value is in effect, whoever wrote it. */
    public boolean isApplied() {
        ScreenTimeoutLease lease = lease();
        return currentTimeout() == (lease == null ? Integer.MAX_VALUE : lease.ownedTimeoutMs());
    }

    private ScreenTimeoutLease lease() {
        if (!store.contains(KEY_ORIGINAL)) return null;
        try {
            return new ScreenTimeoutLease(store.getString(KEY_SESSION, ""),
                    store.getInt(KEY_ORIGINAL, -1), store.getInt(KEY_OWNED, -1));
        } catch (IllegalArgumentException | ClassCastException unusable) {
            return null;
        }
    }

    private void clearLease() {
        store.edit().remove(KEY_SESSION).remove(KEY_ORIGINAL).remove(KEY_OWNED).commit();
    }

    /** Writes the value and reads it back; a refused or lost write counts as failed. */
    private boolean write(int timeoutMs) {
        try {
            return Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeoutMs)
                    && currentTimeout() == timeoutMs;
        } catch (RuntimeException refused) {
            return false;
        }
    }
}
