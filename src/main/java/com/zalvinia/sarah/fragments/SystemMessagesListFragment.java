/*
 * Loads the events of one filter page by page and shows them in a list with sticky day headers.
 * loadData sends the query on a background thread and records the returned request message on the
 * main thread. messageArrived then matches the reply to that request by correlation and appends
 * only unseen event ids. It also moves lastDateLoaded to the oldest creation date and decides from
 * the page size whether more pages follow. onDestroyView bumps requestCount, so answers meant for
 * an old view are dropped.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahActivityInterface;
import com.zalvinia.sarah.SarahNotificationHandler;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Event;
import com.zalvinia.sarah.data.GetResponse;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.SystemMessagesManager;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahSystemMessageView;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One tab of the system messages (event log): the events of one filter (SystemMessagesManager.ALL,
 * CATEGORIES, SERVICE or ERROR, sent as the "tab" of the event query), newest first, grouped by
 * day and loaded page by page. Tapping an event opens SystemMessagesDetailFragment.
 */
public class SystemMessagesListFragment extends SarahFragment {

	public static final String TAG = "SystemMessagesListFragment";

	private static final String ARGUMENT_FILTER = "argument_filter";

	private static final int PAGE_SIZE = 20;

	/**
	 * Read once in onCreate, defaulting to ALL when there are no arguments or no filter value, and
	 * sent with every page query.
	 */
	private int filter;
	private final List<SystemMessageItem> items = new ArrayList<>();
	/**
	 * Ids already listed; a page continuing from a date can repeat the event at that date.
	 */
	private final Set<Integer> eventIds = new HashSet<>();
	private SystemMessagesAdapter adapter;
	private StickyListHeadersListView stickyList;
	private View progressBar;
	private View emptyText;

	/**
	 * The request whose reply is awaited; null while nothing has been sent yet or after its reply
	 * was handled.
	 */
	private Message eventMessage;
	/**
	 * True from loadData until the reply is handled, the send fails or the view is destroyed; it
	 * blocks a second request meanwhile.
	 */
	private boolean loading;
	/**
	 * Replies that arrived while a request was still being sent (before its message was known);
	 * the demo backend answers at once.
	 */
	private final List<Message> earlyReplies = new ArrayList<>();
	/**
	 * Counts the requests, so a request sent before the view was rebuilt is not taken for the current one.
	 */
	private int requestCount;
	/**
	 * Creation date of the oldest event received, where the next page continues.
	 */
	private Date lastDateLoaded;
	/**
	 * Size of the last page; -1 before the first page arrived. A page smaller than PAGE_SIZE is the
	 * last one.
	 */
	private int lastFeedSize = -1;

	public static SystemMessagesListFragment newInstance(int filter) {
		SystemMessagesListFragment f = new SystemMessagesListFragment();
		Bundle b = new Bundle();
		b.putInt(ARGUMENT_FILTER, filter);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filter = getArguments() != null ? getArguments().getInt(ARGUMENT_FILTER, SystemMessagesManager.ALL) : SystemMessagesManager.ALL;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.system_messages_list_fragment, container, false);

		progressBar = view.findViewById(R.id.progressBar);
		emptyText = view.findViewById(R.id.emptyText);
		stickyList = view.findViewById(R.id.listView);
		adapter = new SystemMessagesAdapter();
		stickyList.setAdapter(adapter);
		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0 && position < items.size()) {
					showDetail(items.get(position).event);
				}
			}
		});

		// The pager's parent fragment does not forward backend messages to its pages, so the list
		// listens itself while its view exists.
		Sarah.getInstance().addListener(this);
		// true resets the paging, so a rebuilt view starts again from the first page.
		loadData(true);
		return view;
	}

	@Override
	public void onDestroyView() {
		Sarah.getInstance().removeListener(this);
		eventMessage = null;
		loading = false;
		// Any post still on its way now sees a different requestCount and ignores its message.
		requestCount++;
		earlyReplies.clear();
		super.onDestroyView();
	}

	private void loadData(boolean clear) {
		if (clear) {
			items.clear();
			eventIds.clear();
			lastDateLoaded = null;
			lastFeedSize = -1;
		}
		// One request at a time, and none after the last (not full) page.
		if (loading || (lastFeedSize != -1 && lastFeedSize < PAGE_SIZE)) {
			return;
		}
		loading = true;
		showWait();

		// The number and the since date are captured now, because the fields may change before the
		// thread's result is handled.
		final int request = ++requestCount;
		final Date since = lastDateLoaded;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Paging continues from the oldest event loaded; the first page has no date.
				final Message message = Sarah.getInstance().getEvents(since, PAGE_SIZE, filter, null,
						null, null, null, null, (since != null) ? true : null);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Drops results of a request made for a destroyed view or one that has
						// ended meanwhile.
						if (!loading || request != requestCount) {
							return;
						}
						if (message == null) {
							// Not sent (no connection): no answer will come.
							loading = false;
							earlyReplies.clear();
							hideWait();
							return;
						}
						// From here on, replies go straight to messageArrived; any that came
						// earlier are replayed, and the first matching one ends the request.
						eventMessage = message;
						List<Message> replies = new ArrayList<>(earlyReplies);
						earlyReplies.clear();
						for (Message reply : replies) {
							if (reply.isCorrelated(message)) {
								messageArrived(reply);
								break;
							}
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void messageArrived(Message message) {
		// No request message yet: only correlated messages that arrive during a load are kept for
		// the replay in loadData; all others are dropped.
		if (eventMessage == null) {
			if (loading && message.getCorrelationId() != null) {
				earlyReplies.add(message);
			}
			return;
		}
		if (!message.isCorrelated(eventMessage)) {
			return;
		}
		eventMessage = null;
		loading = false;
		hideWait();

		// An error or unexpected payload ends the load without changing lastFeedSize, so a later
		// bind of the last row may ask again.
		if (message.isError() || !(message.getData() instanceof GetResponse)) {
			SarahLog.d(TAG, "No events for filter " + filter + ": " + message.getType());
			updateEmptyText();
			return;
		}

		List<Event> events = ((GetResponse) message.getData()).getEvents();
		if (events == null) {
			events = new ArrayList<>();
		}
		// added counts new rows: a page of 20 with one repeat gives added 19 and lastFeedSize 20,
		// so paging goes on; 20 repeats give 0 and stop it.
		int added = 0;
		for (Event event : events) {
			// Tracks the minimum creation date over all pages; events without a date do not move
			// it.
			if (event.getCreatedAt() != null && (lastDateLoaded == null || event.getCreatedAt().before(lastDateLoaded))) {
				lastDateLoaded = event.getCreatedAt();
			}
			// Set.add returns false for an id already listed, so the overlap at the continuation
			// date is skipped.
			if (eventIds.add(event.getId())) {
				SystemMessageItem item = new SystemMessageItem();
				item.event = event;
				item.header = formatDay(event.getCreatedAt());
				items.add(item);
				added++;
			}
		}
		// A page that brings nothing new ends the paging (it would only be asked for again).
		lastFeedSize = added > 0 ? events.size() : 0;

		adapter.notifyDataSetChanged();
		updateEmptyText();
	}

	private void updateEmptyText() {
		if (emptyText != null) {
			// Shown only once a page has arrived: before the first reply, or when the first reply
			// was an error, an empty list stays without the note.
			emptyText.setVisibility(items.isEmpty() && lastFeedSize != -1 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * In landscape the list sits in the system messages dialog (SystemMessagesManager.sDialog),
	 * which is closed so the detail page shows on the main screen.
	 */
	private void showDetail(Event event) {
		// A missing date becomes an empty string and a missing message an empty body before they
		// go to the detail page.
		String date = event.getCreatedAt() != null
				? Utils.getSarahDateFormat(getString(R.string.DATE_TIME_PATTERN)).format(event.getCreatedAt())
				: "";
		String html = event.getMessage() != null ? event.getMessage() : "";
		SystemMessagesDetailFragment detail = SystemMessagesDetailFragment.newInstance(event.getTitle(),
				event.getSubTitle(), date, html);

		SarahActivityInterface activity = getSarahActivity();
		SarahDialogFragment dialog = SystemMessagesManager.sDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
		activity.pushFragment(detail, true);
	}

	private String formatDay(Date date) {
		if (date == null) {
			return "";
		}
		// Events of one day give the same upper-cased text, which getHeaderId turns into the group
		// key; events without a date fall under an empty header.
		return Utils.getSarahDateFormat(getString(R.string.SURVEILLANCE_HEADER_DATE_TIME_PATTERN)).format(date).toUpperCase();
	}

	/**
	 * Warnings and anything more severe are shown in red (lower levels are more severe).
	 */
	private static boolean isWarning(Event event) {
		return event.getLevel() != null && event.getLevel() <= SarahNotificationHandler.NotificationDAO.WARN;
	}

	@Override
	public void showWait() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideWait() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * One row: the event and its day header, computed once when the page arrives.
	 */
	private class SystemMessageItem {
		public String header;
		public Event event;
	}

	private class SystemMessagesAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public SystemMessageItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).event.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Event event = getItem(position).event;
			String subtitle = event.getSubTitle() != null ? event.getSubTitle() : "";
			// A missing date is shown as the epoch, new Date(0), instead of failing.
			Date time = event.getCreatedAt() != null ? event.getCreatedAt() : new Date(0);

			SarahSystemMessageView row;
			// A row is recycled only when the old view is a SarahSystemMessageView; otherwise a
			// new row is made with the same values.
			if (convertView instanceof SarahSystemMessageView) {
				row = (SarahSystemMessageView) convertView;
				row.set(time, event.getTitle(), subtitle, isWarning(event));
			} else {
				row = new SarahSystemMessageView(getContext(), time, event.getTitle(), subtitle, isWarning(event));
			}

			// Binding the last row asks for the next (older) page; loadData ignores repeated calls.
			if (position == getCount() - 1) {
				loadData(false);
			}
			return row;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			convertView = getSarahActivity().getReusableView(convertView, R.layout.system_messages_list_labeled_separator, parent);
			SarahTextView label = convertView.findViewById(R.id.label);
			label.setText(getItem(position).header);
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Equal header strings give equal ids, so adjacent rows of the same day share one
			// sticky header.
			return getItem(position).header.hashCode();
		}
	}
}
