/*
 * Holds one tile of a widget, mapped by Gson: an attribute id and image id, a sort order, colors
 * and a subtitle. Widget keeps its tiles as a list stored in one text column, and this class has
 * getters only.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class WidgetTile {

    @SerializedName("attribute")
    private int     attribute;
    @SerializedName("image")
    private int     image;
    @SerializedName("sort_order")
    private int     sortOrder;
    @SerializedName("background_color")
    private String  backgroundColor;
    @SerializedName("color")
    private String  color;
    @SerializedName("subtitle")
    private String  subtitle;

    public int getAttribute() {
        return attribute;
    }

    public int getImage() {
        return image;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getColor() {
        return color;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
