/*
 * Full-screen dialog for choosing one trigger type from a list of string keys. The NumberPicker
 * works on list positions, and a formatter turns each position into a localized label for the
 * three keys it knows, showing any other key unchanged. The starting position is the first entry
 * equal to the initial value, and OK returns the raw key at the picked position, not its label.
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

import java.util.ArrayList;

public class SelectTriggerTypeDialogFragment extends SarahDialogFragment {

    private static final String ARGUMENT_TRIGGER_TYPES = "triggerTypes";
    private static final String ARGUMENT_INITIAL_VALUE = "initialValue";

    /**
     * The list and the initial key are kept in the arguments Bundle so createView can rebuild the
     * picker from them.
     */
    public static SelectTriggerTypeDialogFragment newInstance(ArrayList<String> triggerTypes, String initialValue) {
        SelectTriggerTypeDialogFragment dialog = new SelectTriggerTypeDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARGUMENT_TRIGGER_TYPES, triggerTypes);
        args.putString(ARGUMENT_INITIAL_VALUE, initialValue);
        dialog.setArguments(args);
        return dialog;
    }

    public SelectTriggerTypeDialogFragment() {
	}

    private SelectedTriggerTypeListener listener;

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

        // Both values come from the arguments that newInstance sets.
        final ArrayList<String> triggerTypes = getArguments().getStringArrayList(ARGUMENT_TRIGGER_TYPES);
        final String initialValue = getArguments().getString(ARGUMENT_INITIAL_VALUE);

        final View view = inflater.inflate(R.layout.select_trigger_type_dialog_fragment, container, false);

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        final NumberPicker valuePicker = view.findViewById(R.id.valuePicker);
        valuePicker.setMinValue(0);
        // Positions run from 0 to size - 1, so three types give 0..2 and the list must have at
        // least one entry.
        valuePicker.setMaxValue(triggerTypes.size() - 1);
        valuePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {

                // The picker passes a position, which is turned into the key before it is mapped
                // to display text.
                String triggerType = triggerTypes.get(value);

                switch (triggerType) {
                    case "once":
                        triggerType = getString(R.string.AUTOMATION_TRIGGER_TYPE_ONCE);
                        break;
                    case "value_changed":
                        triggerType = getString(R.string.AUTOMATION_TRIGGER_TYPE_VALUE_CHANGED);
                        break;
                    case "always":
                        triggerType = getString(R.string.AUTOMATION_TRIGGER_TYPE_ALWAYS);
                        break;
                }
                return triggerType;
            }
        });
        // Falls back to position 0 when no entry matches or the initial value is null; types
        // [once, always] with "always" give position 1.
        int iv = 0;
        for (int i=0;i<triggerTypes.size();i++) {
            if (triggerTypes.get(i).equals(initialValue)) {
                iv = i;
                break;
            }
        }
        valuePicker.setValue(iv);
        fixNumberPicker(valuePicker);

        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                if (listener != null) {
                    // The position is mapped back to the stored key, so the listener receives e.g.
                    // "value_changed" rather than its translated label.
                    listener.triggerTypeSelected(triggerTypes.get(valuePicker.getValue()));
                }
                dismiss();
            }
        });

		return view;
	}

    /**
     * Without a listener set here, OK only closes the dialog.
     */
    public void setSelectedTriggerTypeListener(SelectedTriggerTypeListener listener) {
        this.listener = listener;
    }

    public interface SelectedTriggerTypeListener {
        void triggerTypeSelected(String triggerType);
    }
}
