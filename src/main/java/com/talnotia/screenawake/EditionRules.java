/*
 * Automation-rule hooks for the edition, all delegating to AwakeRuleEngine. The settings screen
 * gets a visible rules section, a button that opens AutomationRulesActivity, and a summary line.
 * Mode start and stop, preset cycling and power events are passed straight through. bindSettings
 * looks views up, so it must run after the activity's layout is set.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

final class EditionRules {
    private EditionRules() {
    }

    static void bindSettings(Activity activity) {
        View section = activity.findViewById(R.id.lite_rules_section);
        // Each view is optional; a layout that lacks it is skipped instead of failing.
        if (section != null) {
            section.setVisibility(View.VISIBLE);
        }
        View button = activity.findViewById(R.id.lite_rules_button);
        if (button != null) {
            button.setOnClickListener(view -> activity.startActivity(
                    new Intent(activity, AutomationRulesActivity.class)));
        }
        refreshSettings(activity);
    }

    /**
     * Can be called again on its own to redraw only the summary text from the engine's current
     * rules.
     */
    static void refreshSettings(Activity activity) {
        TextView summary = activity.findViewById(R.id.lite_rules_summary);
        if (summary != null) {
            summary.setText(AwakeRuleEngine.summary(activity));
        }
    }

    static void reconcile(Context context, String source) {
        AwakeRuleEngine.reconcile(context, source);
    }

    /**
     * Restore behaves the same as reconcile, passing the source through unchanged.
     */
    static void restore(Context context, String source) {
        AwakeRuleEngine.reconcile(context, source);
    }

    static void onModeStarted(Context context, String source, boolean markedAsCharging) {
        AwakeRuleEngine.onModeStarted(context, source, markedAsCharging);
    }

    static boolean allowAutomaticStart(Context context, String source) {
        return AwakeRuleEngine.allowAutomaticStart(context, source);
    }

    static void onModeStopped(Context context, String source) {
        AwakeRuleEngine.onModeStopped(context, source);
    }

    static boolean shouldCyclePresetAfterTileStop(Context context) {
        return AwakeRuleEngine.shouldCyclePresetAfterTileStop(context);
    }

    static void onPowerConnected(Context context) {
        AwakeRuleEngine.onPowerConnected(context);
    }

    static void onPowerDisconnected(Context context) {
        AwakeRuleEngine.onPowerDisconnected(context);
    }
}
