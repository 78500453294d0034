/*
 * Models an action that is stored both as a local database row and as remote JSON, using Gson
 * field names that mostly match the table's column names. Its conditions, commands and undo
 * commands live in separate tables keyed by action_id. Getters load them lazily from those tables
 * and cache them in fields. save() first writes the action through the superclass, then writes the
 * cached children under this action's id, then deletes the child ids queued in the *_deleted
 * lists. Boxed fields let null mean "not provided". Getters substitute defaults, and
 * getContentValues(remote) uses that difference to decide which columns to emit.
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
 * The child-list fields double as caches: null means not yet loaded or set, while an empty list is
 * a loaded result and is never re-queried.
 */
public class Action extends Entity {

    /**
     * Stored in type and switched on by getDefaultVisibility and isScene;
     * ACTION_TYPE_SYSTEM_INTERNAL has no case there, so its default visibility is 0.
     */
    public static final int ACTION_TYPE_SYSTEM = 1;
    public static final int ACTION_TYPE_SYSTEM_INTERNAL = 10;
    public static final int ACTION_TYPE_MOOD = 1000;
    public static final int ACTION_TYPE_AUTOMATION = 2000;
    public static final int ACTION_TYPE_SERVICE = 10000;
    public static final int ACTION_TYPE_GATEWAY = 100000;

    public static final String SUB_TYPE_AREA_ALL_OFF = "area_all_off";
    public static final String SUB_TYPE_AREA_LIGHT_OFF = "area_light_off";
    public static final String SUB_TYPE_AREA_LIGHT_ON = "area_light_on";
    public static final String SUB_TYPE_AREA_MULTIMEDIA_OFF = "area_multimedia_off";
    public static final String SUB_TYPE_AREA_SHADE_OPEN = "area_shade_open";
    public static final String SUB_TYPE_AREA_SHADE_CLOSE = "area_shade_close";

    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one visibility value and
     * tested together with hasVisibility.
     */
    public static final int VISIBILITY_AREA = 1;
    public static final int VISIBILITY_FAVORITES = 2;
    public static final int VISIBILITY_MOODS = 4;
    public static final int VISIBILITY_MOODS_COMMAND = 8;
    public static final int VISIBILITY_AUTOMATION = 16;
    public static final int VISIBILITY_AUTOMATION_COMMAND = 32;
    public static final int VISIBILITY_ADD_VIEW = 64;

    /**
     * conditions, commands, favorite, undoCommands and the three *_deleted lists travel only
     * through JSON; getContentValues and load do not map them to columns.
     */
    @SerializedName("conditions") private List<Condition> conditions;
    @SerializedName("commands") private List<Command> commands;
    @SerializedName("title") private String title;
    @SerializedName("sub_title") private String subTitle;
    /**
     * Boxed so that an absent JSON value stays null; getSortOrder returns 0 in that case and
     * hasSortOrder tells the two apart.
     */
    @SerializedName("sort_order") private Integer sortOrder;
    @SerializedName("icon") private Integer icon;
    @SerializedName("devices") private List<Integer> devices;
    @SerializedName("categories") private List<Integer> categories;
    @SerializedName("areas") private List<Integer> areas;
    @SerializedName("type") private Integer type;
    @SerializedName("sub_type") private String subType;
    @SerializedName("has_undo") private Boolean hasUndo;
    @SerializedName("active") private Boolean active;
    @SerializedName("running") private Boolean running;
    @SerializedName("requires_confirmation") private Boolean requiresConfirmation;
    @SerializedName("last_execution_success") private Boolean lastExecutionSuccess;
    @SerializedName("last_execution_at") private String lastExecutionAt;
    @SerializedName("last_execution_successful_at") private String lastExecutionSuccessfulAt;
    @SerializedName("hidden") private Boolean hidden;
    @SerializedName("favorite") private Boolean favorite;
    @SerializedName("visibility") private Integer visibility;
    @SerializedName("conditions_deleted") private List<Integer> conditionsDeleted;
    @SerializedName("commands_deleted") private List<Integer> commandsDeleted;
    @SerializedName("undo_commands_deleted") private List<Integer> undoCommandsDeleted;
    @SerializedName("undo_commands") private List<Command> undoCommands;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getSortOrder() {
        return sortOrder != null ? sortOrder : 0;
    }

    public boolean hasSortOrder() {
        return sortOrder != null;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getIcon() {
        return icon != null ? icon : 0;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public List<Integer> getDevices() {
        return devices;
    }

    public void setDevices(List<Integer> devices) {
        this.devices = devices;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public List<Integer> getAreas() {
        return areas;
    }

    public void setAreas(List<Integer> areas) {
        this.areas = areas;
    }

    public int getType() {
        return type != null ? type : 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * With load true and no cached list, selects Condition rows whose action_id equals this id,
     * ordered by id, and builds a fresh Condition from each row. The result is cached, so later
     * calls return the same list even if the table changes. With load false, only the cached value
     * is returned, which may be null.
     */
    public List<Condition> getConditions(boolean load) {

        if (load && conditions == null) {

            // Paired with the release call below, which runs only after the cursor has been
            // closed.
            Database.acquire();

            Cursor cursor = Database.query(Condition.class.getSimpleName(), null, "action_id = ?", new String[]{String.valueOf(id)}, "id");

            List<Condition> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                Condition condition = new Condition();
                condition.load(cursor);
                list.add(condition);
            }

            cursor.close();
            Database.release();

            conditions = list;
        }

        return conditions;
    }

    public List<Condition> getConditions() {
        return getConditions(true);
    }

    /**
     * Forces a load through getConditions() and scans linearly; returns null when no loaded
     * condition has this id.
     */
    public Condition getCondition(int id) {

        List<Condition> conditions = getConditions();

        if (conditions != null) {

            for (Condition condition : conditions) {

                if (condition.getId() == id) {
                    return condition;
                }
            }
        }

        return null;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public List<Integer> getConditionsDeleted() {
        return conditionsDeleted;
    }

    public void setConditionsDeleted(List<Integer> conditions) {
        this.conditionsDeleted = conditions;
    }

    public List<Command> getCommands() {
        return getCommands(true);
    }

    /**
     * Same caching rules as getConditions, but filtered to rows with undo = 0 and ordered by
     * sort_order, so undo commands sharing the Command table are excluded.
     */
    public List<Command> getCommands(boolean load) {

        if (load && commands == null) {

            Database.acquire();

            Cursor cursor = Database.query(Command.class.getSimpleName(), null, "action_id = ? AND undo = 0", new String[]{String.valueOf(id)}, "sort_order");

            List<Command> list = new ArrayList<>();

            while (cursor.moveToNext()) {
                Command command = new Command();
                command.load(cursor);
                list.add(command);
            }

            cursor.close();
            Database.release();

            commands = list;
        }

        return commands;
    }

    /**
     * Searches only the non-undo commands; an id that belongs to an undo command returns null.
     */
    public Command getCommand(int id) {

        List<Command> commands = getCommands();

        if (commands != null) {

            for (Command command : commands) {

                if (command.getId() == id) {
                    return command;
                }
            }
        }

        return null;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public List<Integer> getCommandsDeleted() {
        return commandsDeleted;
    }

    public void setCommandsDeleted(List<Integer> commands) {
        this.commandsDeleted = commands;
    }

    public boolean hasUndo() {
        return hasUndo != null ? hasUndo : false;
    }

    /**
     * Unlike the other child getters, there is no flag to skip loading. It selects the undo = 1
     * rows of the Command table, ordered by id rather than sort_order.
     */
    public List<Command> getUndoCommands() {

        if (undoCommands == null) {

            Database.acquire();

            Cursor cursor = Database.query(Command.class.getSimpleName(), null, "action_id = ? AND undo = 1", new String[]{String.valueOf(id)}, "id");

            List<Command> list = new ArrayList<>();

            while (cursor.moveToNext()) {
                Command command = new Command();
                command.load(cursor);
                list.add(command);
            }

            cursor.close();
            Database.release();

            undoCommands = list;
        }

        return undoCommands;
    }

    public void setUndoCommandsDeleted(List<Integer> undoCommands) {
        this.undoCommandsDeleted = undoCommands;
    }

    public List<Integer> getUndoCommandsDeleted() {
        return undoCommandsDeleted;
    }

    public boolean isActive() {
        return active != null ? active : false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isRunning() {
        return running != null ? running : false;
    }

    public boolean requiresConfirmation() {
        return requiresConfirmation != null ? requiresConfirmation : false;
    }

    public void setRequiresConfirmation(boolean requiresConfirmation) {
        this.requiresConfirmation = requiresConfirmation;
    }

    public boolean lastExecutionSuccess() {
        return lastExecutionSuccess != null ? lastExecutionSuccess : false;
    }

    public String getLastExecutionAt() {
        return lastExecutionAt;
    }

    public String getLastExecutionSuccessfulAt() {
        return lastExecutionSuccessfulAt;
    }

    public boolean isHidden() {
        return hidden != null ? hidden : false;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns the boxed value, so callers can receive null; favorite is neither written by
     * getContentValues nor read by load.
     */
    public Boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * An explicitly stored visibility wins; otherwise the value is computed from type each time.
     */
    public int getVisibility() {
        return visibility != null ? visibility : getDefaultVisibility();
    }

    /**
     * Worked values: MOOD gives 1|4|8|32|64 = 109, AUTOMATION gives 8|16|32 = 56, SYSTEM gives
     * 4|32|64 = 100, GATEWAY and SERVICE give 8|16|32|64 = 120, and any other or null type gives
     * 0.
     */
    public int getDefaultVisibility() {

        if (type != null) {

            switch (type) {
                case ACTION_TYPE_MOOD: return VISIBILITY_AREA | VISIBILITY_MOODS | VISIBILITY_MOODS_COMMAND | VISIBILITY_AUTOMATION_COMMAND | VISIBILITY_ADD_VIEW;
                case ACTION_TYPE_AUTOMATION: return VISIBILITY_MOODS_COMMAND | VISIBILITY_AUTOMATION | VISIBILITY_AUTOMATION_COMMAND;
                case ACTION_TYPE_SYSTEM: return VISIBILITY_MOODS | VISIBILITY_AUTOMATION_COMMAND | VISIBILITY_ADD_VIEW;
                case ACTION_TYPE_GATEWAY:
                case ACTION_TYPE_SERVICE: return VISIBILITY_MOODS_COMMAND | VISIBILITY_AUTOMATION | VISIBILITY_AUTOMATION_COMMAND | VISIBILITY_ADD_VIEW;
            }
        }

        return 0;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * True only when every bit of the argument is set. For example, a SYSTEM action with default
     * visibility 100 tested against VISIBILITY_AREA | VISIBILITY_MOODS (5) gives 100 & 5 = 4,
     * which is not 5, so the result is false.
     */
    public boolean hasVisibility(int visibility) {
        return (getVisibility() & visibility) == visibility;
    }

    @Override
    public ContentValues getContentValues(boolean remote) {

        ContentValues cv = super.getContentValues(remote);

        if (remote) {

            if (title != null) {
                cv.put("title", title);
            }

            if (subTitle != null) {
                cv.put("sub_title", subTitle);
            }

            if (sortOrder != null) {
                cv.put("sort_order", sortOrder);
            }

            if (icon != null) {
                cv.put("icon", icon);
            }

            // Lists are flattened to a string with Utils.objectToString; load reverses this with
            // Utils.stringToObject and the field's generic type.
            if (devices != null) {
                cv.put("devices", Utils.objectToString(devices));
            }

            if (categories != null) {
                cv.put("categories", Utils.objectToString(categories));
            }

            if (areas != null) {
                cv.put("areas", Utils.objectToString(areas));
            }

            if (type != null) {
                cv.put("type", type);
            }

            if (subType != null) {
                cv.put("sub_type", subType);
            }

            if (hasUndo != null) {
                cv.put("has_undo", hasUndo);
            }

            if (active != null) {
                cv.put("active", active);
            }

            if (running != null) {
                cv.put("running", running);
            }

            if (requiresConfirmation != null) {
                cv.put("requires_confirmation", requiresConfirmation);
            }

            if (lastExecutionSuccess != null) {
                cv.put("last_execution_success", lastExecutionSuccess);
            }

            if (lastExecutionAt != null) {
                cv.put("last_execution_at", lastExecutionAt);
            }

            if (lastExecutionSuccessfulAt != null) {
                cv.put("last_execution_successful_at", lastExecutionSuccessfulAt);
            }

            if (hidden != null) {
                cv.put("hidden", hidden);
            }

            if (visibility != null) {
                cv.put("visibility", visibility);
            }

        } else {

            // Because visibility is written here as getVisibility(), the computed default becomes
            // a stored value. After a reload, changing type no longer changes visibility.
            cv.put("title", getTitle());
            cv.put("sub_title", getSubTitle());
            cv.put("sort_order", getSortOrder());
            cv.put("icon", getIcon());
            // Unlike the remote branch, these lists are converted without a null check.
            cv.put("devices", Utils.objectToString(devices));
            cv.put("categories", Utils.objectToString(categories));
            cv.put("areas", Utils.objectToString(areas));
            cv.put("type", getType());
            cv.put("sub_type", getSubType());
            cv.put("has_undo", hasUndo());
            cv.put("active", isActive());
            cv.put("running", isRunning());
            cv.put("requires_confirmation", requiresConfirmation());
            cv.put("last_execution_success", lastExecutionSuccess());
            cv.put("last_execution_at", getLastExecutionAt());
            cv.put("last_execution_successful_at", getLastExecutionSuccessfulAt());
            cv.put("hidden", isHidden());
            cv.put("visibility", getVisibility());
        }

        return cv;
    }

    /**
     * Names sort_order as this entity's ordering column.
     */
    @Override
    public String getSortBy() {
        return "sort_order";
    }

    @Override
    public boolean load(Cursor cursor) {
        if (super.load(cursor)) {

            try {
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                subTitle = cursor.getString(cursor.getColumnIndexOrThrow("sub_title"));
                sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
                icon = cursor.getInt(cursor.getColumnIndexOrThrow("icon"));
                devices = Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("devices")), Action.class.getDeclaredField("devices").getGenericType());
                areas = Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("areas")), Action.class.getDeclaredField("areas").getGenericType());
                categories = Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("categories")), Action.class.getDeclaredField("categories").getGenericType());
                type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                subType = cursor.getString(cursor.getColumnIndexOrThrow("sub_type"));
                hasUndo = cursor.getInt(cursor.getColumnIndexOrThrow("has_undo")) != 0;
                active = cursor.getInt(cursor.getColumnIndexOrThrow("active")) != 0;
                running = cursor.getInt(cursor.getColumnIndexOrThrow("running")) != 0;
                requiresConfirmation = cursor.getInt(cursor.getColumnIndexOrThrow("requires_confirmation")) != 0;
                lastExecutionSuccess = cursor.getInt(cursor.getColumnIndexOrThrow("last_execution_success")) != 0;
                lastExecutionAt = cursor.getString(cursor.getColumnIndexOrThrow("last_execution_at"));
                lastExecutionSuccessfulAt = cursor.getString(cursor.getColumnIndexOrThrow("last_execution_successful_at"));
                hidden = cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) != 0;
                visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));

                return true;

            } catch (Exception e) {
            }
        }

        return false;
    }

    @Override
    public boolean save() {

        if (super.save()) {

            // Only lists that are non-null are written; children that were never loaded or set are
            // left as they are in the database.
            if (conditions != null) {

                for (Condition condition : conditions) {

                    condition.setActionId(id);

                    // The first failing child save returns false at once. Earlier saves stay
                    // written, and none of the queued deletions run.
                    if (!condition.save()) {
                        return false;
                    }
                }
            }

            if (commands != null) {

                for (Command command : commands) {

                    command.setActionId(id);
                    // Forcing the flag here means a command moved from the undo list to this list
                    // is stored as a regular command, and vice versa below.
                    command.setUndo(false);

                    if (!command.save()) {
                        return false;
                    }
                }
            }

            if (undoCommands != null) {

                for (Command command : undoCommands) {

                    command.setActionId(id);
                    command.setUndo(true);

                    if (!command.save()) {
                        return false;
                    }
                }
            }

            if (conditionsDeleted != null) {

                // One scratch instance is reused, with only its id changed before each delete. The
                // delete results are ignored, and the queued ids are not cleared, so a later save
                // repeats the same deletes.
                Condition condition = new Condition();

                for (int delete : conditionsDeleted) {
                    condition.setId(delete);
                    condition.delete();
                }
            }

            if (commandsDeleted != null) {

                Command command = new Command();

                for (int delete : commandsDeleted) {
                    command.setId(delete);
                    command.delete();
                }
            }

            if (undoCommandsDeleted != null) {

                Command command = new Command();

                for (int delete : undoCommandsDeleted) {
                    command.setId(delete);
                    command.delete();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean delete() {

        // Child rows go first; the Command delete filters only on action_id, so both regular and
        // undo commands are removed. The method's result reflects only the superclass delete.
        Database.delete(Condition.class.getSimpleName(), "action_id = ?", new String[]{String.valueOf(id)});
        Database.delete(Command.class.getSimpleName(), "action_id = ?", new String[]{String.valueOf(id)});

        return super.delete();
    }

    /**
     * True only for type 1 (SYSTEM) or 1000 (MOOD); an unset type reads as 0 through getType, so
     * the result is false.
     */
    public boolean isScene() {
        return getType() == ACTION_TYPE_SYSTEM || getType() == ACTION_TYPE_MOOD;
    }
}
