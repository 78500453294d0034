/*
 * Row of five radio ticks, each with a label, where exactly one tick is selected at a time. The
 * constructor inflates the five items, reads their labels from XML and starts on state 0. A tap on
 * any tick selects it and reports its index 0 to 4 to the optional listener.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;

public class SarahFiveRadioTick extends LinearLayout {

	public SarahFiveRadioTick(Context context) {
		// Passing null attrs leaves all five labels without text from XML; setLabel can fill them
		// later.
		this(context, null);
	}

	private SarahTickButton[] buttons = new SarahTickButton[5];

	private static final int[] ticks = {R.id.tick1, R.id.tick2, R.id.tick3, R.id.tick4, R.id.tick5};

	// attribute indices within the RadioTickButton styleable
	private static final int[] labels = {0, 1, 2, 3, 4};

	private OnStateChangedListener stateChangedListener;

	public void setStateChangedListener(OnStateChangedListener stateChangedListener) {
		this.stateChangedListener = stateChangedListener;
	}

	public SarahFiveRadioTick(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.settings_list_item_five_radio_tick, this, true);

		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RadioTickButton);

		for (int i = 0; i < 5; i++) {
			// Each tick id names a container item; the button and its label are looked up inside
			// that item.
			buttons[i] = findViewById(ticks[i]).findViewById(R.id.tick);
			buttons[i].setRadioMode(true);

			String label = typedArray.getString(labels[i]);
			((TextView) findViewById(ticks[i]).findViewById(R.id.label)).setText(label);

			// Final copy of the loop index so each listener reports its own position.
			final int state = i;
			buttons[i].setListener(new SarahTickButton.TickButtonListener() {
				@Override
				public void selected(boolean selected) {
					// The new state is applied and reported whatever value of selected arrives.
					setState(state);
					if (stateChangedListener != null) {
						stateChangedListener.stateChanged(state);
					}
				}
			});
		}
		typedArray.recycle();

		setState(0);
	}

	/**
	 * Marks only the button at index state as selected; a value outside 0..4 deselects all five.
	 */
	public void setState(int state) {
		for (int i = 0; i < 5; i++) {
			buttons[i].setState(i == state);
		}
	}

	public interface OnStateChangedListener {
		void stateChanged(int state);
	}

	/**
	 * which must be 0 to 4, or the ticks lookup throws ArrayIndexOutOfBoundsException.
	 */
	public void setLabel(String label, int which) {
		((TextView) findViewById(ticks[which]).findViewById(R.id.label)).setText(label);
	}
}
