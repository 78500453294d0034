/*
 * Entity keyed by id and number that holds a list of trigger type strings and lists of attribute
 * and action numbers. getContentValues flattens each list into one text column through
 * Utils.objectToString, and load rebuilds them with Utils.stringToObject, so the two must keep the
 * same column names and formats. Three string constants name trigger type values.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TriggerType extends Entity
{
    public static final String TRIGGER_TYPE_ALWAYS = "always";
    public static final String TRIGGER_TYPE_VALUE_CHANGED = "value_changed";
    public static final String TRIGGER_TYPE_ONCE = "once";

    @SerializedName("number")
    private int number;

    @SerializedName("trigger_types")
    private List<String> triggerTypes;

    @SerializedName("attributes")
    private List<Integer> attributes;

    @SerializedName("actions")
    private List<Integer> actions;

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public List<String> getTriggerTypes()
    {
        return triggerTypes;
    }

    public List<Integer> getAttributes()
    {
        return attributes;
    }

    public List<Integer> getActions()
    {
        return actions;
    }

    @Override
    public ContentValues getContentValues(boolean addId)
    {
        ContentValues cv = super.getContentValues(addId);

        cv.put("number", getNumber());
        cv.put("trigger_types", Utils.objectToString(triggerTypes));
        cv.put("attributes", Utils.objectToString(attributes));
        cv.put("actions", Utils.objectToString(actions));

        return cv;
    }

    @Override
    public String getWhereClause()
    {
        // Rows are matched on both id and number; getWhereArgs supplies them in that order.
        return "id = ? AND number = ?";
    }

    @Override
    public String[] getWhereArgs()
    {
        return new String[]
                {
                        String.valueOf(this.id),
                        String.valueOf(this.number)
                };
    }

    @Override
    public boolean load(Cursor cursor)
    {
        // A failed base load skips all the reads below.
        boolean result = super.load(cursor);

        if (result)
        {
            try
            {
                this.number = cursor.getInt(cursor.getColumnIndexOrThrow("number"));
                // The field's generic type, List<String>, is fetched by reflection so the element
                // type survives erasure for the conversion; renaming a field makes
                // getDeclaredField throw, which the catch turns into false just like a missing
                // column.
                this.triggerTypes = (List<String>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("trigger_types")), TriggerType.class.getDeclaredField("triggerTypes").getGenericType());
                this.attributes = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("attributes")), TriggerType.class.getDeclaredField("attributes").getGenericType());
                this.actions = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("actions")), TriggerType.class.getDeclaredField("actions").getGenericType());
            } catch (Exception e)
            {
                result = false;
            }
        }

        return result;
    }
}
