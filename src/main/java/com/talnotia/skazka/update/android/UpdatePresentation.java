/*
 * Lets an application tailor the updater; every hook but updateConfiguration has a default that
 * keeps updates on and leaves the palette, adapter, channel, export and support absent or inert.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.net.URI;

/**
 * Optional per-application updater presentation.  Only {@link Source}'s static
 * configuration is mandatory; every other hook has a default.
 */
public interface UpdatePresentation extends UpdateConfiguration.Source {
    default boolean updatesEnabled() { return true; }

    /**
     * The default does nothing with the three preference flags.
     */
    default void updatePreferencesChanged(boolean updates, boolean betas, boolean localPush) {}

    default ThemePalette updatePalette() { return null; }

    default UpdateAdapter updateAdapter() { return null; }

    /** Channel declaration, or null. */
    default String updateChannel() { return null; }

    default UpdateDetails updateDetails() { return UpdateDetails.EMPTY; }

    /** Opens an external update link in a viewer activity. */
    default void openExternalUpdate(Activity activity, URI uri) {
        // The java.net.URI is converted to an Android Uri through its string form; startActivity
        // throws ActivityNotFoundException when no viewer is installed.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
    }

    /** Whether {@link #exportUpdate} is supported. */
    default boolean canExportUpdate() { return false; }

    /**
     * Callers should check canExportUpdate first, since the default refuses with
     * UnsupportedOperationException.
     */
    default void exportUpdate(Activity activity, File data, UpdateManifest manifest)
            throws Exception {
        throw new UnsupportedOperationException("Export unavailable");
    }

    /** Verified updater text overrides; empty by default. */
    default UpdateText.Snapshot updateTextSnapshot() { return UpdateText.Snapshot.EMPTY; }

    /** Opens update support; returns false when unavailable. */
    default boolean openUpdateSupport(Activity activity) { return false; }
}
