/*
 * The update screen, opened from the update notifications and the settings screen. It is built in
 * code as one scrolling column: title and back, status and progress with cancel, the installed and
 * latest versions with the check time, the check, download, install and export actions, the
 * release notes with a details toggle, the screenshot gallery, the release history, the automation
 * switches, and the diagnostic details with support. Every text comes from the coordinator's
 * tr(), and the column is rebuilt whenever the coordinator reports a change while it is shown.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.talnotia.skazka.android.component.SkazkaButton;
import com.talnotia.skazka.update.ReleaseMedia;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Holds screen state in fields because render() discards every view on each rebuild. The fields
 * keep which sections are expanded, how much history is listed and which screenshot is open, so
 * they survive each rebuild until the activity is destroyed.
 */
public final class UpdateActivity extends Activity {
    /**
     * Kept as one instance so onStop removes the same object that onStart added; a fresh method
     * reference would be a different object.
     */
    private final Runnable listener = this::render;
    /**
     * Screenshots load on their own thread so a running download on the coordinator's executor
     * does not hold them back.
     */
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    /**
     * Set in onCreate and used by every later callback; render() assumes it is non-null.
     */
    private UpdateCoordinator coordinator;
    /**
     * Created once in onCreate; render() empties and refills it.
     */
    private LinearLayout column;
    /**
     * Non-null only after a render that found work running; a null value stops the polling tick.
     */
    private ProgressBar progress;
    private boolean notesDetails;
    private boolean showHistory;
    /**
     * Number of history entries listed; starts at ten and grows by ten with each press of the more
     * button.
     */
    private int historyLimit = 10;
    private boolean showDetails;
    /**
     * The locale-filtered screenshots from the last gallery() pass; open() indexes into this list,
     * not into the raw JSON array.
     */
    private List<JSONObject> gallery = List.of();
    /**
     * -1 means the gallery is closed; any other value is a position in gallery.
     */
    private int galleryIndex = -1;
    /**
     * Null while a screenshot loads or after it failed to load, so the view is shown empty.
     */
    private Bitmap galleryImage;
    /**
     * When non-empty, replaces the position counter above the image.
     */
    private String galleryError = "";

    /**
     * Progress changes do not notify listeners, so the bar is polled while work runs.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A render that was not busy cleared progress, which ends the chain of reposts.
            if (progress == null) return;
            progress.setProgress(coordinator.progress);
            // Reposts itself every 500 ms only while the coordinator reports busy; the first idle
            // poll ends the loop.
            if (coordinator.busy) progress.postDelayed(this, 500);
        }
    };

    /**
     * Only the scrolling shell is built here; all content is added later by render().
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        coordinator = UpdateCoordinator.get(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        var padding = dp(16);
        column.setPadding(padding, padding, padding, padding);
        var scroll = new ScrollView(this);
        scroll.setBackgroundColor(coordinator.config().background());
        scroll.addView(column);
        setContentView(scroll);
    }

    /**
     * The listener is added before the first render, so a change reported from then on rebuilds
     * the visible column.
     */
    @Override protected void onStart() {
        super.onStart();
        coordinator.listeners.add(listener);
        render();
    }

    /**
     * Removing the listener stops rebuilds while the screen is hidden; onStart renders again on
     * return.
     */
    @Override protected void onStop() {
        coordinator.listeners.remove(listener);
        super.onStop();
    }

    /**
     * shutdownNow interrupts a running screenshot load; a result posted afterwards is dropped by
     * the isDestroyed check in render().
     */
    @Override protected void onDestroy() {
        images.shutdownNow();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code goes to the coordinator; the result code and data are not read.
        coordinator.installerReturned(requestCode);
    }

    private void render() {
        // Guards late calls from the listener or the screenshot thread after the activity has
        // begun to close.
        if (isFinishing() || isDestroyed()) return;
        column.removeAllViews();
        var latest = coordinator.latest();
        var version = latest.optString("versionName");
        // busy, newer and ready are read once, so every button in one rebuild is judged on the
        // same state.
        var busy = coordinator.busy;
        var newer = coordinator.newer();
        var ready = coordinator.ready();

        var header = new LinearLayout(this);
        header.addView(button(R.id.skazka_update_action_back, "update.back", false, this::finish));
        var title = text(coordinator.tr("update.title"), 22, true);
        title.setId(R.id.skazka_update_title);
        title.setPadding(dp(12), 0, 0, 0);
        header.addView(title);
        column.addView(header);

        // While busy the running message shows; otherwise the error, and when that is empty too,
        // the access message.
        var status = busy ? coordinator.message() : coordinator.errorMessage();
        column.addView(text(status.isEmpty() ? coordinator.accessMessage() : status, 14, false));
        if (busy) {
            // A new bar is made on each busy render; tick.run() fills in its value at once and
            // starts the polling.
            progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            column.addView(progress);
            tick.run();
            column.addView(button(R.id.skazka_update_action_cancel, "update.cancel_download", false,
                    coordinator::cancel));
        } else progress = null;

        column.addView(text(coordinator.tr("update.current") + " " + coordinator.installedName(), 16, false));
        column.addView(text(availability(latest, version, newer, ready), 16, true));
        // A stored value of 0 means no check has been recorded, which shows the missing-date text.
        var checkedAt = coordinator.prefs.getLong("checkedAt", 0);
        column.addView(text(coordinator.tr("update.checked") + " " + (checkedAt > 0
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(checkedAt))
                : coordinator.tr("update.date_missing")), 14, false));
        var installState = installState();
        // An unknown or absent install state gives an empty string, so the line is left out.
        if (!installState.isEmpty()) column.addView(text(installState, 14, false));

        // Check is styled as primary only when no newer release is known, and it is disabled while
        // work runs.
        column.addView(enabled(button(R.id.skazka_update_action_check, "update.check", !newer,
                () -> coordinator.check(null)), !busy));
        // A newer selection outside the system installer is handed off instead of downloaded.
        var external = newer && !coordinator.nativeProfile();
        // Enabled only for a newer release that is not yet downloaded and while idle; for example
        // newer true, ready false and busy false enables it.
        if (!external) column.addView(enabled(button(R.id.skazka_update_action_download, "update.download",
                newer && !ready, coordinator::download), !busy && newer && !ready));
        // Enabled when idle, newer, and either downloaded or external; the label switches to the
        // external wording when the release is handed off.
        column.addView(enabled(button(R.id.skazka_update_action_install,
                external ? "update.external_install" : "update.install", ready || external,
                () -> coordinator.install(this)), !busy && newer && (ready || external)));
        // Offered only when the application object implements UpdatePresentation and allows
        // export, and usable only once the file is ready.
        if (getApplicationContext() instanceof UpdatePresentation host && host.canExportUpdate())
            column.addView(enabled(button(R.id.skazka_update_action_export, "update.export", false,
                    () -> coordinator.export(this)), !busy && ready));

        notes(latest);
        gallery(latest, version);
        history();
        automation();
        details();
    }

    /**
     * The latest release against the installed one: ready or available with its version, too new
     * for this device, the same build, or older than the installed one.
     */
    private String availability(JSONObject latest, String version, boolean newer, boolean ready) {
        // An empty version name means the coordinator holds no release at all.
        if (version.isEmpty()) return coordinator.tr("update.no_release");
        if (newer) return (ready ? coordinator.tr("update.install_ready") + " "
                : coordinator.tr("update.available")) + version;
        var code = latest.optLong("versionCode");
        // A higher code that newer() still rejected is reported as incompatible; with 41
        // installed, a latest code of 42 gives incompatible, 41 gives latest and 40 gives
        // no-newer.
        if (code > coordinator.installedCode()) return coordinator.tr("update.incompatible");
        return coordinator.tr(code == coordinator.installedCode() ? "update.latest" : "update.no_newer");
    }

    private String installState() {
        // Maps the stored install state to its text; a missing key reads as "" and falls through
        // to the default.
        return switch (coordinator.prefs.getString("installState", "")) {
            case "confirmation" -> coordinator.tr("update.install_waiting");
            case "success" -> coordinator.tr("update.install_success");
            case "cancelled" -> coordinator.tr("update.install_incomplete");
            case "failure" -> coordinator.tr("update.error.failed");
            case "external" -> coordinator.tr("update.external_dispatched");
            default -> "";
        };
    }

    /**
     * The summary is always shown; the sections under their kind headings only with details on.
     */
    private void notes(JSONObject latest) {
        column.addView(text(coordinator.tr("update.notes"), 18, true));
        var document = coordinator.presentation(latest);
        // An empty presentation shows only the missing-notes line, with no toggle.
        if (document.isEmpty()) {
            column.addView(text(coordinator.tr("update.notes_missing"), 14, false));
            return;
        }
        if (!document.summary().isEmpty()) column.addView(text(document.summary(), 14, false));
        // The toggle exists only when there are sections to hide or show, and its label reflects
        // the current state.
        if (!document.sections().isEmpty()) column.addView(button(R.id.skazka_update_action_notes_details,
                notesDetails ? "update.hide_details" : "update.show_details", false, () -> {
                    notesDetails = !notesDetails;
                    render();
                }));
        if (notesDetails) for (var section : document.sections()) {
            // The heading key is built from the section kind, so each kind needs a matching
            // "update.release_" text.
            column.addView(text(coordinator.tr("update.release_" + section.kind()), 15, true));
            for (var item : section.items()) column.addView(text("• " + item, 14, false));
        }
    }

    /**
     * Only screenshots in the interface language are offered. The open image can be stepped with
     * the buttons or swiped, and loads through the coordinator, which checks its identity.
     */
    private void gallery(JSONObject latest, String version) {
        var all = latest.optJSONArray("screenshots");
        // With no screenshots, the whole section, heading included, is omitted.
        if (all == null || all.length() == 0) return;
        var shown = new ArrayList<JSONObject>();
        for (var index = 0; index < all.length(); index++) {
            var screenshot = all.optJSONObject(index);
            if (screenshot != null && ReleaseMedia.matchesLocale(screenshot.optString("locale"),
                    coordinator.config().english())) shown.add(screenshot);
        }
        // Replaced on every render so open() always indexes the list that is currently shown.
        gallery = shown;
        column.addView(text(coordinator.tr("update.gallery"), 18, true));
        if (shown.isEmpty()) {
            column.addView(text(coordinator.tr("update.gallery_locale_missing"), 14, false));
            return;
        }
        // An index outside the current list, for example after a re-check returns fewer
        // screenshots, closes the gallery and offers a button that opens the first image.
        if (galleryIndex < 0 || galleryIndex >= shown.size()) {
            galleryIndex = -1;
            column.addView(button(View.NO_ID, "update.gallery", false, () -> open(0, version,
                    latest.optString("sha256"))));
            return;
        }
        // The counter is 1-based: index 0 of 3 screenshots reads "1/3".
        var counter = text(galleryError.isEmpty() ? coordinator.tr("update.gallery_item") + " "
                + (galleryIndex + 1) + "/" + shown.size() : galleryError, 14, false);
        counter.setId(R.id.skazka_update_gallery_counter);
        column.addView(counter);
        var sha = latest.optString("sha256");
        // The two callbacks serve swipes; open() ignores steps past either end.
        var image = new UpdateScreenshotView(this, () -> open(galleryIndex - 1, version, sha),
                () -> open(galleryIndex + 1, version, sha));
        image.setId(R.id.skazka_update_gallery_image);
        image.setContentDescription(coordinator.tr("update.gallery_item"));
        if (galleryImage != null) image.setImageBitmap(galleryImage);
        column.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(420)));
        var row = new LinearLayout(this);
        // Previous is enabled only after the first image, and next only before the last.
        row.addView(enabled(button(R.id.skazka_update_gallery_previous, "update.gallery_previous", false,
                () -> open(galleryIndex - 1, version, sha)), galleryIndex > 0));
        row.addView(enabled(button(R.id.skazka_update_gallery_next, "update.gallery_next", false,
                () -> open(galleryIndex + 1, version, sha)), galleryIndex < shown.size() - 1));
        row.addView(button(R.id.skazka_update_gallery_close, "update.close", false, () -> {
            // Closing clears the image so a later open starts empty rather than showing a stale
            // bitmap.
            galleryIndex = -1;
            galleryImage = null;
            render();
        }));
        column.addView(row);
    }

    private void open(int index, String version, String sha) {
        // The bounds check makes a swipe past either end a no-op.
        if (index < 0 || index >= gallery.size()) return;
        galleryIndex = index;
        galleryImage = null;
        galleryError = "";
        var screenshot = gallery.get(index);
        // The width is read on the UI thread before the work moves to the image thread.
        var width = getResources().getDisplayMetrics().widthPixels;
        images.execute(() -> {
            Bitmap bitmap = null;
            try {
                // Any failure is swallowed and leaves bitmap null, which later shows the
                // screenshot error.
                bitmap = coordinator.screenshot(screenshot, version, sha, width);
            } catch (Exception ignored) {
            }
            var loaded = bitmap;
            runOnUiThread(() -> {
                // A result for an image the user has already stepped away from is dropped.
                if (galleryIndex != index) return;
                galleryImage = loaded;
                galleryError = loaded == null ? coordinator.tr("update.error.screenshot") : "";
                render();
            });
        });
        // Renders at once so the new counter and an empty view show while the image loads.
        render();
    }

    /**
     * Releases are listed newest first, ten at a time, each with its plain-text notes.
     */
    private void history() {
        column.addView(button(R.id.skazka_update_action_history, "update.history", false, () -> {
            showHistory = !showHistory;
            render();
        }));
        if (!showHistory) return;
        // Refresh runs the same check as the main button and is disabled while work runs.
        column.addView(enabled(button(R.id.skazka_update_action_refresh, "update.history_refresh", false,
                () -> coordinator.check(null)), !coordinator.busy));
        // Any failure reading the history adds the error line after whatever entries were already
        // added.
        try {
            var history = coordinator.cachedHistory();
            if (history.length() == 0) column.addView(text(coordinator.tr("update.history_empty"), 14, false));
            // At most historyLimit entries are listed; for example, with 25 releases the list
            // shows 10, then 20, then 25.
            for (var index = 0; index < Math.min(historyLimit, history.length()); index++) {
                var release = history.getJSONObject(index);
                var published = release.optString("publishedAt");
                var heading = text(coordinator.tr("update.version_label") + " " + release.optString("versionName")
                        + " · " + (published.isEmpty() ? coordinator.tr("update.date_missing") : published)
                        + (release.optLong("versionCode") == coordinator.installedCode()
                        ? " · " + coordinator.tr("update.installed") : ""), 15, true);
                var notes = text(coordinator.notes(release), 14, false);
                // Only the first, newest entry gets fixed ids, so a lookup by id always finds it.
                if (index == 0) {
                    heading.setId(R.id.skazka_update_history_release_0);
                    notes.setId(R.id.skazka_update_history_notes_0);
                }
                column.addView(heading);
                column.addView(notes);
            }
            // The more button appears only while releases remain beyond the current limit.
            if (history.length() > historyLimit) column.addView(button(R.id.skazka_update_action_history_more,
                    "update.history_more", false, () -> {
                        historyLimit += 10;
                        render();
                    }));
        } catch (Exception exception) {
            column.addView(text(coordinator.tr("update.error.history"), 14, false));
        }
    }

    /**
     * A switch stores its preference, then re-schedules the periodic check and tells the host.
     */
    private void automation() {
        column.addView(text(coordinator.tr("update.settings"), 18, true));
        column.addView(text(coordinator.tr("update.automation_help"), 14, false));
        // The third argument is the default used when no value is stored: check is on, download
        // and prompt are off.
        column.addView(toggle(R.id.skazka_update_auto_check, "autoCheck", true, "update.auto_check"));
        column.addView(toggle(R.id.skazka_update_auto_download, "autoDownload", false, "update.auto_download"));
        column.addView(toggle(R.id.skazka_update_auto_prompt, "autoPrompt", false, "update.auto_prompt"));
    }

    private Switch toggle(int id, String key, boolean fallback, String label) {
        var toggle = new Switch(this);
        toggle.setId(id);
        toggle.setText(coordinator.tr(label));
        toggle.setTextColor(coordinator.config().text());
        // The state is set before the listener is attached, so restoring it on a rebuild does not
        // store or reschedule anything.
        toggle.setChecked(coordinator.prefs.getBoolean(key, fallback));
        toggle.setOnCheckedChangeListener((view, checked) -> {
            // apply() updates the in-memory preferences at once and writes to disk later.
            coordinator.prefs.edit().putBoolean(key, checked).apply();
            coordinator.schedule();
            coordinator.preferencesChanged();
        });
        return toggle;
    }

    private void details() {
        column.addView(button(R.id.skazka_update_action_details,
                showDetails ? "update.hide_details" : "update.details", false, () -> {
                    showDetails = !showDetails;
                    render();
                }));
        // Details are read even while hidden, because the support button depends on them.
        var details = coordinator.details();
        if (showDetails) {
            var channel = coordinator.channel();
            var channelName = switch (channel) {
                // Known channels get translated names; "private-test" maps to an underscore key,
                // and any other channel shows as its raw name.
                case "public", "stable", "preview", "private" -> coordinator.tr("update.channel_" + channel);
                case "private-test" -> coordinator.tr("update.channel_private_test");
                default -> channel;
            };
            column.addView(text(coordinator.tr("update.channel") + " " + channelName, 14, false));
            if (!details.nodeId().isEmpty())
                column.addView(text(coordinator.tr("update.node_id") + " " + details.nodeId(), 14, false));
            // The runtime line shows when either revision or signer is present; a missing part
            // leaves an empty gap.
            if (!details.runtimeRevision().isEmpty() || !details.runtimeSigner().isEmpty())
                column.addView(text(coordinator.tr("update.runtime") + " " + details.runtimeRevision()
                        + " " + details.runtimeSigner(), 14, false));
        }
        if (details.supportAvailable() && getApplicationContext() instanceof UpdatePresentation host)
            column.addView(button(R.id.skazka_update_action_support, "update.support", false,
                    () -> host.openUpdateSupport(this)));
    }

    private TextView text(String value, int sizeSp, boolean bold) {
        var view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        // Bold text uses the main text colour, plain text the muted one.
        view.setTextColor(bold ? coordinator.config().text() : coordinator.config().muted());
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    /**
     * Styled through SkazkaButton when the host supplies a palette.
     */
    private Button button(int id, String label, boolean primary, Runnable action) {
        var button = new Button(this);
        button.setId(id);
        // The label is a tr() key, not display text.
        button.setText(coordinator.tr(label));
        var palette = coordinator.palette();
        // Without a palette the platform button look stays, and primary then has no visible
        // effect.
        if (palette != null) SkazkaButton.apply(button, palette,
                primary ? SkazkaButton.Variant.PRIMARY : SkazkaButton.Variant.SECONDARY);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Returns the same button so creation and enabling chain in one call.
     */
    private static Button enabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        return button;
    }

    private int dp(int value) {
        // Rounds to whole pixels; at density 2.0, 16 dp gives 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
