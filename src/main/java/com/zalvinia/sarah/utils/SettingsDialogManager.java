/*
 * Builds the settings menu and carries out what its rows do. getMenus assembles MenuListItem rows
 * under four localized headers, and MenuAdapter sorts them by header rank. The adapter renders
 * them as typed list rows in portrait or settings-only mode, and otherwise as one grid row of
 * tiles per header. Row clicks go to handleItemClick, and edit rows call listeners that send a
 * partial User through Sarah.setUser. The returned request is kept in setUserMessage with a wait
 * indicator shown until a correlated reply reaches messageArrived or a 15 second timeout fires.
 * Event status replies update countError, and refresh rebuilds the rows from current data.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.NotificationHubRegistrationIntentService;
import com.zalvinia.sarah.NotificationSettings;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahActivityInterface;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.EventStatusResponse;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.User;
import com.zalvinia.sarah.data.ValueLabel;
import com.zalvinia.sarah.dialogs.DevicesDialogFragment;
import com.zalvinia.sarah.dialogs.InputStringDialogFragment;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.dialogs.SelectStringDialogFragment;
import com.zalvinia.sarah.dialogs.SystemMessagesDialogFragment;
import com.zalvinia.sarah.fragments.DevicesFragment;
import com.zalvinia.sarah.fragments.LogsFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.fragments.SelectDisplayModeFragment;
import com.zalvinia.sarah.fragments.SelectLanguageSarahFragment;
import com.zalvinia.sarah.fragments.SelectStartViewSarahFragment;
import com.zalvinia.sarah.fragments.SynchronizationFragment;
import com.zalvinia.sarah.fragments.SystemMessagesFragment;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SarahToggleButton;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Encapsulates the menu functionality
 */
public class SettingsDialogManager extends BaseManager {

    /**
     * Constants
     */
    private static final String TAG = "SettingsDialogManager";

    /**
     * State
     */
    private boolean inEditMode = false;
    /**
     * Email text the user chose to keep editing after it failed validation. While non-null it
     * replaces the stored email in the row, and getView reopens the input dialog with it. It is
     * cleared by a valid submit, by cancelling, or when the field gains focus.
     */
    private String emailEdited;
    /**
     * Phone text kept after failed validation, used the same way as emailEdited. It is also
     * cleared when the keyboard closes.
     */
    private String phoneNumberEdited;

    /**
     * Adapter for the settings ListView
     */
    private MenuAdapter adapter;

    /**
     * Message returned as a response to an user settings change
     */
    private Message setUserMessage;

    /**
     * Flag indicating we are setting the client push handle so we can set a correct value in the
     * settings once the backend has answered
     */
    private boolean settingClientPushHandle = false;

    /**
     * Holds the count of unhandled error events to be shown in menu
     */
    private int countError = 0;

    /**
     * Holds the pending message for event status
     */
    private Message eventStatusMessage;

    /**
     * Represents the headers for the ListView
     */
    Hashtable<String, Integer> order = new Hashtable<>();

    /**
     * When true, getMenus adds only the user settings rows, and the adapter uses list layouts in
     * every orientation.
     */
    private boolean settingsOnly;

    /**
     * Passes the collaborators to BaseManager.init. The adapter, and with it the menu data, is not
     * built here but on the first getMenuAdapter call.
     */
    public SettingsDialogManager(FragmentManager fragmentManager, SarahActivityInterface sarahActivity,
                                 SarahFragment sarahFragment, SarahDialogFragment SarahDialogFragment,
                                 boolean settingsOnly) {
        super.init(fragmentManager, sarahActivity, sarahFragment, SarahDialogFragment);
        this.settingsOnly = settingsOnly;
    }

    /**
     * Creates the adapter on first use, and its constructor immediately builds the rows through
     * getMenus. handleItemClick and the event status branch of messageArrived read the adapter
     * field directly, so they expect this to have been called first.
     */
    public MenuAdapter getMenuAdapter() {
        if (adapter == null) {
            adapter = new MenuAdapter(getContext());
        }
        return adapter;
    }

    /**
     * Delegates to the activity interface; setupTimeout, the registration path and each user edit
     * submit call this.
     */
    public void showWait() {
        getSarahActivity().showWait();
    }

    /**
     * Called when a correlated reply arrives, on timeout, or from showError.
     */
    public void hideWait() {
        getSarahActivity().hideWait();
    }

    /**
     * Creates a wait timeout in which messages must arrive
     */
    private void setupTimeout() {

        // Don't setup if there is no message to deal with
        if (setUserMessage == null) {
            // With no pending request there is nothing to time out, so neither the spinner nor a
            // timer is started.
            return;
        }

        // Show wait on UI thread
        showWait();

        // Store correlation id
        final String correlationId = setUserMessage.getCorrelationId();

        // Prepare handler
        Handler timeoutHandler = new Handler();

        // Post delayed executor
        timeoutHandler.postDelayed(new Runnable() {

            // Fires 15000 ms after the request. The captured correlation id makes a stale timer
            // harmless: if a newer request replaced setUserMessage, or messageArrived already
            // cleared it, the ids differ or the field is null, and nothing happens.
            @Override
            public void run() {

                // Update things
                if (setUserMessage != null && setUserMessage.getCorrelationId().equals(correlationId)) {

                    // Hide wait
                    hideWait();

                    // Set to null message
                    setUserMessage = null;

                    // Dialog with timeout message
                    getSarahActivity().showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                }
            }
        }, 15000L);
    }

    /**
     * Enum defining types of row in ListView
     */
    enum ITEM_TYPE {
        /**
         * Chooses the layout and binding in MenuAdapter.getView and in the tablet tile adapter.
         * iconAndArrow has no case of its own and falls to the default icon row.
         */
        iconAndArrow, staticIconAndArrow, arrow, tick, toggle, select, select_external, edit,
        edit_with_info, phone_number, email, warning, notifications, value
    }

    ;

    /**
     * Custom item to display menu items, belongs to category which is a String representing a header in listView
     */
    private class MenuListItem {

        /**
         * The category must be one of the header strings put into order, because both the sort and
         * getHeaderId look it up there.
         */
        public String category;
        public String name;
        public String subName;
        /**
         * resId is the icon the default branches load; staticIconId is used only by
         * staticIconAndArrow tiles.
         */
        public int resId, staticIconId;
        public ITEM_TYPE itemType;
        public boolean selected;
        /**
         * For select rows, getView shows list.get(selectedIndex), so the index must be valid for
         * the list.
         */
        Vector<String> list;
        int selectedIndex;
        /**
         * Holds a View.OnClickListener for toggle rows or a SarahEditText.Listener for the edit
         * types, and is cast to the expected type where it is used.
         */
        public Object listener;
        /**
         * Decides what handleItemClick does: open a Service, push a SarahFragment, show a
         * SarahDialogFragment, run an action keyed by a string resource id, or start an activity
         * for a Class. Rows with a null tag do nothing when clicked.
         */
        public Object tag;
        /**
         * Decides whether warning rows show the alert icon, or the alert variant of the tile
         * image.
         */
        boolean warningVisible;
        /**
         * Non-null only on the landscape header rows that getMenus creates; each element there
         * becomes one grid tile.
         */
        public MenuListItems subitems;

        /**
         * Default icon row whose image comes from resId.
         */
        public MenuListItem(String category, String name, int resId) {
            this.category = category;
            this.name = name;
            this.resId = resId;
            itemType = ITEM_TYPE.iconAndArrow;
        }

        /**
         * Tick row showing subName as a grey secondary label.
         */
        public MenuListItem(String category, String name, String localized) {
            this.category = category;
            this.name = name;
            subName = localized;
            itemType = ITEM_TYPE.tick;
        }

        /**
         * Explicit type; getMenus uses it for value rows, where subName is the displayed value.
         */
        public MenuListItem(String category, String name, String localized, ITEM_TYPE type) {
            this.category = category;
            this.name = name;
            subName = localized;
            itemType = type;
        }

        /**
         * Plain arrow row; also the starting point for the fluent setters below.
         */
        public MenuListItem(String category, String name) {
            this.category = category;
            this.name = name;
            itemType = ITEM_TYPE.arrow;
        }

        /**
         * Toggle row. selected is the saved setting, and the listener becomes the click handler of
         * the whole row.
         */
        public MenuListItem(String category, String name, boolean selected, View.OnClickListener listener) {
            this.category = category;
            this.name = name;
            itemType = ITEM_TYPE.toggle;
            this.listener = listener;
            this.selected = selected;
        }

        /**
         * Each setter overwrites itemType and returns this, so calls can be chained and the last
         * setter chosen decides the row type.
         */
        public MenuListItem setAsArrow() {
            itemType = ITEM_TYPE.arrow;
            return this;
        }

        /**
         * In list mode this shares the arrow layout; the icon id is used only on grid tiles.
         */
        public MenuListItem setAsStaticIconAndArrow(int iconId) {
            itemType = ITEM_TYPE.staticIconAndArrow;
            staticIconId = iconId;
            return this;
        }

        /**
         * Shorthand for a plain edit row.
         */
        public MenuListItem setAsEditbox(String text, SarahEditText.Listener listener) {
            return setAsEditbox(text, ITEM_TYPE.edit, listener);
        }

        /**
         * subName is the initial text, and the listener receives Done and keyboard-closed events
         * from the field or the input dialog.
         */
        public MenuListItem setAsEditbox(String text, ITEM_TYPE type, SarahEditText.Listener listener) {
            itemType = type;
            subName = text;
            this.listener = listener;
            return this;
        }

        /**
         * Bound with a phone input type, so the input dialog opened for it inherits that type.
         */
        public MenuListItem setAsPhoneNumber(String text, SarahEditText.Listener listener) {
            itemType = ITEM_TYPE.phone_number;
            this.listener = listener;
            subName = text;
            return this;
        }

        /**
         * Bound with an email input type for both the inline field and the dialog.
         */
        public MenuListItem setAsEmail(String text, SarahEditText.Listener listener) {
            itemType = ITEM_TYPE.email;
            this.listener = listener;
            subName = text;
            return this;
        }

        /**
         * Edit row whose layout has an icon on the right.
         */
        public MenuListItem setAsEditboxWithInfo(String text, SarahEditText.Listener listener) {
            itemType = ITEM_TYPE.edit_with_info;
            this.listener = listener;
            subName = text;
            return this;
        }

        /**
         * In getMenus the list holds only the current label at index 0; the actual choice happens
         * in the fragment stored as tag.
         */
        public MenuListItem setAsSelect(Vector<String> list, int selectedIndex) {
            itemType = ITEM_TYPE.select;
            this.list = list;
            this.selectedIndex = selectedIndex;
            return this;
        }

        /**
         * subName is shown as the current value, for example the selected instance's setting name.
         */
        public MenuListItem setAsSelectExternal(String text) {
            itemType = ITEM_TYPE.select_external;
            subName = text;
            return this;
        }

        /**
         * The flag picks the icon visibility in list mode and the image on tiles.
         */
        public MenuListItem setAsWarning(boolean warningVisible) {
            itemType = ITEM_TYPE.warning;
            this.warningVisible = warningVisible;
            return this;
        }

        /**
         * Shows countError, not any value stored on the item.
         */
        public MenuListItem setAsNotifications() {
            itemType = ITEM_TYPE.notifications;
            return this;
        }

        /**
         * Sets the object handleItemClick dispatches on.
         */
        public MenuListItem setTag(Object tag) {
            this.tag = tag;
            return this;
        }
    }

    /**
     * Convenience object to place multiple items at a time
     */
    public class MenuListItems extends Vector<MenuListItem> {
    }

    ;

    /**
     * Builds menu data
     */
    MenuListItems getMenus() {

        // Invalidate user
        Utils.data().invalidateUser();

        // Get user
        User user = Utils.data().getUser();

        // Load strings with header names
        String SERVICES = getString(R.string.MENU_HEADER_SERVICES);
        String SYSTEM = getString(R.string.MENU_HEADER_SYSTEM);
        String USER = getString(R.string.MENU_HEADER_USER);
        String SUBSCRIPTIONS = getString(R.string.MENU_HEADER_SUBSCRIPTIONS);

        // Save order
        order.put(SERVICES, 0);
        // These ranks order the headers in MenuAdapter.loadData and serve as sticky header ids.
        // For example, an item in SYSTEM gets id 1 and sorts after every SERVICES item and before
        // every USER item. The table is refilled with the same keys on each call.
        order.put(SYSTEM, 1);
        order.put(USER, 2);
        order.put(SUBSCRIPTIONS, 3);

        // On tablets the items of a header are grouped as subitems of a single row
        MenuListItem services_for_later = null;
        MenuListItem system_for_later = null;
        // Rows are collected in insertion order; loadData sorts them by header afterwards.
        MenuListItems items = new MenuListItems();

        // Settings-only mode skips the services and system sections entirely.
        if (settingsOnly) {
            addUserSettings(USER, items, user);
        } else {

            // Add services to SERVICES
            MenuListItems servicesList = null;
            // Only services flagged visible in the app become rows.
            List<Service> services = Utils.data().getServices();

            // The log line lists every service with its visibility, including the ones that are
            // skipped.
            for (Service s : services) {
                SarahLog.d(TAG, "SERVICE " + s.getTitle() + " " + s.getKey() + " visible: " + s.isVisibleInApp());
                if (s.isVisibleInApp()) {

                    // In portrait each service becomes its own row in items.
                    if (UI.isPortrait(getContext())) {
                        servicesList = items;
                    } else {
                        // In landscape the first visible service creates the single SERVICES
                        // header row, and later services join its subitems. For example, three
                        // visible services give one row with three tiles; with none visible, no
                        // SERVICES row exists.
                        if (servicesList == null) {
                            services_for_later = new MenuListItem(SERVICES, null);
                            services_for_later.subitems = new MenuListItems();
                            servicesList = services_for_later.subitems;
                            items.add(services_for_later);
                        }
                    }

                    // The Service tag makes a click open it, and the image id drives the icon row
                    // or tile.
                    servicesList.add(new MenuListItem(SERVICES, s.getTitle(), s.getImage())
                            .setTag(s));
                }
            }

            // Add SYSTEM items
            MenuListItems systemList;

            // Unlike services, the landscape SYSTEM group row is created unconditionally, because
            // it always receives at least the history and trades entries.
            if (UI.isPortrait(getContext())) {
                systemList = items;
            } else {
                system_for_later = new MenuListItem(SYSTEM, null);
                system_for_later.subitems = new MenuListItems();
                systemList = system_for_later.subitems;
                items.add(system_for_later);
            }

            // System messages
            systemList.add(new MenuListItem(SYSTEM, getString(R.string.MENU_CELL_HISTORY))
                    .setAsNotifications().setTag(UI.isPortrait(getContext()) ? new SystemMessagesFragment()
                            : new SystemMessagesDialogFragment()));

            // Gewerke
            boolean warningVisible = Utils.data().errorDevicesExist();
            // The warning flag reflects whether any device reports an error. The tag type follows
            // orientation, so handleItemClick either pushes a fragment (portrait) or shows a
            // dialog (landscape).
            systemList.add(new MenuListItem(SYSTEM, getString(R.string.MENU_CELL_TRADES))
                    .setAsWarning(warningVisible).setTag(UI.isPortrait(getContext()) ? new DevicesFragment()
                            : new DevicesDialogFragment()));

            // The switch-instance row sits in the SYSTEM group only in landscape outside demo
            // mode; in portrait addUserSettings adds the same row under the user header.
            if (!Utils.data().isDemoMode() && !UI.isPortrait(getContext())) {
                // Read first/currently selected Sarah
                SarahIds sarahIds = SarahIds.loadSarahIds();
                SarahId sarahId = sarahIds.getSelected();

                // "--" is shown when no instance is selected.
                String sarahName = "--";
                if (sarahId != null) {
                    sarahName = sarahId.getSettingName();
                }

                // Switch Sarah Instance
                systemList.add(new MenuListItem(SYSTEM, getString(R.string.SWITCH_SARAH_CELL_TITLE))
                        .setAsSelectExternal(sarahName).setTag(LoginActivity.class));
            }

            // Version, log and logout rows exist only in non-production builds.
            if (!Constants.IS_PRODUCTION) {
                // App version
                systemList.add(new MenuListItem(SYSTEM, getString(R.string.MENU_CELL_APP_VERSION),
                        "1.6.1", ITEM_TYPE.value));

                // Backend version
                String backendVersion;

                // Demo mode has no backend, so it reports "Demo" instead of asking Settings.
                if (Utils.data().isDemoMode()) {
                    backendVersion = "Demo";
                } else {
                    backendVersion = Settings.getInstance().getBackendVersion();
                }

                // A backend version not yet known is shown as "?".
                if (backendVersion == null) {
                    backendVersion = "?";
                }

                systemList.add(new MenuListItem(SYSTEM, getString(R.string.MENU_CELL_BACKEND_VERSION),
                        backendVersion, ITEM_TYPE.value));

                // Send logs
                systemList.add(new MenuListItem(SYSTEM, getString(R.string.MENU_CELL_SEND_LOGS))
                        .setAsArrow().setTag(R.string.MENU_CELL_SEND_LOGS));

                // Logout
                systemList.add(new MenuListItem(SYSTEM, getString(R.string.MENU_CELL_LOGOUT))
                        .setAsArrow().setTag(R.string.MENU_CELL_LOGOUT));
            }

            // Demo mode has nothing to synchronize. The Integer tag is the string id that
            // handleItemClick switches on.
            if (!Utils.data().isDemoMode()) {
                systemList.add(new MenuListItem(SYSTEM, getString(R.string.MENU_CELL_SYNCHRONIZE))
                        .setAsStaticIconAndArrow(R.drawable.icn_system_refresh)
                        .setTag(R.string.MENU_CELL_SYNCHRONIZE));
            }

            // Add user settings
            if (UI.isPortrait(getContext())) {
                // In landscape without settingsOnly, no USER rows are added at all.
                addUserSettings(USER, items, user);
            }
        }

        // Result
        return items;
    }

    /**
     * Sends the push setting to the backend server
     */
    private void setClientPushHandle(boolean value) {

        // A fresh User carrying only the push flag, so the backend receives a partial update.
        final User user = new User();
        // The local setting changes at once; the backend copy is updated only after the correlated
        // reply in messageArrived.
        Settings.getInstance().setPushSetting(value);
        user.setClientPushHandle(value);
        // Tells messageArrived that the next correlated reply confirms the push change.
        settingClientPushHandle = true;

        // The returned request is what messageArrived and the timeout match replies against.
        setUserMessage = Sarah.getInstance().setUser(user);
        // The activity reference may be null; then no spinner or timeout is started, though the
        // request was already sent.
        SarahActivity sa = getSarahActivity().get();

        if (sa != null) {
            // Posted to the UI thread so that setupTimeout's Handler binds to the main looper and
            // the wait indicator is changed on that thread.
            sa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupTimeout();
                }
            });
        }
    }

    /**
     * Ends the wait started by registerPushNotifications. It uses the exception's localized
     * message when one was passed, otherwise the generic error title.
     */
    private void showError(Exception exc) {
        hideWait();
        String msg = getString(R.string.GENERAL_ERROR_TITLE);
        if (exc != null) {
            msg = exc.getLocalizedMessage();
        }
        getSarahActivity().showMessage(msg);
    }

    /**
     * Receives registration results. The WeakReference keeps the handler from holding the manager
     * alive; if the manager was collected, results are dropped.
     */
    static class RegistrationHandler extends Handler {
        private final WeakReference<SettingsDialogManager> manager;

        RegistrationHandler(SettingsDialogManager manager) {
            this.manager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(android.os.Message msg) {

            SettingsDialogManager target = manager.get();
            switch (msg.what) {

                // Registration succeeded
                case NotificationHubRegistrationIntentService.MSG_REGISTRATION_SUCCESS:
                    // Registration gave a hub id, so the backend can now be told to push to this
                    // client.
                    if (target != null) {
                        target.setClientPushHandle(true);
                    }
                    break;

                // Registration failed
                case NotificationHubRegistrationIntentService.MSG_REGISTRATION_ERROR:
                    // The failure cause travels in the message bundle under "exception"; when it
                    // is absent, showError falls back to the generic title.
                    Exception exc = null;
                    Bundle data = msg.getData();
                    if (data != null) {
                        exc = (Exception) data.getSerializable("exception");
                    }
                    if (target != null) {
                        target.showError(exc);
                    }
                    break;

                // Unknown message codes go to the base Handler.
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Registration needs MainActivity; from any other host nothing happens and no spinner is
     * shown.
     */
    private void registerPushNotifications() {

        if (getSarahActivity() instanceof MainActivity) {


            MainActivity mainActivity = (MainActivity) getSarahActivity();

            // The spinner is cleared by showError on failure; on success setClientPushHandle
            // restarts the wait for the backend reply.
            showWait();
            mainActivity.registerWithNotificationHubs(new RegistrationHandler(this));
        }
    }

    /**
     * Appends the user section to items in this order: switch instance (portrait, non-demo), push
     * toggle, language, name/email/phone edits when a user is loaded, start view, and display
     * mode.
     */
    private void addUserSettings(String USER, MenuListItems items, User user) {

        // Add user settings
        if (!Utils.data().isDemoMode() && UI.isPortrait(getContext())) {

            // Read first/currently selected Sarah
            SarahIds sarahIds = SarahIds.loadSarahIds();
            // Same selection lookup as in the landscape system section, but placed under the user
            // header.
            SarahId sarahId = sarahIds.getSelected();

            // "--" marks that no instance is selected.
            String sarahName = "--";
            if (sarahId != null) {
                sarahName = sarahId.getSettingName();
            }

            // Switch Sarah Instance
            items.add(new MenuListItem(USER, getString(R.string.SWITCH_SARAH_CELL_TITLE))
                    .setAsSelectExternal(sarahName).setTag(LoginActivity.class));
        }

        // Add push setting
        items.add(new MenuListItem(USER, getString(R.string.MENU_CELL_PUSH),
                Settings.getInstance().getPushSetting(), new OnSingleClickListener() {

            // Reads the toggle's state before acting: off means the user is turning push on.
            @Override
            public void onSingleClick(View v) {

                // Detect possible states of PUSH notifications
                SarahToggleButton stb = v.findViewById(R.id.toggle_button);
                // Turning on with a stored hub id only informs the backend; without one,
                // registration runs first, and RegistrationHandler then calls
                // setClientPushHandle(true). Turning off informs the backend directly.
                if (!stb.getState()) {

                    String regId = Settings.getInstance().getNotificationHubId();
                    // A null or empty id counts as not registered.
                    boolean alreadyRegistered = regId != null && !regId.isEmpty();

                    // In case device is already registered with Azure
                    if (alreadyRegistered) {
                        setClientPushHandle(true);
                    } else {
                        registerPushNotifications();
                    }
                } else {
                    setClientPushHandle(false);
                }
            }
        }));

        // Language
        // Find device attribute 'language'
        DeviceAttribute da = Utils.data().getDeviceAttribute("base.language");
        // The language row needs both the device attribute listing the languages and a loaded
        // user.
        if (da != null && user != null) {

            // Stays empty when the user has no language or no label matches.
            String currentLanguageName = "";
            String currentLanguageCode = user.getLanguage();

            if (currentLanguageCode != null) {

                List<ValueLabel> valueLabels = da.getValueLabels();
                for (ValueLabel vl : valueLabels) {
                    SarahLog.d(TAG, "LANGUAGE " + vl.getLabel() + "  " + vl.getValue());
                    // Matches case-insensitively, so code "DE" matches value "de"; if several
                    // match, the last one wins.
                    if (vl.getValue().compareToIgnoreCase(currentLanguageCode) == 0) {
                        currentLanguageName = vl.getLabel();
                    }
                }
            }

            // A one-element list at index 0 lets the select layout show the current label.
            Vector<String> lang = new Vector<>();
            lang.add(currentLanguageName);
            items.add(new MenuListItem(USER, getString(R.string.MENU_CELL_LANGUAGE))
                    .setAsSelect(lang, 0).setTag(new SelectLanguageSarahFragment()));
        }

        // The name, email and phone rows are editable fields of the loaded user and are skipped
        // without one.
        if (user != null) {
            // User first name
            items.add(new MenuListItem(USER,
                    getString(R.string.MENU_FIRST_NAME)).setAsEditbox(user.getFirstName(), new SarahEditText.Listener() {
                // Leaving the field without Done rebuilds the rows from user data, which discards
                // the typed text.
                @Override
                public void onKeyboardClosed() {
                    inEditMode = false;
                    refresh();
                }

                @Override
                public void onDonePressed(String text) {
                    // Sends only the first name. The spinner stays until a correlated reply or the
                    // timeout, and the reply triggers refresh so the new value shows.
                    showWait();
                    User user = new User();
                    user.setFirstName(text);
                    setUserMessage = Sarah.getInstance().setUser(user);
                    setupTimeout();
                    inEditMode = false;
                }
            }));

            // User last name
            items.add(new MenuListItem(USER,
                    getString(R.string.MENU_LAST_NAME)).setAsEditbox(user.getLastName(), new SarahEditText.Listener() {
                // Same behaviour as the first-name row.
                @Override
                public void onKeyboardClosed() {
                    inEditMode = false;
                    refresh();
                }

                @Override
                public void onDonePressed(String text) {
                    // Sends only the last name, otherwise like the first-name submit.
                    showWait();
                    User user = new User();
                    user.setLastName(text);
                    setUserMessage = Sarah.getInstance().setUser(user);
                    setupTimeout();
                    inEditMode = false;
                }
            }));

            // User email
            items.add(new MenuListItem(USER,
                    getString(R.string.MENU_CELL_EMAIL)).setAsEmail((emailEdited != null ? emailEdited : user.getEmail()), new SarahEditText.Listener() {
                // Drops edit mode and rebuilds; a pending emailEdited is kept here, unlike the
                // phone row.
                @Override
                public void onKeyboardClosed() {
                    inEditMode = false;
                    refresh();
                }

                @Override
                public void onDonePressed(final String text) {

                    // isValidEmail accepts empty text, so clearing the email is sent as is. On
                    // invalid text a question dialog offers to keep editing.
                    if (!isValidEmail(text)) {
                        // Show confirmation dialog
                        getSarahActivity().showQuestion(getString(R.string.INVALID_EMAIL_TITLE),
                                getString(R.string.INVALID_EMAIL_TEXT), R.string.GENERAL_EDIT, R.string.GENERAL_BTN_CANCEL,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        // Keeping stores the text so the rebuilt row shows it and
                                        // getView reopens the input dialog; cancelling discards
                                        // it.
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            emailEdited = text;
                                        } else {
                                            emailEdited = null;
                                        }
                                        refresh();
                                    }
                                });
                    } else {
                        showWait();
                        User user = new User();
                        user.setEmail(text);
                        // Pending text is cleared before sending, so the refresh after the reply
                        // shows the backend value.
                        emailEdited = null;
                        setUserMessage = Sarah.getInstance().setUser(user);
                        setupTimeout();
                    }
                }
            }));

            // User phone number
            MenuListItem phoneNumberListItem = new MenuListItem(USER, getString(R.string.MENU_CELL_PHONE));
            // Pending invalid text takes precedence over the stored cell phone.
            items.add(phoneNumberListItem.setAsPhoneNumber((phoneNumberEdited != null ? phoneNumberEdited : user.getCellPhone()), new SarahEditText.Listener() {
                @Override
                public void onKeyboardClosed() {
                    inEditMode = false;
                    // Closing the keyboard also drops pending phone text, so a refresh shows the
                    // stored number again.
                    phoneNumberEdited = null;
                    refresh();
                }

                @Override
                public void onDonePressed(final String text) {

                    // Validation depends on the context, presumably for locale-aware rules; an
                    // invalid number leads to the same keep-or-cancel dialog as email.
                    if (!Utils.isValidPhoneNumber(getContext(), text)) {
                        // Show confirmation dialog
                        getSarahActivity().showQuestion(getString(R.string.INVALID_PHONE_TITLE),
                                getString(R.string.INVALID_PHONE_TEXT), R.string.GENERAL_EDIT, R.string.GENERAL_BTN_CANCEL,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            // Kept text makes getView reopen the dialog on the
                                            // next bind.
                                            phoneNumberEdited = text;
                                        } else {
                                            phoneNumberEdited = null;
                                        }
                                        refresh();
                                    }
                                });
                    } else {
                        showWait();
                        User user = new User();

                        user.setCellPhone(text);

                        phoneNumberEdited = null;
                        setUserMessage = Sarah.getInstance().setUser(user);
                        setupTimeout();
                        inEditMode = false;
                    }
                }
            }));
        }

        // A null start view shows an empty label.
        Vector<String> startScreen = new Vector<>();
        SelectStartViewSarahFragment.StartView sv = SelectStartViewSarahFragment.getSelectedStartView(getContext());
        startScreen.add((sv != null ? sv.name : ""));
        items.add(new MenuListItem(USER, getString(R.string.MENU_CELL_START_VIEW))
                .setAsSelect(startScreen, 0).setTag(new SelectStartViewSarahFragment()));

        // Add display mode settings
        int dm = SelectDisplayModeFragment.getDisplayMode(getContext());
        // The single label shows portrait only when the stored mode equals ORIENTATION_PORTRAIT;
        // every other value shows landscape.
        Vector<String> displayMode = new Vector<>();
        displayMode.add(getString(dm == Configuration.ORIENTATION_PORTRAIT ? R.string.DISPLAY_MODE_PORTRAIT : R.string.DISPLAY_MODE_LANDSCAPE));
        items.add(new MenuListItem(USER, getString(R.string.MENU_CELL_DISPLAY_MODE))
                .setAsSelect(displayMode, 0).setTag(new SelectDisplayModeFragment()));
    }

    /**
     * Validate email with Patterns class
     *
     * @param target email that needs to validated
     * @return true if target is empty or a valid email
     */
    public static final boolean isValidEmail(CharSequence target) {
        return TextUtils.isEmpty(target) || android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Chooses between editing in a dialog and editing inline in the row; returning true sends
     * every edit row through showDialogInput.
     */
    private boolean useDialogInput() {
        return true;
    }

    /**
     * Builds the dialog from the row's name, current text and the field's input type. Entered text
     * goes to the row listener's onDonePressed, the same path as pressing Done inline, so
     * validation and sending happen there.
     */
    private void showDialogInput(final MenuListItem item, final int inputType) {
        final InputStringDialogFragment dialog = InputStringDialogFragment.newInstance(item.name, item.subName, inputType);
        dialog.setInputStringListener(new InputStringDialogFragment.InputStringListener() {
            @Override
            public void stringEntered(String text) {
                ((SarahEditText.Listener) item.listener).onDonePressed(text);
            }

            @Override
            public void dialogCanceled() {
                // Cancelling drops any kept invalid email or phone and leaves edit mode, so
                // refresh shows stored values again.
                emailEdited = null;
                phoneNumberEdited = null;
                inEditMode = false;
                refresh();
            }
        });
        // Shown on the child fragment manager of the host.
        dialog.show(getChildFragmentManager(), SelectStringDialogFragment.class.getSimpleName());
    }

    /**
     * Any list type item click
     */
    public void handleItemClick(final int position) {
        // -1 means no subitem, so the row itself is used.
        handleItemClick(position, -1);
    }

    /**
     * Any grid type item click or in case item has subitems, like on tablet
     */
    public void handleItemClick(final int position, final int subposition) {

        // position indexes the sorted list held by the adapter.
        MenuListItem item = (MenuListItem) adapter.getItem(position);

        // A subitem is used only for a valid index; otherwise the row itself is kept. For example,
        // subposition 2 on the landscape SYSTEM row selects its third tile. A group row has no
        // tag, so clicking it without a valid subitem does nothing.
        if (item.subitems != null && subposition >= 0 && item.subitems.size() > subposition) {
            item = item.subitems.get(subposition);
        }

        SarahLog.d(TAG, "MenuListItem clicked " + item);

        // Rows without a tag, such as values, toggles and edit fields, handle their own input or
        // do nothing.
        if (item.tag != null) {
            // Service rows open the service through the activity.
            if (item.tag instanceof Service) {
                Service service = (Service) item.tag;
                SarahLog.d(TAG, "MenuListItem clicked " + service.getKey());
                getSarahActivity().openService(service);
            } else if (item.tag instanceof SarahFragment) {
                // Any hosting dialog is dismissed before navigating to the fragment.
                if (dialog != null) {
                    dialog.dismiss();
                }
                getSarahActivity().pushFragment((SarahFragment) item.tag, true);
            } else if (item.tag instanceof SarahDialogFragment) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                SarahDialogFragment dialogFragment = (SarahDialogFragment) item.tag;
                // Dialog fragments are shown on the child fragment manager, tagged with their
                // class name.
                dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getName());
            } else if (item.tag instanceof Integer) {
                // Integer tags are the string resource ids assigned in getMenus.
                switch ((int) item.tag) {
                    // Opens the log screen after closing the host dialog.
                    case R.string.MENU_CELL_SEND_LOGS:
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        getSarahActivity().pushFragment(new LogsFragment(), true);
                        break;

                    // Logout asks first and then performs a full clear: preferences, database and
                    // cache files.
                    case R.string.MENU_CELL_LOGOUT:
                        // Show confirmation dialog
                        getSarahActivity().showQuestion(getString(R.string.CLEAR_CACHE_ALERT_TITLE), "",
                                R.string.GENERAL_BTN_YES, R.string.GENERAL_BTN_NO,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            logout(true);
                                        }
                                    }
                                });
                        break;

                    // Portrait opens the synchronization screen. Landscape asks, then calls
                    // logout(false), which keeps preferences and deletes only this instance's data
                    // before returning to login.
                    case R.string.MENU_CELL_SYNCHRONIZE:
                        if (UI.isPortrait(getContext())) {
                            getSarahActivity().pushFragment(new SynchronizationFragment(), true);
                        } else {
                            // Show confirmation dialog
                            getSarahActivity().showQuestion(getString(R.string.SYNCHRONIZATION_CONFIRM_DIALOG_TITLE),
                                    getString(R.string.SYNCHRONIZATION_CONFIRM_DIALOG_TEXT),
                                    R.string.GENERAL_BTN_PROCEED, R.string.GENERAL_BTN_CANCEL,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int button) {
                                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                                logout(false);
                                            }
                                        }
                                    });
                        }
                        break;
                }
            } else if (item.tag instanceof Class) {
                SarahLog.d(TAG, "got here");
                // Switch Sarah, start LoginActivity for resulting new Sarah
                if (item.tag == LoginActivity.class) {
                    // Without a MainActivity the click has no effect.
                    MainActivity ma = getSarahActivity().getMainActivity();
                    if (ma != null) {
                        ma.startSwitchSarahActivityForResult();
                    }
                }
            }
        }
    }

    /**
     * Logs out the current user
     */
    public void logout(boolean clearDatabase) {

        // Get the current clientId to use it to remove items from internal cache
        String clientId = Sarah.getInstance().getClientId();

        // Disconnect from Sarah
        SarahLog.d(TAG, "Disconnecting from Sarah...");
        // The client id was read first so the per-client caches can still be purged after
        // disconnecting.
        Sarah.getInstance().disconnect();

        // Delete user settings
        if (clearDatabase) {
            SarahLog.d(TAG, "Deleting user preferences...");
            // Preferences are wiped only on a full clear; synchronization keeps them.
            Settings.getInstance().purge();
        }

        // Delete database
        SarahLog.d(TAG, "Deleting database...");
        // In-memory data is invalidated in both modes.
        Utils.data().invalidate();
        if (clearDatabase) {
            // A full clear deletes the database without an instance argument and removes every
            // top-level entry of the app cache directory.
            Database.deleteDatabase(null);
            try {
                File dir = getContext().getCacheDir();

                if (dir != null && dir.isDirectory()) {
                    String[] children = dir.list();
                    // Each entry is deleted on its own; a failure is not checked, and the loop
                    // moves on to the next entry.
                    for (int i = 0; i < children.length; i++) {
                        SarahLog.d(TAG, "Deleting file: " + children[i] + "...");
                        new File(dir, children[i]).delete();
                    }
                }
            } catch (Exception e) {
                // Errors while clearing the cache are only printed, so logout still continues.
                e.printStackTrace();
            }
        } else {
            // A partial clear removes this instance's database and its cached images, floor
            // backgrounds and videos, using the captured client id.
            Database.deleteDatabase(Sarah.getInstance());
            // Delete cached images and video files
            ImageCache.purge(getContext(), clientId);
            FloorBackgroundImageCache.purge(getContext(), clientId);
            VideoCache.purge(getContext(), clientId);
        }


        // The hub registration is removed in both modes. Any exception is only printed, so logout
        // still returns to login.
        NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                NotificationSettings.HubListenConnectionString, getSarahActivity().getMainActivity());
        try {
            hub.unregister();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Logout to the login activity
        getSarahActivity().get().returnToLogin();
    }

    /**
     * Custom adapter for the SettingsDialogManager ListView
     */
    public class MenuAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        /**
         * Sorted rows; replaced as a whole by loadData.
         */
        private List<MenuListItem> items;
        private LayoutInflater inflater;

        /**
         * Builds the rows immediately, so the adapter has content from its first use.
         */
        public MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            loadData();
        }

        /**
         * Copies the rows from getMenus and sorts them by header rank. Collections.sort is stable,
         * so rows under one header keep the order getMenus added them in. For example, push,
         * language and name stay in that order under USER.
         */
        public void loadData() {
            List<MenuListItem> data = new ArrayList<>();
            data.addAll(getMenus());
            Collections.sort(data, new Comparator<MenuListItem>() {
                @Override
                public int compare(MenuListItem lhs, MenuListItem rhs) {
                    // Ranks range from 0 to 3, so the subtraction cannot overflow.
                    return order.get(lhs.category) - order.get(rhs.category);
                }
            });
            // The caller must call notifyDataSetChanged afterwards, as refresh does.
            this.items = data;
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
            // The position doubles as the id; ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int itemPosition, View convertView, ViewGroup parent) {

            // Recycle convertView
            final MenuListItem item = (MenuListItem) getItem(itemPosition);
            // getReusableView on the main activity reuses convertView when it fits the layout,
            // otherwise inflates it.
            final SarahActivity activity = getSarahActivity().getMainActivity();
            // List rows are used in portrait or settings-only mode. Otherwise each row is a header
            // group shown as a grid.
            if (UI.isPortrait(getContext()) | settingsOnly) {
                switch (item.itemType) {
                    case staticIconAndArrow:
                    case arrow:
                        // Arrow and static-icon rows share the select layout and set only the
                        // label.
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_select, parent);

                        // Localized name
                        TextView name = convertView.findViewById(R.id.label);
                        name.setText(item.name);
                        break;

                    case tick:
                        // Tick rows show the name plus the grey secondary label from subName.
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_checkbox, parent);
                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        TextView localizedStyled = convertView.findViewById(R.id.label_gray);
                        ((TextView) localizedStyled).setText(item.subName);
                        break;

                    case value:
                        // Value rows show the name and subName, for example the backend version.
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_value, parent);

                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        TextView value = convertView.findViewById(R.id.value);
                        value.setText(item.subName);
                        break;

                    case toggle:
                        // The toggle row's whole view is the click target, via the listener stored
                        // on the item.
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_toggle, parent);
                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        SarahToggleButton stb = convertView.findViewById(R.id.toggle_button);

                        String regId = Settings.getInstance().getNotificationHubId();
                        boolean alreadyRegistered = regId != null && !regId.isEmpty();
                        boolean notificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();


                        // Shows on only when system notifications are allowed, the saved setting
                        // is on, and a hub id is stored. For example, a saved true with no hub id
                        // shows off.
                        stb.setState(notificationsEnabled && item.selected && alreadyRegistered);
                        // While notifications are blocked, the toggle is disabled and the row
                        // listener removed, so onSingleClick cannot run.
                        stb.setEnabled(notificationsEnabled);
                        convertView.setOnClickListener(notificationsEnabled ? (View.OnClickListener) item.listener : null);
                        break;

                    case edit:
                        SarahLog.d(TAG, "MenuFragment edit");
                        // Plain edit rows use the default input type of the field.
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_edit, parent);

                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        final SarahEditText et = convertView.findViewById(R.id.edit);
                        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        et.setSingleLine();
                        et.setText(item.subName);
                        // Done and keyboard-closed events from the field go to the row's listener.
                        et.setListener((SarahEditText.Listener) item.listener);

                        // In dialog mode the field works like a button: gaining focus clears it at
                        // once and opens the input dialog instead.
                        if (useDialogInput()) {
                            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    SarahLog.d(TAG, "hasFocus: " + hasFocus);
                                    // inEditMode true makes messageArrived skip refreshes from
                                    // update responses, so the rows are not rebuilt under the
                                    // user.
                                    inEditMode = hasFocus;
                                    if (hasFocus) {
                                        et.clearFocus();
                                        showDialogInput(item, et.getInputType());
                                    }
                                }
                            });
                        } else {
                            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    SarahLog.d(TAG, "hasFocus: " + hasFocus);
                                    inEditMode = hasFocus;
                                }
                            });
                        }
                        break;

                    case phone_number:
                        SarahLog.d(TAG, "MenuFragment phone_number");
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_edit, parent);

                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        final SarahEditText etp = convertView.findViewById(R.id.edit);
                        etp.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        // The phone input type is also passed on to the dialog.
                        etp.setInputType(InputType.TYPE_CLASS_PHONE);
                        etp.setSingleLine();
                        etp.setText(item.subName);
                        etp.setListener((SarahEditText.Listener) item.listener);

                        if (useDialogInput()) {
                            etp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    SarahLog.d(TAG, "hasFocus: " + hasFocus);
                                    inEditMode = hasFocus;
                                    if (hasFocus) {
                                        // Focusing starts a fresh edit, so kept invalid text is
                                        // dropped before the dialog opens.
                                        phoneNumberEdited = null;
                                        etp.clearFocus();
                                        showDialogInput(item, etp.getInputType());
                                    }
                                }
                            });
                            // Kept invalid text reopens the dialog during binding, prefilled
                            // because subName came from phoneNumberEdited. This repeats on each
                            // bind until the text is submitted, cancelled, or dropped on focus.
                            if (phoneNumberEdited != null) {
                                showDialogInput(item, etp.getInputType());
                                inEditMode = true;
                            }
                        } else {
                            etp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    SarahLog.d(TAG, "hasFocus: " + hasFocus);
                                    inEditMode = hasFocus;
                                }
                            });
                            if (phoneNumberEdited != null) {
                                // Inline mode instead focuses the field and forces the soft
                                // keyboard open to continue editing.
                                etp.requestFocusFromTouch();
                                inEditMode = true;
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                            }
                        }
                        break;

                    case email:
                        SarahLog.d(TAG, "MenuFragment email");
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_edit, parent);

                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        final SarahEditText ete = convertView.findViewById(R.id.edit);
                        ete.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        // Email variation with the text class gives an email keyboard, inline and
                        // in the dialog.
                        ete.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                        ete.setSingleLine();
                        ete.setText(item.subName);
                        ete.setListener((SarahEditText.Listener) item.listener);

                        if (useDialogInput()) {
                            ete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    SarahLog.d(TAG, "hasFocus: " + hasFocus);
                                    inEditMode = hasFocus;
                                    if (hasFocus) {
                                        // Focusing starts a fresh edit and drops kept invalid
                                        // email.
                                        emailEdited = null;
                                        ete.clearFocus();
                                        showDialogInput(item, ete.getInputType());
                                    }
                                }
                            });
                            // Kept invalid email reopens the dialog on bind, as for the phone row.
                            if (emailEdited != null) {
                                showDialogInput(item, ete.getInputType());
                                inEditMode = true;
                            }
                        } else {
                            ete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    SarahLog.d(TAG, "hasFocus: " + hasFocus);
                                    inEditMode = hasFocus;
                                }
                            });
                            // Inline mode refocuses the field and forces the keyboard open.
                            if (emailEdited != null) {
                                ete.requestFocusFromTouch();
                                inEditMode = true;
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                            }
                        }
                        break;

                    case edit_with_info:
                        SarahLog.d(TAG, "MenuFragment edit_with_info");
                        // Same handling as a plain edit row, using the layout with a right icon.
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_edit_right_icon, parent);

                        name = convertView.findViewById(R.id.label);

                        name.setText(item.name);
                        final SarahEditText eti = convertView.findViewById(R.id.edit);

                        eti.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        eti.setSingleLine();
                        eti.setText(item.subName);
                        eti.setListener((SarahEditText.Listener) item.listener);
                        if (useDialogInput()) {
                            eti.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    SarahLog.d(TAG, "hasFocus: " + hasFocus);
                                    inEditMode = hasFocus;
                                    if (hasFocus) {
                                        eti.clearFocus();
                                        showDialogInput(item, eti.getInputType());
                                    }
                                }
                            });
                        } else {
                            eti.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    SarahLog.d(TAG, "hasFocus: " + hasFocus);
                                    inEditMode = hasFocus;
                                }
                            });
                        }
                        break;

                    case select_external:
                        // subName is the current value, for example the selected instance name.
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_select, parent);

                        // Item label
                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        // Selected item
                        TextView selected = convertView.findViewById(R.id.label_selected);
                        selected.setText(item.subName);
                        break;

                    case select:
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_select, parent);

                        // Item label
                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        // Selected item
                        selected = convertView.findViewById(R.id.label_selected);
                        // Shows the current label at selectedIndex.
                        selected.setText(item.list.get(item.selectedIndex));

                        break;

                    case warning:
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_warning, parent);

                        // Localized name
                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        // Warning symbol display or not
                        View icon = convertView.findViewById(R.id.icon);
                        // INVISIBLE keeps the icon's space, so labels line up whether or not the
                        // warning shows.
                        icon.setVisibility(item.warningVisible ? View.VISIBLE : View.INVISIBLE);
                        break;

                    case notifications:
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item_notifications, parent);

                        // Localized name
                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);

                        TextView labelNotifications = convertView.findViewById(R.id.label_notifications);
                        // The count is read from countError at bind time, so notifyDataSetChanged
                        // is enough after an update.
                        labelNotifications.setText("" + countError);

                        // Show the label only if there are notifications
                        convertView.findViewById(R.id.label_notifications).setVisibility(countError > 0 ? View.VISIBLE : View.GONE);
                        break;

                    // Icon rows such as services load resId into a square of service_icon_size.
                    default:
                        // System cell design
                        convertView = activity.getReusableView(convertView, R.layout.menu_list_item, parent);

                        // Resize
                        final int size = getResources().getDimensionPixelSize(R.dimen.service_icon_size);
                        UI.loadImageKeepAspect(item.resId, size, size, (ImageView) convertView.findViewById(R.id.icon));

                        // Localized name
                        name = convertView.findViewById(R.id.label);
                        name.setText(item.name);
                        break;
                }

            } else {

                // Grid menu system cell design
                convertView = activity.getReusableView(convertView, R.layout.menu_list_tablet_item, parent);
                GridView gridView = convertView.findViewById(R.id.gridView);

                BaseAdapter gridAdapter = new BaseAdapter() {
                    @Override
                    public int getCount() {
                        // A row without subitems renders an empty grid.
                        return item.subitems != null ? item.subitems.size() : 0;
                    }

                    @Override
                    public Object getItem(int position) {
                        return item.subitems.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Tile ids are unused; clicks use the position.
                        return 0;
                    }

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {

                        // Recycle view
                        MenuListItem subitem = (MenuListItem) getItem(position);
                        // Tiles are recycled, so every visibility below is reset before the
                        // type-specific branch runs.
                        View gridConvertView = activity.getReusableView(convertView, R.layout.menu_tile, parent);

                        // Set title
                        SarahTextView title = gridConvertView.findViewById(R.id.title);
                        title.setText(subitem.name);

                        // Icon and label
                        ImageView icon = gridConvertView.findViewById(R.id.icon);
                        SarahTextView label = gridConvertView.findViewById(R.id.label);

                        // Resize the image, keep aspect ratio
                        final int size = getResources().getDimensionPixelSize(R.dimen.service_tablet_icon_size);

                        SarahTextView labelNotifications = gridConvertView.findViewById(R.id.label_notifications);
                        // Defaults: the icon is shown and both text labels are hidden.
                        icon.setVisibility(View.VISIBLE);
                        label.setVisibility(View.GONE);
                        labelNotifications.setVisibility(View.GONE);

                        switch (subitem.itemType) {

                            case staticIconAndArrow:
                                // Static-icon tiles show their fixed drawable.
                                icon.setImageResource(subitem.staticIconId);
                                break;

                            case value:
                                // Value tiles show the value text in place of an icon.
                                icon.setVisibility(View.GONE);
                                label.setVisibility(View.VISIBLE);
                                label.setText(subitem.subName);
                                break;

                            case select_external:
                                // The switch-instance tile uses the login logo.
                                icon.setImageResource(R.drawable.icn_login_logo);
                                break;

                            case warning:
                                // The alert variant of the trades image appears when error devices
                                // exist.
                                icon.setImageResource(subitem.warningVisible ? R.drawable.icn_gewerke_alert : R.drawable.icn_gewerke);
                                break;

                            // The notifications tile always shows the count, including zero, with
                            // a background and text color that depend on whether it is above zero.
                            case notifications:
                                icon.setVisibility(View.GONE);
                                labelNotifications.setVisibility(View.VISIBLE);
                                labelNotifications.setText(String.valueOf(countError));
                                labelNotifications.setBackgroundResource(countError > 0 ? R.drawable.notifications_tablet_bg : R.drawable.notifications_tablet_0_bg);
                                labelNotifications.setTextColor(ContextCompat.getColor(getContext(), countError > 0 ? R.color.whiteTwo : R.color.warmGreySeven));
                                break;

                            default:
                                // Service tiles load their image at the tablet icon size.
                                UI.loadImageKeepAspect(subitem.resId, size, size, icon);
                                break;
                        }

                        return gridConvertView;
                    }
                };

                gridView.setAdapter(gridAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A tile click passes the outer row's position and the tile position, so
                        // handleItemClick can pick the subitem.
                        SettingsDialogManager.this.handleItemClick(itemPosition, position);
                    }
                });
            }
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            // A new header is inflated only when there is no recycled view; the layout is chosen
            // by orientation at that point.
            if (convertView == null) {
                convertView = inflater.inflate((UI.isPortrait(getContext()) | settingsOnly) ? R.layout.menu_list_header : R.layout.menu_list_tablet_header, parent, false);
            }

            MenuListItem item = (MenuListItem) getItem(position);
            SarahTextView title = convertView.findViewById(R.id.label);
            // The header text is the row's localized category.
            title.setText(item.category);

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            MenuListItem item = (MenuListItem) getItem(position);
            // Adjacent rows with the same rank share one sticky header.
            return order.get(item.category);
        }
    }

    /**
     * Asks the backend for event status since the stored time and keeps the request, so
     * messageArrived can match the reply and update countError.
     */
    public void getEventStatus() {
        final Date since = Settings.getInstance().getEventSince();
        eventStatusMessage = Sarah.getInstance().getEventStatus(since);
    }

    /**
     * Handles the incoming message for needed updates
     */
    public void messageArrived(final Message message) {

        // A correlated status response to the pending user change ends that request.
        if (setUserMessage != null && message.isStatusResponse() && message.isCorrelated(setUserMessage)) {

            // Handle push setting changed on server
            if (settingClientPushHandle) {
                settingClientPushHandle = false;
                Settings.getInstance().setBackendPushSetting(Settings.getInstance().getPushSetting());
            }

            // Hide wait
            hideWait();

            // Set to null message
            setUserMessage = null;

            // Update layout
            refresh();

        } else if (eventStatusMessage != null && "status_response".equals(message.getType()) && message.isCorrelated(eventStatusMessage)) {
            // An error reply leaves eventStatusMessage set and the count unchanged.
            if (!message.isError()) {
                if (message.isCorrelated(eventStatusMessage)) {
                    EventStatusResponse response = (EventStatusResponse) message.getData();
                    countError = response.getCountError();
                    eventStatusMessage = null;
                    // Only rebinding is needed, since the count is read at bind time; the rows are
                    // not rebuilt.
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (!inEditMode && message.isUpdateResponse()) {
            // Update layout
            refresh();
        }
    }

    /**
     * Refreshes the current contents of the list view and the display on the screen.
     */
    public void refresh() {
        // Does nothing before the adapter exists; otherwise it reloads and sorts the rows, then
        // rebinds them.
        if (adapter != null) {
            SarahLog.d(TAG, "Refreshing layout in SettingsDialogManager");
            adapter.loadData();
            adapter.notifyDataSetChanged();
        }
    }
}
