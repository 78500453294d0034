/*
 * Lets the user pick a date for a device attribute in a full-screen, unblurred dialog that outside
 * touches do not dismiss. newInstance stores the attribute id and an initial time in epoch
 * milliseconds. createView looks up the attribute for its title and display pattern and seeds a
 * DatePicker from that time. OK reports year, 1-based month and day to the listener before
 * dismissing, and Cancel dismisses without any callback.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.Calendar;
import java.util.Date;

public class SelectDateDialogFragment extends SarahDialogFragment {

    private static final String ARGUMENT_ATTRIBUTE_ID = "attributeId";
    private static final String ARGUMENT_INITIAL_TIME = "initialTime";

    private SelectedDateListener listener;

    /**
     * This is looked up again from the attribute id each time the view is created.
     */
    private DeviceAttribute deviceAttribute;

    public static SelectDateDialogFragment newInstance(int attributeId, long initialTime) {
        SelectDateDialogFragment dialog = new SelectDateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_ATTRIBUTE_ID, attributeId);
        args.putLong(ARGUMENT_INITIAL_TIME, initialTime);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean isBlurred() {
        return false;
    }

    public SelectDateDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments come from newInstance; a dialog made with the bare constructor has none.
        int attributeId = getArguments().getInt(ARGUMENT_ATTRIBUTE_ID);
        long initialTime = getArguments().getLong(ARGUMENT_INITIAL_TIME);
        deviceAttribute = Utils.data().getDeviceAttribute(attributeId);

        View view = inflater.inflate(R.layout.select_date_dialog_fragment, container, false);

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
            }
        });

        SarahTextView title = view.findViewById(R.id.title);
        title.setText(deviceAttribute.getTitle());

        final DatePicker datePicker = view.findViewById(R.id.datePicker);
        // The year spinner is hidden only when the display pattern is exactly "d.m", but the year
        // is still read and reported on OK.
        if(deviceAttribute.getDisplayPattern().equals("d.m")) {
            Utils.hideYearSpinner(datePicker);
        }

        Date date = new Date(initialTime);
        // The date fields are read in the Sarah time zone rather than the device default. The same
        // instant can therefore show a different day, for example a time just after midnight there
        // but still the previous evening locally shows the later date.
        Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
        cal.setTime(date);

        // No change listener is passed because the picker is only read when OK is tapped.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener != null) {
                    // DatePicker months run 0 to 11, so one is added: picking 5 March gives
                    // getMonth() 2 and reports month 3.
                    listener.dateSelected(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                }
                dismiss();
            }
        });

        return view;
    }

    public void setSelectedDateListener(SelectedDateListener listener) {
        this.listener = listener;
    }

    public interface SelectedDateListener {
        void dateSelected(int year, int month, int day);
    }
}
