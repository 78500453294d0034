/*
 * One payload class shared by many request types: callers fill only the properties their request
 * needs, and Gson leaves the rest out. Width, height, tab, return_previous_events,
 * time_profiles_copy and params have only setters, so here they are only ever sent. The other
 * properties can also be read back.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * Data of a request message (get_database, set_status, set, delete, binary, run, get, status,
 * ping). Every property is optional: fields are boxed or references, so the ones a request does
 * not set stay null and are left out of the JSON.
 */
public class Parameters extends Data {

    @SerializedName("since")
    private Date since;

    /**
     * Status changes as SetStatus entries. Only null is left out; an empty list is still sent as
     * [].
     */
    @SerializedName("status")
    private List<SetStatus> status;

    @SerializedName("title")
    private String title;

    @SerializedName("format")
    private String format;

    /**
     * Boxed so that an unset size is omitted rather than sent as 0; the same holds for height and
     * tab.
     */
    @SerializedName("width")
    private Integer width;

    @SerializedName("height")
    private Integer height;

    /**
     * Boxed as well. getPageSize turns a missing value into 0, so readers cannot tell an unset
     * page size from 0.
     */
    @SerializedName("page_size")
    private Integer pageSize;

    @SerializedName("tab")
    private Integer tab;

    @SerializedName("search")
    private String search;

    /**
     * The filter lists (categories, devices, services, event_levels) hold integers. Null leaves a
     * filter out, while an empty list is sent as [].
     */
    @SerializedName("categories")
    private List<Integer> categories;

    @SerializedName("devices")
    private List<Integer> devices;

    @SerializedName("services")
    private List<Integer> services;

    @SerializedName("event_levels")
    private List<Integer> eventLevels;

    /**
     * Boxed so that a request can send false explicitly or leave the flag out.
     */
    @SerializedName("return_previous_events")
    private Boolean returnPreviousEvents;

    @SerializedName("favorites")
    private List<Favorite> favorites;

    /**
     * Integers rather than Favorite objects, unlike favorites above. The two lists are independent
     * fields and can both be set in one request.
     */
    @SerializedName("favorites_deleted")
    private List<Integer> favoritesDeleted;

    @SerializedName("time_profiles_copy")
    private TimeProfilesCopy timeProfilesCopy;

    @SerializedName("params")
    private Params params;

    @SerializedName("widget_items")
    private List<WidgetItem> widgetItems;

    public Date getSince() {
        return since;
    }

    public void setSince(Date since) {
        this.since = since;
    }

    public List<SetStatus> getStatus() {
        return status;
    }

    public void setStatus(List<SetStatus> status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    /**
     * 0 when no page size was set.
     */
    public int getPageSize() {
        return pageSize != null ? pageSize : 0;
    }

    /**
     * Takes an int, so calling this setter always makes page_size present. Only never calling it
     * leaves the property out.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTab(Integer tab) {
        this.tab = tab;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public void setCategories(List<Integer> categories) {
        this.categories = categories;
    }

    public List<Integer> getDevices() {
        return devices;
    }

    public void setDevices(List<Integer> devices) {
        this.devices = devices;
    }

    public List<Integer> getServices() {
        return services;
    }

    public void setServices(List<Integer> services) {
        this.services = services;
    }

    public List<Integer> getEventLevels() {
        return eventLevels;
    }

    public void setEventLevels(List<Integer> eventLevels) {
        this.eventLevels = eventLevels;
    }

    public void setReturnPreviousEvents(Boolean returnPreviousEvents) {
        this.returnPreviousEvents = returnPreviousEvents;
    }

    public List<Favorite> getFavorites() {
        return favorites;
    }

    public void setFavorites(List<Favorite> favorites) {
        this.favorites = favorites;
    }

    public List<Integer> getFavoritesDeleted() {
        return favoritesDeleted;
    }

    public void setFavoritesDeleted(List<Integer> favoritesDeleted) {
        this.favoritesDeleted = favoritesDeleted;
    }

    public void setTimeProfilesCopy(TimeProfilesCopy timeProfilesCopy) {
        this.timeProfilesCopy = timeProfilesCopy;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public List<WidgetItem> getWidgetItems() {
        return widgetItems;
    }

    public void setWidgetItems(List<WidgetItem> widgetItems) {
        this.widgetItems = widgetItems;
    }
}
