/*
 * Full-screen dialog for typing free text for one device attribute. newInstance stores the
 * attribute id and the starting text in the fragment arguments; createView reads them back, shows
 * the attribute's title and fills the edit field. OK sends the field's current text to the
 * listener and dismisses, while Cancel only dismisses.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahTextView;

public class SelectStringDialogFragment extends SarahDialogFragment {

    private static final String ARGUMENT_ATTRIBUTE_ID = "attributeId";
    private static final String ARGUMENT_INITIAL_VALUE = "initialValue";

    /**
     * Values travel in the arguments Bundle, which Android keeps when it recreates the fragment,
     * unlike the listener field.
     */
    public static SelectStringDialogFragment newInstance(int attributeId, String initialValue) {
        SelectStringDialogFragment dialog = new SelectStringDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_ATTRIBUTE_ID, attributeId);
        args.putString(ARGUMENT_INITIAL_VALUE, initialValue);
        dialog.setArguments(args);
        return dialog;
    }

    public SelectStringDialogFragment() {
	}

    private DeviceAttribute deviceAttribute;
    private SelectedStringListener listener;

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

        // Requires arguments from newInstance; an instance made with only the empty constructor
        // has none to read.
        int attributeId = getArguments().getInt(ARGUMENT_ATTRIBUTE_ID);
        String initialValue = getArguments().getString(ARGUMENT_INITIAL_VALUE);
        // The attribute is looked up only to supply the title text.
        deviceAttribute = Utils.data().getDeviceAttribute(attributeId);

		final View view = inflater.inflate(R.layout.select_string_dialog_fragment, container, false);

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        SarahTextView title = view.findViewById(R.id.title);
        title.setText(deviceAttribute.getTitle());

        final SarahEditText edit = view.findViewById(R.id.edit);
        // A null initial value leaves the field empty.
        edit.setText(initialValue);

        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                if (listener != null) {
                    // The text goes out exactly as typed, empty or untrimmed.
                    listener.stringSelected(edit.getText().toString());
                }
                dismiss();
            }
        });

		return view;
	}

    /**
     * Must be called on the instance before OK, since nothing restores it.
     */
    public void setSelectedStringListener(SelectedStringListener listener) {
        this.listener = listener;
    }

    public interface SelectedStringListener {
        void stringSelected(String value);
    }
}
