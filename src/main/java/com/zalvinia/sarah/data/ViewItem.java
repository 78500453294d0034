/*
 * Places a display item on a view at x, y and z coordinates. A row is identified by its id and
 * view together, so the same item id can exist under different views. Rows sort by position_z and
 * then by id.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class ViewItem extends Entity {

    /**
     * Boxed so it stays null until setView or load assigns it; View.save assigns it before saving.
     */
    private Integer view;

	@SerializedName("display_item")
	private int displayItem;
	@SerializedName("position_x")
	private float positionX;
	@SerializedName("position_y")
	private float positionY;
	@SerializedName("position_z")
	private float positionZ;

	
	
    @Override
    public String getWhereClause() {
        // Matching on view as well keeps updates and deletes from touching an item with the same
        // id under another view.
        return "id = ? AND view = ?";
    }

    @Override
    public String[] getWhereArgs() {
        // String.valueOf on an unset view yields the text "null", so view should be set before
        // this is used.
        return new String[]{String.valueOf(id), String.valueOf(view)};
    }

    @Override
    public String getSortBy() {
        return "position_z, id";
    }

    @Override
	public ContentValues getContentValues(boolean update) {
		ContentValues cv = super.getContentValues(update);

		// Written as null when view was never set.
		cv.put("view",          view);
		cv.put("display_item",  displayItem);
		cv.put("position_x",    positionX);
		cv.put("position_y",    positionY);
		cv.put("position_z",    positionZ);
		
		return cv;
	}

    public Integer getView() {
        // Returns 0 when view is unset.
        return view != null ? view.intValue() : 0;
    }

    public void setView(int view) {
        this.view = view;
    }

    public int getDisplayItem() {
        return displayItem;
    }

    public void setPositionX(float x) {
        positionX = x;
    }

    public float getPositionX() {
        return positionX;
    }

    public void setPositionY(float y) {
        positionY = y;
    }

    public float getPositionY() {
        return positionY;
    }

    public void setPositionZ(float z) {
        positionZ = z;
    }

    public float getPositionZ() {
        return positionZ;
    }

    public void setDisplayItem(int id) {
        displayItem = id;
    }

    @Override
	public boolean load(Cursor cursor) {
        boolean ret = true;
        // Returns true only when super.load succeeds and all five columns are read.
        if (ret && super.load(cursor)) {
            try {
                // Once loaded, view is always non-null.
                view            = cursor.getInt(cursor.getColumnIndexOrThrow("view"));
                displayItem     = cursor.getInt(cursor.getColumnIndexOrThrow("display_item"));
                positionX       = cursor.getFloat(cursor.getColumnIndexOrThrow("position_x"));
                positionY       = cursor.getFloat(cursor.getColumnIndexOrThrow("position_y"));
                positionZ       = cursor.getFloat(cursor.getColumnIndexOrThrow("position_z"));
            }
            catch (Exception e) {
                ret = false;
            }
        }
        else {
            ret = false;
        }

        return ret;
	}

}
