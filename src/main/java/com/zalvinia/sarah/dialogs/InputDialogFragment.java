/*
 * Shows a one-line name prompt built from five string resources, which newInstance resolves once
 * and the view code reads back from the arguments each time it inflates. The OK button is wired
 * through TextInputDialogFragment.setupAccept and starts disabled. A text watcher turns it on
 * while the trimmed text is non-empty. OK or the keyboard's done key then reach accept, which
 * trims the text again, dismisses the dialog and hands the text to the Listener given through
 * setListener.
 */
package com.zalvinia.sarah.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahTextView;

/**
 * Asks the user for a name (new scene, new automation, new speaker group). The texts are resolved
 * from their resource ids when the dialog is made, and the entered text goes to the listener on
 * the positive button.
 */
public class InputDialogFragment extends TextInputDialogFragment {

    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_MESSAGE = "message";
    private static final String ARGUMENT_NEGATIVE_BUTTON = "negativeButton";
    private static final String ARGUMENT_POSITIVE_BUTTON = "positiveButton";
    private static final String ARGUMENT_HINT = "hint";

    /**
     * Not stored in the arguments, so an instance the framework recreates starts with null here
     * until setListener is called again; accept checks for that.
     */
    private Listener listener;

    /**
     * The strings travel in the arguments Bundle so they survive the fragment being recreated.
     */
    public static InputDialogFragment newInstance(Context context, int titleRes, int messageRes, int negativeButtonRes, int positiveButtonRes, int hintRes) {
        InputDialogFragment dialog = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_TITLE, context.getString(titleRes));
        args.putString(ARGUMENT_MESSAGE, context.getString(messageRes));
        args.putString(ARGUMENT_NEGATIVE_BUTTON, context.getString(negativeButtonRes));
        args.putString(ARGUMENT_POSITIVE_BUTTON, context.getString(positiveButtonRes));
        args.putString(ARGUMENT_HINT, context.getString(hintRes));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Public and empty because the framework recreates fragments through this constructor; all
     * input comes from the arguments set in newInstance.
     */
    public InputDialogFragment() {
    }

    /**
     * A tap beside the box would drop the typed text, so only the buttons close it.
     */
    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * getArguments() is not null-checked here, so the dialog has to be made through newInstance.
     */
    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.input_dialog_fragment, container, false);

        SarahTextView title = view.findViewById(R.id.title);
        title.setText(args.getString(ARGUMENT_TITLE));

        SarahTextView text = view.findViewById(R.id.text);
        text.setText(args.getString(ARGUMENT_MESSAGE));

        final SarahEditText edit = view.findViewById(R.id.edit);
        edit.setHint(args.getString(ARGUMENT_HINT));

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setText(args.getString(ARGUMENT_NEGATIVE_BUTTON));
        // Cancel only dismisses; the listener hears nothing when the user backs out.
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        // setupAccept also focuses the box and hooks the keyboard's done key, which calls accept
        // even while this button is disabled.
        final SarahButton btnOk = setupAccept(view, edit);
        btnOk.setText(args.getString(ARGUMENT_POSITIVE_BUTTON));

        // An empty name cannot be sent, so the positive button waits for some text.
        btnOk.setEnabled(false);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so that blanks alone keep OK off: " " leaves it disabled, while " a"
                // enables it.
                btnOk.setEnabled(s.toString().trim().length() > 0);
            }
        });

        return view;
    }

    /**
     * Dismisses before calling the listener, so the listener may open the next screen at once.
     * Surrounding blanks are dropped; a blank entry is ignored.
     */
    @Override
    protected void accept(SarahEditText edit) {
        // Checked again here because the keyboard path bypasses the disabled button; "  Kitchen "
        // becomes "Kitchen", while "   " returns and leaves the dialog open.
        String text = edit.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        dismiss();
        if (listener != null) {
            listener.textEntered(text);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void textEntered(String text);
    }
}
