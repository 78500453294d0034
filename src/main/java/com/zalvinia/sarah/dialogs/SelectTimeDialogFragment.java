/*
 * Full-screen dialog for choosing an hour and minute for one device attribute. newInstance stores
 * the attribute id and a starting time in milliseconds; createView splits that time into hour and
 * minute in the app's own time zone, shows them on a 24-hour TimePicker and uses the attribute
 * only for the title. OK reads the picker back with the call set matching the Android version and
 * passes hour and minute to the listener; Cancel dismisses without a result.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.Calendar;
import java.util.Date;

public class SelectTimeDialogFragment extends SarahDialogFragment {

    private static final String ARGUMENT_ATTRIBUTE_ID = "attributeId";
    private static final String ARGUMENT_INITIAL_TIME = "initialTime";

    /**
     * initialTime is epoch milliseconds; only its hour and minute are used.
     */
    public static SelectTimeDialogFragment newInstance(int attributeId, long initialTime) {
        SelectTimeDialogFragment dialog = new SelectTimeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_ATTRIBUTE_ID, attributeId);
        args.putLong(ARGUMENT_INITIAL_TIME, initialTime);
        dialog.setArguments(args);
        return dialog;
    }

    public SelectTimeDialogFragment() {
	}

    private DeviceAttribute deviceAttribute;
    private SelectedTimeListener listener;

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

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    private View createView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        int attributeId = getArguments().getInt(ARGUMENT_ATTRIBUTE_ID);
        long initialTime = getArguments().getLong(ARGUMENT_INITIAL_TIME);
        deviceAttribute = Utils.data().getDeviceAttribute(attributeId);

        final View view = inflater.inflate(R.layout.select_time_dialog_fragment, container, false);

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        SarahTextView title = view.findViewById(R.id.title);
        title.setText(deviceAttribute.getTitle());

        // time picker
        final TimePicker timePicker = view.findViewById(R.id.timePicker);
        // 24-hour mode keeps the shown hour in the same 0-23 range the listener receives.
        timePicker.setIs24HourView(true);
        Date date = new Date(initialTime);
        // The zone comes from Utils.getSarahTimeZone rather than the device default, so for
        // example epoch 0 shows as 01:00 when that zone is one hour ahead of UTC.
        Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // setHour and setMinute exist from API 23 on, which is what "greater than LOLLIPOP_MR1"
        // (22) selects; older devices use the deprecated setCurrentHour and setCurrentMinute.
        if (currentApiVersion > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                if (listener != null) {
                    int hour;
                    int min;
                    // Reading back uses the same version split as setting the picker.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        hour = timePicker.getHour();
                        min = timePicker.getMinute();
                    } else {
                        hour = timePicker.getCurrentHour();
                        min = timePicker.getCurrentMinute();
                    }
                    // Only hour (0-23) and minute (0-59) are passed; the date and time zone of
                    // initialTime are not returned.
                    listener.timeSelected(hour, min);
                }
                dismiss();
            }
        });

        return view;
    }

    /**
     * Must be set before OK is pressed, otherwise the chosen time is not reported.
     */
    public void setSelectedTimeListener(SelectedTimeListener listener) {
        this.listener = listener;
    }

    public interface SelectedTimeListener {
        void timeSelected(int hour, int minute);
    }
}
