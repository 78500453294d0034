/*
 * Full-screen dialog for choosing one of a device attribute's labelled integer values. newInstance
 * stores the attribute id and starting value; createView looks up the attribute, sizes a
 * NumberPicker to its value label count and labels each position with the label whose value parses
 * to that number. The picker's text field is disabled so values change only by scrolling, and OK
 * passes the picked number to the listener.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.ValueLabel;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

public class SelectValueDialogFragment extends SarahDialogFragment {

    private static final String ARGUMENT_ATTRIBUTE_ID = "attributeId";
    private static final String ARGUMENT_INITIAL_VALUE = "initialValue";

    /**
     * The initial value is the number itself, used directly as the picker position.
     */
    public static SelectValueDialogFragment newInstance(int attributeId, int initialValue) {
        SelectValueDialogFragment dialog = new SelectValueDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_ATTRIBUTE_ID, attributeId);
        args.putInt(ARGUMENT_INITIAL_VALUE, initialValue);
        dialog.setArguments(args);
        return dialog;
    }

    public SelectValueDialogFragment() {
	}

    private DeviceAttribute deviceAttribute;
    private SelectedValueListener listener;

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
        int initialValue = getArguments().getInt(ARGUMENT_INITIAL_VALUE);
        // The attribute supplies both the title and the value labels behind the picker.
        deviceAttribute = Utils.data().getDeviceAttribute(attributeId);

		final View view = inflater.inflate(R.layout.select_value_dialog_fragment, container, false);

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        SarahTextView title = view.findViewById(R.id.title);
        title.setText(deviceAttribute.getTitle());

        final NumberPicker valuePicker = view.findViewById(R.id.valuePicker);
        valuePicker.setMinValue(0);
        // The range is positional: three labels give 0..2, so label values outside 0..size-1 are
        // never shown.
        valuePicker.setMaxValue(deviceAttribute.getValueLabels().size() - 1);
        valuePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Each label's value is parsed as an int; a non-numeric one throws, is printed and
                // skipped. With labels "0" Off and "1" On, position 1 shows On, and a position
                // with no matching label shows its plain number, such as "2".
                for(ValueLabel valueLabel : deviceAttribute.getValueLabels()) {
                    try {
                        int v = Integer.parseInt(valueLabel.getValue());
                        if (v == value) {
                            return valueLabel.getLabel();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return String.format("%d", value);
            }
        });
        // The stored value is used as the position, which works because positions and values are
        // the same numbers.
        valuePicker.setValue(initialValue);
        fixNumberPicker(valuePicker);
        // we do not allow editing
        final int count = valuePicker.getChildCount();
        // Only the first EditText child is disabled, which is the picker's input field; focus and
        // input are both turned off so the keyboard cannot open.
        for(int i = 0; i < count; i++){
            final View child = valuePicker.getChildAt(i);
            if(child instanceof EditText){
                EditText et = (EditText)child;
                et.setFocusable(false);
                et.setEnabled(false);
                break;
            }
        }

        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                if (listener != null) {
                    // The picked position is reported, which is also the attribute value it stands
                    // for.
                    listener.valueSelected(valuePicker.getValue());
                }
                dismiss();
            }
        });

		return view;
	}

    /**
     * Must be set before OK is pressed; otherwise the choice is dropped.
     */
    public void setSelectedValueListener(SelectedValueListener listener) {
        this.listener = listener;
    }

    public interface SelectedValueListener {
        void valueSelected(int value);
    }
}
