package com.talnotia.skazka.android.awake.system;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemScreenTimeoutControllerTest {
    private Application app;
    private SystemScreenTimeoutController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30_000);
        controller = new SystemScreenTimeoutController(app, "screen_awake_state");
        grant(true);
    }

    private void grant(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private int timeout() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    @Test
    public void enableThenRestoreGivesTheOriginalBack() {
        assertTrue(controller.enableDetailed().enabled());
        assertEquals(Integer.MAX_VALUE, timeout());
        assertTrue(controller.isApplied());
        // A fresh controller on the same store sees the lease; the requested flag beside it stays.
        app.getSharedPreferences("screen_awake_state", 0).edit().putBoolean("requested_enabled", true).commit();
        SystemScreenTimeoutController other = new SystemScreenTimeoutController(app, "screen_awake_state");
        assertEquals(30_000, other.savedOriginalTimeout());

        SystemScreenTimeoutController.RestoreDetails restored = other.restoreDetailed();
        assertEquals(SystemScreenTimeoutController.RestoreOutcome.RESTORED, restored.outcome());
        assertEquals(30_000, timeout());
        assertFalse(controller.hasSavedOriginal());
        assertEquals(30_000, controller.lastOriginalTimeout());
        assertTrue(app.getSharedPreferences("screen_awake_state", 0).getBoolean("requested_enabled", false));
        assertEquals(SystemScreenTimeoutController.RestoreOutcome.NO_SAVED_VALUE,
                controller.restoreDetailed().outcome());
    }

    @Test
    public void userChangeIsPreservedAndMissingGrantKeepsTheLease() {
        controller.enableDetailed();
        grant(false);
        assertFalse(controller.canWrite());
        SystemScreenTimeoutController.RestoreDetails denied = controller.restoreDetailed();
        assertEquals(SystemScreenTimeoutController.RestoreOutcome.NEEDS_PERMISSION, denied.outcome());
        assertFalse(denied.restored());
        assertTrue(controller.hasSavedOriginal());
        assertEquals(Integer.MAX_VALUE, timeout());

        grant(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120_000);
        SystemScreenTimeoutController.RestoreDetails kept = controller.restoreDetailed();
        assertEquals(SystemScreenTimeoutController.RestoreOutcome.EXTERNAL_PRESERVED, kept.outcome());
        assertTrue(kept.restored());
        assertEquals(120_000, timeout());
        assertFalse(controller.hasSavedOriginal());

        grant(false);
        assertEquals(SystemScreenTimeoutController.EnableOutcome.NEEDS_PERMISSION,
                controller.enableDetailed().outcome());
        assertEquals(120_000, timeout());
    }
}
