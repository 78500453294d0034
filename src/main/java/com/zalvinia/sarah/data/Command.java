/*
 * Command holds one command whose kind is given by the type string: a URL, a delay, or a target
 * that is a device, an action or an area. It persists as a database row, plus a list of
 * per-attribute status rows keyed by the command's id. load reads the row and then calls nullify,
 * which turns zero and false back into null, so getContentValues(true) writes only the fields that
 * were actually set. Status rows are read lazily by getStatus and cached in memory. save rewrites
 * them only when that list is non-null, and delete removes them before the row itself.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Command extends AttributedEntity {

    /**
     * Only the URL and delay values are tested here, in generateTitleAndSubtitle; any other type
     * falls through to the device, action and area lookups.
     */
    public static final String COMMAND_TYPE_URL = "url";
    public static final String COMMAND_TYPE_DELAY = "delay";
    public static final String COMMAND_TYPE_ACTION = "action";
    public static final String COMMAND_TYPE_DEVICE_STATE = "device_state";
    public static final String COMMAND_TYPE_AREA_STATE = "area_state";

    @SerializedName("status")
    private List<CommandStatus> status;

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("area")
    private Integer area;

    @SerializedName("sort_order")
    private Integer sortOrder;

    @SerializedName("type")
    private String type;

    @SerializedName("action")
    private Integer action;

    @SerializedName("action_command_type")
    private String actionType;

    @SerializedName("undo")
    private Boolean undo;

    @SerializedName("url")
    private String url;

    @SerializedName("delay_seconds")
    private Double delaySeconds;

    @SerializedName("device")
    private Integer device;

    @SerializedName("edit_screen")
    private String editScreen;

    @SerializedName("action_component_definition")
    private Integer actionComponentDefinition;

    /**
     * Carries no explicit JSON name; it is filled by setActionId or by load from the action_id
     * column, and getActionId maps null to 0 for full writes.
     */
    private Integer actionId;

    private int getActionId() {
        return actionId != null ? actionId : 0;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public int getSortOrder() {
        return sortOrder != null ? sortOrder : 0;
    }

    public boolean hasSortOrder() {
        return sortOrder != null;
    }

    public void setSortOrder(final int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public int getDevice() {
        return device != null ? device : 0;
    }

    public void setDevice(final int device) {
        this.device = device;
    }

    public int getArea() {
        return area != null ? area : 0;
    }

    public void setArea(final int area) {
        this.area = area;
    }

    public double getDelaySeconds() {
        return delaySeconds != null ? delaySeconds : 0;
    }

    public void setDelaySeconds(final double delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public int getAction() {
        return action != null ? action : 0;
    }

    public void setAction(final int action) {
        this.action = action;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(final String actionType) {
        this.actionType = actionType;
    }

    public boolean isUndo() {
        return undo != null ? undo : false;
    }

    public void setUndo(final boolean undo) {
        this.undo = undo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getEditScreen() {
        return editScreen;
    }

    public void setEditScreen(final String editScreen) {
        this.editScreen = editScreen;
    }

    public int getActionComponentDefinition() {
        return actionComponentDefinition != null ? actionComponentDefinition : 0;
    }

    public void setActionComponentDefinition(final int actionComponentDefinition) {
        this.actionComponentDefinition = actionComponentDefinition;
    }

    /**
     * Queries once and caches: rows in the CommandStatus table whose id equals this command's id,
     * ordered by attribute. Later calls return the same list, so in-place edits by addValue and
     * removeValue are what save writes back. Because a null field triggers the query, this never
     * returns null unless the query itself fails.
     */
    public List<CommandStatus> getStatus() {
        if (status == null) {
            Database.acquire();
            final Cursor cursor = Database.query(CommandStatus.class.getSimpleName(), null, "id = ?", new String[]{String.valueOf(id)}, "attribute");
            final List<CommandStatus> statuses = new ArrayList<>();
            while (cursor.moveToNext()) {
                final CommandStatus status = new CommandStatus();
                status.load(cursor);
                statuses.add(status);
            }
            cursor.close();
            Database.release();
            status = statuses;
        }
        return status;
    }

    public void setStatus(final List<CommandStatus> status) {
        this.status = status;
    }

    @Override
    public ContentValues getContentValues(final boolean updates) {
        // With updates true, only non-null fields go in, giving a partial update. With updates
        // false, every column is written, and the getters turn null into 0, false or null. For
        // example, an unset device becomes device=0 in a full write and is omitted from an update.
        final ContentValues cv = super.getContentValues(updates);
        if (updates) {
            if (actionId != null) {
                cv.put("action_id", actionId);
            }

            if (title != null) {
                cv.put("title", title);
            }

            if (subtitle != null) {
                cv.put("subtitle", subtitle);
            }

            if (sortOrder != null) {
                cv.put("sort_order", sortOrder);
            }

            if (type != null) {
                cv.put("type", type);
            }

            if (device != null) {
                cv.put("device", device);
            }

            if (area != null) {
                cv.put("area", area);
            }

            if (delaySeconds != null) {
                cv.put("delay_seconds", delaySeconds);
            }

            if (action != null) {
                cv.put("action", action);
            }

            if (actionType != null) {
                // The column is action_type, though the JSON key for this field is
                // action_command_type.
                cv.put("action_type", actionType);
            }

            if (undo != null) {
                cv.put("undo", undo);
            }

            if (url != null) {
                cv.put("url", url);
            }

            if (editScreen != null) {
                cv.put("edit_screen", editScreen);
            }

            if (actionComponentDefinition != null) {
                cv.put("action_component_definition", actionComponentDefinition);
            }
        } else {
            cv.put("action_id", getActionId());
            cv.put("title", getTitle());
            cv.put("subtitle", getSubtitle());
            cv.put("sort_order", getSortOrder());
            cv.put("type", getType());
            cv.put("device", getDevice());
            cv.put("area", getArea());
            cv.put("delay_seconds", getDelaySeconds());
            cv.put("action", getAction());
            cv.put("action_type", getActionType());
            cv.put("undo", isUndo());
            cv.put("url", getUrl());
            cv.put("edit_screen", getEditScreen());
            cv.put("action_component_definition", getActionComponentDefinition());
        }

        return cv;
    }

    @Override
    public String getSortBy() {
        return "sort_order";
    }

    @Override
    public boolean load(final Cursor cursor) {
        boolean success = super.load(cursor);
        if (success) {
            try {
                actionId = cursor.getInt(cursor.getColumnIndexOrThrow("action_id"));
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                subtitle = cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));
                sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
                type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                device = cursor.getInt(cursor.getColumnIndexOrThrow("device"));
                area = cursor.getInt(cursor.getColumnIndexOrThrow("area"));
                delaySeconds = cursor.getDouble(cursor.getColumnIndexOrThrow("delay_seconds"));
                action = cursor.getInt(cursor.getColumnIndexOrThrow("action"));
                actionType = cursor.getString(cursor.getColumnIndexOrThrow("action_type"));
                undo = (cursor.getInt(cursor.getColumnIndexOrThrow("undo")) != 0);
                url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                editScreen = cursor.getString(cursor.getColumnIndexOrThrow("edit_screen"));
                actionComponentDefinition = cursor.getInt(cursor.getColumnIndexOrThrow("action_component_definition"));
                // Must run after every read. Otherwise stored zeros would count as set values in
                // hasSortOrder and in getContentValues(true).
                nullify();
            } catch (Exception e) {
                success = false;
            }
        }

        return success;
    }

    @Override
    public boolean save() {
        // The command row is saved first, because status rows are stamped with its id.
        boolean success = false;
        if (super.save()) {
            success = true;
            // A null list means statuses were never loaded or set, so the stored rows are left
            // untouched. Otherwise all rows for this id are deleted and the list is inserted
            // again.
            if (status != null) {
                Database.delete(CommandStatus.class.getSimpleName(), "id = ?", new String[]{String.valueOf(id)});
                for (final CommandStatus s : status) {
                    // Entries with attribute 0 are skipped, not saved. The loop stops at the first
                    // failed save and the method then returns false.
                    if (s.getAttribute() != 0) {
                        s.setId(id);
                        if (!s.save()) {
                            success = false;
                            break;
                        }
                    }
                }
            }
        }

        return success;
    }

    @Override
    public boolean delete() {
        // Status rows go first, while id still identifies them.
        Database.delete(CommandStatus.class.getSimpleName(), "id = ?", new String[]{String.valueOf(id)});
        return super.delete();
    }

    /**
     * Recomputes title and subtitle from the type and the linked device, action or area, checked
     * in that order. Targets are resolved through Utils.data(). The subtitle is only assigned on
     * the device and area paths; otherwise it keeps its previous value.
     */
    public void generateTitleAndSubtitle(final Context context) {
        if (type != null && type.equals(COMMAND_TYPE_URL)) {
            title = String.format("URL: %s", url != null ? url : "-");
        } else if (type != null && type.equals(COMMAND_TYPE_DELAY)) {
            // The delay is truncated, not rounded, so 2.7 seconds gives "Delay: 2".
            title = String.format("Delay: %d", delaySeconds != null ? (int) delaySeconds.doubleValue() : 0);
        } else {
            Device dev = null;
            if (device != null) {
                dev = Utils.data().getDevice(device);
            }

            if (dev != null) {
                title = dev.getTitle();
                // This reads the field, not getStatus, so statuses that were never loaded add no
                // lines to the subtitle.
                if (status != null) {
                    final StringBuffer sb = new StringBuffer();
                    for (final CommandStatus stat : status) {
                        final int attribute = stat.getAttribute();
                        final DeviceAttribute da = Utils.data().getDeviceAttribute(attribute);
                        if (da != null) {
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            // Each status whose attribute is known adds one line, such as
                            // "Brightness: 80" for one entry. Entries with unknown attributes are
                            // left out, and if none remain the subtitle is not replaced.
                            sb.append(String.format("%s: %s", da.getTitle(), da.formatValue(stat.getValue())));
                        }
                    }

                    if (sb.length() > 0) {
                        subtitle = sb.toString();
                    }
                }
            } else {
                Action act = null;
                if (action != null) {
                    act = Utils.data().getAction(action);
                }

                if (act != null) {
                    // Only the action types enable, disable and start get a localized prefix; any
                    // other value shows the bare action title.
                    if (actionType != null && actionType.equals("enable")) {
                        title = String.format("%s %s", context.getString(R.string.COMMAND_ACTIVATE_AUTOMATION), act.getTitle());
                    } else if (actionType != null && actionType.equals("disable")) {
                        title = String.format("%s %s", context.getString(R.string.COMMAND_DEACTIVATE_AUTOMATION), act.getTitle());
                    } else if (actionType != null && actionType.equals("start")) {
                        title = String.format("%s %s", context.getString(R.string.COMMAND_START_MOOD), act.getTitle());
                    } else {
                        title = act.getTitle();
                    }
                } else {
                    Area ar = null;
                    if (area != null) {
                        ar = Utils.data().getArea(area);
                    }

                    if (ar != null) {
                        title = ar.getTitle();
                        // The subtitle becomes the title of the first system-internal action of
                        // the area whose sub type equals actionType; if none matches, it is left
                        // as it was.
                        final List<Integer> actionIds = ar.getActions();
                        if (actionIds != null) {
                            for (final Integer actionId : actionIds) {
                                final Action action = Utils.data().getAction(actionId);
                                if (action != null && action.getType() == Action.ACTION_TYPE_SYSTEM_INTERNAL) {
                                    if (action.getSubType().equals(actionType)) {
                                        subtitle = action.getTitle();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getValue(final int attribute) {
        // Returns the value of the first status with this attribute, or null if none has it.
        final List<CommandStatus> statuses = getStatus();
        if (statuses != null) {
            for (CommandStatus status : statuses) {
                if (status.getAttribute() == attribute) {
                    return status.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Replaces the value of the first status with this attribute, or appends a new status if none
     * has it. The new entry's id is set only later, in save.
     */
    public void addValue(final int attribute, final String value) {
        boolean update = false;
        final List<CommandStatus> statuses = getStatus();
        if (statuses != null) {
            for (Status status : statuses) {
                if (status.getAttribute() == attribute) {
                    status.setValue(value);
                    update = true;
                    break;
                }
            }
        }

        if (!update) {
            final CommandStatus status = new CommandStatus();
            status.setAttribute(attribute);
            status.setValue(value);
            statuses.add(status);
        }
    }

    public void removeValue(final int attribute) {
        final List<CommandStatus> statuses = getStatus();
        if (statuses != null) {
            for (final CommandStatus status : statuses) {
                if (status.getAttribute() == attribute) {
                    // The break is required: removing from the list during a for-each would make
                    // the next iteration throw ConcurrentModificationException. Only the first
                    // match is removed.
                    statuses.remove(status);
                    break;
                }
            }
        }
    }

    public void addBoolValue(final int attribute, final boolean value) {
        addValue(attribute, String.valueOf(value));
    }

    public void addFloatValue(final int attribute, final float value) {
        addValue(attribute, String.valueOf(value));
    }

    /**
     * Expects at least three elements and joins the first three with semicolons, writing null as
     * an empty field. For example, {120, null, 80} becomes "120;;80".
     */
    public void addOptionalHSVValue(final int attribute, final Integer[] value) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                builder.append(";");
            }

            if (value[i] != null) {
                builder.append(value[i]);
            }
        }

        addValue(attribute, builder.toString());
    }

    @Override
    public void setValue(final int attribute, final String value) {
        final List<CommandStatus> statuses = getStatus();
        if (statuses != null) {
            for (final Status status : statuses) {
                if (status.getAttribute() == attribute) {
                    status.setValue(value);
                }
            }
        }
    }

    /**
     * The status list is new, but it holds the same CommandStatus objects. Adding or removing
     * entries stays separate, while changing an entry's value shows in both commands.
     */
    public Command copy() {
        final Command command = new Command();
        command.id = id;
        command.title = title;
        command.subtitle = subtitle;
        command.area = area;
        command.actionId = actionId;
        command.sortOrder = sortOrder;
        command.type = type;
        command.device = device;
        command.delaySeconds = delaySeconds;
        command.action = action;
        command.actionType = actionType;
        command.device = device;
        command.undo = undo;
        command.url = url;
        command.editScreen = editScreen;
        command.actionComponentDefinition = actionComponentDefinition;
        if (status != null) {
            final List<CommandStatus> statuses = new ArrayList<>();
            for (final CommandStatus s : status) {
                statuses.add(s);
            }

            command.status = statuses;
        }

        return command;
    }

    // Zero/false values read from the database are treated as unset
    private void nullify() {
        if (actionId != null && actionId == 0) {
            actionId = null;
        }

        if (area != null && area == 0) {
            area = null;
        }

        if (sortOrder != null && sortOrder == 0) {
            sortOrder = null;
        }

        if (device != null && device == 0) {
            device = null;
        }

        // The Double is unboxed and compared numerically, so only exactly 0.0 is cleared.
        if (delaySeconds != null && delaySeconds == 0) {
            delaySeconds = null;
        }

        if (action != null && action == 0) {
            action = null;
        }

        // A stored false becomes null, so isUndo still reports false but updates skip the undo
        // column.
        if (undo != null && !undo) {
            undo = null;
        }

        if (device != null && device == 0) {
            device = null;
        }

        if (actionComponentDefinition != null && actionComponentDefinition == 0) {
            actionComponentDefinition = null;
        }
    }
}
