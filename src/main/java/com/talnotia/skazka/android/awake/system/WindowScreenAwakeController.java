/*
 * Keeps a window's screen on while the caller asks for it, and later releases only the flag it
 * added itself. setAwake must run on the main thread, and close turns awake off so the controller
 * can end a try-with-resources block.
 */
package com.talnotia.skazka.android.awake.system;

import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

public final class WindowScreenAwakeController implements AutoCloseable {
    private final Window window;
    private boolean added;

    public WindowScreenAwakeController(Window window) {
        if (window == null) throw new IllegalArgumentException("Window is required");
        this.window = window;
    }

    public void setAwake(boolean enabled) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Window changes require the main thread");
        }
        // Only a flag set by this controller is cleared again.
        if (enabled) {
            // If the flag was already set elsewhere, added stays false, so a later disable leaves
            // that flag in place.
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                added = true;
            }
        } else if (added) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            added = false;
        }
    }

    @Override
    public void close() {
        // Like setAwake, this throws IllegalStateException when called off the main thread.
        setAwake(false);
    }
}
