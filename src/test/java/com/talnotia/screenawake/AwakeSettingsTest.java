/*
 * Checks that AwakeSettings.apply writes a JSON profile built from AwakeSettings.values into the
 * separate preference stores. It also checks that a profile with any value outside its range is
 * refused whole, so the earlier values and the exported JSON stay unchanged.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AwakeSettingsTest {
    @Test
    public void applyStoresValidSettingsAndRejectsOutOfRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starting from the current values keeps every other key as it is now, so only the three
        // changed keys differ from what is stored.
        JSONObject settings = AwakeSettings.values(app)
                .put("battery_threshold", 15).put("schedule_end_minute", 420).put("theme_mode", "dark");
        assertTrue(AwakeSettings.apply(app, settings));
        assertEquals(15, ModePreferences.batteryThreshold(app));
        assertEquals(420, AwakeRulePreferences.endMinute(app));
        assertEquals("dark", AwakeTheme.mode(app));

        // One value outside its range rejects the whole profile and writes nothing.
        assertFalse(AwakeSettings.apply(app, new JSONObject(settings.toString())
                .put("battery_threshold", 12).put("theme_mode", "light")));
        // A days mode of 3 is the second refused value, checked on its own.
        assertFalse(AwakeSettings.apply(app, new JSONObject(settings.toString()).put("schedule_days_mode", 3)));
        assertEquals(15, ModePreferences.batteryThreshold(app));
        assertEquals("dark", AwakeTheme.mode(app));
        // Comparing the whole exported JSON with the accepted profile shows that neither refused
        // call wrote any key.
        assertEquals(settings.toString(), AwakeSettings.values(app).toString());
    }
}
