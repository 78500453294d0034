/*
 * Lists the climate service's zones, sorted by label, in a sticky-header list whose headers show
 * area titles, and lets the user switch every zone to eco or comfort at once. fillItems rebuilds
 * the shared items list from the climate service status; refreshView runs it again and notifies
 * the adapter, which reads items for both rows and headers. Tapping a row opens a details fragment
 * in portrait, or in landscape stores zoneId, tells the listener and redraws so the selected row
 * is highlighted. A bulk eco or comfort request is kept in multipleSetStatusMessage until a
 * correlated update response reaches messageArrived, which closes the progress box shown in
 * portrait or handled by the listener in landscape.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.utils.ClimateZoneItemManager;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.ClimateHeatingCircuitsEcoListItem;
import com.zalvinia.sarah.views.DragTopLayout;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.WhiteProgressBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment to display all zones
 * <p>
 * In landscape mode, a selected zone is reported through the
 * {@link ClimateZonesFragment.ClimateZoneChangeListener} listener.
 * </p>
 */

public class ClimateZonesFragment extends SarahFragment {

    private final static String TAG = "ClimateZonesFragment";

    private StickyListHeadersListView stickyList;
    private StickyListHeadersAdapter adapter;
    /**
     * Rows read by the adapter; fillItems clears and refills this same list, so the adapter never
     * needs a new reference.
     */
    private List<ClimateZoneItemManager.ClimateZoneListItem> items = new ArrayList<>();
    private ClimateZoneItemManager zoneManager;
    private ClimateZoneChangeListener listener;
    /**
     * Item id of the selected zone; 0 means none is selected yet, so fillItems then picks the
     * first sorted item. getView uses it to highlight the row in landscape.
     */
    private int zoneId;
    /**
     * Pending bulk eco or comfort request; non-null only until its correlated update response
     * arrives in messageArrived.
     */
    private Message multipleSetStatusMessage;
    /**
     * Progress box used in portrait; set when a bulk request starts and cleared after it is
     * hidden.
     */
    private WhiteProgressBox whiteProgressBox;

    public static ClimateZonesFragment newInstance() {
        ClimateZonesFragment fragment = new ClimateZonesFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.climate_zones_fragment, container, false);
        DragTopLayout dragTopLayout = view.findViewById(R.id.swipe_container);
        // Opens the top view without animation, and the list reports to the DragTopLayout whenever
        // it reaches or leaves its top.
        dragTopLayout.openTopView(false);
        StickyListHeadersListView stickyListHeadersListView = dragTopLayout.findViewById(R.id.listView);
        stickyListHeadersListView.setListAtTopFlagChangeListener(dragTopLayout);


        // Rows are filled before the adapter is attached, so the first layout already shows the
        // zones.
        fillItems();

        stickyList = view.findViewById(R.id.listView);
        adapter = new ClimateZonesFragment.DetailsAdapter();
        stickyList.setAdapter(adapter);
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (UI.isPortrait(getContext())) {
                    ClimateZoneDetailsFragment climateZoneDetailsFragment = new ClimateZoneDetailsFragment();
                    Bundle args = new Bundle();
                    // The clicked position indexes items directly, which holds because the adapter
                    // serves rows from items in the same order.
                    args.putInt("zone_id", items.get(position).itemId);
                    climateZoneDetailsFragment.setArguments(args);
                    getSarahActivity().pushFragment(climateZoneDetailsFragment, true);
                } else {
                    if (listener != null) {
                        zoneId = items.get(position).itemId;
                        listener.zoneChanged(zoneId);
                        ((DetailsAdapter)adapter).notifyDataSetChanged();
                    }
                }
            }
        });

        view.findViewById(R.id.allComfort).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Comfort is sent as the eco attribute set to false.
                multipleSetStatus(false);
            }
        });

        view.findViewById(R.id.allEco).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Eco is sent as the eco attribute set to true.
                multipleSetStatus(true);
            }
        });

        return view;

    }

    public void setClimateZoneChangeListener(ClimateZoneChangeListener listener) {
        this.listener = listener;
    }

    public int getZoneId() {
        return zoneId;
    }

    /**
     * Builds one status per zone that resolves to a known device, setting the eco attribute to
     * "true" or "false", and sends them all in a single request. For zones [4, 7, 9] where device
     * 7 is unknown, two entries are sent, for 4 and 9. Nothing happens if the climate service, its
     * status, its zone list or the eco attribute is missing.
     */
    private void multipleSetStatus(boolean eco) {

        DeviceAttribute ecoAttribute = Utils.data().getDeviceAttribute(
                "core.climate.is_eco");
        Service service = Utils.data().getService("climate");
        if (service != null && ecoAttribute != null) {
            ServiceStatus serviceStatus = service.getStatus();
            if (serviceStatus != null) {
                List<Integer> zones = serviceStatus
                        .getClimateZones();
                if (zones != null) {
                    List<com.zalvinia.sarah.data.DeviceAndStatus> deviceAndStatuses = new ArrayList<com.zalvinia.sarah.data.DeviceAndStatus>();
                    for (Integer zoneId : zones) {
                        Device zone = Utils.data().getDevice(zoneId);
                        if (zone != null) {
                            com.zalvinia.sarah.data.DeviceAndStatus das = new com.zalvinia.sarah.data.DeviceAndStatus();
                            das.setDevice(zoneId);
                            List<Status> statuses = new ArrayList<Status>();
                            Status status = new Status();
                            status.setAttribute(ecoAttribute.getId());
                            status.setValue(Boolean.toString(eco));
                            statuses.add(status);
                            das.setStatus(statuses);
                            deviceAndStatuses.add(das);
                        }
                    }
                    // The progress box is shown and the request sent only if at least one zone
                    // produced an entry.
                    if (deviceAndStatuses.size() > 0) {
                        if (UI.isPortrait(getContext())) {
                            whiteProgressBox = getView().findViewById(R.id.progress_box);
                            whiteProgressBox.show(getString(eco ? R.string.CLIMATE_ALL_ECO_MESSAGE :
                                    R.string.CLIMATE_ALL_COMFORT_MESSAGE));
                        } else {
                            if (listener != null) {
                                listener.showProgressBox(getString(eco ? R.string.CLIMATE_ALL_ECO_MESSAGE
                                        : R.string.CLIMATE_ALL_COMFORT_MESSAGE));
                            }
                        }
                        // The returned message is kept so messageArrived can recognise the
                        // matching response.
                        multipleSetStatusMessage = Sarah.getInstance().multipleSetStatus(
                                deviceAndStatuses);
                    }
                }
            }
        }
    }

    public void fillItems() {
        // Each known zone device becomes one row through the item manager; unknown zone ids are
        // skipped.
        ClimateZoneItemManager zoneItemManager = new ClimateZoneItemManager(getContext());
        items.clear();
        Service service = Utils.data().getService("climate");
        if (service != null) {
            ServiceStatus serviceStatus = service.getStatus();
            if (serviceStatus != null) {
                List<Integer> zones = serviceStatus.getClimateZones();
                if (zones != null) {
                    for (Integer zoneId : zones) {
                        Device zone = Utils.data().getDevice(zoneId);
                        if (zone != null) {
                            items.add(zoneItemManager.getItem(zone));
                        }
                    }
                }
            }
        }

        Collections.sort(items, new Comparator<ClimateZoneItemManager.ClimateZoneListItem>() {
            @Override
            public int compare(ClimateZoneItemManager.ClimateZoneListItem c1, ClimateZoneItemManager.ClimateZoneListItem c2) {
                // String.compareTo is case-sensitive, so a label such as "Office" sorts before
                // "bathroom".
                return c1.label.compareTo(c2.label);
            }
        });
        // preselect the first zone if none is selected yet
        if (zoneId == 0 && items.size() > 0 ) {
            zoneId = items.get(0).itemId;
        }
    }

    @Override
    public void messageArrived(Message message) {
        // Every update response refreshes the rows; only the response correlated with the pending
        // bulk request closes the progress box.
        if (message.isUpdateResponse()) {
            refreshView();
            if (multipleSetStatusMessage != null
                    && message.isCorrelated(multipleSetStatusMessage)) {

                if (UI.isPortrait(getContext())) {
                    if (whiteProgressBox != null) {
                        whiteProgressBox.changeToTick(getString(R.string.GENERAL_BTN_DONE));
                        // The done tick stays visible for 1000 ms before the box is hidden and the
                        // field is cleared.
                        whiteProgressBox.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                whiteProgressBox.hide();
                                whiteProgressBox = null;
                            }
                        }, 1000);
                    }
                } else {
                    if (listener != null) {
                        // In landscape the listener gets the done text and the same 1000 ms
                        // display time.
                        listener.hideProgressBox(getString(R.string.GENERAL_BTN_DONE), 1000);
                    }
                }

                // Clearing the pending request means later update responses no longer touch the
                // progress box.
                multipleSetStatusMessage = null;
            }
        }
    }

    @Override
    public void onShow() {
        refreshView();
    }

    @Override
    public void refreshView() {
        // fill data
        if (adapter != null) {
            // The adapter is only assigned in onCreateView, so calls that come before the view
            // exists do nothing.
            fillItems();
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    public interface ClimateZoneChangeListener {
        void zoneChanged(int zoneId);

        void hideProgressBox(String message, long showTime);

        void showProgressBox(String message);
    }

    /**
     * Reads the fragment's items list directly, so each notifyDataSetChanged reflects the latest
     * fillItems result.
     */
    public class DetailsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        public DetailsAdapter() {
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // A header id of -1 selects the error layout and the text "ERROR"; any other id is
            // looked up as an area, and an unknown area gives an empty label.
            int headerId = (int)getHeaderId(position);

            convertView = getSarahActivity().getReusableView(convertView, (headerId == -1) ? R.layout.devices_list_header_error : R.layout.system_messages_list_labeled_separator, parent);

            SarahTextView label = convertView.findViewById((headerId == -1) ? R.id.title : R.id.label);

            String areaName = "ERROR";
            switch (headerId) {
                case -1:
                    break;
                default:
                    areaName = "";
                    Area area = Utils.data().getArea(headerId);
                    if (area != null) {
                        areaName = area.getTitle();
                    }

                    break;
            }
            // A null area title leaves the label's text unchanged.
            if (areaName != null) {
                label.setText(areaName);
            }

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            return items.get(position).headerId;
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
            return items.get(position).itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is created only when no recycled view is passed in.
            if (convertView == null) {
                convertView = new ClimateHeatingCircuitsEcoListItem(getContext(),  null);
            }
            ClimateHeatingCircuitsEcoListItem itemView= (ClimateHeatingCircuitsEcoListItem) convertView;
            ClimateZoneItemManager.ClimateZoneListItem item = (ClimateZoneItemManager.ClimateZoneListItem)getItem(position);
            SarahLog.d(TAG, "ccc " + item.label);
            itemView.set(item.iconResId, item.label, item.temperature, item.colorTemperature, item.temperatureTop, item.colorTemperatureTop, item.category, item.mode, item.on, item.humidity, item.humidityColor, item.co2, item.co2Color);
            // The selected-row colour is used only in landscape and only for the row whose item id
            // equals zoneId.
            convertView.setBackgroundResource((zoneId == item.itemId && !UI.isPortrait(getContext())) ? R.color.greyishBrownSeven : R.drawable.view_list_item_states);
            return convertView;

        }
    }
}
