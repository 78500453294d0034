/*
 * Shows one device's details as a list with sticky section headers and lets the user rename it,
 * mark it as a favourite, change its writable attributes, trigger impulses and delete it when
 * inactive. onCreateView loads the device for the id argument and builds `items`, an ordered list
 * of DetailsListItem rows, each tagged with a header id. DetailsAdapter turns each row into a view
 * through instantiateView, which picks the layout, and updateView, which fills it and wires its
 * listeners. Most edits go straight to Sarah.getInstance(), but seek-bar releases are collected in
 * statusesToSet and flushed later by setStatus. isTrackingTouch and isSending stop refreshView
 * from redrawing rows while a slider is held or a batch has just been sent, and messageArrived
 * calls refreshView only for updates that name this device.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Attribute;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.SetStatus;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.dialogs.SelectDateDialogFragment;
import com.zalvinia.sarah.dialogs.SelectTimeDialogFragment;
import com.zalvinia.sarah.dialogs.SelectValueDialogFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.GrowingCircleView;
import com.zalvinia.sarah.views.HSVControl;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahRadioTick;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SarahTickButton;
import com.zalvinia.sarah.views.SarahToggleButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment showing details of a device, allowing interaction
 */
public class DetailsFragment extends SarahFragment {

    /**
     * Bundle key for the device id; onCreateView reads it with a default of 0 when absent.
     */
    public static final String ARGUMENT_DEVICE_ID = "device_id";
    private static final String TAG = "DetailsFragment";

    /**
     * Set once from the arguments; `device` is fetched again for this id by every updateDevice
     * call, so rows always draw from the latest data.
     */
    private int deviceId;
    private Device device;

    private SarahTextView textTitle;
    /**
     * Set true by setStatus when it sends a batch and false when it finds nothing pending; while
     * true, refreshView skips redrawing and slider releases only queue values without scheduling a
     * new flush.
     */
    private boolean isSending = false;
    /**
     * True from a seek bar's onStartTrackingTouch until its onStopTrackingTouch, so refreshView
     * does not reset a slider the user is dragging.
     */
    private boolean isTrackingTouch = false;

    private StickyListHeadersAdapter adapter;
    private StickyListHeadersListView stickyList;
    private int lastFocussedPosition = -1;
    /**
     * Row model built once in onCreateView; list order is display order, and refreshView pairs
     * list child i with items.get(i).
     */
    private List<DetailsListItem> items;
    /**
     * Runs the one-second long-press timer of impulse rows.
     */
    private Handler handler = new Handler();
    /**
     * Posted by setStatusDelayed so queued slider values are sent after
     * Constants.SET_STATUS_SLIDER_DELAY.
     */
    protected Runnable setStatusRunnable = new Runnable() {
        @Override
        public void run() {
            setStatus();
        }
    };

    /**
     * Pending values by attribute key; a second release on the same slider before the flush
     * overwrites the first, so only the last value per key is sent.
     */
    private HashMap<String, String> statusesToSet = new HashMap<>();
    /**
     * Created on the first setStatusDelayed call and reused after that, so later calls can cancel
     * the pending post.
     */
    private Handler setStatusDelayedHandler;
    /**
     * The growing-circle view from the layout, handed to every HSVControl built for a colour row.
     */
    private GrowingCircleView gcv;

    /**
     * Item ids tag the kind of row, not the row itself: getItemId returns them, so for example
     * every reading row reports -9.
     */
    private static final int ITEM_ID_TITLE = -1;
    private static final int ITEM_ID_BINARY = -2;
    private static final int ITEM_ID_FAVORIT = -3;
    private static final int ITEM_ID_NUMBER = -4;
    private static final int ITEM_ID_COLOR_HSV = -5;
    private static final int ITEM_ID_DATETIME = -6;
    private static final int ITEM_ID_SELECT = -7;
    private static final int ITEM_ID_STRING = -8;
    private static final int ITEM_ID_READING = -9;
    private static final int ITEM_ID_DELETE_DEVICE = -10;
    private static final int ITEM_ID_IMPULSE = -11;

    /**
     * Header ids returned by getHeaderId; adjacent rows with the same id share one sticky header.
     */
    private static final int HEADER_ID_MAIN = 1;
    private static final int HEADER_ID_SETTINGS = 2;
    private static final int HEADER_ID_READINGS = 3;
    private static final int HEADER_ID_INACTIVE = 4;
    private static final int HEADER_ID_FUZZY = 5;
    private static final int HEADER_ID_OPERATIONS = 6;

    private static final long IMPULSE_DURATION = 3000;

    /**
     * One list row; attribute and deviceAttribute stay null for the title, favourite and delete
     * rows, which are built from the device alone.
     */
    public class DetailsListItem {
        public int headerId;
        public int itemId;
        public Attribute attribute;
        public DeviceAttribute deviceAttribute;
    }

    /**
     * Adapter over the fragment's `items` list, delegating row layout to instantiateView and row
     * content to updateView.
     */
    public class DetailsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public long getHeaderId(int position) {
            return items.get(position).headerId;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            // Main, inactive and fuzzy headers each use a separator layout of their own; every
            // other id uses the labelled separator, which is dimmed to 0.3 alpha when the device
            // is inactive.
            View view;
            int headerId = (int) getHeaderId(position);
            if(headerId == HEADER_ID_MAIN){
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_empty_separator, parent);
            }
            else if(headerId == HEADER_ID_INACTIVE){
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_inactive_separator, parent);
            }
            else if(headerId == HEADER_ID_FUZZY){
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_fuzzy_separator, parent);
            }
            else {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_labeled_separator, parent);
                if(!device.isActive()){
                    changeControlsAlpha(0.3f, (ViewGroup) view);
                }
            }

            // Only the readings, settings and operations headers get a text; for the other ids
            // title stays null and the label is left as the layout provides it.
            String title = null;
            switch (headerId){
                case HEADER_ID_READINGS:
                    title = getString(R.string.READINGS_HEADER).toUpperCase();
                    break;
                case HEADER_ID_SETTINGS:
                    title = getString(R.string.DEVICE_SETTINGS_TITLE).toUpperCase();
                    break;
                case HEADER_ID_OPERATIONS:
                    title = getString(R.string.OPERATIONS_HEADER).toUpperCase();
                    break;
            }

            if(title != null) {
                SarahTextView label = view.findViewById(R.id.label);
                label.setText(title);
            }
            return view;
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

            // Every call passes firstCreation as true, so listeners are wired again each time the
            // list asks for a row view.
            DetailsListItem item = (DetailsListItem) getItem(position);
            View view = instantiateView(convertView, parent, item);
            updateView(view, item, true);

            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.details_fragment, container, false);
        setupDemoModeIndicator(view);

        // Outside portrait the top bar and its shadow are hidden, which goes with dismiss closing
        // a parent dialog rather than popping the fragment.
        if(!UI.isPortrait(getContext())){
            View topLayout = view.findViewById(R.id.topLayout);
            topLayout.setVisibility(View.GONE);

            View topShadow = view.findViewById(R.id.topShadow);
            topShadow.setVisibility(View.GONE);
        }

        deviceId = getArguments().getInt(ARGUMENT_DEVICE_ID, 0);
        textTitle = view.findViewById(R.id.textTitle);
        // updateDevice returns false when no device has this id; the fragment is then dismissed
        // and the rest of the setup is skipped, leaving items, stickyList and adapter null.
        if(!updateDevice()){
            dismiss();
        }
        else {
            gcv = view.findViewById(R.id.growing_circle);

            ImageButton btnBack = view.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    dismiss();
                }
            });

            // Picks the header for the title and favourite rows; after that lastHeader tracks the
            // header of the most recently added row, so the delete row joins the last group shown.
            // For example, an inactive device with one reading and no settings gets title and
            // favourite under the inactive header and the reading and delete rows under the
            // readings header.
            int lastHeader;
            if(device.isActive()) {
                if(device.isStateFuzzy()){
                    lastHeader = HEADER_ID_FUZZY;
                }
                else{
                    lastHeader = HEADER_ID_MAIN;
                }
            }
            else{
                lastHeader = HEADER_ID_INACTIVE;
            }

            items = new ArrayList<>();
            addItem(lastHeader, ITEM_ID_TITLE, null, null);

            List<Attribute> attributes = device.getAttributes();
            addItem(lastHeader, ITEM_ID_FAVORIT, null, null);

            // Read-only attributes shown in settings become readings and are added before any
            // writable attribute, so readings always come first.
            for(Attribute attribute: attributes){
                if(attribute.isReadonly() && attribute.isDisplaySettings()){
                    DeviceAttribute da = Utils.data().getDeviceAttribute(attribute.getId());
                    addItem(HEADER_ID_READINGS, ITEM_ID_READING, attribute, da);
                    lastHeader = HEADER_ID_READINGS;
                }
            }

            // Writable attributes get a row type from their base type; impulses go under the
            // operations header, the rest under settings, and any other base type adds no row.
            for(Attribute attribute: attributes){
                if( !attribute.isReadonly() && attribute.isDisplaySettings()){
                    DeviceAttribute da = Utils.data().getDeviceAttribute(attribute.getId());
                    switch (da.getAttributeBaseType()){
                        case "binary":
                            addItem(HEADER_ID_SETTINGS, ITEM_ID_BINARY, attribute, da);
                            lastHeader = HEADER_ID_SETTINGS;
                            break;
                        case "number":
                            addItem(HEADER_ID_SETTINGS, ITEM_ID_NUMBER, attribute, da);
                            lastHeader = HEADER_ID_SETTINGS;
                            break;
                        case "color_hsv":
                            addItem(HEADER_ID_SETTINGS, ITEM_ID_COLOR_HSV, attribute, da);
                            lastHeader = HEADER_ID_SETTINGS;
                            break;
                        case "datetime":
                            addItem(HEADER_ID_SETTINGS, ITEM_ID_DATETIME, attribute, da);
                            lastHeader = HEADER_ID_SETTINGS;
                            break;
                        case "select":
                            addItem(HEADER_ID_SETTINGS, ITEM_ID_SELECT, attribute, da);
                            lastHeader = HEADER_ID_SETTINGS;
                            break;
                        case "string":
                            addItem(HEADER_ID_SETTINGS, ITEM_ID_STRING, attribute, da);
                            lastHeader = HEADER_ID_SETTINGS;
                            break;
                        case "impulse":
                            addItem(HEADER_ID_OPERATIONS, ITEM_ID_IMPULSE, attribute, da);
                            lastHeader = HEADER_ID_OPERATIONS;
                            break;
                    }
                }
            }

            // The delete row exists only for inactive devices; updateView is also the one place
            // that leaves it enabled on such a device.
            if(!device.isActive()) {
                addItem(lastHeader, ITEM_ID_DELETE_DEVICE, null, null);
            }

            stickyList = view.findViewById(R.id.listView);
            adapter = new DetailsAdapter();
            stickyList.setAdapter(adapter);

            stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes `items` directly; taps on a null-attribute or read-only
                    // row fall through and do nothing.
                    final DetailsListItem item = items.get(i);
                    // Rows without an attribute, such as title, favourite and delete, have a null
                    // attribute here and nothing to do on a tap.
                    if(item.attribute != null && !item.attribute.isReadonly()) {
                        switch (item.deviceAttribute.getAttributeBaseType()) {
                            case "select": {
                                // The dialog opens on the device's current integer value for this
                                // attribute.
                                SelectValueDialogFragment dialog = SelectValueDialogFragment.newInstance(item.deviceAttribute.getId(), device.getIntValue(item.deviceAttribute.getId()));
                                dialog.setSelectedValueListener(new SelectValueDialogFragment.SelectedValueListener() {
                                    @Override
                                    public void valueSelected(int value) {
                                        // The new value is stored on the local device first so
                                        // notifyDataSetChanged redraws the row with it before any
                                        // update arrives.
                                        String sValue = String.valueOf(value);
                                        device.setValue(item.deviceAttribute.getId(), sValue);
                                        Sarah.getInstance().setStatus(deviceId, item.deviceAttribute.getKey(), sValue);
                                        ((BaseAdapter) adapter).notifyDataSetChanged();
                                    }
                                });
                                dialog.show(getChildFragmentManager(), SelectValueDialogFragment.class.getSimpleName());
                            }
                            break;
                            case "datetime": {
                                // Only the "H:i" and "d.m" display patterns open a picker; any
                                // other pattern ignores the tap.
                                switch (item.deviceAttribute.getDisplayPattern()) {
                                    case "H:i": {
                                        Date date = null;
                                        // The stored value is parsed as hours and minutes; on a
                                        // parse failure date stays null and falls back to
                                        // getDateValue, then to the current time.
                                        SimpleDateFormat sdf = Utils.getSarahDateFormat("HH:mm");
                                        try {
                                            date = sdf.parse(device.getValue(item.deviceAttribute.getId()));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        if (date == null) {
                                            date = device.getDateValue(item.deviceAttribute.getId());
                                        }
                                        if (date == null) {
                                            date = new Date();
                                        }
                                        SelectTimeDialogFragment dialog = SelectTimeDialogFragment.newInstance(item.deviceAttribute.getId(), date.getTime());
                                        dialog.setSelectedTimeListener(new SelectTimeDialogFragment.SelectedTimeListener() {
                                            @Override
                                            public void timeSelected(int hour, int minute) {
                                                // Hour 7 and minute 5 become "07:05", the same shape
                                                // the "HH:mm" parse above reads back.
                                                String sValue = String.format("%02d:%02d", hour, minute);
                                                device.setValue(item.deviceAttribute.getId(), sValue);
                                                Sarah.getInstance().setStatus(deviceId, item.deviceAttribute.getKey(), sValue);
                                                ((BaseAdapter) adapter).notifyDataSetChanged();
                                            }
                                        });
                                        dialog.show(getChildFragmentManager(), SelectDateDialogFragment.class.getSimpleName());
                                        break;
                                    }
                                    case "d.m": {
                                        Date date = null;
                                        SimpleDateFormat sdf = Utils.getSarahDateFormat("dd.MM.yyyy");
                                        // The stored value has day and month only, so the current
                                        // year in ".yyyy" form is appended to make it match the
                                        // "dd.MM.yyyy" pattern.
                                        SimpleDateFormat ydf = Utils.getSarahDateFormat(".yyyy");
                                        try {
                                            date = sdf.parse(device.getValue(item.deviceAttribute.getId()) + ydf.format(new Date()));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        if (date == null) {
                                            date = device.getDateValue(item.deviceAttribute.getId());
                                        }
                                        if (date == null) {
                                            date = new Date();
                                        }
                                        SelectDateDialogFragment dialog = SelectDateDialogFragment.newInstance(item.deviceAttribute.getId(), date.getTime());
                                        dialog.setSelectedDateListener(new SelectDateDialogFragment.SelectedDateListener() {
                                            @Override
                                            public void dateSelected(int year, int month, int day) {
                                                // Written back as day then month with two digits
                                                // each, so day 5 and month 3 give "05.03".
                                                String sValue = String.format("%02d.%02d", day, month);
                                                device.setValue(item.deviceAttribute.getId(), sValue);
                                                Sarah.getInstance().setStatus(deviceId, item.deviceAttribute.getKey(), sValue);
                                                ((BaseAdapter) adapter).notifyDataSetChanged();
                                            }
                                        });
                                        dialog.show(getChildFragmentManager(), SelectDateDialogFragment.class.getSimpleName());
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                            case "impulse": {
                                // Impulses with a long press are driven by the touch listener set
                                // in updateView; only those without one are sent on a plain tap.
                                if(!item.deviceAttribute.hasLongPress()) {
                                    Sarah.getInstance().setStatus(deviceId, item.deviceAttribute.getId(), String.valueOf(true));
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
        return view;
    }

    /**
     * Appends in call order, so the order of addItem calls in onCreateView is the order rows
     * appear.
     */
    private void addItem(int headerId, int itemId, Attribute attribute, DeviceAttribute deviceAttribute) {
        DetailsListItem item = new DetailsListItem();
        item.headerId = headerId;
        item.itemId = itemId;
        item.attribute = attribute;
        item.deviceAttribute = deviceAttribute;
        items.add(item);
    }

    @Override
    public void refreshView() {
        SarahLog.d(TAG, "Refreshing layout in " + getClass().getSimpleName());
        // Pending slider values are flushed first; if some were sent, isSending becomes true and
        // the redraw below is skipped for this call.
        setStatus();

        // With an empty queue, setStatus has just set isSending false, so a refresh after a flush
        // redraws normally.
        if(!isTrackingTouch && !isSending) {
            if (!updateDevice()) {
                dismiss();
            } else {
                // We don't need to create new views here, just update them
                if (stickyList.getListChildCount() == items.size()) {
                    for (int i = 0; i < stickyList.getListChildCount(); i++) {
                        View child = stickyList.getListChildAt(i);
                        DetailsListItem item = items.get(i);
                        updateView(child, item, false);
                    }
                } else {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void messageArrived(Message message) {
        // Only update responses are checked, and the scan stops at the first updated device whose
        // id equals deviceId.
        if(message.isUpdateResponse()){
            Updates updates = (Updates) message.getData();
            boolean refresh = false;
            if(updates.getDevices() != null) {
                Iterator<Device> iterator = updates.getDevices().iterator();
                while(iterator.hasNext()){
                    Device device = iterator.next();
                    if(device.getId() == deviceId){
                        refresh = true;
                        break;
                    }
                }

            }
            if(refresh){
                refreshView();
            }
        }
    }

    /**
     * Copies every pending key and value into SetStatus entries and clears the queue before
     * sending, so values queued during the send wait for the next flush. A call with nothing
     * pending only resets isSending.
     */
    private void setStatus() {
        // Send the statuses
        if (statusesToSet.size() > 0) {
            List<SetStatus> statuses = new ArrayList<>();
            for (String key : statusesToSet.keySet()) {
                statuses.add(new SetStatus(key, statusesToSet.get(key)));
            }
            isSending = true;
            statusesToSet.clear();
            Sarah.getInstance().setStatus(device.getId(), statuses);
        } else{
            isSending = false;
        }
    }

    /**
     * Removing the pending post restarts the delay, so several quick slider releases end in a
     * single send after the last one.
     */
    private void setStatusDelayed(){
        if(setStatusDelayedHandler == null){
            setStatusDelayedHandler = new Handler();
        }
        else{
            setStatusDelayedHandler.removeCallbacks(setStatusRunnable);
        }

        setStatusDelayedHandler.postDelayed(setStatusRunnable, Constants.SET_STATUS_SLIDER_DELAY);
    }

    /**
     * Re-reads the device for deviceId and refreshes the title text; returns false, leaving device
     * null, when the id is not found.
     */
    private boolean updateDevice() {
        device = Utils.data().getDevice(deviceId);
        if (device == null) {
            return false;
        } else {
            if(textTitle != null) {
                textTitle.setText(device.getTitle());
            }
            return true;
        }
    }

    /**
     * Picks a layout by item id and hands the recycled view to getReusableView; datetime and
     * select rows share the select layout.
     */
    private View instantiateView(View convertView, ViewGroup parent, DetailsListItem item) {
        View view = null;
        switch (item.itemId){
            case ITEM_ID_TITLE: {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_edit, parent);
                break;
            }
            case ITEM_ID_BINARY: {
                // The attribute with key "core.shade.on_off" gets a radio-tick control instead of
                // a toggle.
                if(item.deviceAttribute.getKey().equals("core.shade.on_off")){
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_radio_tick_control, parent);
                }
                else {
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_toggle, parent);
                }
                break;
            }
            case ITEM_ID_FAVORIT: {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_checkbox, parent);
                break;
            }
            case ITEM_ID_NUMBER: {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_seek_bar, parent);
                break;
            }
            case ITEM_ID_COLOR_HSV: {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_seek_bars_hue_saturation_brightness, parent);
                break;
            }
            case ITEM_ID_DATETIME: {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_select, parent);
                break;
            }
            case ITEM_ID_SELECT: {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_select, parent);
                break;
            }
            case ITEM_ID_STRING: {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_string, parent);
                break;
            }
            case ITEM_ID_READING:
                // Binary readings use a still checkbox layout with a tick image; all other
                // readings show formatted text.
                if(item.deviceAttribute.getAttributeBaseType().equals("binary")){
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_checkbox_still, parent);
                }
                else {
                    view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_value, parent);
                }
                break;
            case ITEM_ID_DELETE_DEVICE:
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_delete_device, parent);
                break;
            case ITEM_ID_IMPULSE:
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_impulse, parent);
                break;
            default: {
                view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_value, parent);
                break;
            }
        }
        return view;
    }

    /**
     * Fills a row view for its item and wires its listeners; any title or value set in the switch
     * is written to the row's label and value views afterwards. firstCreation only gates the
     * long-press listener of impulse rows.
     */
    private void updateView(View convertView, DetailsListItem item, boolean firstCreation) {
        String title = null;
        String value = null;
        switch (item.itemId) {
            case ITEM_ID_TITLE: {
                title = getString(R.string.DEVICE_SETTINGS_NAME);
                SarahEditText editText = convertView.findViewById(R.id.edit);
                editText.setText(device.getTitle());
                // Enter or the Done action sends the edited name, and an empty name is not sent.
                // Returning false leaves the event to the default editor handling.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE){
                            String title = textView.getText().toString();
                            if(title.length() > 0){
                                Sarah.getInstance().setDeviceTitle(deviceId, title);
                            }
                        }
                        return false;
                    }
                });
                break;
            }
            case ITEM_ID_BINARY: {
                if(item.deviceAttribute.getKey().equals("core.shade.on_off")) {
                    SarahRadioTick radioTick = convertView.findViewById(R.id.radioTick);
                    // The tick shows the negation of the stored boolean, and stateChanged sends
                    // newState as given.
                    radioTick.setState(!device.getBoolValue(item.attribute.getId()));
                    radioTick.setStateChangedListener(new SarahRadioTick.OnStateChangedListener() {
                        @Override
                        public void stateChanged(boolean newState) {
                            Sarah.getInstance().setStatus(deviceId, item.deviceAttribute.getKey(), String.valueOf(newState));
                        }
                    });
                }
                else{
                    title = item.deviceAttribute.getTitle();
                    final SarahToggleButton toggleButton = convertView.findViewById(R.id.toggle_button);
                    toggleButton.setState(device.getBoolValue(item.attribute.getId()));
                    toggleButton.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            // getState is read after toggleButton.onClick has run, and that state
                            // is the value sent.
                            toggleButton.onClick(v);
                            boolean state = toggleButton.getState();
                            Sarah.getInstance().setStatus(deviceId, item.deviceAttribute.getKey(), String.valueOf(state));
                        }
                    });
                }
                break;
            }
            case ITEM_ID_COLOR_HSV: {
                // A new HSVControl is built on each call, bound to this row's view and the shared
                // growing-circle view.
                final HSVControl hsvControl = new HSVControl(getContext(), convertView, gcv);
                int[] hsv = device.getHSVValue(item.attribute.getId());
                hsvControl.setValues(hsv[0], hsv[1], hsv[2]);
                hsvControl.setSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isTrackingTouch = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        isTrackingTouch = false;
                        int[] hsv = hsvControl.getValues();
                        // The colour is queued as "h;s;v", so hue 120, saturation 50 and
                        // brightness 80 give "120;50;80".
                        statusesToSet.put(item.deviceAttribute.getKey(), String.format("%d;%d;%d", hsv[0], hsv[1], hsv[2]));
                        if(!isSending) {
                            setStatusDelayed();
                        }
                    }
                });
                break;
            }
            case ITEM_ID_NUMBER: {
                final float min = (float) item.deviceAttribute.getMinValue();
                final float max = (float) item.deviceAttribute.getMaxValue();
                final float step;
                float s = (float) item.deviceAttribute.getStepSize();
                // A step of 0 would divide by zero below, so it is treated as 1.
                if(s == 0){
                    s = 1;
                }
                step = s;
                title = item.deviceAttribute.getTitle();
                final SarahTextView seekBarValue = convertView.findViewById(R.id.value);
                seekBarValue.setText(item.deviceAttribute.formatValue(device.getValue(item.attribute.getId())));

                // The seek bar counts steps from min: min 0, max 100 and step 5 give a max of 20,
                // and a current value of 37 gives progress 7 after truncation.
                float fMax = (max - min) / step;
                int iMax = (int) fMax;
                SeekBar seekBar = convertView.findViewById(R.id.seekBar);
                seekBar.setMax(iMax);

                float f = (device.getFloatValue(item.attribute.getId()) - min) / step;
                int i = (int) f;
                seekBar.setProgress(i);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Maps progress back to a value, so progress 7 with step 5 and min 0 shows
                        // 35.
                        float f = (float)i * step + min;
                        seekBarValue.setText(item.deviceAttribute.formatValue(String.valueOf(f)));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isTrackingTouch = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // On release the final value is shown, queued under the attribute key and,
                        // unless a send is in progress, scheduled for a delayed flush.
                        isTrackingTouch = false;
                        int i = seekBar.getProgress();
                        float f = (float)i * step + min;
                        seekBarValue.setText(item.deviceAttribute.formatValue(String.valueOf(f)));
                        statusesToSet.put(item.deviceAttribute.getKey(), String.valueOf(f));
                        if(!isSending) {
                            setStatusDelayed();
                        }
                    }
                });

                break;
            }
            case ITEM_ID_FAVORIT: {
                SarahTickButton tick = convertView.findViewById(R.id.tick);
                tick.setListener(new SarahTickButton.TickButtonListener() {
                    @Override
                    public void selected(boolean checked) {
                        // Adding happens only when no favourite exists yet, and removing only when
                        // one does, so repeated ticks do not add duplicates.
                        Favorite favorite = Utils.getFavorite(device);
                        if (checked) {
                            // Add device to favorites
                            if (favorite == null) {
                                favorite = new Favorite();
                                favorite.setDeviceId(device.getId());
                                Sarah.getInstance().addToFavorites(favorite);
                            }
                        } else {
                            // Remove device from favorites
                            if (favorite != null) {
                                Sarah.getInstance().removeFromFavorites(favorite);
                            }
                        }
                    }
                });
                tick.setState(Utils.isFavorite(device));

                title = getString(R.string.DEVICE_SETTINGS_FAVORITE);
                break;
            }
            case ITEM_ID_SELECT:
            // These rows only show the title and formatted value; their taps open dialogs in the
            // onItemClick listener.
            case ITEM_ID_DATETIME:{
                title = item.deviceAttribute.getTitle();
                value = item.deviceAttribute.formatValue(device.getValue(item.attribute.getId()));
                break;
            }
            case ITEM_ID_STRING: {
                title = item.deviceAttribute.getTitle();
                SarahEditText edit = convertView.findViewById(R.id.edit);
                edit.setText(item.deviceAttribute.formatValue(device.getValue(item.attribute.getId())));
                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // The text is sent as typed on Enter or Done, including an empty string.
                        if((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE){
                            String text = textView.getText().toString();
                            Sarah.getInstance().setStatus(deviceId, item.deviceAttribute.getKey(), text);
                        }
                        return false;
                    }
                });
                break;
            }
            case ITEM_ID_READING: {
                if(item.deviceAttribute.getAttributeBaseType().equals("binary")){
                    ImageView tickImage = convertView.findViewById(R.id.tick);
                    tickImage.setVisibility(device.getBoolValue(item.attribute.getId()) ? View.VISIBLE : View.GONE);
                }
                else {
                    String sValue = device.getFormattedValue(getContext(), item.attribute.getId());
                    value = item.deviceAttribute.formatValue(sValue);
                }
                title = item.deviceAttribute.getTitle();
                break;
            }
            case ITEM_ID_IMPULSE: {
                title = item.deviceAttribute.getTitle();
                // A press held for 1000 ms sends "longpress_start", and its release then sends
                // "longpress_stop"; a shorter press sends an empty string on release.
                // ACTION_CANCEL ends the press the same way as ACTION_UP, and returning true keeps
                // the whole touch sequence for this listener.
                if(firstCreation && item.deviceAttribute.hasLongPress()) {
                    convertView.setOnTouchListener(new View.OnTouchListener() {
                        private String longPressedAttributeKey = item.deviceAttribute.getKey();
                        private boolean longPressStarted = false;
                        private Runnable longPressedRunnable = new Runnable() {
                            @Override
                            public void run() {
                                longPressStarted = true;
                                Sarah.getInstance().setStatus(deviceId, longPressedAttributeKey, "longpress_start");
                            }
                        };
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                                handler.postDelayed(longPressedRunnable, 1000);
                                convertView.setSelected(true);
                            }
                            if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                                convertView.setSelected(false);
                                handler.removeCallbacks(longPressedRunnable);

                                if(longPressStarted){
                                    Sarah.getInstance().setStatus(deviceId, longPressedAttributeKey, "longpress_stop");
                                    longPressStarted = false;
                                } else {
                                    Sarah.getInstance().setStatus(deviceId, longPressedAttributeKey, "");
                                }
                            }
                            return true;
                        }
                    });
                }
                break;
            }
            case ITEM_ID_DELETE_DEVICE: {
                SarahButton btnDeleteDevice = convertView.findViewById(R.id.btnDeleteDevice);
                btnDeleteDevice.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        Sarah.getInstance().deleteDevice(deviceId);
                    }
                });
                break;
            }
        }
        if(title != null){
            SarahTextView label = convertView.findViewById(R.id.label);
            label.setText(title);
        }
        if(value != null){
            SarahTextView valueTextView = convertView.findViewById(R.id.value);
            valueTextView.setText(value);
        }
        // On an inactive device every row except delete is disabled, with all its descendants, and
        // dimmed to 0.3 alpha.
        if(!device.isActive() && item.itemId != ITEM_ID_DELETE_DEVICE){
            disableEnableControls(false, (ViewGroup) convertView);
            convertView.setEnabled(false);
            changeControlsAlpha(0.3f, (ViewGroup) convertView);
        }
    }

    /**
     * Walks all descendants depth-first; the group passed in is not changed itself, which is why
     * updateView disables convertView separately.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    /**
     * Only leaf views get the alpha; a group's alpha would multiply with its children's, so
     * leaving groups untouched keeps each leaf at exactly the given value.
     */
    private void changeControlsAlpha(float alpha, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup){
                changeControlsAlpha(alpha, (ViewGroup)child);
            }
            else{
                child.setAlpha(alpha);
            }
        }
    }

    /**
     * In portrait the fragment is popped from the activity's stack; otherwise parentDialog, when
     * set, is dismissed.
     */
    private void dismiss(){
        if(UI.isPortrait(getContext())) {
            getSarahActivity().popFragment(this, true);
        }
        else {
            if(parentDialog != null) {
                parentDialog.dismiss();
            }
        }
    }

}
