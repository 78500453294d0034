/*
 * Shows a floor-plan screen made of a floor list with a mini map, a zoomable plan canvas, and a
 * searchable list of devices and actions that are not yet placed on the current plan. When a floor
 * is chosen, its default view is resolved and FloorBackgroundImageCache is asked for the
 * background image. fileDownloaded then rebuilds the plan on the main thread, and it drops results
 * for any plan id other than loadingPlanId. Items added, moved or deleted on the plan are sent to
 * the Sarah backend, and a refresh follows 15 seconds later. onShow starts a polling thread that
 * refilters the list whenever the search text changes, and onHide stops it.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.CommandRunResult;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.RunResult;
import com.zalvinia.sarah.data.View;
import com.zalvinia.sarah.data.ViewDisplayItem;
import com.zalvinia.sarah.data.ViewItem;
import com.zalvinia.sarah.utils.FloorBackgroundImageCache;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FloorPlanViewContainer extends RelativeLayout implements FloorPlanView.ItemListener, FloorBackgroundImageCache.Listener {

	private static final String TAG = "FloorPlanViewContainer";
	/**
	 * The view taken from the selected floor's default view. It is null while no floor plan is
	 * shown.
	 */
	View currentFloorView;
	/**
	 * A view supplied from outside through setCurrentView. While it is non-null, setVisibility
	 * loads it directly, and neither switchToFloorList nor showFloorList does anything.
	 */
	View currentView;
	/**
	 * Every display item, reloaded from data on each call to filterDevices.
	 */
	private List<ViewDisplayItem> allItems;

	/**
	 * Loading lasts from showWait in initNewPlan until hideWait runs, either when the image
	 * arrives or when refreshPlan finds no load pending.
	 */
	public boolean isLoading() {
		return progressBar != null && progressBar.getVisibility() == android.view.View.VISIBLE;
	}

	/**
	 * setEditOptionsEnabled turns the host's edit menu on once a plan is shown and not being
	 * edited. It turns the menu off while no plan is shown or the floor list is expanded.
	 */
	public interface FloorPlanViewContainerListener {
		public void floorChanged(Area floor);
		public void deviceSelected(Device device);
		public void actionSelected(Action action, FloorPlanActionStartedListener listener);
		public void showError(String errorString);
		public void showWait();
		public void hideWait();
		public void showQuestion(String title, String message, int okButtonResId, int cancelButtonResId, DialogInterface.OnClickListener listener);
		public void setEditOptionsEnabled(boolean enabled);
	}

	/**
	 * actionStarted(false) restores the action marker that onItemSelected cleared before handing
	 * the action to the host.
	 */
	public interface FloorPlanActionStartedListener {
		public void actionStarted(boolean ok);
	};

	/**
	 * In portrait, FLOORS shows the mini map and its parent, and VIEW hides both.
	 */
	public enum MODE {
		FLOORS,
		VIEW
	};

	private MODE mode = MODE.FLOORS;
	private SearchField searchField;
	private FloorPlanView floorPlanView;
	/**
	 * The query that the current filteredItems were built from. It stays null until the search
	 * thread first applies a query.
	 */
	private String lastQuery = null;
	/**
	 * The newest search text, written by the search field's callbacks. The search thread polls it
	 * and refilters only when it differs from lastQuery.
	 */
	private String nextQuery = null;
	/**
	 * The background resource id of the plan being loaded, or null when no load is pending. Each
	 * initNewPlan overwrites it, so a late download for an earlier floor is ignored.
	 */
	Integer loadingPlanId;
	/**
	 * Action requests whose results have not arrived yet. handleMessage matches them and removes
	 * them.
	 */
	ArrayList<RunningMessage> runningMessages = new ArrayList<>();
	Handler mainHandler = new Handler();
	/**
	 * Only delayed refreshes are posted here, so hideWaitFragment can cancel all of them without
	 * touching posts on mainHandler.
	 */
	Handler waitHandler = new Handler();
	/**
	 * Only floors with a non-zero default view are kept. Each Area's selected flag marks the
	 * highlighted row.
	 */
	List<Area> floors = new ArrayList<>();
	private ListView floorListView;
	private FloorPlanMiniMapView floorPlanMiniMapView;
	private android.view.View listContainer;
	private LayoutInflater inflater;
	private android.view.View clickListener;
	private se.emilsjolander.stickylistheaders.StickyListHeadersListView stickyList;
	/**
	 * The rows shown by DevicesAdapter. The list is always replaced as a whole, never edited in
	 * place, so the search thread can build a new list and hand it over.
	 */
	private List<FloorListItem> filteredItems;
	private DevicesAdapter adapter;
	/**
	 * The polling loop runs while this field is non-null. onHide sets it to null to end the loop.
	 */
	private Thread searchThread;
	private android.view.View progressBar;
	private android.view.View addDeviceListContainer;

	/**
	 * Records the request so that handleMessage can later link its result back to the action.
	 */
	public void addRunningMessage(Message msg, Action action) {
		RunningMessage inf = new RunningMessage();
		inf.message = msg;
		inf.scene = action;
		runningMessages.add(inf);
	}

	/**
	 * Returns true for the first tracked request that msg correlates with, and false if none
	 * match. Only a RunResult that is not a CommandRunResult finishes the entry. Any other
	 * correlated data still returns true, but the entry stays and keeps waiting. The iterator's
	 * remove lets the entry be dropped safely during the loop.
	 */
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		Iterator<RunningMessage> it = runningMessages.iterator();
		while (it.hasNext()) {
			RunningMessage mrunning = it.next();
			if (msg.isCorrelated(mrunning.message)) {
				if (msg.getData() instanceof RunResult && !(msg.getData() instanceof CommandRunResult)) {
					RunResult runResult = (RunResult) msg.getData();
					onActionResult(mrunning.scene, runResult);
					mrunning.readyToBeRemoved = true;
					it.remove();
				}
				return ret;
			}
		}
		return false;
	}

	/**
	 * One row in the add list. filterDevices sets exactly one of action and device. floor and room
	 * stay null when the item has no area or its area ids cannot be found.
	 */
	public class FloorListItem {
		public Action action;
		public Area floor;
		public Area room;
		public Device device;
		public ViewDisplayItem viewDisplayItem;
	}

	public class RunningMessage {
		public Message message;
		public Action scene;
		public boolean readyToBeRemoved;
	}

	/**
	 * Builds one row for each display item not already on the current plan. For device items, the
	 * device title must contain the query, ignoring case. Action items are not checked against the
	 * query. Items whose device or action cannot be found are skipped.
	 */
	private List<FloorListItem> filterDevices(final String query) {
		List<ViewItem> viewItems = floorPlanView.getViewItems();
		// A null query counts as empty and applies no filter. This happens in the constructor,
		// before any search has run.
		final String nonNullQuery = query == null ? "" : query;
		final String searchSequence = nonNullQuery.toLowerCase();
		List<FloorListItem> list = new ArrayList<>();
		allItems = Utils.data().getViewDisplayItems();
		if (allItems != null) {
			for (ViewDisplayItem vdi : allItems) {
				boolean existsOnFloorLayout = false;
				// A linear scan of the placed items for each display item, so the cost grows with
				// display items times placed items.
				for (ViewItem vi : viewItems) {
					if (vi.getDisplayItem() == vdi.getId()) {
						existsOnFloorLayout = true;
						break;
					}
				}
				if (existsOnFloorLayout) {
					continue;
				}
				// Display items that are device images or device texts point to a device. Every
				// other display item is looked up as an action.
				if (vdi.isDeviceImage() || vdi.isDeviceText()) {
					Device device = Utils.data().getDevice(vdi.getDevice());
					if (device == null) {
						continue;
					}
					if (searchSequence.length() > 0 && !device.getTitle().toLowerCase().contains(searchSequence)) {
						continue;
					}
					FloorListItem devInfo = new FloorListItem();
					// The room is the first area of the device, and the floor is that room's
					// parent. For example, areas [12, 40] give room 12 and that room's parent
					// floor. Area 40 is ignored.
					if (device.getAreas() != null && device.getAreas().size() > 0) {
						int roomId = device.getAreas().get(0);
						Area room = Utils.data().getArea(roomId);
						if (room != null) {
							devInfo.room = room;
							int floorId = room.getParent();
							Area floor = Utils.data().getArea(floorId);
							if (floor != null) {
								devInfo.floor = floor;
							}
						}
					}
					devInfo.device = device;
					devInfo.viewDisplayItem = vdi;
					list.add(devInfo);
				} else {
					Action action = Utils.data().getAction(vdi.getAction());
					if (action == null) {
						continue;
					}
					FloorListItem devInfo = new FloorListItem();
					if (action.getAreas() != null && action.getAreas().size() > 0) {
						int roomId = action.getAreas().get(0);
						Area room = Utils.data().getArea(roomId);
						if (room != null) {
							devInfo.room = room;
							int floorId = room.getParent();
							Area floor = Utils.data().getArea(floorId);
							if (floor != null) {
								devInfo.floor = floor;
							}
						}
					}
					devInfo.action = action;
					devInfo.viewDisplayItem = vdi;
					list.add(devInfo);
				}
			}
		}
		// Rows are ordered by floor sort order, then floor title, then room sort order, then room
		// title, then devices before actions, then title. A missing floor or room uses
		// Integer.MAX_VALUE, so it sorts last: a floor with sort order 1 comes before a row with
		// no floor. This ordering keeps rows of the same room next to each other, which the sticky
		// headers from getHeaderId depend on.
		Collections.sort(list, new Comparator<FloorListItem>() {
			@Override
			public int compare(FloorListItem lhs, FloorListItem rhs) {
				int res = 0;
				int lfsort = Integer.MAX_VALUE;
				int rfsort = Integer.MAX_VALUE;
				if (lhs.floor != null) {
					lfsort = lhs.floor.getSortOrder();
				}
				if (rhs.floor != null) {
					rfsort = rhs.floor.getSortOrder();
				}
				res = Integer.valueOf(lfsort).compareTo(rfsort);
				if (res == 0) {
					// The title is compared only for two different floor objects with equal sort
					// order. The same object leaves res at 0, so the room comparison decides.
					if (lhs.floor != null && rhs.floor != null && lhs.floor != rhs.floor) {
						res = lhs.floor.getTitle().compareToIgnoreCase(rhs.floor.getTitle());
					}
					if (res == 0) {
						lfsort = Integer.MAX_VALUE;
						rfsort = Integer.MAX_VALUE;
						if (lhs.room != null) {
							lfsort = lhs.room.getSortOrder();
						}
						if (rhs.room != null) {
							rfsort = rhs.room.getSortOrder();
						}
						res = Integer.valueOf(lfsort).compareTo(rfsort);
						if (res == 0) {
							if (lhs.room != null && rhs.room != null && lhs.room != rhs.room) {
								res = lhs.room.getTitle().compareToIgnoreCase(rhs.room.getTitle());
							}
							if (res == 0) {
								// Within one room, device rows come before action rows. Two rows
								// of the same kind are then ordered by title.
								if (lhs.device != null && rhs.device == null) {
									res = -1;
								} else if (lhs.device == null && rhs.device != null) {
									res = 1;
								} else {
									String ltitle = "";
									String rtitle = "";
									if (lhs.action != null) {
										ltitle = lhs.action.getTitle();
									} else if (lhs.device != null) {
										ltitle = lhs.device.getTitle();
									}
									if (rhs.action != null) {
										rtitle = rhs.action.getTitle();
									} else if (rhs.device != null) {
										rtitle = rhs.device.getTitle();
									}
									res = ltitle.compareToIgnoreCase(rtitle);
								}
							}
						}
					}
				}
				return res;
			}
		});
		return list;
	}

	/**
	 * Marks only the floor at floorIndex as selected, and -1 clears every mark. The adapter is
	 * then notified so the row backgrounds are drawn again.
	 */
	private void setSelectedFloor(int floorIndex) {
		for (int i = 0; i < floors.size(); i++) {
			floors.get(i).selected = i == floorIndex;
		}
		((BaseAdapter)floorListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Returns 0 when no floor is selected, so setSelection scrolls to the first row.
	 */
	private int getSelectedFloorIndex() {
		for (int i = 0; i < floors.size(); i++) {
			if (floors.get(i).selected) {
				return i;
			}
		}
		return 0;
	}


	private class FloorIndicatorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return floors != null ? floors.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return floors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The selected floor gets the unselected shadow's counterpart background. All other rows
		 * get the unselected variant.
		 */
		@Override
		public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.floor_indicator_item, parent, false);
			}
			SarahTextView indicatorTitle = convertView.findViewById(R.id.indicatorTitle);
			Area floor = (Area)getItem(position);
			indicatorTitle.setText(floor.getTitle());
			convertView.setBackgroundResource(floor.selected ? R.drawable.floor_indicator_shadow_all_sides : R.drawable.floor_indicator_shadow_all_sides_unselected);
			return convertView;
		}

	}

	/**
	 * Becoming visible rebuilds the screen. Without currentView, the floor list is rebuilt and the
	 * floor whose id Settings saved last is loaded. If that id matches no floor, the plan is reset
	 * to empty and the floor list is shown when there is more than one floor. With currentView
	 * set, that view is loaded directly. If no floors qualify, nothing is loaded and both lists
	 * stay hidden.
	 */
	@Override
	public void setVisibility(final int visibility) {
		super.setVisibility(visibility);
		if (visibility == android.view.View.VISIBLE) {
			floorListView.setVisibility(android.view.View.GONE);
			listContainer.setVisibility(android.view.View.GONE);
			if (currentView == null) {
				setupFadeAnimations();
				floors.clear();
				List<Area> allFloors = Utils.data().getFloors();
				if (allFloors != null) {
					for (Area floor : allFloors) {
						// A floor with default view 0 has no plan to show, so it is left out of
						// the list.
						if (floor.getDefaultView() != 0) {
							floors.add(floor);
						}
					}
				}
				floorListView.setAdapter(new FloorIndicatorAdapter());
				floorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
						setSelectedFloor(position);
						// In portrait, picking a floor collapses the list back to the mini map.
						if (UI.isPortrait(getContext())) {
							switchToMiniMap();
						}
						if (floorPlanViewContainerListener != null) {
							floorPlanViewContainerListener.floorChanged(floors.get(position));
						}
						initNewPlan(floors.get(position));
					}
				});
				int selectedFloorId = Settings.getInstance().getLastFloorId();
				if (floors.size() > 0) {
					for (int i = 0; i < floors.size(); i++) {
						if (floors.get(i).getId() == selectedFloorId) {
							setSelectedFloor(i);
							floorListView.setSelection(getSelectedFloorIndex());
							initNewPlan(floors.get(i));
							return;
						}
					}
					// No floor matched the saved id. The canvas is cleared and initialised with no
					// image, and the edit menu and mini map are hidden.
					floorPlanView.removeAllMarkers();
					floorPlanView.postInvalidate();
					floorPlanView.pause();
					floorPlanView.setScaleLimits(0.0f, 1.0f);
					floorPlanView.reinit(getContext());
					floorPlanView.init(null, 0, 0, null);
					floorPlanView.resume();
					currentFloorView = null;
					hide3Dots();
					setSelectedFloor(-1);
					floorListView.setSelection(-1);
					floorPlanMiniMapView.setVisibility(android.view.View.GONE);
					((android.view.View)floorPlanMiniMapView.getParent()).setVisibility(android.view.View.GONE);
					if (floors.size() > 1) {
						showFloorList();
					}
					// The floor list fills the full height, so it covers the empty plan.
					floorListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					floorListView.requestLayout();
				}
			} else {
				// currentFloorView is cleared because this plan comes from the external view, not
				// from a floor.
				currentFloorView = null;
				initNewPlan(currentView);
			}
		}
	}

	/**
	 * Clears the markers and pauses the canvas before loading. currentFloorView can become null if
	 * the floor's default view is not in the data; the other overload then only logs.
	 */
	private void initNewPlan(Area floor) {
		hide3Dots();
		floorPlanView.removeAllMarkers();
		floorPlanView.postInvalidate();
		floorPlanView.pause();
		int viewId = floor.getDefaultView();
		currentFloorView = Utils.data().getView(viewId);
		initNewPlan(currentFloorView);
	}

	/**
	 * Shows the spinner, and in landscape disables the floor list until showFloorList enables it
	 * again after the load. The image loads asynchronously and finishes in fileDownloaded. If the
	 * background resource is unknown, only a log line is written.
	 */
	private void initNewPlan(View view) {
		if (view == null) {
			SarahLog.d(TAG, "Cannot init new plan for view = null!");
			return;
		}
		showWait();

		if (!UI.isPortrait(getContext())) {
			floorListView.setEnabled(false);
		}

		int backgroundId = view.getBackground();
		Resource res = Utils.data().getResource(backgroundId);
		if (res != null) {
			// This is set before the cache starts, so a callback for this id is accepted.
			loadingPlanId = backgroundId;
			SarahLog.d(TAG, "Loading plan id: " + backgroundId);
			new FloorBackgroundImageCache(getContext(), backgroundId, res.getWidth(), res.getHeight(), res.getFileExtension(), view, this);
		} else {
			SarahLog.d(TAG, "Couldn't find resource for plan id: " + backgroundId);
		}
	}

	private void showWait() {
		progressBar.setVisibility(android.view.View.VISIBLE);
	}

	private void hideWait() {
		progressBar.setVisibility(android.view.View.GONE);
	}

	/**
	 * This wait belongs to the host and covers backend changes. The progressBar wait above covers
	 * image loading.
	 */
	private void showWaitFragment() {
		if (floorPlanViewContainerListener != null) {
			floorPlanViewContainerListener.showWait();
		}
	}

	private void hideWaitFragment() {
		// Cancels every pending delayed refresh. Since refreshPlan calls this method, the first
		// refresh to run cancels the others.
		waitHandler.removeCallbacksAndMessages(null);
		if (floorPlanViewContainerListener != null) {
			floorPlanViewContainerListener.hideWait();
		}
	}

	/**
	 * Rebuilds the plan for a downloaded background. The work is posted to mainHandler, which
	 * belongs to the thread that built this view.
	 */
	@Override
	public void fileDownloaded(final String path, final int width, final int height, final com.zalvinia.sarah.data.View view, final int resId) {
		SarahLog.d(TAG, "Loaded plan id: " + resId + " waiting for: " + loadingPlanId);
		// Stale results are dropped. For example, if floor A (id 5) and then floor B (id 8) are
		// picked quickly, loadingPlanId is 8 and a late callback for 5 returns here.
		if (loadingPlanId == null || resId != loadingPlanId) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The scale is limited to 0–1 during reinit and init, moved to 1 and then 0, and
				// only then widened to 0–2. After that the view is returned to its origin, so each
				// plan starts at scale 0 scrolled to the top left.
				floorPlanView.setScaleLimits(0.0f, 1.0f);
				floorPlanView.reinit(getContext());
				floorPlanView.init(path, width, height, view);
				try {
					// The mini map image is expected at the plan path plus "_mini". Any exception
					// in this step is caught, so the plan is still shown, only without a mini map.
					floorPlanMiniMapView.setImageDrawable(new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeFile(path.concat("_mini"))));
					showMiniMap();
				} catch (Exception e) {
					e.printStackTrace();
				}
				floorPlanView.resume();
				floorPlanView.setScale(1.0f);
				floorPlanView.setScale(0.0f);
				floorPlanView.scrollTo(0, 0);
				floorPlanView.setScaleLimits(0.0f, 2.0f);
				floorPlanView.resetToOrigin();
				hideWait();
				if (!isEditing()) {
					show3Dots();
				}
				if (!UI.isPortrait(getContext())) {
					// This local list counts every floor, including those without a default view,
					// and it hides the field of the same name.
					List<Area> floors = Utils.data().getFloors();
					if (floors != null && floors.size() > 1) {
						showFloorList();
					}
				}
				// Cleared last, so the check that refreshPlan posts hides the spinner only when no
				// load is pending.
				loadingPlanId = null;
			}
		});
	}

	/**
	 * Cancels the host wait and any delayed refreshes, then reloads the markers and the add list
	 * from current data. The spinner is hidden on the next main-loop pass unless a plan load has
	 * started by then.
	 */
	public void refreshPlan() {
		SarahLog.d(TAG, "refreshPlan " + floorPlanView + "   " + currentView);
		hideWaitFragment();
		if (floorPlanView != null) {
			floorPlanView.updateMarkers();
			filteredItems = filterDevices(lastQuery);
			adapter.notifyDataSetChanged();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (loadingPlanId == null) {
						hideWait();
					}
				}
			});
		}
	}

	/**
	 * Marks the action again on the plan, and on a failed result passes the server's error text to
	 * the host.
	 */
	private void onActionResult(Action action, RunResult runResult) {
		floorPlanView.markAction(action, true);
		if (!runResult.getResult()) {
			floorPlanViewContainerListener.showError(runResult.getError());
		}
	}

	/**
	 * Shared fades, created again by setupFadeAnimations. The switch methods build their own
	 * fade-outs because those need listeners.
	 */
	Animation fadeIn;
	Animation fadeOut;

	private void setupFadeAnimations() {
		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);

		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(500);
	}

	public FloorPlanViewContainer(Context context) {
		this(context, null);
	}

	/**
	 * Inflates the layout into this container and wires the plan, the lists and the search field.
	 * floorPlanView must be found before filterDevices runs, because filterDevices reads its view
	 * items.
	 */
	public FloorPlanViewContainer(Context context, AttributeSet attrs) {
		super(context,attrs);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.floor_plan_layout, this, true);
		floorPlanView = findViewById(R.id.floorPlanView);
		progressBar = findViewById(R.id.progressBar);
		addDeviceListContainer = findViewById(R.id.addDevicesLayoutContainer);
		searchField = addDeviceListContainer.findViewById(R.id.searchField);
		stickyList = (se.emilsjolander.stickylistheaders.StickyListHeadersListView) addDeviceListContainer.findViewById(R.id.listView);
		// Built before the adapter, because getCount reads filteredItems directly.
		filteredItems = filterDevices(lastQuery);
		adapter = new DevicesAdapter(getContext());
		stickyList.setAdapter(adapter);
		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, android.view.View view, int i, long l) {
				// The row's position relative to this container, plus half the row height. For
				// example, a row at window y 400, the container at window y 100 and a row height
				// of 80 give 40 + 300 = 340. The new item is created level with the tapped row.
				FloorListItem fdli = filteredItems.get(i);
				int[] tmp = new int[2];
				view.getLocationInWindow(tmp);
				int yy = tmp[1];
				getLocationInWindow(tmp);
				yy -= tmp[1];
				floorPlanView.createViewItemDontAdd(fdli.viewDisplayItem, view.getHeight() / 2 + yy);

			}
		});
		// Suggestions are turned off, and both query callbacks only store the text. The search
		// thread does the filtering.
		searchField.setListener(new SearchField.Listener() {
			@Override
			public int getSuggestionsCount() {
				return 0;
			}

			@Override
			public void resetSuggestionsList() {
			}

			@Override
			public void showSuggestions() {
			}

			@Override
			public void hideSuggestions() {
			}

			@Override
			public void onSearchQueryChanged(String query) {
				nextQuery = query;
			}

			@Override
			public void onSearchQueryChangedWhileTyping(String query) {
				nextQuery = query;
			}
		});
		floorListView = findViewById(R.id.floorList);
		floorPlanMiniMapView = findViewById(R.id.miniMap);
		// The mini map receives the plan's updates so it can follow the main canvas.
		floorPlanView.setUpdateListener(floorPlanMiniMapView);
		floorPlanView.setItemListener(this);
		// Tapping the mini map opens the floor list, but only when there is more than one floor.
		floorPlanMiniMapView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(android.view.View v) {
				List<Area> allFloors = Utils.data().getFloors();
				if (allFloors != null && allFloors.size() > 1) {
					switchToFloorList();
				}
			}
		});
		listContainer = findViewById(R.id.listContainer);
		setupFadeAnimations();
		clickListener = findViewById(R.id.click_listener);
		// The click-catching overlay exists only in portrait. There it collapses the floor list
		// back to the mini map once a plan is loaded.
		if (UI.isPortrait(getContext())) {
			clickListener.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(android.view.View view) {
					if (UI.isPortrait(getContext()) && (currentView != null || currentFloorView != null)) {
						switchToMiniMap();
					}

				}
			});
		} else {
			clickListener.setVisibility(android.view.View.GONE);
		}
	}

	/**
	 * In portrait, FLOORS mode shows the mini map and its parent and VIEW mode hides them. In
	 * landscape both are always hidden.
	 */
	private void showMiniMap() {
		if (UI.isPortrait(getContext())) {
			floorPlanMiniMapView.setVisibility(mode == MODE.FLOORS ? android.view.View.VISIBLE : android.view.View.GONE);
			if (mode == MODE.VIEW) {
				((android.view.View)floorPlanMiniMapView.getParent()).setVisibility(android.view.View.GONE);
			} else {
				((android.view.View)floorPlanMiniMapView.getParent()).setVisibility(android.view.View.VISIBLE);
			}
		} else {
			floorPlanMiniMapView.setVisibility(android.view.View.GONE);
			((android.view.View)floorPlanMiniMapView.getParent()).setVisibility(android.view.View.GONE);
		}
	}

	public boolean isEditing() {
		return floorPlanView.isEditing();
	}

	/**
	 * Leaves any edit mode and hides the add list. In portrait the floor list container is hidden
	 * once a plan is loaded; otherwise it is shown.
	 */
	public void finishEditMode() {
		floorPlanView.finishEditMode();
		addDeviceListContainer.setVisibility(android.view.View.GONE);
		if (currentView != null || currentFloorView != null) {
			showMiniMap();
		}
		if (UI.isPortrait(getContext()) && (currentView != null || currentFloorView != null)) {
			listContainer.setVisibility(android.view.View.GONE);
		} else {
			listContainer.setVisibility(android.view.View.VISIBLE);
		}
	}

	/**
	 * finishEditMode runs first, so the position editor never starts on top of the add mode. In
	 * landscape the floor list stays hidden while positions are edited.
	 */
	public void editPosition() {
		finishEditMode();
		floorPlanView.editPosition();
		if (!UI.isPortrait(getContext())) {
			listContainer.setVisibility(android.view.View.GONE);
		}

	}

	/**
	 * Refreshes the plan and the add list, then starts one search thread if none is running. The
	 * Handler made here belongs to the calling thread, so filter results are delivered back to
	 * that thread.
	 */
	public void onShow() {
		refreshPlan();
		if (adapter != null) {
			filteredItems = filterDevices(lastQuery);
			adapter.notifyDataSetChanged();
		}
		final Handler handler = new Handler();
		if (searchThread == null) {
			searchThread = new Thread(new Runnable() {
				@Override
				public void run() {
					SarahLog.d(TAG, "Entering search thread for floor plan");
					try {
						// The loop ends when onHide sets searchThread to null, and the field is
						// checked every 100 ms. An exception, such as an interrupt during the
						// sleep, also ends the loop through the empty catch.
						while (searchThread != null) {
							final String query = nextQuery;
							// When the text has not changed since the last filter, no work is
							// done. lastQuery is updated before filtering, so the same text is not
							// filtered twice.
							if (query != null && !query.equals(lastQuery) && adapter != null) {
								lastQuery = query;
								final List<FloorListItem> threadItems = filterDevices(query);
								handler.post(new Runnable() {
									@Override
									public void run() {
										// The new list and the adapter notification happen
										// together on the handler's thread, so the list view never
										// sees a list it was not told about.
										filteredItems = threadItems;
										adapter.notifyDataSetChanged();
									}
								});

							}
							Thread.sleep(100);
						}
					} catch (Exception e) { }
					SarahLog.d(TAG, "Exiting search thread for floor plan");
				}
			});
			searchThread.start();
		}

		if (currentView == null && currentFloorView == null) {
			hide3Dots();
		}
		if (currentView != null && listContainer != null) {
			listContainer.setVisibility(android.view.View.GONE);
		}
	}

	/**
	 * The field is cleared first so the loop sees null and exits. join then blocks the caller
	 * until the thread finishes its current sleep or filter pass.
	 */
	public void onHide() {
		if (searchThread != null) {
			Thread tmp;
			try {
				tmp = searchThread;
				searchThread = null;
				tmp.join();
			} catch (Exception e) {}
			searchThread = null;
		}
	}

	/**
	 * Switches the plan to adding icons and shows the add list with rows rebuilt for the current
	 * plan and query.
	 */
	public void addIcons() {
		finishEditMode();
		floorPlanView.addIcons();
		addDeviceListContainer.setVisibility(android.view.View.VISIBLE);
		filteredItems = filterDevices(lastQuery);
		adapter.notifyDataSetChanged();
		if (!UI.isPortrait(getContext())) {
			listContainer.setVisibility(android.view.View.GONE);
		}
	}

	public void removeIcons() {
		finishEditMode();
		floorPlanView.removeIcons();
		if (!UI.isPortrait(getContext())) {
			listContainer.setVisibility(android.view.View.GONE);
		}

	}

	/**
	 * The new view only takes effect the next time this container becomes visible.
	 */
	public void setCurrentView(View view) {
		currentView = view;
	}

	public View getCurrentView() {
		return currentView;
	}

	public void setMode(MODE mode) {
		this.mode = mode;
		showMiniMap();
	}

	/**
	 * Grows the height from 1 px in proportion to the animation time, and switches to WRAP_CONTENT
	 * at the end. The duration works out to 1 dp per ms. For example, 1200 px at density 3 gives
	 * 400 ms.
	 */
	public static void expand(final android.view.View v, final int targetHeight) {
		v.getLayoutParams().height = 1;
		v.setVisibility(android.view.View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int)(targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Shrinks from the measured height to 0 at the same 1 dp per ms, and sets GONE on the last
	 * frame instead of height 0.
	 */
	public static void collapse(final android.view.View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1){
					v.setVisibility(android.view.View.GONE);
				}else{
					v.getLayoutParams().height 	= initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Does nothing while an external view is set. Otherwise it disables the edit menu, expands the
	 * floor list to the container height, fades the list in and fades the mini map out. When the
	 * fade ends, the mini map becomes INVISIBLE, so it keeps its space, and the list scrolls to
	 * the selected floor.
	 */
	private void switchToFloorList() {
		if (currentView == null) {
			finishEditMode();
			hide3Dots();
			expand(floorListView, getHeight());
			listContainer.setVisibility(android.view.View.VISIBLE);
			listContainer.startAnimation(fadeIn);
			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			fadeOut.setDuration(500);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					floorPlanMiniMapView.setVisibility(android.view.View.INVISIBLE);
					floorListView.setSelection(getSelectedFloorIndex());
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			floorPlanMiniMapView.startAnimation(fadeOut);
		}
	}

	/**
	 * The reverse of switchToFloorList. The edit menu is enabled again only after the list has
	 * faded out.
	 */
	private void switchToMiniMap() {
		collapse(floorListView);
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(500);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listContainer.setVisibility(android.view.View.INVISIBLE);
				show3Dots();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		listContainer.startAnimation(fadeOut);
		showMiniMap();
		floorPlanMiniMapView.startAnimation(fadeIn);
	}

	/**
	 * Shows the floor list at once, without animation. It is used after a load in landscape and
	 * when no saved floor matched.
	 */
	private void showFloorList() {
		if (currentView == null) {
			floorPlanView.finishEditMode();
			addDeviceListContainer.setVisibility(android.view.View.GONE);
			floorListView.setVisibility(android.view.View.VISIBLE);
			floorListView.setEnabled(true);
			listContainer.setVisibility(android.view.View.VISIBLE);
		}
	}


	private FloorPlanViewContainerListener floorPlanViewContainerListener;

	public void setFloorPlanViewContainerListener(final FloorPlanViewContainerListener floorPlanViewContainerListener) {
		this.floorPlanViewContainerListener = floorPlanViewContainerListener;
	}

	private void show3Dots() {
		if (floorPlanViewContainerListener != null) {
			floorPlanViewContainerListener.setEditOptionsEnabled(true);
		}
	}

	private void hide3Dots() {
		if (floorPlanViewContainerListener != null) {
			floorPlanViewContainerListener.setEditOptionsEnabled(false);
		}
	}

	/**
	 * Shows the host's delete dialog. The listener passed in comes from the plan view and carries
	 * out the deletion when the dialog is answered.
	 */
	@Override
	public void showDeleteConfirmation(FloorPlanDeviceMarkerView markerView, DialogInterface.OnClickListener listener) {
		if (floorPlanViewContainerListener != null) {
			floorPlanViewContainerListener.showQuestion(getResources().getString(R.string.VIEW_ITEMS_DELETE_TITLE), getResources().getString(R.string.VIEW_ITEMS_DELETE_MESSAGE), R.string.GENERAL_BTN_OK, R.string.GENERAL_BTN_CANCEL, listener);
		}
	}

	/**
	 * The backend returning a non-null message counts as the request being sent. The host wait is
	 * then shown until the delayed refresh runs.
	 */
	@Override
	public void onItemDeleted(ViewItem viewItem) {
		// delete item on server
		Message msg = Sarah.getInstance().deleteViewItem(viewItem);
		if (msg != null) {
			delayedRefresh(true);

		}
	}

	/**
	 * Schedules refreshPlan after 15000 ms on waitHandler. Any refreshPlan that runs earlier
	 * cancels it through hideWaitFragment. Moves pass false, so the host shows no blocking wait
	 * for them.
	 */
	private void delayedRefresh(boolean isShowingWait) {
		if (isShowingWait) {
			showWaitFragment();
		}
		waitHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshPlan();
			}
		}, 15000);
	}

	/**
	 * The item is linked to the plan's view id before it is sent. When the plan has no view id,
	 * nothing is sent.
	 */
	@Override
	public void onItemAdded(ViewItem viewItem) {
		Integer viewId = floorPlanView.getSarahViewId();
		if (viewId != null) {
			viewItem.setView(viewId);
			Message msg = Sarah.getInstance().addViewItem(viewId, viewItem);
			if (msg != null) {
				delayedRefresh(true);
			}
		}
	}

	@Override
	public void onItemMoved(ViewItem viewItem) {
		Message msg = Sarah.getInstance().setViewItem(viewItem);
		if (msg != null) {
			delayedRefresh(false);
		}
	}

	/**
	 * A display item that resolves to a device goes to deviceSelected. Otherwise it is treated as
	 * an action: its marker is cleared while the host starts it, and it is restored either by
	 * actionStarted(false) or later by onActionResult.
	 */
	@Override
	public void onItemSelected(ViewItem viewItem) {
		if (floorPlanViewContainerListener != null) {
			ViewDisplayItem displayItem = Utils.data().getViewDisplayItem(viewItem.getDisplayItem());
			Device device = Utils.data().getDevice(displayItem.getDevice());
			if (device != null) {
				floorPlanViewContainerListener.deviceSelected(device);
			} else {
				final Action action = Utils.data().getAction(displayItem.getAction());
				floorPlanView.markAction(action, false);
				floorPlanViewContainerListener.actionSelected(action, new FloorPlanActionStartedListener() {
					@Override
					public void actionStarted(boolean ok) {
						if (!ok) {
							floorPlanView.markAction(action, true);
						}
					}
				});
			}
		}
	}

	/**
	 * Each call reads the container's current filteredItems, so replacing that list and calling
	 * notifyDataSetChanged is enough to update the rows.
	 */
	public class DevicesAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;

		public DevicesAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return filteredItems.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
			FloorListItem item = (FloorListItem) getItem(position);
			// A recycled view is used only when its tag names this row layout. Otherwise a new row
			// is inflated and tagged.
			if (convertView == null || convertView.getTag() != Integer.valueOf(R.layout.floor_plan_devices_list_item)) {
				convertView = inflater.inflate(R.layout.floor_plan_devices_list_item, parent, false);
				convertView.setTag(Integer.valueOf(R.layout.floor_plan_devices_list_item));
			}

			SarahTextView title = convertView.findViewById(R.id.deviceItemTitle);
			SarahTextView text = convertView.findViewById(R.id.deviceItemText);
			if (item.device != null) {
				Device device = item.device;

				title.setText(item.device.getTitle());

				String room = null;
				String floor = null;
				if (device.getAreas() != null && device.getAreas().size() > 0) {
					int roomId = device.getAreas().get(0);
					Area r = Utils.data().getArea(roomId);
					if (r != null) {
						room = r.getTitle();
						int floorId = r.getParent();
						Area f = Utils.data().getArea(floorId);
						if (f != null) {
							floor = f.getTitle();
						}
					}
				}
				// Builds the subtitle as the bold floor, a separator, then the room. For example,
				// floor "Ground" and room "Kitchen" give "<b>Ground</b> | Kitchen", room alone
				// gives "Kitchen", and neither gives an empty line.
				String toSet = "";
				if (floor != null) {
					toSet = "<b>" + floor + "</b>";
					if (room != null) {
						toSet += " | ";
					}
				}
				if (room != null) {
					toSet += room;
				}
				text.setText(Html.fromHtml(toSet));
			} else {
				title.setText(item.action.getTitle());
				String room = null;
				String floor = null;
				if (item.action.getAreas() != null && item.action.getAreas().size() > 0) {
					int roomId = item.action.getAreas().get(0);
					Area r = Utils.data().getArea(roomId);
					if (r != null) {
						room = r.getTitle();
						int floorId = r.getParent();
						Area f = Utils.data().getArea(floorId);
						if (f != null) {
							floor = f.getTitle();
						}
					}
				}
				String toSet = "";
				if (floor != null) {
					toSet = "<b>" + floor + "</b>";
					if (room != null) {
						toSet += " | ";
					}
				}
				if (room != null) {
					toSet += room;
				}
				text.setText(Html.fromHtml(toSet));
			}

			return convertView;
		}

		/**
		 * The header reads "floor | room" from whichever parts exist. For rows with no area at
		 * all, it falls back to a generic title for scenes or for devices.
		 */
		@Override
		public android.view.View getHeaderView(int position, android.view.View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.rooms_list_header, parent, false);
			}
			FloorListItem item = (FloorListItem) getItem(position);
			SarahTextView title = convertView.findViewById(R.id.deviceHeaderTitle);
			StringBuffer sb = new StringBuffer();
			if (item.floor != null) {
				sb.append(item.floor.getTitle());
			}
			if (item.room != null) {
				if (sb.length() > 0) {
					sb.append(" | ");
				}
				sb.append(item.room.getTitle());
			}
			if (sb.length() == 0) {
				if (item.action != null) {
					sb.append(getContext().getString(R.string.SCENES_TITLE));
				}
				else if (item.device != null) {
					sb.append(getContext().getString(R.string.MENU_CELL_TRADES));
				}
			}

			title.setText(sb.toString());
			return convertView;
		}

		/**
		 * Rows with a room are grouped by room id, and otherwise by floor id. Action rows with
		 * neither get -2, and any other row gets -1. A new header is drawn wherever this id
		 * changes between neighbouring rows, which the sort in filterDevices keeps together.
		 */
		@Override
		public long getHeaderId(int position) {
			FloorListItem item = (FloorListItem)getItem(position);
			return item.room != null ? item.room.getId() : item.floor != null ? item.floor.getId() : item.action != null ? -2 : (item.action != null ? -3 : -1);
		}
	}

}
