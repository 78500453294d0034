/*
 * Lets the user type a number for a device attribute and accepts it only if it parses and lies
 * within the attribute's range. newInstance stores the attribute id and the initial value.
 * createView looks up the attribute, shows its title, and puts the first element returned by
 * formatValueUnit for the initial value into the editor. On OK, a valid value goes to the listener
 * and the dialog closes. Otherwise the dialog stays open and the hosting activity shows an error
 * that names the bounds.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahTextView;

public class SelectFloatDialogFragment extends SarahDialogFragment {

    private static final String ARGUMENT_ATTRIBUTE_ID = "attributeId";
    private static final String ARGUMENT_INITIAL_VALUE = "initialValue";

    private SelectedFloatListener listener;

    /**
     * This is resolved from the argument id in createView, and the OK handler reads its bounds
     * from it.
     */
    private DeviceAttribute deviceAttribute;

    public static SelectFloatDialogFragment newInstance(int attributeId, float initialValue) {
        SelectFloatDialogFragment dialog = new SelectFloatDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_ATTRIBUTE_ID, attributeId);
        args.putFloat(ARGUMENT_INITIAL_VALUE, initialValue);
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

    public SelectFloatDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are set by newInstance and read again each time the view is created.
        int attributeId = getArguments().getInt(ARGUMENT_ATTRIBUTE_ID);
        float initialValue = getArguments().getFloat(ARGUMENT_INITIAL_VALUE);
        deviceAttribute = Utils.data().getDeviceAttribute(attributeId);

        View view = inflater.inflate(R.layout.select_float_dialog_fragment, container, false);

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
            }
        });

        SarahTextView title = view.findViewById(R.id.title);
        title.setText(deviceAttribute.getTitle());

        final SarahEditText edit = view.findViewById(R.id.edit);

        // Only element 0 of the formatted result is put into the editor, and that text is what OK
        // parses.
        String[] valueUnit = deviceAttribute.formatValueUnit(String.valueOf(initialValue));
        edit.setText(valueUnit[0]);

        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The bounds are read at click time and narrowed to float. Both ends are
                // inclusive: with min 5 and max 30, 30 is accepted and 30.5 is rejected.
                float min = (float) deviceAttribute.getMinValue();
                float max = (float) deviceAttribute.getMaxValue();
                try {
                    // Text that does not parse, such as an empty field or letters, throws and is
                    // caught below, then falls through to the same error as an out-of-range value.
                    float value = Float.parseFloat(edit.getText().toString());
                    if (value >= min && value <= max) {
                        if (listener != null) {
                            listener.floatSelected(value);
                        }
                        dismiss();
                        // Returning here is what skips the error message after a valid entry.
                        return;
                    }
                } catch (Exception ex) {
                    // NOP
                }

                String errorTitle = getString(R.string.GENERAL_ERROR_TITLE);
                // The placeholders take the float's string form, so a max of 30 appears as 30.0.
                // The host activity must be a SarahActivity for the cast below.
                String errorMessage = getString(R.string.NUMATTR_VALUE_ERROR)
                        .replace("$MIN", String.valueOf(min))
                        .replace("$MAX", String.valueOf(max));
                ((SarahActivity) getActivity()).showMessage(errorTitle, errorMessage);
            }
        });

        return view;
    }

    public void setSelectedFloatListener(SelectedFloatListener listener) {
        this.listener = listener;
    }

    public interface SelectedFloatListener {
        void floatSelected(float value);
    }
}
