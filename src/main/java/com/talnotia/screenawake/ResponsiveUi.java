/*
 * Sizes a content view to the screen: phones in portrait fill the width, while tablets and
 * landscape phones get a capped column, top-centred when the parent is a FrameLayout.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class ResponsiveUi {
    private ResponsiveUi() {
    }

    static void apply(Activity activity, View view) {
        if (view == null) {
            return;
        }
        Configuration configuration = activity.getResources().getConfiguration();
        // A smallest width of at least 600dp counts as a tablet, so a rotated phone still counts
        // as a phone.
        boolean tablet = configuration.smallestScreenWidthDp >= 600;
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // 0 means the content fills the full width
        int maxWidthDp;
        if (tablet) {
            maxWidthDp = landscape ? 840 : 720;
        } else if (landscape) {
            maxWidthDp = 680;
        } else {
            maxWidthDp = 0;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // With no layout params there is nothing to resize, so the view is left unchanged.
        if (layoutParams == null) {
            return;
        }
        if (maxWidthDp == 0) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            int horizontalMarginDp = tablet ? 64 : 32;
            // Example: a landscape phone 700dp wide gives min(680, 668) = 668dp; one 340dp wide
            // gives 308dp, raised to 320dp next.
            int widthDp = Math.min(maxWidthDp, configuration.screenWidthDp - horizontalMarginDp);
            widthDp = Math.max(320, widthDp);
            layoutParams.width = Math.round(widthDp * activity.getResources().getDisplayMetrics().density);
        }
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        view.setLayoutParams(layoutParams);
    }
}
