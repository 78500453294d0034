/*
 * Edits one automation: its icon, name and favorite flag, its IF and OR blocks of triggers and
 * conditions, its THEN commands and a delete button, all shown as one reorderable list with sticky
 * headers. buildList flattens the action into EditAutomationItem rows, and EditAutomationAdapter
 * reads that same items list to draw each row and section header. Every edit leaves as a partial
 * Action through saveChanges, which records the request in modifyActionMessage and starts a wait
 * with a timeout. messageArrived ends the wait, reloads the action, rebuilds the rows and closes
 * the screen once the action is deleted, while canPop guards leaving an incomplete automation.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahActivityInterface;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.dialogs.OldSelectCommandDialogFragment;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.dialogs.SelectComponentDialogFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SarahTickButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.DynamicListAdapter;
import se.emilsjolander.stickylistheaders.DynamicListView;

public class EditAutomationManager extends BaseManager {

    /**
     * The automation being edited, taken from the activity at construction. messageArrived swaps
     * in a fresh copy from Utils.data() after each status response, and the favorite and name
     * handlers update it locally before the backend confirms.
     */
    private Action action;
    /**
     * The request currently awaited, or null when none is pending. saveChanges and
     * deleteAutomation set it; a correlated status reply, a correlated error or the timeout clears
     * it. While it is non-null the delete button does nothing.
     */
    private Message modifyActionMessage;
    /**
     * The one row list shared with the adapter. buildList clears and refills this same instance,
     * and getItems and getCount read it, so the adapter needs no new list after a rebuild.
     */
    private ArrayList<DynamicListView.ItemWithMovableFlag> items;
    private EditAutomationAdapter adapter;
    /**
     * Title view outside the list. The name row's save handler writes the new title into it, so it
     * matches what was sent.
     */
    private SarahTextView sceneTitle;

    /**
     * Caps the number of condition blocks: the row that starts a new OR block is only added while
     * fewer than 10 blocks exist.
     */
    private final static int MAX_BLOCK_COUNT = 10;

    /**
     * getHeaderView switches on headerId & 255, so only the low 8 bits select the header kind. For
     * example, an OR header built from block 2 is (2 << 8) | 11 = 523. It still draws as an OR
     * header, yet its id stays distinct from the ids of other OR blocks.
     */
    private static final int EDIT_AUTOMATION_HEADER_MASK        = 255;
    /**
     * Values 5, 11, 12 and 18 serve as header kinds in headerId. The others identify a row's kind
     * in EditAutomationItem.id, which getView switches on.
     */
    private static final int EDIT_AUTOMATION_ICON               =   1;
    private static final int EDIT_AUTOMATION_NAME               =   2;
    private static final int EDIT_AUTOMATION_FAVORIT            =   3;
    private static final int EDIT_AUTOMATION_TEST_RUN           =   4;
    private static final int EDIT_AUTOMATION_IF_HEADER          =   5;
    private static final int EDIT_AUTOMATION_ADD_TRIGGER        =   6;
    private static final int EDIT_AUTOMATION_SET_TRIGGER        =   7;
    private static final int EDIT_AUTOMATION_ADD_CONDITION      =   8;
    private static final int EDIT_AUTOMATION_ADD_OR_TRIGGER     =   9;
    private static final int EDIT_AUTOMATION_SET_OR_TRIGGER     =  10;
    private static final int EDIT_AUTOMATION_OR_HEADER          =  11;
    private static final int EDIT_AUTOMATION_THEN_HEADER        =  12;
    private static final int EDIT_AUTOMATION_ADD_ACTION         =  13;
    private static final int EDIT_AUTOMATION_DELETE             =  14;
    private static final int EDIT_AUTOMATION_CONDITION          =  15;
    private static final int EDIT_AUTOMATION_COMMAND            =  16;
    private static final int EDIT_AUTOMATION_SEPARATOR          =  17;
    private static final int EDIT_AUTOMATION_EMPTY_HEADER       =  18;

    /**
     * One row of the list. Which fields mean anything depends on id: condition and command are set
     * only on their own row kinds. The flag passed to the base constructor is false for fixed
     * rows.
     */
    private class EditAutomationItem extends DynamicListView.ItemWithMovableFlagImpl {
        public int headerId;
        public int id;
        public Command command;
        public Condition condition;
        /**
         * The block the row belongs to. On condition rows it is copied from the condition; on add
         * and set buttons it is the block that a new trigger or condition will go into.
         */
        public int conditionBlock;
        /**
         * buildList sets this on the final condition row of each block, and getView then shows
         * blank text there instead of the "and" divider.
         */
        public boolean last;
        /**
         * On OR-trigger button rows it shows the new-condition text in place of the separator. On
         * the add-action row it shows the empty-THEN text.
         */
        public boolean showText;

        public EditAutomationItem(int headerId, int id) {
            super(null, false);
            this.headerId = headerId;
            this.id = id;
        }

        public EditAutomationItem(int headerId, int id, boolean showText) {
            super(null, false);
            this.headerId = headerId;
            this.id = id;
            this.showText = showText;
        }

        public EditAutomationItem(int headerId, int id, int conditionBlock) {
            super(null, false);
            this.headerId = headerId;
            this.id = id;
            this.conditionBlock = conditionBlock;
        }

        public EditAutomationItem(int headerId, int id, int conditionBlock, boolean showText) {
            super(null, false);
            this.headerId = headerId;
            this.id = id;
            this.conditionBlock = conditionBlock;
            this.showText = showText;
        }

        /**
         * Trigger rows get a false flag and other condition rows a true one, matching
         * moveCondition, which only reorders non-trigger conditions. The condition must be
         * non-null, because its methods are called here.
         */
        public EditAutomationItem(int headerId, int id, Condition condition) {
            super(null, !condition.isTrigger());
            this.headerId = headerId;
            this.id = id;
            this.condition = condition;
            this.conditionBlock = condition.getConditionBlock();
        }

        /**
         * Command rows always pass true; orderChanged reorders them by sort order.
         */
        public EditAutomationItem(int headerId, int id, Command command) {
            super(null, true);
            this.headerId = headerId;
            this.id = id;
            this.command = command;
        }
    }

    /**
     * Draws the rows built by buildList and supplies their sticky section headers. Each row's view
     * is chosen from its id, and its header from its headerId.
     */
    public class EditAutomationAdapter extends DynamicListView.StableArrayAdapter implements DynamicListAdapter {
        public EditAutomationAdapter(Context context, int textViewResourceId,
                                     ArrayList<DynamicListView.ItemWithMovableFlag> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Hands back the manager's own items list, the same instance buildList refills, so a
         * rebuild sees the current rows.
         */
        @Override
        public ArrayList getItems() {
            return items;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Every row buildList adds is an EditAutomationItem, so this cast holds for every
            // position.
            EditAutomationItem item = (EditAutomationItem)getItem(position);
            int headerId = item.headerId;
            String title = null;
            int titleColor = 0;
            View reusableView;
            switch(headerId&EDIT_AUTOMATION_HEADER_MASK) {
                case EDIT_AUTOMATION_IF_HEADER:
                    reusableView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_header_item, parent);
                    title = getString(R.string.AUTOMATION_IF);
                    titleColor = R.color.electricBlue;
                    break;

                case EDIT_AUTOMATION_OR_HEADER:
                    reusableView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_header_item, parent);
                    title = getString(R.string.AUTOMATION_OR);
                    titleColor = R.color.electricBlue;
                    break;

                case EDIT_AUTOMATION_THEN_HEADER:
                    reusableView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_header_item, parent);
                    title = getString(R.string.AUTOMATION_THEN);
                    titleColor = R.color.neonRed;
                    break;

                default:
                {
                    reusableView = getSarahActivity().getReusableView(convertView, R.layout.empty_view, parent);
                    break;
                }
            }

            if(title != null) {
                SarahTextView labelTextView = reusableView.findViewById(R.id.title);
                labelTextView.setText(title);
                if(titleColor != 0) {
                    int color = ContextCompat.getColor(getContext(), titleColor);
                    labelTextView.setTextColor(color);
                }
            }

            return reusableView;
        }

        /**
         * Returns the full, unmasked header id, and rows group into sections by it. All IF rows
         * share 5 and all THEN rows share 12, while each OR block carries a block number in its
         * upper bits and so forms its own section.
         */
        @Override
        public long getHeaderId(int position) {
            EditAutomationItem item = (EditAutomationItem)getItem(position);
            return item.headerId;
        }

        @Override
        public int getCount() {
            // Counts the shared items list directly, so rows that buildList adds or removes are
            // reflected.
            return items.size();
        }

        /**
         * Binds one row by its id. Most cases bind their view fully inside the switch; the name,
         * favorite and test-run cases also fill the label and hint locals, which the shared code
         * after the switch applies. Click listeners are set again on every bind, because a
         * recycled view may still hold listeners for another row; each listener captures this
         * call's item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EditAutomationItem item = (EditAutomationItem)getItem(position);
            String label = null;
            String title = null;
            String value = "";
            String hint = null;
            int titleColor = 0;
            switch(item.id) {
                case EDIT_AUTOMATION_ICON:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_icon_item, parent);
                    View iconFrame = convertView.findViewById(R.id.iconFrame);
                    iconFrame.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            changeIcon();
                        }
                    });
                    View addIconLabel = convertView.findViewById(R.id.addIconLabel);
                    addIconLabel.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            changeIcon();
                        }
                    });

                    ImageView icon = convertView.findViewById(R.id.icon);
                    // An icon counts as set when its value is positive. It is then loaded at
                    // action_icon_size, tinted whiteTwo, and the add label is hidden; otherwise
                    // only the add label is shown.
                    if(action.getIcon() > 0) {
                        int iconSize = getResources().getDimensionPixelSize(R.dimen.action_icon_size);
                        UI.loadImage(action.getIcon(), iconSize, iconSize, icon);
                        icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.whiteTwo));
                        addIconLabel.setVisibility(View.GONE);
                    } else {
                        addIconLabel.setVisibility(View.VISIBLE);
                    }

                    break;
                }
                case EDIT_AUTOMATION_NAME:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_edit_item, parent);
                    label = getString(R.string.SCENE_CREATE_NAME);
                    hint = getString(R.string.ACTION_NAME_PLACEHOLDER);
                    if(action.getTitle() != null) {
                        value = action.getTitle();
                    }
                    break;
                }
                case EDIT_AUTOMATION_FAVORIT:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_tick_item, parent);
                    label = getString(R.string.SCENE_CREATE_FAVORITE);
                    SarahTickButton tick = convertView.findViewById(R.id.tick);
                    tick.setListener(new SarahTickButton.TickButtonListener() {
                        @Override
                        public void selected(boolean selected) {
                            // Updates the local action first, then sends an Action that carries
                            // only the favorite flag, so this save touches no other field.
                            action.setFavorite(selected);
                            Action changes = new Action();
                            changes.setFavorite(action.isFavorite());
                            saveChanges(changes);
                        }
                    });
                    tick.setState(Utils.isFavorite(action));

                    break;
                }
                case EDIT_AUTOMATION_TEST_RUN:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_test_run_item, parent);
                    label = getString(R.string.AUTOMATION_TEST);
                    break;
                }
                case EDIT_AUTOMATION_ADD_TRIGGER:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_new_trigger_item, parent);
                    SarahButton btnAddTrigger = convertView.findViewById(R.id.btnAddTrigger);
                    btnAddTrigger.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            // Opens the selector for a new trigger in the row's block. buildList
                            // gives this row block 0, and uses it only when the automation has no
                            // conditions yet.
                            addCondition(item.conditionBlock, true);
                        }
                    });
                    break;
                }
                case EDIT_AUTOMATION_SET_TRIGGER:
                {
                    // This row is shown at the top of a block that has conditions but no trigger;
                    // it opens the selector in trigger mode for that block.
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_set_trigger_item, parent);
                    SarahButton btnSetTrigger = convertView.findViewById(R.id.btnSetTrigger);
                    btnSetTrigger.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            addCondition(item.conditionBlock, true);
                        }
                    });
                    break;
                }
                case EDIT_AUTOMATION_ADD_CONDITION:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_new_condition_item, parent);
                    SarahButton btnAddCondition = convertView.findViewById(R.id.btnAddCondition);
                    btnAddCondition.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            // Opens the selector for a new non-trigger condition in this row's
                            // block.
                            addCondition(item.conditionBlock, false);
                        }
                    });
                    break;
                }
                case EDIT_AUTOMATION_ADD_OR_TRIGGER:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_or_trigger_item, parent);
                    SarahButton btnAddOrTrigger = convertView.findViewById(R.id.btnAddOrTrigger);
                    btnAddOrTrigger.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            // Opens the selector for a trigger in the next block, whose number
                            // buildList set to the last block plus one.
                            addCondition(item.conditionBlock, true);
                        }
                    });
                    SarahTextView textNewCondition = convertView.findViewById(R.id.textNewCondition);
                    // The helper text and the separator exclude each other: showText true shows
                    // the text and hides the separator, and false does the reverse.
                    textNewCondition.setVisibility(item.showText ? View.VISIBLE : View.GONE);
                    View separator = convertView.findViewById(R.id.separator);
                    separator.setVisibility(item.showText ? View.GONE : View.VISIBLE);
                    break;
                }
                case EDIT_AUTOMATION_SET_OR_TRIGGER:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_set_or_trigger_item, parent);
                    SarahButton btnSetOrTrigger = convertView.findViewById(R.id.btnSetOrTrigger);
                    btnSetOrTrigger.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            addCondition(item.conditionBlock, true);
                        }
                    });
                    SarahTextView textNewCondition = convertView.findViewById(R.id.textNewCondition);
                    textNewCondition.setVisibility(item.showText ? View.VISIBLE : View.GONE);
                    View separator = convertView.findViewById(R.id.separator);
                    separator.setVisibility(item.showText ? View.GONE : View.VISIBLE);
                    break;
                }
                case EDIT_AUTOMATION_ADD_ACTION:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_new_action_item, parent);
                    SarahButton btnAddAction = convertView.findViewById(R.id.btnAddAction);
                    btnAddAction.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            addCommand();
                        }
                    });
                    SarahTextView emptyThenText = convertView.findViewById(R.id.emptyThenText);
                    // buildList sets showText only when the automation has no commands, so the
                    // empty-THEN text appears only then.
                    emptyThenText.setVisibility(item.showText ? View.VISIBLE : View.GONE);
                    break;
                }
                case EDIT_AUTOMATION_DELETE:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_delete_item, parent);
                    SarahButton btnDeleteAutomation = convertView.findViewById(R.id.btnDeleteAutomation);
                    btnDeleteAutomation.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            // A press is ignored while any request is still pending, so no delete
                            // is sent on top of an unanswered save.
                            if(modifyActionMessage == null) {
                                deleteAutomation();
                            }
                        }
                    });
                    break;
                }
                case EDIT_AUTOMATION_CONDITION:
                {
                    // Triggers and conditions use separate layouts, but both expose itemTitle,
                    // itemLabel and itemDelete, so the binding below serves both.
                    if(item.condition.isTrigger()) {
                        convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_trigger_item, parent);
                    } else {
                        convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_condition_item, parent);
                    }
                    SarahTextView itemTitle = convertView.findViewById(R.id.itemTitle);
                    SarahTextView itemLabel = convertView.findViewById(R.id.itemLabel);

                    // Title and subtitle pass through formatTitle so that time placeholders show
                    // the condition's values. A missing or empty title becomes empty text, and a
                    // missing or empty subtitle hides its label.
                    String mainTitle = item.condition.getTitle();
                    if(mainTitle != null && mainTitle.length() > 0) {
                        mainTitle = formatTitle(item.condition, mainTitle);
                    } else {
                        mainTitle = "";
                    }
                    itemTitle.setText(mainTitle);

                    String subTitle = item.condition.getSubtitle();
                    if(subTitle != null && subTitle.length() > 0) {
                        subTitle = formatTitle(item.condition, subTitle);
                        itemLabel.setText(subTitle);
                        itemLabel.setVisibility(View.VISIBLE);
                    } else {
                        itemLabel.setVisibility(View.GONE);
                    }

                    ImageButton buttonDelete = convertView.findViewById(R.id.itemDelete);
                    buttonDelete.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            // The warning text is used only when the row is a trigger and its
                            // block still holds non-trigger conditions, since removing the trigger
                            // would leave them without one; otherwise the plain removal text is
                            // shown. In both cases a positive answer sends this condition's id as
                            // the only entry in conditionsDeleted. The %s in the text becomes the
                            // action title, or nothing when there is none.
                            final boolean isTrigger = item.condition.isTrigger() && hasCondition(item.conditionBlock);
                            getSarahActivity().showQuestion(getString(isTrigger ? R.string.AUTOMATION_DELETE_TRIGGER_ERROR_TITLE : R.string.COMMAND_REMOVE_TITLE), getString(isTrigger ? R.string.AUTOMATION_DELETE_TRIGGER_ERROR_TEXT : R.string.COMMAND_REMOVE_TEXT).replace("%s", action.getTitle() != null ? action.getTitle() : ""), R.string.GENERAL_BTN_DELETE, R.string.GENERAL_BTN_CANCEL,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                Action changes = new Action();
                                                List<Integer> conditionsDeleted = new ArrayList<Integer>();
                                                conditionsDeleted.add(item.condition.getId());
                                                changes.setConditionsDeleted(conditionsDeleted);
                                                saveChanges(changes);
                                            }
                                        }
                                    }
                            );
                        }
                    });

                    // Only one of the two layouts has this view, hence the null check. The block's
                    // final condition shows two spaces instead of the "and" divider.
                    SarahTextView textAnd = convertView.findViewById(R.id.textAnd);
                    if(textAnd != null) {
                        textAnd.setText(item.last ? "  " : getString(R.string.AUTOMATION_AND_DEVIDER));
                    }


                    break;
                }
                case EDIT_AUTOMATION_COMMAND:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_command_item, parent);
                    ImageButton itemTick = convertView.findViewById(R.id.itemTick);
                    itemTick.setImageResource(R.drawable.icn_automation_rightarrow);
                    SarahTextView itemTitle = convertView.findViewById(R.id.itemTitle);
                    SarahTextView itemLabel = convertView.findViewById(R.id.itemLabel);
                    ImageView clockIcon = convertView.findViewById(R.id.clockIcon);

                    // All four handled types show title and subtitle the same way, hiding the
                    // subtitle when it is empty; only "delay" shows the clock icon.
                    switch (item.command.getType())
                    {
                        case "device_state":
                        case "area_state":
                        case "url":
                        {
                            itemTitle.setText(item.command.getTitle());
                            String subtitle = item.command.getSubtitle();
                            if(subtitle != null && subtitle.length() > 0) {
                                itemLabel.setText(subtitle);
                                itemLabel.setVisibility(View.VISIBLE);
                            } else {
                                itemLabel.setVisibility(View.GONE);
                            }
                            clockIcon.setVisibility(View.GONE);
                            break;
                        }

                        case "delay":
                        {
                            itemTitle.setText(item.command.getTitle());
                            String subtitle = item.command.getSubtitle();
                            if(subtitle != null && subtitle.length() > 0) {
                                itemLabel.setText(subtitle);
                                itemLabel.setVisibility(View.VISIBLE);
                            } else {
                                itemLabel.setVisibility(View.GONE);
                            }
                            clockIcon.setVisibility(View.VISIBLE);
                            break;
                        }

                        case "action":
                        {
                            itemTitle.setText(item.command.getTitle());
                            String subtitle = item.command.getSubtitle();
                            if (subtitle != null && subtitle.length() > 0)
                            {
                                itemLabel.setText(subtitle);
                                itemLabel.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                itemLabel.setVisibility(View.GONE);
                            }

                            clockIcon.setVisibility(View.GONE);
                            break;
                        }
                    }

                    View itemSeparator = convertView.findViewById(R.id.itemSeparator);
                    // A separator line follows a command only when the next row is also a command.
                    // For example, with commands at positions 8 and 9 and the add-action button at
                    // 10, position 8 shows its separator and position 9 hides it.
                    boolean isLast = true;
                    if(position + 1 < items.size()) {
                        EditAutomationItem nextItem = (EditAutomationItem) getItem(position + 1);
                        if (nextItem.id == EDIT_AUTOMATION_COMMAND)
                        {
                            isLast = false;
                        }
                    }
                    itemSeparator.setVisibility(isLast ? View.GONE : View.VISIBLE);

                    ImageButton buttonDelete = convertView.findViewById(R.id.itemDelete);
                    buttonDelete.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            // On a positive answer only this command's id goes out in
                            // commandsDeleted. The list changes once the backend's status reply
                            // triggers a rebuild.
                            getSarahActivity().showQuestion(getString(R.string.COMMAND_REMOVE_TITLE), getString(R.string.COMMAND_REMOVE_TEXT).replace("%s", action.getTitle() != null ? action.getTitle() : ""), R.string.GENERAL_BTN_DELETE, R.string.GENERAL_BTN_CANCEL,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                Action changes = new Action();
                                                List<Integer> commandsDeleted = new ArrayList<Integer>();
                                                commandsDeleted.add(item.command.getId());
                                                changes.setCommandsDeleted(commandsDeleted);
                                                saveChanges(changes);
                                            }
                                        }
                                    }
                            );
                        }
                    });

                    break;
                }
                case EDIT_AUTOMATION_SEPARATOR:
                {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.edit_automation_separator_item, parent);
                    break;
                }
            }

            if(label != null) {
                SarahTextView labelTextView = convertView.findViewById(R.id.label);
                labelTextView.setText(label);
            }

            if(title != null) {
                SarahTextView labelTextView = convertView.findViewById(R.id.title);
                labelTextView.setText(title);
                if(titleColor != 0) {
                    int color = ContextCompat.getColor(getContext(), titleColor);
                    labelTextView.setTextColor(color);
                }
            }

            // Only the name row sets a hint, so only that row gets the editor text and its save
            // listener.
            if(hint != null) {
                final SarahEditText valueEditText = convertView.findViewById(R.id.value);
                valueEditText.setText(value);
                valueEditText.setHint(hint);
                valueEditText.setListener(new SarahEditText.Listener() {
                    @Override
                    public void onKeyboardClosed() {
                        saveIfNeeded();
                    }

                    @Override
                    public void onDonePressed(String textAccepted) {
                        saveIfNeeded();
                    }

                    // Runs on keyboard close and on Done alike, without comparing against the old
                    // title, so the same title may be sent again. Non-empty text updates the local
                    // action, the external title view and the backend. Empty text restores the
                    // stored title and shows the name-required message instead of saving.
                    private void saveIfNeeded() {
                        String title = valueEditText.getText().toString();
                        if(title.length() > 0) {
                            Action changes = new Action();
                            changes.setTitle(title);
                            action.setTitle(title);
                            sceneTitle.setText(title);
                            saveChanges(changes);
                        } else {
                            valueEditText.setText(action.getTitle());
                            getSarahActivity().showMessage(null, getString(R.string.ACTION_VALIDATION_NAME));
                        }
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Reads the action from the activity and builds the rows before creating the adapter over the
     * same items list, so the adapter starts with a full list.
     */
    public EditAutomationManager(FragmentManager fragmentManager, SarahActivityInterface activity, SarahFragment fragment, SarahDialogFragment dialog, SarahTextView sceneTitle) {
        super.init(fragmentManager, activity, fragment, dialog);
        this.action = getSarahActivity().getAction();
        this.sceneTitle = sceneTitle;
        if(action.getTitle() != null && sceneTitle != null) {
            sceneTitle.setText(action.getTitle());
        }
        items = new ArrayList<DynamicListView.ItemWithMovableFlag>();
        buildList();

        adapter = new EditAutomationAdapter(getContext(), 0, items);
    }

    public EditAutomationAdapter getAdapter() {
        return adapter;
    }

    /**
     * Works out which single command moved after the rows were reordered, and sends only its new
     * sort order. It compares the commands' sort orders in list order with the same values sorted,
     * finds the first and last mismatch, and treats as moved the entry whose value belongs at the
     * other end. For example, [1,4,2,3] against [1,2,3,4] mismatches at 1 and 3; value 4 at index
     * 1 belongs at index 3, so that command gets sort order 2. For [2,3,1,4], value 1 at index 2
     * belongs at index 0, so it gets 3.
     */
    public void orderChanged() {
        List<Integer> orders = new ArrayList<Integer>();
        List<Command> commands = new ArrayList<>();
        for(DynamicListView.ItemWithMovableFlag i : items) {
            EditAutomationItem item = (EditAutomationItem)i;
            if(item.command != null) {
                orders.add(item.command.getSortOrder());
                commands.add(item.command);
            }
        }

        List<Integer> correctOrders = new ArrayList<Integer>();
        correctOrders.addAll(orders);
        Collections.sort(correctOrders);
        int leftDif = -1;
        for(int i = 0; i < orders.size(); i++) {
            if(!orders.get(i).equals(correctOrders.get(i))) {
                leftDif = i;
                break;
            }
        }
        int rightDif = -1;
        for(int i = orders.size()-1; i >=0; i--) {
            if(!orders.get(i).equals(correctOrders.get(i))) {
                rightDif = i;
                break;
            }
        }

        Command commandMoved = null;
        int targetSortOrder = -1;
        // If the lists match, both ends stay -1 and nothing is sent. If neither end matches, as
        // with [2,1,4,3], no command counts as moved either.
        if(leftDif != -1 && rightDif != -1) {
            if(orders.get(leftDif).equals(correctOrders.get(rightDif))){
                commandMoved = commands.get(leftDif);
                targetSortOrder = correctOrders.get(leftDif);
            } else if(orders.get(rightDif).equals(correctOrders.get(leftDif))) {
                commandMoved = commands.get(rightDif);
                targetSortOrder = correctOrders.get(rightDif);
            }
        }

        if(commandMoved != null) {
            Command c = new Command();
            c.setId(commandMoved.getId());
            c.setSortOrder(targetSortOrder);
            List<Command> cc = new ArrayList<>();
            cc.add(c);
            Action changes = new Action();
            changes.setCommands(cc);
            saveChanges(changes);
        }

        // With no command moved, condition blocks are tried in order of first appearance. The
        // first block that reports a move ends the search, so each call sends at most one change.
        if(commandMoved == null) {
            List<Integer> conditionBlocks = new ArrayList<Integer>();
            for(DynamicListView.ItemWithMovableFlag i : items) {
                EditAutomationItem item = (EditAutomationItem)i;
                if(item.condition != null) {
                    if (!conditionBlocks.contains(item.conditionBlock)) {
                        conditionBlocks.add(item.conditionBlock);
                    }
                }
            }
            for(Integer conditionBlock : conditionBlocks) {
                if(moveCondition(conditionBlock)) {
                    break;
                }
            }
        }
    }

    /**
     * Only condition and command rows react here. The command goes to the editor through copy()
     * rather than as the listed instance.
     */
    public void handleItemClick(int position) {
        EditAutomationItem item = (EditAutomationItem)items.get(position);
        if(item.id == EDIT_AUTOMATION_CONDITION) {
            editCondition(item.condition, item.conditionBlock, item.condition.isTrigger());
        } else if(item.id == EDIT_AUTOMATION_COMMAND) {
            editCommand(item.command.copy());
        }
    }

    /**
     * Runs the same first-and-last mismatch search as orderChanged, limited to the non-trigger
     * conditions of one block; triggers are left out. Returns true only when it has sent a new
     * sort order.
     */
    private boolean moveCondition(int conditionBlock) {
        List<Integer> orders = new ArrayList<Integer>();
        List<Condition> conditions = new ArrayList<>();
        for(DynamicListView.ItemWithMovableFlag i : items) {
            EditAutomationItem item = (EditAutomationItem)i;
            if(item.condition != null && !item.condition.isTrigger() && item.conditionBlock == conditionBlock) {
                orders.add(item.condition.getSortOrder());
                conditions.add(item.condition);
            }
        }

        List<Integer> correctOrders = new ArrayList<Integer>();
        correctOrders.addAll(orders);
        Collections.sort(correctOrders);
        int leftDif = -1;
        for(int i = 0; i < orders.size(); i++) {
            if(!orders.get(i).equals(correctOrders.get(i))) {
                leftDif = i;
                break;
            }
        }
        int rightDif = -1;
        for(int i = orders.size()-1; i >=0; i--) {
            if(!orders.get(i).equals(correctOrders.get(i))) {
                rightDif = i;
                break;
            }
        }

        Condition conditionMoved = null;
        int targetSortOrder = -1;
        if(leftDif != -1 && rightDif != -1) {
            if(orders.get(leftDif).equals(correctOrders.get(rightDif))){
                conditionMoved = conditions.get(leftDif);
                targetSortOrder = correctOrders.get(leftDif);
            } else if(orders.get(rightDif).equals(correctOrders.get(leftDif))) {
                conditionMoved = conditions.get(rightDif);
                targetSortOrder = correctOrders.get(rightDif);
            }
        }

        if(conditionMoved != null) {
            Condition c = new Condition();
            c.setId(conditionMoved.getId());
            c.setSortOrder(targetSortOrder);
            List<Condition> cc = new ArrayList<>();
            cc.add(c);
            Action changes = new Action();
            changes.setConditions(cc);
            saveChanges(changes);
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the rows from the action in display order: the icon, name, favorite and separator
     * rows under the empty header, then the condition blocks, the button for another OR block, the
     * commands under THEN, the add-action button and the delete button.
     */
    private void buildList() {
        List<DynamicListView.ItemWithMovableFlag> list = items;
        list.clear();

        // conditionBlock starts at -1, so the first condition always opens a block. ifFilled and
        // orFilled record whether an IF section and an OR section were produced.
        int conditionBlock = -1;
        boolean ifFilled = false;
        boolean orFilled = false;
        int blockCount = 0;

        int headerId = EDIT_AUTOMATION_EMPTY_HEADER;
        list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_ICON));
        list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_NAME));
        list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_FAVORIT));
        list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_SEPARATOR));

        List<Condition> conditions = action.getConditions();
        if (conditions != null && conditions.size() > 0)
        {
            // Orders conditions by block, then triggers before other conditions, then by sort
            // order. Each block thus forms one consecutive run that starts with its triggers,
            // which the loop below relies on.
            Collections.sort(conditions, new Comparator<Condition>() {
                @Override
                public int compare(Condition lhs, Condition rhs) {
                    int result = ((Integer) lhs.getConditionBlock()).compareTo(rhs.getConditionBlock());
                    if (result == 0) {
                        if (lhs.isTrigger() && rhs.isTrigger() == false) {
                            result = -1;
                        } else if (lhs.isTrigger() == false && rhs.isTrigger()) {
                            result = 1;
                        } else {
                            result = ((Integer) lhs.getSortOrder()).compareTo(rhs.getSortOrder());
                        }
                    }
                    return result;
                }
            });
            for(Condition condition : conditions) {
                // A new block starts here. The first block goes under the IF header. For each
                // later block, the previous block is closed by marking its last row and adding its
                // add-condition button, and the header becomes an OR header carrying the previous
                // block's number. Blocks 0, 1 and 2 thus get header ids 5, (0 << 8) | 11 = 11 and
                // (1 << 8) | 11 = 267.
                if(condition.getConditionBlock() != conditionBlock) {
                    blockCount++;
                    if(conditionBlock == -1) {
                        headerId = EDIT_AUTOMATION_IF_HEADER;
                        ifFilled = true;
                        // A block whose conditions have no trigger gets a set-trigger button ahead
                        // of them; canPop refuses to leave in that state.
                        if(hasCondition(condition.getConditionBlock()) && !hasTrigger(condition.getConditionBlock())) {
                            list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_SET_TRIGGER, condition.getConditionBlock()));
                        }
                    } else {
                        ((EditAutomationItem)list.get(list.size()-1)).last = true;
                        list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_ADD_CONDITION, conditionBlock));
                        // the block number is kept above the header type bits
                        headerId = (conditionBlock << 8) | EDIT_AUTOMATION_OR_HEADER;
                        orFilled = true;
                        if(hasCondition(condition.getConditionBlock()) && !hasTrigger(condition.getConditionBlock())) {
                            list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_SET_OR_TRIGGER, condition.getConditionBlock(), false));
                        }
                    }
                    conditionBlock = condition.getConditionBlock();
                }

                list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_CONDITION, condition));
            }
            ((EditAutomationItem)list.get(list.size()-1)).last = true;
            list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_ADD_CONDITION, conditionBlock));
        }

        // Without conditions, only an add-trigger button for block 0 appears under IF. When every
        // condition sits in one block, the OR header is derived here from that block's number, and
        // the add-OR button shows its helper text; once OR blocks exist, the button joins the last
        // OR section without the text. Either way it targets the next block number, so a single
        // block 0 gives header 11 and a button for block 1.
        if(!ifFilled) {
            headerId = EDIT_AUTOMATION_IF_HEADER;
            list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_ADD_TRIGGER, 0));
        } else {
            if(!orFilled) {
                headerId = (conditionBlock << 8) | EDIT_AUTOMATION_OR_HEADER;
            }
            // blockCount counts the blocks seen, so with 10 blocks no add-OR button is added.
            if(blockCount < MAX_BLOCK_COUNT) {
                list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_ADD_OR_TRIGGER, conditionBlock+1, !orFilled));
            }
        }

        // Commands are listed in the order getCommands returns them, with no sorting here. The
        // add-action button shows its empty text when there are none.
        headerId = EDIT_AUTOMATION_THEN_HEADER;
        List<Command> commands = action.getCommands();
        if(commands != null) {
            for (Command command : commands) {
                list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_COMMAND, command));
            }
        }

        list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_ADD_ACTION, commands == null || commands.size() == 0));
        list.add(new EditAutomationItem(headerId, EDIT_AUTOMATION_DELETE));
    }

    /**
     * Both checks scan the action's full condition list rather than the rows, so they work before
     * and during buildList.
     */
    private boolean hasTrigger(int conditionBlock) {
        List<Condition> conditions = action.getConditions();
        for(Condition condition : conditions) {
            if(condition.getConditionBlock() == conditionBlock && condition.isTrigger()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCondition(int conditionBlock) {
        List<Condition> conditions = action.getConditions();
        for(Condition condition : conditions) {
            if(condition.getConditionBlock() == conditionBlock && !condition.isTrigger()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only "attribute" conditions, with %time% replaced by the value, and "attribute_range"
     * conditions, with %lower_time% and %upper_time% replaced by the lower and upper bounds, are
     * rewritten. Any other type returns the title unchanged.
     */
    private String formatTitle(Condition condition, String title) {
        if(condition.getType() != null && condition.getType().equals("attribute"))
        {
            title = formatTitle(title, condition.getValue(), "%time%", condition.getAttribute());
        }
        else if(condition.getType() != null && condition.getType().equals("attribute_range"))
        {
            title = formatTitle(title, condition.getLower(), "%lower_time%", condition.getAttribute());
            title = formatTitle(title, condition.getUpper(), "%upper_time%", condition.getAttribute());
        }
        return title;
    }

    /**
     * Replaces the pattern only when the attribute is known and has the datetime base type;
     * otherwise the placeholder stays in the text. With display pattern H:i, the value must split
     * on ':' into exactly two numbers, which Calendar's default leniency normalises before
     * printing them zero-padded: "7:5" becomes "07:05" and "9:75" becomes "10:15". A parse failure
     * is printed and leaves the title unchanged. Other datetime patterns insert the raw value.
     */
    private String formatTitle(String title, String value, String pattern, int attributeId)
    {
        DeviceAttribute da = Utils.data().getDeviceAttribute(attributeId);
        if(da != null && da.getAttributeBaseType().equals("datetime"))
        {
            if(da.getDisplayPattern() != null && da.getDisplayPattern().equals("H:i"))
            {
                if(value != null)
                {
                    String[] hourMinute = value.split(":");
                    if(hourMinute != null && hourMinute.length == 2)
                    {
                        try {
                            int hour = Integer.parseInt(hourMinute[0]);
                            int minute = Integer.parseInt(hourMinute[1]);
                            Calendar calendar = Calendar.getInstance(Utils.getSarahTimeZone());
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            String time = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                            title = title.replace(pattern, time);
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                if(value != null)
                {
                    title = title.replace(pattern, value);
                }
            }
        }

        return title;
    }

    /**
     * Passing null as the condition clears the activity's stored condition, so the selector opens
     * without an existing one.
     */
    private void addCondition(int conditionBlock, boolean isTrigger) {
        editCondition(null, conditionBlock, isTrigger);
    }

    /**
     * Stores the condition on the activity and clears its command, so only the condition is set
     * while the selector runs; the block number and trigger mode go in as arguments. The condition
     * the selector returns is sent as the single entry of a conditions change.
     */
    private void editCondition(Condition condition, int conditionBlock, boolean isTrigger) {
        getSarahActivity().setCondition(condition);
        getSarahActivity().setCommand(null);

        FragmentManager fragmentManager = getChildFragmentManager();
        SelectComponentDialogFragment dialog = new SelectComponentDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("condition_block", conditionBlock);
        arguments.putBoolean("is_trigger", isTrigger);
        dialog.setArguments(arguments);
        dialog.setSelectedConditionListener(new SelectComponentDialogFragment.SelectedConditionListener() {
            public void conditionSelected(Condition condition) {
                Action changes = new Action();
                List<Condition> conditions = new ArrayList<>();
                conditions.add(condition);
                changes.setConditions(conditions);
                saveChanges(changes);
            }
        });
        dialog.show(fragmentManager, SelectComponentDialogFragment.class.getSimpleName());
    }

    /**
     * Like addCondition: the null command clears the activity's stored command before the selector
     * opens.
     */
    private void addCommand() {
        editCommand(null);
    }

    /**
     * Mirrors editCondition for commands: the activity's condition is cleared and the command
     * stored. The newer selector is used when command definitions are loaded, otherwise the older
     * dialog; either one sends the chosen command as the single entry of a commands change.
     */
    private void editCommand(Command command) {
        getSarahActivity().setCondition(null);
        getSarahActivity().setCommand(command);
        FragmentManager fragmentManager = getChildFragmentManager();
        if(Utils.data().hasCommandDefinitions()) {
            SelectComponentDialogFragment dialog = new SelectComponentDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("is_command", true);
            dialog.setArguments(arguments);
            dialog.setSelectedCommandListener(new SelectComponentDialogFragment.SelectedCommandListener() {
                public void commandSelected(Command command) {
                    Action changes = new Action();
                    List<Command> commands = new ArrayList<>();
                    commands.add(command);
                    changes.setCommands(commands);
                    saveChanges(changes);
                }
            });
            dialog.show(fragmentManager, SelectComponentDialogFragment.class.getSimpleName());
        } else {
            OldSelectCommandDialogFragment dialog = new OldSelectCommandDialogFragment();
            dialog.setSelectedCommandListener(new OldSelectCommandDialogFragment.SelectedCommandListener() {
                public void commandSelected(Command command) {
                    Action changes = new Action();
                    List<Command> commands = new ArrayList<>();
                    commands.add(command);
                    changes.setCommands(commands);
                    saveChanges(changes);
                }
            });
            dialog.show(fragmentManager, OldSelectCommandDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Every edit goes through here. The partial action is sent for this action's id, and the
     * returned message becomes the pending request. A newer save replaces it, so a later reply to
     * the earlier request no longer correlates and counts as an ordinary status update.
     */
    private void saveChanges(Action changes) {
        modifyActionMessage = Sarah.getInstance().setAction(action.getId(), changes);
        setupTimeout();
    }

    /**
     * Does nothing unless a "mood" service exists; that service's id is passed to the icon picker.
     */
    private void changeIcon() {
        Service service = Utils.data().getService("mood");
        if(service != null) {
            MainActivity activity = getSarahActivity().getMainActivity();
            activity.selectIcon(new MainActivity.SelectIconListener() {
                @Override
                public void selectIcon(int resourceId) {
                    // The change sent here is the action's current icon, which MainActivity has
                    // already set to the selected resourceId.
                    Action changes = new Action();
                    changes.setIcon(action.getIcon());
                    saveChanges(changes);
                }
            }, service.getId());
        }
    }

    /**
     * Asks first; on a positive answer it sends the delete and waits. The screen closes only
     * later, in messageArrived, once an update lists this action as deleted.
     */
    private void deleteAutomation() {
        getSarahActivity().showQuestion(
            getString(R.string.DELETE_AUTOMATION),
            getString(R.string.ACTION_REMOVE_MESSAGE),
            R.string.GENERAL_BTN_DELETE,
            R.string.GENERAL_BTN_CANCEL,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        modifyActionMessage = Sarah.getInstance().deleteAction(action.getId());
                        setupTimeout();
                    }
                }
            }
        );
    }

    /**
     * For a reply to the pending request, a status reply ends the wait and refreshes, an error
     * ends the wait without refreshing, and any other correlated message keeps waiting. A
     * non-error status reply to anything else refreshes without touching the pending request.
     */
    public void messageArrived(Message message) {
        Action newAction = null;
        boolean refresh = false;
        if(message.isCorrelated(modifyActionMessage)) {
            if(!message.isError()) {
                if(message.isStatusResponse()) {
                    modifyActionMessage = null;
                    hideWait();
                    refresh = true;
                }
            } else {
                modifyActionMessage = null;
                hideWait();
            }
        } else if(!message.isError() && message.isStatusResponse()) {
            refresh = true;
        }

        // Refreshing reloads the action by id; if the store no longer has it, the old object
        // stays. The rows are rebuilt in place before rebuild and notifyDataSetChanged, so the
        // adapter redraws from the new list.
        if(refresh) {
            if(action != null) {
                newAction = Utils.data().getAction(this.action.getId());
            }
            if(newAction != null) {
                action = newAction;
                getSarahActivity().setAction(action);
            }

            if(adapter != null) {
                buildList();
                adapter.rebuild();
                adapter.notifyDataSetChanged();
            }

            // When the update reports this action as deleted, the fragment or dialog hosting the
            // screen is closed, whichever of the two is set.
            if(message.getData() != null && message.getData() instanceof Updates) {
                Updates updates = (Updates)message.getData();
                List<Integer> actionsDeleted = updates.getActionsDeleted();
                if(actionsDeleted != null && action != null && actionsDeleted.contains(action.getId())) {
                    if(fragment != null) {
                        getSarahActivity().popFragment(fragment, false);
                    }
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }
    }

    protected void showWait() {
        getSarahActivity().showWait();
    }

    protected void hideWait() {
        getSarahActivity().hideWait();
    }

    /**
     * Shows the wait and arms a timer for SET_ACTION_TIMEOUT. The timer compares correlation ids,
     * so a timer left from an older request cannot cancel a newer one; if the same request is
     * still pending, it ends the wait, clears the request and shows the timeout error. new
     * Handler() uses the calling thread's looper, so this must run on a thread that has one.
     */
    private void setupTimeout() {
        if(modifyActionMessage != null) {
            showWait();
            final String correlationId = modifyActionMessage.getCorrelationId();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(modifyActionMessage != null && modifyActionMessage.getCorrelationId().equals(correlationId)) {
                        hideWait();
                        modifyActionMessage = null;
                        getSarahActivity().showMessage(R.string.GENERAL_ERROR_TITLE,R.string.GENERAL_REQUEST_TIMEOUT);
                    }
                }
            }, Constants.SET_ACTION_TIMEOUT);
        }
    }

    /**
     * Returns true when leaving is allowed. With no conditions or no commands, or with a block
     * that holds conditions but no trigger, it asks the user and returns false. A negative answer
     * then closes the screen from here; any other answer stays. A null action always allows
     * leaving.
     */
    public boolean canPop() {
        if (action != null)
        {
            List<Condition> conditions = action.getConditions();
            if(conditions.size() == 0 || action.getCommands().size() == 0) {
                getSarahActivity().showQuestion(getString(R.string.GENERAL_ERROR_TITLE), getString(R.string.AUTOMATION_NOT_COMPLETE), R.string.GENERAL_BTN_YES, R.string.GENERAL_BTN_NO,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == DialogInterface.BUTTON_NEGATIVE) {
                                    if(fragment != null) {
                                        getSarahActivity().popFragment(fragment, false);
                                    }
                                    if(dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                return false;
            } else {
                // Checks each run of equal block numbers once, at its first condition, in list
                // order. The first block lacking a trigger stops the scan.
                int conditionBlock = -1;
                for(Condition condition : conditions) {
                    if (condition.getConditionBlock() != conditionBlock) {
                        conditionBlock = condition.getConditionBlock();
                        if (hasCondition(conditionBlock) && !hasTrigger(conditionBlock)) {
                            getSarahActivity().showQuestion(getString(R.string.AUTOMATION_EDIT_NO_TRIGGER_ERROR_TITLE), getString(R.string.AUTOMATION_EDIT_NO_TRIGGER_ERROR_TEXT), R.string.GENERAL_BTN_OK, R.string.GENERAL_BTN_CANCEL,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                if(fragment != null) {
                                                    getSarahActivity().popFragment(fragment, false);
                                                }
                                                if(EditAutomationManager.this.dialog != null) {
                                                    EditAutomationManager.this.dialog.dismiss();
                                                }
                                            }
                                        }
                                    }
                            );
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
