/*
 * Shows the user's dashboard widgets in a grid and lets the user reorder and hide them in edit
 * mode. loadWidgets fills WidgetManager and WidgetGridLayout from the data layer's widget item
 * list, and loadedWidgetItems records which list instance is on screen. The WidgetHandler
 * callbacks either open a widget's target screen or save order and visibility changes locally,
 * setting hasChanged. When edit mode is left with changes, they are sent to the backend straight
 * away in demo mode; otherwise the user chooses between sending them and keeping a local
 * dashboard. Update responses either complete the pending setWidgetItems request or, if the
 * widgets changed elsewhere during editing, lead to a question before reloading.
 */
package com.zalvinia.sarah.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.data.Widget;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.utils.WidgetManager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.WidgetGridLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the dashboard
 */

public class DashboardFragment extends SarahFragment {
    private SarahButton btnEdit;

    private WidgetGridLayout widgetGridLayout;
    private WidgetManager widgetManager;

    /**
     * Toggled by btnEdit; it also decides whether an external change is applied at once or only
     * after the user is asked.
     */
    private boolean editMode = false;
    /**
     * Set by the move and show callbacks and reset on entering edit mode; checked when edit mode
     * is left.
     */
    private boolean hasChanged = false;
    private boolean createdInPortrait;

    /**
     * Prevents stacking a second reload question while one is still open.
     */
    private boolean showingWarning = false;

    /**
     * The list instance currently on screen; loadWidgets compares it by reference and moveWidget
     * reorders it in place. Null forces the next load to rebuild.
     */
    private List<WidgetItem> loadedWidgetItems;
    /**
     * Pending setWidgetItems request; cleared by its correlated response or by the timeout in
     * applyChanges.
     */
    private Message setWidgetItemsMessage;

    public DashboardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_fragment, container, false);
        createdInPortrait = UI.isPortrait(getContext());

        setupDemoModeIndicator(view);

        btnEdit = view.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                editMode = !editMode;
                if (!editMode) {
                    // Changes are handled only on leaving edit mode, and only if something was
                    // moved or shown or hidden.
                    if (hasChanged) {
                        if (Utils.data().isDemoMode()) {
                            applyChanges();
                        } else {
                            // Yes sends the changes and marks the dashboard as not local; No saves
                            // every widget item locally inside one Database acquire and release
                            // block and marks the dashboard as local.
                            getSarahActivity().showQuestion("", getString(R.string.DASHBOARD_VISIBLE_ALERT), R.string.GENERAL_BTN_YES, R.string.GENERAL_BTN_NO, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        applyChanges();
                                        Settings.getInstance().setHasLocalDashboard(false);
                                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        List<WidgetItem> widgetItems = Utils.data().getWidgetItems();
                                        Database.acquire();
                                        for (WidgetItem widgetItem : widgetItems) {
                                            widgetItem.save();
                                        }
                                        Database.release();
                                        Settings.getInstance().setHasLocalDashboard(true);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Entering edit mode starts a fresh change tracking.
                    hasChanged = false;
                }
                // Runs on both transitions so the button text and the grid's edit state follow
                // editMode.
                updateEditMode();
            }
        });

        widgetGridLayout = view.findViewById(R.id.widgetGridLayout);
        widgetGridLayout.setFragmentManager(getChildFragmentManager());

        widgetManager = new WidgetManager(new WidgetManager.WidgetHandler() {
            @Override public void openWidget(WidgetItem widgetItem) {
                // Chooses the screen by widget type; an unknown widget or an unlisted type opens
                // nothing.
                Widget widget = Utils.data().getWidget(widgetItem.getWidgetId());
                if (widget != null) {
                    switch (widget.getType()) {
                        case "surveillance_device":
                            // A device id of 0 means the widget has no device; then the service's
                            // only device is opened, if it has exactly one.
                            int deviceId = widget.getDeviceId();
                            if (deviceId == 0) {
                                Service service = Utils.data().getService("surveillance");
                                if (service != null) {
                                    ServiceStatus status = service.getStatus();
                                    if (status != null) {
                                        List<Integer> devices = status.getDevices();
                                        if (devices != null && devices.size() == 1) {
                                            // The single device is used only if it is known.
                                            if (Utils.data().getDevice(devices.get(0)) != null) {
                                                deviceId = devices.get(0);
                                            }
                                        }
                                    }
                                }
                            }
                            // If no device could be found, nothing is opened.
                            if (deviceId != 0) {
                                getSarahActivity().pushFragment(SurveillanceDetailsFragment.getInstance(deviceId), true);
                            }
                            break;
                        case "widget_base":
                            // A device id takes precedence over a service id; if both are 0,
                            // nothing opens.
                            if (widget.getDeviceId() != 0) {
                                DetailsFragment fragment = new DetailsFragment();

                                Bundle args = new Bundle();
                                args.putInt("device_id", widget.getDeviceId());
                                fragment.setArguments(args);

                                getSarahActivity().pushFragment(fragment, true);
                            } else if (widget.getServiceId() != 0) {
                                getSarahActivity().openService(Utils.data().getService(widget.getServiceId()));
                            }
                            break;
                        // All three energy widget types open the same energy service.
                        case "energy_consumption_current":
                        case "energy_consumption_circuit":
                        case "energy_consumption_device":
                            getSarahActivity().openService(Utils.data().getService("energy"));
                            break;
                        case "security_status":
                            getSarahActivity().openService(Utils.data().getService("security"));
                            break;
                        case "activitysimulation_status":
                            getSarahActivity().openService(Utils.data().getService("activity_simulation"));
                            break;
                    }
                }
            }

            @Override
            public void moveWidget(WidgetItem widgetItem, int sortOrder) {
                // Removes the item, inserts it before the first remaining item that meets the
                // condition below, or appends it if none does, then renumbers sortOrder from 0.
                // The moved item still holds its old sortOrder during the scan. Example: A0 B1 C2
                // D3 with A moved to 2 gives B C A D, so A becomes 2; D moved to 1 gives A D B C.
                if (loadedWidgetItems != null) {
                    loadedWidgetItems.remove(widgetItem);

                    int location = 0;
                    boolean added = false;
                    for (WidgetItem wi : loadedWidgetItems) {
                        if ((widgetItem.getSortOrder() < sortOrder && wi.getSortOrder() > sortOrder) || (widgetItem.getSortOrder() >= sortOrder && wi.getSortOrder() >= sortOrder)) {
                            loadedWidgetItems.add(location, widgetItem);
                            added = true;
                            break;
                        }
                        location++;
                    }
                    if (!added) {
                        loadedWidgetItems.add(widgetItem);
                    }

                    // All renumbered items are saved inside one acquire and release pair.
                    Database.acquire();
                    int so = 0;
                    for (WidgetItem wi : loadedWidgetItems) {
                        wi.setSortOrder(so++);
                        wi.save();
                    }
                    Database.release();

                    hasChanged = true;
                }
            }

            @Override
            public void showWidget(WidgetItem widgetItem, boolean visible) {
                // Visibility is saved locally at once; the backend sees it only through
                // applyChanges.
                widgetItem.setVisible(visible);

                Database.acquire();
                widgetItem.save();
                Database.release();

                hasChanged = true;
            }
        });
        // Loaded only after widgetManager exists, because loadWidgets does nothing without it.
        loadWidgets(false);

        return view;
    }

    private void applyChanges() {
        // Each change copies only the id, visibility and sortOrder of an item.
        List<WidgetItem> widgetItems = Utils.data().getWidgetItems();
        List<WidgetItem> changes = new ArrayList<>();
        for (WidgetItem wi : widgetItems) {
            WidgetItem change = new WidgetItem();
            change.setId(wi.getId());
            change.setVisible(wi.isVisible());
            change.setSortOrder(wi.getSortOrder());
            changes.add(change);
        }

        showWait();
        setWidgetItemsMessage = Sarah.getInstance().setWidgetItems(changes);
        if (setWidgetItemsMessage != null) {
            final String correlationId = setWidgetItemsMessage.getCorrelationId();
            // After 15000 ms the timeout fires only if the same request is still pending, matched
            // by correlation id; a response that arrived, or a newer request, makes it do nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (setWidgetItemsMessage != null && setWidgetItemsMessage.getCorrelationId().equals(correlationId)) {
                        hideWait();
                        setWidgetItemsMessage = null;
                        showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                    }
                }
            }, 15000);
        }
    }

    @Override
    public void messageArrived(Message message) {
        // isAdded prevents dialogs and layout work on a fragment that is no longer attached.
        if (message.isUpdateResponse() && isAdded()) {
            boolean externalChange = false;
            // Only the response to the pending request hides the wait indicator; any other update
            // is checked for dashboard changes made elsewhere.
            if (message.isCorrelated(setWidgetItemsMessage)) {
                hideWait();
                setWidgetItemsMessage = null;
            } else {
                externalChange = hasDashboardChanged(message);
            }
            // Always reloads; the flag only decides whether a reload during editing needs the
            // user's approval.
            loadWidgets(externalChange);
        }
    }

    @Override
    public void onShow() {
        if (isAdded()) {
            // Clearing the reference forces a rebuild, since loadWidgets skips a list it already
            // shows.
            loadedWidgetItems = null;
            loadWidgets(false);
        }
    }

    private void updateEditMode() {
        btnEdit.setText(getString(editMode ? R.string.GENERAL_BTN_DONE : R.string.DASHBOARD_EDIT_BTN_TITLE));
        widgetGridLayout.setAllWidgetsAvailableForEdit(editMode);
    }

    /**
     * Returns true if any widget was deleted, or if any user widget item in the update is new or
     * differs from the loaded item with the same id in sortOrder or visibility. For example, a
     * loaded id 5 at sortOrder 2 and an update with id 5 at sortOrder 3 returns true. With no user
     * items or nothing loaded, only deletions count.
     */
    private boolean hasDashboardChanged(Message message) {
        Updates updates = (Updates)message.getData();
        if (updates.getWidgetsDeleted() != null && updates.getWidgetsDeleted().size() > 0) return true;

        if (updates.getUser() != null && updates.getUser().getWidgetItems() != null && loadedWidgetItems != null) {
            HashMap<Integer, WidgetItem> widgetMap = new HashMap<>();
            for (WidgetItem oldItem : loadedWidgetItems) {
                widgetMap.put(oldItem.getId(), oldItem);
            }

            for (WidgetItem newItem : updates.getUser().getWidgetItems()) {
                WidgetItem oldItem = widgetMap.get(newItem.getId());
                if (oldItem == null || newItem.getSortOrder() != oldItem.getSortOrder() || newItem.isVisible() != oldItem.isVisible()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void loadWidgets(boolean externalChange) {
        if (widgetManager != null) {
            List<WidgetItem> widgetItems = Utils.data().getWidgetItems();
            // Rebuilds only when the data layer hands back a different list instance from the one
            // on screen.
            if (widgetItems != loadedWidgetItems) {
                // An external change during edit mode, with no local dashboard, is not applied;
                // answering yes reloads, and this check is repeated then.
                if (externalChange && editMode && !Settings.getInstance().hasLocalDashboard()) {
                    // ask whether to reload the externally changed dashboard
                    if (!showingWarning) {
                        showingWarning = true;
                        getSarahActivity().showQuestion("", getString(R.string.DASHBOARD_WIDGETS_UPDATED_MESSAGE), R.string.GENERAL_BTN_YES, R.string.GENERAL_BTN_NO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingWarning = false;
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    loadWidgets(false);
                                }
                            }
                        });
                    }
                } else {
                    // Recorded before the rebuild so later reference checks and moveWidget use
                    // this list.
                    loadedWidgetItems = widgetItems;

                    widgetManager.clear();
                    for (WidgetItem widgetItem : widgetItems) {
                        widgetManager.addWidgetItem(widgetItem);
                    }

                    widgetGridLayout.clear();
                    widgetGridLayout.setWidgetHandler(widgetManager.getWidgetHandler());
                    // The grid is built by iterating the manager rather than the raw list, and
                    // items whose widget is unknown are skipped.
                    for (WidgetItem widgetItem : widgetManager) {
                        Widget widget = Utils.data().getWidget(widgetItem.getWidgetId());
                        if (widget != null) {
                            widgetGridLayout.createWidget(widget, widgetItem);
                        }
                    }

                    updateEditMode();
                    // Edit state is applied before visibility is updated, so the grid uses the
                    // current mode.
                    widgetGridLayout.updateVisibleWidgets();
                }
            }
        }
    }

    @Override
    protected void showWait() {
        showWaitA();
    }

    @Override
    protected void hideWait() {
        hideWaitA();
    }
}
