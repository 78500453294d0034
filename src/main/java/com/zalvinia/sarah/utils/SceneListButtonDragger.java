/*
 * Reorders scene buttons in a container by dragging a square handle at each button's top-right
 * corner. shouldInterceptTouchEvent arms a drag by picking the button whose handle gets an
 * ACTION_DOWN. handleTouchEvent then records the start point on down, moves the button and shifts
 * the others on move, and lands or cancels it on up or cancel. Slots are created in display order
 * and hold fixed positions. buttonSlots and buttonsInSceneOrder map buttons onto those slots and
 * are rebuilt on landing. Slot coordinates are filled only through the Slot setters, and landing
 * reports the new sort order through the SceneActivator, so both must be set before a drag.
 */
package com.zalvinia.sarah.utils;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.views.SceneListButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneListButtonDragger {
    /**
     * When true, updateVisibleButtons shows every button, hidden ones included.
     */
    private boolean editMode;

    /**
     * A fixed layout position: index is its creation order, x/y is the point used for nearest-slot
     * distance, and left/top is the origin a button is moved to on landing; button is reassigned
     * whenever a drag lands.
     */
    public static class Slot {
        SceneListButton button;
        int index;
        int x;
        int y;
        int left;
        int top;

        public Slot(SceneListButton button, int index) {
            this.button = button;
            this.index = index;
        }

        /**
         * Euclidean distance, e.g. a slot at (0,0) and point (3,4) gives 5.
         */
        public float distanceTo(int x1, int y1) {
            float dx = x1 - this.x;
            float dy = y1 - this.y;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * A favorite's sort order takes precedence over the scene's own, so the value passed to
         * moveScene follows whichever list the button belongs to.
         */
        public int getSortOrder() {
            Favorite f = button.getFavorite();
            return f != null ? f.getSortOrder() : button.getScene().getSortOrder();
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }

    /**
     * Position i matches slots.get(i) after createSlot and after each landing.
     */
    private List<SceneListButton> buttonsInSceneOrder = new ArrayList<>();
    /**
     * Rebuilt by updateVisibleButtons and handed out directly by getButtonsVisible.
     */
    private List<SceneListButton> buttonsVisible = new ArrayList<>();
    /**
     * Scratch rectangle shared by all hit tests.
     */
    private Rect hitRect = new Rect();
    /**
     * Touch point at ACTION_DOWN, already adjusted and offset; move deltas are measured from it.
     */
    private float hookX;
    private float hookY;
    private final int touchAreaSize;
    /**
     * Subtracted from touch coordinates only when the list has sticky headers; zero otherwise.
     */
    private int offsetX;
    private int offsetY;

    private List<Slot> slots = new ArrayList<>();
    private Map<SceneListButton, Slot> buttonSlots = new HashMap<>();
    /**
     * Non-null exactly while a drag is armed or running.
     */
    private SceneListButton floatingButton;
    /**
     * Slot currently kept free for the dragged button.
     */
    private Slot floatingSlot;
    /**
     * Slot where the drag began; landing compares against it.
     */
    private Slot initialFloatingSlot;
    private SceneManager.SceneActivator sceneActivator;
    private ViewGroup container;

    public SceneListButtonDragger(ViewGroup container, boolean hasStickyHeaders) {
        this.container = container;

        Resources r = container.getResources();
        // 48dp in pixels, e.g. 96 at a display density of 2.0.
        touchAreaSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 48, r.getDisplayMetrics());

        if(hasStickyHeaders) {
            this.offsetX = r.getDimensionPixelSize(R.dimen.small_scene_buttons_padding);
            this.offsetY = r.getDimensionPixelSize(R.dimen.sticky_list_item_header_height);
        }
    }

    public boolean isDragging() {
        return floatingButton != null;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        return handleTouchEvent(event, 0, 0);
    }

    /**
     * adjustX/adjustY map event coordinates into the container; returns false only when no drag is
     * armed, otherwise consumes every event.
     */
    public boolean handleTouchEvent(MotionEvent event, int adjustX, int adjustY) {
        if(floatingButton == null) {
            return false;
        }

        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();

        switch(action) {
            case MotionEvent.ACTION_CANCEL:
                cancelFloatingButton();
                return true;

            case MotionEvent.ACTION_UP:
                x += adjustX;
                y += adjustY;
                landFloatingButton(x - offsetX, y - offsetY);
                return true;

            case MotionEvent.ACTION_DOWN:
                // Putting the dragged button last in drawing order keeps it above its neighbours
                // while it moves.
                floatingButton.bringToFront();
                floatingButton.getParent().requestLayout();

                floatingSlot = buttonSlots.get(floatingButton);
                initialFloatingSlot = floatingSlot;
                // Stored with the same adjustments as later move points, so the first move delta
                // starts at zero.
                hookX = x + adjustX - offsetX;
                hookY = y + adjustY - offsetY;
                return true;

            case MotionEvent.ACTION_MOVE:
                x += adjustX;
                y += adjustY;
                checkFloatingViewPosition(x - offsetX, y - offsetY);
                return true;
        }
        return true;
    }

    public Slot getSlot(SceneListButton child) {
        return buttonSlots.get(child);
    }

    /**
     * Index equals the list position, which landing and the shift loop rely on, so slots must be
     * created in display order.
     */
    public void createSlot(SceneListButton child) {
        Slot slot = new Slot(child, buttonsInSceneOrder.size());
        buttonsInSceneOrder.add(child);
        buttonSlots.put(child, slot);
        slots.add(slot);
    }

    /**
     * Leaves floatingButton and editMode untouched.
     */
    public void clear() {
        buttonsInSceneOrder.clear();
        buttonsVisible.clear();
        buttonSlots.clear();
        slots.clear();
    }

    public void setSceneActivator(SceneManager.SceneActivator sceneActivator) {
        this.sceneActivator = sceneActivator;
    }

    public void setAllButtonsAvailableforDeletion(boolean available) {
        editMode = available;
        for(SceneListButton button : buttonsInSceneOrder) {
            button.setAvailableForDeletion(available);
        }
        updateVisibleButtons();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public List<SceneListButton> getButtonsVisible() {
        return buttonsVisible;
    }

    public boolean hasFloatingButton() {
        return floatingButton != null;
    }

    /**
     * Walks children top-most first; a press in a handle arms the drag, a press on a child's
     * settings, delete or toggle view is left to that child, anything else is intercepted. Every
     * child is cast, so the container must hold only SceneListButtons.
     */
    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int x = (int)ev.getX();
        int y = (int)ev.getY();

        int numChildren = container.getChildCount();
        for(int child = numChildren - 1; child > -1; --child) {
            SceneListButton item = (SceneListButton)container.getChildAt(child);
            item.getHitRect(hitRect);
            // drag handle is the square touch area in the top right corner of the button
            hitRect.set(hitRect.right - touchAreaSize, hitRect.top, hitRect.right, hitRect.top + touchAreaSize);
            // A non-DOWN event inside a handle falls through to the next child without checking
            // sub-views.
            if(hitRect.contains(x, y)) {
                if(action == MotionEvent.ACTION_DOWN) {
                    floatingButton = item;
                    return true;
                }
            } else {
                if(childViewContains(item.findViewById(R.id.settings), x, y)) {
                    return false;
                }
                if(childViewContains(item.findViewById(R.id.deleteIcon), x, y)) {
                    return false;
                }
                if(childViewContains(item.findViewById(R.id.toggle_button), x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean childViewContains(View v, int x, int y) {
        if(v != null) {
            v.getHitRect(hitRect);
            // Converts the sub-view's rect from its parent's coordinates into the container's,
            // matching the event point.
            container.offsetDescendantRectToMyCoords((View) v.getParent(), hitRect);
            if(hitRect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    private void landFloatingButton(int x, int y) {
        if(floatingButton == null) {
            return;
        }

        // Dropped on its starting slot: buttons just animate back.
        if(initialFloatingSlot == floatingSlot) {
            cancelFloatingButton();
            return;
        }
        // Reads the sort order from the target slot's current button before the slots are
        // reassigned.
        sceneActivator.moveScene(floatingButton.getScene(), floatingSlot.getSortOrder());

        // Moves the dragged button from its start index to the target, e.g. start 0 and target 2
        // turns [A,B,C,D] into [B,C,A,D].
        buttonsInSceneOrder.add(floatingSlot.index, buttonsInSceneOrder.remove(initialFloatingSlot.index));
        buttonSlots.clear();
        for(int i = 0; i < slots.size(); ++i) {
            Slot slot = slots.get(i);
            SceneListButton button = buttonsInSceneOrder.get(i);
            slot.button = button;

            // The button keeps its on-screen spot through a translation equal to the jump, which
            // then animates to zero over 100ms.
            button.setTranslationX(button.getX() - slot.left);
            button.setTranslationY(button.getY() - slot.top);
            button.animate().translationX(0).translationY(0).setDuration(100).start();

            // Shifts the layout so the button's left/top equal the slot's.
            button.offsetLeftAndRight(slot.left - button.getLeft());
            button.offsetTopAndBottom(slot.top - button.getTop());

            buttonSlots.put(button, slot);
        }
        floatingButton = null;
        updateVisibleButtons();
    }

    public void updateVisibleButtons() {
        buttonsVisible.clear();
        for(SceneListButton button : buttonsInSceneOrder) {
            if(editMode) {
                button.setVisibility(View.VISIBLE);
                buttonsVisible.add(button);
            } else {
                // Outside edit mode, hidden buttons are GONE and left out of buttonsVisible.
                button.setVisibility(button.isHidden() ? View.GONE : View.VISIBLE);
                if(!button.isHidden()) {
                    buttonsVisible.add(button);
                }
            }
        }
    }

    private void cancelFloatingButton() {
        if(floatingButton == null) {
            return;
        }
        // Every button, the floating one included, slides back to its layout position.
        for(Slot slot : slots) {
            slot.button.animate().translationX(0).translationY(0).setDuration(100).start();
        }
        floatingButton = null;
    }

    /**
     * Returns false in every case; handleTouchEvent ignores the result.
     */
    private boolean checkFloatingViewPosition(int x, int y) {
        if(floatingButton == null) {
            return false;
        }

        float dx = x - hookX;
        float dy = y - hookY;
        floatingButton.setTranslationX(dx);
        floatingButton.setTranslationY(dy);

        // Where the dragged button now sits: start slot point plus drag delta.
        int viewX = Math.round(initialFloatingSlot.x + dx);
        int viewY = Math.round(initialFloatingSlot.y + dy);

        Slot nearestSlot = findNearestSlot(viewX, viewY);
        if(nearestSlot != floatingSlot) {
            // shift all other buttons so that the nearest slot stays free for the floating button
            int targetIndex = 0;
            for(Slot slot : slots) {
                if(targetIndex == nearestSlot.index) {
                    ++targetIndex;
                }
                if(slot.button != floatingButton) {
                    Slot targetSlot = slots.get(targetIndex);
                    // Wraps to zero after the last slot.
                    targetIndex = ++targetIndex % slots.size();

                    // Translation is relative to the button's own slot, so it is an absolute
                    // target, not a step from its current offset.
                    dx = targetSlot.x - slot.x;
                    dy = targetSlot.y - slot.y;
                    slot.button.animate()
                            .translationX(dx)
                            .translationY(dy)
                            .setDuration(100)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                }
            }
            floatingSlot = nearestSlot;
        }
        return false;
    }

    /**
     * Returns null with no slots; on ties the earlier slot wins because the comparison is strict.
     */
    private Slot findNearestSlot(int x, int y) {
        Slot nearest = null;
        float nearestDistance = 0;
        for(Slot slot : slots) {
            float dist = slot.distanceTo(x, y);
            if(nearest == null || dist < nearestDistance) {
                nearest = slot;
                nearestDistance = dist;
            }
        }
        return nearest;
    }
}
