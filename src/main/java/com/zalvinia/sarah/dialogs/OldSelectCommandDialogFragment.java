/*
 * Drives a multi-step picker that builds or edits one Command for the action held by the hosting
 * SarahActivity, then hands it to a SelectedCommandListener when OK is pressed. The field level
 * picks the step. Row clicks set a field on the command and raise level, and the back button
 * lowers it. Every change goes through open(), which refills the shared items list and notifies
 * CommandAdapter. The adapter reads level and the command type again to draw rows and sticky
 * headers, so both must be set before any notify. At the deepest step, renderDevice builds
 * per-attribute editors that write straight into the command.
 */
package com.zalvinia.sarah.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Attribute;
import com.zalvinia.sarah.data.Category;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.CommandStatus;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.ValueLabel;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.GrowingCircleView;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.StickyListHeadersListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Full screen dialog allowing the user to select automation step command.
 */
public class OldSelectCommandDialogFragment extends SarahDialogFragment {

    /**
     * Wizard depths: 1 lists command types, 2 lists rooms, moods, a URL field or a delay picker, 3
     * lists a room's devices or its actions, and 4 lists one device's editable attributes. Only
     * device_state commands reach level 4, and only device_state and area_state reach level 3.
     */
    private static final int LEVEL_1 = 1;
    private static final int LEVEL_2 = 2;
    private static final int LEVEL_3 = 3;
    private static final int LEVEL_4 = 4;

    /**
     * Parallel arrays read index by index in openCommandTypes, so both must keep the same length
     * and order. The type string at an index becomes the Command type, and the string resource at
     * the same index labels its row.
     */
    private static final String[] commandTypes = { "device_state", "area_state", "action", "url", "delay" };
    private static final int[] commandResIds = {
            R.string.COMMAND_TYPE_DEVICES,
            R.string.COMMAND_TYPE_AREAS,
            R.string.COMMAND_TYPE_MOODS,
            R.string.COMMAND_TYPE_URL,
            R.string.COMMAND_TYPE_DELAY
    };

    /**
     * Growing circle that previews the hue and saturation picked on a colour row; it is told which
     * row view to follow each time that row is drawn.
     */
    private GrowingCircleView gcv;
    private SarahActivity activity;
    private SelectedCommandListener listener;
    /**
     * Command being built. It comes from the activity, so non-null at start means an existing
     * command is being edited; otherwise it is created on the first type click. Every row listener
     * writes into this one object.
     */
    private Command command;
    private CommandAdapter adapter;
    /**
     * Current wizard depth. Adapter getView and getHeaderView branch on it, so it must be changed
     * before open() refreshes the list.
     */
    private int level = LEVEL_1;
    /**
     * Device whose attributes are listed at level 4. It is set by openDevice and read by the row
     * listeners in renderDevice to copy the device's current values into the command.
     */
    private Device device;
    private StickyListHeadersListView listView;
    /**
     * Rows backing CommandAdapter. Every open method clears and refills it, and which
     * CommandListItem fields are filled depends on the step that built the rows.
     */
    private List<CommandListItem> items;
    private SarahTextView title;
    private SarahTextView titlePrefix;
    private SarahTextView titlePostfix;
    private ImageButton btnBack;
    private SarahButton btnOk;
    /**
     * True when the dialog started with an existing command. The wizard then opens at the final
     * step and the back button stays hidden, so the type and target of the command cannot be
     * changed.
     */
    private boolean editMode;

    /**
     * Overriding this to prevent the dialog cancelling itself when touching outside of its area.
     * @return False
     */
    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    /**
     * @return True, the dialog is always full screen.
     */
    @Override
    protected boolean isFullScreen() {
        return true;
    }

    /**
     * Blur is applied only in portrait.
     * @return True when in portrait
     */
    @Override
    protected boolean isBlurred() {
        return UI.isPortrait(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * Wires the header buttons and the list, then picks the starting step. open() must run last
     * because it needs the views, adapter and items list set up above.
     */
    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity is cast to SarahActivity. The command it supplies decides between
        // create and edit mode below.
        activity = (SarahActivity) getActivity();
        command = activity.getCommand();
        View view = inflater.inflate(R.layout.select_command_dialog_fragment, container, false);
        titlePrefix = view.findViewById(R.id.titlePrefix);
        title = view.findViewById(R.id.title);
        titlePostfix = view.findViewById(R.id.titlePostfix);
        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // At level 1 there is no earlier step, so only the keyboard is hidden. Otherwise
                // open() rebuilds the previous step's list from the command's current fields.
                if (level > LEVEL_1) {
                    // go to previous step
                    level--;
                    open();
                }

                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // close dialogFragment
                dismiss();
            }
        });

        btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The listener receives the same command object the rows edited. OK is only
                // enabled once updateOkButton judges that object complete. With no listener set,
                // OK just closes the dialog.
                if (listener != null) {
                    // selected new command, inform listener
                    listener.commandSelected(command);
                }

                // close dialogFragment
                dismiss();
            }
        });

        gcv = view.findViewById(R.id.growing_circle);

        // make sure our Action object has a list of Command objects
        if (activity.getAction().getCommands() == null) {
            // Gives the edited action an empty commands list when it has none, so that list is not
            // left null once the dialog is open.
            activity.getAction().setCommands(new ArrayList<Command>());
        }

        items = new ArrayList<>();
        listView = view.findViewById(R.id.listView);
        adapter = new CommandAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come straight from items. Which field of the item is meaningful depends on
                // level: commandType at 1, room or action at 2, device or action at 3.
                CommandListItem item = (CommandListItem) listView.getAdapter().getItem(position);
                // Level 4 has no case here; attribute rows handle their own clicks inside
                // renderDevice.
                switch (level) {
                    case LEVEL_1: // command types
                        if (command == null) {
                            // A new Command is made only the first time. After going back to level
                            // 1 the same object is reused and only its type changes, so fields set
                            // on an earlier pass stay on it.
                            command = new Command();
                        }
                        command.setType(item.commandType);
                        level++;
                        open();
                        break;
                    case LEVEL_2: // areas, moods or URL
                        if (command != null) {
                            switch (command.getType()) {
                                case "device_state":
                                case "area_state":
                                    // Device and area commands both pick a room first. The chosen
                                    // room id drives openDevices or openActions at level 3.
                                    command.setArea(item.room.getId());
                                    level++;
                                    open();
                                    break;
                                case "action":
                                    // Choosing a mood finishes the command at level 2, so level
                                    // does not change. The list is redrawn only to move the
                                    // checked mark, and OK is checked again.
                                    command.setAction(item.action.getId());
                                    updateOkButton();
                                    adapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                        break;
                    case LEVEL_3: // devices or actions
                        if (command != null) {
                            switch (command.getType()) {
                                case "device_state":
                                    command.setDevice(item.device.getId());
                                    level++;
                                    open();
                                    break;
                                case "area_state":
                                    // For an area command the chosen action gives only its
                                    // subtype, which getView later compares to mark the checked
                                    // row.
                                    command.setActionType(item.action.getSubType());
                                    updateOkButton();
                                    adapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                        break;
                }
            }
        });

        // if we're in edit mode open the correct level directly
        editMode = command != null;
        if (command != null) {
            // Edit mode jumps to the last step for the type. device_state goes to 4 (attribute
            // values) and area_state to 3 (room actions). Mood, URL and delay, like any other
            // type, go to 2.
            switch (command.getType()) {
                case "device_state":
                    level = LEVEL_4;
                    break;
                case "area_state":
                    level = LEVEL_3;
                    break;
                default:
                    level = LEVEL_2;
                    break;
            }
        }
        // Draws the starting step: level 1 for a new command, or the final step chosen above in
        // edit mode.
        open();

        return view;
    }

    /**
     * Open the right step in the wizard depending on current level.
     */
    private void open() {
        // Only the URL step reports whether its row starts checked. Every other step passes false,
        // which updateOkButton reads only for the url type.
        boolean selected = false;
        switch (level) {
            case LEVEL_1:
                openCommandTypes();
                break;
            case LEVEL_2:
                if (command != null) {
                    switch (command.getType()) {
                        case "device_state":
                            openAreas(true);
                            break;
                        case "area_state":
                            openAreas(false);
                            break;
                        case "action":
                            openMoods();
                            break;
                        case "url":
                            selected = openUrl();
                            break;
                        case "delay":
                            openDelay();
                            break;
                    }
                }
                break;
            case LEVEL_3:
                if (command != null) {
                    switch (command.getType()) {
                        case "device_state":
                            openDevices();
                            break;
                        case "area_state":
                            openActions();
                            break;
                    }
                }
                break;
            case LEVEL_4:
                if (command != null) {
                    switch (command.getType()) {
                        case "device_state":
                            openDevice();
                            break;
                    }
                }
                break;
        }

        // Runs after every step change, so OK is off while moving between steps. It turns on only
        // at a final step whose requirements are already met.
        updateOkButton(selected);
    }

    /**
     * Builds one level-4 row for an attribute, choosing a layout by its base type. String, select
     * and datetime share a tappable value row, binary gets on/off choices, number a stepped seek
     * bar, and color_hsv three separate seek bars. Each editor writes into command at once, and
     * item.selected marks whether the attribute is part of the command. A base type matching none
     * of these returns convertView as passed.
     */
    private View renderDevice(final CommandListItem item, View convertView, ViewGroup parent) {
        // we have a device in our Command
        String title = null;
        String value = null;
        switch (item.deviceAttribute.getAttributeBaseType()) {
            case "string": // free text
            case "select": // single option picker
            case "datetime": { // date/time value
                convertView = activity.getReusableView(convertView, R.layout.command_list_item_select, parent);
                // Shows the command's stored value formatted by the attribute config, or a dash
                // when the command does not set this attribute.
                value = command.getValue(item.attribute.getId());
                if (value == null) {
                    value = "-";
                } else {
                    value = item.deviceAttribute.formatValue(value);
                }
                title = item.deviceAttribute.getTitle();
                ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                checkbox.setSelected(item.selected);
                checkbox.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Checking seeds the command with the device's current value for this
                        // attribute. Unchecking removes the attribute from the command entirely.
                        item.selected = !item.selected;
                        if (item.selected) {
                            command.addValue(item.attribute.getId(), device.getValue(item.attribute.getId()));
                        } else {
                            command.removeValue(item.attribute.getId());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                convertView.findViewById(R.id.itemContainer).setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (command != null) {

                            // Read-only attributes ignore taps. Datetime, string and select each
                            // open their own picker dialog, and every picker callback stores the
                            // new value, marks the row selected and redraws.
                            if (!item.attribute.isReadonly()) {
                                switch (item.deviceAttribute.getAttributeBaseType()) {
                                    case "datetime":
                                        String displayPattern = item.deviceAttribute.getDisplayPattern();
                                        // Only the two display patterns below are handled. Any
                                        // other pattern leaves format at -1, and then no picker
                                        // opens.
                                        int format = -1;
                                        switch (displayPattern) {
                                            case "d.m":
                                                format = 0;
                                                break;
                                            case "H:i":
                                                format = 1;
                                                break;
                                        }

                                        switch (format) {
                                            case 0:
                                                Date date = null;
                                                SimpleDateFormat sdf = Utils.getSarahDateFormat("dd.MM.yyyy");
                                                SimpleDateFormat ydf = Utils.getSarahDateFormat(".yyyy");
                                                // The stored day value has no year, so the current
                                                // year is appended to fit the dd.MM.yyyy pattern. If
                                                // parsing fails, including when no value is stored,
                                                // getDateValue and then the current moment are the
                                                // fallbacks.
                                                try {
                                                    date = sdf.parse(command.getValue(item.deviceAttribute.getId()) + ydf.format(new Date()));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                if (date == null) {
                                                    date = command.getDateValue(item.deviceAttribute.getId());
                                                }
                                                if (date == null) {
                                                    date = new Date();
                                                }
                                                SelectDateDialogFragment dialog = SelectDateDialogFragment.newInstance(item.deviceAttribute.getId(), date.getTime());
                                                dialog.setSelectedDateListener(new SelectDateDialogFragment.SelectedDateListener() {
                                                    @Override
                                                    public void dateSelected(int year, int month, int dayOfMonth) {
                                                        // Stored as zero-padded day and month joined by a
                                                        // dot, the same shape that is parsed back above when
                                                        // the row is tapped again.
                                                        String sValue = String.format("%02d.%02d", dayOfMonth, month);
                                                        command.addValue(item.deviceAttribute.getId(), sValue);
                                                        item.selected = true;
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                                dialog.show(getChildFragmentManager(), SelectDateDialogFragment.class.getSimpleName());
                                                break;
                                            case 1:
                                                date = null;
                                                sdf = Utils.getSarahDateFormat("HH:mm");
                                                try {
                                                    String sDate = command.getValue(item.deviceAttribute.getId());
                                                    // With no stored time, parsing is skipped and the
                                                    // fallbacks below supply the starting time.
                                                    if (sDate != null) {
                                                        date = sdf.parse(sDate);
                                                    }
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                if (date == null) {
                                                    date = command.getDateValue(item.deviceAttribute.getId());
                                                }
                                                if (date == null) {
                                                    date = new Date();
                                                }
                                                SelectTimeDialogFragment timeDialog = SelectTimeDialogFragment.newInstance(item.deviceAttribute.getId(), date.getTime());
                                                timeDialog.setSelectedTimeListener(new SelectTimeDialogFragment.SelectedTimeListener() {
                                                    @Override
                                                    public void timeSelected(int hour, int minute) {
                                                        // Stored as zero-padded 24-hour time, so hour 7 and
                                                        // minute 5 give 07:05. That matches the HH:mm
                                                        // pattern used to parse it back.
                                                        String sValue = String.format("%02d:%02d", hour, minute);
                                                        command.addValue(item.deviceAttribute.getId(), sValue);
                                                        item.selected = true;
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                                timeDialog.show(getChildFragmentManager(), SelectDateDialogFragment.class.getSimpleName());
                                                break;
                                        }
                                        break;
                                    case "string":
                                        // The picker starts from the command's current string,
                                        // which is null while the attribute is not yet set.
                                        SelectStringDialogFragment sdialog = SelectStringDialogFragment.
                                                newInstance(item.deviceAttribute.getId(), command.getValue(item.deviceAttribute.getId()));
                                        sdialog.setSelectedStringListener(new SelectStringDialogFragment.SelectedStringListener() {
                                            @Override
                                            public void stringSelected(String string) {
                                                command.addValue(item.deviceAttribute.getId(), string);
                                                item.selected = true;
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                        sdialog.show(getChildFragmentManager(), SelectStringDialogFragment.class.getSimpleName());
                                        break;
                                    case "select":
                                        SelectValueDialogFragment svdialog =  SelectValueDialogFragment.
                                                newInstance(item.deviceAttribute.getId(), command.getIntValue(item.deviceAttribute.getId()));
                                        svdialog.setSelectedValueListener(new SelectValueDialogFragment.SelectedValueListener() {
                                            @Override
                                            public void valueSelected(int value) {
                                                String sValue = String.valueOf(value);
                                                command.addValue(item.deviceAttribute.getId(), sValue);
                                                item.selected = true;
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                        svdialog.show(getChildFragmentManager(), SelectValueDialogFragment.class.getSimpleName());
                                        break;
                                }
                            }
                        }
                    }
                });
                // The unchanged label shows exactly when the attribute is not part of the command.
                SarahTextView statusUnchanged = convertView.findViewById(R.id.statusUnchanged);
                statusUnchanged.setVisibility(item.selected ? View.GONE : View.VISIBLE);
                break;
            }
            case "binary": { // 2 options on/off
                convertView = activity.getReusableView(convertView, R.layout.command_list_item_binary, parent);
                ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                checkbox.setSelected(item.selected);
                checkbox.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        // Checking copies the device's current on/off state into the command.
                        // Unchecking removes the attribute.
                        item.selected = !item.selected;
                        if (item.selected) {
                            command.addBoolValue(item.attribute.getId(), device.getBoolValue(item.attribute.getId()));
                        } else {
                            command.removeValue(item.attribute.getId());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                View itemOn = convertView.findViewById(R.id.itemOn);
                // Tapping either choice both includes the attribute and sets its state, so no
                // separate checkbox tap is needed.
                itemOn.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        item.selected = true;
                        command.addBoolValue(item.attribute.getId(), true);
                        adapter.notifyDataSetChanged();
                    }
                });

                View itemOff = convertView.findViewById(R.id.itemOff);
                itemOff.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        item.selected = true;
                        command.addBoolValue(item.attribute.getId(), false);
                        adapter.notifyDataSetChanged();
                    }
                });

                // default labels for command attribute captions
                String ON = "ON";
                String OFF = "OFF";

                // check whether attribute provides label captions to go with states
                List<ValueLabel> valueLabels = item.deviceAttribute.getValueLabels();
                // Fewer than two labels keep the ON/OFF defaults; extra labels past the second are
                // ignored.
                if (valueLabels != null && valueLabels.size() >= 2) {
                    // assuming 2nd item is 'on' value
                    ON = Utils.capitalize(valueLabels.get(1).getLabel());
                    // and 1st is 'off' value
                    OFF = Utils.capitalize(valueLabels.get(0).getLabel());
                }

                SarahTextView labelOn = convertView.findViewById(R.id.labelOn);
                labelOn.setText(ON);
                SarahTextView labelOff = convertView.findViewById(R.id.labelOff);
                labelOff.setText(OFF);
                // The ticks show the command's stored state, and only while the attribute is
                // included. An excluded attribute shows neither tick.
                boolean binaryValue = command.getBoolValue(item.attribute.getId());
                ImageView tickOn = convertView.findViewById(R.id.tickOn);
                tickOn.setVisibility(binaryValue && item.selected ? View.VISIBLE : View.GONE);
                ImageView tickOff = convertView.findViewById(R.id.tickOff);
                tickOff.setVisibility(!binaryValue && item.selected ? View.VISIBLE : View.GONE);
                SarahTextView statusUnchanged = convertView.findViewById(R.id.statusUnchanged);
                statusUnchanged.setVisibility(item.selected ? View.GONE : View.VISIBLE);
                break;
            }
            case "number": { // value, min, max, step
                convertView = activity.getReusableView(convertView, R.layout.command_list_item_number, parent);
                final ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                checkbox.setSelected(item.selected);

                // Min, max and step come from the attribute config. A zero step is replaced by 1
                // so the divisions below never divide by zero.
                final float min = (float) item.deviceAttribute.getMinValue();
                final float max = (float) item.deviceAttribute.getMaxValue();
                float stepSize = (float) item.deviceAttribute.getStepSize();
                if (stepSize == 0) {
                    stepSize = 1f;
                }
                final float step = stepSize;

                checkbox.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        item.selected = !item.selected;
                        if (item.selected) {
                            command.addFloatValue(item.attribute.getId(), device.getFloatValue(item.attribute.getId()));
                        } else {
                            command.removeValue(item.attribute.getId());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

                title = item.deviceAttribute.getTitle();
                final SarahTextView statusUnchanged = convertView.findViewById(R.id.statusUnchanged);
                statusUnchanged.setVisibility(item.selected ? View.GONE : View.VISIBLE);
                final SarahTextView seekBarValue = convertView.findViewById(R.id.value);
                seekBarValue.setText(item.selected ? item.deviceAttribute.formatValue(command.getValue(item.attribute.getId())) : "-");
                // Seek bar positions count whole steps from min. With min 16, max 30 and step 0.5
                // the bar has 28 positions, and progress p maps back to p * step + min, so
                // position 10 means 21.
                int range = (int) ((max - min) / step);
                final SeekBar seekBar = convertView.findViewById(R.id.seekBar);
                seekBar.setMax(range);

                float currentValue;
                // The bar starts at the command's value when it sets this attribute, otherwise at
                // the device's current value, so an unchecked row still shows the device's real
                // setting.
                if (command.getValue(item.attribute.getId()) != null) {
                    currentValue = command.getFloatValue(item.attribute.getId());
                } else {
                    currentValue = device.getFloatValue(item.attribute.getId());
                }

                // The starting position is cut to a whole step count. With min 16 and step 0.5, a
                // value of 21.3 gives position 10, which reads back as 21.
                seekBar.setProgress((int) ((currentValue - min) / step));
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        float value = progress * step + min;
                        seekBarValue.setText(item.deviceAttribute.formatValue(String.valueOf(value)));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Touching the bar includes the attribute at once, but the value is
                        // written to the command only when the touch ends.
                        item.selected = true;
                        checkbox.setSelected(true);
                        statusUnchanged.setVisibility(View.GONE);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progress = seekBar.getProgress();
                        float value = progress * step + min;
                        seekBarValue.setText(item.deviceAttribute.formatValue(String.valueOf(value)));
                        command.addFloatValue(item.attribute.getId(), value);
                    }
                });
                break;
            }
            case "color_hsv": { // hue, saturation, brightness
                convertView = activity.getReusableView(convertView, R.layout.command_list_item_color_hsv, parent);
                // deviceHsv holds the device's hue, saturation and brightness. hsv holds the
                // command's values, with null for components the command leaves unchanged. The
                // listeners below share and change this one array and store the whole array back
                // each time.
                final int[] deviceHsv = device.getHSVValue(item.attribute.getId());
                final Integer[] hsv = command.getOptionalHSVValue(item.attribute.getId());

                final ImageButton checkboxHue = convertView.findViewById(R.id.checkboxHue);
                checkboxHue.setSelected(item.selected);
                checkboxHue.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        // Checking hue copies the device's hue in. Unchecking sets it to null
                        // while saturation or brightness stay included, and removes the attribute
                        // only when no component is left. The saturation and brightness checkboxes
                        // follow the same rule.
                        item.selected = !item.selected;
                        if (item.selected) {
                            hsv[0] = deviceHsv[0];
                            command.addOptionalHSVValue(item.attribute.getId(), hsv);
                        } else {
                            if (item.selectedSaturation || item.selectedBrightness) {
                                hsv[0] = null;
                                command.addOptionalHSVValue(item.attribute.getId(), hsv);
                            } else {
                                command.removeValue(item.attribute.getId());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                final ImageButton checkboxSaturation = convertView.findViewById(R.id.checkboxSaturation);
                checkboxSaturation.setSelected(item.selectedSaturation);
                checkboxSaturation.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        item.selectedSaturation = !item.selectedSaturation;
                        if (item.selectedSaturation) {
                            hsv[1] = deviceHsv[1];
                            command.addOptionalHSVValue(item.attribute.getId(), hsv);
                        } else {
                            if (item.selected || item.selectedBrightness) {
                                hsv[1] = null;
                                command.addOptionalHSVValue(item.attribute.getId(), hsv);
                            } else {
                                command.removeValue(item.attribute.getId());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                final ImageButton checkboxBrightness = convertView.findViewById(R.id.checkboxBrightness);
                checkboxBrightness.setSelected(item.selectedBrightness);
                checkboxBrightness.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        item.selectedBrightness = !item.selectedBrightness;
                        if (item.selectedBrightness) {
                            hsv[2] = deviceHsv[2];
                            command.addOptionalHSVValue(item.attribute.getId(), hsv);
                        } else {
                            if (item.selected || item.selectedSaturation) {
                                hsv[2] = null;
                                command.addOptionalHSVValue(item.attribute.getId(), hsv);
                            } else {
                                command.removeValue(item.attribute.getId());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                SarahTextView statusUnchangedHue = convertView.findViewById(R.id.statusUnchangedHue);
                statusUnchangedHue.setVisibility(item.selected ? View.GONE : View.VISIBLE);
                SarahTextView statusUnchangedSaturation = convertView.findViewById(R.id.statusUnchangedSaturation);
                statusUnchangedSaturation.setVisibility(item.selectedSaturation ? View.GONE : View.VISIBLE);
                SarahTextView statusUnchangedBrightness = convertView.findViewById(R.id.statusUnchangedBrightness);
                statusUnchangedBrightness.setVisibility(item.selectedBrightness ? View.GONE : View.VISIBLE);
                final View gradientSaturation = convertView.findViewById(R.id.gradientSaturation);

                final SeekBar seekBarHUE = convertView.findViewById(R.id.seekBarHue);
                final SeekBar seekBarSat = convertView.findViewById(R.id.seekBarSaturation);
                // Hue runs from 0 to 360 degrees. Saturation and brightness below run from 0 to
                // 100 percent.
                seekBarHUE.setMax(360);
                // The preview circle is anchored to this row while it is drawn.
                gcv.setViewToFollow(convertView);
                seekBarHUE.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                        // Each hue move recolours the preview. It also rebuilds the saturation
                        // bar's background as a gradient from white to the fully saturated hue.
                        changeGCVColor(seekBarHUE, seekBarSat);

                        int color = Color.HSVToColor(new float[] { progress, 1, 1 });
                        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {Color.WHITE, color});
                        gradientSaturation.setBackground(gd);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Dragging shows the preview circle and includes hue. Releasing starts the
                        // circle's grow animation and stores the final hue in the command.
                        gcv.show();

                        checkboxHue.setSelected(true);
                        item.selected = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        gcv.startGrowing();
                        hsv[0] = seekBar.getProgress();
                        command.addOptionalHSVValue(item.attribute.getId(), hsv);
                    }
                });
                seekBarSat.setMax(100);
                final SarahTextView seekBarValueSaturation = convertView.findViewById(R.id.valueSaturation);
                seekBarSat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        changeGCVColor(seekBarHUE, seekBarSat);

                        seekBarValueSaturation.setText(item.selectedSaturation ? String.format("%d%%", progress) : "-");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Same preview behaviour as hue. The percent text only shows a number once
                        // saturation is included.
                        gcv.show();

                        checkboxSaturation.setSelected(true);
                        item.selectedSaturation = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        gcv.startGrowing();
                        hsv[1] = seekBar.getProgress();
                        command.addOptionalHSVValue(item.attribute.getId(), hsv);
                    }
                });

                // Brightness uses the seekBar id and does not drive the preview circle.
                final SeekBar seekBarBrightness = convertView.findViewById(R.id.seekBar);
                seekBarBrightness.setMax(100);
                final SarahTextView seekBarValueBrightness = convertView.findViewById(R.id.valueBrightness);
                seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        seekBarValueBrightness.setText(item.selectedBrightness ? String.format("%d%%", progress) : "-");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        checkboxBrightness.setSelected(true);
                        item.selectedBrightness = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        hsv[2] = seekBar.getProgress();
                        command.addOptionalHSVValue(item.attribute.getId(), hsv);
                    }
                });

                // Positions start from the command's components where set, otherwise from the
                // device. The listeners are already attached, so a changed position also refreshes
                // the preview colours and gradient through onProgressChanged.
                seekBarHUE.setProgress(hsv[0] != null ? hsv[0] : deviceHsv[0]);
                seekBarSat.setProgress(hsv[1] != null ? hsv[1] : deviceHsv[1]);
                seekBarBrightness.setProgress(hsv[2] != null ? hsv[2] : deviceHsv[2]);
                // Percent texts show a dash for components not included in the command.
                seekBarValueSaturation.setText(item.selectedSaturation ? String.format("%d%%", seekBarSat.getProgress()) : "-");
                seekBarValueBrightness.setText(item.selectedBrightness ? String.format("%d%%", seekBarBrightness.getProgress()) : "-");

                // make sure GCV is enabled
                gcv.setEnabled(true);
                break;
            }
        }

        // Only the string, select, datetime and number layouts set a title, and only the first
        // three set value. The number row fills its value text itself.
        if (title != null) {
            SarahTextView label = convertView.findViewById(R.id.label);
            label.setText(title);
        }

        if (value != null) {
            SarahTextView valueTextView = convertView.findViewById(R.id.value);
            valueTextView.setText(value);
        }

        return convertView;
    }

    /**
     * Builds the preview colour. The hue at full saturation and value gives colorA, then
     * Utils.getSaturatedColor applies the saturation ratio; progress 50 gives ratio 0.5. The two
     * thumbs are tinted with colorA and with the result, so each shows the colour it adds.
     */
    private void changeGCVColor(SeekBar seekBarHUE, SeekBar seekBarSat) {
        int colorA = Color.HSVToColor(new float[]{ seekBarHUE.getProgress(), 1, 1 });
        // The saturation progress goes up to 100, so a full bar gives a ratio of 1.
        float ratio = (float) seekBarSat.getProgress() / 100;
        int colorB = Utils.getSaturatedColor(colorA, ratio);
        gcv.setColor(colorB);
        seekBarHUE.getThumb().setColorFilter(colorA, PorterDuff.Mode.ADD);
        seekBarSat.getThumb().setColorFilter(colorB, PorterDuff.Mode.ADD);
    }

    /**
     * Splits the stored delay into minutes and seconds, capping minutes at 59 to match the
     * pickers. 125 seconds shows 2 min. 5 sec. 4000 seconds would be 66 minutes, so it shows 59
     * min. 40 sec.
     */
    private void updateDelayLabel(SarahTextView label) {
        int seconds = (int) command.getDelaySeconds();
        int minutes = seconds / 60;
        if (minutes > 59) {
            minutes = 59;
        }
        seconds = seconds % 60;
        label.setText(String.format("%d min. %d sec.", minutes, seconds));
    }

    /**
     * First step, so back is hidden. In an automation the header reads as the then-part of the
     * rule; otherwise it reads as a plus sign followed by the add caption.
     */
    private void openCommandTypes() {
        btnBack.setVisibility(View.GONE);
        titlePrefix.setVisibility(View.GONE);
        titlePostfix.setVisibility(View.VISIBLE);

        Action action = activity.getAction();
        if (action != null && action.getType() == Action.ACTION_TYPE_AUTOMATION) {
            // automation triggered
            title.setVisibility(View.GONE);
            titlePostfix.setText(R.string.AUTOMATION_THEN);
            titlePostfix.setTextColor(ContextCompat.getColor(getContext(), R.color.neonRed));
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText("+ ");
            String caption = getString(R.string.GENERAL_ADD);
            // Gives the caption one leading capital and lower case for the rest, whatever the
            // resource's casing.
            titlePostfix.setText(caption.substring(0, 1).toUpperCase() + caption.substring(1).toLowerCase());
            titlePostfix.setTextColor(ContextCompat.getColor(getContext(), R.color.brightBlue));
        }

        title.setTextColor(ContextCompat.getColor(getContext(), R.color.blackEight));

        items.clear();
        for (int i = 0; i < commandTypes.length; i++) {
            items.add(new CommandListItem(commandTypes[i], commandResIds[i]));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Single-row step. The row starts checked only when the command already has a non-empty URL,
     * and that flag is returned so open() can enable OK at once in edit mode.
     */
    private boolean openUrl() {
        btnBack.setVisibility(editMode ? View.GONE : View.VISIBLE);
        titlePrefix.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        titlePostfix.setVisibility(View.GONE);
        title.setText(R.string.COMMAND_TYPE_URL);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.greyishBrownEight));

        items.clear();
        CommandListItem commandListItem = new CommandListItem();
        // The flag lives on the item, so the checkbox state survives redraws of the row.
        commandListItem.selected = command.getUrl() != null && command.getUrl().length() > 0;
        items.add(commandListItem);

        adapter.notifyDataSetChanged();

        return commandListItem.selected;
    }

    /**
     * Single-row step whose row holds the minute and second pickers; the delay itself is read from
     * the command when the row is drawn.
     */
    private void openDelay() {
        btnBack.setVisibility(editMode ? View.GONE : View.VISIBLE);
        titlePrefix.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        titlePostfix.setVisibility(View.GONE);
        title.setText(R.string.COMMAND_TYPE_DELAY);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.greyishBrownEight));

        items.clear();
        items.add(new CommandListItem());

        adapter.notifyDataSetChanged();
    }

    private void openMoods() {
        btnBack.setVisibility(editMode ? View.GONE : View.VISIBLE);
        titlePrefix.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        titlePostfix.setVisibility(View.GONE);
        title.setText(R.string.COMMAND_TYPE_MOODS);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.greyishBrownEight));

        items.clear();

        // visibility flag depends on whether the edited action is automation triggered
        int flags;
        Action activityAction = activity.getAction();
        if (activityAction != null && activityAction.getType() == Action.ACTION_TYPE_AUTOMATION) {
            flags = Action.VISIBILITY_AUTOMATION_COMMAND;
        } else {
            flags = Action.VISIBILITY_MOODS_COMMAND;
        }

        // Lists every known action carrying the matching visibility flag. A null list leaves the
        // step empty.
        List<Action> actions = Utils.data().getActions();
        if (actions != null) {
            for (Action action : actions) {
                if (action.hasVisibility(flags)) {
                    items.add(new CommandListItem(action));
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Lists all rooms of all floors as one flat list. Each row keeps its floor so the adapter can
     * group rooms under floor headers. The flag only changes the title.
     */
    private void openAreas(boolean devices) {
        btnBack.setVisibility(editMode ? View.GONE : View.VISIBLE);
        titlePrefix.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        titlePostfix.setVisibility(View.GONE);
        title.setText(devices ? R.string.COMMAND_TYPE_DEVICES : R.string.COMMAND_TYPE_AREAS);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.greyishBrownEight));

        items.clear();
        List<Area> floors = Utils.data().getFloors();
        if (floors != null) {
            for (Area floor : floors) {
                List<Area> rooms = floor.getChildren();
                if (rooms != null) {
                    for (Area room : rooms) {
                        CommandListItem item = new CommandListItem(floor, room);
                        items.add(item);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void openDevices() {
        btnBack.setVisibility(editMode ? View.GONE : View.VISIBLE);
        titlePrefix.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        titlePostfix.setVisibility(View.GONE);
        // The header shows the floor in capitals as a prefix and the room after a separator.
        // Without a floor only the room title shows, and without a room the title is empty.
        StringBuffer sb = new StringBuffer();
        Area room = Utils.data().getArea(command.getArea());
        if (room != null) {
            Area floor = Utils.data().getArea(room.getParent());
            if (floor != null) {
                titlePrefix.setText(floor.getTitle().toUpperCase());
                sb.append(" | ");
            }
            sb.append(room.getTitle());
        }
        title.setText(sb.toString());
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.greyishBrownEight));

        items.clear();
        if (room != null) {
            List<Device> devices = Utils.data().getDevices(room);
            // Only devices with at least one writable attribute marked for display settings are
            // listed. Each is added once per known category, so a device in two categories appears
            // under both headers.
            for (Device device : devices) {

                // is device 'writable'?
                boolean hasWritable = false;
                for (Attribute attribute : device.getAttributes()) {
                    if (!attribute.isReadonly() && attribute.isDisplaySettings()) {
                        hasWritable = true;
                        break;
                    }
                }

                if (hasWritable) {
                    List<Integer> categories = device.getCategories();
                    if (categories != null) {
                        for (int categoryId : categories) {
                            Category category = Utils.data().getCategory(categoryId);
                            if (category != null) {
                                CommandListItem item = new CommandListItem(device, category);
                                items.add(item);
                            }
                        }
                    }
                }
            }
        }
        // Sorting by category sort order puts rows for the same header together. Within a group,
        // rows are ordered by device title, ignoring case.
        Collections.sort(items, new Comparator<CommandListItem>() {
            @Override
            public int compare(CommandListItem lhs, CommandListItem rhs) {
                int lhsSortOrder = lhs.category.getSortOrder();
                int rhsSortOrder = rhs.category.getSortOrder();
                int comparisonResult = Integer.valueOf(lhsSortOrder).compareTo(rhsSortOrder);
                if (comparisonResult == 0) {
                    String devTitleA = "";
                    if (lhs.device != null) {
                        devTitleA = lhs.device.getTitle();
                    }
                    String devTitleB = "";
                    if (rhs.device != null) {
                        devTitleB = rhs.device.getTitle();
                    }
                    comparisonResult = devTitleA.compareToIgnoreCase(devTitleB);
                }
                return comparisonResult;
            }
        });
        adapter.notifyDataSetChanged();
    }

    private void openActions() {
        btnBack.setVisibility(editMode ? View.GONE : View.VISIBLE);
        titlePrefix.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        titlePostfix.setVisibility(View.GONE);
        StringBuffer sb = new StringBuffer();
        // Same title logic as openDevices, based on the room picked at level 2.
        Area room = Utils.data().getArea(command.getArea());
        if (room != null) {
            Area floor = Utils.data().getArea(room.getParent());
            if (floor != null) {
                titlePrefix.setText(floor.getTitle().toUpperCase());
                sb.append(" | ");
            }
            sb.append(room.getTitle());
        }
        title.setText(sb.toString());
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.greyishBrownEight));

        items.clear();

        if (room != null) {
            List<Integer> actionIds = room.getActions();
            if (actionIds != null) {
                for (Integer actionId : actionIds) {
                    Action action = Utils.data().getAction(actionId);
                    // Only the room's actions of the system-internal type are offered. Ids that
                    // resolve to no action are skipped.
                    if (action != null && action.getType() == Action.ACTION_TYPE_SYSTEM_INTERNAL) {
                        items.add(new CommandListItem(action));
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void openDevice() {
        // Loads the device chosen at level 3 into the device field before any row that depends on
        // it is drawn.
        device = Utils.data().getDevice(command.getDevice());
        btnBack.setVisibility(editMode ? View.GONE : View.VISIBLE);
        titlePrefix.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        titlePostfix.setVisibility(View.GONE);
        title.setText(device.getTitle());
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.greyishBrownEight));

        items.clear();
        for (Attribute attribute : device.getAttributes()) {
            // Same writable-and-displayed filter as openDevices, so a device reached through that
            // list has at least one row here.
            if (!attribute.isReadonly() && attribute.isDisplaySettings()) {
                CommandListItem item = new CommandListItem();
                item.attribute = attribute;
                item.deviceAttribute = Utils.data().getDeviceAttribute(attribute.getId()); // this is attribute config
                // In edit mode, attributes already in the command's status start checked. For
                // colour attributes each component is checked only if the command sets it.
                if (command != null && command.getStatus() != null) {
                    for (CommandStatus status : command.getStatus()) {
                        if (status.getAttribute() == attribute.getId()) {
                            if (item.deviceAttribute.getAttributeBaseType().equals("color_hsv")) {
                                Integer[] hsv = command.getOptionalHSVValue(attribute.getId());
                                item.selected = hsv[0] != null;
                                item.selectedSaturation = hsv[1] != null;
                                item.selectedBrightness = hsv[2] != null;
                            } else {
                                item.selected = true;
                            }
                        }
                    }
                }
                items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Use this if you want to listen to new selected command object from parent activity or fragment
     * @param listener OldSelectCommandDialogFragment.SelectedCommandListener
     */
    public void setSelectedCommandListener(SelectedCommandListener listener) {
        // Set before the user presses OK, otherwise the built command is not delivered.
        this.listener = listener;
    }

    /**
     * Shorthand for types whose completeness does not depend on a row flag. For url it keeps OK
     * disabled, because that case needs selected to be true.
     */
    private void updateOkButton() {
        updateOkButton(false);
    }

    /**
     * OK is enabled only on the final step of each type once its required value is set: a mood id
     * other than 0, a positive delay, an action subtype, or a non-empty URL with its row checked.
     * For device_state, reaching level 4 is enough. Any other type, or a null command, keeps OK
     * disabled.
     */
    private void updateOkButton(boolean selected) {
        boolean enabled = false;
        if (command != null) {
            switch (command.getType()) {
                case "action":
                    enabled = level == LEVEL_2 && command.getAction() != 0;
                    break;
                case "delay":
                    enabled = level == LEVEL_2 && command.getDelaySeconds() > 0;
                    break;
                case "area_state":
                    enabled = level == LEVEL_3 && command.getActionType() != null;
                    break;
                case "device_state":
                    enabled = level == LEVEL_4;
                    break;
                case "url":
                    enabled = level == LEVEL_2 && command.getUrl() != null && command.getUrl().length() > 0 && selected;
                    break;
            }
        }
        btnOk.setEnabled(enabled);
    }

    /**
     * Adapter over items that draws each row according to level and command type, and supplies the
     * sticky section headers.
     */
    private class CommandAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view;
            CommandListItem item = (CommandListItem) getItem(position);
            // Floor headers appear only at the room step, and category headers only at the device
            // list. Every other step gets an empty header view.
            if (command != null && level == LEVEL_2 &&
                    (command.getType().equals("device_state") || command.getType().equals("area_state"))) {

                // display floor as sticky header
                view = activity.getReusableView(convertView, R.layout.devices_list_header, parent);
                String title = item.floor.getTitle().toUpperCase();
                SarahTextView titleText = view.findViewById(R.id.title);
                titleText.setText(title);

            } else if (command != null && level == LEVEL_3 && command.getType().equals("device_state")) {

                // display category as sticky header
                view = activity.getReusableView(convertView, R.layout.devices_list_header, parent);
                String title = item.category.getTitle().toUpperCase();
                SarahTextView titleText = view.findViewById(R.id.title);
                titleText.setText(title);

            } else {
                view = activity.getReusableView(convertView, R.layout.empty_view, parent);
            }
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            // Consecutive rows with equal ids share one header. A category id comes first, then a
            // floor id, and rows with neither all return 0.
            CommandListItem item = items.get(position);
            if (item.category != null) {
                return item.category.getId();
            } else if (item.floor != null) {
                return item.floor.getId();
            }
            return 0;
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final CommandListItem item = (CommandListItem) getItem(position);

            switch (level) {

                case LEVEL_1: { // command types
                    // Level 1 rows show only the type label, with the checkbox hidden.
                    convertView = activity.getReusableView(convertView, R.layout.select_device_item, parent);
                    ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                    checkbox.setVisibility(View.GONE);
                    SarahTextView label = convertView.findViewById(R.id.label);
                    label.setText(item.commandTypeResId);
                    break;
                }

                case LEVEL_2: // areas, moods or URL
                    if (command != null) {
                        switch (command.getType()) {
                            case "device_state":
                            case "area_state": {
                                convertView = activity.getReusableView(convertView, R.layout.select_device_item, parent);
                                ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                                checkbox.setVisibility(View.GONE);
                                //selection in edit mode
                                convertView.setSelected(command.getArea() == item.room.getId());
                                SarahTextView label = convertView.findViewById(R.id.label);
                                label.setText(item.room.getTitle());
                                break;
                            }

                            case "action": {
                                convertView = activity.getReusableView(convertView, R.layout.select_device_item, parent);
                                ImageView icon = convertView.findViewById(R.id.icon);
                                icon.setVisibility(View.GONE);
                                ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                                checkbox.setVisibility(View.VISIBLE);
                                // Mood rows show a checkbox and are marked selected when their
                                // action id matches the command's chosen action.
                                convertView.setSelected(command.getAction() == item.action.getId());
                                SarahTextView label = convertView.findViewById(R.id.label);
                                label.setText(item.action.getTitle());
                                break;
                            }

                            case "url": {
                                convertView = activity.getReusableView(convertView, R.layout.select_url_item, parent);
                                final ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                                SarahEditText edit = convertView.findViewById(R.id.edit);
                                checkbox.setSelected(item.selected);
                                checkbox.setOnClickListener(new OnSingleClickListener() {
                                    @Override
                                    public void onSingleClick(View view) {
                                        // Toggling updates the checkbox directly instead of
                                        // redrawing the list, and passes the new flag to the OK
                                        // check.
                                        item.selected = !item.selected;
                                        checkbox.setSelected(item.selected);
                                        updateOkButton(item.selected);
                                    }
                                });
                                // Fills the field from the command. An empty field keeps OK
                                // disabled until text is typed.
                                edit.setText(command.getUrl());
                                edit.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // Each edit stores the full text in the command at once,
                                        // then checks OK again with the row's checked flag.
                                        command.setUrl(s.toString());
                                        updateOkButton(item.selected);
                                    }
                                });
                                // Focus goes to the field so the user can type right away. The
                                // back button hides any keyboard this brings up.
                                edit.requestFocus();
                                break;
                            }

                            case "delay": {
                                convertView = activity.getReusableView(convertView, R.layout.select_delay_item, parent);
                                final NumberPicker delayMinutes = convertView.findViewById(R.id.delayMinutes);
                                delayMinutes.setMaxValue(59);
                                final NumberPicker delaySeconds = convertView.findViewById(R.id.delaySeconds);
                                delaySeconds.setMaxValue(59);
                                // Same split and cap as updateDelayLabel, so the pickers start at
                                // the stored delay.
                                int seconds = (int) command.getDelaySeconds();
                                int minutes = seconds / 60;
                                if (minutes > 59) {
                                    minutes = 59;
                                }
                                seconds = seconds % 60;
                                delayMinutes.setValue(minutes);
                                delaySeconds.setValue(seconds);
                                final SarahTextView value = convertView.findViewById(R.id.value);
                                NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {

                                    @Override
                                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                        // Either picker rebuilds the total from both pickers, so 2
                                        // minutes and 5 seconds store 125. A total of 0 keeps OK
                                        // disabled.
                                        int seconds = (delaySeconds.getValue()) + (delayMinutes.getValue() * 60);
                                        command.setDelaySeconds(seconds);
                                        updateDelayLabel(value);
                                        updateOkButton();
                                    }
                                };
                                delayMinutes.setOnValueChangedListener(valueChangeListener);
                                delaySeconds.setOnValueChangedListener(valueChangeListener);
                                updateDelayLabel(value);
                                break;
                            }
                        }
                    }
                    break;

                case LEVEL_3: // devices or actions
                    if (command != null) {
                        switch (command.getType()) {
                            case "device_state": {
                                convertView = activity.getReusableView(convertView, R.layout.select_device_item, parent);
                                ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                                checkbox.setVisibility(View.GONE);
                                // selection in edit mode
                                convertView.setSelected(command.getDevice() == item.device.getId());
                                SarahTextView label = convertView.findViewById(R.id.label);
                                label.setText(item.device.getTitle());
                                break;
                            }
                            case "area_state": {
                                convertView = activity.getReusableView(convertView, R.layout.select_device_item, parent);
                                ImageView icon = convertView.findViewById(R.id.icon);
                                icon.setVisibility(View.GONE);
                                ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                                checkbox.setVisibility(View.VISIBLE);
                                // Area action rows match on subtype. An action without a subtype
                                // is never marked.
                                convertView.setSelected(item.action.getSubType() != null && item.action.getSubType().equals(command.getActionType()));
                                SarahTextView label = convertView.findViewById(R.id.label);
                                label.setText(item.action.getTitle());
                                break;
                            }
                        }
                    }
                    break;

                case LEVEL_4: // device attributes
                        if (command != null) {
                            switch (command.getType()) {
                                case "device_state":
                                    // Level 4 rows are built entirely by renderDevice, which also
                                    // attaches their listeners.
                                    convertView = renderDevice(item, convertView, parent);
                                    break;
                            }
                        }
                    break;
            }
            return convertView;
        }
    }

    /**
     * One list row. Only the fields for its step are set. The selection flags keep the include
     * state of an attribute or the URL row across redraws. For colour attributes, selected stands
     * for hue and the other two flags for saturation and brightness.
     */
    public class CommandListItem {
        public Area floor;
        public Area room;
        public Device device;
        public Category category;
        public Action action;
        public Attribute attribute;
        public DeviceAttribute deviceAttribute;
        public String commandType;
        public int commandTypeResId;
        public boolean selected;
        public boolean selectedSaturation;
        public boolean selectedBrightness;

        public CommandListItem() {}

        public CommandListItem(Action action) {
            this.action = action;
        }

        public CommandListItem(String commandType, int commandTypeResId) {
            this.commandType = commandType;
            this.commandTypeResId = commandTypeResId;
        }

        public CommandListItem(Area floor, Area room) {
            this.floor = floor;
            this.room = room;
        }

        public CommandListItem(Device device, Category category) {
            this.device = device;
            this.category = category;
        }
    }

    /**
     * Called with the built command when OK is pressed.
     */
    public interface SelectedCommandListener {
        void commandSelected(Command command);
    }
}
