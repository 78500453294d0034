/*
 * Builds the automation editing screen: a title view plus a drag-reorderable sticky list whose
 * adapter, item clicks and reorder events are all handled by an EditAutomationManager. The title
 * view is handed to the manager when it is constructed. Leaving is gated, because the back button
 * pops only when canPop allows, and canPop asks the manager. Incoming messages reach the manager
 * only while the fragment is attached.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.utils.EditAutomationManager;
import com.zalvinia.sarah.views.DynamicStickyListHeadersListView;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;

import se.emilsjolander.stickylistheaders.DynamicListView;

/**
 * Fragment to edit an automation
 */
public class EditAutomationFragment extends SarahFragment {

    private SarahTextView sceneTitle;
    private EditAutomationManager manager;

    private ImageButton btnBack;

    private DynamicStickyListHeadersListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.edit_automation_fragment, container, false);
        setupDemoModeIndicator(view);

        sceneTitle = view.findViewById(R.id.sceneTitle);

        // Created before the list is set up so that getAdapter below has a manager to call.
        manager = new EditAutomationManager(getChildFragmentManager(), getSarahActivity(), this, null, sceneTitle);

        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Back is ignored while the manager refuses to let the fragment be popped.
                if (EditAutomationFragment.this.canPop()) {
                    getSarahActivity().popFragment(EditAutomationFragment.this, false);
                }
            }
        });

        listView = ((DynamicStickyListHeadersListView) view.findViewById(R.id.listView));
        // The drag width comes from a dimension resource, converted to pixels.
        listView.setDragAreaWidth(getResources().getDimensionPixelSize(R.dimen.automation_item_drag_area_width));

        listView.setAdapter(manager.getAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                manager.handleItemClick(position);
            }
        });

        // Each time the user drags an item to a new place, the manager is notified.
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
        // Passes messages on only while the fragment is attached to its activity, and drops them
        // otherwise.
        if (isAdded()) {
            manager.messageArrived(message);
        }
    }

    /**
     * The decision is left entirely to the manager, and the back button uses the same check.
     */
    @Override
    public boolean canPop() {
        return manager.canPop();
    }
}
