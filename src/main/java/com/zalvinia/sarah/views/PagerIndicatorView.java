/*
 * Draws a row of small circles for pager position, filling the one at selectedIndex and drawing
 * the rest as outlines or solids. Sizes come from dp constants converted in init and can be
 * overridden in pixels through setters. Only setTotalCount and setSelectedIndex request a redraw.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvinia.sarah.utils.Utils;

public class PagerIndicatorView extends View {

	private int canvasSize;

	/**
	 * Size of a for single circle without margins
	 */
	private static final int CIRCLE_SIZE_DP = 5;

	/**
	 * Space between circles
	 */
	private static final int SPACING_DP = 13;

	private int totalCount = 1;
	private int selectedIndex = 0;

	private Paint paint;

	private int circleSize;

	private int spacing;

	private int selectedColor = Color.BLACK;
	private int normalColor = 0xFFAAAAAA;
	private boolean drawOutline = true;

	/**
	 * This constructor runs init without attributes, so paint, circleSize and spacing get their
	 * defaults.
	 */
	public PagerIndicatorView(Context context) {
		super(context);
		init(context, null);
	}

	public PagerIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PagerIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		circleSize = (int) Utils.dpToFloatPx(context, CIRCLE_SIZE_DP);
		spacing = (int) Utils.dpToFloatPx(context, SPACING_DP);

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
	}

	public void setCircleSize(int circleSize) {
		this.circleSize = circleSize;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}

	public void setNormalColor(int normalColor) {
		this.normalColor = normalColor;
	}

	public void setDrawOutline(boolean drawOutline) {
		this.drawOutline = drawOutline;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawMe(canvas);
	}

	/**
	 * The row is centred on totalCount * spacing. Example with width 200, spacing 26 and
	 * circleSize 10 for three circles: 200/2 - 78/2 + 5 gives left edges 66, 92 and 118, and each
	 * oval's top edge sits at height / 2.
	 */
	protected void drawMe(Canvas canvas) {
		Rect clipBounds = canvas.getClipBounds();
		canvasSize = Math.min(clipBounds.width(), clipBounds.height());
		float width = clipBounds.width();
		float height = clipBounds.height();
		float marginX = (width - canvasSize) / 2;
		float marginY = (height - canvasSize) / 2;

		// Integer arithmetic: the halving of this total and of circleSize below drops odd
		// remainders.
		int totalWidthOfCircles = totalCount * spacing;

		for (int i = 0; i < totalCount; i++) {

			float xx = width / 2 - totalWidthOfCircles / 2 + i * spacing + circleSize / 2;
			float yy = height / 2;

			// If selectedIndex is outside 0..totalCount-1, no circle is drawn filled; a totalCount
			// of 0 draws nothing.
			if (i == selectedIndex) {
				paint.setColor(selectedColor);
				paint.setStyle(Paint.Style.FILL);
			} else {
				paint.setColor(normalColor);
				paint.setStyle(drawOutline ? Paint.Style.STROKE : Paint.Style.FILL);
			}

			canvas.drawArc(new RectF(xx, yy, xx + circleSize, yy + circleSize), 0, 360, false, paint);

		}
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
		invalidate();
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		invalidate();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
