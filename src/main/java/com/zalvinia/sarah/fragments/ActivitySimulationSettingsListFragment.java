/*
 * Shows one tab of activity simulation settings as a checkable list of rooms, devices or scenes,
 * chosen by the tab index passed through newInstance. loadData reads the activity_simulation
 * service status, turns its available ids into IncludesListItem rows and marks the ones found in
 * the included list. filterItems narrows allItems into items by the search text, and
 * IncludesAdapter draws items with sticky headers by floor or category. A tap toggles one id by
 * sending a new ServiceStatus, and taps are ignored while setServiceStatusMessage is set;
 * messageArrived clears it on a correlated reply and reloads.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Category;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SearchField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ActivitySimulationSettingsListFragment extends SarahFragment {

	private static final String TAG = "ActSimSettingsList";

	public static final int TAB_ROOMS = 0;
	public static final int TAB_DEVICES = 1;
	public static final int TAB_SCENES = 2;

	public static final String TAB_INDEX_KEY = "TAB_INDEX_KEY";

	/**
	 * Set from the arguments in onCreateView. Every switch below expects one of TAB_ROOMS,
	 * TAB_DEVICES or TAB_SCENES.
	 */
	private int tabIndex;

	private SearchField searchField;
	private StickyListHeadersListView stickyList;
	private StickyListHeadersAdapter adapter;

	/**
	 * allItems is the full list for the tab. items is what the adapter shows: either allItems
	 * itself or a filtered copy.
	 */
	private List<IncludesListItem> allItems;
	private List<IncludesListItem> items;

	public ActivitySimulationSettingsListFragment() {
		// required - no args
	}

	/**
	 * The index is stored in the arguments bundle, which Android restores when it recreates the
	 * fragment, and onCreateView reads it from there. The no-argument constructor leaves it unset.
	 */
	public static ActivitySimulationSettingsListFragment newInstance(int index) {
		ActivitySimulationSettingsListFragment fragment = new ActivitySimulationSettingsListFragment();
		Bundle args = new Bundle();
		args.putInt(TAB_INDEX_KEY, index);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_simulation_settings_list_fragment, container, false);

		tabIndex = getArguments().getInt(TAB_INDEX_KEY);

		searchField = view.findViewById(R.id.searchField);
		// Only query changes matter here. The suggestion callbacks do nothing and report zero
		// suggestions.
		searchField.setListener(new SearchField.Listener() {

			@Override
			public void showSuggestions() {

			}

			@Override
			public void hideSuggestions() {

			}

			@Override
			public void resetSuggestionsList() {

			}

			@Override
			public int getSuggestionsCount() {
				return 0;
			}

			@Override
			public void onSearchQueryChanged(String searchString) {
				filterItems();
			}

			@Override
			public void onSearchQueryChangedWhileTyping(String oldSearchString) {
				filterItems();
			}

		});

		allItems = loadData();
		items = allItems;

		stickyList = view.findViewById(R.id.listView);
		adapter = new IncludesAdapter();
		stickyList.setAdapter(adapter);

		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while setServiceStatusMessage is non-null. messageArrived sets
				// it back to null when a correlated update response or error arrives.
				if (setServiceStatusMessage == null) {
					final IncludesListItem item = (IncludesListItem) parent.getItemAtPosition(position);
					switch (tabIndex) {
						case TAB_ROOMS:
							toggleRoom(item.room.getId());
							break;
						case TAB_DEVICES:
							toggleDevice(item.device.getId());
							break;
						case TAB_SCENES:
							toggleScene(item.scene.getId());
							break;
					}

					// Refresh
					allItems = loadData();
					// Re-applying the filter keeps the current search text in force on the
					// reloaded list.
					filterItems();
				}
			}
		});

		return view;
	}

	@Override
	public void messageArrived(Message message) {
		// Any update response or error reloads the list, not only the reply to this fragment's own
		// request, so changes made elsewhere show too.
		if (message.isUpdateResponse() || message.isError()) {
			// isCorrelated decides whether this message answers setServiceStatusMessage. Only then
			// does the wait indicator end and taps become active again.
			if (message.isCorrelated(setServiceStatusMessage)) {
				hideWait();
				setServiceStatusMessage = null;
			}

			SarahLog.d(TAG, "Refreshing layout in " + this.getClass().getSimpleName());

			allItems = loadData();
			filterItems();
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

	public List<IncludesListItem> loadData() {
		List<IncludesListItem> items = null;
		switch (tabIndex) {
			case TAB_ROOMS:
				items = loadRooms();
				break;
			case TAB_DEVICES:
				items = loadDevices();
				break;
			case TAB_SCENES:
				items = loadScenes();
				break;
		}
		return items;
	}

	public List<IncludesListItem> loadRooms() {
		List<Integer> areasAvailable = null;
		List<Integer> areasIncluded = null;

		// Without the service or its status, both id lists stay null and an empty list is
		// returned.
		Service service = Utils.data().getService("activity_simulation");
		if (service != null) {
			ServiceStatus status = service.getStatus();
			if (status != null) {
				areasAvailable = status.getSettingsAreasAvailable();
				areasIncluded = status.getSettingsAreas();
			}
		}

		List<IncludesListItem> items = new ArrayList<>();

		if (areasAvailable != null) {
			for (Integer areaId : areasAvailable) {
				Area room = Utils.data().getArea(areaId);
				// Rooms that are unknown, or whose parent area is not found, are skipped. As a
				// result every row has both room and floor, which the header and comparator rely
				// on.
				if (room != null) {
					Area floor = Utils.data().getArea(room.getParent());
					if (floor != null) {
						IncludesListItem item = new IncludesListItem();
						item.room = room;
						item.floor = floor;
						// A null included list leaves every row unchecked.
						item.included = areasIncluded != null && areasIncluded.contains(item.room.getId());
						items.add(item);
					}
				}
			}
		}

		// Sorts by floor sort order, then floor title ignoring case, then room sort order, then
		// room title. For example, floors with sort orders 1 and 2 put all rooms of the first
		// floor before those of the second. Two floors both at 1 fall back to titles, so "attic"
		// precedes "Basement". Keeping each floor's rooms adjacent matches getHeaderId, which
		// groups by floor id.
		Collections.sort(items, new Comparator<IncludesListItem>() {
			@Override
			public int compare(IncludesListItem lhs, IncludesListItem rhs) {
				Integer result = Integer.valueOf(lhs.floor.getSortOrder()).compareTo(rhs.floor.getSortOrder());
				if (result == 0) {
					result = lhs.floor.getTitle().compareToIgnoreCase(rhs.floor.getTitle());
					if (result == 0) {
						result = Integer.valueOf(lhs.room.getSortOrder()).compareTo(rhs.room.getSortOrder());
						if (result == 0) {
							result = lhs.room.getTitle().compareToIgnoreCase(rhs.room.getTitle());
						}
					}
				}
				return result;
			}
		});

		return items;
	}

	public List<IncludesListItem> loadDevices() {
		List<Integer> devicesAvailable = null;
		List<Integer> devicesIncluded = null;
		Service service = Utils.data().getService("activity_simulation");
		if (service != null) {
			ServiceStatus status = service.getStatus();
			if (status != null) {
				devicesAvailable = status.getSettingsDevicesAvailable();
				devicesIncluded = status.getSettingsDevices();
			}
		}

		List<IncludesListItem> items = new ArrayList<>();

		if (devicesAvailable != null) {
			for (Integer deviceId : devicesAvailable) {
				Device device = Utils.data().getDevice(deviceId);
				if (device != null) {
					List<Integer> categories = device.getCategories();
					if (categories != null) {
						// A device gets one row per known category. A device in two categories
						// therefore appears twice, once under each header, and both rows share its
						// included state and item id.
						for (int categoryId : categories) {
							Category category = Utils.data().getCategory(categoryId);
							if (category != null) {
								IncludesListItem item = new IncludesListItem();
								item.category = category;
								item.device = device;

								// Load the floor and room for this device
								if (item.device.getAreas() != null && item.device.getAreas().size() > 0) {
									// Only the first area is used as the room. The floor is that
									// room's parent, and it stays null if either lookup fails.
									int roomId = item.device.getAreas().get(0);
									item.room = Utils.data().getArea(roomId);
									if (item.room != null) {
										int floorId = item.room.getParent();
										item.floor = Utils.data().getArea(floorId);
									}
								}

								item.included = devicesIncluded != null && devicesIncluded.contains(item.device.getId());

								items.add(item);
							}
						}
					}
				}
			}
		}

		// Sorts by category sort order, then device title ignoring case, so rows of one category
		// sit together under its sticky header.
		Collections.sort(items, new Comparator<IncludesListItem>() {
			@Override
			public int compare(IncludesListItem lhs, IncludesListItem rhs) {
				Integer sortOrderLhs = lhs.category.getSortOrder();
				Integer sortOrderRhs = rhs.category.getSortOrder();
				Integer result = Integer.valueOf(sortOrderLhs).compareTo(sortOrderRhs);
				if (result == 0) {
					String lhsTitle = "";
					String rhsTitle = "";
					if (lhs.device != null) {
						lhsTitle = lhs.device.getTitle();
					}
					if (rhs.device != null) {
						rhsTitle = rhs.device.getTitle();
					}

					Integer compare = lhsTitle.compareToIgnoreCase(rhsTitle);
					result = compare;
				}
				return result;
			}
		});
		return items;


	}

	public List<IncludesListItem> loadScenes() {
		List<Integer> actionsAvailable = null;
		List<Integer> actionsIncluded = null;

		Service service = Utils.data().getService("activity_simulation");
		if (service != null) {
			ServiceStatus status = service.getStatus();
			if (status != null) {
				actionsAvailable = status.getSettingsActionsAvailable();
				actionsIncluded = status.getSettingsActions();
			}
		}

		List<IncludesListItem> items = new ArrayList<>();

		// Scenes keep the order of the available id list. No sort is applied.
		if (actionsAvailable != null) {
			for (Integer actionId : actionsAvailable) {
				Action action = Utils.data().getAction(actionId);
				if (action != null) {
					IncludesListItem item = new IncludesListItem();
					item.scene = action;
					item.included = actionsIncluded != null && actionsIncluded.contains(item.scene.getId());
					items.add(item);
				}
			}
		}

		return items;
	}

	/**
	 * Edits a copy of the included list, so the stored status changes only when the hub confirms,
	 * and sends a status that carries only the area settings. remove(Integer) removes by value, not
	 * by index.
	 */
	public void toggleRoom(Integer roomId) {
		Service service = Utils.data().getService("activity_simulation");
		if (service != null) {
			ServiceStatus status = service.getStatus();
			if (status != null) {
				List<Integer> areasIncluded = new ArrayList<>(status.getSettingsAreas());
				if (areasIncluded.contains(roomId)) {
					areasIncluded.remove(roomId);
				} else {
					areasIncluded.add(roomId);
				}

				ServiceStatus newStatus = new ServiceStatus();
				newStatus.setSettingsAreas(areasIncluded);
				setServiceStatusWithTimeout(service.getId(), newStatus);
			}
		}
	}

	/**
	 * Same pattern as toggleRoom, applied to device ids. A copy of the included list has the id
	 * removed if present or appended if not, and the new status carries only the device settings.
	 */
	public void toggleDevice(Integer deviceId) {
		Service service = Utils.data().getService("activity_simulation");
		if (service != null) {
			ServiceStatus status = service.getStatus();
			if (status != null) {
				List<Integer> devicesIncluded = new ArrayList<>(status.getSettingsDevices());
				if (devicesIncluded.contains(deviceId)) {
					devicesIncluded.remove(deviceId);
				} else {
					devicesIncluded.add(deviceId);
				}

				ServiceStatus newStatus = new ServiceStatus();
				newStatus.setSettingsDevices(devicesIncluded);
				setServiceStatusWithTimeout(service.getId(), newStatus);
			}
		}
	}

	/**
	 * Scenes are stored as actions, so this flips the id in the actions list and sends only that
	 * list.
	 */
	public void toggleScene(Integer sceneId) {
		Service service = Utils.data().getService("activity_simulation");
		if (service != null) {
			ServiceStatus status = service.getStatus();
			if (status != null) {
				List<Integer> scenesIncluded = new ArrayList<>(status.getSettingsActions());
				if (scenesIncluded.contains(sceneId)) {
					scenesIncluded.remove(sceneId);
				} else {
					scenesIncluded.add(sceneId);
				}

				ServiceStatus newStatus = new ServiceStatus();
				newStatus.setSettingsActions(scenesIncluded);
				setServiceStatusWithTimeout(service.getId(), newStatus);
			}
		}
	}

	/**
	 * Filter the all list into the list to be displayed
	 */
	private void filterItems() {
		// Matching is a plain substring test on lowercased titles; the search field gives the
		// query in lower case.
		if (searchField != null) {
			String query = searchField.getText();
			// An empty query shows allItems itself, not a copy.
			if (query.length() == 0) {
				items = allItems;
			} else {
				List<IncludesListItem> filteredItems = new ArrayList<>();
				for (IncludesListItem item : allItems) {
					// Each tab matches its own fields: rooms by room or floor title; devices by
					// device, category, room or floor title; scenes by title or subtitle. For
					// example, the query "kit" keeps a device titled "Lamp" whose room is
					// "Kitchen".
					switch (tabIndex) {
						case TAB_ROOMS:
							if ((item.room != null && item.room.getTitle().toLowerCase().contains(query)) ||
									(item.floor != null && item.floor.getTitle().toLowerCase().contains(query))) {
								filteredItems.add(item);
							}
							break;
						case TAB_DEVICES:
							if ((item.device != null && item.device.getTitle().toLowerCase().contains(query)) ||
									(item.category != null && item.category.getTitle().toLowerCase().contains(query)) ||
									(item.room != null && item.room.getTitle().toLowerCase().contains(query)) ||
									(item.floor != null && item.floor.getTitle().toLowerCase().contains(query))) {
								filteredItems.add(item);
							}
							break;
						case TAB_SCENES:
							if ((item.scene != null && item.scene.getTitle().toLowerCase().contains(query)) ||
									(item.scene != null && item.scene.getSubTitle() != null && item.scene.getSubTitle().toLowerCase().contains(query))) {
								filteredItems.add(item);
							}
							break;
					}
				}
				items = filteredItems;
			}
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	//
	// Adapter
	//

	public class IncludesAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		/**
		 * Headers show the floor title for rooms and the category title for devices, upper-cased.
		 * Scenes get a blank View because every scene row shares header id 0.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			IncludesListItem item = (IncludesListItem) getItem(position);
			View view;
			SarahTextView titleLabel;
			switch (tabIndex) {
				case TAB_ROOMS:
					view = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header, parent);
					titleLabel = view.findViewById(R.id.title);
					titleLabel.setText(item.floor.getTitle().toUpperCase());
					break;
				case TAB_DEVICES:
					view = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header, parent);
					titleLabel = view.findViewById(R.id.title);
					titleLabel.setText(item.category.getTitle().toUpperCase());
					break;
				default:
					view = new View(getContext());
					break;
			}
			return view;
		}

		/**
		 * Adjacent rows with the same id share one header, so this has to agree with the sort
		 * order: floor id for rooms, category id for devices, 0 for scenes.
		 */
		@Override
		public long getHeaderId(int position) {
			IncludesListItem item = (IncludesListItem) getItem(position);
			long result = 0;
			switch (tabIndex) {
				case TAB_ROOMS:
					result = item.floor.getId();
					break;
				case TAB_DEVICES:
					result = item.category.getId();
					break;
			}
			return result;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Returns the room, device or scene id. Device rows repeated across categories return the
		 * same id.
		 */
		@Override
		public long getItemId(int position) {
			long result = 0;
			switch (tabIndex) {
				case TAB_ROOMS:
					result = items.get(position).room.getId();
					break;
				case TAB_DEVICES:
					result = items.get(position).device.getId();
					break;
				case TAB_SCENES:
					result = items.get(position).scene.getId();
					break;
			}
			return result;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			IncludesListItem item = (IncludesListItem) getItem(position);

			View view = getSarahActivity().getReusableView(convertView, R.layout.includes_list_item, parent);
			SarahTextView floor = view.findViewById(R.id.floor);
			SarahTextView sep = view.findViewById(R.id.separator);
			SarahTextView room = view.findViewById(R.id.room);
			SarahTextView title = view.findViewById(R.id.title);
			SarahTextView subtitle = view.findViewById(R.id.subtitle);
			ImageView checkbox = view.findViewById(R.id.checkbox);

			// The checkbox uses the selected state. It is set on every row because views are
			// reused.
			checkbox.setSelected(item.included);

			switch (tabIndex) {
				case TAB_ROOMS:
					floor.setVisibility(View.GONE);
					sep.setVisibility(View.GONE);
					room.setVisibility(View.GONE);
					title.setVisibility(View.VISIBLE);
					subtitle.setVisibility(View.GONE);
					title.setText(item.room.getTitle());
					break;
				case TAB_DEVICES:
					// Device rows show floor and room only when they were found, and the separator
					// only when both are there. For example, floor "Ground" with room "Hall" shows
					// both labels and the separator, while a device with no area shows only its
					// title.
					floor.setVisibility(item.floor != null ? View.VISIBLE : View.GONE);
					sep.setVisibility(item.floor != null && item.room != null ? View.VISIBLE : View.GONE);
					room.setVisibility(item.room != null ? View.VISIBLE : View.GONE);
					title.setVisibility(View.VISIBLE);
					subtitle.setVisibility(View.GONE);

					if (item.floor != null) {
						floor.setText(item.floor.getTitle());
					}

					if (item.room != null) {
						room.setText(item.room.getTitle());
					}

					title.setText(item.device.getTitle());
					break;
				case TAB_SCENES:
					floor.setVisibility(View.GONE);
					sep.setVisibility(View.GONE);
					room.setVisibility(View.GONE);
					title.setVisibility(View.VISIBLE);
					// The subtitle is hidden when absent. Its text is left as it was in the reused
					// view, but it is not shown.
					subtitle.setVisibility(item.scene.getSubTitle() == null ? View.GONE : View.VISIBLE);
					title.setText(item.scene.getTitle());
					if (item.scene.getSubTitle() != null) {
						subtitle.setText(item.scene.getSubTitle());
					}
					break;
			}

			return view;
		}

	}

	//
	// Helpers
	//

	public class IncludesListItem {
		/**
		 * Set at load time from the service status. A row's check state changes only when loadData
		 * runs again.
		 */
		public boolean included;

		/**
		 * Which fields are set depends on the tab. Rooms set room and floor; devices set category
		 * and device, plus room and floor when found; scenes set only scene.
		 */
		public Category category;
		public Device device;
		public Action scene;
		public Area floor;
		public Area room;
	}

}
