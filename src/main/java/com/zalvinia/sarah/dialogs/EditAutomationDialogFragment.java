/*
 * Edits an automation in a dialog. An EditAutomationManager, built with this dialog's child
 * fragment manager and the title view, supplies the sortable list's adapter. It also handles item
 * clicks, reordering and incoming messages. Closing is guarded: only the done button ends the
 * dialog here, and only when the manager's canPop allows it.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.utils.EditAutomationManager;
import com.zalvinia.sarah.views.DynamicStickyListHeadersListView;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import se.emilsjolander.stickylistheaders.DynamicListView;

/**
 * Landscape form of EditAutomationFragment: the same EditAutomationManager edits the automation
 * the activity holds (getAction), with this dialog as its host. Leaving goes through the
 * manager's canPop, which asks before an incomplete automation is left.
 */
public class EditAutomationDialogFragment extends ManagerDialogFragment {

    /**
     * Assigned in onCreateView; messages check for null because they can arrive before that.
     */
    private EditAutomationManager manager;

    public EditAutomationDialogFragment() {
    }

    /**
     * Back and taps beside the dialog would skip the completeness check, so only the done
     * button closes it.
     */
    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.edit_automation_dialog_fragment, container, false);

        SarahTextView sceneTitle = view.findViewById(R.id.sceneTitle);

        // Made on each view creation. The title view is looked up first because the manager takes
        // it in its constructor.
        manager = new EditAutomationManager(getChildFragmentManager(), (SarahActivity) getActivity(), null, this, sceneTitle);

        SarahButton btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // When canPop says no, the manager has asked the user and dismisses this dialog
                // itself if the user chooses to leave anyway.
                if (manager.canPop()) {
                    dismiss();
                }
            }
        });

        DynamicStickyListHeadersListView listView = view.findViewById(R.id.listView);
        // The drag area width comes from a dimension resource shared with the scene list.
        listView.setDragAreaWidth(getResources().getDimensionPixelSize(R.dimen.automation_item_drag_area_width));
        listView.setAdapter(manager.getAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                manager.handleItemClick(position);
            }
        });
        // After a row is dragged to a new place the manager is told, so its order follows the
        // list.
        listView.setOrderChangedListener(new DynamicListView.OrderChangedListener() {
            @Override
            public void orderChanged() {
                manager.orderChanged();
            }
        });

        return view;
    }

    @Override
    public void messageArrived(Message message) {
        // isAdded drops messages that arrive while the dialog is not attached, so the manager is
        // only called while it is.
        if (manager != null && isAdded()) {
            manager.messageArrived(message);
        }
    }
}
