/*
 * Shows one device's events as a paged list with sticky date headers, nested inside a
 * SurveillanceDetailsFragment parent that holds the selected event and the video player. loadData
 * sends an events request from a background thread and keeps the returned request message;
 * messageArrived matches the response against it, appends the events to items and records the
 * paging state. Binding the last row in getView calls loadData again for the next page. isPlaying
 * and the parent's current event decide which row is highlighted and which play icon it shows. The
 * drawer handler routes touch gestures between the list, the drag layout and the parent's tab
 * layout listener.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Event;
import com.zalvinia.sarah.data.GetResponse;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.DragTopLayout;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SurveillanceInternalFragment extends SarahFragment {

	public static final String TAG = "SurveillanceInternalFragment";

	public static final String ARGUMENT_DEVICE_ID = "argument_device_id";
	public static final String ARGUMENT_TAB_INDEX = "argument_tab_index";

	/**
	 * Events requested per page; a response with fewer events than this ends paging.
	 */
	private static final int PAGE_SIZE = 10;
	private SurveillanceListAdapter adapter;
	private ArrayList<SurveillanceListItem> items;
	private StickyListHeadersListView stickyList;
	/**
	 * Event count of the last response before any tab filtering; -1 means no response has arrived
	 * yet.
	 */
	int lastFeedSize = -1;
	/**
	 * Creation date of the last appended item; it is the starting date of the next page request.
	 */
	Date lastDateLoaded = null;
	/**
	 * Date sent with the latest page request, null for the first page; it is compared by reference
	 * with lastDateLoaded so the same page is not requested twice.
	 */
	Date nextDateRequested = null;
	/**
	 * Pending request; responses are matched against it, and it is cleared once a non-error
	 * response has been applied.
	 */
	private Message eventMessage;
	private View progressBar;
	private int deviceId;
	private int tabIndex;
	private DragTopLayout dragTopLayout;
	/**
	 * In live mode, play buttons are disabled and the first item is not selected automatically.
	 */
	private boolean live;
	/**
	 * Playback state shown on the selected row; it is set from playPause results and from the
	 * player state callbacks.
	 */
	private boolean isPlaying = false;

	/**
	 * Tab index 0 shows date headers; tab index 1 keeps only today's events and shows no visible
	 * headers.
	 */
	public static SurveillanceInternalFragment newInstance(int deviceId, int tabIndex) {
		SurveillanceInternalFragment f = new SurveillanceInternalFragment();
		Bundle b = new Bundle();
		b.putInt(ARGUMENT_DEVICE_ID, deviceId);
		b.putInt(ARGUMENT_TAB_INDEX, tabIndex);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.surveillance_internal_fragment, container, false);

		// Requires creation through newInstance; without arguments getArguments() returns null.
		deviceId = getArguments().getInt(ARGUMENT_DEVICE_ID);
		tabIndex = getArguments().getInt(ARGUMENT_TAB_INDEX);

		progressBar = view.findViewById(R.id.progressBar);

		dragTopLayout = view.findViewById(R.id.swipe_container);
		dragTopLayout.closeTopView(false);

		stickyList = view.findViewById(R.id.listView);
		stickyList.setListAtTopFlagChangeListener(dragTopLayout);

		adapter = new SurveillanceListAdapter(getActivity());

		// Must be assigned before setAdapter, because the adapter reads this field in getCount.
		items = new ArrayList<>();

		stickyList.setAdapter(adapter);

		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast requires the parent to be a SurveillanceDetailsFragment, or to be
				// absent.
				SurveillanceDetailsFragment surveillanceDetailsFragment = (SurveillanceDetailsFragment) getParentFragment();
				if (surveillanceDetailsFragment != null) {
					Event event = getEvent(position);
					// Events are compared by reference here. Tapping the already selected row
					// keeps the selection and only opens the drawer and toggles playback.
					if (surveillanceDetailsFragment.getEvent() != event) {
						surveillanceDetailsFragment.updateLive(false);
						selectItem(position);
					}
					surveillanceDetailsFragment.openDrawer();

					// In portrait, an off-screen row is smooth-scrolled into view, and
					// setSelection runs 300 ms later on this thread's looper.
					if (UI.isPortrait(getContext())) {
						int firstVisible = stickyList.getFirstVisiblePosition();
						int lastVisible = stickyList.getLastVisiblePosition();

						if (position < firstVisible || position > lastVisible) {
							stickyList.smoothScrollToPosition(position);
						}

						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								stickyList.setSelection(position);
							}
						}, 300);
					}
					// The returned state drives the pause icon on the selected row when the list
					// is redrawn below.
					isPlaying = surveillanceDetailsFragment.playPause(false);
				}
				adapter.notifyDataSetChanged();
			}
		});

		// Gesture state is kept in these fields across events, and direction is decided once per
		// gesture.
		dragTopLayout.setDrawerHandler(new StickyListHeadersListView.DrawerHandler() {
			private boolean moving = false;
			// movingDown marks a gesture that started as a downward pull while the list was at its
			// top.
			private boolean movingDown = false;
			private float startY = 0;
			// deltaY is startY minus the first move's y, so a negative value means the finger
			// moved down.
			private float deltaY = 0;

			@Override
			public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean isAtTop, boolean fromTopLayout) {
				SurveillanceDetailsFragment surveillanceDetailsFragment = (SurveillanceDetailsFragment) getParentFragment();
				// Don't intercept events from the top layout while the list is scrolled and the drawer isn't fully open
				return !(fromTopLayout && !isAtTop && surveillanceDetailsFragment.getDrawerOpenedAmount() < 1);
			}


			@Override
			public boolean onTouchEvent(MotionEvent ev, boolean isAtTop, boolean fromTopLayout) {
				SurveillanceDetailsFragment surveillanceDetailsFragment = (SurveillanceDetailsFragment) getParentFragment();
				View.OnTouchListener tabLayoutOnTouchListener = surveillanceDetailsFragment.getTabLayoutTouchListener();

				int action = ev.getAction();

				// If no gesture is tracked yet, treat the first "ACTION_MOVE" as "ACTION_DOWN"
				if (!moving && action == MotionEvent.ACTION_MOVE) {
					// A copy is rewritten as ACTION_DOWN so the caller's event object is not
					// modified.
					ev = MotionEvent.obtain(ev);
					action = MotionEvent.ACTION_DOWN;
					ev.setAction(action);
				}

				if (!moving && action == MotionEvent.ACTION_DOWN) {
					moving = true;
					deltaY = 0;
					startY = ev.getY();
					movingDown = false;
				}
				if (moving && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)) {
					moving = false;
					deltaY = 0;
					movingDown = false;
				}

				if (moving && action == MotionEvent.ACTION_MOVE) {
					// deltaY is only taken from the first move of a gesture. Example: startY 500
					// and a first move at 520 give deltaY = -20, a downward drag.
					if (deltaY == 0) {
						deltaY = startY - ev.getY();
					}
				}

				boolean passOnEvents = false;
				if (deltaY < 0 && !isAtTop && !movingDown) {
					// Cancel the event, so the list doesn't react on this
					moving = false;
					// Resetting deltaY and moving makes the next move start a new gesture through
					// the MOVE-to-DOWN rewrite above.
					deltaY = 0;
					ev = MotionEvent.obtain(ev);
					action = MotionEvent.ACTION_CANCEL;
					ev.setAction(action);
				}
				if (deltaY < 0 && isAtTop) {
					// Once set, every later event of this gesture skips the ratio check below and
					// goes to the tab layout listener.
					movingDown = true;
				}

				// Events reach the tab layout listener when no gesture is tracked, during a
				// downward pull, or while the drag layout ratio is not above 0.
				if (!moving || movingDown || !(dragTopLayout.getRatio() > 0)) {
					if (tabLayoutOnTouchListener != null) {
						boolean handled = tabLayoutOnTouchListener.onTouch(null, ev);
						if (handled) {
							// The handler returns true only for handled events of a downward pull.
							// A handled ACTION_UP is then rewritten on this event object as
							// ACTION_CANCEL.
							passOnEvents = movingDown;
							if (action == MotionEvent.ACTION_UP) {
								action = MotionEvent.ACTION_CANCEL;
								ev.setAction(action);
							}
						}
					}
				}
				return passOnEvents;
			}
		});

		loadData();
		return view;
	}

	public void setLive(boolean live) {
		this.live = live;
		// The adapter is null before onCreateView; redrawing updates the play buttons' enabled
		// state.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	// Load latest data
	private void loadData() {
		loadData(true);
	}

	/**
	 * With clear set, all paging state is reset, so the request starts again from the first page.
	 */
	private void loadData(boolean clear) {
		SarahLog.d(TAG, "loadData " + clear);

		if (clear) {
			items.clear();
			lastDateLoaded = null;
			nextDateRequested = null;
			lastFeedSize = -1;
		}

		// Request the next page only if it wasn't requested yet and the previous page was full
		if (!((lastDateLoaded == null || nextDateRequested != lastDateLoaded) && (lastFeedSize == -1 || lastFeedSize >= PAGE_SIZE))) {
			// Example: a 10-event response sets lastFeedSize to 10 and lastDateLoaded to D. The
			// next call sends D, and further calls return here until a response moves
			// lastDateLoaded. A 7-event response stops paging for good.
			return;
		}

		// Continue from the oldest loaded event
		if (items.size() > 0) {
			nextDateRequested = lastDateLoaded;
		}

		showWait();
		// The call's return value is only the request; the events arrive later through
		// messageArrived.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Integer> devices = new ArrayList<>();
				// Only show events for current selected device
				devices.add(deviceId);
				// The last argument is true only when continuing from a date, and null for the
				// first page.
				eventMessage = Sarah.getInstance().getEvents(nextDateRequested, PAGE_SIZE, null, null,
						null, devices, null, null, (nextDateRequested != null) ? true : null);
			}
		}).start();
	}

	private String formatDate(Date datetime) {
		SimpleDateFormat format = Utils.getSarahDateFormat(getString(R.string.SURVEILLANCE_HEADER_DATE_TIME_PATTERN));
		// Rows whose formatted text is equal share one sticky header group and the connecting
		// lines in getView.
		return format.format(datetime).toUpperCase();
	}

	@Override
	public void messageArrived(Message message) {
		// Other message types, uncorrelated responses and responses with no pending request are
		// ignored.
		if (!message.getType().equals("get_response")) {
			return;
		}
		if (eventMessage == null) {
			return;
		}
		if (!message.isCorrelated(eventMessage)) {
			return;
		}

		// The wait indicator is hidden before the error check, so it also disappears on failure.
		hideWait();

		if (message.isError()) {
			return;
		}

		GetResponse getResponse = (GetResponse) message.getData();
		List<Event> events = getResponse.getEvents();


		for (Event event : events) {
			// The second tab only shows today's events
			if (tabIndex == 1) {
				if (!DateUtils.isToday(event.getCreatedAt().getTime())) {
					continue;
				}
			}
			// Add item to end of list
			SurveillanceListItem item = new SurveillanceListItem();
			item.event = event;
			item.header = formatDate(event.getCreatedAt());
			items.add(item);
		}

		if (items.size() > 0) {
			// Taken after the tab filter, so on tab 1 it only moves when some of today's events
			// were added.
			lastDateLoaded = items.get(items.size() - 1).event.getCreatedAt();
			// Select the first item if nothing is selected and not in live mode
			SurveillanceDetailsFragment surveillanceDetailsFragment = (SurveillanceDetailsFragment) getParentFragment();
			if (surveillanceDetailsFragment != null && surveillanceDetailsFragment.getEvent() == null && !live) {
				selectItem(0);
			}
		}
		// Raw count, so events filtered out on tab 1 still count toward a full page.
		lastFeedSize = events.size();
		// Clearing the request makes any later correlated response fall through the null check
		// above.
		eventMessage = null;

		adapter.notifyDataSetChanged();

		// Posted so the drag layout redraws and remeasures after the list has been notified.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				dragTopLayout.invalidate();
				dragTopLayout.requestLayout();
			}
		});
	}

	@Override
	public void showWait() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideWait() {
		progressBar.setVisibility(View.GONE);
	}


	/**
	 * Pairs an event with its precomputed header text.
	 */
	private class SurveillanceListItem {
		public String header;
		public Event event;
	}

	private class SurveillanceListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private LayoutInflater inflater;

		public SurveillanceListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// The second tab has no visible headers
			if (tabIndex == 1) {
				// A bare empty view gives tab 1 its single header group without visible content.
				return new View(getContext());
			}

			SurveillanceListItem item = getItem(position);
			convertView = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header, parent);
			SarahTextView head = convertView.findViewById(R.id.title);
			head.setText(item.header);
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// On tab 0, equal header text gives the same id and so the same group. Other tabs put
			// every row in group 0.
			if (tabIndex == 0)
				return items.get(position).header.hashCode();
			else return 0;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public SurveillanceListItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are event ids.
			return items.get(position).event.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SurveillanceListItem item = getItem(position);

			convertView = getSarahActivity().getReusableView(convertView, R.layout.surveillance_list_item, parent);

			SarahTextView titleLabel = convertView.findViewById(R.id.titleLabel);
			titleLabel.setText(item.event.getTitle());
			SarahTextView timeLabel = convertView.findViewById(R.id.timeLabel);
			Calendar c = Calendar.getInstance(Utils.getSarahTimeZone());
			c.setTime(item.event.getCreatedAt());
			// Hour and minute in the app's time zone; 9:05 becomes "09:05".
			String time = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			timeLabel.setText(time);

			SurveillanceListItem previous = null;
			if (position > 0) {
				previous = items.get(position - 1);
			}
			SurveillanceListItem next = null;
			if (items.size() > (position + 1)) {
				next = items.get(position + 1);
			}

			View topLine = convertView.findViewById(R.id.topLine);
			// The top and bottom lines show only when the neighbouring row has the same header,
			// which joins rows within one date group.
			topLine.setVisibility(previous != null && item.header.equals(previous.header) ? View.VISIBLE : View.INVISIBLE);

			View bottomLine = convertView.findViewById(R.id.bottomLine);
			bottomLine.setVisibility(next != null && item.header.equals(next.header) ? View.VISIBLE : View.INVISIBLE);

			if (position == getCount() - 1) {
				// Binding the last row asks for the next page; the paging guard in loadData
				// prevents repeated requests.
				loadData(false);
			}

			final ImageView playButton = convertView.findViewById(R.id.playButton);
			playButton.setEnabled(!live);

			boolean isSelected = false;
			boolean isPlayingVideo = false;
			SurveillanceDetailsFragment surveillanceDetailsFragment = (SurveillanceDetailsFragment) getParentFragment();
			if (surveillanceDetailsFragment != null) {
				Event currentEvent = surveillanceDetailsFragment.getEvent();
				// Selection is matched by event id here, unlike the reference comparison in
				// onItemClick.
				isSelected = (currentEvent != null && currentEvent.getId() == item.event.getId());
				if (isSelected) {
					isPlayingVideo = isPlaying;
				}

				// Each bound row registers this listener again. Callbacks set isPlaying and post
				// the redraw to the main thread through runOnUiThread.
				surveillanceDetailsFragment.setPlayerStateChangeListener(new CameraFragment.PlayerStateChangeListener() {
					@Override
					public void playerStarted() {
						isPlaying = true;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void playerPaused() {
						isPlaying = false;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void playerStopped() {
						isPlaying = false;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
			}

			// The click listener captures this copy, so only the selected row's button toggles
			// playback.
			final boolean rowSelected = isSelected;
			convertView.setSelected(isSelected);

			playButton.setImageResource(isPlayingVideo ? R.drawable.btn_pause_active : R.drawable.btn_play);
			playButton.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					if (rowSelected) {
						SurveillanceDetailsFragment surveillanceDetailsFragment = (SurveillanceDetailsFragment) getParentFragment();
						if (surveillanceDetailsFragment != null) {
							boolean playing = surveillanceDetailsFragment.playPause();
							// The icon is set straight from playPause; isPlaying is updated
							// through the player state callbacks.
							playButton.setImageResource(playing ? R.drawable.btn_pause_active : R.drawable.btn_play);
						}
					}
				}
			});

			return convertView;
		}
	}

	// Select the item and update the details screen
	private void selectItem(int position) {
		SurveillanceDetailsFragment surveillanceDetailsFragment = (SurveillanceDetailsFragment) getParentFragment();
		if (surveillanceDetailsFragment != null) {
			Event currentEvent = null;
			if (position < items.size()) {
				currentEvent = items.get(position).event;
			}
			surveillanceDetailsFragment.setEvent(currentEvent);

		}
	}

	/**
	 * Returns null when there is no parent or the position is out of range.
	 */
	private Event getEvent(int position) {
		Event currentEvent = null;
		SurveillanceDetailsFragment surveillanceDetailsFragment = (SurveillanceDetailsFragment) getParentFragment();
		if (surveillanceDetailsFragment != null) {
			if (position < items.size()) {
				currentEvent = items.get(position).event;
			}
		}
		return currentEvent;
	}

	/**
	 * Returns a pixel height: on tab 0, one header height per change of header text, plus one item
	 * height per row, counting one row when empty; it is 0 when the fragment is not added.
	 * Example: headers A, A, B give 2 headers plus 3 rows.
	 */
	public int getHeight() {
		int headerHeight = 0;
		int itemCount = 1;
		if (items != null && items.size() > 0) {
			if (tabIndex == 0 && isAdded()) {
				String lastHeader = "";
				int headerViewHeight = getResources().getDimensionPixelSize(R.dimen.sticky_list_item_header_height);
				for (SurveillanceListItem item : items) {
					if (!item.header.equals(lastHeader)) {
						headerHeight += headerViewHeight;
						lastHeader = item.header;
					}
				}
			}
			itemCount = items.size();
		}

		return isAdded() ?
				headerHeight + (itemCount * getResources().getDimensionPixelSize(R.dimen.surveillance_item_height)) :
				0;
	}
}
