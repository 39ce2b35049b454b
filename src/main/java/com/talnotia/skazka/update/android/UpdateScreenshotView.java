/*
 * Shows one screenshot through a matrix transform so it can be fitted, zoomed by pinch or double
 * tap between 1x and 5x of the fitted size, and panned while zoomed. Every transform change ends
 * in constrain, which keeps the image centred or flush with the view edges. Touch events feed both
 * gesture detectors and an UpdateGallerySwipe, so a horizontal swipe at fitted zoom runs the
 * previous or next callback.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class UpdateScreenshotView extends ImageView {
    final Matrix transform = new Matrix();
    final ScaleGestureDetector scale;
    final GestureDetector gestures;
    private final UpdateGallerySwipe swipe = new UpdateGallerySwipe();
    /**
     * Zoom is relative to the fitted scale, so 1 means fitted and swipe navigation is allowed.
     */
    float zoom = 1;
    private Runnable previousImage;
    private Runnable nextImage;

    UpdateScreenshotView(Context context, Runnable previousImage, Runnable nextImage) {
        super(context);
        setNavigation(previousImage, nextImage);
        setScaleType(ScaleType.MATRIX);
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                resize(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event lets the detector see the rest of the gesture.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // A double tap toggles between fitted and 2.5x around the tapped point.
                resize(zoom > 1 ? 1 : 2.5F, event.getX(), event.getY());
                return true;
            }
            @Override public boolean onSingleTapUp(MotionEvent event) {
                return performClick();
            }
            @Override public boolean onScroll(MotionEvent first, MotionEvent second,
                                              float dx, float dy) {
                // Panning is ignored at fitted zoom and during a pinch, where the scale listener
                // owns the matrix.
                if (!scale.isInProgress() && zoom > 1) {
                    transform.postTranslate(-dx, -dy);
                    constrain();
                }
                return true;
            }
        });
    }

    UpdateScreenshotView(Context context) {
        this(context, null, null);
    }

    @Override public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Resizing the view drops the current zoom and refits to the new bounds.
        fit();
    }

    void fit() {
        Drawable drawable = getDrawable();
        // Skipped until both a drawable and a laid-out size exist; onSizeChanged retries later.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        zoom = 1;
        // Example: a 1080x1920 view and a 2160x1080 image give min(0.5, 1.78) = 0.5, a 1080x540
        // image moved down by 690 to centre it.
        float fitted = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        transform.setScale(fitted, fitted);
        transform.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fitted) / 2,
                (getHeight() - drawable.getIntrinsicHeight() * fitted) / 2);
        setImageMatrix(transform);
    }

    void resize(float requested, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        // Scaling by the ratio to the current zoom keeps the absolute zoom in range: from zoom 2,
        // a request of 8 clamps to 5 and scales by 2.5 about the focus.
        float bounded = Math.max(1, Math.min(5, requested));
        transform.postScale(bounded / zoom, bounded / zoom, focusX, focusY);
        zoom = bounded;
        constrain();
    }

    void constrain() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        transform.mapRect(image);
        float horizontal = 0;
        float vertical = 0;
        // An axis that fits is centred, and one that overflows is shifted only to close a gap:
        // left at 100 with width 2000 in a 1080-wide view shifts by -100.
        if (image.width() <= getWidth()) {
            horizontal = (getWidth() - image.width()) / 2 - image.left;
        } else if (image.left > 0) {
            horizontal = -image.left;
        } else if (image.right < getWidth()) {
            horizontal = getWidth() - image.right;
        }
        if (image.height() <= getHeight()) {
            vertical = (getHeight() - image.height()) / 2 - image.top;
        } else if (image.top > 0) {
            vertical = -image.top;
        } else if (image.bottom < getHeight()) {
            vertical = getHeight() - image.bottom;
        }
        transform.postTranslate(horizontal, vertical);
        setImageMatrix(transform);
    }

    void setNavigation(Runnable previous, Runnable next) {
        previousImage = previous;
        nextImage = next;
    }

    @Override public boolean performClick() {
        return super.performClick();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            swipe.begin(event.getX(), event.getY(), zoom);
        }
        // Observing before the detectors catches extra pointers; observing after them catches a
        // pinch or zoom change they just caused.
        swipe.observe(event.getPointerCount(), false, zoom);
        scale.onTouchEvent(event);
        gestures.onTouchEvent(event);
        swipe.observe(event.getPointerCount(), scale.isInProgress(), zoom);
        if (action == MotionEvent.ACTION_CANCEL) {
            swipe.cancel();
        } else if (action == MotionEvent.ACTION_UP) {
            int direction = swipe.finish(event.getX(), event.getY(), getWidth(),
                    getResources().getDisplayMetrics().density, zoom);
            // Navigation runs only while an image is shown; 1 picks next and -1 previous.
            if (getDrawable() != null) {
                Runnable navigation = direction > 0 ? nextImage : direction < 0 ? previousImage : null;
                if (navigation != null) {
                    navigation.run();
                }
            }
        }
        // Always consuming the event keeps the whole stream coming to this view.
        return true;
    }
}
