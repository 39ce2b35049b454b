/*
 * Callers feed it one touch stream: begin on the first touch, observe for each event, then finish
 * on release or cancel on abort. Any second pointer, pinch or zoom away from 1 sets blocked for
 * the rest of the stream.
 */
package com.talnotia.skazka.update.android;

/** Turns a completed touchstream into at most one gallery navigation action. */
final class UpdateGallerySwipe {
    private boolean active;
    private boolean blocked;
    private float startX;
    private float startY;

    void begin(float x, float y, float zoom) {
        active = true;
        blocked = !fitted(zoom);
        startX = x;
        startY = y;
    }

    void observe(int activePointers, boolean scaling, float zoom) {
        if (active && (activePointers != 1 || scaling || !fitted(zoom))) {
            blocked = true;
        }
    }

    int finish(float x, float y, int width, float density, float zoom) {
        if (!active) {
            return 0;
        }
        active = false;
        float deltaX = x - startX;
        float deltaY = y - startY;
        if (blocked || !fitted(zoom) || width <= 0 || !Float.isFinite(density) || density <= 0
                || !Float.isFinite(deltaX) || !Float.isFinite(deltaY)) {
            return 0;
        }
        // The distance threshold is the larger of 48 density-scaled pixels and 12% of the width:
        // density 2.75 and width 1080 give max(132, 129.6) = 132.
        float threshold = Math.max(48 * density, width * 0.12F);
        if (Math.abs(deltaX) < threshold || Math.abs(deltaX) <= Math.abs(deltaY) * 1.5F) {
            return 0;
        }
        // A leftward swipe returns 1 and a rightward one -1; deltaX -200 with deltaY 100 passes
        // because 200 > 150.
        return deltaX < 0 ? 1 : -1;
    }

    void cancel() {
        active = false;
    }

    private static boolean fitted(float zoom) {
        return Float.isFinite(zoom) && Math.abs(zoom - 1) < 0.01F;
    }
}
