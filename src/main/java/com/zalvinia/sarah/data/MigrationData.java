/*
 * Carries a scheme version and a list of widget items, and offers the items as a map keyed by item
 * id, built lazily from the list.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data model DTO for a data MigrationData object.
 */
public class MigrationData {
    @SerializedName("scheme_version")
    private int schemeVersion;
    @SerializedName("widget_items")
    private List<WidgetItem> widgetItems;
    private HashMap<Integer, WidgetItem> map;

    public void setSchemeVersion(int schemeVersion) {
        this.schemeVersion = schemeVersion;
    }

    public int getSchemeVersion() {
        return schemeVersion;
    }

    public void addWidgetItem(WidgetItem item) {
        // Creating the map along with the list keeps both in step as items are added to an empty
        // object.
        if (widgetItems == null) {
            widgetItems = new ArrayList<>();
            map = new HashMap<>();
        }

        if (item != null) {
            widgetItems.add(item);
            getWidgetItems().put(item.getId(), item);
        }
    }

    public HashMap<Integer, WidgetItem> getWidgetItems() {
        // Built once from the parsed list; a later item with the same id replaces the earlier one
        // in the map, though both stay in the list.
        if (map == null) {
            map = new HashMap<Integer, WidgetItem>();

            if (widgetItems != null) {
                for (WidgetItem widgetItem : widgetItems) {
                    map.put(widgetItem.getId(), widgetItem);
                }
            }
        }

        return map;
    }
}
