/*
 * Shares the accept path of the single-text dialogs: a subclass calls setupAccept from its view
 * code, gets the OK button back for labelling, and implements accept, which both OK and the
 * keyboard reach.
 */
package com.zalvinia.sarah.dialogs;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahEditText;

/**
 * Base of the boxes that ask for one text (layout input_dialog_fragment): the keyboard comes up
 * with the dialog, and OK as well as the keyboard's done or enter key accept the entry.
 */
abstract class TextInputDialogFragment extends SarahDialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        // The text is typed at once, so the keyboard comes up with the dialog.
        if (getDialog() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Makes OK and the keyboard's done or enter key call accept, and gives the box the focus.
     * Returns the OK button.
     */
    protected SarahButton setupAccept(View view, final SarahEditText edit) {
        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                accept(edit);
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The done action comes from soft keyboards with a null event; a hardware enter
                // key sends an event and is checked by its key code.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Enter arrives as a down and an up event; acting only on down accepts once
                    // per press, and returning true for both keeps the key out of the box.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        accept(edit);
                    }
                    return true;
                }
                return false;
            }
        });
        edit.requestFocus();
        return btnOk;
    }

    protected abstract void accept(SarahEditText edit);
}
