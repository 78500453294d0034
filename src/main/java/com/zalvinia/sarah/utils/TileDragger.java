/*
 * Lets the user reorder tiles in a container by dragging each tile by a handle in its top-right
 * corner. shouldInterceptTouchEvent picks the floating tile when a down event lands in a handle.
 * handleTouchEvent then records a hook point on down, moves the tile and animates the others
 * toward their new slots on move, and on up either commits the new order or, on cancel or no
 * change, animates everything back. Tiles are registered in order with createSlot, and the tiles
 * list, slots list and tileSlots map must stay the same length and in step.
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
import com.zalvinia.sarah.views.Tile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TileDragger {

	private ViewGroup tilesContainer;
	
	private List<Tile> tiles = new ArrayList<>();
	
	private Rect hitRect = new Rect();
	/**
	 * Side of the square drag handle in pixels: 48dp scaled by display density, e.g. 144 px at
	 * density 3.
	 */
	private final int touchAreaSize;

	private List<Slot> slots = new ArrayList<>();
	/**
	 * Maps each tile to the slot it currently occupies; rebuilt after every committed drop so
	 * lookups follow the new order.
	 */
	private Map<Tile, Slot> tileSlots = new HashMap<>();
	/**
	 * Subtracted from touch coordinates in handleTouchEvent; nonzero only inside a sticky list,
	 * where they come from the padding and header-height dimensions.
	 */
	private int offsetX;
	private int offsetY;
	private Tile floatingTile;
	/**
	 * Touch point at ACTION_DOWN in the same shifted content coordinates; every move is measured
	 * as a delta from here.
	 */
	private float hookX;
	private float hookY;
	/**
	 * Slot the dragged tile currently hovers over, compared with initialFloatingSlot where the
	 * drag began; equal slots at release mean no reorder.
	 */
	private Slot floatingSlot;
	private  Slot initialFloatingSlot;
	private boolean editMode;
	private Tile.TileActivator tileActivator;

	public TileDragger(ViewGroup tilesContainer, boolean isInsideStickyList){
		this.tilesContainer = tilesContainer;

		Resources res = tilesContainer.getResources();
		this.touchAreaSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 48, res.getDisplayMetrics());

		if (isInsideStickyList) {
			offsetX = res.getDimensionPixelSize(R.dimen.small_scene_buttons_padding);
			offsetY = res.getDimensionPixelSize(R.dimen.sticky_list_item_header_height);
		}
	}

	public boolean isDragging(){
		return floatingTile != null;
	}

	public boolean handleTouchEvent(MotionEvent ev){
		return handleTouchEvent(ev, 0, 0);
	}

	public boolean handleTouchEvent(MotionEvent ev, int scrollX, int scrollY) {
		// With no tile chosen by shouldInterceptTouchEvent the event is not consumed.
		if (floatingTile == null) return false;

		int action = ev.getAction();
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (action){
			case MotionEvent.ACTION_DOWN:
				floatingTile.bringToFront();
				// bringToFront reorders the children, so a layout pass is requested to draw the
				// dragged tile above the rest.
				floatingTile.getParent().requestLayout();
				floatingSlot = tileSlots.get(floatingTile);
				initialFloatingSlot = floatingSlot;
				// Scroll offsets are added so the hook and later positions are in content
				// coordinates rather than screen ones.
				hookX = x + scrollX - offsetX;
				hookY = y + scrollY - offsetY;
				break;
			case MotionEvent.ACTION_UP:
				x += scrollX;
				y += scrollY;
				landFloatingTile(x - offsetX, y - offsetY);
				break;
			case MotionEvent.ACTION_MOVE:
				x += scrollX;
				y += scrollY;
				checkFloatingViewPosition(x - offsetX, y - offsetY);
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelFloatingTile();
				break;
		}

		return true;
	}

	public Slot getSlot(Tile child) {
		return tileSlots.get(child);
	}

	/**
	 * A slot's index is the tile's position in tiles at registration, so tiles must be registered
	 * in display order, after clear when rebuilding.
	 */
	public void createSlot(Tile tile){
		int index = tiles.size();
		tiles.add(tile);
		Slot slot = new Slot(tile, index);
		tileSlots.put(tile, slot);
		slots.add(slot);
	}

	public void clear(){
		tiles.clear();
		tileSlots.clear();
		slots.clear();
	}

	public void setTileActivator(Tile.TileActivator l) {
		this.tileActivator = l;
	}

	public void setAllTilesAvailableForDeletion(boolean avail) {
		editMode = avail;
		for (Tile t : tiles) {
			t.setAvailableForDeletion(avail);
		}
	}
	
	public boolean isEditMode(){
		return editMode;
	}

	public boolean hasFloatingTile() {
		return floatingTile != null;
	}

	public List<Tile> getTilesVisible() {
		return tiles;
	}

	public boolean shouldInterceptTouchEvent(MotionEvent event){
		int action = event.getAction();

		int x = (int) event.getX();
		int y = (int) event.getY();

		// Walks children from last to first, so the topmost drawn tile wins where handles overlap;
		// every child is cast to Tile.
		for (int i = tilesContainer.getChildCount() - 1; i > -1; i--) {
			Tile item = (Tile) tilesContainer.getChildAt(i);
			item.getHitRect(hitRect);
			// drag handle area in the top right corner of the tile
			hitRect.set(hitRect.right - touchAreaSize, hitRect.top, hitRect.right, hitRect.top + touchAreaSize);

			// A down in a handle selects the floating tile; any other action in a handle keeps
			// scanning.
			if (hitRect.contains(x, y)) {
				if (action == MotionEvent.ACTION_DOWN) {
					floatingTile = item;
					return true;
				}
			} else {
				View deleteIcon = item.findViewById(R.id.deleteIcon);
				boolean intercept = childViewContains(deleteIcon, x, y);

				// A touch on a tile's delete icon is left to the child so deletion still works;
				// every other touch is intercepted.
				if (intercept) {
					return false;
				}
			}
		}

		return true;
	}

	private boolean childViewContains(View view, int x, int y){
		if (view != null) {
			view.getHitRect(hitRect);
			// getHitRect gives parent coordinates, so the rect is mapped into the container's
			// coordinates before testing the touch.
			tilesContainer.offsetDescendantRectToMyCoords((View) view.getParent(), hitRect);
			if (hitRect.contains(x, y)) return true;
		}
		return false;
	}

	private void landFloatingTile(int x, int y){
		if (floatingTile != null) {
			// Dropping back on the starting slot only resets translations and never notifies the
			// activator.
			if (initialFloatingSlot == floatingSlot){
				cancelFloatingTile();
				return;
			}

			tileActivator.moveTile(floatingTile, floatingSlot.getSortOrder());

			// Moves the tile within the list, e.g. from index 1 to 3 turns A,B,C,D into A,C,D,B,
			// so list position again matches slot index.
			tiles.add(floatingSlot.index, tiles.remove(initialFloatingSlot.index));

			tileSlots.clear();

			for (int i=0; i < slots.size(); i++){
				Slot slot = slots.get(i);
				Tile tile = tiles.get(i);

				slot.tile = tile;

				// Each tile is moved to its slot's layout position but given a translation equal
				// to its old visual offset, then animated to zero, so it glides instead of
				// jumping.
				tile.setTranslationX(tile.getX() - slot.left);
				tile.setTranslationY(tile.getY() - slot.top);
				tile.animate().translationX(0).translationY(0).setDuration(100).start();

				tile.offsetLeftAndRight(slot.left - tile.getLeft());
				tile.offsetTopAndBottom(slot.top - tile.getTop());

				tileSlots.put(tile, slot);
			}

			floatingTile = null;
		}
	}

	private void cancelFloatingTile(){
		if (floatingTile != null) {
			Tile tile;
			for (Slot i : slots) {
				tile = i.tile;
				tile.animate().translationX(0).translationY(0).setDuration(100).start();
			}

			floatingTile = null;
		}
	}

	private boolean checkFloatingViewPosition(int x, int y) {
		if (floatingTile == null) return false;

		// The tile follows the finger by translation; its virtual position is the starting slot's
		// point plus the drag delta.
		float deltaX = x - hookX;
		float deltaY = y - hookY;
		floatingTile.setTranslationX(deltaX);
		floatingTile.setTranslationY(deltaY);

		int midX = Math.round(initialFloatingSlot.x + deltaX);
		int midY = Math.round(initialFloatingSlot.y + deltaY);

		Slot nearestSlot = findNearestSlot(midX, midY);
		if (nearestSlot != floatingSlot) {
			// Walks slots in order, pairing each non-floating tile with a target index i that
			// skips nearestSlot.index and wraps by modulo; each such tile is animated by the
			// offset from its slot's point to the target slot's point, leaving the nearest slot
			// visually free.
			int i=0;
			for (Slot slot : slots){
				if (i == nearestSlot.index) {
					i++;
				}

				if (slot.tile != floatingTile) {
					Slot sourceSlot = slots.get(i);
					i = (i+1) % slots.size();

					float dx = sourceSlot.x - slot.x;
					float dy = sourceSlot.y - slot.y;

					slot.tile.animate().translationX(dx).translationY(dy).setDuration(100)
							.setInterpolator(new AccelerateDecelerateInterpolator()).start();
				}
			}

			floatingSlot = nearestSlot;
		}

		return false;
	}

	/**
	 * Linear scan for the smallest Euclidean distance; ties keep the earlier slot, and an empty
	 * slots list returns null.
	 */
	private Slot findNearestSlot(int midX, int midY) {
		Slot nearest = null;
		float nearestDistance = 0;
		for (Slot slot : slots){
			float distance = slot.distanceTo(midX, midY);
			if (nearest == null || distance < nearestDistance){
				nearest = slot;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/**
	 * left and top are the slot's layout position and x, y the point used for distance, all set
	 * through the setters; tile is whichever tile occupies the slot and is reassigned on drop.
	 */
	public static class Slot {
		int left;
		int top;
		int x, y;
		int index;
		Tile tile;

		public Slot(Tile tile, int index) {
			this.tile = tile;
			this.index = index;
		}

		public float distanceTo(int midX, int midY){
			float dx = midX - this.x;
			float dy = midY - this.y;
			return (float) Math.sqrt(dx * dx + dy * dy);
		}

		/**
		 * Taken from the tile currently in the slot, so on drop the moved tile is given the order
		 * of the tile that held its target slot.
		 */
		public int getSortOrder() {
			return tile.getSortOrder();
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
}
