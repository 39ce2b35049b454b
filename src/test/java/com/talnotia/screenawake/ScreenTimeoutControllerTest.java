/*
 * Tests ScreenTimeoutController on its own. enable saves the current screen-off timeout and writes
 * Integer.MAX_VALUE, and restore writes the saved value back and forgets it. Each test starts from
 * a 30 s timeout with the write-settings grant allowed. The grant is then flipped through the
 * app-ops shadow to show how restore and enableDetailed behave without it, and that a timeout the
 * user changed meanwhile is kept.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTimeoutControllerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // 30000 ms is the starting value each test expects to get back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30_000);
        grant(true);
    }

    /**
     * The grant is the WRITE_SETTINGS app op, with MODE_ERRORED standing for a denied grant.
     */
    private void grant(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private int timeout() {
        // -1 marks a missing setting and cannot be mistaken for a real timeout.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    @Test
    public void enableThenRestoreGivesTheOriginalBack() {
        // The requested flag is set first, to show that enable and restore leave it alone.
        AppState.setRequested(app, true);
        assertTrue(ScreenTimeoutController.enable(app));
        assertEquals(Integer.MAX_VALUE, timeout());
        assertTrue(ScreenTimeoutController.isApplied(app));
        assertEquals(30_000, ScreenTimeoutController.savedOriginalTimeout(app));

        assertTrue(ScreenTimeoutController.restore(app));
        assertEquals(30_000, timeout());
        assertFalse(ScreenTimeoutController.hasSavedOriginal(app));
        // After restore the saved copy is gone, but lastOriginalTimeout still reports 30000.
        assertEquals(30_000, ScreenTimeoutController.lastOriginalTimeout(app));
        // The lease shares AppState's file without touching its flag.
        assertTrue(AppState.isRequested(app));
    }

    @Test
    public void missingGrantKeepsTheLeaseAndUserChangeIsPreserved() {
        ScreenTimeoutController.enable(app);
        grant(false);
        // Without the grant restore fails and keeps the saved original, so a later restore can
        // still run. The timeout stays at MAX_VALUE.
        assertFalse(ScreenTimeoutController.restore(app));
        assertTrue(ScreenTimeoutController.hasSavedOriginal(app));
        assertEquals(Integer.MAX_VALUE, timeout());

        grant(true);
        // After a user change to 120000 ms the keep-awake value no longer counts as applied.
        // restore then succeeds by dropping the saved original and keeping 120000 instead of
        // writing 30000 back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120_000);
        assertFalse(ScreenTimeoutController.isApplied(app));
        assertTrue(ScreenTimeoutController.restore(app));
        assertEquals(120_000, timeout());
        assertFalse(ScreenTimeoutController.hasSavedOriginal(app));

        grant(false);
        // With the grant gone, enableDetailed reports NEEDS_PERMISSION and writes nothing.
        assertEquals("NEEDS_PERMISSION", ScreenTimeoutController.enableDetailed(app).outcome().name());
        assertEquals(120_000, timeout());
    }
}
