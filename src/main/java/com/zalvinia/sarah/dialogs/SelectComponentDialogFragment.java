/*
 * Lets the user build one automation condition, trigger or command by stepping through a tree of
 * component definitions, then areas, devices, actions or attributes, and finally an edit screen
 * whose controls set the value. Most choices are pushed onto a stack, and fillItems rebuilds the
 * visible rows from that stack, descending on its own whenever a level has only one choice; the
 * back button pops those automatic steps together with the last manual one. The inner adapter
 * renders each row by item subtype or by the current screen name, and the render methods keep the
 * edited state in fields of the fragment. The OK button reads those fields and hands a new
 * Condition, or the edited Command, to the registered listener. createView must run first, since
 * it reads the arguments, rebuilds the stack for an existing condition or command and wires the
 * views that fillItems updates.
 */
package com.zalvinia.sarah.dialogs;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.ActionComponentDefinition;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Attribute;
import com.zalvinia.sarah.data.Category;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.CommandStatus;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.EditScreen;
import com.zalvinia.sarah.data.TriggerType;
import com.zalvinia.sarah.data.ValueLabel;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.GrowingCircleView;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SarahToggleButton;
import com.zalvinia.sarah.views.StickyListHeadersListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The host activity must be a SarahActivity: createView casts it and reads from it the condition,
 * command and parent action being edited, so those must be set on the activity before the dialog
 * is shown.
 */
public class SelectComponentDialogFragment extends SarahDialogFragment {
    /**
     * Row added by checkEmpty when a definition leads to no choices; its message is rendered as
     * HTML in place of the list.
     */
    public class ComponentEmptyMessageListItem extends ComponentListItem {
        public String emptyMessage;
    }

    /**
     * Row showing the attribute's info title and description; currentValue, when set, is the
     * device's formatted reading and is appended to the description.
     */
    public class ComponentInfoListItem extends ComponentListItem {
        public String currentValue;
    }

    /**
     * One type serves both as a list row and as a stack entry. Normally only the field naming what
     * was chosen is set (definition, area, device, action or deviceAttribute), and the *FromStack
     * methods read these. category and floor are set by the grouping methods and drive the sticky
     * headers.
     */
    public class ComponentListItem {
        public Action action;
        public Area area;
        public Attribute attribute;
        public Category category;
        public ActionComponentDefinition definition;
        public Device device;
        public DeviceAttribute deviceAttribute;
        public Area floor;
        public String label;
        /**
         * Meaning depends on the screen: the chosen option, the binary on/off state, or, on
         * color_hsv command rows, whether the hue part is set.
         */
        public boolean selected;
        public boolean selectedBrightness;
        public boolean selectedSaturation;
        /**
         * Marks an entry pushed automatically by checkSingle, so the back button pops it together
         * with the manual choice before it.
         */
        public boolean single;
        /**
         * Raw option value from a ValueLabel, written into the condition on OK; label is the text
         * shown for it.
         */
        public String value;
    }

    /**
     * Row offering the trigger mode; triggerType lists the allowed modes and triggerTypeValue
     * holds the chosen one, which OK copies into the condition.
     */
    public class ComponentTriggerTypeListItem extends ComponentListItem {
        public TriggerType triggerType;
        public String triggerTypeValue;
    }

    /**
     * Pickers and row view built by inflateDateTimePicker; either picker stays null when the
     * attribute's display pattern does not use it.
     */
    public class DateTimePickerObjects {
        public DatePicker datePicker;
        public TimePicker timePicker;
        public View view;
    }

    /**
     * Fired by setupDateTimePicker after any picker change, so callers can re-read the pickers
     * into the edited value.
     */
    public interface DateTimePickerChangeListener {
        void dateTimePickerChanged();
    }

    /**
     * Receives the command when OK is pressed in command mode.
     */
    public interface SelectedCommandListener {
        void commandSelected(Command command);
    }

    /**
     * Receives the newly built condition when OK is pressed in condition or trigger mode.
     */
    public interface SelectedConditionListener {
        void conditionSelected(Condition condition);
    }
    /**
     * Sticky-header adapter over the fragment's items list; it holds no data of its own, so every
     * change to items must be followed by notifyDataSetChanged.
     */
    private class ConditionListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private ConditionListAdapter() {
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View v;
            ComponentListItem item = SelectComponentDialogFragment.this.items
                    .get(position);
            // Rows with neither category nor floor get an empty header view, matching header id 0
            // from getHeaderId, so ungrouped lists show no visible header.
            if (item.category == null && item.floor == null) {
                v = SelectComponentDialogFragment.this.activity.getReusableView(convertView,
                        R.layout.empty_view, parent);
            } else {
                v = SelectComponentDialogFragment.this.activity.getReusableView(convertView,
                        R.layout.devices_list_header, parent);
                // Category wins over floor, and the title is shown upper-cased.
                String title = (item.category != null ? item.category.getTitle() : item.floor
                        .getTitle()).toUpperCase();
                SarahTextView titleText = v.findViewById(R.id.title);
                titleText.setText(title);
            }
            return v;
        }

        @Override
        public long getHeaderId(int position) {
            ComponentListItem item = SelectComponentDialogFragment.this.items
                    .get(position);
            // Adjacent rows share a header while these ids match: the category id, else the floor
            // id, else 0. A list carries categories or floors, since each comes from its own
            // grouping method.
            return item.category != null ? (long) item.category.getId()
                    : item.floor != null ? (long) item.floor.getId() : 0L;
        }

        @Override
        public int getCount() {
            return SelectComponentDialogFragment.this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return SelectComponentDialogFragment.this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; rows are addressed by position.
            return 0L;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ComponentListItem item = (ComponentListItem) getItem(position);
            // Latest attribute on the stack; info rows and attribute screens read their titles,
            // texts and formats from it.
            final DeviceAttribute deviceAttribute = SelectComponentDialogFragment.this
                    .deviceAttributeFromStack();
            // The edited value wins over the stored one: conditionValue is set by the binary and
            // datetime controls, otherwise the existing condition's value is used, otherwise null.
            String value = SelectComponentDialogFragment.this.conditionValue != null
                    ? SelectComponentDialogFragment.this.conditionValue
                    : SelectComponentDialogFragment.this.condition != null
                            ? SelectComponentDialogFragment.this.condition.getValue() : null;
            // The row type is chosen first by item subclass; plain items go to the list-of-choices
            // layout when no screen is set, or to the renderer for the current screen.
            if (item instanceof ComponentEmptyMessageListItem) {
                ComponentEmptyMessageListItem emptyMessageListItem = (ComponentEmptyMessageListItem) item;
                convertView = SelectComponentDialogFragment.this.activity.getReusableView(
                        convertView, R.layout.select_condition_empty_message_item, parent);
                SarahTextView emptyMessage = convertView
                        .findViewById(R.id.emptyMessage);
                if (emptyMessageListItem.emptyMessage != null) {
                    emptyMessage.setText(Html.fromHtml(emptyMessageListItem.emptyMessage));
                }
            } else if (item instanceof ComponentTriggerTypeListItem) {
                final ComponentTriggerTypeListItem triggerTypeListItem = (ComponentTriggerTypeListItem) item;
                convertView = SelectComponentDialogFragment.this.activity.getReusableView(
                        convertView, R.layout.select_condition_trigger_type_item, parent);
                SarahTextView triggerTypeValue = convertView
                        .findViewById(R.id.triggerTypeValue);
                SarahTextView triggerTypeInfoText = convertView
                        .findViewById(R.id.triggerTypeInfo);
                String typeValue = triggerTypeListItem.triggerTypeValue;
                String triggerTypeInfo;
                // Known mode keys are replaced by a translated label plus an explanation, e.g.
                // "value_changed" shows the value-changed label and its info text; any other key
                // is shown raw with an empty explanation.
                switch (typeValue) {
                    case "once":
                        typeValue = SelectComponentDialogFragment.this
                                .getString(R.string.AUTOMATION_TRIGGER_TYPE_ONCE);
                        triggerTypeInfo = SelectComponentDialogFragment.this
                                .getString(R.string.AUTOMATION_TRIGGER_TYPE_ONCE_INFO);
                        break;
                    case "value_changed":
                        typeValue = SelectComponentDialogFragment.this
                                .getString(R.string.AUTOMATION_TRIGGER_TYPE_VALUE_CHANGED);
                        triggerTypeInfo = SelectComponentDialogFragment.this
                                .getString(R.string.AUTOMATION_TRIGGER_TYPE_VALUE_CHANGED_INFO);
                        break;
                    case "always":
                        typeValue = SelectComponentDialogFragment.this
                                .getString(R.string.AUTOMATION_TRIGGER_TYPE_ALWAYS);
                        triggerTypeInfo = SelectComponentDialogFragment.this
                                .getString(R.string.AUTOMATION_TRIGGER_TYPE_ALWAYS_INFO);
                        break;
                    default:
                        triggerTypeInfo = "";
                        break;
                }
                triggerTypeValue.setText(typeValue);
                triggerTypeInfoText.setText(triggerTypeInfo);
                final View triggerTypeButton = convertView.findViewById(R.id.triggerTypeButton);
                View triggerTypeSeparator = convertView.findViewById(R.id.triggerTypeSeparator);
                View triggerTypeDropdown = convertView.findViewById(R.id.triggerTypeDropdown);
                // The row acts as a dropdown only when the trigger type offers more than one mode;
                // with a single mode the listener is cleared and the dropdown styling removed,
                // which also resets a recycled row.
                if (triggerTypeListItem.triggerType.getTriggerTypes().size() > 1) {
                    triggerTypeButton.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            ArrayList<String> triggerTypes = new ArrayList<>();
                            triggerTypes
                                    .addAll(triggerTypeListItem.triggerType.getTriggerTypes());
                            // The picker gets a copy of the modes and the current choice; the
                            // chosen key is written straight into the row item and the list
                            // redrawn, so OK later reads it from items.
                            SelectTriggerTypeDialogFragment dialog = SelectTriggerTypeDialogFragment
                                    .newInstance(triggerTypes,
                                            triggerTypeListItem.triggerTypeValue);
                            dialog.setSelectedTriggerTypeListener(new SelectTriggerTypeDialogFragment.SelectedTriggerTypeListener() {
                                @Override
                                public void triggerTypeSelected(String triggerType) {
                                    triggerTypeListItem.triggerTypeValue = triggerType;
                                    SelectComponentDialogFragment.this.adapter
                                            .notifyDataSetChanged();
                                }
                            });
                            dialog.show(SelectComponentDialogFragment.this.getChildFragmentManager(),
                                    SelectValueDialogFragment.class.getSimpleName());
                        }
                    });
                    triggerTypeButton.setBackgroundResource(R.drawable.rounded_editbox_light);
                    triggerTypeSeparator.setVisibility(View.VISIBLE);
                    triggerTypeDropdown.setVisibility(View.VISIBLE);
                } else {
                    triggerTypeButton.setOnClickListener(null);
                    triggerTypeButton.setBackgroundResource(android.R.color.transparent);
                    triggerTypeSeparator.setVisibility(View.GONE);
                    triggerTypeDropdown.setVisibility(View.GONE);
                }
            } else if (item instanceof ComponentInfoListItem) {
                ComponentInfoListItem infoListItem = (ComponentInfoListItem) item;
                convertView = SelectComponentDialogFragment.this.activity.getReusableView(
                        convertView, R.layout.select_condition_info_item, parent);
                SarahTextView infoTitle = convertView.findViewById(R.id.infoTitle);
                SarahTextView description = convertView
                        .findViewById(R.id.infoDescription);
                // Title and description come from the attribute on the stack, not from the row
                // item, and any HTML in them is rendered.
                if (deviceAttribute.getAttributeInfoTitle() != null) {
                    infoTitle.setVisibility(View.VISIBLE);
                    infoTitle.setText(Html.fromHtml(deviceAttribute.getAttributeInfoTitle()));
                } else {
                    infoTitle.setVisibility(View.GONE);
                }
                String htmlDesc = null;
                if (deviceAttribute.getAttributeInfoDescription() != null) {
                    htmlDesc = deviceAttribute.getAttributeInfoDescription();
                    description.setVisibility(View.VISIBLE);
                    description.setText(Html.fromHtml(deviceAttribute.getAttributeInfoDescription()));
                } else {
                    description.setVisibility(View.GONE);
                }
                // The current value is appended after the description. A double line break is
                // inserted only when the description is non-empty and does not already end in a
                // tag or newline: "Measured indoors" becomes "Measured indoors<br/><br/>" plus the
                // current-value label and the formatted value, while a description ending in
                // "</p>" gets no break.
                if (infoListItem.currentValue != null) {
                    if (htmlDesc == null) {
                        htmlDesc = "";
                    }
                    if (htmlDesc.length() > 0 && !htmlDesc.endsWith(">") && !htmlDesc.endsWith("\n")) {
                        htmlDesc = htmlDesc + "<br/><br/>";
                    }
                    htmlDesc = htmlDesc + String.format("%s %s",
                            SelectComponentDialogFragment.this.getString(R.string.CURRENT_VALUE),
                            deviceAttribute.formatValue(infoListItem.currentValue));
                }
                // This second pass replaces the description set above, so the combined HTML is
                // shown whenever a description or a current value exists.
                if (htmlDesc != null) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(Html.fromHtml(htmlDesc));
                } else {
                    description.setVisibility(View.GONE);
                }
            } else if (SelectComponentDialogFragment.this.screen == null) {
                // List-of-choices row: the title comes from the first non-null of definition,
                // action, area, device and attribute, in that order.
                View itemView = null;
                String itemTitle = "";
                if (item.definition != null) {
                    itemTitle = item.definition.getTitle();
                } else if (item.action != null) {
                    itemTitle = item.action.getTitle();
                } else if (item.area != null) {
                    itemTitle = item.area.getTitle();
                } else if (item.device != null) {
                    itemTitle = item.device.getTitle();
                } else if (item.deviceAttribute != null) {
                    itemTitle = item.deviceAttribute.getTitle();
                    // Impulse attributes are picked with a radio-like checkbox instead of being
                    // entered; the checkbox calls selectImpulseAttribute for this position.
                    if (SelectComponentDialogFragment.this.isImpulse(item)) {
                        itemView = SelectComponentDialogFragment.this.activity.getReusableView(itemView,
                                R.layout.select_condition_select_item, parent);
                        ImageButton checkbox = itemView.findViewById(R.id.checkbox);
                        checkbox.setSelected(item.selected);
                        checkbox.setOnClickListener(new OnSingleClickListener() {
                            @Override
                            public void onSingleClick(View view) {
                                SelectComponentDialogFragment.this.selectImpulseAttribute(position);
                            }
                        });
                    }
                }
                // Every other choice uses the plain row layout.
                if (itemView == null) {
                    itemView = SelectComponentDialogFragment.this.activity.getReusableView(itemView,
                            R.layout.select_condition_item, parent);
                }
                SarahTextView label = itemView.findViewById(R.id.label);
                label.setText(itemTitle);
                convertView = itemView;
            } else {
                // The screen name comes from the definition's edit screen and maps to one
                // renderer; an unknown name leaves convertView as it was passed in.
                switch (SelectComponentDialogFragment.this.screen) {
                    case "condition_attribute_binary":
                        convertView = SelectComponentDialogFragment.this.renderConditionAttributeBinary(
                                item, convertView, parent, value, deviceAttribute);
                        break;
                    case "condition_attribute_numeric":
                        convertView = SelectComponentDialogFragment.this
                                .renderConditionAttributeNumeric(item, convertView, parent,
                                        deviceAttribute);
                        break;
                    case "condition_attribute_selection_single":
                        convertView = SelectComponentDialogFragment.this
                                .renderConditionAttributeSelectionSingle(item, convertView, parent,
                                        position);
                        break;
                    case "condition_attribute_selection_multiple":
                        convertView = SelectComponentDialogFragment.this
                                .renderConditionAttributeSelectionMultiple(item, convertView,
                                        parent, position);
                        break;
                    case "condition_attribute_datetime":
                        convertView = SelectComponentDialogFragment.this.renderConditionAttributeDatetime(
                                item, convertView, parent, value, deviceAttribute);
                        break;
                    case "condition_attribute_datetime_offset":
                        convertView = SelectComponentDialogFragment.this.renderConditionAttributeDatetimeOffset(
                                item, convertView, parent, value);
                        break;
                    case "condition_attribute_range":
                        convertView = SelectComponentDialogFragment.this.renderConditionAttributeRange(
                                item, convertView, parent, deviceAttribute);
                        break;
                    // Both action-condition screens share one renderer, which switches its labels
                    // on the screen name.
                    case "condition_action_run":
                    case "condition_action_active":
                        convertView = SelectComponentDialogFragment.this.renderConditionAction(item,
                                convertView, parent);
                        break;
                    case "command_action_run":
                        convertView = SelectComponentDialogFragment.this
                                .renderCommandActionRun(item, convertView, parent);
                        break;
                    case "command_action_enable":
                        convertView = SelectComponentDialogFragment.this
                                .renderCommandActionEnable(item, convertView, parent);
                        break;
                    case "command_delay":
                        convertView = SelectComponentDialogFragment.this
                                .renderCommandDelay(item, convertView, parent);
                        break;
                    case "command_url":
                        convertView = SelectComponentDialogFragment.this
                                .renderCommandUrl(item, convertView, parent);
                        break;
                    case "command_device_attribute":
                        convertView = SelectComponentDialogFragment.this
                                .renderCommandDeviceAttribute(item, convertView, parent);
                        break;
                    default:
                        break;
                }
            }
            return convertView;
        }
    }
    /**
     * Argument keys; createView reads the same names as literal strings.
     */
    public static final String ARGUMENT_CONDITION_BLOCK = "condition_block";
    public static final String ARGUMENT_IS_COMMAND = "is_command";
    public static final String ARGUMENT_IS_TRIGGER = "is_trigger";
    /**
     * Operator codes kept in numberValueOperator. The code compares literal values: on the
     * datetime-offset screen 0 means after (+=), 1 before (-=) and 2 at the time itself; on the
     * numeric screen 0 maps to >=, 1 to <= and 2 to =.
     */
    public static final int OPERATOR_AFTER = 0;
    public static final int OPERATOR_BEFORE = 1;
    public static final int OPERATOR_EQUAL = 2;

    public static final int OPERATOR_GREATER_THAN = 0;
    public static final int OPERATOR_LESS_THAN = 1;
    /**
     * -1 means no operator chosen yet; the operator setters then clear every checkbox and leave OK
     * as it was.
     */
    public static final int OPERATOR_NOT_SET = -1;
    public static final int OPERATOR_WHEN = 2;
    /**
     * Toggle state for the command action screens: start or not on the run screen, enable or
     * disable on the enable screen. Every fillItems resets it.
     */
    private boolean activate;
    private SarahActivity activity;
    private ImageButton btnBack;
    private SarahButton btnOk;
    /**
     * Command being edited. It is taken from the activity at start, created by fillItems once a
     * command screen is reached, and cleared by the back button so the next descent builds a new
     * one; the command renderers write into it directly.
     */
    private Command command;
    private SelectedCommandListener commandListener;
    /**
     * Existing condition from the activity, or null for a new one; when set, its values seed the
     * edit screens and its id is kept on the saved condition.
     */
    private Condition condition;
    /**
     * Block index from the arguments; 0 titles the dialog with the IF label and any other value
     * with OR, and it is copied onto the saved condition.
     */
    private int conditionBlock;
    /**
     * Edited values from the binary, datetime and range controls; null means unedited, so
     * renderers fall back to the stored condition. fillItems resets all three.
     */
    private String conditionLower;
    private SelectedConditionListener conditionListener;
    private String conditionUpper;
    private String conditionValue;
    /**
     * Pickers of the current datetime screen, kept so OK can read the chosen values after
     * rendering; the until pair belongs to the range screen.
     */
    private DatePicker datePicker;
    private DatePicker untilDatePicker;
    /**
     * True when the dialog opened on an existing command; it hides the back button on command
     * screens and makes their renderers restore the stored choice.
     */
    private boolean editCommandMode;
    /**
     * Action-condition outcome: true for finished successfully or active, false for failed or
     * inactive, null while nothing is chosen. OK treats null like false.
     */
    private Boolean finishedSuccessfully;
    /**
     * Color preview that follows the hue row of a color_hsv command and grows when a hue or
     * saturation drag ends.
     */
    private GrowingCircleView gcv;
    private boolean isCommand;
    private boolean isTrigger;
    /**
     * Rows currently shown. fillItems clears and refills it, and the grouping methods may replace
     * it with a reordered list.
     */
    private List<ComponentListItem> items;
    private StickyListHeadersListView listView;
    /**
     * Float.MIN_VALUE (the smallest positive float, not the most negative one) is used as an
     * "unset" marker for numberValue and upperNumberValue. A real value equal to it would read as
     * unset.
     */
    private float numberValue;
    private float upperNumberValue;
    /**
     * Operator chosen on the numeric or datetime-offset screen, using the operator codes above.
     */
    private int numberValueOperator;
    private TimePicker timePicker;
    private TimePicker untilTimePicker;
    private SarahTextView title;
    private SarahTextView titlePostfix;
    private SarahTextView titlePrefix;
    /**
     * Shown instead of the list for a new trigger until the welcome has been seen; the code allows
     * it to be absent from the layout.
     */
    private View welcomeScreen;
    /**
     * Path of choices from the root definition down. Later entries override earlier ones in the
     * *FromStack lookups, and entries pushed by checkSingle carry single = true.
     */
    private List<ComponentListItem> stack;
    /**
     * Edit-screen name for the current step, or null while the user still chooses from a list; it
     * selects both the row renderer and how OK builds the condition.
     */
    private String screen;

    /**
     * Created once here and attached to the list in createView.
     */
    private ConditionListAdapter adapter;

    /**
     * Only collections and defaults are set here; everything that needs the arguments or the
     * activity waits for createView.
     */
    public SelectComponentDialogFragment() {
        this.stack = new ArrayList();
        this.screen = null;
        this.conditionValue = null;
        this.conditionUpper = null;
        this.conditionLower = null;
        this.adapter = new ConditionListAdapter();
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    /**
     * Background blur is used only in portrait orientation.
     */
    @Override
    protected boolean isBlurred() {
        return UI.isPortrait(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * Reads the arguments and the activity's edit targets, rebuilds the stack for an existing
     * item, inflates the layout for the mode, wires the buttons and list, and then builds the
     * first list. fillItems needs btnBack, title and the list views already found, which is why it
     * runs last.
     */
    private View createView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ActionComponentDefinition definition;
        int layoutId;
        this.activity = (SarahActivity) getActivity();
        this.conditionBlock = getArguments().getInt("condition_block");
        this.isTrigger = getArguments().getBoolean("is_trigger");
        this.isCommand = getArguments().getBoolean("is_command");
        this.condition = this.activity.getCondition();
        this.command = this.activity.getCommand();
        // For an existing condition or command the stack is rebuilt in the order definition,
        // device, attribute, action, so each lookup finds its entry again and fillItems reopens
        // the same edit screen. Entries that come back null are not pushed.
        if (!(this.condition == null && this.command == null)) {
            DeviceAttribute deviceAttribute;
            if (this.condition != null) {
                deviceAttribute = Utils.data().getDeviceAttribute(this.condition.getAttribute());
            } else {
                deviceAttribute = null;
            }
            // A condition supplies its related action and its device; a command supplies its own
            // action and device.
            Action action = Utils.data().getAction(this.condition != null
                    ? this.condition.getRelatedActionId() : this.command.getAction());
            Device device = Utils.data().getDevice(this.condition != null
                    ? this.condition.getDevice() : this.command.getDevice());
            this.screen = this.condition != null ? this.condition.getEditScreen() : this.command.getEditScreen();
            ComponentListItem item = new ComponentListItem();
            // Both definition searches fall back to an empty ActionComponentDefinition rather than
            // null, so the stack always gets a definition entry here.
            if (this.isCommand) {
                definition = findCommandDefinition(this.command.getActionComponentDefinition(), this.screen, device, action);
            } else {
                definition = findConditionDefinition(this.condition.getActionComponentDefinition(), this.screen, deviceAttribute, action);
            }
            item.definition = definition;
            this.stack.add(item);
            if (device != null) {
                item = new ComponentListItem();
                item.device = device;
                this.stack.add(item);
            }
            if (deviceAttribute != null) {
                item = new ComponentListItem();
                item.deviceAttribute = deviceAttribute;
                this.stack.add(item);
            }
            if (action != null) {
                item = new ComponentListItem();
                item.action = action;
                this.stack.add(item);
            }
        }
        if (this.isCommand) {
            layoutId = R.layout.select_command_dialog_fragment;
        } else if (this.isTrigger) {
            layoutId = R.layout.select_trigger_dialog_fragment;
        } else {
            layoutId = R.layout.select_condition_dialog_fragment;
        }
        View v = inflater.inflate(layoutId, container, false);
        this.title = v.findViewById(R.id.title);
        // Only the command layout has the prefix, postfix and color preview views. The parent
        // action's command list is created when missing so it is never null afterwards.
        if (this.isCommand) {
            this.titlePrefix = v.findViewById(R.id.titlePrefix);
            this.titlePostfix = v.findViewById(R.id.titlePostfix);
            this.editCommandMode = this.command != null;
            this.activate = false;
            this.gcv = v.findViewById(R.id.growing_circle);
            Action parentAction = this.activity.getAction();
            if (parentAction.getCommands() == null) {
                parentAction.setCommands(new ArrayList());
            }
        }
        SarahButton btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.dismiss();
            }
        });
        this.btnOk = v.findViewById(R.id.btnOk);
        // OK has three outcomes: in command mode it stamps the definition id on the command and
        // hands it over; for conditions, or for triggers once the welcome has been seen, it builds
        // a Condition; otherwise it only marks the welcome as seen and reveals the list.
        this.btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (SelectComponentDialogFragment.this.isCommand) {
                    // Without a listener the command is dropped and the dialog just closes.
                    if (SelectComponentDialogFragment.this.commandListener != null) {
                        ActionComponentDefinition acd = SelectComponentDialogFragment.this.definitionFromStack();
                        if (acd != null) {
                            SelectComponentDialogFragment.this.command.setActionComponentDefinition(acd.getId());
                        }
                        SelectComponentDialogFragment.this.commandListener.commandSelected(SelectComponentDialogFragment.this.command);
                    }
                    SelectComponentDialogFragment.this.dismiss();
                } else if (Settings.getInstance().hasSeenAutomationWelcome() || !SelectComponentDialogFragment.this.isTrigger) {
                    // Nothing is built when no listener is registered or the list is empty; the
                    // dialog still closes.
                    if (!(SelectComponentDialogFragment.this.conditionListener == null || SelectComponentDialogFragment.this.items.size() <= 0)) {
                        String relation;
                        String type;
                        String subtype = null;
                        String value = null;
                        String upper = null;
                        String lower = null;
                        ComponentListItem theItem = SelectComponentDialogFragment.this.items.get(0);

                        DeviceAttribute deviceAttribute;
                        int i;
                        deviceAttribute = SelectComponentDialogFragment.this.deviceAttributeFromStack();
                        // No edit screen here means an impulse attribute list: the first selected
                        // row gives the attribute, with operator > and an empty value. When no row
                        // is selected, the first row's attribute is used.
                        if (SelectComponentDialogFragment.this.screen == null) {
                            deviceAttribute = theItem.deviceAttribute;
                            value = "";
                            relation = ">";
                            i = 0;
                            while (i < SelectComponentDialogFragment.this.items.size()) {
                                ComponentListItem item = SelectComponentDialogFragment.this.items.get(i);
                                if (item.selected) {
                                    theItem = item;
                                    deviceAttribute = item.deviceAttribute;
                                    break;
                                }
                                i++;
                            }
                            type = "attribute";
                        } else {
                            type = "attribute";
                            relation = "=";
                            // Each screen turns its controls into value and operator; the operator
                            // stays = unless the screen sets another.
                            switch (SelectComponentDialogFragment.this.screen) {
                                case "condition_attribute_binary":
                                    // Binary: the single placeholder row's selected flag holds the
                                    // toggle, giving 1 or 0.
                                    if (theItem.selected) {
                                        value = "1";
                                    } else {
                                        value = "0";
                                    }
                                    break;
                                case "condition_attribute_numeric":
                                    // Numeric: the float is written as text, e.g. 21.5 gives
                                    // "21.5"; operator 0 gives >=, 1 gives <=, and 2 or -1 keep =.
                                    value = String.valueOf(SelectComponentDialogFragment.this.numberValue);
                                    switch (SelectComponentDialogFragment.this.numberValueOperator) {
                                        case 0:
                                            relation = ">=";
                                            break;
                                        case 1:
                                            relation = "<=";
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // Single selection: the first selected row's raw value; value
                                // stays null when none is selected.
                                case "condition_attribute_selection_single":
                                    i = 0;
                                    while (i < SelectComponentDialogFragment.this.items.size()) {
                                        ComponentListItem item = SelectComponentDialogFragment.this.items.get(i);
                                        if (item.selected) {
                                            value = item.value;
                                            break;
                                        }
                                        i++;
                                    }
                                    break;
                                // Multiple selection: all chosen raw values go into one list with
                                // operator in. If every chosen value parses as an int the list
                                // holds numbers, so "1" and "3" become [1, 3]; one non-numeric
                                // value switches the whole list to strings. With nothing chosen
                                // the empty number list is used.
                                case "condition_attribute_selection_multiple":
                                    relation = "in";
                                    boolean oneValueIsInt = true;
                                    ArrayList<Integer> allValues = new ArrayList<>();
                                    ArrayList<String> stringValues = new ArrayList<>();
                                    i = 0;
                                    while (i < SelectComponentDialogFragment.this.items.size()) {
                                        ComponentListItem item = SelectComponentDialogFragment.this.items.get(i);
                                        if (item.selected) {
                                            stringValues.add(item.value);
                                            try {
                                                allValues.add(Integer.valueOf(Integer.parseInt(item.value)));
                                            } catch (Exception ex) {
                                                oneValueIsInt = false;
                                            }
                                        }
                                        i++;
                                    }
                                    if (oneValueIsInt) {
                                        value = Utils.objectToString(allValues);
                                        break;
                                    } else {
                                        value = Utils.objectToString(stringValues);
                                        break;
                                    }
                                // Datetime: the pickers stored by renderConditionAttributeDatetime
                                // are formatted by the attribute's display pattern.
                                case "condition_attribute_datetime":
                                    value = SelectComponentDialogFragment.this.formatDateFromPicker(SelectComponentDialogFragment.this.datePicker, SelectComponentDialogFragment.this.timePicker, false);
                                    break;
                                case "condition_attribute_datetime_offset":
                                    // Datetime offset: after and before store the picker's time
                                    // with += or -=; the at-the-time choice stores 00:00 with =.
                                    // With no choice made, value stays null.
                                    switch (SelectComponentDialogFragment.this.numberValueOperator) {
                                        case 0:
                                            relation = "+=";
                                            value = SelectComponentDialogFragment.this.formatDateFromPicker(null, SelectComponentDialogFragment.this.timePicker, false);
                                            break;
                                        case 1:
                                            relation = "-=";
                                            value = SelectComponentDialogFragment.this.formatDateFromPicker(null, SelectComponentDialogFragment.this.timePicker, false);
                                            break;
                                        case 2:
                                            value = "00:00";
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // Range: the bounds go into lower and upper instead of value. For
                                // datetime the until pickers give the upper bound; the order check
                                // runs only for the one full timestamp pattern tested here, and a
                                // parse failure skips it. An upper bound before the lower shows an
                                // error and returns without dismissing, so the user can correct
                                // it.
                                case "condition_attribute_range":
                                    type = "attribute_range";
                                    if (deviceAttribute.getAttributeBaseType().equals("datetime")) {
                                        lower = SelectComponentDialogFragment.this.formatDateFromPicker(SelectComponentDialogFragment.this.datePicker, SelectComponentDialogFragment.this.timePicker, false);
                                        upper = SelectComponentDialogFragment.this.formatDateFromPicker(SelectComponentDialogFragment.this.untilDatePicker, SelectComponentDialogFragment.this.untilTimePicker, false);
                                        if (deviceAttribute.getDisplayPattern().equals("Y-m-d\\\\TH:i:sP")) {
                                            SimpleDateFormat sdf = Utils.getSarahDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                                            try {
                                                Date lowerDate = sdf.parse(lower);
                                                if (sdf.parse(upper).before(lowerDate)) {
                                                    SelectComponentDialogFragment.this.activity.showMessage(SelectComponentDialogFragment.this.getString(R.string.CONDITION_RANGE_ERROR));
                                                    return;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (deviceAttribute.getAttributeBaseType().equals("number")) {
                                        lower = String.valueOf(SelectComponentDialogFragment.this.numberValue);
                                        upper = String.valueOf(SelectComponentDialogFragment.this.upperNumberValue);
                                        if (SelectComponentDialogFragment.this.upperNumberValue < SelectComponentDialogFragment.this.numberValue) {
                                            SelectComponentDialogFragment.this.activity.showMessage(SelectComponentDialogFragment.this.getString(R.string.CONDITION_RANGE_ERROR));
                                            return;
                                        }
                                    }
                                    break;
                                // Action conditions carry no operator; the subtype holds the
                                // outcome, and an unanswered choice counts as failed.
                                case "condition_action_run":
                                    type = "action";
                                    relation = null;
                                    if (SelectComponentDialogFragment.this.finishedSuccessfully != null && SelectComponentDialogFragment.this.finishedSuccessfully) {
                                        subtype = "finished_successfully";
                                    } else {
                                        subtype = "finished_failed";
                                    }
                                    break;
                                case "condition_action_active":
                                    type = "action";
                                    relation = null;
                                    if (SelectComponentDialogFragment.this.finishedSuccessfully != null && SelectComponentDialogFragment.this.finishedSuccessfully) {
                                        subtype = "is_active";
                                    } else {
                                        subtype = "is_inactive";
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A fresh Condition is built each time; only the id is carried over from
                        // an edited one, and every other field comes from the stack and the
                        // controls.
                        Condition condition = new Condition();
                        if (SelectComponentDialogFragment.this.condition != null) {
                            condition.setId(SelectComponentDialogFragment.this.condition.getId());
                        }
                        condition.setConditionBlock(SelectComponentDialogFragment.this.conditionBlock);
                        if (deviceAttribute != null) {
                            condition.setAttribute(deviceAttribute.getId());
                        }
                        condition.setType(type);
                        condition.setSubtype(subtype);
                        Action action = SelectComponentDialogFragment.this.actionFromStack();
                        if (action != null) {
                            condition.setRelatedActionId(action.getId());
                        }
                        condition.setValue(value);
                        condition.setLower(lower);
                        condition.setUpper(upper);
                        condition.setOperator(relation);
                        Device device = SelectComponentDialogFragment.this.deviceFromStack();
                        if (device != null) {
                            condition.setDevice(device.getId());
                        }
                        condition.setEditScreen(SelectComponentDialogFragment.this.screen);
                        condition.setTrigger(SelectComponentDialogFragment.this.isTrigger);
                        // Triggers take their mode from the first trigger-type row; when there is
                        // no such row the mode is not set.
                        if (SelectComponentDialogFragment.this.isTrigger) {
                            for (ComponentListItem item : SelectComponentDialogFragment.this.items) {
                                if ((item instanceof ComponentTriggerTypeListItem)) {
                                    condition.setTriggerType(((ComponentTriggerTypeListItem) item).triggerTypeValue);
                                    break;
                                }
                            }
                        }
                        ActionComponentDefinition acd = SelectComponentDialogFragment.this.definitionFromStack();
                        if (acd != null) {
                            condition.setActionComponentDefinition(acd.getId());
                        }
                        SelectComponentDialogFragment.this.conditionListener.conditionSelected(condition);
                    }
                    SelectComponentDialogFragment.this.dismiss();
                } else {
                    // The first OK on a new trigger only leaves the welcome screen and keeps the
                    // dialog open.
                    Settings.getInstance().setSeenAutomationWelcome();
                    SelectComponentDialogFragment.this.updateWelcome();
                }
            }
        });
        this.btnBack = v.findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Back pops entries until one chosen by the user is removed. For a stack
                // [definition, device (single)] the device is popped and, being single, the loop
                // goes on to pop the definition, leaving the root list. The loop also stops once
                // the stack is empty.
                while (SelectComponentDialogFragment.this.stack.size() > 0) {
                    ComponentListItem item = SelectComponentDialogFragment.this.stack.get(SelectComponentDialogFragment.this.stack.size() - 1);
                    SelectComponentDialogFragment.this.stack.remove(SelectComponentDialogFragment.this.stack.size() - 1);
                    if (SelectComponentDialogFragment.this.stack.size() == 0 || !item.single) {
                        break;
                    }
                }
                // OK is disabled and the command dropped so the next descent starts a new command;
                // the list is then rebuilt from the shorter stack.
                SelectComponentDialogFragment.this.enableOk(false);
                SelectComponentDialogFragment.this.command = null;
                SelectComponentDialogFragment.this.fillItems();
                SelectComponentDialogFragment.this.checkEmpty();
                SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
            }
        });
        this.items = new ArrayList();
        this.welcomeScreen = v.findViewById(R.id.welcomeScreen);
        this.listView = v.findViewById(R.id.listView);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Info rows do nothing when tapped.
                ComponentListItem item = (ComponentListItem) SelectComponentDialogFragment.this.listView.getAdapter().getItem(position);
                if (!(item instanceof ComponentInfoListItem)) {
                    // On a list of choices an impulse attribute is selected in place and any other
                    // row is pushed, then the list is rebuilt. selectImpulseAttribute runs again
                    // after fillItems because the rebuild replaces the rows, dropping the
                    // selection made a moment earlier.
                    if (SelectComponentDialogFragment.this.screen == null) {
                        if (SelectComponentDialogFragment.this.isImpulse(item)) {
                            SelectComponentDialogFragment.this.selectImpulseAttribute(position);
                        } else {
                            SelectComponentDialogFragment.this.stack.add(item);
                        }
                        SelectComponentDialogFragment.this.fillItems();
                        if (SelectComponentDialogFragment.this.screen == null && SelectComponentDialogFragment.this.isImpulse(item)) {
                            SelectComponentDialogFragment.this.selectImpulseAttribute(position);
                        }
                        SelectComponentDialogFragment.this.checkEmpty();
                        SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                    } else {
                        switch (SelectComponentDialogFragment.this.screen) {
                            // Binary: tapping the row flips the toggle button and copies its state
                            // into the item, then returns without redrawing the list.
                            case "condition_attribute_binary": {
                                SarahToggleButton toggleButton = view.findViewById(R.id.toggle_button);
                                if (toggleButton != null) {
                                    toggleButton.onClick(view);
                                    item.selected = toggleButton.getState();
                                    return;
                                }
                                break;
                            }
                            // Single selection: only the tapped row stays selected, and any choice
                            // enables OK.
                            case "condition_attribute_selection_single": {
                                int i = 0;
                                while (i < SelectComponentDialogFragment.this.items.size()) {
                                    SelectComponentDialogFragment.this.items.get(i).selected = i == position;
                                    i++;
                                }
                                SelectComponentDialogFragment.this.enableOk(true);
                                break;
                            }
                            // Multiple selection: the tapped row flips, and OK stays enabled while
                            // at least one row remains selected.
                            case "condition_attribute_selection_multiple": {
                                SelectComponentDialogFragment.this.items.get(position).selected = !SelectComponentDialogFragment.this.items.get(position).selected;
                                boolean selected = false;
                                for (int i = 0; i < SelectComponentDialogFragment.this.items.size(); i++) {
                                    if (SelectComponentDialogFragment.this.items.get(i).selected) {
                                        selected = true;
                                        break;
                                    }
                                }
                                SelectComponentDialogFragment.this.enableOk(selected);
                                break;
                            }
                            default:
                                break;
                        }
                        SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // The first build runs after all views are wired. Command mode enables OK only once a
        // definition is on the stack; the other modes let updateWelcome decide.
        fillItems();
        checkEmpty();
        if (!this.isCommand) {
            updateWelcome();
        } else {
            enableOk(definitionFromStack() != null);
        }
        return v;
    }

    /**
     * Resolves the definition for a stored condition. A non-zero id that resolves wins; otherwise
     * the first non-command definition with an edit screen of the same name that lists the
     * attribute, or the action, or, when neither is given, any such screen. Ends with an empty
     * definition, never null.
     */
    private ActionComponentDefinition findConditionDefinition(int id, String screen, DeviceAttribute deviceAttribute, Action action) {
        if (id != 0) {
            ActionComponentDefinition acd = Utils.data().getActionComponentDefinition(id);
            if (acd != null) {
                return acd;
            }
        }
        if (screen != null) {
            for (ActionComponentDefinition definition : Utils.data().getActionComponentDefinitions()) {
                if (!definition.isCommand()) {
                    for (EditScreen editScreen : definition.getEditScreens()) {
                        if (!screen.equals(editScreen.getEditScreen())) {
                            continue;
                        } else if (deviceAttribute != null && editScreen.getAttributes() != null && editScreen.getAttributes().contains(deviceAttribute.getId())) {
                            return definition;
                        } else {
                            if (action != null && editScreen.getActions() != null && editScreen.getActions().contains(action.getId())) {
                                return definition;
                            }
                            if (deviceAttribute == null && action == null) {
                                return definition;
                            }
                        }
                    }
                }
            }
        }
        return new ActionComponentDefinition();
    }

    /**
     * The same search for commands: the id first, then a command definition that lists the device
     * (any definition when there is no device) and whose same-named edit screen lists the action
     * (any screen when there is no action). Empty definition when nothing matches.
     */
    private ActionComponentDefinition findCommandDefinition(int id, String screen, Device device, Action action) {
        if (id != 0) {
            ActionComponentDefinition acd = Utils.data().getActionComponentDefinition(id);
            if (acd != null) {
                return acd;
            }
        }
        if (screen != null) {
            for (ActionComponentDefinition definition : Utils.data().getActionComponentDefinitions()) {
                if (definition.isCommand() && (device == null || (definition.getDeviceIds() != null && definition.getDeviceIds().contains(device.getId())))) {
                    for (EditScreen editScreen : definition.getEditScreens()) {
                        if (!screen.equals(editScreen.getEditScreen())) {
                            continue;
                        } else if (action == null || (editScreen.getActions() != null && editScreen.getActions().contains(action.getId()))) {
                            return definition;
                        }
                    }
                }
            }
        }
        return new ActionComponentDefinition();
    }

    /**
     * Radio behaviour over impulse rows: every impulse row is cleared, then the row at position is
     * selected, whatever its type, and OK is enabled. Non-impulse rows keep their flags.
     */
    private void selectImpulseAttribute(int position) {
        for (int i = 0; i < this.items.size(); i++) {
            if (isImpulse(this.items.get(i))) {
                this.items.get(i).selected = false;
            }
        }
        this.items.get(position).selected = true;
        this.adapter.notifyDataSetChanged();
        enableOk(true);
    }

    /**
     * A missing item or attribute counts as not impulse.
     */
    private boolean isImpulse(ComponentListItem item) {
        return item != null && isImpulse(item.deviceAttribute);
    }

    private boolean isImpulse(DeviceAttribute deviceAttribute) {
        return deviceAttribute != null && deviceAttribute.getAttributeBaseType().equals("impulse");
    }

    /**
     * The welcome screen shows only for a new trigger before the welcome has been seen; then OK
     * reads as start and is enabled. Otherwise the list shows, OK reads OK and is enabled only
     * when editing an existing condition.
     */
    private void updateWelcome() {
        if (Settings.getInstance().hasSeenAutomationWelcome() || this.condition != null || !this.isTrigger) {
            if (this.welcomeScreen != null) {
                this.welcomeScreen.setVisibility(View.GONE);
            }
            this.listView.setVisibility(View.VISIBLE);
            this.btnOk.setText(R.string.GENERAL_BTN_OK);
            enableOk(this.condition != null);
        } else {
            if (this.welcomeScreen != null) {
                this.welcomeScreen.setVisibility(View.VISIBLE);
            }
            this.listView.setVisibility(View.GONE);
            this.btnOk.setText(R.string.AUTOMATION_DIALOG_START);
            enableOk(true);
        }
    }

    /**
     * Rebuilds items, title and screen from the stack. All per-screen state is reset first so each
     * call starts clean; the method then follows one branch depending on what the stack holds and
     * may recurse through checkSingle when a level has a single choice. Callers must notify the
     * adapter afterwards.
     */
    private void fillItems() {
        DeviceAttribute deviceAttribute;
        String caption;
        ActionComponentDefinition definition;
        boolean coloredBackground = false;
        this.screen = null;
        this.conditionValue = null;
        this.conditionUpper = null;
        this.conditionLower = null;
        this.finishedSuccessfully = null;
        this.activate = false;
        this.items.clear();
        String relation;
        // Empty stack: the root list of definitions without a parent, filtered to commands,
        // triggers or conditions by mode.
        if (this.stack.size() == 0) {
            this.btnBack.setVisibility(View.GONE);
            if (this.isCommand) {
                this.titlePrefix.setVisibility(View.GONE);
                this.titlePostfix.setVisibility(View.VISIBLE);
                Action action = this.activity.getAction();
                // Command titles read "+ Add" unless the parent action has type 2000, which gets
                // the then-label instead. The caption's first letter is upper-cased and the rest
                // lower-cased, so "ADD" shows as "Add".
                if (action == null || action.getType() != 2000) {
                    this.title.setVisibility(View.VISIBLE);
                    this.title.setText("+ ");
                    caption = getString(R.string.GENERAL_ADD);
                    this.titlePostfix.setText(caption.substring(0, 1).toUpperCase() + caption.substring(1).toLowerCase());
                    this.titlePostfix.setTextColor(ContextCompat.getColor(getContext(), R.color.brightBlue));
                } else {
                    this.title.setVisibility(View.GONE);
                    this.titlePostfix.setText(R.string.AUTOMATION_THEN);
                    this.titlePostfix.setTextColor(ContextCompat.getColor(getContext(), R.color.neonRed));
                }
                this.title.setTextColor(ContextCompat.getColor(getContext(), R.color.blackEight));
                List<ActionComponentDefinition> list = Utils.data().getActionComponentDefinitions();
                for (ActionComponentDefinition candidate : list) {
                    if (candidate.isCommand() && candidate.getParentId() == 0) {
                        ComponentListItem item = new ComponentListItem();
                        item.definition = candidate;
                        this.items.add(item);
                    }
                }
            } else {
                // Condition block 0 is titled with the IF label and later blocks with OR; plain
                // conditions, not triggers, use the colored title.
                String text = getString(this.conditionBlock == 0 ? R.string.AUTOMATION_IF : R.string.AUTOMATION_OR);
                if (!this.isTrigger) {
                    coloredBackground = true;
                }
                this.title.setText(text);
                this.title.setCustomFont("DINNextLTPro-Medium");
                this.title.setTextColor(ContextCompat.getColor(getContext(), coloredBackground ? R.color.electricBlue : R.color.whiteTwo));
                for (ActionComponentDefinition candidate : Utils.data().getActionComponentDefinitions()) {
                    // A definition qualifies when it is not a command and is a trigger in trigger
                    // mode, or a condition otherwise.
                    if (!candidate.isCommand() && ((this.isTrigger && candidate.isTrigger()) || (!this.isTrigger && candidate.isCondition()))) {
                        if (candidate.getParentId() == 0) {
                            ComponentListItem definitionItem = new ComponentListItem();
                            definitionItem.definition = candidate;
                            this.items.add(definitionItem);
                        }
                    }
                }
            }
        } else {
            if (this.isCommand) {
                this.title.setVisibility(View.VISIBLE);
                this.titlePrefix.setVisibility(View.GONE);
                this.titlePostfix.setVisibility(View.GONE);
            }
            // From here the latest definition on the stack decides the level; with none, the list
            // stays empty.
            definition = definitionFromStack();
            if (definition != null) {
                Action action = actionFromStack();
                Area area = areaFromStack();
                Device device = deviceFromStack();
                deviceAttribute = deviceAttributeFromStack();
                // An action on the stack is the final step for action-based components: the
                // definition's edit screen that lists the action becomes the screen, and one
                // placeholder row is added for its renderer.
                if (action != null) {
                    this.title.setText(action.getTitle());
                    this.title.setCustomFont("DINNextLTPro-Light");
                    if (definition.getEditScreens() != null) {
                        for (EditScreen editScreen : definition.getEditScreens()) {
                            if (editScreen.getActions() != null && editScreen.getActions().contains(action.getId())) {
                                this.screen = editScreen.getEditScreen();
                                break;
                            }
                        }
                    }
                    if (this.screen != null) {
                        this.items.add(new ComponentListItem());
                    }
                    // Commands are created when the screen is first reached, then typed as action
                    // commands for this action; OK is enabled only when editing, and activate is
                    // preset from the existing command so the renderer shows the stored choice.
                    if (this.isCommand) {
                        this.btnBack.setVisibility(this.editCommandMode ? View.GONE : View.VISIBLE);
                        if (this.screen != null) {
                            if (this.command == null) {
                                this.command = new Command();
                                this.command.setEditScreen(this.screen);
                            }
                            this.command.setType("action");
                            this.command.setAction(action.getId());
                            switch (this.screen) {
                                case "command_action_run":
                                    this.activate = this.editCommandMode;
                                    enableOk(this.editCommandMode);
                                    break;
                                case "command_action_enable":
                                    // A stored action type of enable presets activate; any other
                                    // or missing type presets deactivate.
                                    this.activate = this.editCommandMode && this.command != null && this.command.getActionType() != null && this.command.getActionType().equals("enable");
                                    enableOk(this.editCommandMode);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        this.btnBack.setVisibility(this.condition == null ? View.VISIBLE : View.GONE);
                        // An existing condition's subtype restores the outcome:
                        // finished_successfully counts on the run screen, is_active on the other.
                        if (!(this.screen == null || this.condition == null || this.condition.getSubtype() == null)) {
                            if (this.screen.equals("condition_action_run")) {
                                this.finishedSuccessfully = this.condition.getSubtype().equals("finished_successfully");
                            } else {
                                this.finishedSuccessfully = this.condition.getSubtype().equals("is_active");
                            }
                        }
                        // Triggers get at most one trigger-type row, from the first trigger type
                        // that lists this action and offers at least one mode. The stored mode is
                        // preselected when found, otherwise the first one: modes [once, always]
                        // with always stored select index 1.
                        if (this.isTrigger && definition.getTriggerTypes() != null) {
                            for (TriggerType triggerType : definition.getTriggerTypes()) {
                                if (!(triggerType.getActions() == null || !triggerType.getActions().contains(Integer.valueOf(action.getId())) || triggerType.getTriggerTypes() == null || triggerType.getTriggerTypes().size() <= 0)) {
                                    List<String> triggerTypes = triggerType.getTriggerTypes();
                                    ComponentTriggerTypeListItem item = new ComponentTriggerTypeListItem();
                                    item.triggerType = triggerType;
                                    int selectedIndex = 0;
                                    if (!(this.condition == null || this.condition.getTriggerType() == null)) {
                                        for (int i = 0; i < triggerTypes.size(); i++) {
                                            if (triggerTypes.get(i).equals(this.condition.getTriggerType())) {
                                                selectedIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                    item.triggerTypeValue = triggerTypes.get(selectedIndex);
                                    this.items.add(item);
                                    return;
                                }
                            }
                        }
                        return;
                    }
                } else {
                    // An impulse attribute is not an edit step: it is set aside, and the device
                    // level is rebuilt with that attribute preselected.
                    DeviceAttribute impulseDeviceAttribute = null;
                    if (!(deviceAttribute == null || !deviceAttribute.getAttributeBaseType().equals("impulse"))) {
                        impulseDeviceAttribute = deviceAttribute;
                        deviceAttribute = null;
                    }
                    // A non-impulse attribute is the final step for device conditions; the stored
                    // value and bounds, if any, seed the screen chosen below.
                    if (deviceAttribute != null) {
                        String value = this.condition != null ? this.condition.getValue() : null;
                        String upper = this.condition != null ? this.condition.getUpper() : null;
                        String lower = this.condition != null ? this.condition.getLower() : null;
                        this.btnBack.setVisibility(this.condition == null ? View.VISIBLE : View.GONE);
                        this.title.setText(deviceAttribute.getTitle());
                        this.title.setCustomFont("DINNextLTPro-Light");
                        this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                        // The screen is the definition's first edit screen that lists this
                        // attribute; when none does, only the info and trigger rows below are
                        // added.
                        this.screen = null;
                        for (EditScreen editScreen : definition.getEditScreens()) {
                            if (editScreen.getAttributes() != null && editScreen.getAttributes().contains(deviceAttribute.getId())) {
                                this.screen = editScreen.getEditScreen();
                                break;
                            }
                        }
                        if (this.screen != null) {
                            switch (this.screen) {
                                case "condition_attribute_binary":
                                    // Binary needs one placeholder row whose selected flag holds
                                    // the toggle.
                                    this.items.add(new ComponentListItem());
                                    break;
                                case "condition_attribute_numeric":
                                    this.items.add(new ComponentListItem());
                                    // Numeric starts from the stored value, or the unset marker
                                    // when it is missing or unparsable, and maps the stored
                                    // operator: <= to 1, = to 2, any other to 0. OK stays disabled
                                    // until an operator exists.
                                    this.numberValue = Float.MIN_VALUE;
                                    if (value != null) {
                                        try {
                                            this.numberValue = Float.parseFloat(value);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    relation = this.condition != null ? this.condition.getOperator() : null;
                                    this.numberValueOperator = -1;
                                    if (relation != null) {
                                        this.numberValueOperator = 0;
                                        if (relation.equals("<=")) {
                                            this.numberValueOperator = 1;
                                        } else if (relation.equals("=")) {
                                            this.numberValueOperator = 2;
                                        }
                                    }
                                    enableOk(relation != null);
                                    break;
                                case "condition_attribute_selection_single": {
                                    // The default value stands in when nothing is stored; each
                                    // value label becomes a row, selected when its raw value
                                    // equals that value.
                                    if (value == null) {
                                        value = deviceAttribute.getDefaultValue();
                                    }
                                    boolean selected = false;
                                    for (ValueLabel valueLabel : deviceAttribute.getValueLabels()) {
                                        ComponentListItem valueLabelItem = new ComponentListItem();
                                        valueLabelItem.value = valueLabel.getValue();
                                        valueLabelItem.label = valueLabel.getLabel();
                                        if (value != null) {
                                            valueLabelItem.selected = value.equals(valueLabelItem.value);
                                        }
                                        this.items.add(valueLabelItem);
                                    }
                                    enableOk(selected);
                                    break;
                                }
                                // The stored or default value is parsed into a list. A label is
                                // selected when any entry is numerically equal to it, so 2 matches
                                // "2.0"; if either side is not a number the two are compared with
                                // equals instead.
                                case "condition_attribute_selection_multiple": {
                                    if (value == null) {
                                        value = deviceAttribute.getDefaultValue();
                                    }
                                    List<Object> selectedValues = null;
                                    try {
                                        selectedValues = Utils.stringToObject(value, List.class);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    boolean selected = false;
                                    for (ValueLabel valueLabel : deviceAttribute.getValueLabels()) {
                                        ComponentListItem valueLabelItem = new ComponentListItem();
                                        valueLabelItem.value = valueLabel.getValue();
                                        valueLabelItem.label = valueLabel.getLabel();
                                        if (selectedValues != null) {
                                            for (Object selValue : selectedValues) {
                                                try {
                                                    if (Double.parseDouble(selValue.toString()) == Double.parseDouble(valueLabelItem.value)) {
                                                        valueLabelItem.selected = true;
                                                        break;
                                                    }
                                                } catch (Exception ex) {
                                                    if (selValue.equals(valueLabelItem.value)) {
                                                        valueLabelItem.selected = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        this.items.add(valueLabelItem);
                                    }
                                    enableOk(selected);
                                    break;
                                }
                                // Datetime needs one placeholder row and accepts the pickers'
                                // initial value, so OK is enabled at once.
                                case "condition_attribute_datetime":
                                    this.items.add(new ComponentListItem());
                                    enableOk(true);
                                    break;
                                case "condition_attribute_datetime_offset":
                                    this.items.add(new ComponentListItem());
                                    // Offset maps the stored operator: += to 0, -= to 1, any other
                                    // to 2, the at-the-time choice.
                                    relation = this.condition != null ? this.condition.getOperator() : null;
                                    this.numberValueOperator = -1;
                                    if (relation != null) {
                                        this.numberValueOperator = 2;
                                        if (relation.equals("+=")) {
                                            this.numberValueOperator = 0;
                                        } else if (relation.equals("-=")) {
                                            this.numberValueOperator = 1;
                                        }
                                    }
                                    enableOk(relation != null);
                                    break;
                                // Number ranges load their bounds into the two float fields, with
                                // the unset marker as default; datetime bounds are read later by
                                // the renderer. OK is enabled only when both bounds are stored.
                                case "condition_attribute_range":
                                    this.items.add(new ComponentListItem());
                                    if (deviceAttribute.getAttributeBaseType().equals("number")) {
                                        this.numberValue = Float.MIN_VALUE;
                                        if (lower != null) {
                                            try {
                                                this.numberValue = Float.parseFloat(lower);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        this.upperNumberValue = Float.MIN_VALUE;
                                        if (upper != null) {
                                            try {
                                                this.upperNumberValue = Float.parseFloat(upper);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                    enableOk((lower == null || upper == null) ? false : true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // An info row is added when the device has a formatted reading for the
                        // attribute, or the attribute has a non-empty info title or description.
                        caption = null;
                        if (!this.isCommand) {
                            if (device != null) {
                                caption = device.getFormattedValue(getContext(), deviceAttribute.getId());
                            }
                            if (caption != null || ((deviceAttribute.getAttributeInfoTitle() != null && deviceAttribute.getAttributeInfoTitle().length() > 0) || (deviceAttribute.getAttributeInfoDescription() != null && deviceAttribute.getAttributeInfoDescription().length() > 0))) {
                                ComponentInfoListItem infoItem = new ComponentInfoListItem();
                                infoItem.currentValue = caption;
                                this.items.add(infoItem);
                            }
                            // Same trigger-type rule as for actions, matched on the attribute id.
                            if (this.isTrigger && definition.getTriggerTypes() != null) {
                                for (TriggerType triggerType : definition.getTriggerTypes()) {
                                    if (!(triggerType.getAttributes() == null || !triggerType.getAttributes().contains(Integer.valueOf(deviceAttribute.getId())) || triggerType.getTriggerTypes() == null || triggerType.getTriggerTypes().size() <= 0)) {
                                        List<String> triggerTypes = triggerType.getTriggerTypes();
                                        ComponentTriggerTypeListItem triggerTypeItem = new ComponentTriggerTypeListItem();
                                        triggerTypeItem.triggerType = triggerType;
                                        int selectedIndex = 0;
                                        if (!(this.condition == null || this.condition.getTriggerType() == null)) {
                                            for (int i = 0; i < triggerTypes.size(); i++) {
                                                if (triggerTypes.get(i).equals(this.condition.getTriggerType())) {
                                                    selectedIndex = i;
                                                    break;
                                                }
                                            }
                                        }
                                        triggerTypeItem.triggerTypeValue = triggerTypes.get(selectedIndex);
                                        this.items.add(triggerTypeItem);
                                        return;
                                    }
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // Device on the stack: list that device's attributes allowed by the
                    // definition. A definition without attributes leaves the list empty here.
                    if (device != null) {
                        if (definition.hasAttributes()) {
                            this.btnBack.setVisibility(View.VISIBLE);
                            this.title.setText(device.getTitle());
                            this.title.setCustomFont("DINNextLTPro-Light");
                            this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                            // Commands use the definition's first edit screen, become device_state
                            // commands and list the writable attributes shown in settings that the
                            // definition allows, skipping impulses.
                            if (this.isCommand) {
                                this.screen = null;
                                Iterator it = definition.getEditScreens().iterator();
                                if (it.hasNext()) {
                                    this.screen = ((EditScreen) it.next()).getEditScreen();
                                }
                                if (this.command == null) {
                                    this.command = new Command();
                                    this.command.setEditScreen(this.screen);
                                }
                                this.command.setType("device_state");
                                this.command.setDevice(device.getId());
                                boolean anySelected = false;
                                this.items.clear();
                                for (Attribute attribute : device.getAttributes()) {
                                    if (!attribute.isReadonly() && attribute.isDisplaySettings() && definition.getAttributeIds().contains(Integer.valueOf(attribute.getId()))) {
                                        DeviceAttribute commandAttribute = Utils.data().getDeviceAttribute(attribute.getId());
                                        if (!isImpulse(commandAttribute)) {
                                            ComponentListItem attributeItem = new ComponentListItem();
                                            attributeItem.attribute = attribute;
                                            attributeItem.deviceAttribute = commandAttribute;
                                            // Rows are preselected from the command's stored
                                            // statuses. For color_hsv each part is tracked
                                            // separately, and a null hue, saturation or brightness
                                            // leaves that part unselected.
                                            if (!(this.command == null || this.command.getStatus() == null)) {
                                                for (CommandStatus cs : this.command.getStatus()) {
                                                    if (cs.getAttribute() == attribute.getId()) {
                                                        if (attributeItem.deviceAttribute.getAttributeBaseType().equals("color_hsv")) {
                                                            Integer[] hsv = this.command.getOptionalHSVValue(attribute.getId());
                                                            attributeItem.selected = hsv[0] != null;
                                                            attributeItem.selectedSaturation = hsv[1] != null;
                                                            attributeItem.selectedBrightness = hsv[2] != null;
                                                        } else {
                                                            attributeItem.selected = true;
                                                        }
                                                    }
                                                }
                                            }
                                            if (attributeItem.selected) {
                                                anySelected = true;
                                            }
                                            this.items.add(attributeItem);
                                        }
                                    }
                                }
                                // OK is enabled only if at least one row starts selected.
                                enableOk(anySelected);
                                return;
                            }
                            // Conditions list every attribute of the device that the definition
                            // allows, marking the impulse attribute set aside above.
                            this.btnBack.setVisibility(this.condition == null ? View.VISIBLE : View.GONE);
                            for (Attribute a : device.getAttributes()) {
                                if (definition.getAttributeIds().contains(Integer.valueOf(a.getId()))) {
                                    deviceAttribute = Utils.data().getDeviceAttribute(a.getId());
                                    ComponentListItem attributeItem = new ComponentListItem();
                                    attributeItem.deviceAttribute = deviceAttribute;
                                    if (!(impulseDeviceAttribute == null || a.getId() != impulseDeviceAttribute.getId())) {
                                        attributeItem.selected = true;
                                    }
                                    this.items.add(attributeItem);
                                }
                            }
                            boolean hasImpulse = false;
                            for (ComponentListItem item : this.items) {
                                if (isImpulse(item)) {
                                    hasImpulse = true;
                                    break;
                                }
                            }
                            // A lone attribute is entered automatically only when no impulse row
                            // is present, since impulse rows are chosen in place rather than
                            // entered.
                            if (!hasImpulse) {
                                checkSingle();
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (area != null) {
                        if (definition.hasDevices()) {
                            this.btnBack.setVisibility(View.VISIBLE);
                            this.title.setText(area.getTitle());
                            this.title.setCustomFont("DINNextLTPro-Light");
                            this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                            for (Integer deviceId : definition.getDeviceIds()) {
                                device = Utils.data().getDevice(deviceId.intValue());
                                if (device != null) {
                                    List<Integer> deviceAreas = device.getAreas();
                                    if (deviceAreas != null && deviceAreas.contains(Integer.valueOf(area.getId()))) {
                                        ComponentListItem item = new ComponentListItem();
                                        item.device = device;
                                        this.items.add(item);
                                    }
                                }
                            }
                            // Devices are grouped by category before checkSingle, so a lone device
                            // is still entered automatically.
                            groupDevices();
                            checkSingle();
                            return;
                        } else if (definition.hasActions()) {
                            this.btnBack.setVisibility(View.VISIBLE);
                            this.title.setText(area.getTitle());
                            this.title.setCustomFont("DINNextLTPro-Light");
                            this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                            for (Integer actionId : definition.getActionIds()) {
                                action = Utils.data().getAction(actionId.intValue());
                                if (action != null) {
                                    List<Integer> actionAreas = action.getAreas();
                                    if (actionAreas != null && actionAreas.contains(Integer.valueOf(area.getId()))) {
                                        ComponentListItem item = new ComponentListItem();
                                        item.action = action;
                                        this.items.add(item);
                                    }
                                }
                            }
                            checkSingle();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        // Definition only: look for child definitions first. A child counts if it
                        // is a command in command mode, a trigger in trigger mode, or a condition
                        // outside trigger mode.
                        for (ActionComponentDefinition child : Utils.data().getActionComponentDefinitions()) {
                            if (((this.isCommand && child.isCommand()) || (this.isTrigger && child.isTrigger()) || (!this.isTrigger && child.isCondition())) && child.getParentId() == definition.getId()) {
                                ComponentListItem childItem = new ComponentListItem();
                                childItem.definition = child;
                                this.items.add(childItem);
                            }
                        }
                        // With exactly one candidate the level is skipped; otherwise the next
                        // level is, in order of preference, child definitions, areas, actions,
                        // devices, attributes, or for commands the definition's own edit screen.
                        if (!checkSingle()) {
                            if (this.items.size() > 0) {
                                this.btnBack.setVisibility(View.VISIBLE);
                                this.title.setText(definition.getTitle());
                                this.title.setCustomFont("DINNextLTPro-Light");
                                this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                            } else if (definition.hasAreas()) {
                                this.btnBack.setVisibility(View.VISIBLE);
                                this.title.setText(definition.getTitle());
                                this.title.setCustomFont("DINNextLTPro-Light");
                                this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                                // Area ids that resolve to nothing are skipped; the rest are
                                // grouped by floor.
                                for (Integer areaId : definition.getAreaIds()) {
                                    area = Utils.data().getArea(areaId.intValue());
                                    if (area != null) {
                                        ComponentListItem item = new ComponentListItem();
                                        item.area = area;
                                        this.items.add(item);
                                    }
                                }
                                groupAreas();
                                checkSingle();
                            } else if (definition.hasActions()) {
                                this.btnBack.setVisibility(View.VISIBLE);
                                this.title.setText(definition.getTitle());
                                this.title.setCustomFont("DINNextLTPro-Light");
                                this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                                for (Integer actionId : definition.getActionIds()) {
                                    action = Utils.data().getAction(actionId.intValue());
                                    if (action != null) {
                                        ComponentListItem item = new ComponentListItem();
                                        item.action = action;
                                        this.items.add(item);
                                    }
                                }
                                checkSingle();
                            } else if (definition.hasDevices()) {
                                this.btnBack.setVisibility(View.VISIBLE);
                                this.title.setText(definition.getTitle());
                                this.title.setCustomFont("DINNextLTPro-Light");
                                this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                                // Devices are added as looked up and then grouped by category.
                                for (Integer deviceId : definition.getDeviceIds()) {
                                    device = Utils.data().getDevice(deviceId.intValue());
                                    ComponentListItem item = new ComponentListItem();
                                    item.device = device;
                                    this.items.add(item);
                                }
                                groupDevices();
                                checkSingle();
                            } else if (definition.hasAttributes()) {
                                this.btnBack.setVisibility(View.VISIBLE);
                                this.title.setText(definition.getTitle());
                                this.title.setCustomFont("DINNextLTPro-Light");
                                this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                                for (Integer attributeId : definition.getAttributeIds()) {
                                    deviceAttribute = Utils.data().getDeviceAttribute(attributeId.intValue());
                                    ComponentListItem attributeItem = new ComponentListItem();
                                    attributeItem.deviceAttribute = deviceAttribute;
                                    this.items.add(attributeItem);
                                }
                                checkSingle();
                            } else if (this.isCommand) {
                                if (definition.getEditScreens() != null) {
                                    Iterator it = definition.getEditScreens().iterator();
                                    if (it.hasNext()) {
                                        this.screen = ((EditScreen) it.next()).getEditScreen();
                                    }
                                }
                                if (this.screen != null) {
                                    this.btnBack.setVisibility(this.editCommandMode ? View.GONE : View.VISIBLE);
                                    this.title.setText(definition.getTitle());
                                    this.title.setCustomFont("DINNextLTPro-Light");
                                    this.title.setTextColor(ContextCompat.getColor(getContext(), this.isTrigger ? R.color.whiteTwo : R.color.blackFive));
                                    if (this.command == null) {
                                        this.command = new Command();
                                        this.command.setEditScreen(this.screen);
                                    }
                                    ComponentListItem screenItem;
                                    switch (this.screen) {
                                        // Delay: OK is enabled at once only when editing; the
                                        // renderer enables it once a picker changes.
                                        case "command_delay":
                                            this.command.setType("delay");
                                            screenItem = new ComponentListItem();
                                            this.items.add(screenItem);
                                            screenItem.selected = this.editCommandMode;
                                            enableOk(screenItem.selected);
                                            break;
                                        // URL: the row's checkbox starts checked when the command
                                        // already has a non-empty URL, and OK follows it.
                                        case "command_url":
                                            this.command.setType("url");
                                            screenItem = new ComponentListItem();
                                            this.items.add(screenItem);
                                            screenItem.selected = (this.command.getUrl() == null || this.command.getUrl().length() <= 0) ? false : true;
                                            enableOk(screenItem.selected);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When a level ends with no screen and no rows, one empty-message row from the latest
     * definition is added and the title set to that definition; with no definition nothing
     * changes.
     */
    private void checkEmpty() {
        if (this.screen == null && this.items.size() == 0) {
            ActionComponentDefinition definition = definitionFromStack();
            if (definition != null) {
                this.title.setText(definition.getTitle());
                ComponentEmptyMessageListItem item = new ComponentEmptyMessageListItem();
                item.emptyMessage = definition.getEmptyMessage();
                this.items.add(item);
            }
        }
    }

    /**
     * Groups device rows by their first category and orders the groups as
     * Utils.data().getCategories() lists them, tagging each row for its header. Nothing changes
     * when at most one category appears. When regrouping, rows whose device has no category, or
     * whose category is not in that list, are not carried over. Devices in categories 7, 3, 7 with
     * category order 3 then 7 become 3, 7, 7 under two headers.
     */
    private void groupDevices() {
        Integer categoryId;
        HashMap<Integer, List<ComponentListItem>> map = new HashMap();
        for (ComponentListItem item : this.items) {
            if (!(item.device == null || item.device.getCategories() == null || item.device.getCategories().size() <= 0)) {
                categoryId = item.device.getCategories().get(0);
                List<ComponentListItem> list;
                if (map.containsKey(categoryId)) {
                    list = map.get(categoryId);
                } else {
                    list = new ArrayList();
                }
                list.add(item);
                map.put(categoryId, list);
            }
        }
        if (map.size() > 1) {
            List<ComponentListItem> sortedItems = new ArrayList();
            for (Category category : Utils.data().getCategories()) {
                if (map.containsKey(category.getId())) {
                    List<ComponentListItem> list = map.get(category.getId());
                    for (ComponentListItem item : list) {
                        item.category = category;
                        sortedItems.add(item);
                    }
                }
            }
            this.items = sortedItems;
        }
    }

    /**
     * Groups area rows by parent floor. Areas with no known parent share key 0 and come first with
     * no floor, so they get no header; floors follow the order of getFloors, and areas under a
     * floor not in that list are not carried over. Nothing changes with a single group.
     */
    private void groupAreas() {
        Integer floorId;
        HashMap<Integer, List<ComponentListItem>> map = new HashMap();
        for (ComponentListItem item : this.items) {
            if (item.area != null) {
                Area floor = Utils.data().getArea(item.area.getParent());
                floorId = Integer.valueOf(floor != null ? floor.getId() : 0);
                List<ComponentListItem> list;
                if (map.containsKey(floorId)) {
                    list = map.get(floorId);
                } else {
                    list = new ArrayList();
                }
                list.add(item);
                map.put(floorId, list);
            }
        }
        if (map.size() > 1) {
            List<ComponentListItem> sortedItems = new ArrayList();
            List<Area> floors = Utils.data().getFloors();
            if (map.containsKey(Integer.valueOf(0))) {
                sortedItems.addAll(map.get(Integer.valueOf(0)));
            }
            if (floors != null) {
                for (Area floor : floors) {
                    if (map.containsKey(Integer.valueOf(floor.getId()))) {
                        List<ComponentListItem> list = map.get(Integer.valueOf(floor.getId()));
                        for (ComponentListItem item : list) {
                            item.floor = floor;
                            sortedItems.add(item);
                        }
                    }
                }
            }
            this.items = sortedItems;
        }
    }

    /**
     * Descends automatically when the level has exactly one row: the row is marked single and
     * pushed, and fillItems rebuilds the next level, which may descend again. Returns whether that
     * happened, so callers know the title and rows were already replaced.
     */
    private boolean checkSingle() {
        if (this.items.size() != 1) {
            return false;
        }
        ComponentListItem item = this.items.get(0);
        item.single = true;
        this.stack.add(item);
        fillItems();
        return true;
    }

    /**
     * Returns the last definition pushed, the most specific one: stack [root definition, child
     * definition, device] gives the child. Null on an empty stack. The four lookups below work the
     * same way on their own field.
     */
    private ActionComponentDefinition definitionFromStack() {
        ActionComponentDefinition definition = null;
        for (ComponentListItem item : this.stack) {
            if (item.definition != null) {
                definition = item.definition;
            }
        }
        return definition;
    }

    private Action actionFromStack() {
        Action action = null;
        for (ComponentListItem item : this.stack) {
            if (item.action != null) {
                action = item.action;
            }
        }
        return action;
    }

    private Device deviceFromStack() {
        Device device = null;
        for (ComponentListItem item : this.stack) {
            if (item.device != null) {
                device = item.device;
            }
        }
        return device;
    }

    private Area areaFromStack() {
        Area area = null;
        for (ComponentListItem item : this.stack) {
            if (item.area != null) {
                area = item.area;
            }
        }
        return area;
    }

    private DeviceAttribute deviceAttributeFromStack() {
        DeviceAttribute deviceAttribute = null;
        for (ComponentListItem item : this.stack) {
            if (item.deviceAttribute != null) {
                deviceAttribute = item.deviceAttribute;
            }
        }
        return deviceAttribute;
    }

    /**
     * Also sets the text's alpha while keeping its color: enabling forces alpha 0xFF and disabling
     * 0x80. Text 0xFF2266CC becomes 0x802266CC when disabled and 0xFF2266CC again when enabled.
     */
    private void enableOk(boolean enable) {
        this.btnOk.setEnabled(enable);
        if (enable) {
            this.btnOk.setTextColor(this.btnOk.getCurrentTextColor() | -16777216);
        } else {
            this.btnOk.setTextColor(this.btnOk.getCurrentTextColor() & 16777215 | Integer.MIN_VALUE);
        }
    }

    /**
     * Must be set before OK is pressed; without it no condition is built.
     */
    public void setSelectedConditionListener(SelectedConditionListener listener) {
        this.conditionListener = listener;
    }

    /**
     * Without it OK drops the command.
     */
    public void setSelectedCommandListener(SelectedCommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * Two exclusive rows: the top takes the attribute's second value label and the bottom the
     * first, with ON and OFF when fewer than two labels exist. The stored or default value is
     * parsed to preselect a row; on a parse failure the checkboxes are left untouched.
     */
    private View renderConditionAttributeBinary(final ComponentListItem item, View convertView, ViewGroup parent, String value, final DeviceAttribute deviceAttribute) {
        String topString = "ON";
        String bottomString = "OFF";
        View v = this.activity.getReusableView(convertView, R.layout.select_condition_new_binary_item, parent);
        View topItem = v.findViewById(R.id.topItem);
        SarahTextView topLabel = v.findViewById(R.id.topLabel);
        final ImageButton topCheckbox = v.findViewById(R.id.topCheckbox);
        View bottomItem = v.findViewById(R.id.bottomItem);
        SarahTextView bottomLabel = v.findViewById(R.id.bottomLabel);
        final ImageButton bottomCheckbox = v.findViewById(R.id.bottomCheckbox);
        List<ValueLabel> valueLabels = deviceAttribute.getValueLabels();
        if (valueLabels != null && valueLabels.size() >= 2) {
            topString = valueLabels.get(1).getLabel();
            bottomString = valueLabels.get(0).getLabel();
        }
        topLabel.setText(topString);
        bottomLabel.setText(bottomString);
        topItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setItemSelected(topCheckbox, bottomCheckbox, item, true);
            }
        });
        topCheckbox.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setItemSelected(topCheckbox, bottomCheckbox, item, true);
            }
        });
        bottomItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setItemSelected(topCheckbox, bottomCheckbox, item, false);
            }
        });
        bottomCheckbox.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setItemSelected(topCheckbox, bottomCheckbox, item, false);
            }
        });
        if (value == null) {
            value = deviceAttribute.getDefaultValue();
        }
        if (value != null) {
            try {
                item.selected = DeviceAttribute.parseBinaryValue(value);
                setItemSelected(topCheckbox, bottomCheckbox, item, item.selected);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return v;
    }

    /**
     * Operator rows and their checkboxes all call setNumberValueOperator; the value row opens a
     * float picker whose result goes into numberValue and is shown formatted.
     */
    private View renderConditionAttributeNumeric(ComponentListItem item, View convertView, ViewGroup parent, final DeviceAttribute deviceAttribute) {
        final View v = this.activity.getReusableView(convertView, R.layout.select_condition_number_item, parent);
        View greaterThanItem = v.findViewById(R.id.greaterThanItem);
        final ImageButton checkboxGreaterThan = v.findViewById(R.id.checkboxGreaterThan);
        View lessThanItem = v.findViewById(R.id.lessThanItem);
        final ImageButton checkboxLessThan = v.findViewById(R.id.checkboxLessThan);
        View equalItem = v.findViewById(R.id.equalItem);
        final ImageButton checkboxEqual = v.findViewById(R.id.checkboxEqual);
        final SarahTextView label = v.findViewById(R.id.label);
        final SarahTextView valueText = v.findViewById(R.id.valueText);
        greaterThanItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setNumberValueOperator(checkboxGreaterThan, checkboxLessThan, checkboxEqual, 0);
            }
        });
        lessThanItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setNumberValueOperator(checkboxGreaterThan, checkboxLessThan, checkboxEqual, 1);
            }
        });
        equalItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setNumberValueOperator(checkboxGreaterThan, checkboxLessThan, checkboxEqual, 2);
            }
        });
        checkboxGreaterThan.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setNumberValueOperator(checkboxGreaterThan, checkboxLessThan, checkboxEqual, 0);
            }
        });
        checkboxLessThan.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setNumberValueOperator(checkboxGreaterThan, checkboxLessThan, checkboxEqual, 1);
            }
        });
        checkboxEqual.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setNumberValueOperator(checkboxGreaterThan, checkboxLessThan, checkboxEqual, 2);
            }
        });
        float min = (float) deviceAttribute.getMinValue();
        float max = (float) deviceAttribute.getMaxValue();
        // When nothing was stored, the attribute's default value is tried.
        if (SelectComponentDialogFragment.this.numberValue == Float.MIN_VALUE) {
            String strDef = deviceAttribute.getDefaultValue();
            if (strDef != null) {
                try {
                    SelectComponentDialogFragment.this.numberValue = Float.parseFloat(strDef);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // For a new condition a value outside the attribute's range becomes the minimum: range
        // 5..30 with 40 becomes 5. The unset marker is also replaced whenever the minimum exceeds
        // it.
        if (SelectComponentDialogFragment.this.condition == null && (SelectComponentDialogFragment.this.numberValue < min || SelectComponentDialogFragment.this.numberValue > max)) {
            SelectComponentDialogFragment.this.numberValue = min;
        }
        View valueItem = v.findViewById(R.id.valueItem);
        valueItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectFloatDialogFragment dialog = SelectFloatDialogFragment.newInstance(deviceAttribute.getId(), SelectComponentDialogFragment.this.numberValue);
                dialog.setSelectedFloatListener(new SelectFloatDialogFragment.SelectedFloatListener() {
                    @Override
                    public void floatSelected(float newValue) {
                        SelectComponentDialogFragment.this.numberValue = newValue;
                        valueText.setText(deviceAttribute.formatValue(String.valueOf(SelectComponentDialogFragment.this.numberValue)));
                        SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                    }
                });
                dialog.show(SelectComponentDialogFragment.this.getChildFragmentManager(), SelectFloatDialogFragment.class.getSimpleName());
            }
        });
        valueText.setText(deviceAttribute.formatValue(String.valueOf(this.numberValue)));
        label.setText(deviceAttribute.getTitle());
        // Reapplies the stored operator so the checkboxes of a recycled row match the current
        // state.
        setNumberValueOperator(checkboxGreaterThan, checkboxLessThan, checkboxEqual, this.numberValueOperator);
        return v;
    }

    /**
     * Tapping the checkbox selects this row and clears all others, the same rule as tapping the
     * row itself.
     */
    private View renderConditionAttributeSelectionSingle(final ComponentListItem item, View convertView, ViewGroup parent, final int position) {
        View v = this.activity.getReusableView(convertView, R.layout.select_condition_select_item, parent);
        SarahTextView label = v.findViewById(R.id.label);
        label.setText(item.label);
        final ImageButton checkbox = v.findViewById(R.id.checkbox);
        checkbox.setSelected(item.selected);
        checkbox.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                for (int i = 0; i < SelectComponentDialogFragment.this.items.size(); i++) {
                    SelectComponentDialogFragment.this.items.get(i).selected = i == position;
                }
                SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                SelectComponentDialogFragment.this.enableOk(true);
            }
        });
        return v;
    }

    /**
     * The checkbox flips this row's selection and keeps OK enabled while any row is selected.
     */
    private View renderConditionAttributeSelectionMultiple(final ComponentListItem item, View convertView, ViewGroup parent, final int position) {
        View v = this.activity.getReusableView(convertView, R.layout.select_condition_select_item, parent);
        SarahTextView label = v.findViewById(R.id.label);
        label.setText(item.label);
        final ImageButton checkbox = v.findViewById(R.id.checkbox);
        checkbox.setSelected(item.selected);
        checkbox.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.items.get(position).selected = !SelectComponentDialogFragment.this.items.get(position).selected;
                boolean selected = false;
                for (int i = 0; i < SelectComponentDialogFragment.this.items.size(); i++) {
                    if (SelectComponentDialogFragment.this.items.get(i).selected) {
                        selected = true;
                        break;
                    }
                }
                SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                SelectComponentDialogFragment.this.enableOk(selected);
            }
        });
        return v;
    }

    /**
     * A missing stored value falls back to the default; picker changes are copied into
     * conditionValue so a redraw restores them.
     */
    private View renderConditionAttributeDatetime(ComponentListItem item, View convertView, ViewGroup parent, String value, final DeviceAttribute deviceAttribute) {
        if (value == null) {
            value = deviceAttribute.getDefaultValue();
        }
        DateTimePickerObjects objects = inflateDateTimePicker(convertView, parent);
        this.datePicker = objects.datePicker;
        this.timePicker = objects.timePicker;
        setupDateTimePicker(objects.datePicker, objects.timePicker, false, value, new DateTimePickerChangeListener() {
            @Override
            public void dateTimePickerChanged() {
                SelectComponentDialogFragment.this.conditionValue = SelectComponentDialogFragment.this.formatDateFromPicker(SelectComponentDialogFragment.this.datePicker, SelectComponentDialogFragment.this.timePicker, false);
            }
        });
        return objects.view;
    }

    /**
     * Three exclusive choices share setDatetimeOffsetOperator. The time picker stays hidden until
     * the value row is tapped, and never opens while the at-the-time choice is active.
     */
    private View renderConditionAttributeDatetimeOffset(ComponentListItem item, View convertView, ViewGroup parent, String value) {
        View v = this.activity.getReusableView(convertView, R.layout.select_condition_datetime_offset_item, parent);
        View whenItem = v.findViewById(R.id.whenItem);
        final ImageButton checkboxWhen = v.findViewById(R.id.checkboxWhen);
        View afterItem = v.findViewById(R.id.afterItem);
        final ImageButton checkboxAfter = v.findViewById(R.id.checkboxAfter);
        View beforeItem = v.findViewById(R.id.beforeItem);
        final ImageButton checkboxBefore = v.findViewById(R.id.checkboxBefore);
        final SarahTextView valueText = v.findViewById(R.id.valueText);
        View valueItem = v.findViewById(R.id.valueItem);
        final View timePickerContainer = v.findViewById(R.id.timePickerContainer);
        this.timePicker = v.findViewById(R.id.timePicker);
        this.timePicker.setIs24HourView(true);
        whenItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setDatetimeOffsetOperator(checkboxWhen, checkboxAfter, checkboxBefore, 2, valueText);
                timePickerContainer.setVisibility(View.GONE);
            }
        });
        afterItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setDatetimeOffsetOperator(checkboxWhen, checkboxAfter, checkboxBefore, 0, valueText);
            }
        });
        beforeItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setDatetimeOffsetOperator(checkboxWhen, checkboxAfter, checkboxBefore, 1, valueText);
            }
        });
        checkboxWhen.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setDatetimeOffsetOperator(checkboxWhen, checkboxAfter, checkboxBefore, 2, valueText);
                timePickerContainer.setVisibility(View.GONE);
            }
        });
        checkboxAfter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setDatetimeOffsetOperator(checkboxWhen, checkboxAfter, checkboxBefore, 0, valueText);
            }
        });
        checkboxBefore.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setDatetimeOffsetOperator(checkboxWhen, checkboxAfter, checkboxBefore, 1, valueText);
            }
        });
        valueItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (SelectComponentDialogFragment.this.numberValueOperator == 2) {
                    timePickerContainer.setVisibility(View.GONE);
                } else {
                    timePickerContainer.setVisibility(timePickerContainer.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                }
            }
        });
        // The picker starts hidden on every render and is seeded with the stored value; its
        // changes update conditionValue and the shown time.
        timePickerContainer.setVisibility(View.GONE);
        setupDateTimePicker(null, this.timePicker, false, value, new DateTimePickerChangeListener() {
            @Override
            public void dateTimePickerChanged() {
                SelectComponentDialogFragment.this.conditionValue = SelectComponentDialogFragment.this.formatDateFromPicker(null, SelectComponentDialogFragment.this.timePicker, false);
                valueText.setText(SelectComponentDialogFragment.this.conditionValue);
            }
        });
        setDatetimeOffsetOperator(checkboxWhen, checkboxAfter, checkboxBefore, this.numberValueOperator, valueText);
        return v;
    }

    /**
     * Edited bounds take precedence over stored ones. For datetime attributes, two picker views
     * are built on every render and replace any left in the containers of a recycled row.
     */
    private View renderConditionAttributeRange(ComponentListItem item, View convertView, ViewGroup parent, final DeviceAttribute deviceAttribute) {
        // These bounds seed the datetime pickers; number bounds come from the float fields
        // instead.
        String lower = this.conditionLower != null ? this.conditionLower : this.condition != null ? this.condition.getLower() : null;
        String upper = this.conditionUpper != null ? this.conditionUpper : this.condition != null ? this.condition.getUpper() : null;
        View v = this.activity.getReusableView(convertView, R.layout.select_condition_range_item, parent);
        View fromItem = v.findViewById(R.id.fromItem);
        View untilItem = v.findViewById(R.id.untilItem);
        final ViewGroup fromContainer = v.findViewById(R.id.fromContainer);
        final ViewGroup untilContainer = v.findViewById(R.id.untilContainer);
        final SarahTextView fromValue = v.findViewById(R.id.fromValue);
        final SarahTextView untilValue = v.findViewById(R.id.untilValue);
        fromContainer.setVisibility(View.GONE);
        untilContainer.setVisibility(View.GONE);
        if (deviceAttribute.getAttributeBaseType().equals("datetime")) {
            DateTimePickerObjects fromPickerObjects = inflateDateTimePicker(null, parent);
            DateTimePickerObjects untilPickerObjects = inflateDateTimePicker(null, parent);
            this.datePicker = fromPickerObjects.datePicker;
            this.timePicker = fromPickerObjects.timePicker;
            this.untilDatePicker = untilPickerObjects.datePicker;
            this.untilTimePicker = untilPickerObjects.timePicker;
            setupDateTimePicker(this.datePicker, this.timePicker, false, lower, new DateTimePickerChangeListener() {
                @Override
                public void dateTimePickerChanged() {
                    SelectComponentDialogFragment.this.conditionLower = SelectComponentDialogFragment.this.formatDateFromPicker(SelectComponentDialogFragment.this.datePicker, SelectComponentDialogFragment.this.timePicker, false);
                    fromValue.setText(SelectComponentDialogFragment.this.conditionLower);
                }
            });
            setupDateTimePicker(this.untilDatePicker, this.untilTimePicker, false, upper, new DateTimePickerChangeListener() {
                public void dateTimePickerChanged() {
                    SelectComponentDialogFragment.this.conditionUpper = SelectComponentDialogFragment.this.formatDateFromPicker(SelectComponentDialogFragment.this.untilDatePicker, SelectComponentDialogFragment.this.untilTimePicker, false);
                    untilValue.setText(SelectComponentDialogFragment.this.conditionUpper);
                }
            });
            // Containers are emptied before adding, so a recycled row never holds two pickers.
            fromContainer.removeAllViews();
            untilContainer.removeAllViews();
            fromContainer.addView(fromPickerObjects.view);
            untilContainer.addView(untilPickerObjects.view);
        }
        // From toggles its picker and closes the other; for numbers it opens a float picker for
        // the lower bound. OK is re-evaluated from the shown texts, where "-" marks an unset
        // bound; the float listener's redraw re-evaluates it again from the fields.
        fromItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (deviceAttribute.getAttributeBaseType().equals("datetime")) {
                    fromContainer.setVisibility(fromContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    untilContainer.setVisibility(View.GONE);
                    fromValue.setText(SelectComponentDialogFragment.this.formatDateFromPicker(SelectComponentDialogFragment.this.datePicker, SelectComponentDialogFragment.this.timePicker, false));
                } else if (deviceAttribute.getAttributeBaseType().equals("number")) {
                    SelectFloatDialogFragment dialog = SelectFloatDialogFragment.newInstance(deviceAttribute.getId(), SelectComponentDialogFragment.this.numberValue);
                    dialog.setSelectedFloatListener(new SelectFloatDialogFragment.SelectedFloatListener() {
                        @Override
                        public void floatSelected(float newValue) {
                            SelectComponentDialogFragment.this.numberValue = newValue;
                            fromValue.setText(deviceAttribute.formatValue(String.valueOf(SelectComponentDialogFragment.this.numberValue)));
                            SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                        }
                    });
                    dialog.show(SelectComponentDialogFragment.this.getChildFragmentManager(), SelectFloatDialogFragment.class.getSimpleName());
                }
                SelectComponentDialogFragment.this.enableOk((fromValue.getText().equals("-") || untilValue.getText().equals("-")) ? false : true);
            }
        });
        untilItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (deviceAttribute.getAttributeBaseType().equals("datetime")) {
                    fromContainer.setVisibility(View.GONE);
                    untilContainer.setVisibility(untilContainer.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                    untilValue.setText(SelectComponentDialogFragment.this.formatDateFromPicker(SelectComponentDialogFragment.this.untilDatePicker, SelectComponentDialogFragment.this.untilTimePicker, false));
                } else if (deviceAttribute.getAttributeBaseType().equals("number")) {
                    SelectFloatDialogFragment dialog = SelectFloatDialogFragment.newInstance(deviceAttribute.getId(), SelectComponentDialogFragment.this.upperNumberValue);
                    dialog.setSelectedFloatListener(new SelectFloatDialogFragment.SelectedFloatListener() {
                        @Override
                        public void floatSelected(float newValue) {
                            SelectComponentDialogFragment.this.upperNumberValue = newValue;
                            untilValue.setText(deviceAttribute.formatValue(String.valueOf(SelectComponentDialogFragment.this.upperNumberValue)));
                            SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                        }
                    });
                    dialog.show(SelectComponentDialogFragment.this.getChildFragmentManager(), SelectFloatDialogFragment.class.getSimpleName());
                }
                SelectComponentDialogFragment.this.enableOk((fromValue.getText().equals("-") || untilValue.getText().equals("-")) ? false : true);
            }
        });
        // Number bounds show "-" while they hold the unset marker, and OK needs both set.
        if (deviceAttribute.getAttributeBaseType().equals("number")) {
            if (this.numberValue != Float.MIN_VALUE) {
                fromValue.setText(deviceAttribute.formatValue(String.valueOf(this.numberValue)));
            } else {
                fromValue.setText("-");
            }
            if (this.upperNumberValue != Float.MIN_VALUE) {
                untilValue.setText(deviceAttribute.formatValue(String.valueOf(this.upperNumberValue)));
            } else {
                untilValue.setText("-");
            }
            enableOk((this.numberValue == Float.MIN_VALUE || this.upperNumberValue == Float.MIN_VALUE) ? false : true);
        } else {
            // A stored datetime bound is shown as the picker formats it, so the text matches what
            // OK will save; an unset bound stays "-".
            if (deviceAttribute.getAttributeBaseType().equals("datetime")) {
                if (lower != null) {
                    lower = formatDateFromPicker(this.datePicker, this.timePicker, false);
                }
                if (upper != null) {
                    upper = formatDateFromPicker(this.untilDatePicker, this.untilTimePicker, false);
                }
            }
            fromValue.setText(lower != null ? lower : "-");
            untilValue.setText(upper != null ? upper : "-");
            enableOk((lower == null || upper == null) ? false : true);
        }
        return v;
    }

    /**
     * Two exclusive outcome rows; the labels read finished or failed on the run screen and active
     * or inactive otherwise.
     */
    private View renderConditionAction(ComponentListItem item, View convertView, ViewGroup parent) {
        View v = this.activity.getReusableView(convertView, R.layout.select_condition_action_item, parent);
        View finishedSuccessfullyItem = v.findViewById(R.id.finishedSuccessfullyItem);
        final ImageButton checkboxFinishedSuccessfully = v.findViewById(R.id.checkboxFinishedSuccessfully);
        SarahTextView labelFinishedSuccessfully = v.findViewById(R.id.labelFinishedSuccessfully);
        View executionFailedItem = v.findViewById(R.id.executionFailedItem);
        final ImageButton checkboxExecutionFailed = v.findViewById(R.id.checkboxExecutionFailed);
        SarahTextView labelExecutionFailed = v.findViewById(R.id.labelExecutionFailed);
        labelFinishedSuccessfully.setText(this.screen.equals("condition_action_run") ? R.string.ACTION_FINISHED_SUCCESSFULLY : R.string.ACTION_AUTOMATION_IS_ACTIVE);
        labelExecutionFailed.setText(this.screen.equals("condition_action_run") ? R.string.ACTION_EXECUTION_FAILED : R.string.ACTION_AUTOMATION_IS_INACTIVE);
        finishedSuccessfullyItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setActionFinish(checkboxFinishedSuccessfully, checkboxExecutionFailed, true);
            }
        });
        checkboxFinishedSuccessfully.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setActionFinish(checkboxFinishedSuccessfully, checkboxExecutionFailed, true);
            }
        });
        executionFailedItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setActionFinish(checkboxFinishedSuccessfully, checkboxExecutionFailed, false);
            }
        });
        checkboxExecutionFailed.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setActionFinish(checkboxFinishedSuccessfully, checkboxExecutionFailed, false);
            }
        });
        // A choice already made is reapplied on each render; otherwise the checkboxes keep their
        // current state.
        if (this.finishedSuccessfully != null) {
            setActionFinish(checkboxFinishedSuccessfully, checkboxExecutionFailed, this.finishedSuccessfully.booleanValue());
        }
        return v;
    }

    /**
     * A single checkbox toggles whether the action is started; editing preloads the stored choice.
     */
    private View renderCommandActionRun(ComponentListItem item, View convertView, ViewGroup parent) {
        View v = this.activity.getReusableView(convertView, R.layout.select_command_action_run_item, parent);
        View startMoodItem = v.findViewById(R.id.startMoodItem);
        final ImageButton checkboxStartMood = v.findViewById(R.id.checkboxStartMood);
        startMoodItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                SelectComponentDialogFragment.this.setActionStartMood(checkboxStartMood, !SelectComponentDialogFragment.this.activate);
            }
        });
        checkboxStartMood.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                SelectComponentDialogFragment.this.setActionStartMood(checkboxStartMood, !SelectComponentDialogFragment.this.activate);
            }
        });
        if (this.editCommandMode) {
            setActionStartMood(checkboxStartMood, this.activate);
        }
        return v;
    }

    /**
     * Two exclusive rows choose enable or disable for the action; editing preloads the stored
     * choice.
     */
    private View renderCommandActionEnable(ComponentListItem item, View convertView, ViewGroup parent) {
        View v = this.activity.getReusableView(convertView, R.layout.select_command_action_enable_item, parent);
        View activateItem = v.findViewById(R.id.activateItem);
        final ImageButton checkboxActivate = v.findViewById(R.id.checkboxActivate);
        View deactivateItem = v.findViewById(R.id.deactivateItem);
        final ImageButton checkboxDeactivate = v.findViewById(R.id.checkboxDeactivate);
        activateItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                SelectComponentDialogFragment.this.setActionEnable(checkboxActivate, checkboxDeactivate, true);
            }
        });
        checkboxActivate.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                SelectComponentDialogFragment.this.setActionEnable(checkboxActivate, checkboxDeactivate, true);
            }
        });
        deactivateItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                SelectComponentDialogFragment.this.setActionEnable(checkboxActivate, checkboxDeactivate, false);
            }
        });
        checkboxDeactivate.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                SelectComponentDialogFragment.this.setActionEnable(checkboxActivate, checkboxDeactivate, false);
            }
        });
        if (this.editCommandMode) {
            setActionEnable(checkboxActivate, checkboxDeactivate, this.activate);
        }
        return v;
    }

    /**
     * Minute and second pickers 0..59 over the command's delay. The shown minutes are capped at
     * 59, so 3725 seconds shows 59 minutes and 5 seconds; any change writes minutes*60+seconds
     * back, e.g. 2 and 30 give 150.
     */
    private View renderCommandDelay(ComponentListItem item, View convertView, ViewGroup parent) {
        View v = this.activity.getReusableView(convertView, R.layout.select_delay_item, parent);
        final NumberPicker delayMinutes = v.findViewById(R.id.delayMinutes);
        delayMinutes.setMaxValue(59);
        final NumberPicker delaySeconds = v.findViewById(R.id.delaySeconds);
        delaySeconds.setMaxValue(59);
        int seconds = (int) this.command.getDelaySeconds();
        int minutes = seconds / 60;
        if (minutes > 59) {
            minutes = 59;
        }
        seconds %= 60;
        delayMinutes.setValue(minutes);
        delaySeconds.setValue(seconds);
        final SarahTextView val = v.findViewById(R.id.value);
        NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                SelectComponentDialogFragment.this.command.setDelaySeconds(delaySeconds.getValue() + (delayMinutes.getValue() * 60));
                SelectComponentDialogFragment.this.updateDelayLabel(val);
                SelectComponentDialogFragment.this.enableOk(true);
            }
        };
        delayMinutes.setOnValueChangedListener(valueChangeListener);
        delaySeconds.setOnValueChangedListener(valueChangeListener);
        updateDelayLabel(val);
        return v;
    }

    /**
     * OK needs both the checkbox and non-empty text. Every edit is copied into the command at
     * once, and the field takes focus on each render.
     */
    private View renderCommandUrl(final ComponentListItem item, View convertView, ViewGroup parent) {
        View v = this.activity.getReusableView(convertView, R.layout.select_url_item, parent);
        final ImageButton checkbox = v.findViewById(R.id.checkbox);
        final SarahEditText edit = v.findViewById(R.id.edit);
        checkbox.setSelected(item.selected);
        checkbox.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                item.selected = !item.selected;
                checkbox.setSelected(item.selected);
                SelectComponentDialogFragment.this.enableOk(item.selected && edit.getText().length() > 0);
            }
        });
        edit.setText(this.command.getUrl());
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SelectComponentDialogFragment.this.command.setUrl(s.toString());
                SelectComponentDialogFragment.this.enableOk(item.selected && s.length() > 0);
            }
        });
        edit.requestFocus();
        return v;
    }

    /**
     * Command row for one device attribute, laid out by base type. Each control writes into the
     * command, and updateDevice then enables OK while any part of any row is selected. With no
     * device on the stack convertView is returned as passed.
     */
    private View renderCommandDeviceAttribute(final ComponentListItem item, View convertView, ViewGroup parent) {
        String title = null;
        String value = null;
        final Device device = deviceFromStack();
        if (device != null) {
            switch (item.deviceAttribute.getAttributeBaseType()) {
                // Binary: the checkbox toggles between setting the device's current state and
                // leaving it unchanged; the on and off rows set an explicit value. Ticks show only
                // for a selected row, on or off by the command's value.
                case "binary":
                    convertView = this.activity.getReusableView(convertView, R.layout.command_list_item_binary, parent);
                    final ImageButton checkbox = convertView.findViewById(R.id.checkbox);
                    checkbox.setSelected(item.selected);
                    checkbox.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            item.selected = !item.selected;
                            if (item.selected) {
                                SelectComponentDialogFragment.this.command.addBoolValue(item.attribute.getId(), device.getBoolValue(item.attribute.getId()));
                            } else {
                                SelectComponentDialogFragment.this.command.removeValue(item.attribute.getId());
                            }
                            SelectComponentDialogFragment.this.updateDevice();
                        }
                    });
                    SarahTextView itemTitle = convertView.findViewById(R.id.itemTitle);
                    itemTitle.setText(item.deviceAttribute.getTitle());
                    convertView.findViewById(R.id.itemOn).setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            item.selected = true;
                            SelectComponentDialogFragment.this.command.addBoolValue(item.attribute.getId(), true);
                            SelectComponentDialogFragment.this.updateDevice();
                        }
                    });
                    convertView.findViewById(R.id.itemOff).setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            item.selected = true;
                            SelectComponentDialogFragment.this.command.addBoolValue(item.attribute.getId(), false);
                            SelectComponentDialogFragment.this.updateDevice();
                        }
                    });
                    String labelOn = "ON";
                    String labelOff = "OFF";
                    List<ValueLabel> valueLabels = item.deviceAttribute.getValueLabels();
                    if (valueLabels != null && valueLabels.size() >= 2) {
                        // The second value label names on and the first off, both capitalized.
                        labelOn = Utils.capitalize(valueLabels.get(1).getLabel());
                        labelOff = Utils.capitalize(valueLabels.get(0).getLabel());
                    }
                    SarahTextView textView = convertView.findViewById(R.id.labelOn);
                    textView.setText(labelOn);
                    textView = convertView.findViewById(R.id.labelOff);
                    textView.setText(labelOff);
                    boolean binaryValue = this.command.getBoolValue(item.attribute.getId());
                    convertView.findViewById(R.id.tickOn).setVisibility((!binaryValue || !item.selected) ? View.GONE : View.VISIBLE);
                    convertView.findViewById(R.id.tickOff).setVisibility((binaryValue || !item.selected) ? View.GONE : View.VISIBLE);
                    convertView.findViewById(R.id.statusUnchanged).setVisibility(item.selected ? View.GONE : View.VISIBLE);
                    break;
                // Color: hsv holds the command's optional hue, saturation and brightness, with
                // null for parts left unset; deviceHsv holds the device's current values, copied
                // in when a part is switched on.
                case "color_hsv":
                    convertView = this.activity.getReusableView(convertView, R.layout.command_list_item_color_hsv, parent);
                    final int[] deviceHsv = device.getHSVValue(item.attribute.getId());
                    final Integer[] hsv = this.command.getOptionalHSVValue(item.attribute.getId());
                    final ImageButton checkboxHue = convertView.findViewById(R.id.checkboxHue);
                    checkboxHue.setSelected(item.selected);
                    checkboxHue
                            .setOnClickListener(new OnSingleClickListener() {
                                @Override
                                public void onSingleClick(View v) {
                                    // Switching a part on copies the device's value; switching it
                                    // off nulls that part while another part stays set, or removes
                                    // the whole value when none remains. The saturation and
                                    // brightness checkboxes below follow the same rule.
                                    item.selected = !item.selected;
                                    if (item.selected) {
                                        hsv[0] = deviceHsv[0];
                                        SelectComponentDialogFragment.this.command.addOptionalHSVValue(item.attribute.getId(), hsv);
                                    } else if (item.selectedSaturation || item.selectedBrightness) {
                                        hsv[0] = null;
                                        SelectComponentDialogFragment.this.command.addOptionalHSVValue(item.attribute.getId(), hsv);
                                    } else {
                                        SelectComponentDialogFragment.this.command.removeValue(item.attribute.getId());
                                    }
                                    SelectComponentDialogFragment.this.updateDevice();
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
                                SelectComponentDialogFragment.this.command.addOptionalHSVValue(item.attribute.getId(), hsv);
                            } else if (item.selected || item.selectedBrightness) {
                                hsv[1] = null;
                                SelectComponentDialogFragment.this.command.addOptionalHSVValue(item.attribute.getId(), hsv);
                            } else {
                                SelectComponentDialogFragment.this.command.removeValue(item.attribute.getId());
                            }
                            SelectComponentDialogFragment.this.updateDevice();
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
                                SelectComponentDialogFragment.this.command.addOptionalHSVValue(item.attribute.getId(), hsv);
                            } else if (item.selected || item.selectedSaturation) {
                                hsv[2] = null;
                                SelectComponentDialogFragment.this.command.addOptionalHSVValue(item.attribute.getId(), hsv);
                            } else {
                                SelectComponentDialogFragment.this.command.removeValue(item.attribute.getId());
                            }
                            SelectComponentDialogFragment.this.updateDevice();
                        }
                    });
                    convertView.findViewById(R.id.statusUnchangedHue).setVisibility(item.selected ? View.GONE : View.VISIBLE);
                    convertView.findViewById(R.id.statusUnchangedSaturation).setVisibility(item.selectedSaturation ? View.GONE : View.VISIBLE);
                    convertView.findViewById(R.id.statusUnchangedBrightness).setVisibility(item.selectedBrightness ? View.GONE : View.VISIBLE);
                    final View gradientSaturation = convertView.findViewById(R.id.gradientSaturation);
                    final SeekBar seekBarHUE = convertView.findViewById(R.id.seekBarHue);
                    final SeekBar seekBarSat = convertView.findViewById(R.id.seekBarSaturation);
                    // Hue runs 0..360, saturation and brightness 0..100; the color preview follows
                    // this row.
                    seekBarHUE.setMax(360);
                    this.gcv.setViewToFollow(convertView);
                    seekBarHUE.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            SelectComponentDialogFragment.this.changeGCVColor(seekBarHUE, seekBarSat);
                            // The saturation track becomes a gradient from white to the pure hue
                            // at the current progress, e.g. progress 120 gives white to green.
                            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                    new int[]{-1, Color.HSVToColor(new float[]{
                                            (float) progress, 1,
                                            1
                                    })});
                            gradientSaturation.setBackground(gd);
                        }

                        // Touching a slider marks its part selected; releasing writes the progress
                        // into hsv and the command, the same for all three sliders.
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            SelectComponentDialogFragment.this.gcv.show();
                            checkboxHue.setSelected(true);
                            item.selected = true;
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Releasing hue or saturation lets the preview grow; the brightness
                            // slider does not touch the preview.
                            SelectComponentDialogFragment.this.gcv.startGrowing();
                            hsv[0] = seekBar.getProgress();
                            SelectComponentDialogFragment.this.command.addOptionalHSVValue(item.attribute.getId(), hsv);
                        }
                    });
                    seekBarSat.setMax(100);
                    final SarahTextView seekBarValueSaturation = convertView.findViewById(R.id.valueSaturation);
                    seekBarSat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            SelectComponentDialogFragment.this.changeGCVColor(seekBarHUE, seekBarSat);
                            seekBarValueSaturation.setText(item.selectedSaturation ? String.format("%d%%", new Object[]{
                                    Integer.valueOf(progress)
                            }) : "-");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            SelectComponentDialogFragment.this.gcv.show();
                            checkboxSaturation.setSelected(true);
                            item.selectedSaturation = true;
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            SelectComponentDialogFragment.this.gcv.startGrowing();
                            hsv[1] = seekBar.getProgress();
                            SelectComponentDialogFragment.this.command.addOptionalHSVValue(item.attribute.getId(), hsv);
                        }
                    });
                    final SeekBar seekBarBrightness = convertView.findViewById(R.id.seekBar);
                    seekBarBrightness.setMax(100);
                    final SarahTextView seekBarValueBrightness = convertView.findViewById(R.id.valueBrightness);
                    seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            seekBarValueBrightness.setText(item.selectedBrightness ? String.format("%d%%", new Object[]{
                                    Integer.valueOf(progress)
                            }) : "-");
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                            checkboxBrightness.setSelected(true);
                            item.selectedBrightness = true;
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                            hsv[2] = seekBar.getProgress();
                            SelectComponentDialogFragment.this.command.addOptionalHSVValue(item.attribute.getId(), hsv);
                        }
                    });
                    // Sliders start from the command's part when set, else from the device's
                    // current value; unselected saturation and brightness show "-".
                    seekBarHUE.setProgress(hsv[0] != null ? hsv[0].intValue() : deviceHsv[0]);
                    seekBarSat.setProgress(hsv[1] != null ? hsv[1].intValue() : deviceHsv[1]);
                    seekBarBrightness.setProgress(hsv[2] != null ? hsv[2].intValue() : deviceHsv[2]);
                    seekBarValueSaturation.setText(item.selectedSaturation ? String.format("%d%%", new Object[]{
                            Integer.valueOf(seekBarSat.getProgress())
                    }) : "-");
                    seekBarValueBrightness.setText(item.selectedBrightness ? String.format("%d%%", new Object[]{
                            Integer.valueOf(seekBarBrightness.getProgress())
                    }) : "-");
                    this.gcv.setEnabled(true);
                    break;
                case "datetime":
                case "select":
                case "string":
                    // Datetime, select and string attributes share one row showing the command's
                    // formatted value or "-"; tapping the row opens a picker by base type, and the
                    // checkbox toggles between the device's current value and unchanged.
                    convertView = this.activity.getReusableView(convertView, R.layout.command_list_item_select, parent);
                    value = this.command.getValue(item.attribute.getId());
                    if (value == null) {
                        value = "-";
                    } else {
                        value = item.deviceAttribute.formatValue(value);
                    }
                    title = item.deviceAttribute.getTitle();
                    final ImageButton selectCheckbox = convertView.findViewById(R.id.checkbox);
                    selectCheckbox.setSelected(item.selected);
                    selectCheckbox.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            item.selected = !item.selected;
                            if (item.selected) {
                                SelectComponentDialogFragment.this.command.addValue(item.attribute.getId(), device.getValue(item.attribute.getId()));
                            } else {
                                SelectComponentDialogFragment.this.command.removeValue(item.attribute.getId());
                            }
                            SelectComponentDialogFragment.this.updateDevice();
                        }
                    });
                    convertView.findViewById(R.id.itemContainer).setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            int i = 0;
                            // Taps are ignored for readonly attributes or without a command.
                            if (SelectComponentDialogFragment.this.command != null
                                    && !item.attribute.isReadonly()) {
                                switch (item.deviceAttribute.getAttributeBaseType()) {
                                    case "select":
                                        SelectValueDialogFragment dialog = SelectValueDialogFragment.newInstance(item.deviceAttribute.getId(), SelectComponentDialogFragment.this.command
                                                .getIntValue(item.deviceAttribute.getId()));
                                        dialog.setSelectedValueListener(new SelectValueDialogFragment.SelectedValueListener() {
                                            public void valueSelected(int value) {
                                                String sValue = String.valueOf(value);
                                                SelectComponentDialogFragment.this.command.addValue(item.deviceAttribute.getId(), sValue);
                                                item.selected = true;
                                                SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                                            }
                                        });
                                        dialog.show(SelectComponentDialogFragment.this.getChildFragmentManager(), SelectValueDialogFragment.class.getSimpleName());
                                        break;
                                    case "datetime":
                                        Date date;
                                        String displayPattern = item.deviceAttribute.getDisplayPattern();
                                        // Display pattern H:i opens a time dialog, d.m a date
                                        // dialog, and any other pattern does nothing.
                                        switch (displayPattern) {
                                            case "H:i":
                                                i = 1;
                                                break;
                                            case "d.m":
                                                break;
                                            default:
                                                i = -1;
                                                break;
                                        }
                                        switch (i) {
                                            case 0:
                                                date = null;
                                                // A stored day.month value gets the current year
                                                // appended and is parsed as a full date; on failure
                                                // the command's date value and then the current time
                                                // are tried.
                                                SimpleDateFormat sdf = Utils.getSarahDateFormat("dd.MM.yyyy");
                                                SimpleDateFormat ydf = Utils.getSarahDateFormat(".yyyy");
                                                try {
                                                    date = sdf.parse(SelectComponentDialogFragment.this.command.getValue(item.deviceAttribute.getId())
                                                            + ydf.format(new Date()));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                if (date == null) {
                                                    date = SelectComponentDialogFragment.this.command.getDateValue(item.deviceAttribute
                                                            .getId());
                                                }
                                                if (date == null) {
                                                    date = new Date();
                                                }
                                                SelectDateDialogFragment dateDialog = SelectDateDialogFragment.newInstance(item.deviceAttribute.getId(), date.getTime());
                                                dateDialog.setSelectedDateListener(new SelectDateDialogFragment.SelectedDateListener() {
                                                    public void dateSelected(int year, int month, int dayOfMonth) {
                                                        // The chosen day and month are stored zero-padded
                                                        // with a dot: day 5 and month 3 give "05.03".
                                                        String sValue = String.format("%02d.%02d", new Object[]{
                                                                Integer.valueOf(dayOfMonth), Integer.valueOf(month)
                                                        });
                                                        SelectComponentDialogFragment.this.command.addValue(item.deviceAttribute.getId(), sValue);
                                                        item.selected = true;
                                                        SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                                                    }
                                                });
                                                dateDialog.show(SelectComponentDialogFragment.this.getChildFragmentManager(), SelectDateDialogFragment.class.getSimpleName());
                                                break;
                                            case 1:
                                                date = null;
                                                SimpleDateFormat timeFormat = Utils.getSarahDateFormat("HH:mm");
                                                try {
                                                    // A stored HH:mm value is parsed; a missing or bad
                                                    // one falls back to the command's date value and
                                                    // then the current time.
                                                    String sDate = SelectComponentDialogFragment.this.command.getValue(item.deviceAttribute.getId());
                                                    if (sDate != null) {
                                                        date = timeFormat.parse(sDate);
                                                    }
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                if (date == null) {
                                                    date = SelectComponentDialogFragment.this.command.getDateValue(item.deviceAttribute.getId());
                                                }
                                                if (date == null) {
                                                    date = new Date();
                                                }
                                                SelectTimeDialogFragment timeDialog = SelectTimeDialogFragment.newInstance(item.deviceAttribute.getId(), date.getTime());
                                                timeDialog.setSelectedTimeListener(new SelectTimeDialogFragment.SelectedTimeListener() {
                                                    public void timeSelected(int hour, int minute) {
                                                        // The chosen time is stored zero-padded: 7 and 5
                                                        // give "07:05".
                                                        String sValue = String.format("%02d:%02d", new Object[]{
                                                                Integer.valueOf(hour), Integer.valueOf(minute)
                                                        });
                                                        SelectComponentDialogFragment.this.command.addValue(item.deviceAttribute.getId(), sValue);
                                                        item.selected = true;
                                                        SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                                                    }
                                                });
                                                timeDialog.show(SelectComponentDialogFragment.this.getChildFragmentManager(), SelectDateDialogFragment.class.getSimpleName());
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case "string":
                                        SelectStringDialogFragment stringDialog = SelectStringDialogFragment.newInstance(item.deviceAttribute.getId(), SelectComponentDialogFragment.this.command
                                                .getValue(item.deviceAttribute.getId()));
                                        stringDialog.setSelectedStringListener(new SelectStringDialogFragment.SelectedStringListener() {
                                            public void stringSelected(String string) {
                                                SelectComponentDialogFragment.this.command.addValue(item.deviceAttribute.getId(), string);
                                                item.selected = true;
                                                SelectComponentDialogFragment.this.adapter.notifyDataSetChanged();
                                            }
                                        });
                                        stringDialog.show(SelectComponentDialogFragment.this.getChildFragmentManager(), SelectStringDialogFragment.class.getSimpleName());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                    convertView.findViewById(R.id.statusUnchanged).setVisibility(item.selected ? View.GONE : View.VISIBLE);
                    break;
                // Number: a slider with one notch per step, where a zero step counts as 1. For min
                // 10, max 30 and step 0.5 the slider runs 0..40; a value of 12.5 sets progress 5,
                // and progress 7 maps back to 7*0.5+10 = 13.5.
                case "number":
                    convertView = this.activity.getReusableView(convertView, R.layout.command_list_item_number, parent);
                    final ImageButton numberCheckbox = convertView.findViewById(R.id.checkbox);
                    numberCheckbox.setSelected(item.selected);
                    final float min = (float) item.deviceAttribute.getMinValue();
                    float max = (float) item.deviceAttribute.getMaxValue();
                    float step = (float) item.deviceAttribute.getStepSize();
                    if (step == 0.0f) {
                        step = 1.0f;
                    }
                    final float effectiveStep = step;
                    // The checkbox toggles between the device's current float and unchanged.
                    numberCheckbox.setOnClickListener(new OnSingleClickListener() {
                        public void onSingleClick(View v) {
                            item.selected = !item.selected;
                            if (item.selected) {
                                SelectComponentDialogFragment.this.command.addFloatValue(item.attribute.getId(), device.getFloatValue(item.attribute.getId()));
                            } else {
                                SelectComponentDialogFragment.this.command.removeValue(item.attribute.getId());
                            }
                            SelectComponentDialogFragment.this.updateDevice();
                        }
                    });
                    title = item.deviceAttribute.getTitle();
                    final SarahTextView statusUnchanged = convertView.findViewById(R.id.statusUnchanged);
                    statusUnchanged.setVisibility(item.selected ? View.GONE : View.VISIBLE);
                    final SarahTextView seekBarValue = convertView.findViewById(R.id.value);
                    seekBarValue.setText(item.selected ? item.deviceAttribute.formatValue(SelectComponentDialogFragment.this.command.getValue(item.attribute.getId())) : "-");
                    int range = (int) ((max - min) / step);
                    SeekBar seekBar = convertView.findViewById(R.id.seekBar);
                    seekBar.setMax(range);
                    float fVal = SelectComponentDialogFragment.this.command.getValue(item.attribute.getId()) != null ? SelectComponentDialogFragment.this.command.getFloatValue(item.attribute.getId()) : device
                            .getFloatValue(item.attribute.getId());
                    seekBar.setProgress((int) ((fVal - min) / step));
                    // Dragging shows the mapped value live and marks the row selected; the command
                    // is updated only on release.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            seekBarValue.setText(item.deviceAttribute.formatValue(String.valueOf((((float) progress) * effectiveStep) + min)));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                            item.selected = true;
                            numberCheckbox.setSelected(true);
                            statusUnchanged.setVisibility(View.GONE);
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                            int progress = seekBar.getProgress();
                            float value = (((float) progress) * effectiveStep) + min;
                            seekBarValue.setText(item.deviceAttribute.formatValue(String.valueOf(value)));
                            SelectComponentDialogFragment.this.command.addFloatValue(item.attribute.getId(), value);
                        }
                    });
                    break;
                default:
                    break;
            }
            // Label and value texts gathered by the branches above are applied last; branches that
            // set their own texts leave these null.
            if (title != null) {
                SarahTextView labelTextView = convertView.findViewById(R.id.label);
                labelTextView.setText(title);
            }
            if (value != null) {
                SarahTextView valueTextView = convertView.findViewById(R.id.value);
                valueTextView.setText(value);
            }
        }
        return convertView;
    }

    /**
     * Colors the preview and the slider thumbs: colorA is the pure hue at full saturation and
     * brightness, and colorB is that color adjusted by the saturation ratio.
     */
    private void changeGCVColor(SeekBar seekBarHUE, SeekBar seekBarSat) {
        int colorA = Color.HSVToColor(new float[]{
                (float) seekBarHUE.getProgress(), 1, 1
        });
        // Saturation progress 0..100 is divided by 100, so the ratio reaches 1 at full scale.
        float ratio = ((float) seekBarSat.getProgress()) / 100.0f;
        int colorB = Utils.getSaturatedColor(colorA, ratio);
        this.gcv.setColor(colorB);
        // Thumbs are tinted additively, the hue thumb with the pure hue and the saturation thumb
        // with the adjusted color.
        seekBarHUE.getThumb().setColorFilter(colorA, PorterDuff.Mode.ADD);
        seekBarSat.getThumb().setColorFilter(colorB, PorterDuff.Mode.ADD);
    }

    /**
     * OK is enabled when any row has its main flag, saturation or brightness selected; the list is
     * redrawn so checkboxes and labels follow.
     */
    private void updateDevice() {
        boolean selected = false;
        for (ComponentListItem item : this.items) {
            if (item.selected || item.selectedBrightness || item.selectedSaturation) {
                selected = true;
                break;
            }
        }
        this.adapter.notifyDataSetChanged();
        enableOk(selected);
    }

    /**
     * Stores enable or disable as the action type; either choice enables OK.
     */
    private void setActionEnable(ImageButton checkboxActivate, ImageButton checkboxDeactivate, boolean activate) {
        this.activate = activate;
        this.command.setActionType(activate ? "enable" : "disable");
        checkboxActivate.setSelected(activate);
        checkboxDeactivate.setSelected(!activate);
        enableOk(true);
    }

    /**
     * Checking stores start as the action type; unchecking clears it to null and disables OK.
     */
    private void setActionStartMood(ImageButton checkboxStartMood, boolean activate) {
        this.activate = activate;
        this.command.setActionType(activate ? "start" : null);
        checkboxStartMood.setSelected(activate);
        enableOk(activate);
    }

    /**
     * Same split and 59-minute cap as renderCommandDelay: 150 seconds reads 2 min. 30 sec.
     */
    private void updateDelayLabel(SarahTextView label) {
        int seconds = (int) this.command.getDelaySeconds();
        int minutes = seconds / 60;
        if (minutes > 59) {
            minutes = 59;
        }
        label.setText(String.format("%d min. %d sec.", new Object[]{
                Integer.valueOf(minutes), Integer.valueOf(seconds % 60)
        }));
    }

    /**
     * Formats the pickers by the stack attribute's display pattern: H:i gives HH:mm, d the
     * two-digit day, d.m and d:m day and month joined by . or :, anything else a full timestamp in
     * the app time zone. The date picker may be null for H:i, and the time picker for the
     * date-only patterns. With utc set, the time is re-expressed in UTC first.
     */
    private String formatDateFromPicker(DatePicker datePicker, TimePicker timePicker, boolean utc) {
        DeviceAttribute deviceAttribute = deviceAttributeFromStack();
        String value;
        if (deviceAttribute.getDisplayPattern().equals("H:i")) {
            Calendar calendar = Calendar.getInstance(Utils.getSarahTimeZone());
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());
            if (utc) {
                Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utcCalendar.setTime(calendar.getTime());
                calendar = utcCalendar;
            }
            value = String.format("%02d:%02d", new Object[]{
                    Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), Integer.valueOf(calendar.get(Calendar.MINUTE))
            });
        } else if (deviceAttribute.getDisplayPattern().equals("d")) {
            value = String.format("%02d", new Object[]{
                    Integer.valueOf(datePicker.getDayOfMonth())
            });
        } else if (deviceAttribute.getDisplayPattern().equals("d.m")) {
            // DatePicker months start at 0, hence +1: day 5 of picker month 2 gives "05.03".
            value = String.format("%02d.%02d", new Object[]{
                    Integer.valueOf(datePicker.getDayOfMonth()), Integer.valueOf(datePicker.getMonth() + 1)
            });
        } else if (deviceAttribute.getDisplayPattern().equals("d:m")) {
            value = String.format("%02d:%02d", new Object[]{
                    Integer.valueOf(datePicker.getDayOfMonth()), Integer.valueOf(datePicker.getMonth() + 1)
            });
        } else {
            // Seconds and milliseconds are zeroed, so only the picked minute counts.
            SimpleDateFormat sdf = Utils.getSarahDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            Calendar calendar = Calendar.getInstance(Utils.getSarahTimeZone());
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.YEAR, datePicker.getYear());
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            if (utc) {
                Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utcCalendar.setTime(calendar.getTime());
                calendar = utcCalendar;
            }
            value = sdf.format(calendar.getTime());
        }
        return value;
    }

    /**
     * Picks the row layout by display pattern: time only for H:i, a date picker with the year
     * hidden for d.m and d:m and the month hidden too for d, and date plus time otherwise. Time
     * pickers use 24-hour mode.
     */
    private DateTimePickerObjects inflateDateTimePicker(final View convertView, final ViewGroup parent) {
        View v;
        final DeviceAttribute deviceAttribute = deviceAttributeFromStack();
        DateTimePickerObjects results = new DateTimePickerObjects();
        if (deviceAttribute.getDisplayPattern().equals("H:i")) {
            v = this.activity.getReusableView(convertView, R.layout.select_condition_time_item, parent);
            results.timePicker = v.findViewById(R.id.timePicker);
            results.timePicker.setIs24HourView(Boolean.valueOf(true));
        } else if (deviceAttribute.getDisplayPattern().equals("d")) {
            v = this.activity.getReusableView(convertView, R.layout.select_condition_date_item, parent);
            results.datePicker = v.findViewById(R.id.datePicker);
            Utils.hideYearSpinner(results.datePicker);
            Utils.hideMonthSpinner(results.datePicker);
        } else if (deviceAttribute.getDisplayPattern().equals("d.m") || deviceAttribute.getDisplayPattern().equals("d:m")) {
            v = this.activity.getReusableView(convertView, R.layout.select_condition_date_item, parent);
            results.datePicker = v.findViewById(R.id.datePicker);
            Utils.hideYearSpinner(results.datePicker);
        } else {
            v = this.activity.getReusableView(convertView, R.layout.select_condition_datetime_item, parent);
            results.datePicker = v.findViewById(R.id.datePicker);
            results.timePicker = v.findViewById(R.id.timePicker);
            results.timePicker.setIs24HourView(Boolean.valueOf(true));
        }
        results.view = v;
        return results;
    }

    /**
     * Seeds the pickers from a value stored in the attribute's format and wires the change
     * callbacks. A missing or unparsable value keeps the current time or date in the app time
     * zone.
     */
    private void setupDateTimePicker(DatePicker datePicker, TimePicker timePicker, boolean utc, String value, final DateTimePickerChangeListener dateTimePickerChangeListener) {
        final DeviceAttribute deviceAttribute = deviceAttributeFromStack();
        int monthValue;
        if (deviceAttribute.getDisplayPattern().equals("H:i")) {
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    if (dateTimePickerChangeListener != null) {
                        dateTimePickerChangeListener.dateTimePickerChanged();
                    }
                }
            });
            Calendar calendar = Calendar.getInstance(Utils.getSarahTimeZone());
            if (value != null) {
                // H:i values are split on the colon, so "7:05" shows 07:05; anything without
                // exactly two parts is ignored.
                String[] hourMinute = value.split(":");
                if (hourMinute != null && hourMinute.length == 2) {
                    try {
                        int hour = Integer.parseInt(hourMinute[0]);
                        int minute = Integer.parseInt(hourMinute[1]);
                        if (utc) {
                            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            utcCalendar.set(Calendar.HOUR_OF_DAY, hour);
                            utcCalendar.set(Calendar.MINUTE, minute);
                            calendar.setTime(utcCalendar.getTime());
                        } else {
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (utc) {
                calendar.setTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
            }
            // API 23 and later use setHour and setMinute, older versions the older setters.
            if (Build.VERSION.SDK_INT > 22) {
                timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(calendar.get(Calendar.MINUTE));
            } else {
                timePicker.setCurrentHour(Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
                timePicker.setCurrentMinute(Integer.valueOf(calendar.get(Calendar.MINUTE)));
            }
        } else if (deviceAttribute.getDisplayPattern().equals("d")) {
            // Day-only values are shown in month 0 of the current year, so every day from 1 to 31
            // fits; "31" shows day 31.
            Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if (value != null) {
                try {
                    day = Integer.parseInt(value);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            datePicker.init(cal.get(Calendar.YEAR), 0, day, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (dateTimePickerChangeListener != null) {
                        dateTimePickerChangeListener.dateTimePickerChanged();
                    }
                }
            });
        } else if (deviceAttribute.getDisplayPattern().equals("d.m") || deviceAttribute.getDisplayPattern().equals("d:m")) {
            Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            monthValue = cal.get(Calendar.MONTH);
            if (value != null) {
                // Day and month are split on . or : by pattern; the month is stored 1-based and
                // converted to the picker's 0-based month, so "05.03" gives day 5 and month index
                // 2.
                String[] dayMonth = value.split(deviceAttribute.getDisplayPattern().equals("d.m") ? "\\." : ":");
                if (dayMonth != null && dayMonth.length == 2) {
                    try {
                        day = Integer.parseInt(dayMonth[0]);
                        monthValue = Integer.parseInt(dayMonth[1]) - 1;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            datePicker.init(cal.get(Calendar.YEAR), monthValue, day, new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (dateTimePickerChangeListener != null) {
                        dateTimePickerChangeListener.dateTimePickerChanged();
                    }
                }
            });
        } else {
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    if (dateTimePickerChangeListener != null) {
                        dateTimePickerChangeListener.dateTimePickerChanged();
                    }
                }
            });
            Date date = new Date();
            // Full values are parsed with the timestamp pattern and shown in the app time zone; on
            // failure the current moment is used.
            if (value != null) {
                try {
                    SimpleDateFormat sdf = Utils.getSarahDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                    date = sdf.parse(value);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
            cal.setTime(date);
            datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (dateTimePickerChangeListener != null) {
                        dateTimePickerChangeListener.dateTimePickerChanged();
                    }
                }
            });
            if (Build.VERSION.SDK_INT > 22) {
                timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(cal.get(Calendar.MINUTE));
            } else {
                timePicker.setCurrentHour(Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
                timePicker.setCurrentMinute(Integer.valueOf(cal.get(Calendar.MINUTE)));
            }
        }
    }

    /**
     * Checks only the box matching the code; -1 clears all three and leaves OK unchanged.
     */
    private void setNumberValueOperator(ImageButton checkboxGreaterThan, ImageButton checkboxLessThan, ImageButton checkboxEqual, int numberValueOperator) {
        this.numberValueOperator = numberValueOperator;
        checkboxGreaterThan.setSelected(numberValueOperator == 0);
        checkboxLessThan.setSelected(numberValueOperator == 1);
        checkboxEqual.setSelected(numberValueOperator == 2);
        if (numberValueOperator != -1) {
            enableOk(true);
        }
    }

    /**
     * The at-the-time choice (2) shows "-" instead of a time; after and before show the picker's
     * current time.
     */
    private void setDatetimeOffsetOperator(ImageButton checkboxWhen, ImageButton checkboxAfter, ImageButton checkboxBefore, int numberValueOperator, SarahTextView valueText) {
        this.numberValueOperator = numberValueOperator;
        checkboxWhen.setSelected(numberValueOperator == 2);
        checkboxAfter.setSelected(numberValueOperator == 0);
        checkboxBefore.setSelected(numberValueOperator == 1);
        if (numberValueOperator == 2) {
            valueText.setText("-");
        } else {
            valueText.setText(formatDateFromPicker(null, this.timePicker, false));
        }
        if (numberValueOperator != -1) {
            enableOk(true);
        }
    }

    /**
     * Either outcome is a valid choice, so OK is enabled.
     */
    private void setActionFinish(ImageButton checkboxFinishedSuccessfully, ImageButton checkboxExecutionFailed, boolean finishedSuccessfully) {
        this.finishedSuccessfully = Boolean.valueOf(finishedSuccessfully);
        checkboxFinishedSuccessfully.setSelected(finishedSuccessfully);
        checkboxExecutionFailed.setSelected(!finishedSuccessfully);
        enableOk(true);
    }

    /**
     * Stores the choice on the item and as "true" or "false" in conditionValue, which the adapter
     * passes back as the value on the next render.
     */
    private void setItemSelected(ImageButton topCheckbox, ImageButton bottomCheckbox, ComponentListItem item, boolean selected) {
        item.selected = selected;
        this.conditionValue = String.valueOf(selected);
        topCheckbox.setSelected(selected);
        bottomCheckbox.setSelected(!selected);
        enableOk(true);
    }
}
