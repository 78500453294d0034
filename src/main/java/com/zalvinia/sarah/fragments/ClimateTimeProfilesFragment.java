/*
 * Shows a seven-page swipeable schedule of climate time profiles for one zone, with one
 * CalendarView per weekday and a row of weekday labels kept in step with the pager. Edits made in
 * a CalendarView come back through the TimeProfileChangeHandler methods, which send them to the
 * Sarah backend and keep the returned message as the single pending request. While that request is
 * pending a wait indicator is shown until a correlated status response arrives or a 15-second
 * timer reports a timeout. Backend update responses refresh the pages when the zone's time
 * profiles changed, and every response re-applies the zone's time-profile mode, which enables or
 * greys out the schedule.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.TimeProfile;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.CalendarView;
import com.zalvinia.sarah.views.ClimatePopupView;
import com.zalvinia.sarah.views.OnSingleClickListener;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class ClimateTimeProfilesFragment extends SarahFragment implements CalendarView.TimeProfileChangeHandler {

    /**
     * Bundle key for the zone id, written in newInstance and read back in onCreateView.
     */
    private final static String ARGUMENT_ZONE_ID = "zone_id";
    private final static String TAG = "ClimateTimeProfiles";

    private int zoneId;
    private LayoutInflater inflater;
    private ViewPager pager;
    private View view;
    private ClimatePopupView.Provider popupProvider;
    /**
     * Request sent for the most recent time-profile edit, or null when none is pending; cleared by
     * its correlated status response or by the timeout, and overwritten by each new edit.
     */
    private Message timeProfileChangeMessage;

    private class CalendarPagerAdapter extends PagerAdapter {

        /**
         * Indexed by page position; a slot holds a view only while the pager has that page
         * instantiated, so enable and refresh reach only live pages.
         */
        private CalendarView[] calendarViews;
        /**
         * Only its size is used, as the page count.
         */
        private List<String> data;

        public CalendarPagerAdapter(Context context, List<String> data) {
            this.data = data;
            calendarViews = new CalendarView[data.size()];
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching and then added by hand; the returned itemView is the key
            // object that isViewFromObject and destroyItem receive.
            View itemView = inflater.inflate(R.layout.calendar_view_switcher_item, container, false);
            container.addView(itemView);
            final CalendarView cv = itemView.findViewById(R.id.calendar_view);
            cv.init(position, zoneId, getActivity(), popupProvider, ClimateTimeProfilesFragment.this);
            // A new page takes the zone's current time-profile mode, so pages created after a mode
            // change match the others; the mode is false when the attribute or the zone is
            // missing.
            DeviceAttribute timeProfileAttribute = Utils.data().getDeviceAttribute("core.climate.profile.is_timeprofile");
            boolean timeProfileMode = false;
            Device zone = Utils.data().getDevice(zoneId);
            if (timeProfileAttribute != null && zone != null) {
                timeProfileMode = zone.getBoolValue(timeProfileAttribute.getId());
            }
            cv.enable(timeProfileMode);
            calendarViews[position] = cv;
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            calendarViews[position] = null;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // No pager state is kept; restoreState correspondingly ignores what it receives.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        public void enable(boolean enabled) {
            for (CalendarView cv : calendarViews) {
                if (null != cv) cv.enable(enabled);
            }
        }

        public void refresh() {
            for (CalendarView cv : calendarViews) {
                if (null != cv) cv.refresh();
            }
        }

    }

    /**
     * The zone id travels in the arguments bundle, while the popup provider is set directly on the
     * instance.
     */
    static public ClimateTimeProfilesFragment newInstance(int zoneId, ClimatePopupView.Provider popupProvider) {
        ClimateTimeProfilesFragment f = new ClimateTimeProfilesFragment();
        f.popupProvider = popupProvider;
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_ZONE_ID, zoneId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach so messageArrived is only called while the
        // fragment is attached.
        Sarah.getInstance().removeListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Sarah.getInstance().addListener(this);
    }

    @Override
    public void messageArrived(Message message) {
        // Only the status response correlated with the pending edit ends the wait; clearing the
        // field first also makes the timeout runnable do nothing when it fires.
        if (message.isStatusResponse() && message.isCorrelated(timeProfileChangeMessage)) {
            timeProfileChangeMessage = null;
            hideWait();
            // refresh all CalendarView s
            CalendarPagerAdapter adapter = (CalendarPagerAdapter) pager.getAdapter();
            adapter.refresh();
            // Lets the pager re-evaluate its pages after the calendars reloaded their data.
            adapter.notifyDataSetChanged();
            updateTimeProfileMode();
        } else if (message.isUpdateResponse()) {
            // The zone is read from the local data store and compared with the copy in the update;
            // the first device with a matching id decides, and a missing local zone never triggers
            // a refresh.
            Device zone = Utils.data().getDevice(zoneId);
            boolean refresh = false;
            Updates updates = (Updates) (message.getData());
            if (updates.getDevices() != null) {
                for (Device device : updates.getDevices()) {
                    if (device.getId() == zoneId) {
                        refresh = zone != null && ! zone.compareTimeProfiles(device);
                        break;
                    }
                }
            }
            if (refresh) {
                SarahLog.d(TAG, "Refreshing layout in " + this.getClass().getSimpleName());
                CalendarPagerAdapter adapter = (CalendarPagerAdapter) pager.getAdapter();
                adapter.refresh();
                adapter.notifyDataSetChanged();
            }
            // Runs for every update response, even when the calendars were not refreshed, because
            // the mode attribute may change on its own.
            updateTimeProfileMode();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        view = layoutInflater.inflate(R.layout.climate_time_profiles_fragment, container, false);
        zoneId = getArguments().getInt(ARGUMENT_ZONE_ID);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pager = view.findViewById(R.id.pager);
        List<String> items = new ArrayList<>();
        // Seven pages, one per weekday; the strings only set the count.
        for (int i = 0; i < 7; i++) {
            items.add("day |+ " + i);
        }
        pager.setAdapter(new CalendarPagerAdapter(getContext(), items));
        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the weekday row and the popup provider in step with swipes.
                selectDayOfWeek(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }        });
        setupDaysOfWeek(view);
        updateTimeProfileMode();
        return view;
    }

    private void setupDaysOfWeek(View view) {
        LinearLayout root = view.findViewById(R.id.day_of_week_indicator);
        // getShortWeekdays is indexed by the Calendar weekday constants, so each
        // Constants.WEEK_DAYS entry is used as an index into it.
        String[] weekDays = DateFormatSymbols.getInstance(Utils.getCurrentLocale()).getShortWeekdays();
        if (root != null) {
            for (int i = 0; i < Constants.WEEK_DAYS.length; i++) {
                // Each child of the indicator row is expected to be a FrameLayout whose first
                // child is the day label.
                TextView v = (TextView) ((FrameLayout) root.getChildAt(i)).getChildAt(0);
                // The first label starts selected to match page 0, the pager's initial page.
                v.setSelected(i == 0);
                final int position = i;
                v.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        pager.setCurrentItem(position);
                    }
                });
                // drop the abbreviation dot from the short day name
                v.setText(weekDays[Constants.WEEK_DAYS[i]].replace(".", ""));
                v.invalidate();
            }
            View moreButtonFrame = root.findViewById(R.id.moreButtonFrame);
            View moreButton = root.findViewById(R.id.moreButton);
            // The more button is shown only outside portrait orientation.
            if (UI.isPortrait(getContext())) {
                moreButtonFrame.setVisibility(View.GONE);
            } else {
                moreButtonFrame.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (popupProvider != null) {
                            popupProvider.showMoreButtonPopup();
                        }
                    }
                });
            }
        }
        if (popupProvider != null) {
            // Reported even when the indicator row is absent, so the provider starts on day 0 like
            // the pager.
            popupProvider.selectDayOfWeek(0);
        }
    }

    private void selectDayOfWeek(int position) {
        // Selection is exclusive: the label at the page position is selected and all other
        // children are deselected.
        LinearLayout root = getView().findViewById(R.id.day_of_week_indicator);
        if (root != null) {
            for (int i = 0; i < root.getChildCount(); i++) {
                View v = ((FrameLayout) root.getChildAt(i)).getChildAt(0);
                v.setSelected(i == position);
                v.invalidate();
            }
        }
        if (popupProvider != null) {
            popupProvider.selectDayOfWeek(position);
        }
    }

    @Override
    public void setTimeProfile(int deviceId, TimeProfile timeProfile) {
        // The backend returns the request message; a null return skips both the wait indicator and
        // the timeout in setupTimeout.
        timeProfileChangeMessage = Sarah.getInstance().setTimeProfile(deviceId, timeProfile);
        setupTimeout();
    }

    @Override
    public void setTimeProfiles(int deviceId, List<TimeProfile> timeProfiles) {
        timeProfileChangeMessage = Sarah.getInstance().setTimeProfiles(deviceId, timeProfiles);
        setupTimeout();
    }

    @Override
    public void deleteTimeProfile(int deviceId, int timeProfileId) {
        timeProfileChangeMessage = Sarah.getInstance().deleteTimeProfile(deviceId, timeProfileId);
        setupTimeout();
    }

    private void setupTimeout() {
        if (timeProfileChangeMessage != null) {
            showWait();
            // The timer captures this request's correlation id, so it only reports a timeout if
            // this same request is still pending: if the response already cleared the field, or a
            // later edit replaced it with another id, the runnable does nothing.
            final String correlationId = timeProfileChangeMessage.getCorrelationId();
            // The no-argument Handler posts to the Looper of the thread that created it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (timeProfileChangeMessage != null && timeProfileChangeMessage.getCorrelationId().equals(correlationId)) {
                        hideWait();
                        timeProfileChangeMessage = null;
                        showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                    }
                }
            }, 15000);
        }
    }

    @Override
    public void showWait() {
        getSarahActivity().showWait();
    }

    @Override
    public void hideWait() {
        getSarahActivity().hideWait();
    }

    /**
     * Does nothing before onCreateView has inflated the layout.
     */
    private void updateTimeProfileMode() {
        if (view != null) {
            DeviceAttribute timeProfileAttribute = Utils.data().getDeviceAttribute("core.climate.profile.is_timeprofile");
            boolean timeProfileMode = false;
            Device zone = Utils.data().getDevice(zoneId);
            if (timeProfileAttribute != null && zone != null) {
                timeProfileMode = zone.getBoolValue(timeProfileAttribute.getId());
            }
            // The inactive notice and its overlay are shown only when the zone is not in
            // time-profile mode.
            view.findViewById(R.id.timeProfileInactive).setVisibility(timeProfileMode ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.timeProfileInactiveOverlay).setVisibility(timeProfileMode ? View.GONE : View.VISIBLE);
            if (null != pager) {
                CalendarPagerAdapter cpa = (CalendarPagerAdapter)pager.getAdapter();
                // Greys out or re-enables every live calendar page to match the mode.
                cpa.enable(timeProfileMode);
            }
            LinearLayout root = view.findViewById(R.id.day_of_week_indicator);
            if (root != null) {
                for (int i = 0; i < root.getChildCount(); i++) {
                    View v = ((FrameLayout) root.getChildAt(i)).getChildAt(0);
                    // selected or disabled days follow the time profile mode,
                    // all other days stay enabled and unselected
                    if (v.isSelected() || ! v.isEnabled()) {
                        // A disabled label records the day that was selected when the mode went
                        // off. For example, with day 2 selected and the mode off, day 2 becomes
                        // unselected and disabled; on a later call with the mode on, day 2 is
                        // found disabled and becomes selected and enabled again.
                        if (timeProfileMode) {
                            v.setSelected(true);
                            v.setEnabled(true);
                        } else {
                            v.setSelected(false);
                            v.setEnabled(false);
                        }
                    } else {
                        v.setEnabled(true);
                        v.setSelected(false);
                    }
                    v.invalidate();
                }
            }
        }
    }

}
