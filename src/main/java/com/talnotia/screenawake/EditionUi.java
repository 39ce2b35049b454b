/*
 * Hides the extended-features promotion view when the layout has one; other layouts are left
 * unchanged.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.view.View;

final class EditionUi {
    private EditionUi() {
    }

    static void bind(Activity activity) {
        View promotion = activity.findViewById(R.id.extended_features);
        if (promotion != null) {
            promotion.setVisibility(View.GONE);
        }
    }
}
