/*
 * Runs a background update check when the preferences say one is due. If an update is found, is
 * not yet downloaded and auto-download is on, it also starts the download. A static RUNNING flag,
 * together with UpdateManager.isBusy, stops a second check from starting while one is in flight,
 * and each terminal callback clears it. All events are passed on to the ui callback, which may be
 * null.
 */
package com.talnotia.screenawake;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

final class UpdateAutomation {
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private UpdateAutomation() {}

    static void run(Context context, boolean installed, UpdateManager.Callback ui) {
        Context app = context.getApplicationContext();
        UpdateAutomationPreferences prefs = new UpdateAutomationPreferences(app);
        // Returns before RUNNING is claimed, so a skipped run leaves no flag to reset.
        if (!prefs.checkDue(System.currentTimeMillis())) {
            return;
        }
        if (UpdateManager.isBusy() || !RUNNING.compareAndSet(false, true)) {
            return;
        }
        UpdateManager.check(app, new UpdateManager.Callback() {
            @Override public void onChecking() {
                if (ui != null) ui.onChecking();
            }

            @Override public void onUpToDate() {
                prefs.markChecked(System.currentTimeMillis());
                RUNNING.set(false);
                if (ui != null) ui.onUpToDate();
            }

            @Override public void onAvailable(UpdateManager.UpdateInfo update) {
                prefs.markChecked(System.currentTimeMillis());
                if (ui != null) ui.onAvailable(update);
                if (!UpdateManager.isDownloaded(app, update) && prefs.autoDownload()) {
                    RUNNING.set(false);
                    // RUNNING is cleared before the download starts, so the flag covers only the
                    // check phase; download events arrive through a separate callback.
                    UpdateManager.download(app, update, downloadCallback(ui));
                } else {
                    RUNNING.set(false);
                }
            }

            @Override public void onDownloading(UpdateManager.UpdateInfo update, long downloaded,
                                                long total) {
                if (ui != null) ui.onDownloading(update, downloaded, total);
            }

            @Override public void onDownloaded(UpdateManager.UpdateInfo update) {
                RUNNING.set(false);
                if (ui != null) ui.onDownloaded(update);
            }

            @Override public void onError(String message) {
                // Only a finished check calls markChecked; an error leaves the time unmarked, so
                // the check is still due on the next run.
                RUNNING.set(false);
                if (ui != null) ui.onError(message);
            }
        });
    }

    /**
     * Passes download progress, completion and errors to ui and ignores check-phase events; unlike
     * the check callback it never touches RUNNING or the preferences.
     */
    private static UpdateManager.Callback downloadCallback(UpdateManager.Callback ui) {
        return new UpdateManager.Callback() {
            @Override public void onChecking() {}
            @Override public void onUpToDate() {}
            @Override public void onAvailable(UpdateManager.UpdateInfo update) {}

            @Override public void onDownloading(UpdateManager.UpdateInfo update, long downloaded,
                                                long total) {
                if (ui != null) ui.onDownloading(update, downloaded, total);
            }

            @Override public void onDownloaded(UpdateManager.UpdateInfo update) {
                if (ui != null) ui.onDownloaded(update);
            }

            @Override public void onError(String message) {
                if (ui != null) ui.onError(message);
            }
        };
    }
}
