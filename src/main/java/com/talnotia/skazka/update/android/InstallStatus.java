/*
 * Reads the status from a PackageInstaller callback intent and, when the platform asks for user
 * confirmation, starts the confirmation activity it supplies. The status is returned unchanged for
 * the caller to interpret.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Interprets Android's returned PackageInstaller statuses without logging device/package details. */
public final class InstallStatus {
  private InstallStatus() {}

  /** Launches only the platform user-action intent and returns the raw Android status. */
  public static int handlePendingUserAction(Context context, Intent callback) {
    // Without a context or callback nothing can be launched, so STATUS_FAILURE is reported; a
    // callback lacking EXTRA_STATUS also falls back to STATUS_FAILURE.
    if (context == null || callback == null) {
      return PackageInstaller.STATUS_FAILURE;
    }
    int status =
        callback.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent dialog =
          callback.getParcelableExtra(
              Intent.EXTRA_INTENT, Intent.class);

      if (dialog != null) {
        // The context need not be an Activity, and startActivity from a non-Activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialog);
      }
    }

    return status;
  }
}
