/*
 * Shows one day of a climate zone's time profiles as a vertical 24-hour timeline: hour label rows
 * stacked top to bottom, with one block view per profile laid over the rows from the centre of its
 * start hour to the centre of the next profile's start hour. refresh copies the zone's profiles
 * for dayOfWeek into calendarSections, and addSections inflates one block per entry into the
 * parallel sections list. updateSections positions the blocks and wires their buttons once the
 * hour rows have a layout. Drags, inserts, mode changes, renames and deletes change the local
 * section or its TimeProfile and are reported through TimeProfileChangeHandler. init must run
 * first because it stores the zone and day and creates the hour rows that every position lookup
 * uses.
 */
package com.zalvinia.sarah.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.TimeProfile;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CalendarView extends RelativeLayout
{
	private final static String TAG = "CalendarView";
	/**
	 * Unicode degree sign appended to every temperature string.
	 */
	private final static char DEGREE = (char) 0x00B0;

	/**
	 * Used as minutes, not pixels: 120 caps the length of a newly inserted section and is the
	 * minimum length at which plus buttons show, while its half, 60, is the length a neighbouring
	 * section must exceed for a drag step.
	 */
	private static final int DEFAULT_SECTION_HEIGHT = 120;
	private static final int MIN_SECTION_HEIGHT = DEFAULT_SECTION_HEIGHT / 2;

	// static constants for relative layout -----------------------------------
	private static final int BLUE_TOP_MARGIN = -12;
	/**
	 * Block margins in dp, converted to pixels in updateSections.
	 */
	private static final int BLUE_LEFT_MARGIN = 70;
	private static final int BLUE_RIGHT_MARGIN = 25;

	// relative layout ids of hour subviews -----------------------------------
	private static final int ID_OFFSET = 1243523;

	// drag radius in pixel ---------------------------------------------------
	private final static int DRAG_RADIUS_DP = 15;
	/**
	 * Static, so every instance shares the value written by the most recent init; it is the
	 * half-width of the square hit area around a drag handle.
	 */
	private static int dragRadiusPx;

	// private members --------------------------------------------------------
	private Activity activity;
	private ClimatePopupView.Provider popupProvider;
	/**
	 * Chooses the blue or grey block layout when blocks are inflated.
	 */
	private boolean enabled;
	private int zoneId;
	private int dayOfWeek;

	/**
	 * Sections in start order; each one's length and end row are taken from the entry after it,
	 * and entry i pairs with block view sections.get(i).
	 */
	private ArrayList<CalendarSection> calendarSections = new ArrayList<CalendarSection>();
	/**
	 * Ids of the hour rows; element h is the row for h:00, with h from 0 to 24.
	 */
	private Vector<Integer> hoursIds = new Vector<Integer>();

	/**
	 * Block views rebuilt by addSections, kept in the same order as calendarSections.
	 */
	List<View> sections = new ArrayList<View>();
	
	private TimeProfileChangeHandler timeProfileChangeHandler;

	// Constructors -----------------------------------------------------------

	public CalendarView(Context context) {
		super(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// set initial data -------------------------------------------------------

	public void init(int dayOfWeek,
					 int zoneId,
					 Activity activity,
					 ClimatePopupView.Provider popupProvider,
					 TimeProfileChangeHandler timeProfileChangeHandler) {

		this.dayOfWeek = dayOfWeek;
		this.zoneId = zoneId;
		this.activity = activity;
		this.popupProvider = popupProvider;
		this.timeProfileChangeHandler = timeProfileChangeHandler;

		this.enabled = true;

		dragRadiusPx = (int)convertDpToPixel(DRAG_RADIUS_DP);

		// add hours labels -----------------------------------------------------------------------

		for (int i = 0; i < 25; i++) {

			// 25 rows cover 00:00 through 24:00; the 24:00 row supplies the bottom edge of the
			// last section.
			View v = loadView(R.layout.calendar_hour_item);
			TextView tv = ((TextView) v.findViewById(R.id.label));

			Integer id = ID_OFFSET + i;
			v.setId(id);

			tv.setText(String.format("%02d", i) + ":00");
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Each row is placed below the previous one and the first sits at the top, so rows
			// keep hour order.
			if(hoursIds.size() > 0)
			{
				lp.addRule(RelativeLayout.BELOW, hoursIds.lastElement());
			}
			v.setLayoutParams(lp);
			this.addView(v);

			hoursIds.add(id);
		}

		// refresh only inflates blocks; they are positioned once onLayout reports a change.
		refresh();
	}

	private String getTemperatureForMode(int mode) {
		// Fallback shown when the zone, the mode's attribute or a known mode is missing.
		String temperature = "_" + DEGREE;

		Device zone = Utils.data().getDevice(zoneId);
		if (zone != null) {
			// %.1f follows the default locale, so a comma locale yields 21,5° which the replace
			// below turns into 21.5°.
			String format = "%.1f%s";

			// Attributes are looked up by key; the zone then supplies the value stored under the
			// attribute's id.
			DeviceAttribute targetComfortAttribute = Utils.data().getDeviceAttribute("core.climate.profile.comfort.temperature");
			DeviceAttribute targetEcoAttribute = Utils.data().getDeviceAttribute("core.climate.profile.eco.temperature");
			DeviceAttribute targetCoolAttribute = Utils.data().getDeviceAttribute("core.climate.profile.cool.temperature");
			DeviceAttribute targetNightAttribute = Utils.data().getDeviceAttribute("core.climate.profile.night.temperature");
			DeviceAttribute targetHolidayAttribute = Utils.data().getDeviceAttribute("core.climate.profile.holiday.temperature");

			// modes: 0 comfort, 10 eco, 100 cool, 200 night, 300 holiday
			if (mode == Constants.CLIMATE_PROFILE_COMFORT && targetComfortAttribute != null) {
				temperature = String.format(format,
						zone.getFloatValue(targetComfortAttribute.getId()),
						DEGREE);
			} else if (mode == Constants.CLIMATE_PROFILE_ECO && targetEcoAttribute != null) {
				temperature = String.format(format,
						zone.getFloatValue(targetEcoAttribute.getId()),
						DEGREE);
			} else if (mode == Constants.CLIMATE_PROFILE_COOL && targetCoolAttribute != null) {
				temperature = String.format(format,
						zone.getFloatValue(targetCoolAttribute.getId()),
						DEGREE);
			} else if (mode == Constants.CLIMATE_PROFILE_NIGHT && targetNightAttribute != null) {
				temperature = String.format(format,
						zone.getFloatValue(targetNightAttribute.getId()),
						DEGREE);
			} else if (mode == Constants.CLIMATE_PROFILE_HOLIDAY && targetHolidayAttribute != null) {
				temperature = String.format(format,
						zone.getFloatValue(targetHolidayAttribute.getId()),
						DEGREE);
			}

			// Localizing artifacts when pasting numbers as strings
			temperature = temperature.replace(",",".");
		}

		return temperature;
	}

	// ----------------------------------------------------------------------------------------
	// Move

	public int checkTouchEvent(MotionEvent ev, int scrollY) {

		// Only a touch down can pick a handle; any other action yields -1, meaning no drag.
		final int action = ev.getAction();
		switch ((action & MotionEvent.ACTION_MASK)) {
			case MotionEvent.ACTION_DOWN: {
				// scrollY arrives negated, so subtracting it adds the scroll offset and compares
				// content coordinates with the hour rows.
				return this.findTouchedDragSectionIndex((int) ev.getX(), (int) ev.getY()
						- scrollY);
			}
		}
		return -1;
	}

	public void move(int y, int scrollY, int index, boolean setTimeProfile) {

		// Integer division drops the minutes: a start of 450 (7:30) uses hour 7 and its row as the
		// reference.
		CalendarSection cs = calendarSections.get(index);
		int hour = cs.startMinute / 60;

		int originalPosition = this.getCenterPositionofView(hoursIds.get(hour));
		int touchPosition = y - scrollY;

		// The start moves at most one hour per call, and only when the touch is closer to the
		// neighbouring row's centre than to the current one; it then snaps to a whole hour, so
		// dragging 7:30 up yields 360 (6:00).
		if (touchPosition < originalPosition) {
			int previousHourPosition = this.getCenterPositionofView(hoursIds.get(hour - 1));
			if (Math.abs(touchPosition - previousHourPosition) < Math.abs(touchPosition - originalPosition)) 
			{
				// Moving up shortens the previous section, which must still be longer than 60
				// minutes.
				if(this.getSectionHeightInMinutes(index - 1) > MIN_SECTION_HEIGHT)
				{
					cs.startMinute = (hour - 1) * 60;
					cs.timeProfile.setTimeFromInMinutes(cs.startMinute);
					// Blocks are reinflated after every step so their positions and buttons follow
					// the new start.
					this.rebuildSections();
				}
			}
		} else {
			int nextHourPosition = this.getCenterPositionofView(hoursIds.get(hour + 1));
			if (Math.abs(touchPosition - nextHourPosition) < Math.abs(touchPosition - originalPosition)) 
			{
				// Moving down shortens this section, under the same 60-minute rule.
				if(this.getSectionHeightInMinutes(index) > MIN_SECTION_HEIGHT)
				{
					cs.startMinute = (hour + 1) * 60;
					cs.timeProfile.setTimeFromInMinutes(cs.startMinute);
					this.rebuildSections();
				}
			}
		}

		// Move events pass false, so only the release reports the profile, once, with its final
		// start even if no step happened.
		if(setTimeProfile && this.timeProfileChangeHandler != null) 
		{
			this.timeProfileChangeHandler.setTimeProfile(zoneId, cs.timeProfile);
		}
	}

	private int findTouchedDragSectionIndex(int x, int y) {

		for (int i = 0; i < calendarSections.size(); i++) {

			CalendarSection cs = calendarSections.get(i);
			// The handle sits at the centre of the start hour row vertically and at the centre of
			// the first block horizontally, since every block shares the same margins.
			int hour = cs.startMinute / 60;

			boolean dragEnabled = cs.dragEnabled;

			if (dragEnabled)
			{
				int hourCenterPosition = this.getCenterPositionofView(hoursIds.get(hour));
				int dragHeight = Math.abs(y - hourCenterPosition);

				// Both distances must be below the radius, so the hit area is a square of side 2 *
				// dragRadiusPx; the first enabled section hit wins.
				if (dragHeight < dragRadiusPx)
				{
					int halfWidth = sections.get(0).getWidth()/2;
					int sectionCenterX = sections.get(0).getLeft() + halfWidth;
					int dragWidth = Math.abs(x - sectionCenterX);
					if(dragWidth < dragRadiusPx)
					{
						return i;
					}
				}
			}
		}

		return -1;
	}

	// ----------------------------------------------------------------------------------------
	// Drawing

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		// Hour row tops and heights are only valid after layout, so blocks are positioned here
		// rather than when inflated.
		if (changed) {
			this.updateSections();
		}
	}

	/**
	 * Scales by display density, e.g. 15 dp is 45 px at 480 dpi.
	 */
	public float convertDpToPixel(float dp){
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / 160 is computed in floating point, so 240 dpi gives 1.5.
		float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}

	private void updateSections() {

		//update start and end positions of sections to create overlaps
		for (int i = 0; i < calendarSections.size(); i++) 
		{
			final CalendarSection calendarSection = calendarSections.get(i);

			boolean isLastOne = i == calendarSections.size() - 1;
			// Besides disabling drag on the first section, this short-circuits the drag rule below
			// before index i - 1 could reach -1.
			final boolean isFirstOne = i == 0;

			int startHour = calendarSections.get(i).startMinute / 60;
			// The last section always ends at the 24:00 row.
			final int endHour = !isLastOne ? calendarSections.get(i + 1).startMinute / 60 : 24;

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// Rows are matched by whole hours, so a section from 7:30 to 9:00 spans the 7 and 9
			// row centres.
			int top = this.getCenterPositionofView(hoursIds.get(startHour));
			int bottom = this.getCenterPositionofView(hoursIds.get(endHour));

			// The negative top margin extends the block past both row centres: with rows centred
			// at 300 and 540 at density 1, height is 240 + 24 = 264 and topMargin 288.
			lp.height = bottom - top - ((int)convertDpToPixel(BLUE_TOP_MARGIN)) * 2;
			lp.topMargin = ((int)convertDpToPixel(BLUE_TOP_MARGIN)) + top;

			lp.leftMargin = (int) convertDpToPixel(BLUE_LEFT_MARGIN);
			lp.rightMargin = (int) convertDpToPixel(BLUE_RIGHT_MARGIN);

			View blue = sections.get(i);
			blue.setLayoutParams(lp);

			// drag is disabled for the first item and when neither adjacent section is longer than 60 minutes
			calendarSection.dragEnabled = !isFirstOne &&
										  (this.getSectionHeightInMinutes(i - 1) > MIN_SECTION_HEIGHT ||
											this.getSectionHeightInMinutes(i) > MIN_SECTION_HEIGHT);
			blue.findViewById(R.id.drag).setVisibility(calendarSection.dragEnabled ? View.VISIBLE : View.INVISIBLE);

			// Copied into a final local so each listener keeps its own index; blocks are rebuilt
			// whenever the list changes, so the captured index stays current.
			final int sectionIndex = i;

			// plus is disabled for sections with the height < 120 minutes
			if (isLastOne) 
			{
				// Only the last block can show a bottom plus, and only when it runs for at least
				// 120 minutes.
				if(this.getSectionHeightInMinutes(sectionIndex) < DEFAULT_SECTION_HEIGHT)
				{
					blue.findViewById(R.id.plus_bottom).setVisibility(View.INVISIBLE);
				}else
				{
					blue.findViewById(R.id.plus_bottom).setVisibility(View.VISIBLE);
					blue.findViewById(R.id.plus_bottom).setOnClickListener(new OnSingleClickListener() 
					{
						@Override
						public void onSingleClick(View view) 
						{
							addNewSectionAtTheEnd();
						}
					});
				}
			}else
			{
				blue.findViewById(R.id.plus_bottom).setVisibility(View.INVISIBLE);
			}

			if(this.getSectionHeightInMinutes(sectionIndex) < DEFAULT_SECTION_HEIGHT)
			{
				blue.findViewById(R.id.plus).setVisibility(View.INVISIBLE);
			}else
			{
				blue.findViewById(R.id.plus).setVisibility(View.VISIBLE);
				blue.findViewById(R.id.plus).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View view)
					{
						addNewSectionBefore(sectionIndex);
					}
				});
			}
			// The options button is wired on every block regardless of length.
			blue.findViewById(R.id.icon_three_dots).setOnClickListener(new OnSingleClickListener() {

				@Override
				public void onSingleClick(View v)
				{
					openOptionsMenuFor(v, sectionIndex);
				}
			});

		}
	}

	/**
	 * Length is the gap to the next start; the last section runs to 1440, so a last start of 1320
	 * gives 120.
	 */
	private int getSectionHeightInMinutes(int sectionIndex) 
	{
		if(sectionIndex < this.calendarSections.size() - 1)
		{
			return this.calendarSections.get(sectionIndex + 1).startMinute - this.calendarSections.get(sectionIndex).startMinute;
		}
		return 24 * 60 - this.calendarSections.get(sectionIndex).startMinute;
	}

	private void openOptionsMenuFor(View v, final int sectionIndex) {
		

		SarahLog.d("CalendarView", "openOptionsMenuFor " + sectionIndex);

		// Without a provider the options button does nothing.
		if(popupProvider != null) 
		{
			ClimatePopupView.Listener listener = new ClimatePopupView.Listener()
			{
				@Override
				public void rename() 
				{
					// Each action closes the popup before acting.
					popupProvider.hidePopup();

					View blue = sections.get(sectionIndex);
					EditText et = ((EditText) blue.findViewById(R.id.label));
					// The label is emptied and focused with the keyboard shown; the new title is
					// saved later by the editor action set in refreshView.
					et.getEditableText().clear();

					//start edit
					et.requestFocus();
                    InputMethodManager mgr = (InputMethodManager) CalendarView.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(et, 0);
				}

				@Override
				public void delete() 
				{
					popupProvider.hidePopup();
					deleteSection(sectionIndex);
				}

				@Override
				public void setMode(int mode) 
				{
					popupProvider.hidePopup();
					setSectionMode(sectionIndex, mode);
				}				
			};

			// The popup receives the section's current mode.
			popupProvider.showPopup(v, listener, this.calendarSections.get(sectionIndex).mode, activity);
		}
	}

	private void setSectionMode(int index, int mode) 
	{
		// comfort becomes eco when the zone is in eco mode
		if(mode == Constants.CLIMATE_PROFILE_COMFORT)
		{
			DeviceAttribute ecoAttribute = Utils.data().getDeviceAttribute("core.climate.is_eco");
			// The switch to eco happens only when the is_eco attribute and the zone both exist and
			// the zone reports true.
			if(ecoAttribute != null)
			{
				Device zone = Utils.data().getDevice(this.zoneId);
				if(zone != null)
				{
					if(zone.getBoolValue(ecoAttribute.getId()))
					{
						mode = Constants.CLIMATE_PROFILE_ECO;
					}
				}
			}
		}

		CalendarSection section = calendarSections.get(index);
		section.mode = mode;
		section.temperature = getTemperatureForMode(mode);
		// Local state and label change even without a TimeProfile; only a present profile is
		// updated and reported.
		if(section.timeProfile != null)
		{
			section.timeProfile.setTemperatureProfile(mode);
			if(this.timeProfileChangeHandler != null) 
			{
				this.timeProfileChangeHandler.setTimeProfile(zoneId, section.timeProfile);
			}
		}

		// Updates the existing block in place rather than rebuilding all blocks.
		this.refreshView(sections.get(index), this.calendarSections.get(index));
	}

	private void deleteSection(final int sectionIndex) {

		CalendarSection cs = calendarSections.get(sectionIndex);
 		// Only the handler is told; this method leaves calendarSections and the blocks unchanged.
 		if(this.timeProfileChangeHandler != null)
		{
			this.timeProfileChangeHandler.deleteTimeProfile(this.zoneId, cs.timeProfile.getId());
		}
	}

	private void addNewSectionBefore(int sectionIndex) {

		SarahLog.d("CalendarView", "addNewSectionBefore " + sectionIndex);

		CalendarSection next = calendarSections.get(sectionIndex);

		// Half the section, capped at 120: an 8:00 to 14:00 section (360) gives 120, so the new
		// section takes 8:00 and the old one moves to 10:00; a 120-minute section splits 60 and
		// 60.
		int height = getSectionHeightInMinutes(sectionIndex) / 2;
		if (height > DEFAULT_SECTION_HEIGHT) {
			height = DEFAULT_SECTION_HEIGHT;
		}

		//create blue new before
		TimeProfile timeProfile = new TimeProfile();
		timeProfile.setTitle(this.getResources().getString(R.string.CLIMATE_NEW_TITLE));
		timeProfile.setDayOfWeek(this.dayOfWeek);
		timeProfile.setTimeFromInMinutes(next.startMinute);
		timeProfile.setTemperatureProfile(next.timeProfile.getTemperatureProfile());
		// Inserting at sectionIndex shifts the existing section to sectionIndex + 1; next still
		// refers to it.
		calendarSections.add(sectionIndex, new CalendarSection(timeProfile));

		next.startMinute += height; //add half of it

		List<TimeProfile> timeProfiles = new ArrayList<TimeProfile>();
		timeProfiles.add(timeProfile);

		TimeProfile nextTimeProfile = next.timeProfile;
		nextTimeProfile.setTimeFromInMinutes(next.startMinute);
		timeProfiles.add(nextTimeProfile);

		if(this.timeProfileChangeHandler != null) {
			// Both changed profiles are reported together in one call.
			this.timeProfileChangeHandler.setTimeProfiles(this.zoneId, timeProfiles);
		}

		this.rebuildSections();
	}

	private void addNewSectionAtTheEnd() {

		SarahLog.d("CalendarView", "addNewSectionAtTheEnd ");

		// Half the last section, capped at 120, measured back from the day's end: a last start of
		// 20:00 (240) puts the new section at 22:00, and a start of 22:00 (120) puts it at 23:00.
		int height = getSectionHeightInMinutes(calendarSections.size() - 1) / 2;
		if (height > DEFAULT_SECTION_HEIGHT) {
			height = DEFAULT_SECTION_HEIGHT;
		}

		CalendarSection before = calendarSections.get(calendarSections.size() - 1);

		//create blue new after
		TimeProfile timeProfile = new TimeProfile();
		timeProfile.setTitle(this.getResources().getString(R.string.CLIMATE_NEW_TITLE));
		timeProfile.setDayOfWeek(this.dayOfWeek);
		timeProfile.setTimeFromInMinutes(24 * 60 - height);
		// The new section takes the mode of the section before it; only the new profile is
		// reported, since the previous one's end follows from the new start.
		timeProfile.setTemperatureProfile(before.timeProfile.getTemperatureProfile());
		calendarSections.add(new CalendarSection(timeProfile));

		if(this.timeProfileChangeHandler != null) {
			this.timeProfileChangeHandler.setTimeProfile(this.zoneId, timeProfile);
		}

		this.rebuildSections();
	}
	
	public void rebuildSections()
	{
		// Positions come straight from the hour rows' current layout, so blocks are placed without
		// waiting for onLayout to report a change.
		this.addSections();
		this.updateSections();
	}
	
	private void addSections()
	{		
		// All old blocks are removed and fresh ones inflated, so sections mirrors calendarSections
		// one to one; positions are not set here.
		for(View v : sections)
		{
			this.removeView(v);
		}
		sections.clear();
		
		//add sections
		for (int i = 0; i < calendarSections.size(); i++) 
		{
			this.addSection(calendarSections.get(i), (i < this.calendarSections.size() - 1) ? this.calendarSections.get(i + 1) : null, 10, 10);
		}
	}

	private void addSection(final CalendarSection start, CalendarSection end, int leftMargin, int rightMargin) 
	{
		SarahLog.d("CalendarView", "addSection " + start.startMinute);

		// Added after the hour rows, so blocks draw on top of them.
		View blue = this.loadView(this.enabled ? R.layout.calendar_blue_item : R.layout.calendar_grey_item);
		this.refreshView(blue, start);

		this.addView(blue);
		sections.add(blue);
	}
	
	private void refreshView(final View blue, final CalendarSection start)
	{
		
		EditText et = ((EditText) blue.findViewById(R.id.label));
		et.setText(start.name);
		// The watcher keeps start.name in step with every keystroke locally; nothing is saved
		// until Enter or Done.
		et.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) 
			{
			}
						
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) 
			{
			}
						
			@Override
			public void afterTextChanged(Editable s) 
			{
				start.name = s.toString();
			}
		});
		et.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Enter from a hardware key or the Done action saves the title to the TimeProfile
				// and reports it; without a profile nothing is saved.
				if ((event != null && (android.view.KeyEvent.KEYCODE_ENTER == event.getKeyCode())) || (actionId == EditorInfo.IME_ACTION_DONE))
				{
					String title = v.getText().toString();
					TimeProfile timeProfile = start.timeProfile;

					if(timeProfile != null)
					{
						timeProfile.setTitle(title);

						if(timeProfileChangeHandler != null) {
							timeProfileChangeHandler.setTimeProfile(zoneId, timeProfile);
						}
					}
				}
				// Returning false leaves the default editor action handling in place.
				return false; 
			}
		});

		((TextView) blue.findViewById(R.id.temperature)).setText(start.temperature);

		// Placeholder shown for a mode outside the five known ones.
		String mode = "...";
		switch(start.mode)
		{
			case Constants.CLIMATE_PROFILE_COMFORT: mode = this.getResources().getString(R.string.CLIMATE_HEATING_COMFORT); break;
			case Constants.CLIMATE_PROFILE_ECO: mode = this.getResources().getString(R.string.CLIMATE_HEATING_ECO); break;
			case Constants.CLIMATE_PROFILE_COOL: mode = this.getResources().getString(R.string.CLIMATE_HEATING_COOL); break;
			case Constants.CLIMATE_PROFILE_NIGHT: mode = this.getResources().getString(R.string.CLIMATE_HEATING_NIGHT); break;
			case Constants.CLIMATE_PROFILE_HOLIDAY: mode = this.getResources().getString(R.string.CLIMATE_HEATING_VACATION); break;
		}
		((TextView) blue.findViewById(R.id.mode)).setText(mode);
		
		blue.invalidate();

	}

	// helper function to access a number of defined objects

	private int getCenterPositionofView(int id) {
		// The id must belong to a view inside this layout; hour rows are direct children, so the
		// centre is in this view's coordinates, e.g. top 240 and height 60 give 270.
		final View v = findViewById(id);

		// determine center
		int top = v.getTop();
		int height = v.getHeight();
		return height / 2 + top;
	}

	// helper function to load a new view by id

	private View loadView(int layoutID) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's root params are dropped; callers set params
		// themselves.
		return inflater.inflate(layoutID, null, true);
	}

	// change status

	public void enable(boolean enabled) {
		// Rebuilding reinflates every block with the blue or grey layout matching the new state.
		this.enabled = enabled;
		this.rebuildSections();
	}

	public void refresh() {

		// A missing zone or profile list leaves the day empty; matching profiles keep the order
		// the zone returns them in.
		calendarSections.clear();

		// add sections from the zone's time profiles for this day
		Device zone = Utils.data().getDevice(zoneId);
		if (zone != null) 
		{
			List<TimeProfile> timeProfiles = zone.getTimeProfiles();
			if (timeProfiles != null) 
			{
				for (TimeProfile timeProfile : timeProfiles) 
				{
					if (timeProfile.getDayOfWeek() == this.dayOfWeek) 
					{
						this.calendarSections.add(new CalendarSection(timeProfile));
					}
				}
			}
		}

		addSections();
	}
	
	// CalendarSection
	// --------------------------------------------------------------------------------------------

	public class CalendarSection 
	{
		/**
		 * Temperature text resolved once when the section is built, changed afterwards only by
		 * setSectionMode.
		 */
		String temperature;
		String name;
		TimeProfile timeProfile;
		int startMinute;
		int mode;
		/**
		 * Set by updateSections and read by the touch hit test.
		 */
		boolean dragEnabled;

		/**
		 * Copies title, mode and start from the profile; it calls the enclosing view's
		 * getTemperatureForMode, which is why this is an inner class.
		 */
		public CalendarSection(TimeProfile timeProfile) 
		{
			String title = timeProfile.getTitle();
			int mode = timeProfile.getTemperatureProfile();
			String temperature = getTemperatureForMode(mode);

			int startMinute = 0;
			// timeFrom is read as hours and minutes split by a colon: 06:30 or 06:30:00 gives 390,
			// a null value or one without a colon gives 0, and a non-numeric part throws
			// NumberFormatException.
			String timeFrom = timeProfile.getTimeFrom();
			if(timeFrom != null) 
			{
				String[] hm = timeFrom.split(":");
				if(hm.length >= 2) 
				{
					startMinute = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
				}
			}
	
			this.timeProfile = timeProfile;
			this.name = title;
			this.temperature = temperature;
			this.startMinute = startMinute;
			this.mode = mode;
		}
	}
	
	/**
	 * Receives every edit the view makes; setTimeProfiles is used when one insert changes two
	 * profiles at once.
	 */
	public interface TimeProfileChangeHandler
	{
		public abstract void deleteTimeProfile(int zoneId, int timeProfileId);
		public abstract void setTimeProfile(int zoneId, TimeProfile timeProfile);
		public abstract void setTimeProfiles(int zoneId, List<TimeProfile> timeProfiles);
	}
}
