/*
 * Describes an edit screen by its name and its lists of attribute and action ids, and maps it to
 * and from a database row. The lists are stored as text through Utils.objectToString and rebuilt
 * in load by passing each field's declared generic type to Utils.stringToObject, so the decoder is
 * given List<Integer> rather than a raw List. Rows are keyed by both id and screen name, so one id
 * can carry several screens.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data model DTO for an edit screen definitions.
 */
public class EditScreen extends Entity {
    public static final String CONDITION_ATTRIBUTE_BINARY = "condition_attribute_binary";
    public static final String CONDITION_ATTRIBUTE_NUMERIC = "condition_attribute_numeric";
    public static final String CONDITION_ATTRIBUTE_RANGE = "condition_attribute_range";
    public static final String CONDITION_ATTRIBUTE_SELECTION_SINGLE = "condition_attribute_selection_single";
    public static final String CONDITION_ATTRIBUTE_SELECTION_MULTIPLE = "condition_attribute_selection_multiple";
    public static final String CONDITION_ATTRIBUTE_DATETIME = "condition_attribute_datetime";
    public static final String CONDITION_ATTRIBUTE_DATETIME_OFFSET = "condition_attribute_datetime_offset";
    public static final String CONDITION_ACTION_ACTIVE = "condition_action_active";
    public static final String CONDITION_ACTION_RUN = "condition_action_run";
    public static final String COMMAND_ACTION_ENABLE = "command_action_enable";
    public static final String COMMAND_ACTION_RUN = "command_action_run";
    public static final String COMMAND_DEVICE_ATTRIBUTE = "command_device_attribute";
    public static final String COMMAND_DELAY = "command_delay";
    public static final String COMMAND_URL = "command_url";
    public static final String EMPTY_MESSAGE = "empty_message";
    @SerializedName("edit_screen")
    private String editScreen;
    @SerializedName("attributes")
    private List<Integer> attributes;
    @SerializedName("actions")
    private List<Integer> actions;

    public String getEditScreen() {
        return editScreen;
    }

    public List<Integer> getAttributes() {
        return attributes;
    }

    public List<Integer> getActions() {
        return actions;
    }

    @Override
    public ContentValues getContentValues(boolean forUpdate) {
        ContentValues cv = super.getContentValues(forUpdate);

        cv.put("edit_screen", getEditScreen());
        cv.put("attributes", Utils.objectToString(attributes));
        cv.put("actions", Utils.objectToString(actions));

        return cv;
    }

    @Override
    public String getWhereClause() {
        return "id = ? AND edit_screen = ?";
    }

    @Override
    public String[] getWhereArgs() {
        // A null id or screen name becomes the literal text null here instead of throwing.
        return new String[]{String.valueOf(id), String.valueOf(editScreen)};
    }

    @Override
    public boolean load(Cursor cursor) {
        // The base load reads the id first; if that fails, the row is rejected before the other
        // columns are read.
        if (!super.load(cursor))
            return false;

        try {
            editScreen = cursor.getString(cursor.getColumnIndexOrThrow("edit_screen"));
            // getDeclaredField supplies the parameterized List<Integer> type so the stored text
            // decodes back into a typed list, which the unchecked cast below relies on.
            Object obj = Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("attributes")), EditScreen.class.getDeclaredField("attributes").getGenericType());
            attributes = (List<Integer>) obj;
            obj = Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("actions")), EditScreen.class.getDeclaredField("actions").getGenericType());
            actions = (List<Integer>) obj;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
