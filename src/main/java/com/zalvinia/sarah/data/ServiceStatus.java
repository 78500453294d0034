/*
 * Holds the status of one service, filled from JSON by Gson and copied to and from one database
 * row. Gson fills the annotated fields from keys such as players or service.security.state,
 * getContentValues flattens every stored field into one column each, and load reads a Cursor row
 * back into the same fields. List and map fields go through Utils.objectToString on the way out
 * and Utils.stringToObject on the way back, while strings and numbers are stored directly.
 * Nullable numbers and flags are written through getters that fall back to 0 or false. Holiday
 * begin and end stay as text and become Date objects only in their accessors.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ServiceStatus extends Entity {

	/**
	 * Known string values for the state fields below. Activity simulation and remote access both
	 * use the text active, so the string alone does not tell which of the two it came from.
	 */
	public static final String ACTIVITY_SIMULATION_STATE_ACTIVE = "active";
	public static final String SECURITY_STATE_ARMED = "armed";
	public static final String SECURITY_STATE_DISARMED = "disarmed";
	public static final String SECURITY_STATE_ALARM = "alarm";
	public static final String SECURITY_STATE_PRE_ALARM = "pre_alarm";
	public static final String SECURITY_STATE_ARMING = "arming";
	public static final String SECURITY_STATE_DISARMING = "disarming";
	public static final String ACTIVITY_SIMULATION_STATE_STARTING = "starting";
	public static final String ACTIVITY_SIMULATION_STATE_STOPPING = "stopping";
	public static final String ACTIVITY_SIMULATION_STATE_STOPPED = "stopped";
	public static final String REMOTE_ACCESS_STATE_INACTIVE = "inactive";
	public static final String REMOTE_ACCESS_STATE_ACTIVE = "active";

	/**
	 * The annotation gives the JSON key Gson reads and writes. The database column usually has the
	 * same name, except that keys containing dots use underscores in getContentValues and load.
	 */
	@SerializedName("players")
	private List<Integer> players;
	@SerializedName("speakers")
	private List<Integer> speakers;
	@SerializedName("speaker_groups")
	private List<Integer> speakerGroups;
	@SerializedName("sources")
	private List<Integer> sources;
	/**
	 * These nested structures are not plain columns, so getContentValues and load pass them
	 * through the same Utils string conversion as the integer lists.
	 */
	@SerializedName("current")
	private List<AttributeValue> current;
	@SerializedName("forecast")
	private Map<String, List<AttributeValue>> forecast;
	@SerializedName("location")
	private String location;
	@SerializedName("source")
	private String source;
	@SerializedName("source_copyright")
	private String sourceCopyright;
	@SerializedName("away_climate_profile")
	private Integer awayClimateProfile;
	@SerializedName("climate_mode")
	private Integer climateMode;
	@SerializedName("has_cooling")
	private Boolean hasCooling;
	@SerializedName("holiday_mode_active")
	private Boolean holidayModeActive;
	/**
	 * Kept as text in HOLIDAY_DATE_FORMAT rather than as a Date, so the exact string goes
	 * unchanged into JSON and the database. getHolidayBegin parses it again on every call.
	 */
	@SerializedName("holiday_begin")
	private String holidayBegin;
	@SerializedName("holiday_end")
	private String holidayEnd;
	@SerializedName("holiday_prestart")
	private Integer holidayPrestart;
	@SerializedName("climate_zones")
	private List<Integer> climateZones;
	@SerializedName("devices")
	private List<Integer> devices;
	@SerializedName("service.activitysimulation.state")
	private String serviceActivitySimulationState;
	@SerializedName("state")
	private String state;
	/**
	 * Unlike the holiday fields this is a real Date. It is stored as epoch milliseconds in
	 * state_lastupdate.
	 */
	@SerializedName("state_lastupdate")
	private Date stateLastUpdate;
	@SerializedName("state_detail")
	private String stateDetail;
	/**
	 * Only a setter exists, and neither getContentValues nor load touches this field, so it lives
	 * only in memory and in whatever Gson writes from this object.
	 */
	@SerializedName("user_auth")
	private String userAuth;
	@SerializedName("settings_actions")
	private List<Integer> settingsActions;
	@SerializedName("settings_actions_available")
	private List<Integer> settingsActionsAvailable;
	@SerializedName("settings_areas")
	private List<Integer> settingsAreas;
	@SerializedName("settings_areas_available")
	private List<Integer> settingsAreasAvailable;
	@SerializedName("settings_devices")
	private List<Integer> settingsDevices;
	@SerializedName("settings_devices_available")
	private List<Integer> settingsDevicesAvailable;
	@SerializedName("service.security.state")
	private String serviceSecurityState;
	@SerializedName("actions_armed")
	private List<SecurityObject> actionsArmed;
	@SerializedName("actions_disarmed")
	private List<SecurityObject> actionsDisarmed;
	@SerializedName("alarming")
	private List<SecurityObject> alarming;
	@SerializedName("usage_circuits")
	private List<EnergyCircuit> usageCircuits;
	@SerializedName("usage_devices")
	private List<EnergyDevice> usageDevices;
	@SerializedName("core.energy.consumption")
	private Double energyConsumption;
	@SerializedName("countdown")
	private Integer countdown;
	@SerializedName("countdown_prealarm")
	private Integer countdownPreAlarm;
	@SerializedName("tts_language")
	private String ttsLanguage;
	@SerializedName("tts_message")
	private String ttsMessage;
	@SerializedName("active_duration")
    private Integer activeDuration;
	@SerializedName("active_started")
	private String activeStarted;
    @SerializedName("active_until")
    private String activeUntil;
	@SerializedName("remote_url")
	private String remoteUrl;
	@SerializedName("remote_login")
	private String remoteLogin;
	@SerializedName("remote_password")
	private String remotePassword;
	/**
	 * Both keys and values are strings. The map is stored as one converted string in
	 * config_durations.
	 */
	@SerializedName("config_durations")
	private Map<String, String> configDurations;

	/**
	 * Uses a literal T between date and time and has no zone field. How the text maps to an
	 * instant depends on how Utils.getSarahDateFormat configures the formatter.
	 */
	private static final String HOLIDAY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public List<Integer> getPlayers() {
		return players;
	}

	public List<Integer> getSpeakers() {
		return speakers;
	}

	public List<Integer> getSpeakerGroups() {
		return speakerGroups;
	}

	public List<Integer> getSources() {
		return sources;
	}

	/**
	 * Returns a freshly parsed Date, or null when the stored text is null, empty or does not match
	 * the pattern.
	 */
	public Date getHolidayBegin() {
		return parseHolidayDate(holidayBegin);
	}

	/**
	 * Passing null stores an empty string, which getHolidayBegin turns back into null.
	 */
	public void setHolidayBegin(Date holidayBegin) {
		this.holidayBegin = formatHolidayDate(holidayBegin);
	}

	public Date getHolidayEnd() {
		return parseHolidayDate(holidayEnd);
	}

	public void setHolidayEnd(Date holidayEnd) {
		this.holidayEnd = formatHolidayDate(holidayEnd);
	}

	public int getHolidayPrestart() {
		return holidayPrestart != null ? holidayPrestart : 0;
	}

	/**
	 * Returns the value just stored, unboxed from the Integer field.
	 */
	public int setHolidayPrestart(int holidayPrestart) {
		return this.holidayPrestart = holidayPrestart;
	}

	public List<Integer> getClimateZones() {
		return climateZones;
	}

	public List<AttributeValue> getCurrent() {
		return current;
	}

	public Map<String, List<AttributeValue>> getForecast() {
		return forecast;
	}

	public String getLocation() {
		return location;
	}

	public String getSource() {
		return source;
	}

	public String getSourceCopyright() {
		return sourceCopyright;
	}

	/**
	 * A key missing from the JSON leaves the boxed field null, and the getter then reports 0.
	 * getContentValues writes that same 0, so after a save and load a missing value and an
	 * explicit 0 can no longer be told apart.
	 */
	public int getAwayClimateProfile() {
		return awayClimateProfile != null ? awayClimateProfile : 0;
	}

	public void setAwayClimateProfile(int awayClimateProfile) {
		this.awayClimateProfile = awayClimateProfile;
	}

	public int getClimateMode() {
		return climateMode != null ? climateMode : 0;
	}

	public void setClimateMode(int climateMode) {
		this.climateMode = climateMode;
	}

	/**
	 * Reports false when the key was absent. As with the numeric getters, that false is what gets
	 * stored.
	 */
	public boolean hasCooling() {
		return hasCooling != null ? hasCooling : false;
	}

	public void setHasCooling(boolean hasCooling) {
		this.hasCooling = hasCooling;
	}

	public boolean holidayModeActive() {
		return holidayModeActive != null ? holidayModeActive : false;
	}

	public void setHolidayModeActive(boolean holidayModeActive) {
		this.holidayModeActive = holidayModeActive;
	}

	public List<Integer> getDevices() {
		return devices;
	}

	public String getServiceActivitySimulationState() {
		return serviceActivitySimulationState;
	}

	public void setServiceActivitySimulationState(String serviceActivitySimulationState) {
		this.serviceActivitySimulationState = serviceActivitySimulationState;
	}

	/**
	 * May be null after Gson parsing. After load it is never null: a row written from a null value
	 * comes back as the Date at epoch 0.
	 */
	public Date getStateLastUpdate() { return stateLastUpdate; }

	public String getStateDetail() { return stateDetail; }

	public List<Integer> getSettingsActions() { return settingsActions; }

	public void setSettingsActions(List<Integer> settingsActions) {
		this.settingsActions = settingsActions;
	}

	public List<Integer> getSettingsActionsAvailable() { return settingsActionsAvailable; }

	public List<Integer> getSettingsAreas() { return settingsAreas; }

	public void setSettingsAreas(List<Integer> settingsAreas) {
		this.settingsAreas = settingsAreas;
	}

	public List<Integer> getSettingsAreasAvailable() { return settingsAreasAvailable; }

	public List<Integer> getSettingsDevices() { return settingsDevices; }

	public void setSettingsDevices(List<Integer> settingsDevices) {
		this.settingsDevices = settingsDevices;
	}

	public List<Integer> getSettingsDevicesAvailable() { return settingsDevicesAvailable; }

	public String getServiceSecurityState() {
		return serviceSecurityState;
	}

	public void setServiceSecurityState(String serviceSecurityState) {
		this.serviceSecurityState = serviceSecurityState;
	}

	public List<SecurityObject> getActionsArmed() {
		return actionsArmed;
	}

	public void setActionsArmed(List<SecurityObject> actionsArmed) {
		this.actionsArmed = actionsArmed;
	}

	public List<SecurityObject> getActionsDisarmed() {
		return actionsDisarmed;
	}

	public void setActionsDisarmed(List<SecurityObject> actionsDisarmed) {
		this.actionsDisarmed = actionsDisarmed;
	}

	public List<SecurityObject> getAlarming() {
		return alarming;
	}

	public void setAlarming(List<SecurityObject> alarming) {
		this.alarming = alarming;
	}

	public void setUserAuth(String userAuth) {
		this.userAuth = userAuth;
	}

	public List<EnergyCircuit> getUsageCircuits() {
		return usageCircuits;
	}

	public List<EnergyDevice> getUsageDevices() {
		return usageDevices;
	}

	/**
	 * Returns 0.0 when the key was absent. That default is also what goes into
	 * core_energy_consumption.
	 */
	public double getEnergyConsumption() {
		return energyConsumption != null ? energyConsumption : 0;
	}

	public int getCountdownPreAlarm() {
		return countdownPreAlarm != null ? countdownPreAlarm : 0;
	}

	public void setCountdownPreAlarm(int countdownPreAlarm) {
		this.countdownPreAlarm = countdownPreAlarm;
	}

	public int getCountdown() {
		return countdown != null ? countdown : 0;
	}

	public void setCountdown(int countdown) {
		this.countdown = countdown;
	}

	public String getTtsLanguage() {
		return ttsLanguage;
	}

	public void setTtsLanguage(String ttsLanguage) {
		this.ttsLanguage = ttsLanguage;
	}

	public String getTtsMessage() {
		return ttsMessage;
	}

	public void setTtsMessage(String ttsMessage) {
		this.ttsMessage = ttsMessage;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getActiveDuration() {
		return activeDuration != null ? activeDuration : 0;
	}

	public void setActiveDuration(int activeDuration) {
		this.activeDuration = activeDuration;
	}

	public String getActiveStarted() {
		return activeStarted;
	}

	public void setActiveStarted(String activeStarted) {
		this.activeStarted = activeStarted;
	}

	public String getActiveUntil() {
		return activeUntil;
	}

	public void setActiveUntil(String activeUntil) {
		this.activeUntil = activeUntil;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getRemoteLogin() {
		return remoteLogin;
	}

	public void setRemoteLogin(String remoteLogin) {
		this.remoteLogin = remoteLogin;
	}

	public String getRemotePassword() {
		return remotePassword;
	}

	public void setRemotePassword(String remotePassword) {
		this.remotePassword = remotePassword;
	}

	public Map<String, String> getConfigDurations() {
		return configDurations;
	}

	public void setConfigDurations(Map<String, String> configDurations) {
		this.configDurations = configDurations;
	}

	@Override
	public ContentValues getContentValues(boolean forUpdate) {
		// Starts from the Entity columns so the row keeps them. A key put below with the same name
		// as one from Entity would replace it, because ContentValues keeps one value per key.
		ContentValues cv = super.getContentValues(forUpdate);
		// Collections become single strings. load must read each one back with the matching
		// generic type.
		cv.put("players", Utils.objectToString(players));
		cv.put("speakers", Utils.objectToString(speakers));
		cv.put("speaker_groups", Utils.objectToString(speakerGroups));
		cv.put("sources", Utils.objectToString(sources));
		cv.put("current", Utils.objectToString(current));
		cv.put("forecast", Utils.objectToString(forecast));
		cv.put("location", location);
		cv.put("source", source);
		cv.put("source_copyright", sourceCopyright);
		// Written through the getter rather than the raw field, so a null becomes 0 in the column.
		cv.put("away_climate_profile", getAwayClimateProfile());
		cv.put("climate_mode", getClimateMode());
		// The Boolean is stored here and read back in load as an integer, where any nonzero value
		// means true.
		cv.put("has_cooling", hasCooling());
		cv.put("holiday_mode_active", holidayModeActive());
		// The raw holiday text is stored, so whatever string arrived is kept exactly, including an
		// empty string set for a null date.
		cv.put("holiday_begin", holidayBegin);
		cv.put("holiday_end", holidayEnd);
		cv.put("holiday_prestart", getHolidayPrestart());
		cv.put("climate_zones", Utils.objectToString(climateZones));
		cv.put("devices", Utils.objectToString(devices));
		// The column name swaps the dots of the JSON key for underscores, and load must use the
		// same name.
		cv.put("service_activitysimulation_state", getServiceActivitySimulationState());
		// A null date is written as 0. For example, a status with no state_lastupdate key stores 0
		// here, and load then produces new Date(0) rather than null.
		cv.put("state_lastupdate", stateLastUpdate != null ? stateLastUpdate.getTime() : 0L);
		cv.put("state_detail", getStateDetail());
		cv.put("settings_actions", Utils.objectToString(getSettingsActions()));
		cv.put("settings_actions_available", Utils.objectToString(getSettingsActionsAvailable()));
		cv.put("settings_areas", Utils.objectToString(getSettingsAreas()));
		cv.put("settings_areas_available", Utils.objectToString(getSettingsAreasAvailable()));
		cv.put("settings_devices", Utils.objectToString(getSettingsDevices()));
		cv.put("settings_devices_available", Utils.objectToString(getSettingsDevicesAvailable()));
		// Like the activity simulation state, this dotted JSON key is stored under an underscored
		// column name.
		cv.put("service_security_state", getServiceSecurityState());
		cv.put("actions_armed", Utils.objectToString(getActionsArmed()));
		cv.put("actions_disarmed", Utils.objectToString(getActionsDisarmed()));
		cv.put("alarming", Utils.objectToString(getAlarming()));
		cv.put("usage_circuits", Utils.objectToString(getUsageCircuits()));
		cv.put("usage_devices", Utils.objectToString(getUsageDevices()));
		cv.put("core_energy_consumption", getEnergyConsumption());
		cv.put("countdown", getCountdown());
		cv.put("countdown_prealarm", getCountdownPreAlarm());
		cv.put("tts_language", getTtsLanguage());
		cv.put("tts_message", getTtsMessage());
		cv.put("state", getState());
		cv.put("active_duration", getActiveDuration());
		cv.put("active_started", getActiveStarted());
		cv.put("active_until", getActiveUntil());
		cv.put("remote_url", getRemoteUrl());
		cv.put("remote_login", getRemoteLogin());
		cv.put("remote_password", getRemotePassword());
		// Last column written. Every column added here also needs a matching read in load, or the
		// round trip loses the field.
		cv.put("config_durations", Utils.objectToString(configDurations));
		return cv;
	}

	@Override
	public boolean load(Cursor cursor) {
		// Reads this class's columns only if Entity accepted the row first. Each collection field
		// looks up its own declared generic type and hands it to Utils.stringToObject.
		if (super.load(cursor)) {
			try {
				// getDeclaredField takes the Java field name, not the column name. If a field is
				// renamed without updating this string, NoSuchFieldException is thrown, the catch
				// absorbs it and load returns false.
				Field playersField = ServiceStatus.class.getDeclaredField("players");
				// getGenericType yields the full parameterized type, such as a List of Integer, so
				// the element type reaches the converter instead of a raw List.
				Type playersType = playersField.getGenericType();
				// Unchecked cast. The result has the declared type only if Utils.stringToObject
				// honours the Type it was given.
				players = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("players")), playersType);
				Field speakersField = ServiceStatus.class.getDeclaredField("speakers");
				Type speakersType = speakersField.getGenericType();
				speakers = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("speakers")), speakersType);
				Field speakerGroupsField = ServiceStatus.class.getDeclaredField("speakerGroups");
				Type speakerGroupsType = speakerGroupsField.getGenericType();
				speakerGroups = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("speaker_groups")), speakerGroupsType);
				Field sourcesField = ServiceStatus.class.getDeclaredField("sources");
				Type sourcesType = sourcesField.getGenericType();
				sources = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("sources")), sourcesType);
				Field currentField = ServiceStatus.class.getDeclaredField("current");
				Type currentType = currentField.getGenericType();
				current = (List<AttributeValue>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("current")), currentType);
				Field forecastField = ServiceStatus.class.getDeclaredField("forecast");
				Type forecastType = forecastField.getGenericType();
				forecast = (Map<String, List<AttributeValue>>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("forecast")), forecastType);
				// Plain string columns are assigned directly, and a null column gives a null
				// field.
				location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
				source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
				sourceCopyright = cursor.getString(cursor.getColumnIndexOrThrow("source_copyright"));
				// After this the boxed field is non-null, so the getter's fallback to 0 no longer
				// applies.
				awayClimateProfile = cursor.getInt(cursor.getColumnIndexOrThrow("away_climate_profile"));
				climateMode = cursor.getInt(cursor.getColumnIndexOrThrow("climate_mode"));
				// Converts the stored flag back to a boolean: 0 means false, and any other integer
				// means true.
				hasCooling = cursor.getInt(cursor.getColumnIndexOrThrow("has_cooling")) != 0;
				holidayModeActive = cursor.getInt(cursor.getColumnIndexOrThrow("holiday_mode_active")) != 0;
				holidayBegin = cursor.getString(cursor.getColumnIndexOrThrow("holiday_begin"));
				holidayEnd = cursor.getString(cursor.getColumnIndexOrThrow("holiday_end"));
				holidayPrestart = cursor.getInt(cursor.getColumnIndexOrThrow("holiday_prestart"));
				Field climateZonesField = ServiceStatus.class.getDeclaredField("climateZones");
				Type climateZonesType = climateZonesField.getGenericType();
				climateZones = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("climate_zones")), climateZonesType);
				Field devicesField = ServiceStatus.class.getDeclaredField("devices");
				Type devicesType = devicesField.getGenericType();
				devices = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("devices")), devicesType);
				serviceActivitySimulationState = cursor.getString(cursor.getColumnIndexOrThrow("service_activitysimulation_state"));
				// Always creates a Date, so the 0 written for a missing timestamp comes back as
				// epoch 0.
				stateLastUpdate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("state_lastupdate")));
				stateDetail = cursor.getString(cursor.getColumnIndexOrThrow("state_detail"));
				Field settingsActionsField = ServiceStatus.class.getDeclaredField("settingsActions");
				Type settingsActionsType = settingsActionsField.getGenericType();
				settingsActions = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("settings_actions")), settingsActionsType);
				Field settingsActionsAvailableField = ServiceStatus.class.getDeclaredField("settingsActionsAvailable");
				Type settingsActionsAvailableType = settingsActionsAvailableField.getGenericType();
				settingsActionsAvailable = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("settings_actions_available")), settingsActionsAvailableType);
				Field settingsAreasField = ServiceStatus.class.getDeclaredField("settingsAreas");
				Type settingsAreasType = settingsAreasField.getGenericType();
				settingsAreas = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("settings_areas")), settingsAreasType);
				Field settingsAreasAvailableField = ServiceStatus.class.getDeclaredField("settingsAreasAvailable");
				Type settingsAreasAvailableType = settingsAreasAvailableField.getGenericType();
				settingsAreasAvailable = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("settings_areas_available")), settingsAreasAvailableType);
				Field settingsDevicesField = ServiceStatus.class.getDeclaredField("settingsDevices");
				Type settingsDevicesType = settingsDevicesField.getGenericType();
				settingsDevices = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("settings_devices")), settingsDevicesType);
				Field settingsDevicesAvailableField = ServiceStatus.class.getDeclaredField("settingsDevicesAvailable");
				Type settingsDevicesAvailableType = settingsDevicesAvailableField.getGenericType();
				settingsDevicesAvailable = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("settings_devices_available")), settingsDevicesAvailableType);
				serviceSecurityState = cursor.getString(cursor.getColumnIndexOrThrow("service_security_state"));
				Field actionsArmedField = ServiceStatus.class.getDeclaredField("actionsArmed");
				Type actionsArmedType = actionsArmedField.getGenericType();
				actionsArmed = (List<SecurityObject>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("actions_armed")), actionsArmedType);
				Field actionsDisarmedField = ServiceStatus.class.getDeclaredField("actionsDisarmed");
				Type actionsDisarmedType = actionsDisarmedField.getGenericType();
				actionsDisarmed = (List<SecurityObject>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("actions_disarmed")), actionsDisarmedType);
				Field alarmingField = ServiceStatus.class.getDeclaredField("alarming");
				Type alarmingType = alarmingField.getGenericType();
				alarming = (List<SecurityObject>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("alarming")), alarmingType);
				Field usageCircuitsField = ServiceStatus.class.getDeclaredField("usageCircuits");
				Type usageCircuitsType = usageCircuitsField.getGenericType();
				usageCircuits = (List<EnergyCircuit>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("usage_circuits")), usageCircuitsType);
				Field usageDevicesField = ServiceStatus.class.getDeclaredField("usageDevices");
				Type usageDevicesType = usageDevicesField.getGenericType();
				usageDevices = (List<EnergyDevice>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("usage_devices")), usageDevicesType);
				// Read as a double. It pairs with the 0.0 default that getContentValues writes
				// when the value was absent.
				energyConsumption = cursor.getDouble(cursor.getColumnIndexOrThrow("core_energy_consumption"));
				countdown = cursor.getInt(cursor.getColumnIndexOrThrow("countdown"));
				countdownPreAlarm = cursor.getInt(cursor.getColumnIndexOrThrow("countdown_prealarm"));
				ttsLanguage = cursor.getString(cursor.getColumnIndexOrThrow("tts_language"));
				ttsMessage = cursor.getString(cursor.getColumnIndexOrThrow("tts_message"));
				state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
				activeDuration = cursor.getInt(cursor.getColumnIndexOrThrow("active_duration"));
				activeStarted = cursor.getString(cursor.getColumnIndexOrThrow("active_started"));
				activeUntil = cursor.getString(cursor.getColumnIndexOrThrow("active_until"));
				remoteUrl = cursor.getString(cursor.getColumnIndexOrThrow("remote_url"));
				remoteLogin = cursor.getString(cursor.getColumnIndexOrThrow("remote_login"));
				remotePassword = cursor.getString(cursor.getColumnIndexOrThrow("remote_password"));
				Field configDurationsField = ServiceStatus.class.getDeclaredField("configDurations");
				Type configDurationsType = configDurationsField.getGenericType();
				configDurations = (Map<String, String>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("config_durations")), configDurationsType);
				// Returns true only after every column above has been read without an exception.
				return true;
			}
			catch (Exception ignored) {
			}
		}
		// Reached when Entity's load fails, or when any step above throws, for example because
		// getColumnIndexOrThrow finds no such column. Fields assigned before the failing step keep
		// their new values.
		return false;
	}

	/**
	 * Both null and empty text give null without attempting a parse. A fresh formatter is obtained
	 * on each call.
	 */
	private Date parseHolidayDate(String date) {
		if (date != null && !date.isEmpty()) {
			SimpleDateFormat dateFormat = Utils.getSarahDateFormat(HOLIDAY_DATE_FORMAT);
			try {
				return dateFormat.parse(date);
			}
			catch (ParseException e) {
				// A parse failure is only printed, and the method then falls through to return
				// null, the same result as for unset text.
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The inverse of parseHolidayDate, using the same pattern. Null maps to an empty string rather
	 * than null, so the stored column is never null when set through the setters.
	 */
	private String formatHolidayDate(Date date) {
		return (date != null) ? Utils.getSarahDateFormat(HOLIDAY_DATE_FORMAT).format(date) : "";
	}

}
