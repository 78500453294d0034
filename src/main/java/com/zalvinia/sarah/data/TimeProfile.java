/*
 * Stores one scheduled entry for a device and day of week, with a title, a start time string and a
 * temperature profile number, read from JSON by Gson and mapped to database columns of the same
 * names. getContentValues and load extend the base Entity mapping with these five columns, and
 * getWhereClause with getWhereArgs select a row by both id and device. The typed equals compares
 * content rather than identity.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class TimeProfile extends Entity
{
    @SerializedName("device")
    private int device;

    @SerializedName("day_of_week")
    private int dayOfWeek;

    @SerializedName("title")
    private String title;

    @SerializedName("time_from")
    private String timeFrom;

    @SerializedName("temperature_profile")
    private int temperatureProfile;

    public TimeProfile()
    {
    }

    public int getDevice()
    {
        return device;
    }

    public void setDevice(int device)
    {
        this.device = device;
    }

    public int getDayOfWeek()
    {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek)
    {
        this.dayOfWeek = dayOfWeek;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTimeFrom()
    {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom)
    {
        this.timeFrom = timeFrom;
    }

    public void setTimeFromInMinutes(int m)
    {
        // Integer division gives the hours and the remainder gives the minutes, so 135 becomes
        // "02:15:00"; nothing wraps at a day, so 1500 becomes "25:00:00".
        this.timeFrom = String.format("%02d:%02d:00", m / 60, m % 60);
    }

    public int getTemperatureProfile()
    {
        return temperatureProfile;
    }

    public void setTemperatureProfile(int temperatureProfile)
    {
        this.temperatureProfile = temperatureProfile;
    }

    @Override
    public ContentValues getContentValues(boolean addId)
    {
        // Base columns come first; each key added below matches a column that load reads back.
        ContentValues cv = super.getContentValues(addId);

        cv.put("device", device);
        cv.put("day_of_week", dayOfWeek);
        cv.put("title", title);
        cv.put("time_from", timeFrom);
        cv.put("temperature_profile", temperatureProfile);

        return cv;
    }

    @Override
    public String getWhereClause()
    {
        return "id = ? AND device = ?";
    }

    @Override
    public String[] getWhereArgs()
    {
        // The order must match the placeholders in getWhereClause: id first, then device.
        return new String[]
                {
                        String.valueOf(this.id),
                        String.valueOf(this.device)
                };
    }

    @Override
    public boolean load(Cursor cursor)
    {
        // Own columns are read only if the base load succeeded; getColumnIndexOrThrow throws for a
        // missing column, which the catch turns into false, leaving any fields read before it
        // already set.
        boolean result = super.load(cursor);

        if (result)
        {
            try
            {
                this.device = cursor.getInt(cursor.getColumnIndexOrThrow("device"));
                this.dayOfWeek = cursor.getInt(cursor.getColumnIndexOrThrow("day_of_week"));
                this.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                this.timeFrom = cursor.getString(cursor.getColumnIndexOrThrow("time_from"));
                this.temperatureProfile = cursor.getInt(cursor.getColumnIndexOrThrow("temperature_profile"));
            } catch (Exception e)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * This overloads rather than overrides Object.equals, so collections and equals(Object) calls
     * do not use it; id is not compared, and titles or start times count as equal when both are
     * null.
     */
    public boolean equals(TimeProfile timeProfile)
    {
        if (timeProfile == null)
        {
            return false;
        }

        if (this == timeProfile)
        {
            return true;
        }

        return (this.getDevice() == timeProfile.getDevice() &&
                this.getDayOfWeek() == timeProfile.getDayOfWeek() &&
                this.getTemperatureProfile() == timeProfile.getTemperatureProfile() &&
                ((this.getTitle() == null && timeProfile.getTitle() == null) || (this.getTitle() != null && this.getTitle().equals(timeProfile.getTitle()))) &&
                ((this.getTimeFrom() == null && timeProfile.getTimeFrom() == null) || (this.getTimeFrom() != null && this.getTimeFrom().equals(timeProfile.getTimeFrom()))));
    }
}
