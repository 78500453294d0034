/*
 * Models a device that is filled from JSON through its SerializedName keys and mirrored to a local
 * database row. Its status values, attributes and time profiles live in separate tables keyed by
 * the device id. The getters for those three child lists load them from the database on first use
 * and then return the cached list. Save writes the device row through the base class and then each
 * child list that is held in memory. Delete removes the child rows before the device row, and
 * getFormattedValue turns stored UTC times into the Sarah time zone for display.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Device extends AttributedEntity {

    public static final String TYPE_SERVICE_AUDIO_PLAYER = "service_audio_player";
    public static final String TYPE_SERVICE_CLIMATE_ZONE = "service_climate_zone";
    public static final String TYPE_CORE_HOME = "core_home";

    @SerializedName("title")
    private String title;
    @SerializedName("areas")
    private List<Integer> areas;
    @SerializedName("categories")
    private List<Integer> categories;
    @SerializedName("actions")
    private List<Integer> actions;
    @SerializedName("services")
    private List<Integer> services;
    @SerializedName("type")
    private String type;
    @SerializedName("child_devices")
    private List<Integer> childDevices;
    @SerializedName("image")
    private Integer image;
    @SerializedName("active")
    private Boolean active;
    @SerializedName("state_fuzzy")
    private Boolean stateFuzzy;
    @SerializedName("is_visible_device_list")
    private Boolean isVisibleDeviceList;
    @SerializedName("status_text")
    private String statusText;
    /**
     * Null means the list has not been loaded yet. getStatus fills it from the Status table, and
     * save writes only what this list holds.
     */
    @SerializedName("status")
    private List<Status> status;
    @SerializedName("attributes")
    private List<Attribute> attributes;
    @SerializedName("time_profiles")
    private List<TimeProfile> timeProfiles;
    /**
     * Ids of time profiles to remove when the device is saved. This list is never written to the
     * device row by getContentValues.
     */
    @SerializedName("time_profiles_deleted")
    private List<Integer> timeProfilesDeleted;
    @SerializedName("device_collection")
    private Integer deviceCollection;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * On the first call, loads the Status rows whose id column equals this device's id, ordered by
     * attribute, and caches them. An empty result is cached too, so later calls do not query again
     * unless setStatus(null) clears the list.
     */
    public List<Status> getStatus() {
        if(status == null){
            Database.acquire();
            // Status rows reuse their id column for the owning device id, which matches what save
            // assigns through status.setId(id).
            Cursor cursor = Database.query(Status.class.getSimpleName(), null, "id = ?", new String[]{String.valueOf(id)}, "attribute");
            List<Status> statusList = new ArrayList<>();
            while(cursor.moveToNext()){
                Status attr = new Status();
                attr.load(cursor);
                statusList.add(attr);
            }
            cursor.close();
            Database.release();
            status = statusList;
        }
        return status;
    }

    public void setStatus(List<Status> status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Integer> getChildDevices() {
        return childDevices;
    }

    public void setChildDevices(List<Integer> childDevices) {
        this.childDevices = childDevices;
    }

    /**
     * A missing image reads as 0.
     */
    public int getImage() {
        return image != null ? image : 0;
    }

    public void setImage(Integer image) {
        this.image = image;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public List<Integer> getAreas() {
        return areas;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public List<Integer> getActions() {
        return actions;
    }

    public List<Integer> getServices() {
        return services;
    }

    public void setServices(List<Integer> services) {
        this.services = services;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isStateFuzzy() {
        return stateFuzzy != null ? stateFuzzy : false;
    }

    /**
     * A flag that was never set counts as visible, which is the same default that getContentValues
     * writes.
     */
    public boolean isVisibleDeviceList() {
        return isVisibleDeviceList != null ? isVisibleDeviceList : true;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * On the first call, loads the attributes whose device column is this id, ordered by
     * sort_order, and caches the list even when it is empty.
     */
    public List<Attribute> getAttributes() {
        if(attributes == null){
            Database.acquire();
            Cursor cursor = Database.query(Attribute.class.getSimpleName(), null, "device = ?", new String[]{String.valueOf(id)}, "sort_order");
            List<Attribute> attributeList = new ArrayList<>();
            while(cursor.moveToNext()){
                Attribute attribute = new Attribute();
                attribute.load(cursor);
                attributeList.add(attribute);
            }
            cursor.close();
            Database.release();
            attributes = attributeList;
        }
        return attributes;
    }

    public void setDeviceCollection(Integer deviceCollection) {
        this.deviceCollection = deviceCollection;
    }

    public Integer getDeviceCollection() {
        return deviceCollection;
    }

    /**
     * On the first call, loads this device's profiles ordered by day of week and then by start
     * time, and caches the list.
     */
    public List<TimeProfile> getTimeProfiles() {
        if(timeProfiles == null){
            Database.acquire();
            Cursor cursor = Database.query(TimeProfile.class.getSimpleName(), null, "device = ?", new String[]{String.valueOf(id)}, "day_of_week,time_from");
            List<TimeProfile> timeProfileList = new ArrayList<>();
            while(cursor.moveToNext()){
                TimeProfile tp = new TimeProfile();
                tp.load(cursor);
                timeProfileList.add(tp);
            }
            cursor.close();
            Database.release();
            timeProfiles = timeProfileList;
        }
        return timeProfiles;
    }

    public void setTimeProfiles(List<TimeProfile> timeProfiles) {
        this.timeProfiles = timeProfiles;
    }

    public List<Integer> getTimeProfilesDeleted() {
        return timeProfilesDeleted;
    }

    public void setTimeProfilesDeleted(List<Integer> timeProfilesDeleted) {
        this.timeProfilesDeleted = timeProfilesDeleted;
    }

    //
    // Database
    //

    @Override
    public ContentValues getContentValues(boolean alsoId) {
        // Null fields are left out of the values, so only fields that are set are put.
        ContentValues cv = super.getContentValues(alsoId);
        if(title != null)
            cv.put("title", title);
        if(areas != null)
            cv.put("areas", Utils.objectToString(areas));
        if(categories != null)
            cv.put("categories", Utils.objectToString(categories));
        if(actions != null)
            cv.put("actions", Utils.objectToString(actions));
        if(services != null)
            cv.put("services", Utils.objectToString(services));
        if(type != null)
            cv.put("type", type);
        if(childDevices != null)
            cv.put("child_devices", Utils.objectToString(childDevices));
        if(image != null)
            cv.put("image", image);
        if(statusText != null)
            cv.put("status_text", statusText);
        if(active != null)
            cv.put("active", active);
        if(stateFuzzy != null)
            cv.put("state_fuzzy", stateFuzzy);
        if(deviceCollection != null)
            cv.put("device_collection", deviceCollection);
        // Unlike the other fields, a null visibility flag is set to true on the object itself
        // before it is written, so this call also changes the device.
        if(isVisibleDeviceList == null)
            isVisibleDeviceList = true;
        cv.put("is_visible_device_list", isVisibleDeviceList);
        return cv;
    }

    @Override
    public boolean load(Cursor cursor) {
        // Any exception while reading the columns, such as a missing column, makes load return
        // false, and some fields may already have been overwritten by then.
        if(super.load(cursor)){
            try{
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                // The names passed to getDeclaredField must match the Java field names. If a field
                // is renamed without updating these names, every load returns false through the
                // caught exception.
                areas = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("areas")), Device.class.getDeclaredField("areas").getGenericType());
                categories = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("categories")), Device.class.getDeclaredField("categories").getGenericType());
                actions = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("actions")), Device.class.getDeclaredField("actions").getGenericType());
                services = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("services")), Device.class.getDeclaredField("services").getGenericType());
                type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                childDevices = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("child_devices")), Device.class.getDeclaredField("childDevices").getGenericType());
                image = cursor.getInt(cursor.getColumnIndexOrThrow("image"));
                statusText = cursor.getString(cursor.getColumnIndexOrThrow("status_text"));
                // Booleans are stored as integers, so any non-zero value reads as true.
                active = cursor.getInt(cursor.getColumnIndexOrThrow("active")) != 0;
                stateFuzzy = cursor.getInt(cursor.getColumnIndexOrThrow("state_fuzzy")) != 0;
                deviceCollection = cursor.getInt(cursor.getColumnIndexOrThrow("device_collection"));
                isVisibleDeviceList = cursor.getInt(cursor.getColumnIndexOrThrow("is_visible_device_list")) != 0;
                return true;
            } catch(Exception e){}
        }
        return false;
    }

    @Override
    public boolean save() {
        // Children are saved only after the device row has saved, and only for lists that were
        // loaded or set. Save returns false at the first child that fails, and children saved
        // before it are not undone here.
        if(super.save()) {
            if(status != null){
                for(Status status : this.status){
                    // Status entries with attribute 0 are skipped.
                    if(status.getAttribute() != 0) {
                        status.setId(id);
                        if(!status.save())
                            return false;
                    }
                }
            }
            if(attributes != null){
                for(Attribute attribute : this.attributes){
                    attribute.setDevice(id);
                    if(!attribute.save())
                        return false;
                }
            }
            // The stored profiles are replaced rather than merged, so a profile removed from the
            // list also disappears from the table.
            if(timeProfiles != null){
                // delete all associated time profiles
                Database.delete(TimeProfile.class.getSimpleName(), "device = ?", new String[]{String.valueOf(id)});
                // insert time profiles
                for(TimeProfile tp : timeProfiles){
                    tp.setDevice(id);
                    if(!tp.save())
                        return false;
                }
            }
            if(timeProfilesDeleted != null){
                // One TimeProfile instance is reused for every deletion, with only its id changed
                // on each pass. The results of delete are ignored.
                TimeProfile tp = new TimeProfile();
                tp.setDevice(id);
                for(int tpId : timeProfilesDeleted) {
                    tp.setId(tpId);
                    tp.delete();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(){
        // Child rows are removed first, using the same keys the loaders query, and then the base
        // class removes the device row.
        Database.delete(Status.class.getSimpleName(), "id = ?", new String[]{String.valueOf(id)});
        Database.delete(Attribute.class.getSimpleName(), "device = ?", new String[]{String.valueOf(id)});
        Database.delete(TimeProfile.class.getSimpleName(), "device = ?", new String[]{String.valueOf(id)});
        return super.delete();
    }

    //
    // Status/Attributes helper methods
    //

    @Override
    public String getValue(int attribute) {
        // Calls getStatus, so the first lookup may query the database. The first entry with a
        // matching attribute wins, and null means there is no entry.
        List<Status> status = getStatus();
        if(status != null){
            for(Status value : status){
                if(value.getAttribute() == attribute)
                    return value.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the raw status value unless the attribute definition has base type datetime and one
     * of two known display patterns. If parsing fails, the raw value is returned unchanged.
     */
    public String getFormattedValue(Context context,int attribute){
        String valueStr = getValue(attribute);
        if(valueStr != null){
            DeviceAttribute deviceAttribute = Utils.data().getDeviceAttribute(attribute);
            if(deviceAttribute != null && deviceAttribute.getAttributeBaseType().equals("datetime")){
                String pattern = deviceAttribute.getDisplayPattern();
                if(pattern != null) {
                    // H:i values are hours and minutes in UTC. They are set on today's UTC date,
                    // so the time zone offset in effect today applies: "08:30" in a zone one hour
                    // ahead of UTC becomes "09:30".
                    if (pattern.equals("H:i")) {
                        final String[] tmpValues = valueStr.split(":");
                        // Values without exactly one colon, such as "08:30:00", are left as
                        // stored.
                        if(tmpValues != null && tmpValues.length == 2) {
                            try {
                                int hours = Integer.parseInt(tmpValues[0]);
                                int minutes = Integer.parseInt(tmpValues[1]);
                                Calendar sarahCalendar = Calendar.getInstance(Utils.getSarahTimeZone());
                                Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                utcCalendar.set(Calendar.HOUR_OF_DAY, hours);
                                utcCalendar.set(Calendar.MINUTE, minutes);
                                sarahCalendar.setTime(utcCalendar.getTime());
                                valueStr = String.format("%02d:%02d", sarahCalendar.get(Calendar.HOUR_OF_DAY), sarahCalendar.get(Calendar.MINUTE));
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    else if (pattern.equals("Y-m-d\\TH:i:sP")) {
                        try {
                            // ZZZZZ parses offsets written with a colon, such as +01:00.
                            SimpleDateFormat format = Utils.getSarahDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                            SimpleDateFormat userFormat = Utils.getSarahDateFormat(context.getString(R.string.DEVICE_READINGS_DATE_TIME_PATTERN));
                            Calendar sarahCalendar = Calendar.getInstance(Utils.getSarahTimeZone());
                            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            utcCalendar.setTime(format.parse(valueStr));
                            sarahCalendar.setTime(utcCalendar.getTime());
                            valueStr = userFormat.format(sarahCalendar.getTime());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return valueStr;
    }

    @Override
    public void setValue(int attribute, String value){
        // Changes every entry with this attribute, in memory only. An attribute without an entry
        // is not added, and nothing reaches the database until save.
        List<Status> status = getStatus();
        if(status != null){
            for(Status entry : status){
                if(entry.getAttribute() == attribute)
                    entry.setValue(value);
            }
        }
    }

    /**
     * Needs equal sizes, and each profile here must equal some profile in the other list.
     * Duplicate counts are not checked, so [A, A, B] matches [A, B, B].
     */
    public boolean compareTimeProfiles(Device other){
        List<TimeProfile> timeProfiles = getTimeProfiles();
        List<TimeProfile> otherTimeProfiles = other.getTimeProfiles();

        if((timeProfiles != null && otherTimeProfiles != null) && (timeProfiles.size() == otherTimeProfiles.size())) {
            for (TimeProfile timeProfile : timeProfiles) {
                boolean isIn = false;
                for (TimeProfile otherTimeProfile : otherTimeProfiles) {
                    if (timeProfile.equals(otherTimeProfile)) {
                        isIn = true;
                        break;
                    }
                }
                if (!isIn)
                    return false;
            }
            return true;
        }
        // Reached when the sizes differ or either list is null, and true only when both lists are
        // null.
        return (timeProfiles == null && otherTimeProfiles == null);
    }
}
