/*
 * Draws a round media control that shows progress as a red ring with a play or pause glyph in the
 * centre. Each draw stacks four layers in order: a white disc, a red pie wedge for progress, an
 * inner white disc inset by 4% that leaves only a red ring, then a black glyph. setProgress and
 * setState both redraw.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PlayPauseProgressCircleView extends View {

	private int canvasSize;

	private Paint paint;

	public enum STATE {playing, paused}

	;

	private STATE state = STATE.paused;

	private float progress;

	/**
	 * This constructor runs init without attributes.
	 */
	public PlayPauseProgressCircleView(Context context) {
		super(context);
		init(context, null);
	}

	public PlayPauseProgressCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PlayPauseProgressCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		// Makes the whole control 70% opaque.
		setAlpha(0.7f);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawMe(canvas);
	}

	protected void drawMe(Canvas canvas) {
		Rect clipBounds = canvas.getClipBounds();
		canvasSize = Math.min(clipBounds.width(), clipBounds.height());
		float width = clipBounds.width();
		float height = clipBounds.height();
		float marginX = (width - canvasSize) / 2;
		float marginY = (height - canvasSize) / 2;

		paint.setColor(Color.WHITE);
		canvas.drawArc(new RectF(marginX, marginY, canvasSize + marginX, canvasSize + marginY), 0, 360, true, paint);

		paint.setColor(Color.RED);
		// progress is a fraction of a full turn, 0.25 giving a 90 degree wedge; the sweep starts
		// at 0 degrees, the right side of the circle.
		canvas.drawArc(new RectF(marginX, marginY, canvasSize + marginX, canvasSize + marginY), 0, 360 * progress, true, paint);

		paint.setColor(Color.WHITE);
		float margin = 0.04f * canvasSize;
		canvas.drawArc(new RectF(marginX + margin, marginY + margin, canvasSize + marginX - margin, canvasSize + marginY - margin), 0, 360, true, paint);

		paint.setColor(Color.BLACK);

		float px = width / 2;
		float py = height / 2;

		// Glyph sizes scale with canvasSize. At 100 px, bars are 17 wide and 40 tall with a 4 px
		// gap, and the triangle runs from x-13 to x+23 around the centre.
		float h = canvasSize * 0.17f;
		float middleSpace = canvasSize * 0.02f;
		float quarterH = canvasSize * 0.2f;
		switch (state) {
			// Playing shows the pause bars and paused shows the play triangle, so the icon offers
			// the opposite action.
			case playing:
				canvas.drawRect(px - h - middleSpace, py - quarterH, px - middleSpace, py + quarterH, paint);
				canvas.drawRect(px + middleSpace, py - quarterH, px + h + middleSpace, py + quarterH, paint);
				break;
			case paused:
				Point a = new Point((int) (px - h + 2f * middleSpace), (int) (py - quarterH));
				Point b = new Point((int) (px - h + 2f * middleSpace), (int) (py + quarterH));
				Point c = new Point((int) (px + h + 3f * middleSpace), (int) (py));
				Path path = new Path();
				path.setFillType(Path.FillType.EVEN_ODD);
				path.moveTo(a.x, a.y);
				path.lineTo(b.x, b.y);
				path.lineTo(c.x, c.y);
				path.lineTo(a.x, a.y);
				path.close();

				canvas.drawPath(path, paint);
				break;
		}
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public void setState(STATE state) {
		this.state = state;
		invalidate();
	}

	public float getProgress() {
		return progress;
	}

	public boolean isPlaying() {
		return state == STATE.playing;
	}
}
