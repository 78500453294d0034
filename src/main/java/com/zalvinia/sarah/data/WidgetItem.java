/*
 * Holds a dashboard entry for a widget: its title, sort order and visibility. The fields are boxed
 * so that values missing from the JSON stay null. The getters turn null into 0 or false, and the
 * has* methods tell whether a value was set. status is kept only in memory; getContentValues does
 * not write it and load does not read it.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WidgetItem extends Entity {

    @SerializedName("widget_id")
    private Integer         widgetId;
    @SerializedName("title")
    private String          title;
    @SerializedName("sort_order")
    private Integer         sortOrder;
    @SerializedName("is_visible")
    private Boolean         isVisible;
    @SerializedName("status")
    private List<AttributeValue> status;


    public String getTitle() {
        return title;
    }

    /**
     * Returns 0 when no sort order was given.
     */
    public int getSortOrder() {
        return sortOrder != null ? sortOrder.intValue() : 0;
    }

    public void setSortOrder(int order) {
        sortOrder = order;
    }

    /**
     * Tells an unset sort order apart from an explicit 0, which getSortOrder alone cannot do.
     */
    public boolean hasSortOrder() {
        return sortOrder != null;
    }

    public int getWidgetId() {
        return widgetId != null ? widgetId.intValue() : 0;
    }

    public boolean isVisible() {
        // An unset flag counts as hidden.
        return isVisible != null ? isVisible.booleanValue() : false;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean hasVisible() {
        return isVisible != null;
    }

    public void setStatus(List<AttributeValue> status) { this.status = status; }

    @Override
    public ContentValues getContentValues(boolean update) {
        ContentValues cv = super.getContentValues(update);
        // The getters turn nulls into 0 and false. After a save and load, hasSortOrder and
        // hasVisible therefore both return true.
        cv.put("title",         getTitle());
        cv.put("sort_order",    getSortOrder());
        cv.put("widget_id",     getWidgetId());
        cv.put("is_visible",    isVisible());
        return cv;
    }

    @Override
    public String getSortBy() {
        return "sort_order";
    }

    @Override
    public boolean load(Cursor cursor) {
        boolean ret = true;
        if (ret && super.load(cursor)) {
            try {
                title       = cursor.getString (cursor.getColumnIndexOrThrow("title"));
                sortOrder   = cursor.getInt    (cursor.getColumnIndexOrThrow("sort_order"));
                widgetId    = cursor.getInt    (cursor.getColumnIndexOrThrow("widget_id"));
                // Any non-zero stored value reads back as visible.
                isVisible   = cursor.getInt    (cursor.getColumnIndexOrThrow("is_visible")) != 0;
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
