/*
 * Keeps the device list shown to the user, backs it with a sticky-header adapter, and filters it
 * by a search query off the main thread. loadData builds the full list from the shared data store;
 * filterItems narrows it into the list the adapter reads. A polling thread started by onShow picks
 * up queries given to setNextQuery, filters them, and posts the result back through a Handler so
 * that only the posting thread swaps the visible list. onHide stops that thread, and update
 * messages rebuild the list while keeping the last query applied.
 */
package com.zalvinia.sarah.utils;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahActivityInterface;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Category;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.dialogs.DetailsDialogFragment;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.fragments.DetailsFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The constructor records itself in a static field, so getInstance returns the most recently
 * constructed manager, or null before any exists.
 */
public class DevicesManager extends BaseManager {

    private static final String TAG = "DevicesManager";
    private static DevicesManager instance;

    /**
     * In edit mode, rows show a delete button instead of the arrow, and clicks open device details
     * instead of the device dialog.
     */
    private boolean editMode = false;

    /**
     * allItems is the full sorted list; items is what the adapter shows and is the same list
     * object as allItems whenever the query is null or empty.
     */
    private List<DevicesListItem> allItems;
    private List<DevicesListItem> items;
    private DevicesAdapter adapter;
    private SarahDialogFragment deviceDialog;
    private Thread searchThread;
    /**
     * nextQuery is written by setNextQuery and read by the search thread; lastQuery is the query
     * most recently applied by filterItems, and the two are compared to decide whether filtering
     * is needed.
     */
    private volatile String nextQuery;
    private volatile String lastQuery;

    public DevicesManager(FragmentManager fragmentManager, SarahActivityInterface sarahActivity, SarahFragment sarahFragment, SarahDialogFragment sarahDialogFragment) {
        super.init(fragmentManager, sarahActivity, sarahFragment, sarahDialogFragment);

        // Starts unfiltered, with the shown list identical to the full list.
        allItems = loadData();
        items = allItems;
        adapter = new DevicesAdapter();

        instance = this;
    }

    public static DevicesManager getInstance() {
        return instance;
    }



    public DevicesAdapter getAdapter() {
        return adapter;
    }

    /**
     * Reloads data and reapplies the last query so that a list shown again matches both the
     * current data and the previous search.
     */
    public void onShow() {
        if (adapter != null) {
            allItems = loadData();
            items = filterItems(lastQuery);
            adapter.notifyDataSetChanged();
        }

        // new Handler() binds to the looper of the calling thread, so onShow must run on a thread
        // that has one, normally the main thread; posted updates then run there.
        final Handler handler = new Handler();
        if (searchThread == null) {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SarahLog.d(TAG, "Entering search thread for devices");
                    try {
                        // Polls every 100 ms until onHide clears searchThread. Because filterItems
                        // sets lastQuery to the query it handled, each new query is filtered once
                        // and later passes skip it until the query changes again.
                        while (searchThread != null) {
                            final String nextQuery = DevicesManager.this.nextQuery;
                            if (nextQuery != null && !nextQuery.equals(lastQuery) && adapter != null) {
                                // Filtering runs on this background thread, but the shown list is
                                // replaced only inside the posted runnable, so the adapter never
                                // sees items change outside the Handler's thread.
                                final List<DevicesListItem> threadItems = filterItems(nextQuery);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        items = threadItems;
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            Thread.sleep(100);
                        }
                    } catch (Exception ex) {}

                    SarahLog.d(TAG, "Exiting search thread for devices");
                }
            });

            searchThread.start();
        }
    }

    /**
     * Clearing the field before join makes the loop condition false, so join waits at most about
     * one sleep of 100 ms plus any filtering in progress.
     */
    public void onHide() {
        if (searchThread != null) {
            try {
                Thread oldThread = searchThread;
                searchThread = null;
                oldThread.join();
            } catch (Exception ex) {}
            searchThread = null;
        }
    }

    /**
     * Builds three groups from visible devices: active devices with no areas become new items,
     * inactive devices become error items, and active devices with areas get one item per category
     * that resolves. A device in two known categories therefore appears twice, and an active
     * device with areas but null categories appears nowhere.
     */
    public List<DevicesListItem> loadData() {
        List<Device> devices = Utils.data().getDevices();

        List<DevicesListItem> items = new ArrayList<DevicesListItem>();
        List<DevicesListItem> errorItems = new ArrayList<DevicesListItem>();
        List<DevicesListItem> newItems = new ArrayList<DevicesListItem>();

        if (devices != null) {

            for (Device device : devices) {
                if (!device.isVisibleDeviceList()) {
                    continue;
                }
                if (device.isActive()) {
                    if (device.getAreas() == null || device.getAreas().size() == 0) {
                        DevicesListItem item = new DevicesListItem();
                        item.isNew = true;
                        item.device = device;
                        newItems.add(item);
                    } else {
                        List<Integer> categories = device.getCategories();
                        if (categories != null) {
                            for (int categoryId : categories) {
                                Category category = Utils.data().getCategory(categoryId);
                                if (category != null) {
                                    DevicesListItem item = new DevicesListItem();
                                    item.category = category;
                                    item.device = device;
                                    items.add(item);
                                }
                            }
                        }
                    }
                } else {
                    DevicesListItem item = new DevicesListItem();
                    item.device = device;
                    errorItems.add(item);
                }
            }
        }

        // Categorized items are ordered by category sort order, then by device title ignoring
        // case. For example, categories with sort orders 2 and 1 put the order-1 items first, and
        // within one category "lamp" comes before "Radio".
        Collections.sort(items, new Comparator<DevicesListItem>() {
            @Override
            public int compare(DevicesListItem lhs, DevicesListItem rhs) {
                int result = Integer.valueOf(lhs.category.getSortOrder()).compareTo(rhs.category.getSortOrder());
                if (result == 0) {
                    String lts = "";
                    String rts = "";
                    if (lhs.device != null) {
                        lts = lhs.device.getTitle();
                    }
                    if (rhs.device != null) {
                        rts = rhs.device.getTitle();
                    }
                    result = lts.compareToIgnoreCase(rts);
                }
                return result;
            }
        });
        Collections.sort(errorItems, new Comparator<DevicesListItem>() {
            @Override
            public int compare(DevicesListItem lhs, DevicesListItem rhs) {
                int result =  lhs.device.getTitle().compareToIgnoreCase(rhs.device.getTitle());
                return result;
            }
        });

        // Both inserts go to index 0, so the final order is new items, then error items sorted by
        // title, then categorized items. The new items keep the order of the device data.
        items.addAll(0, errorItems);
        items.addAll(0, newItems);

        return items;
    }

    private List<DevicesListItem> filterItems(String filterString) {
        List<DevicesListItem> items;
        // A null or empty query returns allItems itself rather than a copy.
        if (filterString == null || filterString.length() == 0) {
            items = allItems;
        } else {
            // An item matches if the query occurs in its device title, room title, floor title or
            // status text; null fields are skipped.
            items = new ArrayList<>();
            for (DevicesListItem item : allItems) {
                // The fields are lowercased before the match; the search field gives the query in
                // lower case.
                if ((item.device.getTitle() != null && item.device.getTitle().toLowerCase().contains(filterString)) ||
                    (item.getRoomTitle() != null && item.getRoomTitle().toLowerCase().contains(filterString)) ||
                    (item.getFloorTitle() != null && item.getFloorTitle().toLowerCase().contains(filterString)) ||
                    (item.device.getStatusText() != null && item.device.getStatusText().toLowerCase().contains(filterString))) {
                    items.add(item);
                }
            }
        }
        // Recording the query here is what stops the search thread from refiltering the same
        // query, and it lets onShow and messageArrived reapply it after a reload.
        lastQuery = filterString;
        return items;
    }

    public void messageArrived(Message message) {
        // Only update responses trigger a rebuild. The last query is reapplied and an open device
        // dialog is refreshed so that it shows the new data.
        if (message.isUpdateResponse()) {
            SarahLog.d(TAG, "Refreshing layout in " + getClass().getSimpleName());

            allItems = loadData();
            items = filterItems(lastQuery);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if (deviceDialog != null && deviceDialog.isVisible()) {
                deviceDialog.refreshView();
            }
        }
    }

    public void handleItemClick(int position) {
        DevicesListItem item = (DevicesListItem)adapter.getItem(position);
        if (item.device != null) {

            // In edit mode, any open device dialog is dismissed first, then the device id is
            // passed to a details fragment: it is pushed as a fragment in portrait and wrapped in
            // a dialog otherwise.
            if (editMode) {

                if (deviceDialog != null && deviceDialog.isVisible()) {
                    deviceDialog.dismissAllowingStateLoss();
                }
                DetailsFragment fragment = new DetailsFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("device_id", item.device.getId());
                fragment.setArguments(arguments);
                if (UI.isPortrait(getContext())) {
                    getSarahActivity().pushFragment(fragment, true);
                } else {
                    DetailsDialogFragment dialog = new DetailsDialogFragment();
                    dialog.setFragment(fragment);
                    dialog.setArguments(arguments);
                    dialog.show(getChildFragmentManager(), DetailsDialogFragment.class.getName());
                    dialog.setBlurred(false);
                }

            } else {

                // The current dialog is handed to showDeviceDialog and replaced by whatever it
                // returns, so later refreshes and dismissals act on that returned instance.
                deviceDialog = SarahFragment.showDeviceDialog(getChildFragmentManager(), getSarahActivity().getMainActivity(), item.device, deviceDialog);
                if (!UI.isPortrait(getContext())) {
                    deviceDialog.setBlurred(false);
                }
            }
        }
    }

    /**
     * Notifying the adapter redraws rows, which switches between arrows and delete buttons
     * according to the new mode.
     */
    public void toggleEditMode() {
        editMode = !editMode;
        adapter.notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setNextQuery(String nextQuery) {
        this.nextQuery = nextQuery;
    }


    public SarahDialogFragment getDeviceDialog() {
        return deviceDialog;
    }

    public void setDeviceDialog(SarahDialogFragment deviceDialog) {
        this.deviceDialog = deviceDialog;
    }

    /**
     * One row of the list. category is null for new and error items, and isNew marks devices
     * without areas; header and row styling branch on these two fields.
     */
    public class DevicesListItem {
        public Category category;
        public Device device;
        public boolean isNew;
        private String floorTitle;
        private String roomTitle;

        /**
         * Titles are resolved lazily from the device's first area and that area's parent. If
         * either lookup fails, the field stays null and each later call tries the lookup again.
         */
        public String getFloorTitle() {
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
            if (device.getAreas() != null && device.getAreas().size() > 0) {
                int id = device.getAreas().get(0);
                Area area = Utils.data().getArea(id);
                if (area != null) {
                    roomTitle = area.getTitle();
                    int parentId = area.getParent();
                    Area parent = Utils.data().getArea(parentId);
                    if (parent != null) {
                        floorTitle = parent.getTitle();
                    }
                }
            }
        }
    }

    public class DevicesAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        /**
         * These values go in the upper half of the header id and keep the three kinds of section
         * apart.
         */
        private static final int CATEGORY_HI_ID = 0;
        private static final int NEW_HI_ID = 1;
        private static final int ERROR_HI_ID = 2;

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            DevicesListItem item = (DevicesListItem)getItem(position);
            View view;
            String text;
            if (item.isNew) {
                view = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header_new, parent);
                text = getString(R.string.MENU_DEVICE_NEW_DEVICES);
            } else if (item.category != null) {
                view = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header, parent);
                text = item.category.getTitle().toUpperCase();
            } else {
                view = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header_error, parent);
                text = getString(R.string.GENERAL_ERROR_TITLE).toUpperCase();
            }

            SarahTextView title = view.findViewById(R.id.title);
            title.setText(text);

            return view;
        }

        @Override
        public long getHeaderId(int position) {
            DevicesListItem item = items.get(position);
            long hiId = 0;
            long loId = 0;
            if (item.isNew) {
                hiId = NEW_HI_ID;
            } else if (item.category == null) {
                hiId = ERROR_HI_ID;
            } else {
                hiId = CATEGORY_HI_ID;
                loId = item.category.getId();
            }
            // Section type in the upper 32 bits, category id in the lower 32 bits
            return (hiId << 32) | (loId & 0xFFFFFFFFL);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids come from the device, so a device listed under two categories yields the same id
            // on both rows.
            return items.get(i).device.getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final DevicesListItem item = (DevicesListItem)getItem(i);
            // Rows are recycled, so visibility, text colour and the click listener are set on
            // every call rather than only where they differ from the layout.
            View rowView = getSarahActivity().getReusableView(view, R.layout.devices_list_item, viewGroup);

            SarahTextView floorView = rowView.findViewById(R.id.floor);
            SarahTextView separatorView = rowView.findViewById(R.id.separator);
            SarahTextView roomView = rowView.findViewById(R.id.room);
            SarahTextView titleView = rowView.findViewById(R.id.title);
            SarahTextView statusView = rowView.findViewById(R.id.status);

            floorView.setText(item.getFloorTitle());
            roomView.setText(item.getRoomTitle());

            titleView.setText(item.device.getTitle());
            statusView.setText(item.device.getStatusText());

            // Floor and separator are made visible again because a recycled row may have hidden
            // them for a new item or a row without location.
            floorView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);

            // New items show a set-up prompt in place of the status and hide the floor; error
            // items, having no category, get red status text.
            if (item.isNew) {
                statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.brightBlue));
                statusView.setText("Please set up this device");
                floorView.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
                roomView.setText("No room information");
            } else if (item.category != null) {
                statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.white40));
            } else {
                statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            }
            // When both room and floor text are empty, the floor is hidden and a placeholder is
            // shown; this also covers categorized and error items whose area lookups failed.
            if (roomView.getText().length()==0 && floorView.getText().length()==0) {
                floorView.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
                roomView.setText("No room information");
            }

            ImageView arrow = rowView.findViewById(R.id.arrow);
            arrow.setVisibility(editMode ? View.GONE : View.VISIBLE);

            ImageButton image = rowView.findViewById(R.id.icon);

            // A delete button appears only in edit mode and only on rows without a category,
            // meaning new and error items, and it deletes the device by id.
            if (editMode && item.category == null) {
                image.setImageResource(R.drawable.btn_deleteitem);
                image.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view2) {
                        Sarah.getInstance().deleteDevice(item.device.getId());
                    }
                });
            } else {
                // The listener is cleared so a recycled row cannot keep a delete action from an
                // earlier item.
                image.setOnClickListener(null);
                int iconSize = getResources().getDimensionPixelSize(R.dimen.device_icon_size);
                UI.loadImageKeepAspect(item.device.getImage(), iconSize, iconSize, image);
            }

            return rowView;
        }
    }
}
