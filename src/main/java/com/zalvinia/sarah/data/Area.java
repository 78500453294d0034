/*
 * Holds one area entity: a title, a parent area id, a sort order, a list of action ids and a
 * default view, persisted as a row through Entity. The JSON key "resource" fills the image field,
 * which is stored in the "image" column. The action id list is stored as one serialized string
 * column. The children list and the selected flag are never written by getContentValues or read by
 * load, so they exist only in memory.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Area extends Entity {

    @SerializedName("title")
    public String title;

    @SerializedName("parent")
    private Integer parent;

    @SerializedName("sort_order")
    private Integer sortOrder;

    @SerializedName("actions")
    private List<Integer> actions;

    @SerializedName("default_view")
    private Integer defaultView;

    /**
     * resources
     */
    @SerializedName("resource")
    public Integer image;

    /**
     * Not persisted; callers fill it through setChildren, and it stays null until they do.
     */
    private List<Area> children;

    public Integer getImage() {
        return image;
    }

    public void setImage(Integer image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null parent reads as 0, and that 0 is what getContentValues stores.
     */
    public int getParent() {
        return parent != null ? parent : 0;
    }

    public int getSortOrder() {
        return sortOrder != null ? sortOrder : 0;
    }

    public List<Integer> getActions() {
        return actions;
    }

    public List<Area> getChildren() {
        return children;
    }

    public void setChildren(List<Area> children) {
        this.children = children;
    }

    public int getDefaultView() {
        return defaultView != null ? defaultView : 0;
    }

    /**
     * Plain in-memory flag; neither saved nor loaded.
     */
    public boolean selected;

    @Override
    public ContentValues getContentValues(boolean forUpdate) {
        ContentValues cv = super.getContentValues(forUpdate);
        cv.put("title", title);
        cv.put("parent", getParent());
        cv.put("sort_order", getSortOrder());
        cv.put("actions", Utils.objectToString(actions));
        cv.put("default_view", getDefaultView());
        // image is written as given, so it may be null.
        cv.put("image", image);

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
            parent = cursor.getInt(cursor.getColumnIndexOrThrow("parent"));
            sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
            // The generic type comes from the "actions" field by reflection, so that name must
            // match the field; a mismatch makes load return false.
            actions = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("actions")),
                    Area.class.getDeclaredField("actions").getGenericType());
            defaultView = cursor.getInt(cursor.getColumnIndexOrThrow("default_view"));
            image = cursor.getInt(cursor.getColumnIndexOrThrow("image"));
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
