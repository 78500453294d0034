/*
 * Lists the devices that the energy service reports usage for, as one row per device and category
 * under sticky category headers, with devices that have no areas placed first under a "new
 * devices" header. loadData joins the device list with the energy devices and sorts the result
 * into allItems, and filterItems narrows that list by title, room or floor into items, which is
 * what the adapter and the click handler read. The search field only records the query in
 * nextQuery. A background thread started in onShow polls that query and posts each new filtered
 * list back to the thread that called onShow. onHide stops that thread, so onShow and onHide are
 * expected to be called in pairs.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Category;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.EnergyDevice;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SearchField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The fragment shows the devices list for the energy management view.
 * It handles user click events and opens the energy management chart on demand.
 **/
public class EnergyManagementDevicesFragment extends SarahFragment {

    private static final String TAG = "EnergyManagementDevices";
    private StickyListHeadersListView stickyList;
    private DevicesAdapter adapter;
    /**
     * Full list rebuilt by loadData; items is either this same list (empty query) or a filtered
     * copy of it, and every position the adapter and click handler use is an index into items.
     */
    private List<DevicesListItem> allItems;
    private List<DevicesListItem> items;

    private SearchField searchField;
    /**
     * Query that items was last filtered with; filterItems sets it, and the polling thread
     * compares nextQuery against it so that an unchanged query is not filtered again.
     */
    private String lastQuery;
    /**
     * Written by the search field callbacks and read by the polling thread, which acts on it
     * within about 100 ms.
     */
    private String nextQuery;
    /**
     * Also serves as the run flag of the polling loop: the loop keeps going while this is
     * non-null, and onHide sets it to null to stop it.
     */
    private Thread searchThread;

    public static EnergyManagementDevicesFragment newInstance() {
        EnergyManagementDevicesFragment idf = new EnergyManagementDevicesFragment();
        return idf;
    }

    /**
     * onCreateView for this fragment.
     *
     * Sets up the search field.
     * Creates the DevicesAdapter.
     * Pushes the new chart Fragment when a device is clicked.
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.energy_management_devices_fragment, container, false);

        searchField = view.findViewById(R.id.searchField);
        searchField.setListener(new SearchField.Listener() {
            @Override
            public int getSuggestionsCount() {
                // No suggestions are offered, so the suggestion callbacks below do nothing.
                return 0;
            }

            @Override
            public void showSuggestions() {}

            @Override
            public void hideSuggestions() {}

            @Override
            public void resetSuggestionsList() {}

            @Override
            public void onSearchQueryChanged(String searchString) {
                // Only stores the query; the filtering happens later in the polling thread started
                // by onShow.
                nextQuery = searchString;
            }

            @Override
            public void onSearchQueryChangedWhileTyping(String query) {
                nextQuery = query;
            }
        });
        allItems = new ArrayList<>();
        // items starts as the same empty list, so the adapter has something to count before
        // refreshData fills it.
        items = allItems;
        stickyList = view.findViewById(R.id.listView);
        adapter = new DevicesAdapter();
        stickyList.setAdapter(adapter);
        // The position refers to the possibly filtered items list, so the click opens the device
        // the user actually sees; the last chart argument is the negated hasHistory flag.
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((SarahActivity) getActivity()).pushFragment(EnergyManagementChartFragment.newInstance(null, items.get(position).device.getId(), items.get(position).device.getTitle(), !items.get(position).hasHistory), true);
            }
        });

        // Runs after the adapter is attached, so its notifyDataSetChanged reaches the list view.
        refreshData();

        return  view;
    }

    /**
     * Get the list of energy devices from the energy service.
     *
     * @return list of energy devices
     */
    public List<EnergyDevice> loadDevices() {
        // An empty list is returned when the energy service or its status is missing, so loadData
        // then produces no items.
        Service service = Utils.data().getService("energy");
        if (service != null) {
            ServiceStatus status = service.getStatus();
            if (status != null) {
                return status.getUsageDevices();
            }
        }
        return new ArrayList<EnergyDevice>();
    }

    /**
     * If any message arrives the data is refreshed and the view is updated.
     *
     * @param message Message
     */
    @Override
    public void messageArrived(Message message) {
        refreshData();
    }

    private void refreshData() {
        // The current lastQuery is applied again after a reload, so an active search stays in
        // effect when a message arrives.
        allItems = loadData();
        items = filterItems(lastQuery);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the list of device items in the order they should be shown in the device list.
     * Only active devices are added.
     * For each device a DevicesListItem is created with the right hasHistory flag and added to the
     * items list.
     * Finally the list is sorted by category sort order and device title, and the new devices
     * are put in front.
     *
     * @return list of devices list items
     */
    public List<DevicesListItem> loadData() {
        List<Device> devices = Utils.data().getDevices();
        List<EnergyDevice> energyDevices = loadDevices();

        SarahLog.d(TAG, "MESSAGEARRIVED C " + energyDevices.size());

        List<DevicesListItem> list = new ArrayList<>();
        List<DevicesListItem> newDevices = new ArrayList<>();

        if (devices != null) {
            for (Device device:devices) {
                EnergyDevice energyDevice = null;
                for (EnergyDevice ed:energyDevices) {
                    // The loop does not break, so if several energy devices share this id, the
                    // last one found supplies hasHistory.
                    if (device.getId() == ed.getDeviceId()) {
                        energyDevice = ed;
                    }
                }
                // Devices that the energy service does not report are left out, whether or not
                // they are active.
                if (energyDevice == null) {
                    continue;
                }
                if (device.isActive()) {
                    // A device with a null area list gets a single new-device item without a
                    // category; an empty but non-null list goes to the category branch instead.
                    if (device.getAreas() == null) {
                        DevicesListItem item = new DevicesListItem();
                        item.isNew = true;
                        item.device = device;
                        item.hasHistory = energyDevice.hasHistory();
                        newDevices.add(item);
                    } else {
                        // One item is added per category that resolves, so a device in two
                        // categories is listed twice, and a device whose categories are null gets
                        // no item.
                        List<Integer> categories = device.getCategories();
                        if (categories != null) {
                            for (int categoryId: categories) {
                                Category category = Utils.data().getCategory(categoryId);
                                if (category != null) {
                                    DevicesListItem item = new DevicesListItem();
                                    item.category = category;
                                    item.device = device;
                                    item.hasHistory = energyDevice.hasHistory();
                                    list.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only items with a category are sorted here, which the comparator relies on because it
        // reads category without a null check.
        Collections.sort(list, new Comparator<DevicesListItem>() {

            @Override
            public int compare(DevicesListItem lhs, DevicesListItem rhs) {
                int lhsSortOrder = lhs.category.getSortOrder();
                int rhsSortOrder = rhs.category.getSortOrder();
                Integer sort1 = Integer.valueOf(lhsSortOrder);
                Integer sort2 = Integer.valueOf(rhsSortOrder);
                // Orders by category sort order, lower first; for example an item with sort order
                // 1 comes before one with sort order 2.
                int ret = sort1.compareTo(sort2);
                if (ret == 0) {
                    String s1 = "";
                    String s2 = "";
                    if (lhs.device != null) s1 = lhs.device.getTitle();
                    if (rhs.device != null) s2 = rhs.device.getTitle();
                    // On equal sort order, titles are compared without regard to case, so "Heater"
                    // comes before "lamp"; a missing device counts as the empty title.
                    ret = s1.compareToIgnoreCase(s2);
                }
                return ret;
            }
        });

        // New devices go in front in the order of the device list, unsorted, so their header comes
        // first.
        list.addAll(0, newDevices);

        SarahLog.d(TAG, "MESSAGEARRIVED D " + list.size());

        return list;
    }

    /**
     * Reloads the data and starts the searchThread, which observes changes of the search query.
     */
    @Override
    public void onShow() {
        // The adapter is null until onCreateView has run, so the reload is skipped before the view
        // exists.
        if (adapter != null) {
            allItems = loadData();
            items = filterItems(lastQuery);
            adapter.notifyDataSetChanged();
        }

        // The Handler is bound to the thread calling onShow, so the posted list swaps and
        // notifications run on that thread rather than on the search thread.
        final Handler handler = new Handler();

        // Prevents a second polling thread when onShow is called again without onHide in between.
        if (searchThread == null) {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SarahLog.d(TAG, "Entering search thread for energy management devices");

                    try {
                        while (searchThread != null) {
                            // A single snapshot of nextQuery is used, so a value written during
                            // filtering is handled on the next pass.
                            final String query = nextQuery;
                            if (query != null && !query.equals(lastQuery) && adapter != null) {
                                // filterItems runs on this thread and reads allItems and sets
                                // lastQuery here; only the assignment of items and the
                                // notification are posted.
                                final List<DevicesListItem> threadItems = filterItems(query);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        items = threadItems;
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            // The 100 ms sleep sets the polling rate; an interruption or any other
                            // exception ends the loop through the catch below.
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {}

                    SarahLog.d(TAG, "Exiting search thread for energy management devices");
                }
            });
            searchThread.start();
        }
    }

    /**
     * Stops the search thread.
     */
    @Override
    public void onHide() {
        if (searchThread != null) {
            try {
                // searchThread is cleared before join so that the loop condition fails. join then
                // blocks the caller until the current sleep or filter pass has finished.
                Thread tmp = searchThread;
                searchThread = null;
                tmp.join();
            } catch (Exception ex) {
            }
            searchThread = null;
        }
    }

    private List<DevicesListItem> filterItems(final String query) {
        List<DevicesListItem> filteredItems;
        // A null or empty query returns allItems itself, not a copy, so clearing the search shows
        // the full list again.
        if (query == null || query.length() == 0) {
            // return original items if query is null or empty
            filteredItems = allItems;
        } else {
            filteredItems = new ArrayList<>();
            // Filter for device titles, room names and floor names
            for (DevicesListItem item : allItems) {
                // The match ignores case: the titles are lowercased here, and the search field
                // gives the query in lower case.
                if ((item.device.getTitle() != null && item.device.getTitle().toLowerCase().contains(query)) ||
                        (item.getRoomTitle() != null && item.getRoomTitle().toLowerCase().contains(query)) ||
                        (item.getFloorTitle() != null && item.getFloorTitle().toLowerCase().contains(query))) {
                    filteredItems.add(item);
                }
            }
        }
        // Recorded even for an empty query, so clearing the search counts as a change of query for
        // the polling thread.
        lastQuery = query;

        return filteredItems;
    }

    /**
     * DevicesAdapter class acts as adapter for the devices list view.
     *
     * Header items are generated for each category and one extra section for
     * new devices that are not assigned to areas yet.
     **/
    public class DevicesAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        /**
         * High halves of the header ids: category headers use 0 and the new-devices header uses 1.
         */
        private static final int CATEGORY_HI_ID = 0;
        private static final int NEW_HI_ID = 1;

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            DevicesListItem listItem = (DevicesListItem) getItem(position);
            String title;
            View view;
            // New items get their own header layout with a fixed title; other items show their
            // category title in upper case.
            if (listItem.isNew) {
                view = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header_new, parent);
                title = getString(R.string.MENU_DEVICE_NEW_DEVICES);
            } else {
                view = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header, parent);
                title = listItem.category.getTitle().toUpperCase();
            }
            SarahTextView titleText = view.findViewById(R.id.title);
            titleText.setText(title);
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            DevicesListItem listItem = items.get(position);
            long lo = 0;
            long hi;
            if (listItem.isNew) {
                hi = NEW_HI_ID;
            } else {
                hi = CATEGORY_HI_ID;
                lo = (long)listItem.category.getId();
            }
            // The high 32 bits hold the kind and the low 32 bits hold the category id. Category 7
            // gives 7, while the new-devices header gives 1 << 32 = 4294967296, which no category
            // id can reach. Adjacent items with the same id share one sticky header.
            return (lo & 0xffffffffL) | (hi << 32);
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
            // Uses the device id, so a device listed under several categories has the same item id
            // in each row.
            return items.get(position).device.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            int deviceId = (int) getItemId(position);

            DevicesListItem listItem = (DevicesListItem) getItem(position);
            View view = getSarahActivity().getReusableView(convertView, R.layout.devices_list_item, viewGroup);

            SarahTextView textFloor = view.findViewById(R.id.floor);
            SarahTextView separator = view.findViewById(R.id.separator);
            SarahTextView textRoom = view.findViewById(R.id.room);
            SarahTextView textTitle = view.findViewById(R.id.title);
            SarahTextView textStatus = view.findViewById(R.id.status);
            textStatus.setVisibility(View.GONE);

            textFloor.setText(listItem.getFloorTitle());
            textRoom.setText(listItem.getRoomTitle());
            textTitle.setText(listItem.device.getTitle());
            // Visibility is set back to VISIBLE because rows are reused, and a row last used for a
            // new device would still have floor and separator hidden.
            textFloor.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);

            if (listItem.isNew) {
                textStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.brightBlue));
                textStatus.setText("Please set up this device");
                textFloor.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                // Overrides the room text set above, since a new device has no areas to take a
                // room from.
                textRoom.setText("No room information");
            } else if (listItem.category != null) {
                textStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.white40));
            }

            ImageView arrow = view.findViewById(R.id.arrow);
            arrow.setVisibility(View.VISIBLE);

            ImageButton icon = view.findViewById(R.id.icon);
            // The icon is loaded into a square of the device icon size, keeping its aspect ratio.
            int size = getResources().getDimensionPixelSize(R.dimen.device_icon_size);
            UI.loadImageKeepAspect(listItem.device.getImage(), size, size, icon);

            return view;
        }
    }

    /**
     * DevicesListItem. Returned from loadData().
     */
    public class DevicesListItem {
        /**
         * Null for new-device items, which are identified by isNew instead.
         */
        public Category category;
        public Device device;
        /**
         * floorTitle and roomTitle are filled lazily by fillTitles on the first getter call.
         */
        private String floorTitle;
        public boolean hasHistory;
        private String roomTitle;
        public boolean isNew;

        public String getFloorTitle() {
            // If the area lookup fails the title stays null, so fillTitles runs again on every
            // later call.
            if (floorTitle == null) {
                fillTitles();
            }
            return floorTitle;
        }

        public String getRoomTitle() {
            if (roomTitle == null) {
                fillTitles();
            }
            return roomTitle;
        }

        private void fillTitles() {
            // Only the first area counts: it supplies the room title, and its parent area supplies
            // the floor title. For example, areas [12], where area 12 is "Kitchen" with parent 3
            // "Ground floor", give room "Kitchen" and floor "Ground floor".
            if (device.getAreas() != null && device.getAreas().size() > 0) {
                int areaId = device.getAreas().get(0);
                Area area = Utils.data().getArea(areaId);
                if (area != null) {
                    roomTitle = area.getTitle();
                    int parentId = area.getParent();
                    area = Utils.data().getArea(parentId);
                    if (area != null)
                        floorTitle = area.getTitle();
                }
            }
        }
    }
}
