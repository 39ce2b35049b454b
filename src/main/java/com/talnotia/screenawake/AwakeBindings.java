/*
 * Runs a callback once, after the root's next global layout. The listener removes itself and posts
 * the callback to the view's queue. requestLayout asks for a layout pass so the listener fires
 * even when nothing else changed.
 */
package com.talnotia.screenawake;

import android.view.View;
import android.view.ViewTreeObserver;

final class AwakeBindings {
    private AwakeBindings() {
    }

    static void afterLayout(View root, Runnable complete) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (root.getViewTreeObserver().isAlive()) {
                            root.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                        root.post(complete);
                    }
                }
        );
        root.requestLayout();
    }
}
