/*
 * Edits one date and time with two platform pickers. newInstance stores the title and the shown
 * text in the arguments. Building the view parses that text in the Sarah zone and seeds the
 * pickers. OK reads the pickers back, passes five plain numbers to the listener and then
 * dismisses. The listener is held only in a field, so it must be set with setListener after
 * creation, and again on any instance the framework recreates, or OK just closes.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and a time together (holiday begin and end). The current value comes as the text
 * the caller shows, "dd.MM.yyyy | HH:mm" in the Sarah time zone; text that does not parse starts
 * the pickers at now.
 */
public class DateTimePickerDialogFragment extends SarahDialogFragment {

    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_CURRENT_VALUE = "currentValue";
    /**
     * Must match the form of the text callers pass as the current value; any other form fails to
     * parse and the pickers start at now.
     */
    private static final String VALUE_PATTERN = "dd.MM.yyyy | HH:mm";

    private Listener listener;

    /**
     * Title and current text go into the arguments, which the framework keeps across recreation;
     * the listener does not.
     */
    public static DateTimePickerDialogFragment newInstance(String title, String currentValue) {
        DateTimePickerDialogFragment dialog = new DateTimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_TITLE, title);
        args.putString(ARGUMENT_CURRENT_VALUE, currentValue);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Fragments are recreated through a public no-argument constructor, so this one must stay.
     */
    public DateTimePickerDialogFragment() {
    }

    @Override
    protected boolean shouldCancelOnTouchOutside() {
        // False, so the base class is told not to close the dialog on a tap outside it.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.date_time_picker_dialog_fragment, container, false);

        SarahTextView title = view.findViewById(R.id.title);
        title.setText(getArguments().getString(ARGUMENT_TITLE));

        Date date = null;
        String currentValue = getArguments().getString(ARGUMENT_CURRENT_VALUE);
        // Null or empty text skips parsing, and a parse failure is only logged and leaves date
        // null, so both cases fall through to the current time below.
        if (currentValue != null && currentValue.length() > 0) {
            try {
                date = Utils.getSarahDateFormat(VALUE_PATTERN).parse(currentValue);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (date == null) {
            date = new Date();
        }
        // The calendar uses the same Sarah zone as the parser, so the fields read back are those
        // of the shown text; in the device zone an hour of 18 could come out shifted by the
        // difference between the zones.
        Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
        cal.setTime(date);

        final DatePicker datePicker = view.findViewById(R.id.datePicker);
        // No change listener, because values are read only when OK is pressed. Calendar.MONTH is
        // zero-based, as DatePicker expects.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

        final TimePicker timePicker = view.findViewById(R.id.timePicker);
        // The 24-hour view lets HOUR_OF_DAY, from 0 to 23, go in without conversion.
        timePicker.setIs24HourView(true);
        // setHour/setMinute exist only above API 22, older devices use the deprecated calls.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(cal.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        }

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Typed digits are committed to the pickers before they are read.
                datePicker.clearFocus();
                timePicker.clearFocus();
                // Without a listener the picked values are dropped and the dialog only closes.
                if (listener != null) {
                    int hour;
                    int minute;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        hour = timePicker.getHour();
                        minute = timePicker.getMinute();
                    } else {
                        hour = timePicker.getCurrentHour();
                        minute = timePicker.getCurrentMinute();
                    }
                    // The month stays zero-based, as Calendar.set expects it.
                    listener.dateTimeAccepted(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute);
                }
                dismiss();
            }
        });

        return view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Receives the picked values: month zero-based (0 for January), hour 0 to 23, minute 0 to 59.
     */
    public interface Listener {
        void dateTimeAccepted(int year, int month, int day, int hour, int minute);
    }
}
