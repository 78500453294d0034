/*
 * Shows one floor-plan view in a FloorPlanViewContainer, chosen by an id passed through the
 * fragment arguments. onCreateView inflates a portrait or tablet layout. On tablets a side list
 * lets the user switch views, and selectView reloads the container, the title and the list
 * highlight through the shared viewId and sarahView fields. The container reports back through a
 * listener that runs actions (asking for confirmation when needed), opens device dialogs and
 * toggles the edit menu. The overflow popup starts position, add or remove editing, and the finish
 * button leaves it again. Incoming messages go to the container first and otherwise refresh the
 * plan and dialog.
 */
package com.zalvinia.sarah.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.FloorPlanViewContainer;
import com.zalvinia.sarah.views.OnSingleClickListener;

public class ViewFragment extends SarahFragment {

    /**
     * Argument key under which getInstance stores the view id and onCreate reads it back.
     */
    private static final String ID_KEY = "id";
    private FloorPlanViewContainer floorPlanViewContainer;
    /**
     * Data-layer view currently shown; it is null when the id is not found, which updateTitle
     * renders as "?".
     */
    com.zalvinia.sarah.data.View sarahView;
    /**
     * Id of the shown view; 0 means none was requested, so onCreateView falls back to the first
     * list entry when a list exists.
     */
    private int viewId;
    private View threeDots;
    private View finishEditMode;
    private View navBarPopup;

    /**
     * Last device dialog; it is handed back to showDeviceDialog on the next device selection and
     * refreshed by messageArrived while visible.
     */
    private SarahDialogFragment dialog;
    private ListView listView;
    private ViewListAdapter adapter;
    /**
     * True when the tablet list is hidden so the plan takes the full width; then the title shows
     * the view's own name instead of the generic views title.
     */
    private boolean isExpanded;
    private ImageView btnExpand;

    /**
     * Keeping the id in the arguments bundle rather than a field lets it survive fragment
     * recreation, since onCreate reads it from there.
     */
    public static ViewFragment getInstance(int id) {
        Bundle arguments = new Bundle();
        arguments.putInt(ID_KEY, id);
        ViewFragment result = new ViewFragment();
        result.setArguments(arguments);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewId = getArguments().getInt(ID_KEY);
    }

    @Override
    public void onShow() {
        super.onShow();

        // onShow can run before onCreateView has assigned the container, hence the null check,
        // mirrored in onHide.
        if (floorPlanViewContainer != null) {
            floorPlanViewContainer.onShow();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        if (floorPlanViewContainer != null) {
            floorPlanViewContainer.onHide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is chosen by orientation; only the tablet layout holds the list and expand
        // button set up below.
        View view = inflater.inflate(UI.isPortrait(getContext()) ? R.layout.view_fragment : R.layout.view_tablet_fragment,
                container, false);
        setupDemoModeIndicator(view);

        ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(ViewFragment.this, true);
            }
        });

        floorPlanViewContainer = view.findViewById(R.id.floorPlanViewContainer);
        floorPlanViewContainer.setMode(FloorPlanViewContainer.MODE.VIEW);
        // Initial lookup; the selection step at the end of this method repeats it for whichever id
        // is finally chosen.
        sarahView = Utils.data().getView(viewId);
        if (sarahView != null) {
            updateTitle(view);

            floorPlanViewContainer.setCurrentView(sarahView);
        }

        // Tablet-only setup; in portrait listView, adapter and btnExpand stay null, which the
        // later code checks before use.
        if (!UI.isPortrait(getContext())) {
            listView = view.findViewById(R.id.listView);
            listView.setVisibility(View.VISIBLE);
            adapter = new ViewListAdapter(new ViewListSelectionChecker() {
                @Override
                public boolean isSelected(com.zalvinia.sarah.data.View view) {
                    // Highlights the row whose id matches the current viewId, which is evaluated
                    // again each time the adapter redraws after notifyDataSetChanged.
                    return view.getId() == viewId;
                }
            });
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                    // Passes the fragment root from getView() rather than the tapped row, because
                    // selectView looks up the title view inside it.
                    selectView(getView(), adapter.getItem(position).getId());
                }
            });

            btnExpand = view.findViewById(R.id.btnExpand);
            btnExpand.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Expanding hides the list and collapsing shows it again; updateTitle then
                    // switches between the view name and the generic title to match.
                    isExpanded = !isExpanded;
                    if (isExpanded) {
                        listView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                    }
                    updateTitle(getView());
                }
            });
        }
        floorPlanViewContainer.setFloorPlanViewContainerListener(new FloorPlanViewContainer.FloorPlanViewContainerListener() {
            @Override
            public void hideWait() {
                hideWaitA();
            }

            @Override
            public void showWait() {
                showWaitA();
            }

            @Override
            public void floorChanged(Area floor) {

            }

            @Override
            public void setEditOptionsEnabled(boolean enable) {
                if (enable) {
                    show3DotsContainer();
                } else {
                    hide3DotsContainer();
                }
            }

            @Override
            public void actionSelected(final Action action, final FloorPlanViewContainer.FloorPlanActionStartedListener listener) {
                // An action needing confirmation runs only after the Yes button; any other answer
                // reports actionStarted(false) to the container, while an action without
                // confirmation runs at once and reports true.
                if (action.requiresConfirmation()) {
                    getSarahActivity().showQuestion(null, getString(R.string.ACTION_CONFIRM_MESSAGE), R.string.GENERAL_BTN_YES, R.string.GENERAL_BTN_NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                runAction(action);
                                if (listener != null) {
                                    listener.actionStarted(true);
                                }
                            } else if (listener != null) {
                                listener.actionStarted(false);
                            }
                        }
                    });
                } else {
                    runAction(action);
                    if (listener != null) {
                        listener.actionStarted(true);
                    }
                }
            }

            // Starts the action through the backend; a returned message is handed to the container
            // together with the action so it can track the running action, and a null result adds
            // nothing.
            private void runAction(Action action) {
                Message message = Sarah.getInstance().runAction(action.getId());
                if (message != null) {
                    floorPlanViewContainer.addRunningMessage(message, action);
                }
            }

            @Override
            public void showQuestion(String title, String message, int okBtnResId, int cancelBtnResId, DialogInterface.OnClickListener listener) {
                getSarahActivity().showQuestion(title, message, okBtnResId, cancelBtnResId, listener);
            }

            @Override
            public void showError(String error) {
                getSarahActivity().showMessage(error);
            }

            @Override
            public void deviceSelected(Device device) {
                // The returned dialog is kept so the next selection receives it and messageArrived
                // can refresh it.
                dialog = showDeviceDialog(device, dialog);
            }
        });

        threeDots = view.findViewById(R.id.navBarThreeDots);
        threeDots.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showNavBarPopup();
            }
        });

        // The finish button and the three-dots button are shown one at a time: ending edit mode
        // hides finish and brings back the three dots.
        finishEditMode = view.findViewById(R.id.finishEditMode);
        finishEditMode.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                floorPlanViewContainer.finishEditMode();
                finishEditMode.setVisibility(View.GONE);
                threeDots.setVisibility(View.VISIBLE);
            }
        });

        navBarPopup = view.findViewById(R.id.navBarPopup);
        // Each of the three popup entries closes the popup, puts the container into an editing
        // mode and swaps the three-dots button for the finish button.
        navBarPopup.findViewById(R.id.moveIcons).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideNavBarPopup();
                floorPlanViewContainer.editPosition();
                finishEditMode.setVisibility(View.VISIBLE);
                threeDots.setVisibility(View.GONE);
            }
        });
        navBarPopup.findViewById(R.id.addIcons).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideNavBarPopup();
                floorPlanViewContainer.addIcons();
                finishEditMode.setVisibility(View.VISIBLE);
                threeDots.setVisibility(View.GONE);
            }
        });
        navBarPopup.findViewById(R.id.removeIcons).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideNavBarPopup();
                floorPlanViewContainer.removeIcons();
                finishEditMode.setVisibility(View.VISIBLE);
                threeDots.setVisibility(View.GONE);
            }
        });

        // A requested id opens the view expanded with the list hidden. With id 0 on a tablet whose
        // adapter holds, say, three views, the first one is selected and the list shown. In
        // portrait with id 0 the adapter is null, so no selection happens here.
        if (viewId != 0) {
            isExpanded = true;
            selectView(view, viewId);
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
        } else {
            if (adapter != null && adapter.getItems().size() > 0) {
                selectView(view, adapter.getItem(0).getId());
            }
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
        }

        floorPlanViewContainer.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Portrait or expanded mode shows the current view's title; the collapsed tablet mode shows
     * the list heading.
     */
    private void updateTitle(View view) {
        TextView title = view.findViewById(R.id.title);
        if (UI.isPortrait(getContext()) || isExpanded) {
            title.setText(sarahView != null ? sarahView.getTitle() : "?");
        } else {
            title.setText(getString(R.string.VIEWS_TITLE));
        }
    }


    /**
     * Leaves threeDotsContainer gone while keeping the three-dots button itself visible.
     */
    private void hide3DotsContainer() {
        View view = getView();
        if (view != null) {
            threeDots.setVisibility(View.VISIBLE);
            view.findViewById(R.id.threeDotsContainer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.threeDotsContainer).setVisibility(View.GONE);
        }
    }

    private void show3DotsContainer() {
        View view = getView();
        if (view != null) {
            threeDots.setVisibility(View.VISIBLE);
            view.findViewById(R.id.threeDotsContainer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.threeDotsContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener is on the popup itself, so a tap on the popup area outside its entries closes
     * it, while the entries keep their own click handlers.
     */
    private void showNavBarPopup() {
        navBarPopup.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideNavBarPopup();
            }
        });
        navBarPopup.setVisibility(View.VISIBLE);
    }

    private void hideNavBarPopup() {
        navBarPopup.setVisibility(View.GONE);
    }

    /**
     * The container gets the first chance at each message; only when it is absent or does not
     * handle the message does an update response refresh the plan and any visible device dialog.
     */
    @Override
    public void messageArrived(Message message) {
        if (floorPlanViewContainer == null || !floorPlanViewContainer.handleMessage(message)) {
            if (message.isUpdateResponse()) {
                if (floorPlanViewContainer != null) {
                    floorPlanViewContainer.refreshPlan();
                }
                if (dialog != null && dialog.isVisible()) {
                    dialog.refreshView();
                }
            }
        }

    }

    /**
     * Switches to another view: stores the id, reloads the data, leaves any editing mode, resets
     * the edit controls and redraws the list so the highlight follows. The given root must contain
     * the title view.
     */
    private void selectView(View view, int viewId) {
        this.viewId = viewId;
        sarahView = Utils.data().getView(viewId);
        updateTitle(view);

        floorPlanViewContainer.finishEditMode();
        finishEditMode.setVisibility(View.GONE);
        threeDots.setVisibility(View.VISIBLE);
        floorPlanViewContainer.setCurrentView(sarahView);
        floorPlanViewContainer.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
