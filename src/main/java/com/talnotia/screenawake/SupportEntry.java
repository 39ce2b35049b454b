/*
 * The support screen, shown as a dialog from the main screen and the update screen. It shows the
 * privacy note and the support details (app id, version, edition, Android release and the current
 * mode), copies those details to the clipboard, or hands them to a mail app with an empty
 * recipient, so the user decides what is sent and to whom. No app to handle the link gives a toast.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

final class SupportEntry {
    private SupportEntry() {
    }

    static void open(Activity activity) {
        String details = details(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.support_screen)
                .setMessage(activity.getString(R.string.support_privacy) + "\n\n" + details)
                .setPositiveButton(R.string.support_open, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
                            .putExtra(Intent.EXTRA_TEXT, details);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException unavailable) {
                        Toast.makeText(activity, R.string.support_open_failed, Toast.LENGTH_LONG).show();
                    }
                })
                .setNeutralButton(R.string.support_copy, (dialog, which) -> {
                    activity.getSystemService(ClipboardManager.class).setPrimaryClip(
                            ClipData.newPlainText(activity.getString(R.string.support_screen), details));
                    Toast.makeText(activity, R.string.support_copied, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Non-personal details only: what the app is, where it runs and which state it is in. */
    private static String details(Activity activity) {
        return BuildConfig.APPLICATION_ID + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ", "
                + BuildConfig.FLAVOR + ")\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + ModeStateMachine.current(activity).name();
    }
}
