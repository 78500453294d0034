/*
 * Shows the climate heating settings: a header with summer and winter toggles above a
 * sticky-header list of four settings rows. Each user change builds a new ServiceStatus with a
 * single field set and sends it through the Sarah singleton for the "climate" service. The screen
 * keeps no copy of the settings; rows and toggles are re-read from the climate service status each
 * time they are built. The fragment listens to Sarah from attach to detach, and on each update
 * response it rebuilds the items and refreshes the adapter so the rows show the backend's current
 * values.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.dialogs.DateTimePickerDialogFragment;
import com.zalvinia.sarah.dialogs.SelectPreheatDialogFragment;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahFiveRadioTick;
import com.zalvinia.sarah.views.SarahRadioTick;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SarahTickButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ClimateHeatingFragment extends SarahFragment implements Sarah.SarahListener {

    /**
     * Each row gets its own header id, so the sticky list shows four sections with one row each;
     * getHeaderView switches on these values to pick the section title.
     */
    private static final int HEADER_ID_OPERATION_MODE = 1;
    private static final int HEADER_ID_COOL_IN_SUMMER = 2;
    private static final int HEADER_ID_MODE_IN_ABSENCE = 3;
    private static final int HEADER_ID_HOLIDAYS = 4;

    /**
     * Returned by getItemId, and getView switches on them to choose each row's layout and
     * controls; they match the header ids in value but are used separately.
     */
    private static final int ITEM_ID_OPERATION_MODE = 1;
    private static final int ITEM_ID_COOL_IN_SUMMER = 2;
    private static final int ITEM_ID_MODE_IN_ABSENCE = 3;
    private static final int ITEM_ID_HOLIDAYS = 4;


    private StickyListHeadersListView stickyList;

    /**
     * Typed as the sticky-list interface; messageArrived casts it to BaseAdapter to notify, which
     * works because it is always a DetailsAdapter.
     */
    private StickyListHeadersAdapter adapter;

    public static ClimateHeatingFragment newInstance() {
        ClimateHeatingFragment fragment = new ClimateHeatingFragment();
        return fragment;
    }

    /**
     * Built by updateData in a fixed order and read by position in the adapter; created in
     * onCreateView before the adapter is attached, because getCount reads it.
     */
    private List<ClimateHeatingListItem> items;

    /**
     * Their selected state is set right away by the click handlers and later set again from the
     * service status in updateData.
     */
    View summerMode;
    View winterMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is returned as the fragment's view; every other view is looked up
        // inside it.
        View headerView = inflater.inflate(R.layout.climate_heating_fragment, container, false);
        setupDemoModeIndicator(headerView);

        ImageButton btnBack = headerView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(ClimateHeatingFragment.this, true);
            }
        });

        summerMode = headerView.findViewById(R.id.summerMode);
        winterMode = headerView.findViewById(R.id.winterMode);


        summerMode.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The toggles change at once, before the backend answers; the next update response
                // sets them again from the reported mode.
                winterMode.setSelected(false);
                summerMode.setSelected(true);
                // If there is no climate service, only the local selection changes and nothing is
                // sent.
                Service service = Utils.data().getService("climate");
                if (service != null) {
                    // Only the climate mode is set on this status object, so the request carries
                    // just this one setting.
                    ServiceStatus updateServiceStatus = new ServiceStatus();
                    updateServiceStatus.setClimateMode(Constants.CLIMATE_MODE_COOLING);
                    Sarah.getInstance().setServiceStatus(service.getId(), updateServiceStatus);
                }
            }
        });
        winterMode.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                winterMode.setSelected(true);
                summerMode.setSelected(false);
                Service service = Utils.data().getService("climate");
                if (service != null) {
                    ServiceStatus updateServiceStatus = new ServiceStatus();
                    updateServiceStatus.setClimateMode(Constants.CLIMATE_MODE_HEATING);
                    Sarah.getInstance().setServiceStatus(service.getId(), updateServiceStatus);
                }
            }
        });

        // The list must exist before setAdapter, because the list view may ask the adapter for its
        // count right away.
        items = new ArrayList<>();
        stickyList = headerView.findViewById(R.id.listView);
        adapter = new DetailsAdapter();
        stickyList.setAdapter(adapter);
        // Must run after summerMode and winterMode are assigned above, since updateData sets their
        // selection.
        updateData();
        return headerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered before the view exists, so messageArrived checks adapter first; the adapter
        // is only set after items and the toggles exist, so a non-null adapter means updateData
        // can run.
        Sarah.getInstance().addListener(this);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After this, no more update messages reach the fragment.
        Sarah.getInstance().removeListener(this);
    }

    /**
     * Rebuilds the four rows, then syncs the toggles with the climate mode. It requires the
     * climate service to be present; its status may still be null.
     */
    private void updateData() {
        items.clear();
        addItem(HEADER_ID_OPERATION_MODE, ITEM_ID_OPERATION_MODE);
        addItem(HEADER_ID_COOL_IN_SUMMER, ITEM_ID_COOL_IN_SUMMER);
        addItem(HEADER_ID_MODE_IN_ABSENCE, ITEM_ID_MODE_IN_ABSENCE);
        addItem(HEADER_ID_HOLIDAYS, ITEM_ID_HOLIDAYS);

        Service climateService = Utils.data().getService("climate");
        ServiceStatus status = climateService.getStatus();
        // Stays 0 when the service has no status yet.
        int mode = 0;
        if (status !=null) {
            mode = status.getClimateMode();
        }
        // 100 = winter, 200 = summer
        winterMode.setSelected(mode == Constants.CLIMATE_MODE_HEATING);
        // Each toggle is computed on its own, so a mode that matches neither constant clears both.
        summerMode.setSelected(mode == Constants.CLIMATE_MODE_COOLING);
    }


    /**
     * Adds one row descriptor; the order of calls is the order the rows appear in.
     */
    private void addItem(int headerId, int itemId) {
        ClimateHeatingListItem item = new ClimateHeatingListItem();
        item.headerId = headerId;
        item.itemId = itemId;
        items.add(item);
    }

    /**
     * Ignores all messages except update responses; for those it re-reads the status and redraws
     * every visible row.
     */
    @Override
    public void messageArrived(Message message) {
        if (message.isUpdateResponse()) {
            if (adapter != null) {
                updateData();
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Serves the items list to the sticky list; every row and header is rebuilt from the current
     * climate status each time it is bound.
     */
    public class DetailsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // The header id of the row at this position selects the section title.
            int headerId = (int) getHeaderId(position);

            View v = getSarahActivity().getReusableView(convertView, R.layout.climate_list_header, parent);

            String headerName = null;
            switch (headerId) {
                case HEADER_ID_OPERATION_MODE: {
                    headerName = getString(R.string.CLIMATE_HEATING_OPERATION_MODE);
                    break;
                }
                case HEADER_ID_COOL_IN_SUMMER: {
                    headerName = getString(R.string.CLIMATE_HEATING_COOL_SECTION);
                    break;
                }
                case HEADER_ID_MODE_IN_ABSENCE: {
                    headerName = getString(R.string.CLIMATE_HEATING_MODE_SECTION);
                    break;
                }
                case HEADER_ID_HOLIDAYS: {
                    headerName = getString(R.string.CLIMATE_HEATING_HOLIDAYS);
                    break;
                }
            }

            // For an unknown id the label is not touched, so a reused header view keeps its old
            // text.
            if (headerName != null) {
                SarahTextView view = v.findViewById(R.id.label);
                view.setText(headerName);
            }
            return v;
        }

        /**
         * The list puts a new sticky header wherever this value changes between neighbouring rows.
         */
        @Override
        public long getHeaderId(int position) {
            // return the header's id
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

        /**
         * This id, not the position, decides which control getView builds.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).itemId;
        }

        /**
         * Reads the climate status each time a row is bound. If there is no status, the defaults
         * apply: holiday mode off, no cooling, away profile 0, both holiday dates set to now, and
         * preheat 0.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Like updateData, this needs the climate service to exist.
            Service ventilationService = Utils.data().getService("climate");
            ServiceStatus status = ventilationService.getStatus();
            boolean holidayMode = false;
            boolean coolingExisting = false;
            int statusAwayMode = 0;
            Date from = new Date();
            Date to = new Date();
            int preheat = 0;

            if (status != null) {
                holidayMode = status.holidayModeActive();
                coolingExisting = status.hasCooling();
                statusAwayMode = status.getAwayClimateProfile();
                // These getters may replace the default dates with null; formatHolidayDate shows
                // null as an empty string.
                from = status.getHolidayBegin();
                to = status.getHolidayEnd();
                preheat = status.getHolidayPrestart();
            }

            int itemId = (int)getItemId(position);
            ClimateHeatingListItem item = (ClimateHeatingListItem) getItem(position);

            String title = null;

            switch (itemId) {

                case ITEM_ID_OPERATION_MODE: {
                    // The reused view gets a new listener on every bind, so the handler always
                    // belongs to the current row.
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_radio_tick_control, parent);
                    SarahRadioTick view = convertView.findViewById(R.id.radioTick);
                    view.setStateChangedListener(new SarahRadioTick.OnStateChangedListener() {
                        @Override
                        public void stateChanged(boolean state) {
                            Service service = Utils.data().getService("climate");
                            if (service != null) {
                                ServiceStatus updateServiceStatus = new ServiceStatus();
                                updateServiceStatus.setHolidayModeActive(state);
                                Sarah.getInstance().setServiceStatus(service.getId(), updateServiceStatus);
                            }
                        }
                    });
                    view.setTopLabel(getString(R.string.CLIMATE_HEATING_OPERATION_KOMFORT));
                    view.setBottomLabel(getString(R.string.CLIMATE_HEATING_HOLIDAYS));
                    // The tick shows the inverse of the holiday flag, so active holiday mode gives
                    // state false.
                    view.setState(!holidayMode);
                    break;
                }
                case ITEM_ID_COOL_IN_SUMMER: {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_checkbox, parent);
                    // The checkbox sends the new cooling flag as soon as it is toggled.
                    SarahTickButton view = convertView.findViewById(R.id.tick);

                    view.setListener(new SarahTickButton.TickButtonListener() {
                        @Override
                        public void selected(boolean selected) {
                            Service service = Utils.data().getService("climate");
                            if (service != null) {
                                ServiceStatus updateServiceStatus = new ServiceStatus();
                                updateServiceStatus.setHasCooling(selected);
                                Sarah.getInstance().setServiceStatus(service.getId(), updateServiceStatus);
                            }
                        }
                    });
                    view.setState(coolingExisting);
                    // Only this row sets a title; it is written to the layout's label after the
                    // switch.
                    title = getString(R.string.CLIMATE_HEATING_HAS_COOLING);
                    break;
                }
                case ITEM_ID_MODE_IN_ABSENCE: {
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_five_radio_tick_control, parent);

                    SarahFiveRadioTick view = convertView.findViewById(R.id.fiveRadioTick);
                    // Map the away climate profile to the radio tick index
                    int state = 0;
                    switch (statusAwayMode) {
                        case Constants.CLIMATE_PROFILE_COMFORT: {
                            state = 0;
                            break;
                        }
                        case Constants.CLIMATE_PROFILE_ECO: {
                            state = 1;
                            break;
                        }
                        case Constants.CLIMATE_PROFILE_COOL: {
                            state = 2;
                            break;
                        }
                        case Constants.CLIMATE_PROFILE_NIGHT: {
                            state = 3;
                            break;
                        }
                        case Constants.CLIMATE_PROFILE_HOLIDAY: {
                            state = 4;
                            break;
                        }
                    }


                    view.setState(state);
                    view.setStateChangedListener(new SarahFiveRadioTick.OnStateChangedListener() {
                        @Override
                        public void stateChanged(int index) {
                            // The reverse of the mapping above; an index outside 0 to 4 sends 0 as
                            // the profile.
                            int state = 0;
                            switch (index) {
                                case 0: {
                                    state = Constants.CLIMATE_PROFILE_COMFORT;
                                    break;
                                }
                                case 1: {
                                    state = Constants.CLIMATE_PROFILE_ECO;
                                    break;
                                }
                                case 2: {
                                    state = Constants.CLIMATE_PROFILE_COOL;
                                    break;
                                }
                                case 3: {
                                    state = Constants.CLIMATE_PROFILE_NIGHT;
                                    break;
                                }
                                case 4: {
                                    state = Constants.CLIMATE_PROFILE_HOLIDAY;
                                    break;
                                }
                            }

                            Service service = Utils.data().getService("climate");
                            if (service != null) {
                                ServiceStatus updateServiceStatus = new ServiceStatus();
                                updateServiceStatus.setAwayClimateProfile(state);
                                Sarah.getInstance().setServiceStatus(service.getId(), updateServiceStatus);
                            }
                        }
                    });

                    // The label order must match the index mapping above, so index i shows the
                    // label of the profile that maps to i.
                    int labels[] = {
                            R.string.CLIMATE_HEATING_COMFORT,
                            R.string.CLIMATE_HEATING_ECO,
                            R.string.CLIMATE_HEATING_COOL,
                            R.string.CLIMATE_HEATING_NIGHT,
                            R.string.CLIMATE_HEATING_VACATION};

                    // The bound 5 matches the five labels and the five tick positions.
                    for (int i = 0; i < 5; i++) {
                        view.setLabel(getString(labels[i]), i);
                    }
                    break;
                }
                case ITEM_ID_HOLIDAYS: {
                    // The same colour is used for all three value texts in the holidays row.
                    int color = ContextCompat.getColor(getContext(), R.color.warmGreyFour);

                    convertView = getSarahActivity().getReusableView(convertView, R.layout.settings_list_item_holidays_control, parent);
                    View dateFrom = convertView.findViewById(R.id.dateFrom);
                    final SarahTextView dateFromLabel = dateFrom.findViewById(R.id.label);
                    dateFromLabel.setText(R.string.CLIMATE_HEATING_HOLIDAYS_FROM);

                    final SarahTextView dateFromValue = dateFrom.findViewById(R.id.value);
                    dateFromValue.setTextColor(color);
                    dateFromValue.setText(formatHolidayDate(from));

                    dateFrom.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {

                            // The child fragment manager ties the dialog to this fragment.
                            FragmentManager fragmentManager = getChildFragmentManager();
                            // The dialog opens with the row's label and the date text as shown,
                            // which is empty if no begin date is set.
                            DateTimePickerDialogFragment dateTimePickerDialogFragment = DateTimePickerDialogFragment.newInstance(dateFromLabel.getText().toString(), dateFromValue.getText().toString());
                            dateTimePickerDialogFragment.show(fragmentManager, DateTimePickerDialogFragment.class.getSimpleName());
                            // The listener is set right after show(); show() only commits a
                            // transaction, so the dialog is not on screen yet when this runs.
                            dateTimePickerDialogFragment.setListener(new DateTimePickerDialogFragment.Listener() {
                                @Override
                                public void dateTimeAccepted(int year, int month, int day, int hour, int minute) {
                                    // Calendar.set treats the month as zero-based (0 means
                                    // January), and the dialog's value is passed in that way. The
                                    // seconds are zeroed, but the milliseconds keep the current
                                    // time.
                                    Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
                                    cal.set(year, month, day, hour, minute, 0);
                                    Date from = cal.getTime();
                                    // The text is updated at once; an update response later
                                    // redraws it from the backend's value.
                                    dateFromValue.setText(formatHolidayDate(from));

                                    Service service = Utils.data().getService("climate");
                                    if (service != null) {
                                        ServiceStatus updateServiceStatus = new ServiceStatus();
                                        updateServiceStatus.setHolidayBegin(from);
                                        Sarah.getInstance().setServiceStatus(service.getId(), updateServiceStatus);
                                    }
                                }
                            });
                        }
                    });

                    View dateTo = convertView.findViewById(R.id.dateTo);
                    final SarahTextView dateToLabel = dateTo.findViewById(R.id.label);
                    dateToLabel.setText(R.string.CLIMATE_HEATING_HOLIDAYS_TO);

                    // The end date works like the begin date above, but sends the holiday end
                    // instead.
                    final SarahTextView dateToValue = dateTo.findViewById(R.id.value);
                    dateToValue.setTextColor(color);
                    dateToValue.setText(formatHolidayDate(to));
                    dateTo.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {

                            FragmentManager fragmentManager = getChildFragmentManager();
                            DateTimePickerDialogFragment dateTimePickerDialogFragment = DateTimePickerDialogFragment.newInstance(dateToLabel.getText().toString(), dateToValue.getText().toString());
                            dateTimePickerDialogFragment.show(fragmentManager, DateTimePickerDialogFragment.class.getSimpleName());
                            dateTimePickerDialogFragment.setListener(new DateTimePickerDialogFragment.Listener() {
                                @Override
                                public void dateTimeAccepted(int year, int month, int day, int hour, int minute) {
                                    Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
                                    cal.set(year, month, day, hour, minute, 0);
                                    Date to = cal.getTime();
                                    // Formats the same calendar fields that produced to, so the
                                    // text and the sent value agree.
                                    dateToValue.setText(formatHolidayDate(cal.getTime()));

                                    Service service = Utils.data().getService("climate");
                                    if (service != null) {
                                        ServiceStatus updateServiceStatus = new ServiceStatus();
                                        updateServiceStatus.setHolidayEnd(to);
                                        Sarah.getInstance().setServiceStatus(service.getId(), updateServiceStatus);
                                    }

                                }
                            });
                        }
                    });

                    View preheatEndOfVacation = convertView.findViewById(R.id.preheatEndHoliday);
                    SarahTextView preheatEndOfVacationLabel = preheatEndOfVacation.findViewById(R.id.label);
                    preheatEndOfVacationLabel.setText(R.string.CLIMATE_HEATING_HOLIDAYS_PREHEAT);
                    final SarahTextView preheatEndOfVacationValue = preheatEndOfVacation.findViewById(R.id.value);
                    preheatEndOfVacationValue.setTextColor(color);
                    preheatEndOfVacationValue.setText(formatPrestart(preheat));
                    // A final copy for the anonymous listener. It holds the value from when the
                    // row was bound, so the dialog opens with the old value until a new status
                    // redraws the row.
                    final int fpreheat = preheat;
                    preheatEndOfVacation.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {

                            FragmentManager fragmentManager = getChildFragmentManager();
                            SelectPreheatDialogFragment selectPreheatDialogFragment = SelectPreheatDialogFragment.newInstanceMessage(fpreheat);
                            // Unlike the date pickers, this dialog's listener is set before
                            // show().
                            selectPreheatDialogFragment.setSelectedPreheatListener(new SelectPreheatDialogFragment.SelectedPreheatListener() {
                                @Override
                                public void preheatSelected(int minutes) {
                                    // The label is changed before the backend confirms, as with
                                    // the dates.
                                    preheatEndOfVacationValue.setText(formatPrestart(minutes));

                                    Service service = Utils.data().getService("climate");
                                    if (service != null) {
                                        ServiceStatus updateServiceStatus = new ServiceStatus();
                                        updateServiceStatus.setHolidayPrestart(minutes);
                                        Sarah.getInstance().setServiceStatus(service.getId(), updateServiceStatus);
                                    }
                                }
                            });
                            selectPreheatDialogFragment.show(fragmentManager, SelectPreheatDialogFragment.class.getSimpleName());
                        }
                    });

                    break;
                }

            }

            // Only rows that set a title reach this step; the null check allows for layouts
            // without a label view.
            if (title!= null) {
                SarahTextView view = convertView.findViewById(R.id.label);
                if (view != null) {
                    view.setText(title);
                }
            }

            return convertView;
        }
    }

    /**
     * Formats with a two-digit day and month, a four-digit year, a bar, and 24-hour time in the
     * Sarah date format; a null date gives an empty string.
     */
    private String formatHolidayDate(Date date) {
        return  date != null ? Utils.getSarahDateFormat("dd.MM.yyyy | HH:mm").format(date) : "";
    }

    /**
     * Formats minutes as hours and leftover minutes. For example, 90 becomes "1h 30min", 45
     * becomes "45min", and 120 becomes "2h 0min". The minutes part is always written, and the
     * space appears only after an hours part.
     */
    private String formatPrestart(int minutes) {
        StringBuffer stringBuffer = new StringBuffer();
        if (minutes >= 60) {
            stringBuffer.append(String.format("%dh", minutes/60));
        }
        if  (stringBuffer.length() > 0) stringBuffer.append(" ");
        stringBuffer.append(String.format("%dmin", minutes%60));

        return stringBuffer.toString();
    }


    /**
     * Row descriptor holding the header and item ids that the adapter reads by position.
     */
    public class ClimateHeatingListItem {
        public int headerId;
        public int itemId;
    }


}
