/*
 * Wraps a SarahEditText and a clear button and turns their events into Listener calls. The text
 * watcher drives the clear button's visibility and the typing callback. Focus changes show or hide
 * the suggestions. The clear button empties the field and reports an empty finished query. All
 * reported text is lower-cased with String.toLowerCase, and every callback is skipped while no
 * listener is set.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.zalvinia.sarah.R;

/**
 * Search box: a text field with a search icon and a clear button. Every edit is reported while
 * typing; Done, Enter or the clear button report the finished query. Queries are reported in
 * lower case: the screens match them against lower-cased titles.
 */
public class SearchField extends LinearLayout {

    public interface Listener {
        int getSuggestionsCount();

        void showSuggestions();

        void hideSuggestions();

        void resetSuggestionsList();

        /**
         * The query is finished (Done pressed or the field cleared).
         */
        void onSearchQueryChanged(String query);

        /**
         * The text changed while typing.
         */
        void onSearchQueryChangedWhileTyping(String query);
    }

    private SarahEditText editText;
    private View clearButton;
    private Listener listener;

    public SearchField(Context context) {
        this(context, null);
    }

    public SearchField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.search_field, this, true);

        editText = findViewById(R.id.searchEditText);
        clearButton = findViewById(R.id.searchClear);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text. The watcher also runs on
                // programmatic setText, so clearing reports "" as a typing change as well.
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (listener != null) {
                    listener.onSearchQueryChangedWhileTyping(s.toString().toLowerCase());
                }
            }
        });

        editText.setListener(new SarahEditText.Listener() {
            @Override
            public void onDonePressed(String edited) {
                if (listener != null) {
                    listener.onSearchQueryChanged(edited.toLowerCase());
                }
            }

            @Override
            public void onKeyboardClosed() {
                if (listener != null) {
                    listener.hideSuggestions();
                }
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (listener == null) {
                    return;
                }
                // Losing focus always hides the suggestions; gaining focus shows them only when
                // the listener has at least one.
                if (!hasFocus) {
                    listener.hideSuggestions();
                } else if (listener.getSuggestionsCount() > 0) {
                    listener.showSuggestions();
                }
            }
        });

        clearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Emptying the text runs the watcher first, which hides this button and reports
                // "". clearFocus can then trigger the focus listener's hideSuggestions before the
                // list is reset below.
                editText.setText("");
                editText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                if (listener != null) {
                    // The suggestion list is reset before the empty finished query is reported.
                    listener.resetSuggestionsList();
                    listener.onSearchQueryChanged("");
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The query as typed, in lower case (not trimmed).
     */
    public String getText() {
        return editText.getText().toString().toLowerCase();
    }
}
