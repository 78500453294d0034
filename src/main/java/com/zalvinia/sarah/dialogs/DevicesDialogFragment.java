/*
 * Shows the device list in a dialog, with a done button, a search field and an edit toggle. A
 * DevicesManager, made anew on each view creation with this dialog's child fragment manager,
 * supplies the list adapter and handles clicks, queries and messages. onShow starts it once the
 * list is wired, and dismissing the dialog calls onHide.
 */
package com.zalvinia.sarah.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.utils.DevicesManager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SearchField;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Landscape form of DevicesFragment: the same DevicesManager runs the list, the search and the
 * edit mode, with this dialog as its host.
 */
public class DevicesDialogFragment extends ManagerDialogFragment {

    /**
     * Null until the view is built, which is why the search and message callbacks check for it.
     */
    private DevicesManager manager;

    public DevicesDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.devices_dialog_fragment, container, false);

        SarahButton btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        SearchField searchField = view.findViewById(R.id.searchField);
        searchField.setListener(new SearchField.Listener() {

            // No suggestions here; the query filters the list as it is typed.
            @Override
            public void showSuggestions() {
            }

            @Override
            public void hideSuggestions() {
            }

            @Override
            public int getSuggestionsCount() {
                return 0;
            }

            @Override
            public void resetSuggestionsList() {
            }

            @Override
            public void onSearchQueryChanged(String searchString) {
                // The manager is assigned further down in this method, so a query event before
                // that is ignored rather than failing.
                if (manager != null) {
                    manager.setNextQuery(searchString);
                }
            }

            @Override
            public void onSearchQueryChangedWhileTyping(String searchString) {
                // Typing and a finished query both go to setNextQuery, so the list filters on each
                // change.
                if (manager != null) {
                    manager.setNextQuery(searchString);
                }
            }
        });

        final SarahButton btnEdit = view.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // No null check here: a click can only come after the manager has been assigned
                // below, in this same method.
                manager.toggleEditMode();
                // The button names the action it leads to: done while editing, edit otherwise.
                btnEdit.setText(getString(manager.isEditMode() ? R.string.GENERAL_BTN_DONE : R.string.MENU_DEVICES_EDIT));
            }
        });

        // Device dialogs opened from the list belong to this dialog's child fragment manager.
        manager = new DevicesManager(getChildFragmentManager(), (SarahActivity) getActivity(), null, this);

        StickyListHeadersListView stickyList = view.findViewById(R.id.listView);
        // The list shows whatever the manager's adapter holds, so every change goes through the
        // manager.
        stickyList.setAdapter(manager.getAdapter());
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position goes to the manager, which decides what to open.
                manager.handleItemClick(position);
            }
        });

        // Started only after the adapter and click handling are set.
        manager.onShow();

        return view;
    }

    @Override
    public void messageArrived(Message message) {
        // Messages may arrive before the view and the manager exist.
        if (manager != null) {
            manager.messageArrived(message);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Ends the manager's search thread.
        if (manager != null) {
            manager.onHide();
        }
    }
}
