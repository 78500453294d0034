package com.zalvinia.sarah.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.dialogs.ListDialogFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.ClimatePopupListItem;
import com.zalvinia.sarah.views.ClimatePopupView;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTabLayout;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.WhiteProgressBox;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ClimateZoneDetailsFragment extends SarahFragment implements ClimatePopupView.Provider {


	/**
	 * Argument passed in to specify the zoneId selected by default.
	 * Defaults to zero, in case of no selection.
	 */
	public static final String ARGUMENT_ZONE_ID = "zone_id";

	/**
	 * Argument passed in to determine if we came from favorites or not.
	 * Defaults to false.
	 */
	public static final String ARGUMENT_FROM_FAVORITES = "from_favorites";

	/**
	 * Zone
	 */
	private Device zone;
	
	/**
	 * Indicator that we arrived from favorites.
	 */
	private boolean fromFavorites;

	/**
	 * Pager adapter
	 */
	private ClimatePagerAdapter adapter;

	/**
	 * Pager
	 */
	private ViewPager pager;
	
	/**
	 * Title
	 */
	private SarahTextView title;
	
	/**
	 * List of items to be displayed in the zone copy selector
	 * or day selector.
	 */
	private ArrayList<NameIdHeaderIdHeaderName> items;
	
	/**
	 * Header id for items without a section.
	 */
	private static final int HEADER_ID_NONE = -1; 
	
	/**
	 * Ids of the zones selected as copy targets
	 */
	private List<Integer> selectedZones = new ArrayList<>();
	
	/**
	 * Last selected day of week
	 */
	private int selectedDayOfWeek;
	
	/**
	 * Zone id
	 */
	private int zoneId;
	
	/**
	 * Dialog
	 */
	private ListDialogFragment dialog;

	private SarahTextView settings;

	private ImageView threeDotsButton;
	
	private SarahTabLayout tabLayout;
	
	private LayoutInflater inflater;
	
	private static final String TAG = "ClimateZoneDetails";
	
	private WhiteProgressBox whiteProgressBox;
	
	private ClimateZonesFragment zonesFragment;
	
	/**
	 * Sections keyword
	 */
	private static final String SECTIONS_TAG = "sections";

	/**
	 * Day keyword
	 */
	private static final String DAY_OF_WEEK_TAG = "dot";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.climate_zone_details_fragment, container, false);
		setupDemoModeIndicator(view);
		
		// Arguments
		Bundle args = getArguments();
		// A missing argument gives 0, meaning no zone was chosen and the zone list picks one.
		zoneId = args != null ? args.getInt(ARGUMENT_ZONE_ID) : 0;
		fromFavorites = args != null ? args.getBoolean(ARGUMENT_FROM_FAVORITES) : false;
		
		RelativeLayout zoneListContainer = view.findViewById(R.id.zoneListContainer);
		zoneListContainer.setVisibility(showDetailsOnly() ? View.GONE : View.VISIBLE);
			
		//-- large landscape
		if (!showDetailsOnly()) {
			// fill zone fragment
			FragmentManager fragMan =  getChildFragmentManager();
			FragmentTransaction fragTransaction = fragMan.beginTransaction();
			zonesFragment = ClimateZonesFragment.newInstance();
			fragTransaction.replace(R.id.zoneListFragmentContainer, zonesFragment);
			// The state-loss variant allows this commit even when onCreateView runs after the
			// activity state has been saved.
			fragTransaction.commitAllowingStateLoss();
			
			//-- if clicked on zone in zone fragment
				zonesFragment.setClimateZoneChangeListener(new ClimateZonesFragment.ClimateZoneChangeListener() {
					
					@Override
					public void zoneChanged(int zoneID) {
						selectZone(zoneID);
					}

					@Override
					public void showProgressBox(String label) {
						final View container = getView();
						if (container != null) {
							whiteProgressBox = getView().findViewById(R.id.progress_box_tablet);
							whiteProgressBox.show(label);
						}
					}
					
					@Override
					public void hideProgressBox(String label, long delay) {
						if (whiteProgressBox != null) {
							whiteProgressBox.changeToTick(label);
							whiteProgressBox.postDelayed(new Runnable() {

								@Override
								public void run() {
									whiteProgressBox.hide();
									whiteProgressBox = null;
								}
							}, delay);
						}
					}
				});
			
			// The zone list only decides the zone when no zone id was passed in.
			if (zoneId == 0) {
				zonesFragment.fillItems();
				// Taking the id from the zone list after fillItems lets the details open on the
				// zone the list selected; if it stays 0, updateZone finds no device and the title
				// is not set.
				zoneId = zonesFragment.getZoneId();
			}
		}
		
		title = view.findViewById(R.id.title);
		
		//-- layout inflater
		this.inflater =  (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

		// Close zone details if clicked
		ImageButton close = view.findViewById(R.id.btnBack);
		close.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				getSarahActivity().popFragment(ClimateZoneDetailsFragment.this, true);
			}
		});
		
		//-- tab layout
		tabLayout = view.findViewById(R.id.tabs);
		//-- three dots
		threeDotsButton = view.findViewById(R.id.navBarThreeDots); 
		threeDotsButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				showMoreButtonPopup();
			}
		});
		threeDotsButton.setVisibility(View.GONE);
		//-- settings
		settings = view.findViewById(R.id.settings);
		if (!showDetailsOnly()) {
			settings.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View arg0) {
					getSarahActivity().pushFragment(ClimateHeatingFragment.newInstance(), true);
				}
			});
			settings.setVisibility(View.VISIBLE);
		}
		//-- pager
		pager = view.findViewById(R.id.pager);
			
		// Setup pager
		selectZone(zoneId);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int keyItem) {
				// Page 1 is the time profiles page; the three dots menu for copying profiles
				// appears only there, and only in the details-only layout.
				threeDotsButton.setVisibility(keyItem == 1 && showDetailsOnly() ? View.VISIBLE : View.GONE);
			}
		    @Override
		    public void onPageScrollStateChanged(int arg0) { }
		    @Override
		    public void onPageScrolled(int arg0, float arg1, int arg2) { }
		});
		
		//-- layout inflater
		this.inflater =  (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		
		return view;
	}
	
	/**
	 * Select a new zone.
	 * @param zoneId
	 */
	private void selectZone(int zoneId) { 
		this.zoneId = zoneId;
		SarahLog.d(TAG, "SELECT ZONE: " + zoneId);

		// Update zone
		updateZone();
		
		// Setup pager
		setupPager();
	}

	private void setupPager() {
		// A new adapter is made for every zone change, so the pages are always created for the
		// current zoneId.
		adapter = new ClimatePagerAdapter(getChildFragmentManager());
		adapter.addFragment(ClimateZoneOverviewFragment.newInstance(zoneId), getString(R.string.CLIMATE_DETAIL_OVERVIEW)); 
		adapter.addFragment(ClimateTimeProfilesFragment.newInstance(zoneId, this), getString(R.string.CLIMATE_DETAIL_TIME_PROFILES)); 
		pager.setAdapter(adapter);
		tabLayout.setupWithViewPager(pager);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Update zone with new informations. 
	 */
	private void updateZone() {
		zone = Utils.data().getDevice(zoneId);
		if (zone != null) {
			title.setText(showDetailsOnly() ? zone.getTitle() : getString(R.string.CLIMATE_TITLE));
		}
	}
	
	/************************************************ MESSAGE HANDLER ***************************************************/

	/*
	 * (non-Javadoc)
	 * @see com.zalvinia.sarah.fragments.SarahFragment#messageArrived(com.zalvinia.sarah.data.Message)
	 */
	@Override
	public void messageArrived(Message message) {
		if (isAdded()) {
			if (message.isUpdateResponse()) {
				// Update zone
				updateZone();
				if (adapter != null) {
					// Refresh pages if the time profiles of this zone changed
					boolean notify = false;
					Updates updates = (Updates) message.getData();
					if (updates.getDevices() != null) {
						for (Device device : updates.getDevices()) {
							if (device.getId() == zoneId) {
								// This compares against the zone read by updateZone just above;
								// the pages are rebuilt only when the incoming device's time
								// profiles differ from it. If zone is null here this dereference
								// throws.
								if (!zone.compareTimeProfiles(device)) {
									notify = true;
								}
								
								// Device ids are matched one to one, so the search stops at the
								// first hit.
								break;
							}
							
						}
					}
					if (notify) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			
			if (adapter != null) {
				// Every message, not only update responses, goes on to both pages and to the zone
				// list.
				adapter.messageArrived(message);
			}
		}
	}
	
	/**************************************************** PAGER CLASS ****************************************************/
	
	/**
	 * Pager class for managing the two pages within the
	 * climate zone details.
	 */
	private class ClimatePagerAdapter extends FragmentStatePagerAdapter {
		
		private final List<SarahFragment> fragmentList = new ArrayList<SarahFragment>();
		private final List<String> fragmentTitleList = new ArrayList<String>();

		public ClimatePagerAdapter(FragmentManager manager) {
			super(manager);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.FragmentStatePagerAdapter#saveState()
		 */
		@Override 
		public Parcelable saveState() {
			// Returning null means the adapter saves no page state, so on restore the pages come
			// from fragmentList and not from state saved for an older adapter.
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and re-create every page on
			// notifyDataSetChanged, so pages built for the previous zone are not kept after
			// setupPager builds new ones.
			return POSITION_NONE;
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
		 */
		@Override
		public Fragment getItem(int keyItem) {
			return fragmentList.get(keyItem);
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return fragmentList.size();
		}

		/**
		 * Add a new fragment.
		 * @param fragment
		 * @param title
		 */
		public void addFragment(SarahFragment fragment, String title) {
			fragmentList.add(fragment);
			fragmentTitleList.add(title);
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
		 */
		public CharSequence getPageTitle(int position) {
			return fragmentTitleList.get(position);
		}
		
		/**
		 * Update pages.
		 * @param message
		 */
		public void messageArrived(Message message) {
			for (SarahFragment fragment : fragmentList) {
				fragment.messageArrived(message);
			}
			//-- zone fragment
			if (zonesFragment != null) {
				zonesFragment.messageArrived(message);
			}
		}
	}
	
	/************************************************ PARENT LIST ACTIONS ***********************************************/
	
	/**
	 * Show the zones dialog.
	 * If copyWeek is true, the whole week is copied, otherwise the day of week selector follows.
	 */
	private void showZonesDialog(final boolean copyWeek) {
		
		// Fill the items
		FragmentManager fragMan =  getChildFragmentManager();
		dialog = ListDialogFragment.newInstance(
				getString(copyWeek ? R.string.CLIMATE_COPY_WEEK_TO : R.string.CLIMATE_COPY_DAY_TO), 
				getString(R.string.GENERAL_BTN_CANCEL), 
				getString(copyWeek ? R.string.GENERAL_BTN_OK : R.string.GENERAL_BTN_CONTINUE));
		dialog.setListener(new ListDialogFragment.Listener() {
			@Override
			public void accepted() {
				// Selected zones
				selectedZones.clear();
				// items holds the zone rows here because setupZonesList replaced the list when
				// this dialog's list view was ready.
				for (NameIdHeaderIdHeaderName item : items) { 
					if (item.isChecked()) {
						selectedZones.add(item.id);
					}
				}
				
				if (copyWeek) {
					// A day of -1 with a null day list asks for the whole week to be copied to the
					// chosen zones.
					Sarah.getInstance().copyTimeProfiles(zoneId, -1, null, selectedZones);
				} else {
					// The zone choice is kept in selectedZones so the day dialog can send it
					// together with the chosen days.
					showDaysOfWeekDialog();
				}
			}
			
			@Override
			public void listViewReady(StickyListHeadersListView listView) {
				setupZonesList(listView);
			}
		});
		dialog.show(fragMan, SECTIONS_TAG);
	}
	
	/**
	 * Show the day of the week selector
	 */
	private void showDaysOfWeekDialog() {
		
		// Fill the items
		FragmentManager fragMan =  getChildFragmentManager();
		dialog = ListDialogFragment.newInstance(
				getString(R.string.CLIMATE_COPY_DAY_TO), 
				getString(R.string.GENERAL_BTN_CANCEL), 
				getString(R.string.GENERAL_BTN_OK));
		dialog.setListener(new ListDialogFragment.Listener() {
			@Override
			public void accepted() {
				List<Integer> days = new ArrayList<Integer>();
				// items was replaced by setupDaysOfWeekList, so these ids are day indexes 0 to 6
				// and not zone ids.
				for (NameIdHeaderIdHeaderName day : items) { 
					if (day.isChecked()) {
						days.add(day.id);
					}
				}
				// selectedDayOfWeek is the day last reported by the time profiles page through
				// selectDayOfWeek; it stays 0 if no day was reported.
				Sarah.getInstance().copyTimeProfiles(zoneId, selectedDayOfWeek, days, selectedZones);
			}
			
			@Override
			public void listViewReady(StickyListHeadersListView listView) {
				setupDaysOfWeekList(listView);
			}
		});
		dialog.show(fragMan, DAY_OF_WEEK_TAG);
	}
	
	/**
	 * Update dialogs right button
	 */
	private void updateRightDialogButton() {
		if (dialog != null) {
			boolean enable = false;
			// The right button is enabled only while at least one row is checked, so an empty
			// selection cannot be confirmed.
			for (NameIdHeaderIdHeaderName day : items) {
				if (day.isChecked()) {
					enable = true;
					break;
				}
			}
			dialog.enableRightButton(enable);
		}
	}

	/********************************************** LIST ADAPTER IMPLEMENTATION *********************************************/
	
	/**
	 * Checkable implementation
	 */
	class NameIdHeaderIdHeaderName implements ClimatePopupListItem.Checkable {
		boolean checked;
		String name;
		int id;
		int headerId;
		String headerName;
		
		public NameIdHeaderIdHeaderName(String name, int id, int headerId, String headerName) {
			this.name = name;
			this.id = id;
			this.headerId = headerId;
			this.headerName = headerName;
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvinia.sarah.views.ClimatePopupListItem.Checkable#setChecked(boolean)
		 */
		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;
			// Every check change re-evaluates the dialog button, which reads the shared items
			// list.
			updateRightDialogButton();
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvinia.sarah.views.ClimatePopupListItem.Checkable#isChecked()
		 */
		@Override
		public boolean isChecked() {
			return checked;
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvinia.sarah.views.ClimatePopupListItem.Checkable#getLabel()
		 */
		@Override
		public String getLabel() {
			return name;
		}
	}
	
	/**
	 * Setup zones list adapter
	 * @param listView
	 */
	private void setupZonesList(StickyListHeadersListView listView) {
		// Generate & save list
		items = new ArrayList<>();
		
		// Get correct service
		Service climate = Utils.data().getService("climate");
		if (climate != null) {
			
			// Get the status
			ServiceStatus status = climate.getStatus();
			if (status != null) {
				
				// Get list of zones
				List<Integer> zones = status.getClimateZones();
				if (zones != null) {
					for (Integer zoneKey : zones) {
						Device zone = Utils.data().getDevice(zoneKey);
						if (zone != null) {
							
							// Expanded data
							List<Integer> areas = zone.getAreas();
							Area room = null;
							Area floor = null;
							// Only the first area of a zone is used as its room; the room's parent
							// becomes the section.
							if (areas != null && areas.size() > 0) {
								int roomKey = areas.get(0);
								room = Utils.data().getArea(roomKey);
								if (room != null) {
									// Get floor from room
									floor = Utils.data().getArea(room.getParent());
									if (floor != null) {
										// Do nothing, floor will be considered in own section
										floor.getId();
									}
								}
							}
							
							// Valid floor name
							int sectionId = 0;
							String sectionName = "";
							if (floor != null) {
								sectionName = floor.getTitle();
								sectionId = floor.getId();
							} else if (room != null) {
								sectionName = room.getTitle();
								sectionId = room.getId();
							}
							
							// Add id & name of active zones
							if(zone.isActive()){
								items.add(new NameIdHeaderIdHeaderName(zone.getTitle(), zone.getId(), sectionId, sectionName));
							}
						}
					}
				}
			}
		}
		
		listView.setAdapter(new CheckboxListAdapter());
	}
	
	/**
	 * Setup week day list adapter
	 * @param listView
	 */
	private void setupDaysOfWeekList(StickyListHeadersListView listView) {
		// Generate days of week
		String[] weekDays = DateFormatSymbols.getInstance(Utils.getCurrentLocale()).getWeekdays();
		items = new ArrayList<>();
		// Seven rows, ids 0 to 6. Constants.WEEK_DAYS maps each id to the index that
		// DateFormatSymbols.getWeekdays uses, whose array starts at 1, with index 0 empty.
		for (int i = 0; i < 7; i++) {
			// Create item
			items.add(new NameIdHeaderIdHeaderName(weekDays[Constants.WEEK_DAYS[i]], i, HEADER_ID_NONE, null));
		}
		listView.setAdapter(new CheckboxListAdapter());
	}
	
	/**
	 * Adapter implementation
	 */
	public class CheckboxListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// Return empty view for HEADER_ID_NONE
			View view;
			// The cast is safe because header ids come from int fields.
			if ((int) getHeaderId(position) == ClimateZoneDetailsFragment.HEADER_ID_NONE) {
				view = getSarahActivity().getReusableView(convertView, R.layout.empty_view, parent);
			} else {
				view = getSarahActivity().getReusableView(convertView, R.layout.system_messages_list_labeled_separator, parent);
					// Prepare header
					SarahTextView label = view.findViewById(R.id.label);
					label.setText(getHeaderNameForPosition(position));
			}
			return view;
		}

		@Override
		public long getHeaderId(int position) {
			return items.get(position).headerId;
		}

		private String getHeaderNameForPosition(int position) {
			return items.get(position).headerName;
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
			return items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			SarahLog.d(TAG, "getView " + position);
			
			NameIdHeaderIdHeaderName item = (NameIdHeaderIdHeaderName)getItem(position);

			if (convertView == null) {
				// A recycled row is re-bound to the new item instead of being rebuilt, so its
				// checkbox follows the current item.
				convertView = new ClimatePopupListItem(getContext(), item); // reuse convertView if possible, create a new item otherwise.
			} else {
				((ClimatePopupListItem) convertView).setCheckable(item);
			}
		
			return convertView;
		}
	}

	/********************************************* CLIMATE POPUP IMPLEMENTATION ****************************************/

	/*
	 * (non-Javadoc)
	 * @see com.zalvinia.sarah.views.ClimatePopupView.Provider#showMoreButtonPopup()
	 */
	@Override
	public void showMoreButtonPopup() {
		
		final View popupView = getView().findViewById(R.id.navBarPopup);
		popupView.setVisibility(View.VISIBLE);

			
		popupView.findViewById(R.id.copySelectedDayToOption).setOnClickListener(new OnSingleClickListener(){

			@Override
			public void onSingleClick(View v) {
				hideMoreButtonPopup();
				// Show day options dialog
				showZonesDialog(false);
			}
		});
			
		popupView.findViewById(R.id.copyWeekToOption).setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				// Unlike the copy-day option, this opens the dialog before the popup is hidden.
				showZonesDialog(true);
				hideMoreButtonPopup();
			}
		});

		if (!showDetailsOnly()) {
				//-- large landscape ( layout allows to show climate zone fragment on left side ) 
			int[] loc = new int[2];
			DisplayMetrics dm = getResources().getDisplayMetrics();
			
			View moreButtonFrame = getView().findViewById(R.id.moreButtonFrame);
			int moreButtonFrameOffset = 0;
			if (moreButtonFrame != null) {
				//-- returns left top x,y
				moreButtonFrame.getLocationOnScreen(loc);
				// The popup's right edge lines up with the middle of the more button plus 34 dp.
				// For example, a 100 px wide frame gives 50 px plus 34 dp converted to px.
				moreButtonFrameOffset = moreButtonFrame.getMeasuredWidth()/2 + (int) Utils.dpToFloatPx(getContext(), 17*2);
			}
			//-- align popup to the button 
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) popupView.getLayoutParams();
			// If the frame is missing, loc stays {0, 0} and the popup sits at the top with only
			// the offset applied.
			layoutParams.topMargin = loc[1];
			// The right margin is measured from the screen's right edge. For example, with a 1280
			// px screen, x = 1000 and an offset of 100, the margin is 180.
			layoutParams.rightMargin = dm.widthPixels - loc[0] - moreButtonFrameOffset;
			popupView.setLayoutParams(layoutParams);
			
		}
		
		// Capture clicks
		enableClickCapturer();
	}

	/**
	 * Hide the screen where options(3dots) select menu is visible.
	 */
	private void hideMoreButtonPopup() {
		getView().findViewById(R.id.navBarPopup).setVisibility(View.GONE);
		disableClickCapturer();
	}

	/**
	 * Capture clicks outside the popups to hide them.
	 */
	private void enableClickCapturer() {
		View clickListener = getView().findViewById(R.id.click_listener);
		clickListener.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// One tap outside closes both the climate popup and the more menu, whichever is
				// open.
				hidePopup();
				hideMoreButtonPopup();
			}
		});
		clickListener.setVisibility(android.view.View.VISIBLE);
	}

	/**
	 * Hide the clicks capture view
	 */
	private void disableClickCapturer() {
		getView().findViewById(R.id.click_listener).setVisibility(View.GONE);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvinia.sarah.views.ClimatePopupView.Provider#showPopup(android.view.View, com.zalvinia.sarah.views.ClimatePopupView.Listener, int, android.app.Activity)
	 */
	@Override
	public void showPopup(View widget, ClimatePopupView.Listener listener, int duration, Activity climateDetailActivity) {
		View popup = getView().findViewById(R.id.climate_popup);
		((ClimatePopupView) popup).show(widget, listener, duration, getActivity());
		enableClickCapturer();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvinia.sarah.views.ClimatePopupView.Provider#hidePopup()
	 */
	@Override
	public void hidePopup() {
		View popup = getView().findViewById(R.id.climate_popup);
		((ClimatePopupView) popup).hide();
		disableClickCapturer();
	}

	/**
	 * Receiver of currently selected day of week from time profile list
	 * @param dayOfWeek
	 */
	@Override
	public void selectDayOfWeek(int dayOfWeek) {
		selectedDayOfWeek = dayOfWeek;
	}

	@Override
	public void refreshView() {
		if (zonesFragment != null) {
			zonesFragment.refreshView();
		}
	}
	
	private boolean showDetailsOnly() {
		// Portrait, or arriving from favorites, shows only the details pane; otherwise the zone
		// list is shown next to them.
		return UI.isPortrait(this.getContext()) || fromFavorites;
	}
}
