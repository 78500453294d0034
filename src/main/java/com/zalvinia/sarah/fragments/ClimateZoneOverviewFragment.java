/*
 * Shows one climate zone as a sectioned list and sends the user's changes to it back through the
 * Sarah backend. fillList builds a flat list of row descriptors from the zone and global attribute
 * definitions, and DetailsAdapter turns each descriptor into a row: name, favorite tick, mode
 * toggle, editable targets and read-only measurements. Edits are queued in statusesToSet and sent
 * in batches by setStatus, with isSending marking that a batch is waiting for its answer. Each
 * update response from the backend either sends the next queued batch or, once nothing is queued,
 * rebuilds the list and refreshes the parent fragment.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Attribute;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.SetStatus;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahRadioToggle;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SarahTickButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ClimateZoneOverviewFragment extends SarahFragment implements Sarah.SarahListener {

    private final static String TAG = "ClimateZoneOverview";

    /**
     * Replaced on every fillList call, so it can be null when the zone id is unknown, in which
     * case the list stays empty.
     */
    private Device zone;
    /**
     * Read from the fragment arguments in onCreateView; it is 0 when the argument is absent.
     */
    private int zoneId;
    /**
     * Flat, ordered row list; rows with the same headerId are added next to each other, so each
     * header appears as one section.
     */
    private List<DetailsListItem> items;
    private StickyListHeadersAdapter adapter;
    private StickyListHeadersListView stickyList;
    /**
     * Pending changes keyed by attribute key, each holding its new value as a string. A second
     * change to the same key before sending overwrites the first, so only the latest value goes
     * out.
     */
    private HashMap<String, String> statusesToSet = new HashMap<>();
    /**
     * True from the moment a batch is sent until an update response arrives with nothing more
     * queued; while true, new edits only queue up and the list is not rebuilt.
     */
    private boolean isSending = false;

    public static final String ARGUMENT_ZONE_ID = "zone_id";
    /**
     * Row ids are negative so they can be told apart from the positive header ids; getItemId
     * returns them and getView switches on them to pick each row's layout.
     */
    private static final int ITEM_ID_NAME = -1;
    private static final int ITEM_ID_FAVORITE = -2;
    private static final int ITEM_ID_MODES = -3;
    private static final int ITEM_ID_TARGET_COMFORT = -4;
    private static final int ITEM_ID_TARGET_ECO = -5;
    private static final int ITEM_ID_TARGET_COOL = -6;
    private static final int ITEM_ID_TARGET_NIGHT = -7;
    private static final int ITEM_ID_TARGET_HOLIDAY = -8;
    private static final int ITEM_ID_HUMIDITY_MIN = -9;
    private static final int ITEM_ID_HUMIDITY_MAX = -10;
    private static final int ITEM_ID_CO2_MAX = -11;
    private static final int ITEM_ID_TEMPERATURE_INDOOR = -12;
    private static final int ITEM_ID_CO2 = -13;
    private static final int ITEM_ID_HUMIDITY = -14;
    /**
     * Section ids returned by getHeaderId; TOP gets an unlabeled separator and the other two get a
     * text label.
     */
    private static final int HEADER_ID_TOP = 1;
    private static final int HEADER_ID_BASIS_TEMPERATURES = 2;
    private static final int HEADER_ID_MEASUREMENTS = 3;

    /**
     * Stores the zone id in the argument Bundle rather than a field, so the id is still there when
     * the framework recreates the fragment.
     */
    public static ClimateZoneOverviewFragment newInstance(int zoneId) {

        ClimateZoneOverviewFragment f = new ClimateZoneOverviewFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_ZONE_ID, zoneId);
        f.setArguments(args);
        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.climate_zone_overview_fragment, container, false);

        // fillList needs zoneId set first, and the adapter needs items filled, which fixes the
        // order of these steps.
        zoneId = getArguments().getInt(ARGUMENT_ZONE_ID, 0);

        items = new ArrayList<DetailsListItem>();
        fillList();

        stickyList = view.findViewById(R.id.listView);
        adapter = new DetailsAdapter();
        stickyList.setAdapter(adapter);

        return view;

    }

    /**
     * Rebuilds items from scratch: the name, favorite and mode rows come first, then one row for
     * each listed attribute the zone actually has. Attribute definitions are looked up globally by
     * key, and a row is added only when the definition exists and its id is among the zone's
     * attribute ids. The humidity and CO2 targets are grouped under the basis-temperatures header
     * together with the temperature targets.
     */
    private void fillList() {

        // Fetches the zone again on every rebuild so the rows use the latest data from the
        // backend.
        zone = Utils.data().getDevice(zoneId);

        // Clearing happens before the null check, so a zone that has disappeared leaves an empty
        // list instead of stale rows.
        items.clear();

        if (zone != null) {

            addItem(HEADER_ID_TOP, ITEM_ID_NAME);
            addItem(HEADER_ID_TOP, ITEM_ID_FAVORITE);
            addItem(HEADER_ID_BASIS_TEMPERATURES, ITEM_ID_MODES);

            DeviceAttribute targetComfort = Utils.data().getDeviceAttribute("core.climate.profile.comfort.temperature");
            DeviceAttribute targetEco = Utils.data().getDeviceAttribute("core.climate.profile.eco.temperature");
            DeviceAttribute targetCool = Utils.data().getDeviceAttribute("core.climate.profile.cool.temperature");
            DeviceAttribute targetNight = Utils.data().getDeviceAttribute("core.climate.profile.night.temperature");
            DeviceAttribute targetHoliday = Utils.data().getDeviceAttribute("core.climate.profile.holiday.temperature");
            DeviceAttribute humidityMin = Utils.data().getDeviceAttribute("core.climate.humidity.target.min");
            DeviceAttribute humidityMax = Utils.data().getDeviceAttribute("core.climate.humidity.target.max");
            DeviceAttribute co2Max = Utils.data().getDeviceAttribute("core.climate.carbondioxide.target.max");

            DeviceAttribute indoorTemperature = Utils.data().getDeviceAttribute("core.climate.temperature_indoor");
            DeviceAttribute co2 = Utils.data().getDeviceAttribute("core.climate.co2");
            DeviceAttribute humidity = Utils.data().getDeviceAttribute("core.climate.humidity");

            // Collects the zone's attribute ids once so each of the checks below is a plain
            // membership test.
            List<Integer> ids = new ArrayList<Integer>();
            for (Attribute attribute : zone.getAttributes()) {
                ids.add(attribute.getId());
            }

            if (targetComfort != null && ids.contains(targetComfort.getId())) {
                addItem(HEADER_ID_BASIS_TEMPERATURES, ITEM_ID_TARGET_COMFORT, targetComfort);
            }
            if (targetEco != null && ids.contains(targetEco.getId())) {
                addItem(HEADER_ID_BASIS_TEMPERATURES, ITEM_ID_TARGET_ECO, targetEco);
            }
            if (targetCool != null && ids.contains(targetCool.getId())) {
                addItem(HEADER_ID_BASIS_TEMPERATURES, ITEM_ID_TARGET_COOL, targetCool);
            }
            if (targetNight != null && ids.contains(targetNight.getId())) {
                addItem(HEADER_ID_BASIS_TEMPERATURES, ITEM_ID_TARGET_NIGHT, targetNight);
            }
            if (targetHoliday != null && ids.contains(targetHoliday.getId())) {
                addItem(HEADER_ID_BASIS_TEMPERATURES, ITEM_ID_TARGET_HOLIDAY, targetHoliday);
            }
            if (humidityMin != null && ids.contains(humidityMin.getId())) {
                addItem(HEADER_ID_BASIS_TEMPERATURES, ITEM_ID_HUMIDITY_MIN, humidityMin);
            }
            if (humidityMax != null && ids.contains(humidityMax.getId())) {
                addItem(HEADER_ID_BASIS_TEMPERATURES, ITEM_ID_HUMIDITY_MAX, humidityMax);
            }
            if (co2Max != null && ids.contains(co2Max.getId())) {
                addItem(HEADER_ID_BASIS_TEMPERATURES, ITEM_ID_CO2_MAX, co2Max);
            }
            if (indoorTemperature != null && ids.contains(indoorTemperature.getId())) {
                addItem(HEADER_ID_MEASUREMENTS, ITEM_ID_TEMPERATURE_INDOOR, indoorTemperature);
            }
            if (co2 != null && ids.contains(co2.getId())) {
                addItem(HEADER_ID_MEASUREMENTS, ITEM_ID_CO2, co2);
            }
            if (humidity != null && ids.contains(humidity.getId())) {
                addItem(HEADER_ID_MEASUREMENTS, ITEM_ID_HUMIDITY, humidity);
            }

        }

    }

    /**
     * Adds a row with no attribute, used for the name, favorite and mode rows, which read the zone
     * directly.
     */
    private void addItem(int headerId, int itemId) {
        DetailsListItem item = new DetailsListItem();
        item.headerId = headerId;
        item.itemId = itemId;
        items.add(item);
    }

    /**
     * Adds a row bound to an attribute, whose title, value, limits and key getView uses.
     */
    private void addItem(int headerId, int itemId, DeviceAttribute deviceAttribute) {
        DetailsListItem item = new DetailsListItem();
        item.headerId = headerId;
        item.itemId = itemId;
        item.deviceAttribute = deviceAttribute;
        items.add(item);
    }

    /**
     * Unregisters from the backend, balancing onAttach, so a detached fragment no longer receives
     * messages.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Sarah.getInstance().removeListener(this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Sarah.getInstance().addListener(this);
    }

    @Override
    public void messageArrived(Message message) {

        if (message.isUpdateResponse()) {

            SarahLog.d(TAG, "Refreshing layout in " + this.getClass().getSimpleName());
            setStatus();

            if (!isSending) {
                fillList();
                ((BaseAdapter) adapter).notifyDataSetChanged();
                // Lets an enclosing SarahFragment refresh too, so anything it shows about this
                // zone stays in step.
                Fragment parent = getParentFragment();
                if (parent instanceof SarahFragment) {
                    ((SarahFragment) parent).refreshView();
                }
            }

        }

    }

    /**
     * Sends every queued change in one setStatus call and empties the queue, setting isSending so
     * further edits wait for the reply. With an empty queue it clears isSending instead, which is
     * how messageArrived learns it may rebuild the list. For example, edits to comfort and eco
     * made while a batch is pending are both sent together on the next update response. zone must
     * be non-null when anything is queued.
     */
    private void setStatus() {

        if (statusesToSet.size() > 0) {

            List<SetStatus> statuses = new ArrayList<SetStatus>();

            // HashMap iteration order decides the order of the SetStatus entries, not the order in
            // which the edits were made.
            for (String key : statusesToSet.keySet()) {
                statuses.add(new SetStatus(key, statusesToSet.get(key)));
            }

            isSending = true;
            statusesToSet.clear();

            Sarah.getInstance().setStatus(zone.getId(), statuses);

        } else {
            isSending = false;
        }

    }

    /**
     * Adapter for the sticky-header list, reading everything from the enclosing fragment's items
     * and zone. Headers come from each row's headerId and rows from its itemId.
     */
    public class DetailsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            int id = (int) getHeaderId(position);

            View view;
            if (id == HEADER_ID_TOP) {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_empty_separator, parent);
            } else {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_labeled_separator, parent);
            }

            String title = null;

            switch (id) {
                case HEADER_ID_BASIS_TEMPERATURES:
                    title = getString(R.string.CLIMATE_DETAILS_BASIS);
                    break;
                case HEADER_ID_MEASUREMENTS:
                    title = getString(R.string.CLIMATE_DETAILS_MEASUREMENTS);
                    break;
            }

            if (title != null) {
                SarahTextView label = view.findViewById(R.id.label);
                label.setText(title);
            }

            return view;

        }

        @Override
        public long getHeaderId(int position) {
            // Consecutive rows sharing this id are drawn under one sticky header.
            return items.get(position).headerId;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int id = (int) getItemId(position);
            final DetailsListItem item = ((DetailsListItem) getItem(position));

            View view;
            String label = null;
            String value = null;
            String edit = null;
            Constants.CLIMATE_TEXT_COLOR color = Constants.CLIMATE_TEXT_COLOR.GREY;

            int colorLabel = 0;
            int colorEdit = 0;
            boolean colorEditUseStruckThrough = false;
            boolean inputNumber = false;

            // Mode and profile attribute definitions, read on each bind; the mode toggle and the
            // target highlighting are applied only when both timeProfile and isEco exist.
            DeviceAttribute timeProfile = Utils.data().getDeviceAttribute("core.climate.profile.is_timeprofile");
            DeviceAttribute isEco = Utils.data().getDeviceAttribute("core.climate.is_eco");
            DeviceAttribute timeProfileIndex = Utils.data().getDeviceAttribute("core.climate.profile");

            switch (id) {

                case ITEM_ID_CO2:
                case ITEM_ID_HUMIDITY:
                case ITEM_ID_TEMPERATURE_INDOOR:
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_value, parent);
                    label = item.deviceAttribute.getTitle().toUpperCase();
                    // The text comes from the attribute's own formatting, while the colour below
                    // uses the raw number.
                    value = item.deviceAttribute.formatValue(zone.getValue(item.deviceAttribute.getId()));
                    double val = zone.getDoubleValue(item.deviceAttribute.getId());
                    // Indoor temperature is coloured against the zone's current target: with a
                    // target of 21.0, a reading of 20.5 gives BLUE, 21.5 gives PINK and exactly
                    // 21.0 gives GREY. When there is no target it stays GREY.
                    if (id == ITEM_ID_TEMPERATURE_INDOOR) {
                        color = Constants.CLIMATE_TEXT_COLOR.GREY;
                        DeviceAttribute temperatureTarget = Utils.data().getDeviceAttribute("core.climate.temperature_target");
                        if (temperatureTarget != null) {
                            Double targetTemperature = zone.getDoubleValue(temperatureTarget.getId());
                            if (targetTemperature != null) {
                                if (targetTemperature.equals(val)) {
                                    color = Constants.CLIMATE_TEXT_COLOR.GREY;
                                } else if (val < targetTemperature) {
                                    color = Constants.CLIMATE_TEXT_COLOR.BLUE;
                                } else {
                                    color = Constants.CLIMATE_TEXT_COLOR.PINK;
                                }
                            }
                        }
                    } else {
                        // Other measurements get their colour from the attribute's own thresholds.
                        color = UI.getColor(val, item.deviceAttribute.getThresholds());
                    }
                    break;

                case ITEM_ID_FAVORITE:
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_checkbox, parent);
                    label = getString(R.string.DEVICE_SETTINGS_FAVORITE).toUpperCase();
                    SarahTickButton tick = view.findViewById(R.id.tick);
                    // Ticking creates and adds a favorite only if the zone has none yet, so
                    // repeated ticks do not add duplicates; unticking removes the existing
                    // favorite, if there is one.
                    tick.setListener(new SarahTickButton.TickButtonListener() {
                        @Override
                        public void selected(boolean isSelected) {

                            Favorite favorite = Utils.getFavorite(zone);

                            if (isSelected) {
                                if (favorite == null) {
                                    favorite = new Favorite();
                                    favorite.setDeviceId(zone.getId());
                                    Sarah.getInstance().addToFavorites(favorite);
                                }
                            } else {
                                if (favorite != null) {
                                    Sarah.getInstance().removeFromFavorites(favorite);
                                }
                            }

                        }
                    });
                    // Shows whether the zone is a favorite at the moment of binding.
                    tick.setState(Utils.isFavorite(zone));
                    break;

                case ITEM_ID_MODES:
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_radio_toggle_control, parent);
                    SarahRadioToggle radioToggle = view.findViewById(R.id.radioToggle);
                    if (timeProfile != null && isEco != null) {
                        // The top choice reflects the time-profile flag and the bottom choice the
                        // eco flag.
                        radioToggle.setState(zone.getBoolValue(timeProfile.getId()), zone.getBoolValue(isEco.getId()));
                        radioToggle.setStateChangedListener(new SarahRadioToggle.OnStateChangedListener() {
                            @Override
                            public void stateChanged(boolean top, boolean bottom) {
                                // Both flags are queued together so the backend always gets the
                                // pair as the toggle shows it, and the second put overwrites any
                                // earlier queued value for the same key.
                                statusesToSet.put(timeProfile.getKey(), String.valueOf(top));
                                statusesToSet.put(isEco.getKey(), String.valueOf(bottom));
                                if (!isSending) {
                                    setStatus();
                                }
                            }
                        });
                    }
                    break;

                case ITEM_ID_NAME:
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_edit, parent);
                    label = getString(R.string.DEVICE_SETTINGS_NAME).toUpperCase();
                    SarahEditText editText = view.findViewById(R.id.edit);
                    // This row shares its layout with the target rows, so it resets colour,
                    // strike-through and input type each time in case the recycled view came from
                    // a struck-through numeric row.
                    editText.setText(zone.getTitle());
                    colorLabel = R.color.whiteTwo;
                    editText.setTextColor(UI.getColor(getContext(), R.color.whiteTwo));
                    editText.setPaintFlags(editText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Either an Enter key event or the Done action commits the title; an
                            // empty title is not sent. Returning false leaves the default handling
                            // of the action in place.
                            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                    || (actionId == EditorInfo.IME_ACTION_DONE)) {
                                String title = v.getText().toString();
                                if (title.length() > 0) {
                                    Sarah.getInstance().setDeviceTitle(zoneId, title);
                                }
                            }
                            return false;
                        }
                    });
                    break;

                case ITEM_ID_TARGET_COMFORT:
                case ITEM_ID_TARGET_COOL:
                case ITEM_ID_TARGET_ECO:
                case ITEM_ID_TARGET_HOLIDAY:
                case ITEM_ID_TARGET_NIGHT:
                case ITEM_ID_HUMIDITY_MIN:
                case ITEM_ID_HUMIDITY_MAX:
                case ITEM_ID_CO2_MAX:
                    // Target rows show the stored value as editable text; the active target is
                    // then shown in brightBlue over the default grey colours.
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_edit, parent);
                    label = item.deviceAttribute.getTitle().toUpperCase();
                    edit = item.deviceAttribute.formatValue(zone.getValue(item.deviceAttribute.getId()));
                    colorLabel = R.color.blackFive;
                    colorEdit = R.color.warmGreyFour;
                    if (timeProfile != null && isEco != null) {
                        boolean isTimeProfileActivated = zone.getBoolValue(timeProfile.getId());
                        boolean isEcoActivated = zone.getBoolValue(isEco.getId());
                        // With the time profile on, the profile index picks the highlighted row:
                        // for example, an index equal to CLIMATE_PROFILE_NIGHT highlights only the
                        // night row. If the index attribute is missing, no row is highlighted.
                        if (isTimeProfileActivated) {
                            if (timeProfileIndex != null) {
                                int profileIndex = zone.getIntValue(timeProfileIndex.getId());
                                switch (profileIndex) {
                                    case Constants.CLIMATE_PROFILE_COMFORT:
                                        if (id == ITEM_ID_TARGET_COMFORT) {
                                            colorLabel = R.color.brightBlue;
                                            colorEdit = R.color.brightBlue;
                                        }
                                        break;
                                    case Constants.CLIMATE_PROFILE_ECO:
                                        if (id == ITEM_ID_TARGET_ECO) {
                                            colorLabel = R.color.brightBlue;
                                            colorEdit = R.color.brightBlue;
                                        }
                                        break;
                                    case Constants.CLIMATE_PROFILE_COOL:
                                        if (id == ITEM_ID_TARGET_COOL) {
                                            colorLabel = R.color.brightBlue;
                                            colorEdit = R.color.brightBlue;
                                        }
                                        break;
                                    case Constants.CLIMATE_PROFILE_NIGHT:
                                        if (id == ITEM_ID_TARGET_NIGHT) {
                                            colorLabel = R.color.brightBlue;
                                            colorEdit = R.color.brightBlue;
                                        }
                                        break;
                                    case Constants.CLIMATE_PROFILE_HOLIDAY:
                                        if (id == ITEM_ID_TARGET_HOLIDAY) {
                                            colorLabel = R.color.brightBlue;
                                            colorEdit = R.color.brightBlue;
                                        }
                                        break;
                                }
                            }
                        } else {
                            // With the time profile off, the eco flag decides between the eco row
                            // and the comfort row, and the cool and night rows are drawn greyed
                            // and struck through. For example, eco on means the eco row is
                            // brightBlue while cool and night are struck.
                            if (isEcoActivated) {
                                if (id == ITEM_ID_TARGET_ECO) {
                                    colorLabel = R.color.brightBlue;
                                    colorEdit = R.color.brightBlue;
                                }
                            } else {
                                if (id == ITEM_ID_TARGET_COMFORT) {
                                    colorLabel = R.color.brightBlue;
                                    colorEdit = R.color.brightBlue;
                                }
                            }
                            // The strike-through paint flag is set or cleared below on every bind,
                            // so recycled views do not keep it from their earlier use.
                            if (id == ITEM_ID_TARGET_COOL || id == ITEM_ID_TARGET_NIGHT) {
                                colorEdit = R.color.greyishTwo;
                                colorEditUseStruckThrough = true;
                            }
                        }
                    }
                    // Makes the shared edit block below offer a signed decimal keyboard.
                    inputNumber = true;
                    break;

                default:
                    // Ids that no case handles get an empty value row, because label, value and
                    // edit all stay null.
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_value, parent);
                    break;

            }

            if (label != null) {
                SarahTextView fieldTitle = view.findViewById(R.id.label);
                fieldTitle.setText(label);
                if (colorLabel != 0) {
                    fieldTitle.setTextColor(UI.getColor(getContext(), colorLabel));
                }
            }

            if (value != null) {
                SarahTextView textView = view.findViewById(R.id.value);
                textView.setText(value);
                // Turns the colour enum chosen above into a resource id and then an actual colour.
                textView.setTextColor(UI.getColor(getContext(), UI.getColorId(color)));

            }

            if (edit != null) {

                // Only the target rows reach this block, since only they set edit.
                SarahEditText editText = view.findViewById(R.id.edit);
                editText.setText(edit);
                if (colorEdit != 0) {
                    editText.setTextColor(UI.getColor(getContext(), colorEdit));
                }

                if (colorEditUseStruckThrough) {
                    editText.setPaintFlags(editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    editText.setPaintFlags(editText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                editText.setInputType(inputNumber ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                || (actionId == EditorInfo.IME_ACTION_DONE)) {

                            // Removes the first run of characters other than a minus sign, digits,
                            // dot or comma, then trims. For example, "21.5 °C" becomes "21.5".
                            String onlyValue = editText.getText().toString().replaceFirst("[^\\-0123456789\\.0-9\\,]+", "").trim();
                            String value = onlyValue;

                            // Limits come from the attribute definition and are compared as
                            // floats.
                            float min = (float) item.deviceAttribute.getMinValue();
                            float max = (float) item.deviceAttribute.getMaxValue();

                            try {
                                float number = Float.parseFloat(value);
                                // An out-of-range number is thrown so it takes the same error path
                                // as text that does not parse.
                                if (number < min || number > max) {
                                    throw new IllegalArgumentException();
                                }
                                value = item.deviceAttribute.formatValue(value);
                                // The zone is updated locally before sending, so a rebind before
                                // the server answers already shows the new value, and the raw
                                // entered text is what gets queued.
                                zone.setValue(item.deviceAttribute.getId(), onlyValue);
                                statusesToSet.put(item.deviceAttribute.getKey(), onlyValue);
                                if (!isSending) {
                                    setStatus();
                                }
                            } catch (Exception exception) {
                                String title = getString(R.string.GENERAL_ERROR_TITLE);
                                // The $MIN and $MAX placeholders in the message are filled with
                                // the float limits: for a range of 5 to 30 and an input of "35"
                                // the message shows 5.0 and 30.0.
                                String message = getString(R.string.NUMATTR_VALUE_ERROR).replace("$MIN", String.valueOf(min)).replace("$MAX", String.valueOf(max));
                                ((SarahActivity) getActivity()).showMessage(title, message);
                                // On any failure the field goes back to the zone's stored value,
                                // and nothing is queued.
                                value = item.deviceAttribute.formatValue(zone.getValue(item.deviceAttribute.getId()));
                            }

                            // The text is replaced only when it differs, so an unchanged field
                            // keeps its text and cursor.
                            if (!editText.getText().toString().equals(value)) {
                                editText.setText(value);
                            }

                        }
                        return false;
                    }
                });

            }

            return view;

        }

    }

    /**
     * One list row: its section, its row kind and, for attribute rows only, the attribute it
     * shows; deviceAttribute is null for the name, favorite and mode rows.
     */
    public class DetailsListItem {
        public int headerId;
        public int itemId;
        public DeviceAttribute deviceAttribute;
    }

}
