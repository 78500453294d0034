/*
 * Builds the scene editing screen in the same way as the automation editor, but uses an
 * EditSceneManager. The manager gets the title view, supplies the list adapter, and receives item
 * clicks, reorder events and, while the fragment is attached, incoming messages. The back button
 * here pops straight away without first asking the manager.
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
import com.zalvinia.sarah.utils.EditSceneManager;
import com.zalvinia.sarah.views.DynamicStickyListHeadersListView;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;

import se.emilsjolander.stickylistheaders.DynamicListView;

/**
 * Fragment to edit a scene
 */
public class EditSceneFragment extends SarahFragment {

    private SarahTextView sceneTitle;
    private EditSceneManager manager;

    private ImageButton btnBack;

    private DynamicStickyListHeadersListView listView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.edit_scene_fragment, container, false);
        setupDemoModeIndicator(view);

        sceneTitle = view.findViewById(R.id.sceneTitle);

        // Created before the list is wired so that getAdapter below has a manager to call.
        manager = new EditSceneManager(getChildFragmentManager(), getSarahActivity(), this, null, sceneTitle);

        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Unlike the automation editor, no canPop check gates this pop.
                getSarahActivity().popFragment(EditSceneFragment.this, false);
            }
        });

        listView = ((DynamicStickyListHeadersListView) view.findViewById(R.id.listView));
        // Uses the same drag-area dimension as the automation editor.
        listView.setDragAreaWidth(getResources().getDimensionPixelSize(R.dimen.automation_item_drag_area_width));

        listView.setAdapter(manager.getAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                manager.handleItemClick(position);
            }
        });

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
        // Guarded by isAdded, so messages that arrive after the fragment is detached are dropped.
        if (isAdded()) {
            manager.messageArrived(message);
        }
    }
}
