package com.zalvinia.sarah.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.MigrationData;
import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.HashMap;

/**
 * Singleton store over one private SharedPreferences file. init must run before any getter or
 * setter, since every method reads sharedPreferences, which stays null until then. String and
 * object values are cached in fields after the first read, so later reads come from memory until a
 * setter or purge replaces them.
 */
public class Settings {

    private static Settings settings = null;

    private static final String SETTINGS = "settings";
    private static final String SETTINGS_BACKEND_VERSION = "backend_version";
    private static final String SETTINGS_DATABASE_FILENAME = "databasefilename";
    private static final String SETTINGS_CONFIG_KEY = "config_key";
    private static final String SETTINGS_CLIENT_ID = "client_id";
    private static final String SETTINGS_PASSWORD = "password";
    private static final String SETTINGS_SINCE = "since";
    private static final String SETTINGS_EVENT_SINCE = "event_since";
    private static final String SETTINGS_PUSH = "push";
    private static final String SETTINGS_GCM_TOKEN = "gcm_token";
    private static final String SETTINGS_SARAH_ID = "sarah_id";
    private static final String SETTINGS_SARAH_START_VIEW = "start_view";
    private static final String SETTINGS_BACKEND_PUSH = "backend_push";
    private static final String SETTINGS_LAST_FLOOR_ID = "last_floor_id";
    private static final String SETTINGS_LAST_ROOM_ID = "last_room_id";
    private static final String SETTINGS_SARAH_ID_S = "sarah_ids";
    private static final String SETTINGS_HAS_SEEN_AUTOMATION_WELCOME = "has_seen_automation_welcome";
    private static final String SETTINGS_ACTION = "action";
    private static final String SETTINGS_MIGRATION_DATA = "migration_data";
    private static final String SETTINGS_HAS_LOCAL_DASHBOARD = "has_local_dashboard";
    private static final String SETTINGS_LAST_LANGUAGE = "last_language";
    private static final String SETTINGS_DISPLAY_MODE = "display_mode";

    private static final String SETTINGS_HAS_SEEN_PINCH = "has_seen_pinch";
    private static final String SETTINGS_HAS_SEEN_ROTATE = "has_seen_rotate";

    private static final String SETTINGS_NOTIFICATION_HUB_ID = "notification_hub_id";

    public static final int DISPLAY_MODE_NONE = 0;
    public static final int DISPLAY_MODE_PORTRAIT = 1;
    public static final int DISPLAY_MODE_LANDSCAPE = 2;
    
    private SharedPreferences sharedPreferences;

    private String serverInfo;
    private String databaseFileName;
    private String configKey;
    private String clientId;
    private String password;
    private String sarahId;
    private String backendVersion;
    private MigrationData migrationData;
    private int lastFloorId;
    private int lastRoomId;
    private Action action;

    private HashMap<String, Date> sinceDates = new HashMap<String, Date>();

    /**
     * Lazy creation with no synchronization, so two threads calling this at once can each build
     * their own instance.
     */
    public static Settings getInstance() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Purge all values.
     */
    public void purge() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        //Clear all entries
        editor.clear();
        // commit writes synchronously, so the file is already empty when the cached state is
        // dropped below.
        editor.commit();

        //Create a new instance of settings and use the old sharedPrefs instance
        Settings clean = new Settings();
        clean.sharedPreferences = settings.sharedPreferences;
        settings = clean;
    }

    public boolean hasSeenPinch() {
        boolean hasSeen = sharedPreferences.getBoolean(getConfigSpecificKey(SETTINGS_HAS_SEEN_PINCH), false);

        return hasSeen;
    }

    public boolean hasSeenRotate() {
        boolean hasSeen = sharedPreferences.getBoolean(getConfigSpecificKey(SETTINGS_HAS_SEEN_ROTATE), false);

        return hasSeen;
    }

    public void setSeenPinch() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getConfigSpecificKey(SETTINGS_HAS_SEEN_PINCH), true);

        editor.commit();
    }

    public void setSeenRotate() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getConfigSpecificKey(SETTINGS_HAS_SEEN_ROTATE), true);

        editor.commit();
    }

    public void saveSarahIds(SarahIds sarahIds) {

        String json = Utils.gson().toJson(sarahIds);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SETTINGS_SARAH_ID_S, json);
        editor.commit();
    }

    public SarahIds getSarahIds() {
        // With nothing stored, "[]" is parsed as SarahIds, so an empty store still yields a parsed
        // object and not null.
        String json = sharedPreferences.getString(SETTINGS_SARAH_ID_S, "[]");
        return Utils.gson().fromJson(json, SarahIds.class);
    }

    /**
     * Sets the GCM token
     *
     * @param value The GCM token
     */
    public void setGCMToken(String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SETTINGS_GCM_TOKEN, value);
        editor.commit();
    }

    /**
     * The GCM token
     *
     * @return The GCM token
     */
    public String getGCMToken() {
        String token = sharedPreferences.getString(SETTINGS_GCM_TOKEN, "");

        return token;
    }

    /**
     * Sets the push registration id received from the notification hub
     *
     * @param value The push registration id
     */
    public void setNotificationHubId(String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getConfigSpecificKey(SETTINGS_NOTIFICATION_HUB_ID), value);
        editor.commit();
    }

    /**
     * The push registration id received from the notification hub
     *
     * @return The push registration id
     */
    public String getNotificationHubId() {
        String id = sharedPreferences.getString(getConfigSpecificKey(SETTINGS_NOTIFICATION_HUB_ID), "");
        return id;
    }


    /**
     * The sarah id
     *
     * @return The sarah id
     */
    public String getSarahId() {
        // A null cache triggers a read from preferences. If nothing is stored, the read returns
        // null and is repeated on every call. The crash-report user id is set each time a read
        // happens.
        if (sarahId == null) {
            sarahId = sharedPreferences.getString(SETTINGS_SARAH_ID, null);

            Crashlytics.setUserIdentifier(sarahId);
        }

        return sarahId;
    }

    /**
     * Sets the Sarah Id
     *
     * @param sarahId The sarah id
     */
    public void setSarahId(String sarahId) {
        this.sarahId = sarahId;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SETTINGS_SARAH_ID, sarahId);
        editor.commit();

        Crashlytics.setUserIdentifier(sarahId);
    }

    /**
     * The database file name
     *
     * @return The database file name
     */
    public String getDatabaseFileName() {
        if (databaseFileName == null) {
            databaseFileName = sharedPreferences.getString(SETTINGS_DATABASE_FILENAME, null);
        }

        return databaseFileName;
    }

    /**
     * Sets the db file name
     *
     * @param value The db file name
     */
    public void setDatabaseFileName(String value) {
        databaseFileName = value;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SETTINGS_DATABASE_FILENAME, value);
        editor.commit();
    }

    /**
     * The client id
     *
     * @return The client id
     */
    public String getClientId() {
        if (clientId == null) {
            clientId = sharedPreferences.getString(SETTINGS_CLIENT_ID, null);
        }

        return clientId;
    }

    /**
     * Sets the client id
     *
     * @param value The client id
     */
    public void setClientId(String value) {
        clientId = value;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SETTINGS_CLIENT_ID, value);
        editor.commit();
    }

    /**
     * The password
     *
     * @return The password
     */
    public String getPassword() {
        if (password == null) {
            password = sharedPreferences.getString(SETTINGS_PASSWORD, null);
        }

        return password;
    }

    /**
     * Sets the password
     *
     * @param value The password
     */
    public void setPassword(String value) {
        password = value;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SETTINGS_PASSWORD, value);
        editor.commit();
    }

    /**
     * The config key
     *
     * @return The config key
     */
    public String getConfigKey() {
        if (configKey == null) {
            configKey = sharedPreferences.getString(SETTINGS_CONFIG_KEY, null);
        }

        return configKey;
    }

    /**
     * Sets the config key
     *
     * @param value The config key
     */
    public void setConfigKey(String value) {
        configKey = value;
        backendVersion = null;
        lastFloorId = 0;
        lastRoomId = 0;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SETTINGS_CONFIG_KEY, value);
        editor.commit();
    }

    /**
     * If push should be enabled or not
     *
     * @return True if push is enabled
     */
    public boolean getPushSetting() {
        return sharedPreferences.getBoolean(getConfigSpecificKey(SETTINGS_PUSH), true);
    }

    /**
     * Sets whether push is enabled or not
     *
     * @param value The push settings
     */
    public void setPushSetting(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getConfigSpecificKey(SETTINGS_PUSH), value);
        editor.commit();
    }

    /**
     * If backend push should be enabled or not
     *
     * @return True if backend push is enabled
     */
    public boolean getBackendPushSetting() {
        return sharedPreferences.getBoolean(getConfigSpecificKey(SETTINGS_BACKEND_PUSH), false);
    }

    /**
     * Sets whether backend push is enabled or not
     *
     * @param value The push settings
     */
    public void setBackendPushSetting(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getConfigSpecificKey(SETTINGS_BACKEND_PUSH), value);
        editor.commit();
    }

    /**
     * Returns the id of the last read floor
     *
     * @return The id of the last read floor
     */
    public int getLastFloorId() {
        // Zero marks "not loaded", so a stored id of 0 is read from preferences on every call. The
        // key depends on the config key, so setConfigKey resets the cache.
        if (lastFloorId == 0) {
            lastFloorId = sharedPreferences.getInt(getConfigSpecificKey(SETTINGS_LAST_FLOOR_ID), 0);
        }

        return lastFloorId;
    }

    /**
     * Sets the id of the last read floor
     *
     * @param value The id of the last read floor
     */
    public void setLastFloorId(int value) {
        lastFloorId = value;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getConfigSpecificKey(SETTINGS_LAST_FLOOR_ID), value);
        editor.commit();
    }

    /**
     * Returns the id of the last read room
     *
     * @return The id of the last read room
     */
    public int getLastRoomId() {
        // Same caching rule as the last floor id: 0 means "not loaded", and setConfigKey resets
        // the cache.
        if (lastRoomId == 0) {
            lastRoomId = sharedPreferences.getInt(getConfigSpecificKey(SETTINGS_LAST_ROOM_ID), 0);
        }

        return lastRoomId;
    }

    /**
     * Sets the id of the last read room
     *
     * @param value The id of the last read room
     */
    public void setLastRoomId(int value) {
        lastRoomId = value;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getConfigSpecificKey(SETTINGS_LAST_ROOM_ID), value);
        editor.commit();
    }

    /**
     * Returns the id of the start view
     *
     * @return The id of the start view
     */
    public int getStartViewId() {
        // -1 means no start view is stored. The catch turns a stored non-int value, which makes
        // getInt throw, into -1 as well.
        int result = -1;

        try {
            result = sharedPreferences.getInt(getConfigSpecificKey(SETTINGS_SARAH_START_VIEW), -1);
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Sets the id of the start view
     *
     * @param value The id of the start view
     */
    public void setStartViewId(int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getConfigSpecificKey(SETTINGS_SARAH_START_VIEW), value);
        editor.commit();
    }

    /**
     * Returns the display mode
     *
     * @return The display mode
     */
    public int getDisplayMode() {
        // Falls back to DISPLAY_MODE_NONE (0) when nothing is stored or the stored value is not an
        // int.
        int result = 0;

        try {
            result = sharedPreferences.getInt(getConfigSpecificKey(SETTINGS_DISPLAY_MODE), DISPLAY_MODE_NONE);
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Sets the display mode
     *
     * @param value The display mode
     */
    public void setDisplayMode(int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getConfigSpecificKey(SETTINGS_DISPLAY_MODE), value);
        editor.commit();
    }

    /**
     * Returns a key which is specific to a configuration
     *
     * @param prefix The prefix for the key
     * @return The config key specific key
     */
    private String getConfigSpecificKey(String prefix) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(prefix);

        String configKey = getConfigKey();
        if (configKey != null) {
            buffer.append(configKey);
        }

        return buffer.toString();
    }

    /**
     * The since date for a configuration
     *
     * @return The since date, or null if none is stored
     */
    public Date getSince() {
        String configKey = getConfigSpecificKey(SETTINGS_SINCE);
        Date date = null;

        // The cache is keyed by the full config-specific key, so switching configuration never
        // returns another configuration's date.
        if (sinceDates.containsKey(configKey)) {
            date = sinceDates.get(configKey);
        } else {
            long mSeconds = sharedPreferences.getLong(getConfigSpecificKey(SETTINGS_SINCE), 0);
            // A stored 0, or no entry, means no date. The result is not cached, so the next call
            // reads preferences again.
            if (mSeconds != 0) {
                date = new Date(mSeconds);
                sinceDates.put(configKey, date);
            }
        }

        return date;
    }

    public void setSince(Date value) {
        String configKey = getConfigSpecificKey(SETTINGS_SINCE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null value removes both the stored entry and the cached one, so getSince returns null
        // again afterwards.
        if (value != null) {
            editor.putLong(configKey, value.getTime());

            sinceDates.put(configKey, value);
        } else {
            editor.remove(configKey);

            sinceDates.remove(configKey);
        }

        editor.commit();
    }

    /**
     * The event since date for a configuration
     *
     * @return The event since date, or null if none is stored
     */
    public Date getEventSince() {
        // Same caching and 0-means-absent rules as getSince, under the event_since prefix.
        String configKey = getConfigSpecificKey(SETTINGS_EVENT_SINCE);
        Date date = null;

        if (sinceDates.containsKey(configKey)) {
            date = sinceDates.get(configKey);
        } else {
            long mSeconds = sharedPreferences.getLong(getConfigSpecificKey(SETTINGS_EVENT_SINCE), 0);
            if (mSeconds != 0) {
                date = new Date(mSeconds);
                sinceDates.put(configKey, date);
            }
        }

        return date;
    }

    public void setEventSince(Date value) {
        String configKey = getConfigSpecificKey(SETTINGS_EVENT_SINCE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null value clears both the stored and the cached date.
        if (value != null) {
            editor.putLong(configKey, value.getTime());

            sinceDates.put(configKey, value);
        } else {
            editor.remove(configKey);

            sinceDates.remove(configKey);
        }

        editor.commit();
    }

    /**
     * The backend version
     *
     * @return The backend version / api version
     */
    public String getBackendVersion() {
        // The cached value is dropped by setConfigKey, since the stored key depends on the
        // config key.
        if (backendVersion == null) {
            backendVersion = sharedPreferences.getString(getConfigSpecificKey(SETTINGS_BACKEND_VERSION), null);
        }
        return backendVersion;
    }

    /**
     * Sets the backend version
     *
     * @param value The backend version / api version
     */
    public void setBackendVersion(String value) {
        backendVersion = value;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getConfigSpecificKey(SETTINGS_BACKEND_VERSION), value);
        editor.commit();
    }

    public boolean hasSeenAutomationWelcome() {
        boolean hasSeen = sharedPreferences.getBoolean(getConfigSpecificKey(SETTINGS_HAS_SEEN_AUTOMATION_WELCOME), false);

        return hasSeen;
    }

    public void setSeenAutomationWelcome() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getConfigSpecificKey(SETTINGS_HAS_SEEN_AUTOMATION_WELCOME), true);

        editor.commit();
    }

    public boolean hasLocalDashboard() {
        boolean has = sharedPreferences.getBoolean(getConfigSpecificKey(SETTINGS_HAS_LOCAL_DASHBOARD), false);

        return has;
    }

    public void setHasLocalDashboard(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getConfigSpecificKey(SETTINGS_HAS_LOCAL_DASHBOARD), value);

        editor.commit();
    }

    public Action getAction() {
        // A stored null, or no entry, keeps the cache null, so preferences are read again on each
        // call.
        if (action == null) {
            String json = sharedPreferences.getString(SETTINGS_ACTION, null);
            
            if (json != null) {
                action = Utils.gson().fromJson(json, Action.class);
            } else {
                action = null;
            }
        }

        return action;
    }
    
    public void setAction(Action value) {
        action = value;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        String json = null;
        if (value != null) {
            json = Utils.gson().toJson(action);
        }
        
        // A null string passed to putString removes the entry, so a later getAction returns null.
        editor.putString(SETTINGS_ACTION, json);
        editor.commit();
    }

    public MigrationData getMigrationData() {
        if (migrationData == null) {
            String json = sharedPreferences.getString(SETTINGS_MIGRATION_DATA, null);

            if (json != null) {
                migrationData = Utils.gson().fromJson(json, MigrationData.class);
            } else {
                migrationData = null;
            }
        }

        return migrationData;
    }

    public void setMigrationData(MigrationData value) {
        migrationData = value;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        String json = null;
        if (value != null) {
            json = Utils.gson().toJson(migrationData);
        }

        // A null value removes the stored migration data.
        editor.putString(SETTINGS_MIGRATION_DATA, json);
        editor.commit();
    }

    public void setLastLanguage(String language) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SETTINGS_LAST_LANGUAGE, language);
        editor.commit();
    }

    public String getLastLanguage() {
        String language = sharedPreferences.getString(SETTINGS_LAST_LANGUAGE, null);

        return language;
    }
}
