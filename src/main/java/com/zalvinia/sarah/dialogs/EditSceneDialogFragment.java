/*
 * Edits a scene in a dialog. An EditSceneManager, made on each view creation with this dialog's
 * child fragment manager and the title view, supplies the sortable list's adapter. It also handles
 * item clicks, reordering and messages. The done button closes at once, with no check like the one
 * in the automation dialog.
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
import com.zalvinia.sarah.utils.EditSceneManager;
import com.zalvinia.sarah.views.DynamicStickyListHeadersListView;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import se.emilsjolander.stickylistheaders.DynamicListView;

/**
 * Landscape form of EditSceneFragment: the same EditSceneManager edits the scene the activity
 * holds (getAction), with this dialog as its host, which it dismisses when the scene is deleted.
 */
public class EditSceneDialogFragment extends ManagerDialogFragment {

    /**
     * Null until onCreateView has run, which is why messageArrived checks for it.
     */
    private EditSceneManager manager;

    public EditSceneDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.edit_scene_dialog_fragment, container, false);

        SarahTextView sceneTitle = view.findViewById(R.id.sceneTitle);

        // The manager gets the title view in its constructor, so it is looked up first.
        manager = new EditSceneManager(getChildFragmentManager(), (SarahActivity) getActivity(), null, this, sceneTitle);

        SarahButton btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Closes without asking the manager first.
                dismiss();
            }
        });

        DynamicStickyListHeadersListView listView = view.findViewById(R.id.listView);
        // Uses the same drag area width resource as the automation list.
        listView.setDragAreaWidth(getResources().getDimensionPixelSize(R.dimen.automation_item_drag_area_width));
        // The adapter comes from the manager, so the rows reflect its scene.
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
                // Keeps the manager's order in step with a row dragged to a new place.
                manager.orderChanged();
            }
        });

        return view;
    }

    @Override
    public void messageArrived(Message message) {
        // Late replies after the dialog is gone are dropped.
        if (manager != null && isAdded()) {
            manager.messageArrived(message);
        }
    }
}
