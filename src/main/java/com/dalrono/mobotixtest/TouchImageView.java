/*
 * Draws the image through an image matrix that updateMatrix builds from three pieces of state: the
 * scale that fits the image into the view, the user zoom between 1 and maxZoom, and the
 * translation transX/transY. Touch events first feed the ScaleGestureDetector, whose onScale calls
 * zoomBy, while ACTION_MOVE pans. Both change the state and then rebuild the matrix. A new bitmap,
 * a size change or resetZoom clears fitted, so the next rebuild centres the image again.
 */
package com.dalrono.mobotixtest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for the camera frames: the image is fitted into the view and can be zoomed with two
 * fingers (up to the maximum zoom) and moved with one finger while zoomed in.
 */
public class TouchImageView extends ImageView {

    /** Size of the current frame in pixels, kept up to date by the player. */
    public int imgWidth;
    /**
     * Fallback size used by updateMatrix when the drawable reports no intrinsic width or height.
     */
    public int imgHeight;

    /**
     * Reused for every rebuild, since setScale replaces its previous contents.
     */
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;

    private float maxZoom = 3f;
    /**
     * 1 means the whole image fits the view; the scale applied is the fit scale times this value.
     */
    private float zoom = 1f;
    /**
     * Offset of the image's top-left corner in view pixels, clamped in updateMatrix.
     */
    private float transX;
    private float transY;
    /**
     * False means the next updateMatrix centres the image before clamping.
     */
    private boolean fitted;

    private float lastX;
    private float lastY;
    /**
     * -1 while no finger is down, so findPointerIndex fails and ACTION_MOVE does nothing.
     */
    private int activePointerId = -1;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        // The limit is never below 1. If the current zoom is above the new limit, it is scaled
        // down around the view centre.
        this.maxZoom = Math.max(1f, maxZoom);
        if (zoom > this.maxZoom) {
            zoomBy(this.maxZoom / zoom, getWidth() / 2f, getHeight() / 2f);
        }
    }

    /** Shows the whole image again, centred. */
    public void resetZoom() {
        zoom = 1f;
        fitted = false;
        updateMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Keeps the current zoom but centres the translation again for every new bitmap.
        super.setImageBitmap(bm);
        fitted = false;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitted = false;
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so isInProgress below already reflects this
        // event.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index >= 0) {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    // Dragging pans only while zoomed in and while no pinch is running.
                    // lastX/lastY are still updated, so a pan that follows a pinch starts without
                    // a jump.
                    if (!scaleDetector.isInProgress() && zoom > 1f) {
                        transX += x - lastX;
                        transY += y - lastY;
                        updateMatrix();
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Continue dragging with the finger that stays down
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // The tracked finger moves to pointer 0 or 1, whichever is not the one
                    // lifting.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
        }

        // While zoomed in, moving the image must not scroll a parent (e.g. a pager)
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        }
        // Always true, so this view keeps receiving the rest of every gesture.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamped to 1..maxZoom, e.g. at zoom 2.5 with maxZoom 3, a factor of 2 gives newZoom 3.
        float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
        // applied is the factor actually used (1.2 in that example). With it, zooming from 1 to 2
        // at focusX 100 with transX 0 gives transX -100, so image point 100 stays under the
        // finger.
        float applied = newZoom / zoom;
        // Keep the point under the fingers in place
        transX = focusX - (focusX - transX) * applied;
        transY = focusY - (focusY - transY) * applied;
        zoom = newZoom;
        updateMatrix();
    }

    /** Scales the image to fit times the zoom and keeps it inside (or centred in) the view. */
    private void updateMatrix() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Drawable drawable = getDrawable();
        int width = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : imgWidth;
        int height = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : imgHeight;
        // Before layout, or without any known image size, nothing is done and fitted stays false,
        // so the centring happens on the first real pass.
        if (viewWidth <= 0 || viewHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }

        // Fit scale times zoom, e.g. a 640x480 image in an 800x480 view gives min(1.25, 1.0) =
        // 1.0.
        float scale = Math.min((float) viewWidth / width, (float) viewHeight / height) * zoom;
        float contentWidth = width * scale;
        float contentHeight = height * scale;

        if (!fitted) {
            transX = (viewWidth - contentWidth) / 2f;
            transY = (viewHeight - contentHeight) / 2f;
            fitted = true;
        }
        transX = clamp(transX, viewWidth, contentWidth);
        transY = clamp(transY, viewHeight, contentHeight);

        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    /**
     * Content no larger than the view is centred. Larger content keeps trans between viewSize -
     * contentSize and 0, so no empty border shows, e.g. a view of 400 with content of 800 allows
     * -400 to 0.
     */
    private static float clamp(float trans, int viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f;
        }
        return Math.max(viewSize - contentSize, Math.min(0f, trans));
    }
}
