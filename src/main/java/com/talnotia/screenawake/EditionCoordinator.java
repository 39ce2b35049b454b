/*
 * Client side of the coordination between the full and lite editions. It works out the other
 * edition's package from this app's own package name. It then calls that edition's provider at
 * "<package>.coordination" to ask it to release its mode or to report whether it is active. A
 * missing package, a missing provider or a failed call each map to a fixed boolean, so callers
 * never handle exceptions.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

final class EditionCoordinator {
    static final String METHOD_PING = "ping";
    static final String METHOD_RELEASE_MODE = "release_mode";
    static final String KEY_OK = "ok";
    static final String KEY_ACTIVE = "active";
    static final String KEY_RELEASED = "released";

    private static final String FULL_PACKAGE = "com.talnotia.screenawake";
    private static final String LITE_PACKAGE = "com.talnotia.screenawake.lite";
    private static final String AUTHORITY_SUFFIX = ".coordination";

    private EditionCoordinator() {
    }

    static boolean releaseOther(Context context) {
        Context appContext = context.getApplicationContext();
        String otherPackage = otherPackage(appContext);
        PackageManager packageManager = appContext.getPackageManager();
        try {
            packageManager.getApplicationInfo(otherPackage, 0);
        } catch (PackageManager.NameNotFoundException missing) {
            // The other edition is not installed, so it holds nothing and the release counts as
            // successful.
            return true;
        }
        ProviderInfo provider = packageManager.resolveContentProvider(
                otherPackage + AUTHORITY_SUFFIX, 0);
        // The other edition is installed but has no provider to ask. Success then depends only on
        // ScreenTimeoutController reporting no applied timeout here.
        if (provider == null) {
            return !ScreenTimeoutController.isApplied(appContext);
        }
        try {
            Bundle reply = appContext.getContentResolver().call(
                    Uri.parse("content://" + otherPackage + AUTHORITY_SUFFIX),
                    METHOD_RELEASE_MODE, null, null);
            // A null reply, a missing key or any runtime exception from the call counts as not
            // released. That exception includes the SecurityException thrown by the provider's
            // caller check.
            return reply != null && reply.getBoolean(KEY_RELEASED, false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns true when the other edition is absent or exposes the coordination provider; it is
     * false only for an installed edition without one.
     */
    static boolean otherEditionSupportsCoordination(Context context) {
        Context appContext = context.getApplicationContext();
        String otherPackage = otherPackage(appContext);
        PackageManager packageManager = appContext.getPackageManager();
        try {
            packageManager.getApplicationInfo(otherPackage, 0);
        } catch (PackageManager.NameNotFoundException missing) {
            return true;
        }
        return packageManager.resolveContentProvider(
                otherPackage + AUTHORITY_SUFFIX, 0) != null;
    }

    static boolean otherActive(Context context) {
        // No ping is sent unless ScreenTimeoutController reports an applied timeout; otherwise the
        // answer is false straight away. This method uses the given context, not the application
        // context.
        if (!ScreenTimeoutController.isApplied(context)) {
            return false;
        }
        try {
            Bundle reply = context.getContentResolver().call(
                    Uri.parse("content://" + otherPackage(context) + AUTHORITY_SUFFIX),
                    METHOD_PING, null, null);
            return reply != null && reply.getBoolean(KEY_ACTIVE, false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static String otherLabel(Context context) {
        return LITE_PACKAGE.equals(context.getPackageName())
                ? "Screen Awake Full" : "Screen Awake Lite";
    }

    /**
     * Any package name other than the lite one, including an unexpected name, maps to the lite
     * package as the other edition.
     */
    private static String otherPackage(Context context) {
        return LITE_PACKAGE.equals(context.getPackageName()) ? FULL_PACKAGE : LITE_PACKAGE;
    }
}
