/*
 * Holds a service record that Gson fills from JSON and that is stored in and loaded from a
 * database row, like Resource. Its ServiceStatus shares the service's id and is handled apart from
 * the service's own columns. getStatus loads the status lazily while holding the Database lock.
 * save writes the status after the service, and only when one was set or loaded. selectedViewId is
 * state kept only in memory and is never serialized or persisted.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Database;
import com.google.gson.annotations.SerializedName;

public class Service extends Entity {

    public static final String SERVICE_KEY_SURVEILLANCE = "surveillance";
    public static final String SERVICE_KEY_INTERCOM = "intercom";
    public static final String SERVICE_KEY_CLIMATE = "climate";
    public static final String SERVICE_KEY_VIEWS = "views";
    public static final String SERVICE_KEY_SECURITY = "security";
    public static final String SERVICE_KEY_REMOTE_ACCESS = "remote_access";
    public static final String SERVICE_KEY_ENERGY_MANAGEMENT = "energy";
    public static final String SERVICE_KEY_MOOD = "mood";
    public static final String SERVICE_KEY_ACTIVITY_SIMULATION = "activity_simulation";
    public static final String SERVICE_KEY_MULTIROOM_AUDIO = "multiroom_audio";
    public static final String SERVICE_KEY_WEATHER = "weather";
    public static final String SERVICE_KEY_AUTOMATION = "automation";

    @SerializedName("title")
    private String title;

    @SerializedName("image")
    private Integer image;

    @SerializedName("key")
    private String key;

    @SerializedName("sort_order")
    private Integer sortOrder;

    @SerializedName("visible_in_app")
    private Boolean visibleInApp;

    @SerializedName("status")
    private ServiceStatus status;

    /**
     * transient makes Gson skip this field, and getContentValues does not write it, so it starts
     * at -1 each time an object is built or loaded.
     */
    private transient int selectedViewId = -1;

    public void setSelectedViewId(int selectedViewId) {
        this.selectedViewId = selectedViewId;
    }

    public int getSelectedViewId() {
        return this.selectedViewId;
    }

    public String getTitle() {
        return title;
    }

    public int getImage() {
        return image != null ? image : 0;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getSortOrder() {
        return sortOrder != null ? sortOrder : 0;
    }

    /**
     * Builds and loads the status on first use and caches it afterwards, so later calls skip the
     * database. The result of load is ignored, so a status that failed to load is still cached and
     * returned. The new status takes this service's id, which must already be set for the lookup
     * to match.
     */
    public ServiceStatus getStatus() {
        if (status == null) {
            Database.acquire();

                status = new ServiceStatus();
                status.setId(getId());
                status.load();

            Database.release();
        }

        return status;
    }

    public void setStatus (ServiceStatus status) {
        this.status = status;
    }

    public boolean isVisibleInApp() {
        return visibleInApp != null ? visibleInApp : false;
    }

    /**
     * Unlike Resource, the boxed fields are put as they are, so null values stay null in the row.
     * The status is not among these columns and is saved separately in save.
     */
    @Override
    public ContentValues getContentValues(boolean forUpdate) {
        ContentValues cv = super.getContentValues(forUpdate);

        cv.put("title", title);
        cv.put("image", image);
        cv.put("key", key);
        cv.put("sort_order", sortOrder);
        cv.put("visible_in_app", visibleInApp);

        return cv;
    }

    @Override
    public String getSortBy() {
        return "sort_order";
    }

    /**
     * Reads only the service's own columns. The status is loaded later and lazily by getStatus.
     */
    @Override
    public boolean load(Cursor cursor) {
        if (super.load(cursor)) {
            try {
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                image = cursor.getInt(cursor.getColumnIndexOrThrow("image"));
                key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
                sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
                // The boolean is stored as an integer, and any nonzero value reads back as true.
                visibleInApp = cursor.getInt(cursor.getColumnIndexOrThrow("visible_in_app")) == 0 ? false : true;

                return true;
            } catch (Exception exception) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The service is saved first, and if that fails, false is returned without touching the
     * status. The status id is then set from id after super.save has run, so the status row keys
     * to the service. With no status set or loaded, only the service is written.
     */
    @Override
    public boolean save() {
        if (super.save()) {
            if (status != null) {
                status.setId(id);

                return status.save();
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
