/*
 * Answers cross-edition coordination requests through ContentProvider.call. A ping reports whether
 * this edition's keep-awake mode is active, and a release request asks it to stop. Every call
 * first checks who the caller is, then dispatches on the method name; unknown names throw
 * IllegalArgumentException. EditionCoordinator builds the matching requests on the other side.
 */
package com.talnotia.screenawake;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

public final class EditionCoordinationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // There is no state to set up, because the context is fetched on each call.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = requireProviderContext();
        enforceTrustedCaller(context);
        Bundle result = new Bundle();
        if (EditionCoordinator.METHOD_PING.equals(method)) {
            result.putBoolean(EditionCoordinator.KEY_OK, true);
            // The mode counts as active only when the stored request and the applied screen
            // timeout agree. A request with no applied timeout reads as inactive.
            result.putBoolean(
                    EditionCoordinator.KEY_ACTIVE,
                    AppState.isRequested(context) && ScreenTimeoutController.isApplied(context));
            return result;
        }
        if (EditionCoordinator.METHOD_RELEASE_MODE.equals(method)) {
            // While a start or stop transition is in progress, release is refused rather than
            // racing it, and the caller receives released=false.
            if (ScreenAwakeController.transitionBusy()) {
                result.putBoolean(EditionCoordinator.KEY_RELEASED, false);
                return result;
            }
            // The mode is already released when nothing is requested and no original timeout is
            // saved. Otherwise requestStop, tagged "edition_handoff", decides. Because of the
            // short-circuit, requestStop runs only when something is still held.
            boolean released = (!AppState.isRequested(context) && !ScreenTimeoutController.hasSavedOriginal(context))
                    || ScreenAwakeController.requestStop(context, "edition_handoff");
            result.putBoolean(EditionCoordinator.KEY_RELEASED, released);
            return result;
        }
        throw new IllegalArgumentException("Unknown coordination method");
    }

    /**
     * Admits calls from this app's own uid, or from a uid that owns one of the two edition package
     * names and is signed like this package. A uid can map to several packages, so each one is
     * checked and a single match is enough. A null package list, or no match, ends in
     * SecurityException.
     */
    private void enforceTrustedCaller(Context context) {
        int callingUid = Binder.getCallingUid();
        if (callingUid == Process.myUid()) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        String[] packages = packageManager.getPackagesForUid(callingUid);
        if (packages != null) {
            for (String packageName : packages) {
                if (("com.talnotia.screenawake".equals(packageName)
                        || "com.talnotia.screenawake.lite".equals(packageName))
                        && packageManager.checkSignatures(context.getPackageName(), packageName)
                        == PackageManager.SIGNATURE_MATCH) {
                    return;
                }
            }
        }
        throw new SecurityException("Untrusted coordination caller");
    }

    private Context requireProviderContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Provider context unavailable");
        }
        return context;
    }

    /**
     * query and getType return null and the write methods throw, so call is the only entry point
     * that does anything.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
