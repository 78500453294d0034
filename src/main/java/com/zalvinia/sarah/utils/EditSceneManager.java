/*
 * Drives the screen for editing one scene, which is an Action made of an ordered list of Commands.
 * The code turns the action into a flat row list in the shared `items` field: five fixed rows,
 * then one row per command, then an add row. `EditSceneAdapter` draws each row and its sticky
 * header from that list. Every edit sends a partial Action through `saveChanges`, which records
 * the pending request in `modifyActionMessage` and starts a timeout. `messageArrived` clears that
 * pending state when the matching reply comes in, reloads the action from `Utils.data()` and
 * rebuilds the rows in place.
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
import com.zalvinia.sarah.views.SarahToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.DynamicListAdapter;
import se.emilsjolander.stickylistheaders.DynamicListView;

/**
 * Holds the action being edited, the in-flight request and the row list that the adapter draws;
 * `getSarahActivity()` and `getContext()` only work once `init` in the constructor has run.
 */
public class EditSceneManager extends BaseManager {

    /**
     * Row kinds, stored in `EditSceneItem.id` and switched on in `getView`; they stay apart from
     * the header ids 8 and 9 below, which are kept in `headerId` instead.
     */
    private static final int EDIT_SCENE_ICON = 1;
    private static final int EDIT_SCENE_NAME = 2;
    private static final int EDIT_SCENE_REQUIRES_CONFIRMATION = 3;
    private static final int EDIT_SCENE_FAVORITE = 4;
    private static final int EDIT_SCENE_SEPARATOR = 5;
    private static final int EDIT_SCENE_COMMAND = 6;
    private static final int EDIT_SCENE_ADD_COMMAND = 7;

    /**
     * Header groups returned by `getHeaderId`: every fixed row shares the empty header, while
     * command rows and the add row share the commands header.
     */
    private static final int EDIT_SCENE_EMPTY_HEADER = 8;
    private static final int EDIT_SCENE_ACTION_HEADER = 9;

    /**
     * The scene being edited; the toggle, favorite and name handlers change it locally before
     * saving, and a refresh swaps it for a fresh copy from `Utils.data()`.
     */
    private Action action;
    /**
     * The request still waiting for a reply; non-null means a save or delete is in flight, and it
     * is cleared by a matching reply, a matching error or the timeout.
     */
    private Message modifyActionMessage;
    private EditSceneAdapter adapter;
    private SarahTextView sceneTitle;
    /**
     * Backing list shared with the adapter; `buildList` refills this same instance, so the adapter
     * sees new rows without being handed a new list.
     */
    private ArrayList<DynamicListView.ItemWithMovableFlag> items;

    /**
     * `init` must run first because the following lines read the activity; `buildList` needs
     * `action`, and the adapter is built last so it wraps the filled list; `sceneTitle` may be
     * null.
     */
    public EditSceneManager(FragmentManager fragmentManager, SarahActivityInterface sarahActivity, SarahFragment fragment, SarahDialogFragment dialog, SarahTextView sceneTitle) {

        super.init(fragmentManager, sarahActivity, fragment, dialog);

        action = getSarahActivity().getAction();
        if (action.getTitle() != null && sceneTitle != null) {
            sceneTitle.setText(action.getTitle());
        }
        items = new ArrayList<>();
        this.sceneTitle = sceneTitle;
        buildList();
        adapter = new EditSceneAdapter(getContext(), 0, items);
    }

    private void buildList() {

        // Refilling in place rather than assigning a new list keeps the adapter's reference to
        // `items` valid.
        List<DynamicListView.ItemWithMovableFlag> list = items;
        list.clear();

        // The fixed rows are built with the two-argument constructor, so they pass false for the
        // flag of ItemWithMovableFlag.
        list.add(new EditSceneItem(EDIT_SCENE_EMPTY_HEADER, EDIT_SCENE_ICON));
        list.add(new EditSceneItem(EDIT_SCENE_EMPTY_HEADER, EDIT_SCENE_NAME));
        list.add(new EditSceneItem(EDIT_SCENE_EMPTY_HEADER, EDIT_SCENE_REQUIRES_CONFIRMATION));
        list.add(new EditSceneItem(EDIT_SCENE_EMPTY_HEADER, EDIT_SCENE_FAVORITE));
        list.add(new EditSceneItem(EDIT_SCENE_EMPTY_HEADER, EDIT_SCENE_SEPARATOR));

        // A null command list leaves only the add row under the commands header.
        List<Command> commands = action.getCommands();
        if (commands != null) {
            for (Command command : commands) {
                // Command rows pass true for the flag, so they are the only rows that carry it.
                list.add(new EditSceneItem(EDIT_SCENE_ACTION_HEADER, EDIT_SCENE_COMMAND, command));
            }
        }
        // The add row always comes last, right after the commands; `getView` depends on this when
        // it decides whether a command row shows its bottom separator.
        list.add(new EditSceneItem(EDIT_SCENE_ACTION_HEADER, EDIT_SCENE_ADD_COMMAND));
    }

    /**
     * Does nothing unless the data holds a service with id "mood"; its id is passed to the
     * activity's icon picker, and the callback saves a partial Action that carries only the icon
     * field.
     */
    private void changeIcon() {

        Service service = Utils.data().getService("mood");
        if (service != null) {

            MainActivity activity = getSarahActivity().getMainActivity();
            activity.selectIcon(new MainActivity.SelectIconListener() {
                @Override
                public void selectIcon(int iconId) {
                    Action changes = new Action();
                    changes.setIcon(action.getIcon());
                    saveChanges(changes);
                }
            }, service.getId());
        }
    }

    /**
     * Sends only the fields set on `changes`, keyed by the action id; storing the returned message
     * lets replies be matched, and it replaces any earlier pending request, so a reply to that
     * older one no longer matches.
     */
    private void saveChanges(Action changes) {
        modifyActionMessage = Sarah.getInstance().setAction(action.getId(), changes);
        setupTimeout();
    }

    /**
     * Passing null clears the activity's current command before a new one is picked.
     */
    private void addCommand() {
        editCommand(null);
    }

    /**
     * Clears the activity's condition and stores `command` on it before a dialog opens. Which
     * dialog opens depends on whether command definitions are loaded. Either way, the chosen
     * command is saved as a one-element command list.
     */
    private void editCommand(Command command) {

        getSarahActivity().setCondition(null);
        getSarahActivity().setCommand(command);

        FragmentManager fragmentManager = getChildFragmentManager();

        if (Utils.data().hasCommandDefinitions()) {

            SelectComponentDialogFragment dialog = new SelectComponentDialogFragment();
            Bundle arguments = new Bundle();
            // Passes "is_command" true in the dialog's arguments.
            arguments.putBoolean("is_command", true);
            dialog.setArguments(arguments);
            dialog.setSelectedCommandListener(new SelectComponentDialogFragment.SelectedCommandListener() {
                @Override
                public void commandSelected(Command command) {

                    Action changes = new Action();

                    // Only the chosen command is sent, not the action's whole command list.
                    List<Command> commands = new ArrayList<>();
                    commands.add(command);

                    changes.setCommands(commands);
                    saveChanges(changes);
                }
            });
            dialog.show(fragmentManager, SelectComponentDialogFragment.class.getSimpleName());
        }
        else {

            OldSelectCommandDialogFragment dialog = new OldSelectCommandDialogFragment();
            dialog.setSelectedCommandListener(new OldSelectCommandDialogFragment.SelectedCommandListener() {
                @Override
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
     * Asks for confirmation first; only the positive button sends the delete request.
     */
    private void deleteScene() {

        getSarahActivity().showQuestion(getString(R.string.SCENE_CREATE_DELETE), getString(R.string.ACTION_REMOVE_MESSAGE), R.string.GENERAL_BTN_DELETE, R.string.GENERAL_BTN_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (modifyActionMessage == null) { // Protect of several pressings

                        modifyActionMessage = Sarah.getInstance().deleteAction(action.getId());
                        setupTimeout();
                    }
                }
            }
        });
    }

    /**
     * Handles replies and pushed updates. For the pending request, a non-error status reply clears
     * the wait and refreshes, an error clears the wait without refreshing, and any other matching
     * message keeps waiting. For an unmatched message, any non-error status reply counts as a
     * possible data change and refreshes.
     */
    public void messageArrived(Message message) {

        Action newAction = null;
        boolean refresh = false;

        if (message.isCorrelated(modifyActionMessage)) {
            if (!message.isError()) {
                if (message.isStatusResponse()) {

                    modifyActionMessage = null;
                    hideWait();

                    refresh = true;
                }
            }
            else {
                modifyActionMessage = null;
                hideWait();
            }
        }
        else {
            if (!message.isError() && message.isStatusResponse()) { // may be a data update

                refresh = true;
            }
        }

        // A refresh looks up the action again by id; if the lookup gives null, for example after a
        // delete, the old action is kept so the rows can still be drawn.
        if (refresh) {
            if (action != null) { // protect of loosing action
                newAction = Utils.data().getAction(action.getId());
            }

            if (newAction != null) {
                action = newAction;
                // The activity also gets the reloaded action, so it holds the same object that
                // this manager edits.
                getSarahActivity().setAction(action);
            }

            // The rows are rebuilt from the reloaded action before the adapter is told to rebuild
            // and redraw.
            if (adapter != null) {
                buildList();
                adapter.rebuild();
                adapter.notifyDataSetChanged();
            }

            // close the screen if the action was deleted; data may be null or not Updates
            if (message.getData() != null && message.getData() instanceof Updates) {
                Updates updates = (Updates)message.getData();
                List<Integer> actionsDeleted = updates.getActionsDeleted();
                // Closes the screen only when this action's id is among the deleted ids; whichever
                // host is set, the fragment or the dialog, is closed.
                if (actionsDeleted != null && action != null && actionsDeleted.contains(action.getId())) {

                    if (fragment != null) {
                        getSarahActivity().popFragment(fragment, false);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Waiting feedback is delegated to the activity, so the spinner it shows is shared with the
     * rest of the screen.
     */
    protected void showWait() {
        getSarahActivity().showWait();
    }

    protected void hideWait() {
        getSarahActivity().hideWait();
    }

    /**
     * Captures the request's correlation id now, because `modifyActionMessage` may be replaced or
     * cleared before the delayed check runs. The no-argument Handler posts to the calling thread's
     * Looper, so this must run on a thread that has one, such as the UI thread.
     */
    private void setupTimeout() {
        if (modifyActionMessage != null) {
            showWait();

            final String correlationId = modifyActionMessage.getCorrelationId();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Reports a timeout only if this same request is still pending; a reply in the
                    // meantime sets the field to null, and a newer request changes the id, so
                    // either way nothing happens here.
                    if (modifyActionMessage != null && modifyActionMessage.getCorrelationId().equals(correlationId)) {

                        hideWait();
                        modifyActionMessage = null;

                        getSarahActivity().showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                    }
                }
            }, Constants.SET_ACTION_TIMEOUT);
        }
    }

    /**
     * Runs after a drag, with `items` already in the new order. The method gets the command rows'
     * sort orders in display order and compares them with a sorted copy. One drag rotates the
     * block between the first and last mismatch. Example: [1,2,3,4] with 1 dragged below 3 becomes
     * [2,3,1,4]; the first mismatch is at 0 and the last at 2. orders[2]=1 equals correct[0], so
     * the command at index 2 is sent with sort order correct[2]=3.
     */
    public void orderChanged() {
        System.out.println("EditSceneFragment setOrderChangedListener ");

        List<Integer> orders = new ArrayList<>();
        List<Command> commands = new ArrayList<>();
        for (DynamicListView.ItemWithMovableFlag i : items) {
            EditSceneItem item = (EditSceneItem) i;
            if (item.command != null) {
                orders.add(item.command.getSortOrder());
                commands.add(item.command);
            }
        }

        List<Integer> correctOrders = new ArrayList<>();
        correctOrders.addAll(orders);
        Collections.sort(correctOrders);

        // orders and correctOrders hold boxed Integers, so they are compared by value with equals.
        int leftDif = -1;
        for (int i = 0; i < orders.size(); i++) {
            if (!orders.get(i).equals(correctOrders.get(i))) {
                leftDif = i;
                break;
            }
        }

        // The last mismatch, found by scanning from the right; it is -1 exactly when the left scan
        // also found none.
        int rightDif = -1;
        for (int i = orders.size()-1; i >= 0; i--) {
            if (!orders.get(i).equals(correctOrders.get(i))) {
                rightDif = i;
                break;
            }
        }

        Command commandMoved = null;
        int targetSortOrder = -1;
        // If orders[left] belongs at the right end, the item moved down and takes the sort order
        // at its new slot. If orders[right] belongs at the left end, it moved up; for example,
        // [3,1,2] sends the command at index 0 with order 1. If neither holds, nothing is sent.
        if (leftDif != -1 && rightDif != -1) {
            if (orders.get(leftDif).equals(correctOrders.get(rightDif))) {
                commandMoved = commands.get(leftDif);
                targetSortOrder = correctOrders.get(leftDif);
            }
            else if (orders.get(rightDif).equals(correctOrders.get(leftDif))) {
                commandMoved = commands.get(rightDif);
                targetSortOrder = correctOrders.get(rightDif);
            }
        }

        if (commandMoved != null) {

            // The request carries only the command id and its new sort order; the rest of the
            // command is left out.
            Command c = new Command();
            c.setId(commandMoved.getId());
            c.setSortOrder(targetSortOrder);

            List<Command> cc = new ArrayList<>();
            cc.add(c);

            Action changes = new Action();
            changes.setCommands(cc);

            saveChanges(changes);
        }
    }

    /**
     * Only command rows respond to a click; `position` must be a valid index into `items`.
     */
    public void handleItemClick(int position) {
        System.out.println("EditSceneFragment onItemClick " + position);

        EditSceneItem item = (EditSceneItem) items.get(position);

        if (item.id == EDIT_SCENE_COMMAND) {
            editCommand(item.command.copy());
        }
    }

    public EditSceneAdapter getAdapter() {
        return adapter;
    }

    /**
     * One row of the list: `headerId` picks its sticky header group, `id` picks its row kind, and
     * `command` is set only for command rows.
     */
    private class EditSceneItem extends DynamicListView.ItemWithMovableFlagImpl {

        public int headerId;
        public int id;
        public Command command;

        public EditSceneItem(int headerId, int id) {
            super(null, false);

            this.headerId = headerId;
            this.id = id;
        }

        public EditSceneItem(int headerId, int id, Command command) {
            super(null, true);

            this.headerId = headerId;
            this.id = id;
            this.command = command;
        }
    }

    
    /**
     * Draws the rows of `items`; it reads the outer list directly, so every refill by `buildList`
     * shows up without a new adapter.
     */
    public class EditSceneAdapter extends DynamicListView.StableArrayAdapter implements DynamicListAdapter {

        public EditSceneAdapter(Context context, int textViewResourceId, ArrayList<DynamicListView.ItemWithMovableFlag> objects) {

            super(context, textViewResourceId, objects);
        }

        /**
         * Returns the outer `items` list itself, the same list that was passed to the superclass.
         */
        public ArrayList getItems() {

            return items;
        }

        /**
         * The commands header gets its own layout with an uppercased title; every other header id
         * falls through to an empty view.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            EditSceneItem item = (EditSceneItem) getItem(position);

            View v;
            String title = null;

            switch (item.headerId) {
                case EDIT_SCENE_ACTION_HEADER:
                    v = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_action_header, parent);
                    title = getString(R.string.SCENE_DETAIL_COMMANDS_HEADER).toUpperCase();

                    break;

                default:
                    v = getSarahActivity().getReusableView(convertView, R.layout.empty_view, parent);
                    break;
            }

            if (title != null) {
                SarahTextView labelTextView = v.findViewById(R.id.title);
                labelTextView.setText(title);
            }

            return v;
        }

        /**
         * Rows that return the same id are grouped under one sticky header: fixed rows return 8,
         * while command rows and the add row return 9.
         */
        @Override
        public long getHeaderId(int position) {
            EditSceneItem item = (EditSceneItem) getItem(position);
            return item.headerId;
        }

        /**
         * Counts the outer `items` list, so the count stays in step with each `buildList` refill.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Each case gets a reusable view for its layout and binds it. `label` and `hint` set
         * inside a case are applied after the switch. A non-null `hint`, set only by the name row,
         * turns on the editable text binding. Because views are reused, each branch sets
         * visibility both ways.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final EditSceneItem item = (EditSceneItem) getItem(position);

            String label = null;
            String value = "";
            String hint = null;
            boolean isDynamicService = false;
            String title = null;
            View v;

            switch (item.id) {
                // The icon frame and the "add icon" label both open the icon picker.
                case EDIT_SCENE_ICON:
                    v = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_icon_item, parent);

                    View ic = v.findViewById(R.id.iconFrame);
                    ic.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {

                            changeIcon();
                        }
                    });
                    View tv = v.findViewById(R.id.addIconLabel);
                    tv.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {

                            changeIcon();
                        }
                    });
                    ImageView iv = v.findViewById(R.id.icon);
                    // An icon id above zero is loaded at the action icon size and tinted; zero or
                    // less shows the add label instead. Both branches set the label's visibility
                    // because a reused view may still show the other state.
                    if (action.getIcon() > 0) {
                        int size = getResources().getDimensionPixelSize(R.dimen.action_icon_size);
                        UI.loadImage(action.getIcon(), size, size, iv);
                        iv.setColorFilter(ContextCompat.getColor(getContext(), R.color.whiteTwo));
                        tv.setVisibility(View.GONE);
                    }
                    else {
                        tv.setVisibility(View.VISIBLE);
                    }
                    break;
                case EDIT_SCENE_NAME:
                    v = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_edit_item, parent);

                    label = getString(R.string.SCENE_CREATE_NAME);
                    hint = getString(R.string.ACTION_NAME_PLACEHOLDER);
                    if (action.getTitle() != null) {
                        value = action.getTitle();
                    }
                    break;
                case EDIT_SCENE_REQUIRES_CONFIRMATION:
                    v = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_toggle_item, parent);
                    label = getString(R.string.SCENE_CREATE_CONFIRM);

                    // The click handler first calls the button's own `onClick` to flip its state,
                    // then reads that state into the action and saves only the confirmation field.
                    final SarahToggleButton toggleButton = v.findViewById(R.id.toggle_button);
                    toggleButton.setState(action.requiresConfirmation());
                    toggleButton.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {

                            toggleButton.onClick(v);

                            action.setRequiresConfirmation(toggleButton.getState());
                            Action changes = new Action();
                            changes.setRequiresConfirmation(action.requiresConfirmation());
                            saveChanges(changes);
                        }
                    });
                    break;
                case EDIT_SCENE_FAVORITE:
                    v = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_tick_item, parent);
                    label = getString(R.string.SCENE_CREATE_FAVORITE);

                    // The tick's state comes from `Utils.isFavorite(action)`; a tick change saves
                    // only the favorite field.
                    final SarahTickButton tick = v.findViewById(R.id.tick);
                    tick.setListener(new SarahTickButton.TickButtonListener() {
                        @Override
                        public void selected(boolean state) {

                            action.setFavorite(state);
                            Action changes = new Action();
                            changes.setFavorite(action.isFavorite());
                            saveChanges(changes);
                        }
                    });
                    tick.setState(Utils.isFavorite(action));
                    break;
                case EDIT_SCENE_SEPARATOR:
                    v = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_separator_item, parent);
                    break;

                case EDIT_SCENE_COMMAND:

                    v = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_command_item, parent);

                    SarahTextView itemTitle = v.findViewById(R.id.itemTitle);
                    SarahTextView itemLabel = v.findViewById(R.id.itemLabel);
                    ImageView clockIcon = v.findViewById(R.id.clockIcon);

                    // Every known type shows the title, and shows the subtitle only when it is
                    // non-empty; only "delay" rows show the clock icon.
                    switch (item.command.getType()) {
                        case "device_state": {

                            itemTitle.setText(item.command.getTitle());

                            String subtitle = item.command.getSubtitle();
                            if (subtitle != null && subtitle.length() > 0) {
                                itemLabel.setText(subtitle);
                                itemLabel.setVisibility(View.VISIBLE);
                            }
                            else {
                                itemLabel.setVisibility(View.GONE);
                            }
                            clockIcon.setVisibility(View.GONE);
                            break;
                        }
                        case "area_state": {

                            itemTitle.setText(item.command.getTitle());

                            String subtitle = item.command.getSubtitle();
                            if (subtitle != null && subtitle.length() > 0) {
                                itemLabel.setText(subtitle);
                                itemLabel.setVisibility(View.VISIBLE);
                            }
                            else {
                                itemLabel.setVisibility(View.GONE);
                            }
                            clockIcon.setVisibility(View.GONE);
                            break;
                        }
                        case "delay": {

                            itemTitle.setText(item.command.getTitle());

                            String subtitle = item.command.getSubtitle();
                            if (subtitle != null && subtitle.length() > 0) {
                                itemLabel.setText(subtitle);
                                itemLabel.setVisibility(View.VISIBLE);
                            }
                            else {
                                itemLabel.setVisibility(View.GONE);
                            }
                            clockIcon.setVisibility(View.VISIBLE);
                            break;
                        }
                        case "url": {

                            itemTitle.setText(item.command.getTitle());

                            String subtitle = item.command.getSubtitle();
                            if (subtitle != null && subtitle.length() > 0) {
                                itemLabel.setText(subtitle);
                                itemLabel.setVisibility(View.VISIBLE);
                            }
                            else {
                                itemLabel.setVisibility(View.GONE);
                            }
                            clockIcon.setVisibility(View.GONE);
                            break;
                        }
                        case "action": {

                            itemTitle.setText(item.command.getTitle());

                            String subtitle = item.command.getSubtitle();
                            if (subtitle != null && subtitle.length() > 0) {
                                itemLabel.setText(subtitle);
                                itemLabel.setVisibility(View.VISIBLE);
                            }
                            else {
                                itemLabel.setVisibility(View.GONE);
                            }
                            clockIcon.setVisibility(View.GONE);
                            break;
                        }
                    }

                    // The separator shows only when the next row is also a command. The add row
                    // always follows the commands, so the last command hides it. With two commands
                    // at positions 5 and 6, position 5 shows it and position 6 hides it.
                    View itemSeparator = v.findViewById(R.id.itemSeparator);
                    boolean isLast = true;
                    if ((position + 1) < items.size()) {
                        EditSceneItem nextItem = (EditSceneItem)getItem(position + 1);
                        if (nextItem.id == EDIT_SCENE_COMMAND) {
                            isLast = false;
                        }
                    }
                    else {
                        isLast = true;
                    }
                    itemSeparator.setVisibility(isLast ? View.GONE : View.VISIBLE);

                    // The confirmation text puts the scene title, or an empty string, in place of
                    // "%s"; confirming sends a one-element `commandsDeleted` list holding this
                    // row's command id.
                    ImageButton buttonDelete = v.findViewById(R.id.itemDelete);
                    buttonDelete.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {

                            getSarahActivity().showQuestion(getString(R.string.COMMAND_REMOVE_TITLE), getString(R.string.COMMAND_REMOVE_TEXT).replace("%s", action.getTitle() != null ? action.getTitle() : ""), R.string.GENERAL_BTN_DELETE, R.string.GENERAL_BTN_CANCEL, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (which == DialogInterface.BUTTON_POSITIVE) {

                                        Action changes = new Action();

                                        List<Integer> commandsDeleted = new ArrayList<>();
                                        commandsDeleted.add(item.command.getId());

                                        changes.setCommandsDeleted(commandsDeleted);

                                        saveChanges(changes);
                                    }
                                }
                            });
                        }
                    });
                    break;
                // Besides adding a command, this row holds the button that deletes the whole
                // scene.
                case EDIT_SCENE_ADD_COMMAND:
                    v = getSarahActivity().getReusableView(convertView, R.layout.edit_scene_add_item, parent);

                    View btnAdd = v.findViewById(R.id.btnAdd);
                    btnAdd.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {

                            addCommand();
                        }
                    });

                    SarahTextView textAdd = v.findViewById(R.id.textAdd);
                    String caption = getString(R.string.GENERAL_ADD);  // first letter uppercase, rest lowercase
                    // `caption` must be at least one character long, since `substring(0, 1)` fails
                    // on an empty string.
                    textAdd.setText(caption.substring(0, 1).toUpperCase() + caption.substring(1).toLowerCase());

                    SarahButton btnDeleteScene = v.findViewById(R.id.btnDeleteScene);

                    // An action with id 0 gets a disabled delete button and no new listener. For
                    // any other id, the listener ignores clicks while a request is pending.
                    if (action.getId() == 0) {
                        btnDeleteScene.setEnabled(false);
                    }
                    else {
                        btnDeleteScene.setOnClickListener(new OnSingleClickListener() {
                            @Override
                            public void onSingleClick(View view) {
                                if (modifyActionMessage == null) {
                                    deleteScene();
                                }
                            }
                        });
                        btnDeleteScene.setEnabled(true);
                    }
                    break;

                default:
                    v = convertView;
                    break;
            }

            // Sets the label text in whichever row layout the switch picked; each such layout has
            // an `R.id.label` view.
            if (label != null) {
                SarahTextView labelTextView = v.findViewById(R.id.label);
                labelTextView.setText(label);
            }
            if (isDynamicService) {
                SarahTextView labelTextView = v.findViewById(R.id.title);
                labelTextView.setText(title);
            }
            // Only the name row sets a hint, so only its layout is searched for an `R.id.value`
            // edit field.
            if (hint != null) {
                final SarahEditText valueEditText = v.findViewById(R.id.value);
                valueEditText.setText(value);
                valueEditText.setHint(hint);
                valueEditText.setListener(new SarahEditText.Listener() {
                    // A non-empty title updates the action, the screen's title view (if set) and
                    // the server. An empty title restores the previous title, shows a validation
                    // message and sends nothing. Closing the keyboard and pressing done both call
                    // this, so one edit can be saved twice.
                    private void saveIfNeeded() {
                        String title = valueEditText.getText().toString();
                        if (title.length() > 0) {
                            Action changes = new Action();
                            changes.setTitle(title);

                            action.setTitle(title);
                            if (sceneTitle != null) {
                                sceneTitle.setText(title);
                            }

                            saveChanges(changes);
                        }
                        else {
                            // roll back the empty title
                            valueEditText.setText(action.getTitle());

                            getSarahActivity().showMessage(null, getString(R.string.ACTION_VALIDATION_NAME));
                        }
                    }

                    @Override
                    public void onKeyboardClosed() {
                        saveIfNeeded();
                    }

                    @Override
                    public void onDonePressed(String text) {
                        saveIfNeeded();
                    }
                });
            }

            return v;
        }
    }

}
