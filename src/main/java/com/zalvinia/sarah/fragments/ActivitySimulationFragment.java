/*
 * Shows the event history of the activity_simulation service in a list grouped under sticky day
 * headers, with a button that starts or stops the simulation. updateState reads the cached service
 * status to set the button, the bar colour and the status text. loadData sends event queries on a
 * background thread and records each request in eventMessages. messageArrived matches get_response
 * replies against those requests, merges the returned events into items by event id, sorts them
 * newest first and scrolls to the earliest planned event. The adapter draws each row from items,
 * joins rows of the same day with lines, and asks for an older page when the last row is shown
 * while no query is pending.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Event;
import com.zalvinia.sarah.data.GetResponse;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ActivitySimulationFragment extends SarahFragment {

    /**
     * One list row: an event plus its formatted day text, which serves both as the sticky header
     * text and, through its hash, as the header id. Equality is by event id only, so a newly
     * returned copy of an event replaces the listed one in messageArrived.
     */
    private class ActivitySimulationListItem {
        public Event event;
        public String header;

        @Override
        public boolean equals(Object o) {
            if (o instanceof ActivitySimulationListItem) {
                ActivitySimulationListItem item = (ActivitySimulationListItem)o;
                return event.getId() == item.event.getId();
            }
            return false;
        }
    }

    private static final int PAGE_SIZE = 10;
    private static final int PAGE_SIZE_FUTURE_EVENTS = 10;


    private ImageButton btnBack;

    private ImageButton btnPlay;

    private SarahButton btnSettings;

    private SarahTextView statusValue;

    private RelativeLayout navBar;

    private SarahTextView textNeverRun;

    private StickyListHeadersListView stickyList;

    private ActivitySimulationListAdapter adapter;
    private ArrayList<ActivitySimulationListItem> items;

    /**
     * Holds requests still awaiting a get_response. A reply is handled only if it correlates with
     * one of them, and paging in getView waits while this list is non-empty.
     */
    private List<Message> eventMessages = new ArrayList<Message>();
    /**
     * Holds the last known simulation state string from the service status, such as stopped,
     * starting or active. It is null after a start or stop request is sent, until updateState
     * reads the status again.
     */
    private String activitySimulationState;

    Handler handler = new Handler();

    private View progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_simulation_fragment, container, false);
        setupDemoModeIndicator(v);

        navBar = v.findViewById(R.id.navBar);
        statusValue = v.findViewById(R.id.statusValue);
        textNeverRun = v.findViewById(R.id.textNeverRun);

		btnBack = v.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				getSarahActivity().popFragment(ActivitySimulationFragment.this, true);
			}
		});

		btnSettings = v.findViewById(R.id.btnEdit);
		btnSettings.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				getSarahActivity().pushFragment(new ActivitySimulationSettingsFragment(), true);
			}
		});

		btnPlay = v.findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				Service service = Utils.data().getService("activity_simulation");
				if (service != null) {
                    // Only the stopped and active states toggle; starting, stopping, any other
                    // value or null do nothing. Setting the state to null right away means a
                    // second tap sends no further request until updateState reads a new status.
                    if (activitySimulationState != null && activitySimulationState.equals("stopped")) {
                        getSarahActivity().showWait(15000);

                        activitySimulationState = null;

                        ServiceStatus status = new ServiceStatus();
                        status.setServiceActivitySimulationState("starting");
                        Sarah.getInstance().setServiceStatus(service.getId(), status);
                    } else if (activitySimulationState != null && activitySimulationState.equals("active")) {
                        getSarahActivity().showWait(15000);

                        activitySimulationState = null;

                        ServiceStatus status = new ServiceStatus();
                        status.setServiceActivitySimulationState("stopping");
                        Sarah.getInstance().setServiceStatus(service.getId(), status);
                    }
                }
            }
		});

        Date now = new Date();
        progressBar = v.findViewById(R.id.progressBar);
        stickyList = v.findViewById(R.id.list);
        adapter = new ActivitySimulationListAdapter(getActivity());
        items = new ArrayList<ActivitySimulationListItem>();
        stickyList.setAdapter(adapter);
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping an event turns off live updates in the parent fragment, which must be a
                // SurveillanceDetailsFragment for the cast to succeed, and then redraws the list.
                SurveillanceDetailsFragment fragment = (SurveillanceDetailsFragment)getParentFragment();
                if (fragment != null) {
                    fragment.updateLive(false);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // The state is read before loading because the second query runs only while the simulation
        // is starting or active. The first query passes returnPreviousEvents as true and shows the
        // wait indicator; the second passes false and shows none.
        boolean running = updateState();

        loadData(now, true);
        if (running) {
            loadData(now, false);
        }

		return v;
	}

    /**
     * Returns true only for starting or active. If the service or its status is missing, the views
     * are left unchanged and false is returned.
     */
    private boolean updateState() {
        boolean running = false;
        Service service = Utils.data().getService("activity_simulation");
        if (service != null) {
            ServiceStatus status = service.getStatus();
            if (status != null) {
                activitySimulationState = status.getServiceActivitySimulationState();
                if (activitySimulationState != null && (activitySimulationState.equals("starting") || activitySimulationState.equals("active"))) {
                    running = true;
                    setSimulationRunning();
                } else {
                    setSimulationStopped();
                }
                // Overwrites the running or stopped text just set with the raw state string, so
                // the label reads, for example, active, or unknown when the state is null.
                statusValue.setText(activitySimulationState != null ? activitySimulationState : "unknown");
            }
        }
        return running;
    }

    private void setSimulationStopped() {
        btnPlay.setImageResource(R.drawable.btn_activity_start);
        statusValue.setText(R.string.ACTIVITY_SIM_STATUS_NOT_RUNNING);
        navBar.setBackgroundResource(R.color.greyishBrown);
    }

    private void setSimulationRunning() {
        btnPlay.setImageResource(R.drawable.btn_activity_stop);
        statusValue.setText(R.string.ACTIVITY_SIM_STATUS_RUNNING);
        navBar.setBackgroundResource(R.color.brightBlue);
    }

    @Override
	public void messageArrived(Message message) {
        // A status update refreshes the button and state, then queries again from now with
        // returnPreviousEvents false and no wait indicator.
        if (message.isUpdateResponse()) {
            updateState();

            Date now = new Date();
            loadData(now, false);
        }
        // Only a reply that correlates with a pending request is handled. That request is removed
        // after the loop, which lets getView request the next page again.
        if(message.getType().equals("get_response")){

            Message correlatedMessage = null;
            for(Message m: eventMessages){
                if(message.isCorrelated(m)){
                    correlatedMessage = m;
                    hideWait();
                    hideWaitA();
                    // An error reply still hides both wait indicators and clears the pending
                    // request, but leaves the list unchanged.
                    if(!message.isError()) {
                        GetResponse response = (GetResponse)message.getData();
                        List<Event> events = response.getEvents();

                        List<ActivitySimulationListItem> newItems = new ArrayList<ActivitySimulationListItem>();

                        for (Event e: events) {
                            ActivitySimulationListItem item = new ActivitySimulationListItem();
                            item.event = e;
                            item.header = formatDate(e.getCreatedAt());
                            newItems.add(item);
                        }

                        // Visibility is decided from the list as it stood before this reply's
                        // events are merged.
                        textNeverRun.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

                        // A reply with no events leaves items, the sort order and the scroll
                        // position untouched.
                        if (newItems.size() > 0) {
                            List<ActivitySimulationListItem> itemsToRemove = new ArrayList<ActivitySimulationListItem>();
                            // planned events are only kept while the simulation is active
                            boolean shouldRemovePlannedEvents = false;
                            // A null state keeps planned events; only a known state other than
                            // active drops them, and only when the reply brought new events.
                            if (activitySimulationState != null && !activitySimulationState.equals("active")) {
                                shouldRemovePlannedEvents = true;
                            }
                            for (ActivitySimulationListItem item: items) {
                                if (shouldRemovePlannedEvents && item.event.getType().equals("service.activitysimulation.event_planned")) {
                                    itemsToRemove.add(item);
                                }
                            }

                            items.removeAll(itemsToRemove);

                            // Because equality is by event id, an event that is already listed is
                            // replaced by the returned copy rather than duplicated.
                            for (ActivitySimulationListItem newItem: newItems) {
                                if (items.contains(newItem)) {
                                    items.remove(newItem);
                                }
                                items.add(newItem);
                            }

                            // Sorts newest first by creation time, for example planned 20:00,
                            // planned 19:30, tick 18:00.
                            Collections.sort(items, new Comparator<ActivitySimulationListItem>() {
                                @Override
                                public int compare(ActivitySimulationListItem lhs, ActivitySimulationListItem rhs) {
                                    return rhs.event.getCreatedAt().compareTo(lhs.event.getCreatedAt());
                                }
                            });

                            adapter.notifyDataSetChanged();
                            // Takes the highest index that holds a planned event, which after the
                            // descending sort is the earliest planned one. In the example above,
                            // index 1 (the 19:30 event) is selected.
                            int lastPlannedIndex = -1;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).event.getType().equals("service.activitysimulation.event_planned")) {
                                    lastPlannedIndex = i;
                                }
                            }
                            if (lastPlannedIndex != -1) {
                                stickyList.setSelection(lastPlannedIndex);
                            }

                        }
                    }
                    break;
                }
            }
            if (correlatedMessage != null) {
                eventMessages.remove(correlatedMessage);
            }
		}
	}

    /**
     * Passes since and returnPreviousEvents through unchanged, with offset 0, PAGE_SIZE events and
     * a filter on this service's id. The wait indicator is shown only when returnPreviousEvents is
     * true. The request runs on its own thread and is added to eventMessages only after getEvents
     * returns.
     */
    private void loadData(final Date since, final boolean returnPreviousEvents) {

        final Service service = Utils.data().getService("activity_simulation");
        if (service != null) {

            if (returnPreviousEvents) {
                showWait();
            }

            Thread loader = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Integer> service_ids = new ArrayList<Integer>();
                    service_ids.add(service.getId());
                    Message m = Sarah.getInstance().getEvents(since, PAGE_SIZE, 0, null, null, null, service_ids, null, returnPreviousEvents);
                    eventMessages.add(m);
                }
            });
            loader.start();

        }
    }

    /**
     * Returns the date in the Sarah date format with weekday, day, month name and year,
     * uppercased. Every event on the same calendar day gets the same string, so those events fall
     * under one header.
     */
    private String formatDate(final Date date){
        SimpleDateFormat sdf = Utils.getSarahDateFormat("EEEE, d. MMMM yyyy");
        return sdf.format(date).toUpperCase();
    }

    @Override
    public void showWait() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideWait() {
        progressBar.setVisibility(View.GONE);
    }

    private class ActivitySimulationListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private LayoutInflater inflater;

        public ActivitySimulationListAdapter(final Context context){
            inflater = LayoutInflater.from(context);
        }


        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            final ActivitySimulationListItem item = getItem(position);

            convertView = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header, parent);

            final SarahTextView title = convertView.findViewById(R.id.title);
            title.setText(item.header);

            return convertView;
        }

        /**
         * The header id is the hash of the day text, so consecutive rows from the same day share
         * one sticky header.
         */
        @Override
        public long getHeaderId(int position) {
            final ActivitySimulationListItem item = items.get(position);
            return item.header.hashCode();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ActivitySimulationListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).event.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ActivitySimulationListItem item = getItem(position);

            convertView = getSarahActivity().getReusableView(convertView, R.layout.activity_simulation_list_item, parent);

            SarahTextView titleLabel = convertView.findViewById(R.id.titleLabel);
            titleLabel.setText(item.event.getTitle());

            SarahTextView statusLabel = convertView.findViewById(R.id.statusLabel);
            statusLabel.setText(item.event.getSubTitle());

            SarahTextView timeLabel = convertView.findViewById(R.id.timeLabel);
            Calendar c = Calendar.getInstance(Utils.getSarahTimeZone());
            c.setTime(item.event.getCreatedAt());
            // Formats the time in the Sarah time zone as a two-digit hour and minute with a fixed
            // Uhr suffix, so 9:05 becomes 09.05 Uhr.
            String time = (String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + "." + String.format("%02d", c.get(Calendar.MINUTE)) + " Uhr");
            timeLabel.setText(time);

            ActivitySimulationListItem preItem = position > 0 ? items.get(position - 1) : null;
            ActivitySimulationListItem nextItem = items.size() > position + 1 ? items.get(position + 1) : null;

            View topLine = convertView.findViewById(R.id.topLine);
            View bottomLine = convertView.findViewById(R.id.bottomLine);
            View topDashedLine = convertView.findViewById(R.id.topDashedLine);
            View bottomDashedLine = convertView.findViewById(R.id.bottomDashedLine);

            // Solid connector lines join a row only to neighbours under the same day header, so
            // the first and last rows of a day show no line on their outer side.
            if(preItem!=null&&item.header.equals(preItem.header)){
                topLine.setVisibility(View.VISIBLE);
            }else{
                topLine.setVisibility(View.INVISIBLE);
            }

            if(nextItem!=null&&item.header.equals(nextItem.header)){
                bottomLine.setVisibility(View.VISIBLE);
            }else{
                bottomLine.setVisibility(View.INVISIBLE);
            }

            // reaching the end of the list loads the next page of older events
            if (position == getCount() - 1 && eventMessages.size() == 0) {
                // Pages backwards from the time of the oldest shown event. The check for an empty
                // eventMessages keeps redraws of the last row from sending another query while one
                // is in flight.
                loadData(item.event.getCreatedAt(), true);
            }

            ImageView imageView = convertView.findViewById(R.id.icon);
            // Start and stop events are markers drawn with dashed lines instead of solid ones.
            // Planned events keep the solid lines but get their own icon, and any other type shows
            // the tick icon.
            boolean isPrimitive = true;
            int resource = R.drawable.icn_activity_tick;
            switch (item.event.getType()) {
                case "service.activitysimulation.started":
                    resource = R.drawable.icn_activity_start;
                    isPrimitive = false;
                    break;

                case "service.activitysimulation.stopped":
                    resource = R.drawable.icn_activity_stop;
                    isPrimitive = false;
                    break;

                case "service.activitysimulation.event_planned":
                    resource = R.drawable.icn_event_planned;
                    break;

                default:
                    break;
            }
            imageView.setImageResource(resource);

            if (!isPrimitive) {
                topLine.setVisibility(View.INVISIBLE);
                bottomLine.setVisibility(View.INVISIBLE);
                // The dashed line above a marker is drawn only if the row above is on the same day
                // and is not itself a start or stop marker. The dashed line below needs only a
                // same-day row beneath.
                if (preItem != null && item.header.equals(preItem.header) && !preItem.event.getType().equals("service.activitysimulation.started") && !preItem.event.getType().equals("service.activitysimulation.stopped")) {
                    topDashedLine.setVisibility(View.VISIBLE);
                } else {
                    topDashedLine.setVisibility(View.GONE);
                }
                if (nextItem != null && item.header.equals(nextItem.header)) {
                    bottomDashedLine.setVisibility(View.VISIBLE);
                } else {
                    bottomDashedLine.setVisibility(View.GONE);
                }
            } else {
                topDashedLine.setVisibility(View.GONE);
                bottomDashedLine.setVisibility(View.GONE);
            }

            // Planned events are drawn at half opacity in the title and time. Alpha is reset to
            // full for every other row because row views are reused.
            if (item.event.getType().equals("service.activitysimulation.event_planned")) {
                titleLabel.setAlpha(0.5f);
                timeLabel.setAlpha(0.5f);
            } else {
                titleLabel.setAlpha(1.0f);
                timeLabel.setAlpha(1.0f);
            }

            return convertView;
        }
    }
}
