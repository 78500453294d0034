/*
 * Draws a colored circle with a translucent ring above a followed control. The circle fades in
 * when shown, then grows toward the canvas's smaller side while fading out. show places the circle
 * from the followed view's on-screen rectangle and starts the fade-in, startGrowing runs the
 * expansion, and drawMe paints only while enabled. The visible flag stops show from restarting the
 * fade while a circle is already up, and startGrowing clears it so the next show places the circle
 * again. startGrowing reads canvasSize, which is recorded only by an enabled draw, so it needs a
 * prior draw to get a nonzero target.
 */
package com.zalvinia.sarah.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalvinia.sarah.utils.Utils;

public class GrowingCircleView extends View
{
	private static final long CIRCLE_GROW_DURATION = 500;
	private static final long CIRCLE_FADE_IN_DURATION = 300;
	private static final long CIRCLE_SIZE_DP = 40;
	private static final float OUTER_CIRCLE_SIZE_MULTIPLIER = 2;
	private static final int OUTER_CIRCLE_COLOR = 0x44000000;
	private static final float MIN_DISTANCE_FROM_TOP_TO_CIRCLE_IN_CIRCLE_UNITS = 1.25f;
	private static final float DISTANCE_FROM_CONTROL_TO_CIRCLE_IN_CIRCLE_UNITS = 4;

	private Paint paint;
	private float circleSize;
	private View viewToFollow;
	private float circleX, circleY;
	private float currentSize;
	private float maxSize;
	private boolean enabled;
	private int colorOfCircle;
	private int canvasSize;
	private boolean visible;


	public GrowingCircleView(Context context)
	{
		super(context);
	}


	public GrowingCircleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}


	public GrowingCircleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs){
		circleSize = Utils.dpToFloatPx(context, CIRCLE_SIZE_DP);

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		invalidate();
	}


	@Override protected void onDraw(Canvas canvas)
	{
        drawMe(canvas);
	}


	protected void drawMe(Canvas canvas){
		if(enabled) {
			Rect bounds = canvas.getClipBounds();
			// Recorded here because startGrowing has no canvas of its own; a 1080 by 1920 clip
			// gives 1080.
			canvasSize = Math.min(bounds.width(), bounds.height());

			// draw the focus ring here
			paint.setColor(OUTER_CIRCLE_COLOR);
			// The ring is drawn first, at twice the radius, so the solid circle painted next
			// covers its middle.
			canvas.drawCircle(circleX, circleY, currentSize * OUTER_CIRCLE_SIZE_MULTIPLIER, paint);

			paint.setColor(colorOfCircle);
			canvas.drawCircle(circleX, circleY, currentSize, paint);
		}
	}


	public void setViewToFollow(View view)
	{
		this.viewToFollow = view;
	}

	@Override
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	public void setColor(int color){
		this.colorOfCircle = color;
		show();
		invalidate();
	}

	public synchronized void show(){
        if(!visible && enabled) {
            Rect r = new Rect();
            viewToFollow.getGlobalVisibleRect(r);

            float x = r.centerX();
            // A centre x of 0 returns without setting visible, so a later show or setColor call
            // tries again.
            if (x == 0) {
                return;
            }
            float y = r.centerY();

            circleX = x;
            // The circle sits four circle sizes above the control's centre but never closer to the
            // top than 1.25 sizes. With a 40 px size, y = 300 gives 140, while y = 100 gives
            // max(-60, 50) = 50.
            circleY = Math.max(y - circleSize * DISTANCE_FROM_CONTROL_TO_CIRCLE_IN_CIRCLE_UNITS, circleSize * MIN_DISTANCE_FROM_TOP_TO_CIRCLE_IN_CIRCLE_UNITS);
            currentSize = circleSize;

            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(CIRCLE_FADE_IN_DURATION);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) valueAnimator.getAnimatedValue();
                    setAlpha(val);
                    invalidate();
                }
            });
            valueAnimator.start();

            visible = true;
        }
	}

	public void startGrowing(){
        visible = false;
		maxSize = canvasSize;
		final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
		valueAnimator.setDuration(CIRCLE_GROW_DURATION);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override public void onAnimationUpdate(ValueAnimator animation)
			{
				float val = (float) valueAnimator.getAnimatedValue();
				// The radius runs linearly from circleSize to maxSize as alpha drops from 1 to 0.
				// With sizes 40 and 400, val 0.5 gives radius 220 at alpha 0.5.
				currentSize = circleSize + (maxSize - circleSize) * val;
				setAlpha(1 - val);
				invalidate();
			}
		});
		valueAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override public void onAnimationStart(Animator animation)
			{

			}


			@Override public void onAnimationEnd(Animator animation)
			{
				// Restores the base radius once the view has faded to full transparency.
				currentSize = circleSize;
			}


			@Override public void onAnimationCancel(Animator animation)
			{

			}


			@Override public void onAnimationRepeat(Animator animation)
			{

			}
		});
		valueAnimator.start();
	}
}
