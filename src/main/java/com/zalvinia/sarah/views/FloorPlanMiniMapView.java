/*
 * Shows a scaled-down floor plan image with a black frame around the view and a red rectangle
 * marking the part the floor plan currently shows. As the floor plan's UpdateListener, it receives
 * pan, zoom and size, converts them to mini-map pixels in onVisibleRectChanged and then redraws.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalvinia.sarah.utils.Utils;

public class FloorPlanMiniMapView extends ImageView implements FloorPlanView.UpdateListener {
  Paint paint;
  /**
   * Corners of the visible rectangle, in mini-map pixels.
   */
  float x;
  float y;
  float x2;
  float y2;

  public FloorPlanMiniMapView(Context context) {
    super(context);
    init(context);
    setAdjustViewBounds(true);
  }

  public FloorPlanMiniMapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public FloorPlanMiniMapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    setAdjustViewBounds(true);

    paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Utils.dpToFloatPx(context, 2));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    invalidate();
  }

  /**
   * x and y are pan offsets in zoomed pixels, so dividing by scale gives full-image pixels, and
   * multiplying by s maps them to this view. Example: view width 200 and fullWidth 2000 give s =
   * 0.1; with scale 2, x 1000 and width 800, x is 50 and x2 is 90. The vertical axis reuses the
   * width ratio. postInvalidate allows this call off the UI thread.
   */
  @Override public void onVisibleRectChanged(float scale, int x, int y, int width, int height, int fullWidth, int fullHeight) {
    float f = getWidth();
    float s = f / fullWidth;

    this.x = x * s / scale;
    this.y = y * s / scale;
    this.x2 = this.x + width * s / scale;
    this.y2 = this.y + height * s / scale;
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    paint.setColor(Color.BLACK);
    canvas.drawRect(canvas.getClipBounds(), paint);
    paint.setColor(Color.RED);
    canvas.drawRect(x, y, x2, y2, paint);
  }
}
