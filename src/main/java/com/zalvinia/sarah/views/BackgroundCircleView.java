/*
 * Draws a filled circle or square with a coloured border behind a RelativeLayout's children, sized
 * from the smaller side of the canvas clip bounds. Callers pick the fill and border colours with
 * setColors and the shape with setSquare, and drawMe reads both on the next draw.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BackgroundCircleView extends RelativeLayout
{

    /**
     * Border width as a fraction of the smaller canvas side; 0.05 gives a 10 px border on a 200 px
     * canvas.
     */
    private float borderPercent = 0.05f;
    private int strokeColor;
    private int fillColor;
    private Paint paint;
    private boolean square;

    // Constructors -----------------------------------------------------------

    public BackgroundCircleView(Context context) {
        super(context);
        init(context, null);
    }

    public BackgroundCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BackgroundCircleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    // ----------------------------------------------------------------------------------------
    // View customization

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Both dimensions get the larger of the two raw measure specs, so width and height are
        // measured from one spec.
        super.onMeasure(Math.max(widthMeasureSpec, heightMeasureSpec), Math.max(widthMeasureSpec, heightMeasureSpec));
    }

    private void init(Context context, AttributeSet attrs)
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        // ViewGroups skip onDraw by default; without this the shape would never be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawn in onDraw, which runs before children are dispatched, so any child views appear
        // over the shape.
        drawMe(canvas);
        super.onDraw(canvas);
    }

    // ----------------------------------------------------------------------------------------
    // Drawings

    protected void drawMe(Canvas canvas)
    {
        Rect clipBounds = canvas.getClipBounds();

        int canvasSize = Math.min(clipBounds.width(), clipBounds.height());
        float strokeW = canvasSize * this.borderPercent;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        if(square)
        {
            canvas.drawRect(strokeW, strokeW, canvasSize - strokeW * 0.9f, canvasSize - strokeW * 0.9f, paint);
        }else
        {
            // With a 200 px side strokeW is 10: the fill circle has radius 86 and the border
            // circle radius 90, so the 10 px stroke spans radii 85 to 95 and slightly overlaps the
            // fill.
            canvas.drawCircle(canvasSize / 2, canvasSize / 2, canvasSize / 2 - 1.4f * strokeW, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeW);
        if(square)
        {
            // The border rectangle is inset by half the stroke so the stroke's outer edge lands on
            // the canvas edge, e.g. 5 to 195 on a 200 px side.
            canvas.drawRect(strokeW / 2.0f, strokeW / 2.0f, canvasSize - strokeW/2.0f, canvasSize - strokeW/2.0f, paint);
        }else
        {
            canvas.drawCircle(canvasSize / 2, canvasSize / 2 , canvasSize / 2 - strokeW, paint);
        }

    }

    public void setColors(int fillColor, int strokeColor) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    public void setSquare(boolean square)
    {
        this.square = square;
    }

}
