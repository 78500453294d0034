/*
 * Holds one action component definition: either a condition or a command, as chosen by the type
 * field. Gson fills it from JSON through the @SerializedName keys, and Entity's
 * getContentValues/load/save persist it as a database row. The id lists are flattened into text
 * columns with Utils.objectToString and rebuilt with Utils.stringToObject. Edit screens and
 * trigger types live in their own tables, each keyed by this definition's id. They are loaded
 * lazily on the first getter call and cached in their fields, and save() rewrites them after the
 * parent row is stored.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores definiton of single action component that is located in the "action"-tab of the
 * trigger or queue items. Those components may be trigger conditions or commands to execute upon
 * fired trigger.
 */
public class ActionComponentDefinition extends Entity {

    /**
     * type -> condition
     */
    public static final int TYPE_CONDITION = 1;

    /**
     * type -> command
     */
    public static final int TYPE_COMMAND = 2;

    @SerializedName("title")
    private String title;

    @SerializedName("parent_id")
    private Integer parentId;

    @SerializedName("sort_order")
    private Integer sortOrder;

    @SerializedName("service_id")
    private Integer serviceId;

    /**
     * Each id list is stored as one serialized string column, and load rebuilds it using this
     * field's declared generic type.
     */
    @SerializedName("category_ids")
    private List<Integer> categoryIds;

    @SerializedName("attribute_ids")
    private List<Integer> attributeIds;

    @SerializedName("area_ids")
    private List<Integer> areaIds;

    @SerializedName("device_ids")
    private List<Integer> deviceIds;

    @SerializedName("action_ids")
    private List<Integer> actionIds;

    /**
     * Compared against TYPE_CONDITION and TYPE_COMMAND; when null, getType reports TYPE_CONDITION.
     */
    @SerializedName("type")
    private Integer type;

    @SerializedName("key")
    private String key;

    @SerializedName("is_trigger")
    private boolean isTrigger;

    @SerializedName("is_condition")
    private boolean isCondition;

    /**
     * Not part of getContentValues; a null value means "not loaded yet", and save() skips writing
     * edit screens while it is null.
     */
    @SerializedName("edit_screens")
    private List<EditScreen> editScreens;

    @SerializedName("is_empty")
    private boolean isEmpty;

    @SerializedName("empty_message")
    private String emptyMessage;

    @SerializedName("trigger_types")
    private List<TriggerType> triggerTypes;

    public String getTitle() {
        return title;
    }

    /**
     * Null falls back to 0, so getContentValues always writes a number for this column.
     */
    public int getParentId() {
        return parentId != null ? parentId : 0;
    }

    public int getSortOrder() {
        return sortOrder != null ? sortOrder : 0;
    }

    public int getServiceId() {
        return serviceId != null ? serviceId : 0;
    }

    public List<Integer> getCategoryIds() {
        return categoryIds;
    }

    public List<Integer> getAttributeIds() {
        return attributeIds;
    }

    public List<Integer> getAreaIds() {
        return areaIds;
    }

    public List<Integer> getDeviceIds() {
        return deviceIds;
    }

    public List<Integer> getActionIds() {
        return actionIds;
    }

    /**
     * A missing type counts as a condition, so isCommand() is false for it.
     */
    public int getType() {
        return type != null ? type : TYPE_CONDITION;
    }

    public String getKey() {
        return key;
    }

    public boolean isTrigger() {
        return isTrigger;
    }

    public boolean isCondition() {
        return isCondition;
    }

    /**
     * Loads once from the EditScreen table, whose "id" column holds the owning definition's id
     * (save() sets it that way), and caches the list. An empty result is cached as an empty list,
     * so later calls do not query again.
     */
    public List<EditScreen> getEditScreens() {
        if (editScreens == null) {
            // acquire/release bracket the query and must stay paired; release runs only after the
            // cursor is closed.
            Database.acquire();
            Cursor cursor = Database.query(EditScreen.class.getSimpleName(), null, "id = ?", new String[]{String.valueOf(id)}, "edit_screen");
            List<EditScreen> object = new ArrayList<>();
            EditScreen dbObject;
            // Rows come back ordered by the "edit_screen" column; the cursor is closed here
            // before the database is released.
            while (cursor.moveToNext()) {
                dbObject = new EditScreen();
                dbObject.load(cursor);
                object.add(dbObject);
            }
            cursor.close();
            Database.release();

            editScreens = object;
        }
        return editScreens;
    }

    /**
     * Calling this can trigger the lazy database load in getEditScreens.
     */
    public boolean hasEditScreens() {
        List<EditScreen> values = getEditScreens();
        return (values != null && values.size() > 0);
    }

    public boolean hasTriggerTypes() {
        List<TriggerType> values = getTriggerTypes();
        return (values != null && values.size() > 0);
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    /**
     * Same lazy, cached load as getEditScreens, but ordered by "number". save() renumbers that
     * column 1..n in list order, so a saved list comes back in the same order.
     */
    public List<TriggerType> getTriggerTypes() {
        if (triggerTypes == null) {
            Database.acquire();
            Cursor cursor = Database.query(TriggerType.class.getSimpleName(), null, "id = ?", new String[]{String.valueOf(id)}, "number");
            List<TriggerType> object = new ArrayList<>();
            TriggerType dbObject;
            while (cursor.moveToNext()) {
                dbObject = new TriggerType();
                dbObject.load(cursor);
                object.add(dbObject);
            }
            cursor.close();
            Database.release();

            triggerTypes = object;
        }
        return triggerTypes;
    }

    @Override
    public ContentValues getContentValues(boolean forUpdate) {
        // Starts from the base entity's columns and adds this class's own; edit screens and
        // trigger types are left out because save() writes them to their own tables.
        ContentValues cv = super.getContentValues(forUpdate);

        cv.put("title", getTitle());
        cv.put("parent_id", getParentId());
        cv.put("sort_order", getSortOrder());
        cv.put("service_id", getServiceId());
        cv.put("category_ids", Utils.objectToString(categoryIds));
        cv.put("attribute_ids", Utils.objectToString(attributeIds));
        cv.put("area_ids", Utils.objectToString(areaIds));
        cv.put("device_ids", Utils.objectToString(deviceIds));
        cv.put("action_ids", Utils.objectToString(actionIds));
        cv.put("type", getType());
        cv.put("key", getKey());
        // Booleans go in as Boolean values; load reads these columns as integers and treats any
        // non-zero value as true.
        cv.put("is_trigger", isTrigger);
        cv.put("is_condition", isCondition);
        cv.put("is_empty", isEmpty);
        cv.put("empty_message", getEmptyMessage());

        return cv;
    }

    @Override
    public String getSortBy() {
        return "sort_order";
    }

    @Override
    public boolean load(Cursor cursor) {
        // If the base columns fail to load, none of this class's fields are touched.
        if (!super.load(cursor)) {
            return false;
        }

        try {
            title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            // Nullable Integer fields are assigned from getInt here, so after a successful load
            // they hold a number instead of null.
            sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
            parentId = cursor.getInt(cursor.getColumnIndexOrThrow("parent_id"));
            serviceId = cursor.getInt(cursor.getColumnIndexOrThrow("service_id"));
            // The reflected field name must match the declared field exactly; a mismatch throws
            // NoSuchFieldException, which the catch below turns into a false result.
            categoryIds = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("category_ids")), ActionComponentDefinition.class.getDeclaredField("categoryIds").getGenericType());
            attributeIds = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("attribute_ids")), ActionComponentDefinition.class.getDeclaredField("attributeIds").getGenericType());
            areaIds = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("area_ids")), ActionComponentDefinition.class.getDeclaredField("areaIds").getGenericType());
            deviceIds = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("device_ids")), ActionComponentDefinition.class.getDeclaredField("deviceIds").getGenericType());
            actionIds = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("action_ids")), ActionComponentDefinition.class.getDeclaredField("actionIds").getGenericType());
            type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
            isTrigger = cursor.getInt(cursor.getColumnIndexOrThrow("is_trigger")) != 0;
            isCondition = cursor.getInt(cursor.getColumnIndexOrThrow("is_condition")) != 0;
            isEmpty = cursor.getInt(cursor.getColumnIndexOrThrow("is_empty")) != 0;
            emptyMessage = cursor.getString(cursor.getColumnIndexOrThrow("empty_message"));
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean save() {
        // The parent row is written first; if that fails, child rows are left as they were.
        if (!super.save()) {
            return false;
        }

        // A non-null list, even an empty one, first deletes every EditScreen row for this id and
        // then writes the list again. A null list leaves the stored rows alone.
        if (editScreens != null) {
            Database.delete(EditScreen.class.getSimpleName(), "id = ?", new String[]{String.valueOf(id)});
            for (EditScreen value : editScreens) {
                // Entries with no edit screen value are skipped, so they are not written back
                // after the delete.
                if (value.getEditScreen() == null) {
                    continue;
                }
                value.setId(id);
                if (!value.save()) {
                    // Returns at the first failing child; children saved before it stay written.
                    return false;
                }
            }
        }

        if (triggerTypes != null) {
            Database.delete(TriggerType.class.getSimpleName(), "id = ?", new String[]{String.valueOf(id)});
            // Numbers are reassigned from the list position: three trigger types get 1, 2 and 3,
            // whatever numbers they held before.
            int number = 1;
            for (TriggerType value : triggerTypes) {
                value.setId(id);
                value.setNumber(number);
                number++;
                if (!value.save()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * These checks look only at the in-memory list, with no lazy loading; both null and empty give
     * false.
     */
    public boolean hasDevices() {
        return deviceIds != null && deviceIds.size() > 0;
    }

    public boolean hasActions() {
        return actionIds != null && actionIds.size() > 0;
    }

    public boolean hasAreas() {
        return areaIds != null && areaIds.size() > 0;
    }

    public boolean hasAttributes() {
        return attributeIds != null && attributeIds.size() > 0;
    }

    /**
     * True only for type 2; a null type reads as TYPE_CONDITION and so is not a command.
     */
    public boolean isCommand() {
        return getType() == TYPE_COMMAND;
    }

}
