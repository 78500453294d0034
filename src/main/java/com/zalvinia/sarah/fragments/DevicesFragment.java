/*
 * Builds a screen that lists devices in a sticky-header list with a search field, an edit toggle
 * and a back button, and hands nearly all behaviour to a DevicesManager. The manager supplies the
 * list adapter and receives every query change, item click and edit toggle, and the fragment
 * forwards its show, hide and message callbacks to it. The manager is created only inside
 * onCreateView, so those callbacks check it for null before forwarding, and onCreateView calls the
 * manager's onShow once itself after wiring the list.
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
import com.zalvinia.sarah.utils.DevicesManager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SearchField;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shows all devices and provides a search field
 */
public class DevicesFragment extends SarahFragment {

    private static final String TAG = "DevicesFragment";

    /**
     * Null until onCreateView assigns it, which is why onShow, onHide and messageArrived check it
     * before use.
     */
    private DevicesManager manager;

    private StickyListHeadersListView stickyList;
    private SearchField searchField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devices_fragment, container, false);
        setupDemoModeIndicator(view);

        ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(DevicesFragment.this, true);
            }
        });

        searchField = view.findViewById(R.id.searchField);
        // The suggestion callbacks do nothing and report zero suggestions. Both the final query
        // and each change while typing go to the manager as its next query. The field is read only
        // when a callback fires, so the manager assigned further down is in place by then.
        searchField.setListener(new SearchField.Listener() {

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
                manager.setNextQuery(searchString);
            }

            @Override
            public void onSearchQueryChangedWhileTyping(String searchString) {
                manager.setNextQuery(searchString);
            }
        });

        final SarahButton btnEdit = view.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                manager.toggleEditMode();
                // Reads the state after the toggle, so the button shows Done while editing and the
                // edit label otherwise.
                btnEdit.setText(getString(manager.isEditMode() ? R.string.GENERAL_BTN_DONE : R.string.MENU_DEVICES_EDIT));
            }
        });

        // Must exist before the adapter is taken from it for the list just below.
        manager = new DevicesManager(getChildFragmentManager(), getSarahActivity(), this, null);
        stickyList = view.findViewById(R.id.listView);

        stickyList.setAdapter(manager.getAdapter());
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                manager.handleItemClick(position);
            }
        });

        // Runs the manager's show handling once here, now that the view and list exist.
        manager.onShow();
        return view;
    }

    @Override
    public void onShow() {
        if (manager != null) {
            manager.onShow();
        }
    }

    @Override
    public void onHide() {
        if (manager != null) {
            manager.onHide();
        }
    }

    @Override
    public void messageArrived(Message message) {
        if (manager != null) {
            manager.messageArrived(message);
        }
    }
}
