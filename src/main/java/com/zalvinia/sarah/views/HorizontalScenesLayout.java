/*
 * A horizontal row of scene buttons for favorites, whose order, positions and editing are tracked
 * by a SceneListButtonDragger. Each button is registered with the dragger as a slot before it is
 * added as a child, and clear empties both together. In edit mode, interception follows the
 * dragger's decision, and touches reach the dragger in coordinates shifted into the enclosing
 * sticky-header list; outside edit mode the normal LinearLayout behaviour applies. Once a scene
 * activator is set, onLayout places the dragger's visible, non-floating buttons left to right and
 * records each slot's corner and centre.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.SceneListButtonDragger;
import com.zalvinia.sarah.utils.SceneManager;
import com.zalvinia.sarah.utils.UI;

public class HorizontalScenesLayout extends LinearLayout implements SceneListButton.DeletionListener {
	/**
	 * Set through setSceneActivator and passed to each button created or reused here. It also
	 * handles deletions, and its presence switches onLayout to the custom placement.
	 */
	private SceneManager.SceneActivator sceneActivator;
	private SceneListButtonDragger buttonDragger = new SceneListButtonDragger(this, true);

	public static int SCENES_TAG = 1;
	public static int AUTOMATIONS_TAG = 2;
	public static int SCENES_ALT_TAG = 3;

	public HorizontalScenesLayout(Context context) {
		super(context);
	}

	public HorizontalScenesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalScenesLayout(Context context, AttributeSet attrs,
								  int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSceneActivator(SceneManager.SceneActivator sceneActivator) {
		this.sceneActivator = sceneActivator;
		buttonDragger.setSceneActivator(sceneActivator);
	}

	public void setAllButtonsAvailableForDeletion(boolean avail) {
		buttonDragger.setAllButtonsAvailableforDeletion(avail);
	}

	public boolean hasFloatingButton() {
		return buttonDragger.hasFloatingButton();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!buttonDragger.isEditMode()) {
			return false;
		}

		return buttonDragger.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!buttonDragger.isEditMode()) {
			return super.onTouchEvent(ev);
		}

		// The offsets stay 0 when no DynamicStickyListHeadersListView ancestor exists.
		int offsetX = 0, offsetY = 0;

		ViewParent p = getParent();
		while (p != null) {
			if (p instanceof DynamicStickyListHeadersListView) {
				DynamicStickyListHeadersListView listView = (DynamicStickyListHeadersListView) p;
				int[] listCoords = new int[2];
				int[] buttonCoords = new int[2];
				listView.getLocationOnScreen(listCoords);
				getLocationOnScreen(buttonCoords);

				// This is the row's offset from the list's top-left on screen, minus a header
				// height (half the tablet header height outside portrait). For example, a row at
				// (300, 500) under a list at (0, 200) gives (300, 300) before the header is
				// subtracted.
				offsetX = buttonCoords[0] - listCoords[0];
				offsetY = buttonCoords[1] - listCoords[1];
				offsetY -= UI.isPortrait(getContext()) ? getResources().getDimensionPixelOffset(R.dimen.rooms_list_header_height) : (getResources().getDimensionPixelOffset(R.dimen.favorites_tablet_header_height)/2);
				break;
			}

			p = p.getParent();
		}

		android.widget.HorizontalScrollView scrollView = findHorizontalScrollView();
		// Without a HorizontalScrollView ancestor the dragger never sees the event. Otherwise it
		// receives the negated offsets plus the scroll view's vertical scroll, and returns true
		// when it consumed the event.
		if (scrollView != null && buttonDragger.handleTouchEvent(ev, -offsetX, scrollView.getScrollY() - offsetY)) {
			return true;
		}


		return super.onTouchEvent(ev);
	}

	private android.widget.HorizontalScrollView findHorizontalScrollView() {
		ViewParent p = getParent();
		while (p != null) {
			if (p instanceof android.widget.HorizontalScrollView) {
				return (android.widget.HorizontalScrollView) p;
			}

			p = p.getParent();
		}
		return null;
	}

	public void createButtonForFavorite(Favorite favorite, SceneListButton.MODE mode) {
		SceneListButton sceneButton = SceneListButton.createForFavorite(favorite, mode, sceneActivator, getContext());
		sceneButton.setDeletionListener(this);
		buttonDragger.createSlot(sceneButton);
		addView(sceneButton);
	}

	public void reuseButtonForFavorite(Favorite favorite, SceneListButton.MODE mode , SceneListButton sceneButton) {
		sceneButton = SceneListButton.reuseForFavorite(sceneButton, favorite, mode, sceneActivator, getContext());
		sceneButton.setDeletionListener(this);
		buttonDragger.createSlot(sceneButton);
		// A View can have only one parent and addView throws if it already has one, so a reused
		// button is detached from its old container first.
		if (sceneButton.getParent() != null) {
			SarahLog.d(getClass().getName(), "SceneListButton has parent: " + sceneButton.getParent() + "!!!");
			((ViewGroup)sceneButton.getParent()).removeView(sceneButton);
		}
		addView(sceneButton);
	}

	public void clear() {
		buttonDragger.clear();
		removeAllViews();
	}

	public void updateVisibleButtons() {
		buttonDragger.updateVisibleButtons();
	}

	@Override
	public void onDelete(SceneListButton button) {
		// Deletion goes through the activator; this method does not remove the button from the row
		// itself.
		sceneActivator.deleteScene(button.getScene());
	}

	@Override
	public void onCollapse(SceneListButton button) {
		/* Nothing to do */
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (sceneActivator != null) {
			int left = getPaddingLeft();
			int top = getPaddingTop();

			// Iterates the dragger's visible list rather than the child order, so that list
			// decides the left-to-right order.
			for (SceneListButton child : buttonDragger.getButtonsVisible()) {
				// Floating buttons are skipped and do not advance left, so the rest close up.
				// Widths 100 and 120 with left padding 10 give bounds 10 to 110 and 110 to 230,
				// with slot centres at x 60 and 170.
				if ( ! child.isFloating()) {
					int w = child.getMeasuredWidth();
					int h = child.getMeasuredHeight();

					SceneListButtonDragger.Slot slot = buttonDragger.getSlot(child);
					slot.setLeft(left);
					slot.setTop(top);
					slot.setX(left + w / 2);
					slot.setY(top + h / 2);

					child.layout(left, top, left + w, top + h);
					left += w;
				}
			}
		} else {
			// Without an activator the children get plain LinearLayout placement, and no slots are
			// updated.
			super.onLayout(changed, l, t, r, b);
		}
	}
}
