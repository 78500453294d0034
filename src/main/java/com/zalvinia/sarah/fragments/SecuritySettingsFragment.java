/*
 * Lists the security service's configurable actions as toggles under three sticky headers, arming,
 * disarming and alarming, built from the matching lists of the current "security" status. loadData
 * flattens the three lists into one list of items tagged with a header id. The adapter reads that
 * shared items field for rows, headers and ids. Flipping a toggle sends a status holding just that
 * one object and its new active flag. The list itself is rebuilt from loadData when an update
 * response or error arrives and whenever the fragment is shown again.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.SecurityObject;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SarahToggleButton;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SecuritySettingsFragment extends SarahFragment {

    private static final String TAG = "SecuritySettings";
    /**
     * Section constants, also returned as each row's sticky header id; they only need to differ
     * from one another.
     */
    private static final int HEADER_ARMING = 1;
    private static final int HEADER_DISARMING = 2;
    private static final int HEADER_ALARMING = 3;

    /**
     * Replaced as a whole by loadData on refresh rather than edited in place; the adapter reads
     * this field on every call, so notifyDataSetChanged after reassignment is enough.
     */
    private List<SecuritySettingsListItem> items;
    private StickyListHeadersListView stickyList;

    private StickyListHeadersAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.security_settings_layout, container, false);

        setupDemoModeIndicator(view);

        ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                getSarahActivity().popFragment(SecuritySettingsFragment.this, true);
            }
        });

        items = loadData();
        stickyList = view.findViewById(R.id.listView);
        adapter = new SecuritySettingsAdapter();
        stickyList.setAdapter(adapter);

        return view;
    }

    /**
     * Sections are appended in the order arming, disarming, alarming so each header's rows are
     * consecutive, which StickyListHeaders needs to show one header per group. Example: two armed
     * actions and one disarmed give header ids [1, 1, 2] and two headers. A missing service,
     * status or list yields fewer or no rows, never null.
     */
    public List<SecuritySettingsListItem> loadData() {
        List<SecuritySettingsListItem> items = new ArrayList<>();

        Service service = Utils.data().getService("security");
        if (service != null) {
            ServiceStatus status = service.getStatus();
            if (status != null) {
                List<SecurityObject> actionsArmed = status.getActionsArmed();
                if (actionsArmed != null) {
                    for (SecurityObject securityObject : actionsArmed) {
                        SecuritySettingsListItem item = new SecuritySettingsListItem();
                        item.headerId = HEADER_ARMING;
                        item.securityObject = securityObject;
                        items.add(item);
                    }
                }

                List<SecurityObject> actionsDisarmed = status.getActionsDisarmed();
                if (actionsDisarmed != null) {
                    for (SecurityObject securityObject : actionsDisarmed) {
                        SecuritySettingsListItem item = new SecuritySettingsListItem();
                        item.headerId = HEADER_DISARMING;
                        item.securityObject = securityObject;
                        items.add(item);
                    }
                }

                List<SecurityObject> alarming = status.getAlarming();
                if (alarming != null) {
                    for (SecurityObject securityObject : alarming) {
                        SecuritySettingsListItem item = new SecuritySettingsListItem();
                        item.headerId = HEADER_ALARMING;
                        item.securityObject = securityObject;
                        items.add(item);
                    }
                }
            }
        }

        return items;
    }

    @Override
    public void onShow() {
        // adapter is null until onCreateView, so a show before the view exists skips the reload.
        if (adapter != null) {
            items = loadData();
            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void messageArrived(Message aMessage) {
        if (aMessage.isUpdateResponse() || aMessage.isError()) {
            // Only the reply to this fragment's own request closes the wait; any update response
            // or error still reloads the rows so the toggles follow the service state.
            if (aMessage.isCorrelated(setServiceStatusMessage)) {
                hideWait();
                setServiceStatusMessage = null;
            }
            SarahLog.d(TAG, "Refreshing layout in " + getClass().getSimpleName());
            items = loadData();
            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void showWait() {
        showWaitA();
    }

    @Override
    public void hideWait() {
        hideWaitA();
    }

    public class SecuritySettingsListItem {
        public int headerId;
        public SecurityObject securityObject;
    }

    /**
     * Serves rows and headers from the enclosing fragment's items list; getHeaderId returns the
     * item's section constant so rows of one section group under one header.
     */
    public class SecuritySettingsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public View getHeaderView(final int position, View convertView, ViewGroup parent) {
            final SecuritySettingsListItem item = (SecuritySettingsListItem)getItem(position);
            View view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_labeled_separator, parent);

            SarahTextView label = view.findViewById(R.id.label);
            // resourceId stays 0 only for a header id outside the three constants, which loadData
            // never produces.
            int resourceId = 0;
            switch (item.headerId) {
                case HEADER_ARMING:
                    resourceId = R.string.SECUTITY_SETTINGS_SECTION_1;
                    break;
                case HEADER_DISARMING:
                    resourceId = R.string.SECUTITY_SETTINGS_SECTION_2;
                    break;
                case HEADER_ALARMING:
                    resourceId = R.string.SECUTITY_SETTINGS_SECTION_3;
                    break;
            }
            label.setText(resourceId);
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            SecuritySettingsListItem item = (SecuritySettingsListItem)getItem(position);
            return item.headerId;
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
            // The row id comes from the hash of the object's key rather than from the position.
            return items.get(position).securityObject.getKey().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SecuritySettingsListItem item = (SecuritySettingsListItem)getItem(position);
            View view = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_toggle, parent);

            SarahTextView label = view.findViewById(R.id.label);
            final SarahToggleButton toggle = view.findViewById(R.id.toggle_button);

            label.setText(item.securityObject.getLabel());
            // Shows the active flag from the last loadData; the row is not changed locally after a
            // tap, only when the reloaded list is bound again.
            toggle.setState(item.securityObject.isActive());

            toggle.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Runs the toggle's own click handling first so that getState below already
                    // returns the flipped value.
                    toggle.onClick(v);
                    Service service = Utils.data().getService("security");
                    if (service != null) {
                        // The request carries one object with only key and active set, placed in
                        // the list for the row's section. For example, switching on an arming row
                        // with key K sends actionsArmed = [{K, true}] and leaves the other lists
                        // unset.
                        ServiceStatus status = new ServiceStatus();

                        SecurityObject securityObject = new SecurityObject();
                        securityObject.setKey(item.securityObject.getKey());
                        securityObject.setActive(toggle.getState());
                        List<SecurityObject> securityObjects = new ArrayList<>();
                        securityObjects.add(securityObject);

                        switch (item.headerId) {
                            case HEADER_ARMING:
                                status.setActionsArmed(securityObjects);
                                break;
                            case HEADER_DISARMING:
                                status.setActionsDisarmed(securityObjects);
                                break;
                            case HEADER_ALARMING:
                                status.setAlarming(securityObjects);
                                break;
                        }

                        setServiceStatusWithTimeout(service.getId(), status);
                    }
                }
            });

            return view;
        }
    }
}
