/*
 * Lets the user choose a preheat duration in minutes with two number pickers, one for hours from 0
 * to 23 and one for minutes from 0 to 59. newInstanceMessage stores the starting duration.
 * createView splits it into hours and minutes and clamps the hours. On OK it recombines the two
 * picker values into minutes for the listener and then dismisses, while Cancel closes without a
 * callback.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;

public class SelectPreheatDialogFragment extends SarahDialogFragment {

    private static final String ARGUMENT_PREHEAT = "preheat";

    private SelectedPreheatListener listener;

    public static SelectPreheatDialogFragment newInstanceMessage(int preheat) {
        SelectPreheatDialogFragment dialog = new SelectPreheatDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PREHEAT, preheat);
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

    public SelectPreheatDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value is a count of minutes, as the division by 60 below shows.
        int preheat = getArguments().getInt(ARGUMENT_PREHEAT);

        View view = inflater.inflate(R.layout.select_preheat_dialog_fragment, container, false);

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
            }
        });

        final NumberPicker preheatHours = view.findViewById(R.id.preheatHours);
        preheatHours.setMinValue(0);
        preheatHours.setMaxValue(23);
        // The formatter only changes the label, so 5 shows as 5h while getValue still returns 5.
        preheatHours.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%dh", value);
            }
        });

        // Integer division splits the total: 135 minutes gives 2 hours and 15 minutes.
        int hours = preheat / 60;
        int minutes = preheat % 60;

        // Hours outside the picker range are clamped, so 1500 minutes (25 hours) opens at 23 h 0
        // min. The minutes part is left unchanged.
        if(hours < 0) {
            hours = 0;
        } else if(hours > 23) {
            hours = 23;
        }

        preheatHours.setValue(hours);
        fixNumberPicker(preheatHours);

        final NumberPicker preheatMinutes = view.findViewById(R.id.preheatMinutes);
        preheatMinutes.setMinValue(0);
        preheatMinutes.setMaxValue(59);
        // The minute labels read like 15min, and the stored value stays the plain number.
        preheatMinutes.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%dmin", value);
            }
        });

        preheatMinutes.setValue(minutes);
        fixNumberPicker(preheatMinutes);

        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener != null) {
                    // This rebuilds the total in minutes: 2 h and 15 min give 135. The largest
                    // result the pickers allow is 23*60+59 = 1439.
                    int preheat = preheatHours.getValue() * 60 + preheatMinutes.getValue();
                    listener.preheatSelected(preheat);
                }
                // The dialog closes even when no listener is set, so OK always ends the dialog.
                dismiss();
            }
        });

        return view;
    }

    public void setSelectedPreheatListener(SelectedPreheatListener listener) {
        this.listener = listener;
    }

    public interface SelectedPreheatListener {
        void preheatSelected(int preheat);
    }
}
