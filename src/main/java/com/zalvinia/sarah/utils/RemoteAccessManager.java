/*
 * Drives a sticky-header list screen for the "remote_access" service. fillList reads the service
 * status and builds the rows, either one row for an active session or one selectable row per
 * duration followed by an enable row, and RemoteAccessAdapter draws those rows. The buttons send a
 * new ServiceStatus through setServiceStatusWithTimeout, which shows a wait indicator and arms a
 * timeout. messageArrived ends the wait when the matching reply arrives and rebuilds the list.
 * While access is active, a runnable that reposts itself pushes the time left to the
 * TitleBarChangeListener every half second.
 */
package com.zalvinia.sarah.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahActivityInterface;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RemoteAccessManager extends BaseManager {
	private static final String TAG = "RemoteAccessManager";
	/**
	 * Header ids group rows under sticky headers; getHeaderView uses the duration header layout
	 * for HEADER_ID_DURATION and the other header layout for any other id.
	 */
	private static final int HEADER_ID_NONE = 0;
	private static final int HEADER_ID_DURATION = 1;
	/**
	 * Item ids choose the row layout in getView and are also returned by getItemId, so rows can
	 * share an id: every duration row uses 1.
	 */
	private static final int ITEM_ID_DURATION = 1;
	private static final int ITEM_ID_ENABLE = 2;
	private static final int ITEM_ID_ACTIVE = 3;
	/**
	 * Milliseconds between countdown title refreshes.
	 */
	private static final long NAV_BAR_TIMER_DELAY = 500;
	
	private Service service;
	/**
	 * The last status request sent; non-null means a request is pending, and both the reply path
	 * and the timeout compare against it by correlation id.
	 */
	private Message setServiceStatusMessage;
	private TitleBarChangeListener listener;
	/**
	 * The countdown runnable reposts itself only while this is true, so clearing it ends the loop
	 * at its next run.
	 */
	private boolean navBarTimerActive = false;
	/**
	 * Parsed end of the active period; while it is null the runnable keeps looping but skips the
	 * title update.
	 */
	private Date navBarTimerUntil = null;
	private RemoteAccessAdapter adapter;
	/**
	 * Shared by the manager, the adapter and the click handlers; fillList refills this same list
	 * object, so the adapter never needs a new reference.
	 */
	private List<RemoteAccessListItem> items = new ArrayList<RemoteAccessListItem>();

	
    /**
     * Receives the countdown title text and whether remote access is currently active.
     */
    public interface TitleBarChangeListener {
    	void titleChanged(String newTitle);
    	void stateChanged(boolean active);
    }
	
	/**
	 * The listener and adapter are set before fillList, because fillList does nothing without an
	 * adapter and may call the listener at once.
	 */
	public RemoteAccessManager(FragmentManager fragmentManager, SarahActivityInterface activityInterface, SarahFragment fragment, SarahDialogFragment dialog, TitleBarChangeListener listener) {
		super.init(fragmentManager, activityInterface, fragment, dialog);
		this.listener = listener;
		this.adapter = new RemoteAccessAdapter();
		fillList();
	}
	
	/**
	 * With true, parses the end time if it is not yet known and starts the loop unless it is
	 * already running; with false, it flags the loop to stop and forgets the end time, so a later
	 * start parses a fresh value.
	 */
	private void setupNavBarTimer(boolean justStarted) {
		if (justStarted) {
	    	if (navBarTimerUntil == null && this.service != null) {
				ServiceStatus status = this.service.getStatus();
				if (status != null) {
					String activeUntil = status.getActiveUntil();
					// A parse failure is only printed, which leaves navBarTimerUntil null, so the
					// loop runs without changing the title.
					SimpleDateFormat formatter = Utils.getSarahDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
					try {
						navBarTimerUntil = formatter.parse(activeUntil);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	    	}
	    	// fillList calls this on every refresh while access is active, and this guard stops
	    	// each call from posting another copy of the loop.
	    	if (!navBarTimerActive) {
	    		navBarTimerActive = true;
	            // A Handler built without a Looper posts to the current thread's looper, so this
	            // must run on a thread that has one.
	            Handler handler = new Handler();
	            handler.post(navBarTimerRunnable);	    		
	    	}
		} else {
			navBarTimerActive = false;
			navBarTimerUntil = null;
		}
	}
	
	/**
	 * Each run turns the time left into a title and then reposts itself after NAV_BAR_TIMER_DELAY;
	 * the loop stops only when navBarTimerActive is false at the start of a run.
	 */
	private Runnable navBarTimerRunnable = new Runnable() {
		@Override
		public void run() {
			if (navBarTimerActive) {
				if (listener != null && navBarTimerUntil != null) {
					// && binds tighter than ||, so the title updates while the fragment is added
					// or while the dialog is visible; rescheduling below happens in either case.
					if (fragment != null && fragment.isAdded() || dialog != null && dialog.isVisible()) {
			    	    long now = new Date().getTime();
						long difference = navBarTimerUntil.getTime() - now;
						// After the end time has passed, the title stays at zero instead of
						// counting negative.
						if (difference < 0) {
							difference = 0;
						}
						
			    	    // Example: a difference of 3725000 ms gives 3725 seconds, so hour is 1,
			    	    // minute is (3725 % 3600) / 60 = 2 and second is 5; hours are not capped
			    	    // at 24.
			    	    long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(difference);
			    	    long second = totalSeconds % 60;
			    	    long minute = (totalSeconds % 3600) / 60;
			    	    long hour = totalSeconds / 3600;
			    	    String newTitle = String.format(getString(R.string.REMOTE_ACCESS_TIME_LEFT), hour, minute, second);
			    	    listener.titleChanged(newTitle);
					}
				}
	            Handler handler = new Handler();
	            handler.postDelayed(navBarTimerRunnable, NAV_BAR_TIMER_DELAY);
			}
		}
	};

	public RemoteAccessAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * Only duration rows react: the clicked row becomes the single selected duration, which the
	 * enable button reads later. index must be a valid position in items.
	 */
	public void handleItemClick(int index) {
		RemoteAccessListItem itemClicked = items.get(index);
		if (itemClicked.itemId == ITEM_ID_DURATION) {
			itemClicked.selected = true;
			for (RemoteAccessListItem item : items) {
				if (item != itemClicked) {
					item.selected = false;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

    /**
     * One list row; key and value are set only on duration rows, where key is the duration sent to
     * the service and value is the label shown.
     */
    public class RemoteAccessListItem {
    	public int headerId;
    	
    	public int itemId; 

    	//per duration
    	public String key;
    	public String value;
    	public boolean selected;

    	public RemoteAccessListItem(int headerId, int itemId) {
    		this.headerId = headerId;
    		this.itemId = itemId;
    	}

    	public RemoteAccessListItem(int headerId, int itemId, String key, String value, boolean selected) {
    		this.headerId = headerId;
    		this.itemId = itemId;
    		this.key = key;
    		this.value = value;
    		this.selected = selected;
    	}
    }

	/**
	 * Rebuilds items from the current remote_access status and reports the state to the listener;
	 * if the service is missing, items stays empty.
	 */
	private void fillList() {
		if (adapter != null) {
			items.clear();
			this.service = Utils.data().getService("remote_access");
			if (service != null) {
				ServiceStatus status = service.getStatus();

				boolean active = false;
				String statusState = status.getState();
				// Any state other than exactly "active", null included, counts as inactive.
				if (statusState != null && statusState.equals("active")) {
					active = true;
				}
				
				if (active) {
					items.add(new RemoteAccessListItem(HEADER_ID_NONE, ITEM_ID_ACTIVE));	
					if (listener != null) {
						listener.stateChanged(true);
					}
					setupNavBarTimer(true);
				} else {
					// Duration rows follow the map's iteration order, and the enable row always
					// comes last.
					Map<String, String> durations = status.getConfigDurations();

					int statusDuration = status.getActiveDuration();
					for (String duration : durations.keySet()) {
						// A row starts ticked when its key equals the current duration as text,
						// e.g. key "2" matches getActiveDuration() 2; if no key matches, no row is
						// ticked.
						boolean selected = duration.equals(String.valueOf(statusDuration));
						items.add(new RemoteAccessListItem(HEADER_ID_DURATION, ITEM_ID_DURATION, duration, durations.get(duration), selected));
					}
					items.add(new RemoteAccessListItem(HEADER_ID_NONE, ITEM_ID_ENABLE));	
					if (listener != null) {
						listener.titleChanged(getString(R.string.REMOTE_ACCESS_TITLE));
						listener.stateChanged(false);
					}
					// Stops any countdown left over from an earlier active state.
					setupNavBarTimer(false);
				}
			}
		}

	}

    /**
     * Converts a service timestamp to the display pattern held in resources; null gives "", and a
     * value that cannot be parsed is returned unchanged.
     */
    private String reformatDate(String dateString) {
    	String dateStringNew = "";
    	if (dateString != null) {
			SimpleDateFormat oldFormatter = Utils.getSarahDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
			SimpleDateFormat newFormatter = Utils.getSarahDateFormat(getContext().getString(R.string.DEVICE_READINGS_DATE_TIME_PATTERN));
			try {
				Date dateValue = oldFormatter.parse(dateString);
				dateStringNew = newFormatter.format(dateValue);
			} catch (Exception e) {
				e.printStackTrace();
				dateStringNew = dateString;
			}    		
    	}
    	return dateStringNew;
    }

	
	/**
	 * Reads the shared items list directly, so notifyDataSetChanged must follow any change to
	 * items.
	 */
	public class RemoteAccessAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if ((int)getHeaderId(position) == HEADER_ID_DURATION) {
                return getSarahActivity().getReusableView(convertView, R.layout.remote_access_duration_header, parent);
			} else {
                return getSarahActivity().getReusableView(convertView, R.layout.remote_access_none_header, parent);
			}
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
        
		/**
		 * Picks the layout by itemId; listeners are set again on every bind and replace any left
		 * on a recycled view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	RemoteAccessListItem item = (RemoteAccessListItem)getItem(position);
			if (item.itemId == ITEM_ID_DURATION) {
        		convertView = getSarahActivity().getReusableView(convertView, R.layout.remote_access_duration_item, parent);
        		SarahTextView tvLabel = convertView.findViewById(R.id.label);
        		tvLabel.setText(item.value);

        		View separator = convertView.findViewById(R.id.separator);
        		// Only the first row hides its separator.
        		separator.setVisibility(position > 0 ? View.VISIBLE : View.GONE);

        		View tick = convertView.findViewById(R.id.tick);
        		tick.setVisibility(item.selected ? View.VISIBLE : View.GONE);
			} else if (item.itemId == ITEM_ID_ENABLE){
        		convertView = getSarahActivity().getReusableView(convertView, R.layout.remote_access_enable_item, parent);
        		SarahButton btnEnableRemoteAccess = convertView.findViewById(R.id.btnEnableRemoteAccess);
        		btnEnableRemoteAccess.setOnClickListener(new OnSingleClickListener() {
        			@Override
        		    public void onSingleClick(View v) {
        				// Requests activation with the key of the first selected duration row; if
        				// no row is selected or the key is not an integer, the duration sent is 0.
        				if (service != null) {
        					ServiceStatus status = new ServiceStatus();
        					status.setState("active");
        					int newDuration = 0;
        					for (RemoteAccessListItem item : items) {
        						if (item.itemId == ITEM_ID_DURATION && item.selected) {
    								try {
	        							newDuration = Integer.parseInt(item.key);
    								} catch (Exception e) {
    									e.printStackTrace();
    								}        							
        							break;
        						}
        					}
        					status.setActiveDuration(newDuration);
            				setServiceStatusWithTimeout(service.getId(), status);
        				}
        		    }
        		});
			} else if (item.itemId == ITEM_ID_ACTIVE){
        		convertView = getSarahActivity().getReusableView(convertView, R.layout.remote_access_active_item, parent);
        		SarahButton btnDisableRemoteAccess = convertView.findViewById(R.id.btnDisableRemoteAccess);
        		btnDisableRemoteAccess.setOnClickListener(new OnSingleClickListener() {
        			@Override
        		    public void onSingleClick(View v) {
        				if (service != null) {
        					ServiceStatus status = new ServiceStatus();
        					// Deactivation sends only the state, with no duration.
        					status.setState("inactive");
        					setServiceStatusWithTimeout(service.getId(), status);
        				}
        		    }
        		});
        		if (service != null) {
        			ServiceStatus status = service.getStatus();
        			if (status != null) {
        		    	SarahTextView durationValue = convertView.findViewById(R.id.durationValue);
        		    	SarahTextView startedValue = convertView.findViewById(R.id.startedValue);
        		    	SarahTextView untilValue = convertView.findViewById(R.id.untilValue);
        		    	SarahTextView loginValue = convertView.findViewById(R.id.loginValue);
        		    	SarahTextView passwordValue = convertView.findViewById(R.id.passwordValue);
        		    	SarahTextView urlValue = convertView.findViewById(R.id.urlValue);
        		    	
        		    	String durationString = "";
        		    	// The duration label stays blank when the configured durations have no
        		    	// entry for the active duration.
        		    	String durationKey = String.valueOf(status.getActiveDuration());
        		    	Map<String, String> durations = status.getConfigDurations();
        		    	if (durations != null && durations.containsKey(durationKey)) {
        		    		durationString = durations.get(durationKey);
        		    	}
        		    	durationValue.setText(durationString);
        		    	startedValue.setText(reformatDate(status.getActiveStarted()));
        		    	untilValue.setText(reformatDate(status.getActiveUntil()));
        		    	loginValue.setText(status.getRemoteLogin());
        		    	passwordValue.setText(status.getRemotePassword());
        		    	urlValue.setText(status.getRemoteUrl());
        			}
        		}
        		
        		SarahButton btnSendEmail = convertView.findViewById(R.id.btnSendEmail);
        		btnSendEmail.setOnClickListener(new OnSingleClickListener() {
        			@Override
        		    public void onSingleClick(View v) {
        				if (service != null) {
        					ServiceStatus status = service.getStatus();
        					if (status != null) {
        		                String uriString = null;
        		                try {
        		                	String text = getString(R.string.REMOTE_ACCESS_EMAIL_BODY);
        		                	text = text.replace("$USERNAME", status.getRemoteLogin());
        		                	text = text.replace("$PASSWORD", status.getRemotePassword());
        		                	text = text.replace("$URL", status.getRemoteUrl());
        		                	
        		                	// URLEncoder turns spaces into '+', which a mailto URI would
        		                	// show as written, so each '+' becomes %20.
        		                	uriString = "mailto:?subject=" + URLEncoder.encode(getString(R.string.REMOTE_ACCESS_EMAIL_SUBJECT), "UTF-8").replace("+", "%20") + "&body=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        		                } catch (UnsupportedEncodingException e) {
        		                    e.printStackTrace();
        		                }
        		                
        		                Uri uri = Uri.parse(uriString);
        		                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        		                sendIntent.setData(uri);
        		                getSarahActivity().startActivity(Intent.createChooser(sendIntent, getString(R.string.REMOTE_ACCESS_SEND)));
        					}
        				}
        		    }
        		});	
        		
        		View credentialsBox = convertView.findViewById(R.id.credentialsBox);
        		// Returning true consumes the long press; false lets it pass on when there is no
        		// service or status to copy from.
        		credentialsBox.setOnLongClickListener(new View.OnLongClickListener() {
        		    @Override
        		    public boolean onLongClick(View v) {
        		    	if (service != null) {
        					ServiceStatus status = service.getStatus();
        					if (status != null) {
        						String text = getString(R.string.REMOTE_ACCESS_CLIPBOARD_TEXT);
            		        	text = text.replace("$USERNAME", status.getRemoteLogin());
            		        	text = text.replace("$PASSWORD", status.getRemotePassword());
            		        	text = text.replace("$URL", status.getRemoteUrl());
        		        		
        						Utils.copyToClipboard(getContext(), text);
        		        		getSarahActivity().showWaitWithText(R.string.REMOTE_ACCESS_SUCCESS_COPIED);
        		        		getSarahActivity().hideWaitShowTickForASecond(R.string.REMOTE_ACCESS_SUCCESS_COPIED);
        		        		return true;
        					}
        		    	}
        		    	return false;
        		    }
        		});
    			
			}
			return convertView;
		}
	}

	/**
	 * Every update response or error rebuilds the list, not only replies to this screen's own
	 * request; a matching reply also ends the wait and clears the pending request, so its timeout
	 * shows no error.
	 */
	public void messageArrived(Message message) {
		if (message.isUpdateResponse() || message.isError()) {
			if (message.isCorrelated(setServiceStatusMessage)) {
				getSarahActivity().hideWait();
				setServiceStatusMessage = null;
			}
			SarahLog.d(TAG, "Refreshing layout in " + this.getClass().getSimpleName());
			fillList();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
    /**
     * A null message from setServiceStatus means no wait and no timer. Otherwise, after
     * Constants.SET_STATUS_TIMEOUT, a request still pending ends the wait and shows a timeout
     * error.
     */
    protected void setServiceStatusWithTimeout(int id, ServiceStatus status) {
		setServiceStatusMessage = Sarah.getInstance().setServiceStatus(id, status);
		if (setServiceStatusMessage != null) {
			getSarahActivity().showWait();
			// The id is captured so that this timer cannot cancel a newer request sent later.
			final String correlationId = setServiceStatusMessage.getCorrelationId();
			Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	        	@Override
	        	public void run() {
	    			if (setServiceStatusMessage != null && setServiceStatusMessage.getCorrelationId().equals(correlationId)) {
	    				getSarahActivity().hideWait();
	    				setServiceStatusMessage = null;
	    				getSarahActivity().showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
	    			}
	        	}
	        }, Constants.SET_STATUS_TIMEOUT);
		}
    }	
}
