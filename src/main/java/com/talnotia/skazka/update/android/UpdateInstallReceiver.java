/*
 * Handles install status broadcasts: it drops foreign actions and tokens the coordinator does not
 * match, then either records that the user must confirm or hands the token back to the coordinator
 * as finished.
 */
package com.talnotia.skazka.update.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receiver for the package installer's update install status. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.talnotia.skazka.update.INSTALL_STATUS";
    static final String EXTRA_REQUEST = "com.talnotia.skazka.update.INSTALL_REQUEST";

    @Override public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        var coordinator = UpdateCoordinator.get(context);
        int token = intent.getIntExtra(EXTRA_REQUEST, 0);
        if (!coordinator.matchesInstallRequest(token)) {
            return;
        }
        // A missing status counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // A confirmation request the coordinator does not allow becomes an abort without reaching
        // InstallStatus.handlePendingUserAction; otherwise that method decides the result.
        int result = status == PackageInstaller.STATUS_PENDING_USER_ACTION
                        && !coordinator.pendingUserActionAllowed()
                ? PackageInstaller.STATUS_FAILURE_ABORTED
                : InstallStatus.handlePendingUserAction(context, intent);
        // Only a still-pending result stores the confirmation state and notifies; every other
        // result ends the request through installerReturned.
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            coordinator.prefs.edit().putString("installState", "confirmation").apply();
            coordinator.changed();
            return;
        }
        coordinator.installerReturned(token);
    }
}
