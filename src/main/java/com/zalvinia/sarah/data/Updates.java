/*
 * Collects one batch of backend changes: for each entity type a list of new or changed objects and
 * a list of deleted ids, plus a status and the current user. save writes the entities of each
 * non-null list and the user, and stops at the first save that fails; after that it deletes each
 * listed id through a reused empty instance of its type. Two definition lists each have an
 * alternate JSON key, and their getters choose between the pair. Only save is supported; load and
 * delete throw.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Updates extends AbstractEntity
{
    /**
     * Exposed only by getStatus; save neither writes nor reads it.
     */
    @SerializedName("status")
    private BackendStatus status;
    @SerializedName("actions")
    private List<Action> actions;
    @SerializedName("actions_deleted")
    private List<Integer> actionsDeleted;
    @SerializedName("areas")
    private List<Area> areas;
    @SerializedName("areas_deleted")
    private List<Integer> areasDeleted;
    @SerializedName("categories")
    private List<Category> categories;
    @SerializedName("categories_deleted")
    private List<Integer> categoriesDeleted;
    @SerializedName("devices")
    private List<Device> devices;
    @SerializedName("devices_deleted")
    private List<Integer> devicesDeleted;
    @SerializedName("device_collections")
    private List<DeviceCollection> deviceCollections;
    @SerializedName("device_collections_deleted")
    private List<Integer> deviceCollectionsDeleted;
    @SerializedName("device_attributes")
    private List<DeviceAttribute> deviceAttributes;
    @SerializedName("device_attributes_deleted")
    private List<Integer> deviceAttributesDeleted;
    @SerializedName("action_component_definitions")
    private List<ActionComponentDefinition> actionComponentDefinitions;
    // used when action_component_definitions is missing or empty
    @SerializedName("action_condition_definitions")
    private List<ActionComponentDefinition> actionConditionDefinitions;
    @SerializedName("action_component_definitions_deleted")
    private List<Integer> actionComponentDefinitionsDeleted;
    // used when action_component_definitions_deleted is missing or empty
    @SerializedName("action_condition_definitions_deleted")
    private List<Integer> actionConditionDefinitionsDeleted;
    @SerializedName("resources")
    private List<Resource> resources;
    @SerializedName("resources_deleted")
    private List<Integer> resourcesDeleted;
    @SerializedName("services")
    private List<Service> services;
    @SerializedName("services_deleted")
    private List<Integer> servicesDeleted;
    /**
     * Saved as one entity in save, and also the source of the deleted favorite ids.
     */
    @SerializedName("user")
    private User user;
    @SerializedName("views")
    private List<View> views;
    @SerializedName("views_deleted")
    private List<Integer> viewsDeleted;
    @SerializedName("view_display_items")
    private List<ViewDisplayItem> viewDisplayItems;
    @SerializedName("view_display_items_deleted")
    private List<Integer> viewDisplayItemsDeleted;
    @SerializedName("widgets")
    private List<Widget> widgets;
    @SerializedName("widgets_deleted")
    private List<Integer> widgetsDeleted;


    public List<Action> getActions()
    {
        return actions;
    }

    /**
     * Setters exist only for actions, deleted actions, areas, devices, resources, user, views and
     * display items; the other lists are filled only by Gson.
     */
    public void setActions(List<Action> actions)
    {
        this.actions = actions;
    }

    public List<Integer> getActionsDeleted()
    {
        return actionsDeleted;
    }

    public void setActionsDeleted(List<Integer> actionsDeleted)
    {
        this.actionsDeleted = actionsDeleted;
    }

    public List<ActionComponentDefinition> getActionComponentDefinitions()
    {
        // An empty primary list counts as absent: if action_component_definitions is [] and
        // action_condition_definitions holds two items, those two are returned; if both are null,
        // null comes back and save skips that step.
        return actionComponentDefinitions != null && actionComponentDefinitions.size() > 0 ? actionComponentDefinitions : actionConditionDefinitions;
    }

    public List<Integer> getActionComponentDefinitionsDeleted()
    {
        // Same choice for deleted ids; an empty primary list with a null alternate yields null,
        // not the empty list.
        return actionComponentDefinitionsDeleted != null && actionComponentDefinitionsDeleted.size() > 0 ? actionComponentDefinitionsDeleted : actionConditionDefinitionsDeleted;
    }

    public List<Area> getAreas()
    {
        return areas;
    }

    public void setAreas(List<Area> areas)
    {
        this.areas = areas;
    }

    public List<Integer> getAreasDeleted()
    {
        return areasDeleted;
    }

    public List<Category> getCategories()
    {
        return categories;
    }

    public List<Integer> getCategoriesDeleted()
    {
        return categoriesDeleted;
    }

    public List<Device> getDevices()
    {
        return devices;
    }

    public void setDevices(List<Device> devices)
    {
        this.devices = devices;
    }

    public List<Integer> getDevicesDeleted()
    {
        return devicesDeleted;
    }

    public List<DeviceCollection> getDeviceCollections()
    {
        return deviceCollections;
    }

    public List<Integer> getDeviceCollectionsDeleted()
    {
        return deviceCollectionsDeleted;
    }

    public List<DeviceAttribute> getDeviceAttributes()
    {
        return deviceAttributes;
    }

    public List<Integer> getDeviceAttributesDeleted()
    {
        return deviceAttributesDeleted;
    }

    public List<Resource> getResources()
    {
        return resources;
    }

    public void setResources(List<Resource> resources)
    {
        this.resources = resources;
    }

    public List<Integer> getResourcesDeleted()
    {
        return resourcesDeleted;
    }

    public List<Service> getServices()
    {
        return services;
    }

    public List<Integer> getServicesDeleted()
    {
        return servicesDeleted;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public List<com.zalvinia.sarah.data.View> getViews()
    {
        return views;
    }

    public void setViews(List<com.zalvinia.sarah.data.View> views)
    {
        this.views = views;
    }

    public List<Integer> getViewsDeleted()
    {
        return viewsDeleted;
    }

    public List<ViewDisplayItem> getViewDisplayItems()
    {
        return viewDisplayItems;
    }

    public void setViewDisplayItems(List<ViewDisplayItem> viewDisplayItems)
    {
        this.viewDisplayItems = viewDisplayItems;
    }

    public List<Integer> getViewDisplayItemsDeleted()
    {
        return viewDisplayItemsDeleted;
    }

    public List<Widget> getWidgets()
    {
        return widgets;
    }

    public List<Integer> getWidgetsDeleted()
    {
        return widgetsDeleted;
    }

    public BackendStatus getStatus()
    {
        return status;
    }

    /**
     * Any call throws UnsupportedOperationException, which is unchecked, so callers never get a
     * false return from here.
     */
    @Override
    public boolean load()
    {
        //Not supported
        throw new UnsupportedOperationException();
    }

    /**
     * A false return means later lists were not saved and no id was deleted, while entities saved
     * before the failure stay saved, since nothing here undoes them.
     */
    @Override
    public boolean save()
    {
        // Save order is actions, definitions, areas, categories, devices, collections, attributes,
        // resources, services, user, views, display items, widgets; a null list skips its step,
        // and an empty one saves nothing.
        if (actions != null)
        {
            for (Action action : actions)
            {
                if (!action.save())
                {
                    return false;
                }
            }
        }

        // The getter runs twice, once in the test and once for the loop; both calls pick the same
        // list, because the fields do not change in between.
        if (getActionComponentDefinitions() != null)
        {
            for (ActionComponentDefinition actionComponentDefinition : getActionComponentDefinitions())
            {
                if (!actionComponentDefinition.save())
                {
                    return false;
                }
            }
        }

        if (areas != null)
        {
            for (Area area : areas)
            {
                if (!area.save())
                {
                    return false;
                }
            }
        }

        if (categories != null)
        {
            for (Category category : categories)
            {
                if (!category.save())
                {
                    return false;
                }
            }
        }

        if (devices != null)
        {
            for (Device device : devices)
            {
                if (!device.save())
                {
                    return false;
                }
            }
        }

        if (deviceCollections != null)
        {
            for (DeviceCollection deviceCollection : deviceCollections)
            {
                if (!deviceCollection.save())
                {
                    return false;
                }
            }
        }

        if (deviceAttributes != null)
        {
            for (DeviceAttribute deviceAttribute : deviceAttributes)
            {
                if (!deviceAttribute.save())
                {
                    return false;
                }
            }
        }

        if (resources != null)
        {
            for (Resource resource : resources)
            {
                if (!resource.save())
                {
                    return false;
                }
            }
        }

        if (services != null)
        {
            for (Service service : services)
            {
                if (!service.save())
                {
                    return false;
                }
            }
        }

        // The user is a single object, not a list, and a failed save here stops the batch like any
        // other.
        if (user != null)
        {
            if (!user.save())
            {
                return false;
            }
        }

        if (views != null)
        {
            for (com.zalvinia.sarah.data.View view : views)
            {
                if (!view.save())
                {
                    return false;
                }
            }
        }

        if (viewDisplayItems != null)
        {
            for (ViewDisplayItem viewDisplayItem : viewDisplayItems)
            {
                if (!viewDisplayItem.save())
                {
                    return false;
                }
            }
        }

        if (widgets != null)
        {
            for (Widget widget : widgets)
            {
                if (!widget.save())
                {
                    return false;
                }
            }
        }

        //first save all entities, then delete entries.
        if (actionsDeleted != null)
        {
            // One instance per type is reused for every id, with only setId changing between
            // deletes; the result of delete is ignored, so a failed delete neither stops the loop
            // nor changes the return value.
            Action entity = new Action();

            // For actionsDeleted [4, 9], the instance takes id 4 and is deleted, then takes id 9
            // and is deleted again; deletes follow the same type order as the saves, with
            // favorites in the user's place.
            for (int id : actionsDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (getActionComponentDefinitionsDeleted() != null)
        {
            // Ids come from the same fallback rule as the saved definitions.
            ActionComponentDefinition entity = new ActionComponentDefinition();

            for (int id : getActionComponentDefinitionsDeleted())
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (areasDeleted != null)
        {
            Area entity = new Area();

            for (int id : areasDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (categoriesDeleted != null)
        {
            Category entity = new Category();

            for (int id : categoriesDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (devicesDeleted != null)
        {
            Device entity = new Device();

            for (int id : devicesDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (deviceCollectionsDeleted != null)
        {
            DeviceCollection entity = new DeviceCollection();

            for (int id : deviceCollectionsDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (deviceAttributesDeleted != null)
        {
            DeviceAttribute entity = new DeviceAttribute();

            for (int id : deviceAttributesDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (resourcesDeleted != null)
        {
            Resource entity = new Resource();

            for (int id : resourcesDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (servicesDeleted != null)
        {
            Service entity = new Service();

            for (int id : servicesDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        // Deleted favorites arrive inside the user object rather than as their own list, so they
        // are handled only when a user is present.
        if (user != null && user.getFavoritesDeleted() != null)
        {
            Favorite entity = new Favorite();

            for (int id : user.getFavoritesDeleted())
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (viewsDeleted != null)
        {
            // View here resolves to the class in this package, the same type as the fully
            // qualified name used above.
            View entity = new View();

            for (int id : viewsDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (viewDisplayItemsDeleted != null)
        {
            ViewDisplayItem entity = new ViewDisplayItem();

            for (int id : viewDisplayItemsDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        if (widgetsDeleted != null)
        {
            Widget entity = new Widget();

            for (int id : widgetsDeleted)
            {
                entity.setId(id);
                entity.delete();
            }
        }

        // Reached once every save has succeeded; delete outcomes never affect it.
        return true;
    }

    /**
     * Throws like load; removing single records goes through the deleted-id lists in save.
     */
    @Override
    public boolean delete()
    {
        //Not supported
        throw new UnsupportedOperationException();
    }
}
