/*
 * Keeps an in-memory cache of every record type read from the local database and rebuilds each
 * cache lazily after it is cleared. Each list getter checks its field; while it is null, the
 * getter acquires the database, walks the cursor returned by a fresh instance's loadAll, loads
 * each row into a new object and fills a list plus one or more lookup maps, then releases the
 * database and stores the results. Single-item getters call the matching list getter while their
 * map is null, so callers may use them in any order. Derived state (the area tree and its root,
 * the home device, the per-area device index, the error flag and the widget item order) is built
 * from these loads and cleared with them. The invalidate methods null the fields so the next
 * getter reloads, and invalidate(Updates) clears only the caches whose data an update batch
 * touched.
 */
package com.zalvinia.sarah.data;

import android.database.Cursor;

import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Each cache is a list in cursor order plus one or more maps filled in the same pass, so the list
 * and its maps always come from the same load and are cleared together.
 */
public class DataAdapter {

    // flag indicating if the demo mode should be shown
    private boolean demoMode = false;

    // list of database related variables
    private List<Action> actions;
    /**
     * Keyed by getId; if two rows share an id, the later row replaces the earlier one in the map
     * while both stay in the list.
     */
    private HashMap<Integer, Action> actionsById;
    private List<ActionComponentDefinition> actionComponentDefinitions;
    private HashMap<Integer, ActionComponentDefinition> actionComponentDefinitionsById;
    private List<Category> categories;
    private HashMap<Integer, Category> categoriesById;
    private List<Area> areas;
    private HashMap<Integer, Area> areasById;
    private List<Device> devices;
    private HashMap<Integer, Device> devicesById;
    private List<DeviceCollection> deviceCollections;
    private HashMap<Integer, DeviceCollection> deviceCollectionsById;
    private List<DeviceAttribute> deviceAttributes;
    private HashMap<Integer, DeviceAttribute> deviceAttributesById;
    /**
     * Keyed by getKey; with duplicate keys the last row read wins, and a null key is stored as an
     * ordinary HashMap entry.
     */
    private HashMap<String, DeviceAttribute> deviceAttributesByKey;
    private List<Resource> resources;
    private HashMap<Integer, Resource> resourcesById;
    /**
     * Groups resources by getType, each group keeping cursor order; types with no rows have no
     * entry.
     */
    private HashMap<String, List<Resource>> resourcesByType;
    private List<Service> services;
    private HashMap<Integer, Service> servicesById;
    private HashMap<String, Service> servicesByKey;
    private List<Favorite> favorites;
    private HashMap<Integer, Favorite> favoritesById;
    private List<View> views;
    private HashMap<Integer, View> viewsById;
    private List<ViewDisplayItem> viewDisplayItems;
    private HashMap<Integer, ViewDisplayItem> viewDisplayItemsById;
    private List<Widget> widgets;
    private HashMap<Integer, Widget> widgetsById;
    private List<WidgetItem> widgetItems;
    private HashMap<Integer, WidgetItem> widgetItemsById;

    // other variable
    private HashMap<Integer, List<Device>> devicesByArea;
    /**
     * Boxed so that null can mean "not computed yet"; errorDevicesExist fills it and
     * invalidateDevices resets it to null.
     */
    private Boolean errorDevicesFlag;
    private User user;

    // direct lookups
    private Device home;
    /**
     * First area without a positive parent id, set as a side effect of getAreas and cleared by
     * invalidateAreas.
     */
    private Area root;

    /**
     * The flag is only stored and returned here; none of the loaders in this class read it.
     */
    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    /**
     * Returns the same list instance on every call until invalidateActions runs; on a database
     * with no rows it returns an empty list, never null.
     */
    public List<Action> getActions() {

        if (actions == null) {
            List<Action> tmpResult = new ArrayList<Action>();
            HashMap<Integer, Action> tmpMap = new HashMap<Integer, Action>();
            Database.acquire();
            Cursor cursor = new Action().loadAll();
            while (cursor.moveToNext()) {
                Action tmpObj = new Action();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();
            // The fields are assigned only after the cursor is fully read and closed, so until
            // then getters still see null and would trigger a load.
            actions = tmpResult;
            actionsById = tmpMap;
        }

        return actions;
    }

    /**
     * Returns null for an unknown id; an empty table gives an empty map, so later calls do not
     * query again.
     */
    public Action getAction(int id) {

        if (actionsById == null) {
            getActions();
        }

        return actionsById.get(id);
    }

    /**
     * Follows the same load-once pattern as getActions, keyed by getId.
     */
    public List<ActionComponentDefinition> getActionComponentDefinitions() {

        if (actionComponentDefinitions == null) {
            List<ActionComponentDefinition> tmpResult = new ArrayList<ActionComponentDefinition>();
            HashMap<Integer, ActionComponentDefinition> tmpMap = new HashMap<Integer, ActionComponentDefinition>();
            Database.acquire();
            Cursor cursor = new ActionComponentDefinition().loadAll();
            while (cursor.moveToNext()) {
                ActionComponentDefinition tmpObj = new ActionComponentDefinition();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();
            actionComponentDefinitions = tmpResult;
            actionComponentDefinitionsById = tmpMap;
        }

        return actionComponentDefinitions;
    }

    /**
     * Returns null when no definition has this id.
     */
    public ActionComponentDefinition getActionComponentDefinition(int id) {

        if (actionComponentDefinitionsById == null) {
            getActionComponentDefinitions();
        }

        return actionComponentDefinitionsById.get(id);
    }

    /**
     * Categories load with the same pattern: one cursor pass fills the list and the id map.
     */
    public List<Category> getCategories() {

        if (categories == null) {
            List<Category> tmpResult = new ArrayList<Category>();
            HashMap<Integer, Category> tmpMap = new HashMap<Integer, Category>();
            Database.acquire();
            Cursor cursor = new Category().loadAll();
            while (cursor.moveToNext()) {
                Category tmpObj = new Category();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();
            categories = tmpResult;
            categoriesById = tmpMap;
        }

        return categories;
    }

    /**
     * Returns null for an unknown id.
     */
    public Category getCategory(int id) {

        if (categoriesById == null) {
            getCategories();
        }

        return categoriesById.get(id);
    }

    /**
     * Besides loading, links every area to its parent so the areas form a tree; the tree is
     * rebuilt on fresh Area objects each time, so children lists never collect entries from an
     * earlier load.
     */
    public List<Area> getAreas() {

        if (areas == null) {
            List<Area> tmpList = new ArrayList<Area>();
            List<Area> tmpResult = new ArrayList<Area>();
            HashMap<Integer, Area> tmpMap = new HashMap<Integer, Area>();
            Database.acquire();
            Cursor cursor = new Area().loadAll();
            while (cursor.moveToNext()) {
                Area tmpObj = new Area();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();

            // Cleared before the pass so a root from a previous load cannot survive when the new
            // rows contain none.
            root = null;

            // determine the tree structure
            for (Area child : tmpResult) {
                // A positive parent id marks a child; zero or a negative value marks a root
                // candidate. Example: areas 1 (parent 0), 2 (parent 1), 3 (parent 1), 4 (parent 0)
                // give root 1 with children [2, 3], while area 4 is neither root nor child.
                int parentId = child.getParent();
                if (parentId > 0) {
                    Area parent = tmpMap.get(parentId);
                    // A parent id that matches no loaded area leaves the child out of the tree,
                    // though it stays in the list and the id map.
                    if (parent != null) {
                        List<Area> children = parent.getChildren();
                        // Children lists are created on first use, so an area without children
                        // keeps whatever getChildren returned before, possibly null.
                        if (children == null) {
                            children = new ArrayList<Area>();
                            parent.setChildren(children);
                        }
                        children.add(child);
                    }
                } else if (root == null) {
                    root = child;
                }
            }

            areas = tmpResult;
            areasById = tmpMap;
        }

        return areas;
    }

    /**
     * When no root area exists, the call to getAreas returns the cached list without reloading, so
     * this keeps returning null until the areas are invalidated.
     */
    public Area getRoot() {

        if (root == null) {
            getAreas();
        }

        return root;
    }

    /**
     * Returns the root's direct children, which may be null if the root has none, and null when
     * there is no root at all.
     */
    public List<Area> getFloors() {

        if (root == null) {
            getAreas();
        }

        return root != null ? root.getChildren() : null;
    }

    /**
     * Returns null for an unknown id; loading here also builds the tree and root.
     */
    public Area getArea(int id) {

        if (areasById == null) {
            getAreas();
        }

        return areasById.get(id);
    }

    /**
     * Loads devices only when the database reports it is initialized; otherwise it returns the
     * cached value, which may be null.
     */
    public Device getHome() {

        // If no device of the home type exists, home stays null, so each call goes through
        // getDevices, which returns its cached list without a new query.
        if (home == null && Database.isInitialized()) {
            getDevices();
        }

        return home;
    }

    /**
     * Also sets home as a side effect of the same pass over the cursor.
     */
    public List<Device> getDevices() {

        if (devices == null) {
            List<Device> tmpResult = new ArrayList<Device>();
            HashMap<Integer, Device> tmpMap = new HashMap<Integer, Device>();
            Database.acquire();
            Cursor cursor = new Device().loadAll();
            while (cursor.moveToNext()) {
                Device tmpObj = new Device();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
                // If several devices have this type, the last one read becomes home.
                if ("core_home".equals(tmpObj.getType())) {
                    home = tmpObj;
                }
            }
            cursor.close();
            Database.release();
            devices = tmpResult;
            devicesById = tmpMap;
        }

        return devices;
    }

    /**
     * Returns null for an unknown id.
     */
    public Device getDevice(int id) {

        if (devicesById == null) {
            getDevices();
        }

        return devicesById.get(id);
    }

    /**
     * Returns the devices whose own area id list contains this area's id, or null if none do;
     * devices of child areas are not included.
     */
    public List<Device> getDevices(Area area) {

        // A null area returns null before any loading happens.
        if (area == null) {
            return null;
        }

        if (devices == null) {
            getDevices();
        }

        if (areas == null) {
            getAreas();
        }

        // The index is built once from all devices and reused until invalidateDevices or
        // invalidateActions clears it. Example: device A with areas [2, 5] and device B with [5]
        // give 2 → [A] and 5 → [A, B].
        if (devicesByArea == null) {
            devicesByArea = new HashMap<Integer, List<Device>>();
            for (Device tmpDevice : devices) {
                List<Integer> tmpAreas = tmpDevice.getAreas();
                // Devices with a null area list are skipped and appear under no area.
                if (tmpAreas != null) {
                    for (int tmpAreaId : tmpAreas) {
                        List<Device> tmpDevices = devicesByArea.get(tmpAreaId);
                        if (tmpDevices == null) {
                            tmpDevices = new ArrayList<Device>();
                            devicesByArea.put(tmpAreaId, tmpDevices);
                        }
                        tmpDevices.add(tmpDevice);
                    }
                }
            }
        }

        return devicesByArea.get(area.getId());
    }

    /**
     * Caches whether any device reports inactive; with no devices the answer is false.
     */
    public boolean errorDevicesExist() {

        if (errorDevicesFlag == null) {
            if (devices == null) {
                getDevices();
            }

            errorDevicesFlag = false;
            // Stops at the first inactive device, since one is enough to set the flag.
            for (Device tmpDevice : devices) {
                if (!tmpDevice.isActive()) {
                    errorDevicesFlag = true;
                    break;
                }
            }
        }

        return errorDevicesFlag;
    }

    /**
     * Collections load with the same pattern, keyed by id only.
     */
    public List<DeviceCollection> getDeviceCollections() {

        if (deviceCollections == null) {
            List<DeviceCollection> tmpResult = new ArrayList<DeviceCollection>();
            HashMap<Integer, DeviceCollection> tmpMap = new HashMap<Integer, DeviceCollection>();
            HashMap<Integer, List<DeviceCollection>> tmpMapRecursively = new HashMap<Integer, List<DeviceCollection>>();
            Database.acquire();
            Cursor cursor = new DeviceCollection().loadAll();
            while (cursor.moveToNext()) {
                DeviceCollection tmpObj = new DeviceCollection();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();
            deviceCollections = tmpResult;
            deviceCollectionsById = tmpMap;
        }

        return deviceCollections;
    }

    /**
     * Returns null for an unknown id.
     */
    public DeviceCollection getDeviceCollection(int id) {

        if (deviceCollectionsById == null) {
            getDeviceCollections();
        }

        return deviceCollectionsById.get(id);
    }

    /**
     * One pass fills the list, the id map and the key map.
     */
    public List<DeviceAttribute> getDeviceAttributes() {

        if (deviceAttributes == null) {
            List<DeviceAttribute> tmpResult = new ArrayList<DeviceAttribute>();
            HashMap<Integer, DeviceAttribute> tmpMap = new HashMap<Integer, DeviceAttribute>();
            HashMap<String, DeviceAttribute> tmpMapByKey = new HashMap<String, DeviceAttribute>();
            Database.acquire();
            Cursor cursor = new DeviceAttribute().loadAll();
            while (cursor.moveToNext()) {
                DeviceAttribute tmpObj = new DeviceAttribute();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
                tmpMapByKey.put(tmpObj.getKey(), tmpObj);
            }
            cursor.close();
            Database.release();
            deviceAttributes = tmpResult;
            deviceAttributesById = tmpMap;
            deviceAttributesByKey = tmpMapByKey;
        }

        return deviceAttributes;
    }

    /**
     * Returns null for an unknown id.
     */
    public DeviceAttribute getDeviceAttribute(int id) {

        if (deviceAttributesById == null) {
            getDeviceAttributes();
        }

        return deviceAttributesById.get(id);
    }

    /**
     * Some incoming keys are first translated to an alternative key; if that lookup finds nothing,
     * the key is looked up as given. Example: "core.climate.co2" tries
     * "core.climate.carbondioxide" first and falls back to "core.climate.co2".
     */
    public DeviceAttribute getDeviceAttribute(String key) {

        if (deviceAttributesByKey == null) {
            getDeviceAttributes();
        }

        DeviceAttribute tmpAttribute = null;
        // The key must not be null, because a switch on a null String throws NullPointerException.
        switch (key) {
            case "core.climate.temperature_target":
                tmpAttribute = deviceAttributesByKey.get("core.climate.temperature.target");
                break;
            case "core.climate.temperature_indoor":
                tmpAttribute = deviceAttributesByKey.get("core.climate.temperature.indoor");
                break;
            case "core.climate.co2":
                tmpAttribute = deviceAttributesByKey.get("core.climate.carbondioxide");
                break;
            case "core.security.door_status":
                tmpAttribute = deviceAttributesByKey.get("core.security.door.status");
                break;
        }

        // Also covers every key that matches no case, since tmpAttribute is still null then.
        if (tmpAttribute == null) {
            tmpAttribute = deviceAttributesByKey.get(key);
        }

        return tmpAttribute;
    }

    /**
     * One pass fills the list, the id map and the per-type groups.
     */
    public List<Resource> getResources() {

        if (resources == null) {
            List<Resource> tmpResult = new ArrayList<Resource>();
            HashMap<Integer, Resource> tmpMap = new HashMap<Integer, Resource>();
            HashMap<String, List<Resource>> tmpMapByType = new HashMap<String, List<Resource>>();
            Database.acquire();
            Cursor cursor = new Resource().loadAll();
            while (cursor.moveToNext()) {
                Resource tmpObj = new Resource();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
                List<Resource> tmpResourcesByType = tmpMapByType.get(tmpObj.getType());
                if (tmpResourcesByType == null) {
                    tmpResourcesByType = new ArrayList<Resource>();
                    tmpMapByType.put(tmpObj.getType(), tmpResourcesByType);
                }
                tmpResourcesByType.add(tmpObj);
            }
            cursor.close();
            Database.release();
            resources = tmpResult;
            resourcesById = tmpMap;
            resourcesByType = tmpMapByType;
        }

        return resources;
    }

    /**
     * Returns null for an unknown id.
     */
    public Resource getResource(int id) {

        if (resourcesById == null) {
            getResources();
        }

        return resourcesById.get(id);
    }

    /**
     * Returns null when no resource has this type, not an empty list.
     */
    public List<Resource> getResources(String type) {

        if (resourcesByType == null) {
            getResources();
        }

        return resourcesByType.get(type);
    }

    /**
     * Scans resources of type "collection" and returns the first one whose child id list contains
     * the given id, or null when none does or no collection exists.
     */
    public Resource getParentResource(int resourceId) {

        Resource result = null;
        List<Resource> tmpParentResources = getResources("collection");
        if (tmpParentResources != null) {
            for (Resource tmpParentResource : tmpParentResources) {
                List<Integer> tmpChildResources = tmpParentResource.getResources();
                if (tmpChildResources != null) {
                    // The int argument is boxed to Integer, so contains compares by value against
                    // the stored ids.
                    if (tmpChildResources.contains(resourceId)) {
                        result = tmpParentResource;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * One pass fills the list, the id map and the key map; with duplicate keys the last service
     * read wins in the key map.
     */
    public List<Service> getServices() {

        if (services == null) {
            List<Service> tmpResult = new ArrayList<Service>();
            HashMap<Integer, Service> tmpMap = new HashMap<Integer, Service>();
            HashMap<String, Service> tmpMapByKey = new HashMap<String, Service>();
            Database.acquire();
            Cursor cursor = new Service().loadAll();
            while (cursor.moveToNext()) {
                Service tmpObj = new Service();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
                tmpMapByKey.put(tmpObj.getKey(), tmpObj);
            }
            cursor.close();
            Database.release();
            services = tmpResult;
            servicesById = tmpMap;
            servicesByKey = tmpMapByKey;
        }

        return services;
    }

    /**
     * Returns null for an unknown id.
     */
    public Service getService(int id) {

        if (servicesById == null) {
            getServices();
        }

        return servicesById.get(id);
    }

    /**
     * Returns null for an unknown key.
     */
    public Service getService(String key) {

        if (servicesByKey == null) {
            getServices();
        }

        return servicesByKey.get(key);
    }

    /**
     * Only the first row is read; further rows are ignored.
     */
    public User getUser() {

        if (user == null) {
            Database.acquire();
            Cursor cursor = new User().loadAll();
            // With no rows the field stays null, so every later call queries the database again.
            if (cursor.moveToNext()) {
                user = new User();
                user.load(cursor);
            }
            cursor.close();
            Database.release();
        }

        return user;
    }

    /**
     * Favorites load with the same pattern, keyed by id.
     */
    public List<Favorite> getFavorites() {

        if (favorites == null) {
            List<Favorite> tmpResult = new ArrayList<Favorite>();
            HashMap<Integer, Favorite> tmpMap = new HashMap<Integer, Favorite>();
            Database.acquire();
            Cursor cursor = new Favorite().loadAll();
            while (cursor.moveToNext()) {
                Favorite tmpObj = new Favorite();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();
            favorites = tmpResult;
            favoritesById = tmpMap;
        }

        return favorites;
    }

    /**
     * Returns null for an unknown id.
     */
    public Favorite getFavorite(int id) {

        if (favoritesById == null) {
            getFavorites();
        }

        return favoritesById.get(id);
    }

    /**
     * Views load with the same pattern, keyed by id.
     */
    public List<View> getViews() {

        if (views == null) {
            List<View> tmpResult = new ArrayList<View>();
            HashMap<Integer, View> tmpMap = new HashMap<Integer, View>();
            Database.acquire();
            Cursor cursor = new View().loadAll();
            while (cursor.moveToNext()) {
                View tmpObj = new View();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();
            views = tmpResult;
            viewsById = tmpMap;
        }

        return views;
    }

    /**
     * Returns null for an unknown id.
     */
    public View getView(int id) {

        if (viewsById == null) {
            getViews();
        }

        return viewsById.get(id);
    }

    /**
     * Display items load with the same pattern, keyed by id.
     */
    public List<ViewDisplayItem> getViewDisplayItems() {

        if (viewDisplayItems == null) {
            List<ViewDisplayItem> tmpResult = new ArrayList<ViewDisplayItem>();
            HashMap<Integer, ViewDisplayItem> tmpMap = new HashMap<Integer, ViewDisplayItem>();
            Database.acquire();
            Cursor cursor = new ViewDisplayItem().loadAll();
            while (cursor.moveToNext()) {
                ViewDisplayItem tmpObj = new ViewDisplayItem();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();
            viewDisplayItems = tmpResult;
            viewDisplayItemsById = tmpMap;
        }

        return viewDisplayItems;
    }

    /**
     * Returns null for an unknown id.
     */
    public ViewDisplayItem getViewDisplayItem(int id) {

        if (viewDisplayItemsById == null) {
            getViewDisplayItems();
        }

        return viewDisplayItemsById.get(id);
    }

    /**
     * Widgets load with the same pattern, keyed by id.
     */
    public List<Widget> getWidgets() {

        if (widgets == null) {
            List<Widget> tmpResult = new ArrayList<Widget>();
            HashMap<Integer, Widget> tmpMap = new HashMap<Integer, Widget>();
            Database.acquire();
            Cursor cursor = new Widget().loadAll();
            while (cursor.moveToNext()) {
                Widget tmpObj = new Widget();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();
            widgets = tmpResult;
            widgetsById = tmpMap;
        }

        return widgets;
    }

    /**
     * Returns null for an unknown id.
     */
    public Widget getWidget(int id) {

        if (widgetsById == null) {
            getWidgets();
        }

        return widgetsById.get(id);
    }

    /**
     * Loads widget items and then reorders the list so the item showing activity simulation status
     * comes first; the id map is not affected by the reordering.
     */
    public List<WidgetItem> getWidgetItems() {

        if (widgetItems == null) {
            List<WidgetItem> tmpResult = new ArrayList<WidgetItem>();
            HashMap<Integer, WidgetItem> tmpMap = new HashMap<Integer, WidgetItem>();
            Database.acquire();
            Cursor cursor = new WidgetItem().loadAll();
            while (cursor.moveToNext()) {
                WidgetItem tmpObj = new WidgetItem();
                tmpObj.load(cursor);
                tmpResult.add(tmpObj);
                tmpMap.put(tmpObj.getId(), tmpObj);
            }
            cursor.close();
            Database.release();

            // always show activity simulation on first position
            WidgetItem activitySimulationWidgetItem = null;
            // Runs after the database has been released, so this call may start its own load of
            // widgets. The local name hides the field of the same name.
            List<Widget> widgets = getWidgets();
            if (widgets != null) {
                mainloop:
                for (WidgetItem widgetItem : tmpResult) {
                    // Items whose widget id matches no widget are skipped and keep their position.
                    Widget widget = getWidget(widgetItem.getWidgetId());
                    if (widget != null) {
                        if ("activitysimulation_status".equals(widget.getType())) {
                            activitySimulationWidgetItem = widgetItem;
                            // Only the first matching item in cursor order is moved.
                            break mainloop;
                        }
                    }
                }
            }
            // Example: items [A, B, C] where C's widget has the activity simulation type become
            // [C, A, B]; with no match the cursor order is kept.
            if(activitySimulationWidgetItem != null) {
                tmpResult.remove(activitySimulationWidgetItem);
                tmpResult.add(0, activitySimulationWidgetItem);
            }

            widgetItems = tmpResult;
            widgetItemsById = tmpMap;
        }

        return widgetItems;
    }

    public WidgetItem getWidgetItem(int id) {

        if (widgetItemsById == null) {
            getWidgetItems();
        }

        return widgetItemsById.get(id);
    }

    /**
     * Clears every cache, so each getter reloads from the database on its next call.
     */
    public void invalidate() {

        // invalidate entries
        invalidateActions();
        invalidateActionComponentDefinitions();
        invalidateAreas();
        invalidateCategories();
        invalidateDevices();
        invalidateDeviceAttributes();
        invalidateDeviceCollections();
        invalidateResources();
        invalidateServices();
        invalidateUser();
        invalidateFavorites();
        invalidateViews();
        invalidateViewDisplayItems();
        invalidateWidgets();
        invalidateWidgetItems();
    }

    /**
     * Clears a cache only when the update batch has a non-empty changed or deleted list for that
     * type; a null batch changes nothing.
     */
    public void invalidate(Updates updates) {

        if (updates != null) {

            // invalidate entries
            if ((updates.getActions() != null && updates.getActions().size() > 0) || (updates.getActionsDeleted() != null && updates.getActionsDeleted().size() > 0)) {
                invalidateActions();
            }
            if ((updates.getActionComponentDefinitions() != null && updates.getActionComponentDefinitions().size() > 0) || (updates.getActionComponentDefinitionsDeleted() != null && updates.getActionComponentDefinitionsDeleted().size() > 0)) {
                invalidateActionComponentDefinitions();
            }
            if ((updates.getAreas() != null && updates.getAreas().size() > 0) || (updates.getAreasDeleted() != null && updates.getAreasDeleted().size() > 0)) {
                invalidateAreas();
            }
            if ((updates.getCategories() != null && updates.getCategories().size() > 0) || (updates.getCategoriesDeleted() != null && updates.getCategoriesDeleted().size() > 0)) {
                invalidateCategories();
            }
            // Device changes clear both the device caches and the service caches.
            if ((updates.getDevices() != null && updates.getDevices().size() > 0) || (updates.getDevicesDeleted() != null && updates.getDevicesDeleted().size() > 0)) {
                invalidateDevices();
                invalidateServices();
            }
            if ((updates.getDeviceAttributes() != null && updates.getDeviceAttributes().size() > 0 || (updates.getDeviceAttributesDeleted() != null && updates.getDeviceAttributesDeleted().size() > 0))) {
                invalidateDeviceAttributes();
            }
            if ((updates.getDeviceCollections() != null && updates.getDeviceCollections().size() > 0) || (updates.getDeviceCollectionsDeleted() != null && updates.getDeviceCollectionsDeleted().size() > 0)) {
                invalidateDeviceCollections();
            }
            if ((updates.getResources() != null && updates.getResources().size() > 0) || (updates.getResourcesDeleted() != null && updates.getResourcesDeleted().size() > 0)) {
                invalidateResources();
            }
            if ((updates.getServices() != null && updates.getServices().size() > 0) || (updates.getServicesDeleted() != null && updates.getServicesDeleted().size() > 0)) {
                invalidateServices();
            }
            // Any user object in the batch clears the cached user, even if it carries no changes.
            if (updates.getUser() != null) {
                invalidateUser();
            }
            // Favorites are read from the user part of the batch, so changes there without a user
            // object clear nothing.
            if ((updates.getUser() != null && updates.getUser().getFavorites() != null && updates.getUser().getFavorites().size() > 0) || (updates.getUser() != null && updates.getUser().getFavoritesDeleted() != null && updates.getUser().getFavoritesDeleted().size() > 0)) {
                invalidateFavorites();
            }
            // Only changed widget items are checked here; there is no deleted list for them in
            // this condition.
            if (updates.getUser() != null && updates.getUser().getWidgetItems() != null && updates.getUser().getWidgetItems().size() > 0) {
                invalidateWidgetItems();
            }
            if ((updates.getViews() != null && updates.getViews().size() > 0) || (updates.getViewsDeleted() != null && updates.getViewsDeleted().size() > 0)) {
                invalidateViews();
            }
            if ((updates.getViewDisplayItems() != null && updates.getViewDisplayItems().size() > 0) || (updates.getViewDisplayItemsDeleted() != null && updates.getViewDisplayItemsDeleted().size() > 0)) {
                invalidateViewDisplayItems();
            }
            // Widget items are cleared too, because their order in getWidgetItems depends on each
            // widget's type.
            if ((updates.getWidgets() != null && updates.getWidgets().size() > 0) || (updates.getWidgetsDeleted() != null && updates.getWidgetsDeleted().size() > 0)) {
                invalidateWidgets();
                invalidateWidgetItems();
            }

            // update backend version
            if (updates.getStatus() != null) {
                Settings.getInstance().setBackendVersion(updates.getStatus().getVersion());
            }
        }
    }

    /**
     * Also clears the per-area device index, so it is rebuilt on the next getDevices(Area) call.
     */
    public void invalidateActions() {

        actions = null;
        actionsById = null;
        devicesByArea = null;
    }

    public void invalidateActionComponentDefinitions() {

        actionComponentDefinitions = null;
        actionComponentDefinitionsById = null;
    }

    /**
     * Clearing root makes getRoot and getFloors rebuild the tree from fresh rows.
     */
    public void invalidateAreas() {

        areas = null;
        areasById = null;
        root = null;
    }

    public void invalidateCategories() {

        categories = null;
        categoriesById = null;
    }

    /**
     * Clears the derived device state as well (error flag, area index and home), so each is
     * recomputed from the newly loaded devices.
     */
    public void invalidateDevices() {

        devices = null;
        errorDevicesFlag = null;
        devicesById = null;
        devicesByArea = null;
        home = null;
    }

    /**
     * All three attribute structures are cleared together so the id and key maps never outlive the
     * list.
     */
    public void invalidateDeviceAttributes() {

        deviceAttributes = null;
        deviceAttributesById = null;
        deviceAttributesByKey = null;
    }

    public void invalidateDeviceCollections() {

        deviceCollections = null;
        deviceCollectionsById = null;
    }

    /**
     * The per-type groups are cleared along with the list, so getParentResource also sees fresh
     * data.
     */
    public void invalidateResources() {

        resources = null;
        resourcesById = null;
        resourcesByType = null;
    }

    public void invalidateServices() {

        services = null;
        servicesById = null;
        servicesByKey = null;
    }

    /**
     * The next getUser call reads the first user row again.
     */
    public void invalidateUser() {

        user = null;
    }

    public void invalidateFavorites() {

        favorites = null;
        favoritesById = null;
    }

    public void invalidateViews() {

        views = null;
        viewsById = null;
    }

    public void invalidateViewDisplayItems() {

        viewDisplayItems = null;
        viewDisplayItemsById = null;
    }

    public void invalidateWidgets() {

        widgets = null;
        widgetsById = null;
    }

    /**
     * Cleared together so the reordered list and the id map always come from the same load.
     */
    public void invalidateWidgetItems() {

        widgetItems = null;
        widgetItemsById = null;
    }

    /**
     * Returns true when at least one action component definition has the command type; loads the
     * definitions if needed, and an empty table gives false.
     */
    public boolean hasCommandDefinitions() {

        boolean result = false;
        if (getActionComponentDefinitions() != null) {
            for (ActionComponentDefinition acd :  getActionComponentDefinitions()) {
                if (acd.getType() == ActionComponentDefinition.TYPE_COMMAND) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
