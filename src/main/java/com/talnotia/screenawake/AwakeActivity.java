/*
 * Base activity that forces light or dark resources from the stored theme mode and applies theme
 * styling to whatever content view is set. On resume it recreates itself if the mode changed since
 * this instance was created.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

public class AwakeActivity extends Activity {
    private String themeAtCreation;

    @Override
    protected void attachBaseContext(Context baseContext) {
        // For any mode other than system, the night bits of a copied configuration are replaced.
        // light forces night-no, and every other value forces night-yes; the base context is then
        // rebuilt from that configuration.
        String mode = AwakeTheme.mode(baseContext);
        Configuration configuration = new Configuration(baseContext.getResources().getConfiguration());
        if (!"system".equals(mode)) {
            int nightBits = configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK;
            configuration.uiMode = nightBits | (
                    "light".equals(mode)
                            ? Configuration.UI_MODE_NIGHT_NO
                            : Configuration.UI_MODE_NIGHT_YES
            );
            baseContext = baseContext.createConfigurationContext(configuration);
        }
        super.attachBaseContext(baseContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Captured before super.onCreate so onResume can compare against the mode this instance
        // was built with.
        themeAtCreation = AwakeTheme.mode(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResourceId) {
        super.setContentView(layoutResourceId);
        AwakeTheme.apply(this, findViewById(android.R.id.content));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        AwakeTheme.apply(this, view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // recreate runs attachBaseContext again, so the new mode takes effect.
        if (!AwakeTheme.mode(this).equals(themeAtCreation)) recreate();
    }
}
