/*
 * Text field that applies the custom XML font like SarahButton and reports keyboard events to an
 * optional Listener. An Enter key or IME done action clears focus, hides the soft keyboard and
 * passes the current text to onDonePressed. A back key seen before the IME gets it calls
 * onKeyboardClosed.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Utils;

public class SarahEditText extends EditText {

	public SarahEditText(Context context) {
		super(context);
	}

	public SarahEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SarahEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SarahTextView);
		String customFont = typedArray.getString(0);
		setTypeface(Utils.getCustomFont(context, customFont));
		typedArray.recycle();

		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
					clearFocus();
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);

					if (listener != null) {
						listener.onDonePressed(getEditableText().toString());
					}
				}
				// Returning false leaves the action unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		System.out.println("SaraHEditText onKeyPreIme");
		// Key action is not checked, so the listener hears both the down and the up event of one
		// back press.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (listener != null) {
				listener.onKeyboardClosed();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		void onDonePressed(String edited);

		void onKeyboardClosed();
	}
}
