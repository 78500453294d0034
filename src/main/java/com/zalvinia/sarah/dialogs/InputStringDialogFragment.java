/*
 * Reuses the input_dialog_fragment layout to edit one existing text, with the title, the starting
 * text and the keyboard's input type taken from the arguments written by newInstance. Accepting,
 * by OK or the done key through setupAccept, dismisses the dialog and passes the raw text to
 * InputStringListener.stringEntered. Leaving by Cancel, Back or a tap outside calls dialogCanceled
 * instead, so every way out tells the listener something.
 */
package com.zalvinia.sarah.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahTextView;

/**
 * Edits one settings text (name, e-mail, phone number) in a box of its own. The text goes to the
 * listener unchecked; any way of leaving without OK reports dialogCanceled.
 */
public class InputStringDialogFragment extends TextInputDialogFragment {

    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_TEXT = "text";
    private static final String ARGUMENT_INPUT_TYPE = "inputType";

    /**
     * Kept outside the arguments, so it is null after re-creation until setInputStringListener is
     * called again.
     */
    private InputStringListener listener;

    /**
     * The input type is the one of the row being edited, so the keyboard matches it (e-mail,
     * phone).
     */
    public static InputStringDialogFragment newInstance(String title, String text, int inputType) {
        InputStringDialogFragment dialog = new InputStringDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_TITLE, title);
        args.putString(ARGUMENT_TEXT, text);
        args.putInt(ARGUMENT_INPUT_TYPE, inputType);
        dialog.setArguments(args);
        return dialog;
    }

    public InputStringDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.input_dialog_fragment, container, false);

        SarahTextView title = view.findViewById(R.id.title);
        title.setText(args.getString(ARGUMENT_TITLE));

        // This box has no explanation line.
        view.findViewById(R.id.text).setVisibility(View.GONE);

        final SarahEditText edit = view.findViewById(R.id.edit);
        edit.setInputType(args.getInt(ARGUMENT_INPUT_TYPE));
        // Single line with the done action, so the keyboard offers done instead of a new line, and
        // setupAccept turns done into accept.
        edit.setSingleLine();
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        String text = args.getString(ARGUMENT_TEXT);
        // A null text leaves the box empty; otherwise the cursor goes after the last character,
        // e.g. to position 4 after "anna", ready to append.
        if (text != null) {
            edit.setText(text);
            edit.setSelection(edit.getText().length());
        }

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setText(R.string.GENERAL_BTN_CANCEL);
        // The Cancel button reports the cancellation itself, since onCancel below covers only Back
        // and outside taps.
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.dialogCanceled();
                }
            }
        });

        // Fixed OK and Cancel texts, unlike InputDialogFragment, whose labels come from the
        // arguments.
        setupAccept(view, edit).setText(R.string.GENERAL_BTN_OK);

        return view;
    }

    /**
     * Dismisses first, so the listener may show a question box (invalid e-mail) of its own.
     */
    @Override
    protected void accept(SarahEditText edit) {
        // No check is made: an empty or unchanged text is passed on as it stands, and the listener
        // decides what to do with it.
        dismiss();
        if (listener != null) {
            listener.stringEntered(edit.getText().toString());
        }
    }

    /**
     * Back and a tap beside the box cancel the dialog; dismiss() from the buttons does not come
     * here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.dialogCanceled();
        }
    }

    public void setInputStringListener(InputStringListener listener) {
        this.listener = listener;
    }

    public interface InputStringListener {
        void stringEntered(String text);

        void dialogCanceled();
    }
}
