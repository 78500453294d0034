// Stand-in for the gesture-imageview library (com.polites.android.GestureImageView): no registry
// serves that library, so this small replacement was written from the app's caller
// (activities/CropPhotoActivity, which reads the image position and scale to crop the picture).
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture can be dragged and pinch-zoomed. It starts centred and fitted inside the
 * view; it cannot get smaller than that nor more than MAX_ZOOM times larger. The picture's centre
 * (getImageX/Y, view pixels) is kept so that the picture covers the view where it is larger than
 * the view and stays inside it where it is smaller. getScale is view pixels per picture pixel;
 * getImageWidth/Height are the picture's pixels (the bitmap's, for a bitmap).
 */
public class GestureImageView extends ImageView {
  private static final float MAX_ZOOM = 5f;

  private float scale = 1f;
  private float fitScale = 1f;
  private float imageX;
  private float imageY;
  private boolean positioned;

  private ScaleGestureDetector scaleDetector;
  private final Matrix drawMatrix = new Matrix();
  private float lastX;
  private float lastY;

  public GestureImageView(Context context) {
    super(context);
    init(context);
  }

  public GestureImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    setScaleType(ScaleType.MATRIX);
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector detector) {
        zoomAround(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
      }
    });
    positioned = false;
    reset();
  }

  public float getScale() {
    return scale;
  }

  public float getImageX() {
    return imageX;
  }

  public float getImageY() {
    return imageY;
  }

  public int getImageWidth() {
    Drawable drawable = getDrawable();
    if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
      return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }
    return drawable != null ? Math.max(0, drawable.getIntrinsicWidth()) : 0;
  }

  public int getImageHeight() {
    Drawable drawable = getDrawable();
    if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
      return ((BitmapDrawable) drawable).getBitmap().getHeight();
    }
    return drawable != null ? Math.max(0, drawable.getIntrinsicHeight()) : 0;
  }

  @Override public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    // Also reached from setImageBitmap, and from ImageView's constructor before this class is set up.
    if (scaleDetector != null) {
      positioned = false;
      reset();
    }
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    positioned = false;
    reset();
  }

  /**
   * Centres the picture and fits it inside the view, once both sizes are known.
   */
  private void reset() {
    int iw = getImageWidth();
    int ih = getImageHeight();
    if (positioned || iw == 0 || ih == 0 || getWidth() == 0 || getHeight() == 0) {
      return;
    }
    fitScale = Math.min(getWidth() / (float) iw, getHeight() / (float) ih);
    scale = fitScale;
    imageX = getWidth() / 2f;
    imageY = getHeight() / 2f;
    positioned = true;
    applyMatrix();
  }

  private void zoomAround(float requested, float focusX, float focusY) {
    float newScale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, requested));
    float factor = newScale / scale;
    imageX = focusX + (imageX - focusX) * factor;
    imageY = focusY + (imageY - focusY) * factor;
    scale = newScale;
    applyMatrix();
  }

  /**
   * Limits one axis of the centre: displayed is the picture's size on screen, size the view's.
   */
  private static float constrainCentre(float centre, float displayed, float size) {
    float half = displayed / 2f;
    if (displayed >= size) {
      return Math.max(size - half, Math.min(half, centre));
    }
    return Math.max(half, Math.min(size - half, centre));
  }

  private void applyMatrix() {
    Drawable drawable = getDrawable();
    int iw = getImageWidth();
    int ih = getImageHeight();
    if (drawable == null || iw == 0 || ih == 0 || !positioned) {
      return;
    }
    imageX = constrainCentre(imageX, iw * scale, getWidth());
    imageY = constrainCentre(imageY, ih * scale, getHeight());
    // The drawable is drawn in its intrinsic size, which may differ from the bitmap's pixels.
    float intrinsicW = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : iw;
    float intrinsicH = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : ih;
    drawMatrix.setScale(scale * iw / intrinsicW, scale * ih / intrinsicH);
    drawMatrix.postTranslate(imageX - iw * scale / 2f, imageY - ih * scale / 2f);
    setImageMatrix(drawMatrix);
    invalidate();
  }

  private static float focusX(MotionEvent ev, int skipIndex) {
    float sum = 0;
    int count = 0;
    for (int i = 0; i < ev.getPointerCount(); i++) {
      if (i != skipIndex) {
        sum += ev.getX(i);
        count++;
      }
    }
    return count > 0 ? sum / count : ev.getX();
  }

  private static float focusY(MotionEvent ev, int skipIndex) {
    float sum = 0;
    int count = 0;
    for (int i = 0; i < ev.getPointerCount(); i++) {
      if (i != skipIndex) {
        sum += ev.getY(i);
        count++;
      }
    }
    return count > 0 ? sum / count : ev.getY();
  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    if (getDrawable() == null || !positioned) {
      return super.onTouchEvent(ev);
    }
    scaleDetector.onTouchEvent(ev);
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastX = ev.getX();
        lastY = ev.getY();
        if (getParent() != null) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        lastX = focusX(ev, -1);
        lastY = focusY(ev, -1);
        break;
      case MotionEvent.ACTION_POINTER_UP:
        lastX = focusX(ev, ev.getActionIndex());
        lastY = focusY(ev, ev.getActionIndex());
        break;
      case MotionEvent.ACTION_MOVE: {
        float fx = focusX(ev, -1);
        float fy = focusY(ev, -1);
        imageX += fx - lastX;
        imageY += fy - lastY;
        lastX = fx;
        lastY = fy;
        applyMatrix();
        break;
      }
      default:
        break;
    }
    return true;
  }
}
