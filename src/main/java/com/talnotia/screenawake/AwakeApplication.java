/*
 * Application object that also acts as the update presentation. It supplies the update
 * configuration, palette, adapter and fixed details, and it routes support and APK export to app
 * helpers. On start it migrates update preferences, builds the adapter and presentation, listens
 * for theme-mode preference changes and schedules update work. The presentation is rebuilt when
 * the theme preference or the device configuration changes, and the volatile fields let other
 * threads read the latest rebuild.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.update.UpdateManifest;
import com.talnotia.skazka.update.android.UpdateAdapter;
import com.talnotia.skazka.update.android.UpdateConfiguration;
import com.talnotia.skazka.update.android.UpdateCoordinator;
import com.talnotia.skazka.update.android.UpdateDetails;
import com.talnotia.skazka.update.android.UpdatePresentation;

import java.io.File;

public final class AwakeApplication extends Application
        implements UpdatePresentation {
    private static final UpdateDetails UPDATE_DETAILS = new UpdateDetails(
            "",
            "",
            "",
            true
    );

    /**
     * Replaced as a whole by refreshPresentation rather than mutated, so a reader always sees one
     * complete configuration.
     */
    private volatile UpdateConfiguration updateConfig;
    private volatile ThemePalette updateColors;
    private UpdateAdapter adapter;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; an inline lambda could
     * be garbage-collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener
            themeChanges = (preferences, key) -> {
                if ("theme_mode".equals(key)) {
                    refreshPresentation();
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        UpdateAutomationPreferences.migrate(this);
        adapter = new AwakeUpdateAdapter(this);
        // Built before schedule() runs so the update getters already return values.
        refreshPresentation();
        AwakeSettings.prefs(this)
                .registerOnSharedPreferenceChangeListener(themeChanges);
        UpdateCoordinator.get(this).schedule();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        refreshPresentation();
    }

    private void refreshPresentation() {
        ThemePalette palette = AwakeTheme.palette(this);
        // Only the first locale's language decides this; en-GB counts as English, and any other
        // language does not.
        boolean english = "en".equals(
                getResources().getConfiguration().getLocales().get(0).getLanguage()
        );
        updateColors = palette;
        // Light is assumed when the palette's background equals the background of the resolved
        // light theme.
        updateConfig = new UpdateConfiguration(
                "lite".equals(BuildConfig.FLAVOR) ? "screen-awake-lite" : "screen-awake",
                "https://updates.example/open-source/releases/screen-awake-releases/latest-lite-current.json",
                "https://updates.example/open-source/releases/screen-awake-releases/",
                english,
                palette.background == SkazkaThemeCore.resolve("light", false).background,
                palette.background,
                palette.surface,
                palette.onSurface,
                palette.onSurfaceSecondary,
                palette.primary
        );
    }

    @Override
    public UpdateConfiguration updateConfiguration() {
        return updateConfig;
    }

    @Override
    public ThemePalette updatePalette() {
        return updateColors;
    }

    @Override
    public UpdateAdapter updateAdapter() {
        return adapter;
    }

    @Override
    public UpdateDetails updateDetails() {
        return UPDATE_DETAILS;
    }

    @Override
    public boolean openUpdateSupport(Activity activity) {
        SupportEntry.open(activity);
        return true;
    }

    @Override
    public void exportUpdate(
            Activity activity,
            File apk,
            UpdateManifest manifest
    ) throws Exception {
        AwakeUpdateExport.publish(activity, apk, manifest);
    }

    @Override
    public boolean canExportUpdate() {
        return true;
    }
}
