/*
 * Links a favorite entry to either an action or a device by id, with a title and sort order, and
 * stores it in the database ordered by sort_order. getFavorite resolves the linked entity through
 * Utils.data(), checking the action before the device, and getType classifies the result as
 * automation, scene, device or unknown. Update values carry only non-null fields, so a partial
 * favorite changes just the columns it sets.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

/**
 * Data model DTO for a Favorite object.
 */
public class Favorite extends Entity {
    /**
     * Type codes returned by getType; 0 means the linked entity could not be resolved.
     */
    public static final int FAVORITE_TYPE_UNKNOWN = 0;
    public static final int FAVORITE_TYPE_AUTOMATION = 1;
    public static final int FAVORITE_TYPE_SCENE = 2;
    public static final int FAVORITE_TYPE_DEVICE = 3;

    // region LOCAL VARIABLES

    @SerializedName("title")
    private String title;
    @SerializedName("sort_order")
    private Integer sortOrder;
    @SerializedName("action")
    private Integer action;
    @SerializedName("device")
    private Integer device;

    // endregion LOCAL VARIABLES

    // region GETTERS & SETTERS

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSortOrder() {
        return sortOrder != null ? sortOrder : 0;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean hasSortOrder() {
        return sortOrder != null;
    }

    public int getActionId() {
        // Requires an action id to have been set, since the Integer is unboxed directly.
        return action;
    }

    public void setActionId(int actionId) {
        this.action = actionId;
    }

    public int getDeviceId() {
        return device;
    }

    public void setDeviceId(int deviceId) {
        this.device = deviceId;
    }

    // endregion GETTERS & SETTERS

    public Entity getFavorite() {
        // A zero id counts as unset, matching the 0 that load stores for a NULL column; when both
        // ids are set the action wins.
        if (action != null && action != 0) {
            return Utils.data().getAction(action);
        } else if (device != null && device != 0) {
            return Utils.data().getDevice(device);
        }

        return null;
    }

    public int getType() {
        Entity entity = getFavorite();

        if (entity != null) {
            if (entity instanceof Action) {
                // Any action type other than automation is reported as a scene: an
                // ACTION_TYPE_AUTOMATION action gives 1, every other type gives 2.
                return ((Action) entity).getType() == Action.ACTION_TYPE_AUTOMATION ? FAVORITE_TYPE_AUTOMATION : FAVORITE_TYPE_SCENE;
            } else if (entity instanceof Device) {
                return FAVORITE_TYPE_DEVICE;
            }
        }

        return FAVORITE_TYPE_UNKNOWN;
    }

    // region DATABASE OPERATIONS

    @Override
    public ContentValues getContentValues(boolean forUpdate) {
        ContentValues cv = super.getContentValues(forUpdate);

        // Update values skip null fields so existing columns keep their values; insert values
        // include every column, with nulls written as NULL.
        if (forUpdate) {
            if (title != null) cv.put("title", title);
            if (sortOrder != null) cv.put("sort_order", sortOrder);
            if (action != null) cv.put("action", action);
            if (device != null) cv.put("device", device);
        } else {
            cv.put("title", title);
            cv.put("sort_order", sortOrder);
            cv.put("action", action);
            cv.put("device", device);
        }

        return cv;
    }

    @Override
    public String getSortBy() {
        return "sort_order";
    }

    @Override
    public boolean load(Cursor cursor) {
        if (!super.load(cursor)) {
            return false;
        }

        try {
            title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            // getInt reads a NULL column as 0, so a favorite with no device loads device 0, which
            // getFavorite treats as unset.
            sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
            action = cursor.getInt(cursor.getColumnIndexOrThrow("action"));
            device = cursor.getInt(cursor.getColumnIndexOrThrow("device"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // endregion DATABASE OPERATIONS
}
