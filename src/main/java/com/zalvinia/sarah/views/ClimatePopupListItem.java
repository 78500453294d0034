/*
 * A checkbox row in a popup list, bound to a Checkable model that supplies its label and holds its
 * checked state. There are two ways to toggle it. Changing the checkbox writes the new state into
 * the model, and a click on the parent view flips the model and then copies the state back into
 * the checkbox. A CheckedListener hears only about changes to the checked state. Only the
 * constructor taking a Checkable inflates the layout.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;

public class ClimatePopupListItem extends RelativeLayout implements View.OnClickListener {

    private Checkable checkable;
    CheckBox checkBox;
    ViewGroup layout;
    private CheckedListener listener;

    public void setListener(CheckedListener listener) {
        this.listener = listener;
    }

    public ClimatePopupListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Chains through the attribute constructor, then inflates and wires the checkbox before
     * reading the label, so check must be supplied here.
     */
    public ClimatePopupListItem(Context context, Checkable check) {
        this(context);
        checkable = check;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.climate_popup_list_item, this, true);

        checkBox = findViewById(R.id.checkbox);
        // Writes the checkbox state into the model and notifies the listener only when the new
        // state is checked, not when it is cleared.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (ClimatePopupListItem.this.checkable != null) {
                    ClimatePopupListItem.this.checkable.setChecked(b);
                    if (b && listener != null) {
                        listener.checked();
                    }
                }

            }
        });
        TextView label = findViewById(R.id.label);
        label.setText(checkable.getLabel());

        refreshCheckbox();
    }

    /**
     * The parent, cast to ViewGroup, becomes the click target, so a tap anywhere in the containing
     * row toggles the item. This happens only once the view is attached and a parent exists.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        layout = (ViewGroup) getParent();
        layout.setOnClickListener(this);
    }

    public ClimatePopupListItem(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * Flips the model, notifies only on the change to checked, and then pushes the model state
     * into the checkbox so both stay in step.
     */
    @Override
    public void onClick(View view) {
        if (checkable != null) {
            checkable.setChecked(!checkable.isChecked());
            if (checkable.isChecked() && listener != null) {
                listener.checked();
            }
            refreshCheckbox();

        }
    }

    /**
     * Does nothing when no Checkable is bound.
     */
    private void refreshCheckbox() {
        if (checkable != null) {
            checkBox.setChecked(checkable.isChecked());
            invalidate();
        }
    }

    /**
     * Rebinds the row to another model, updating both the label and the checkbox to match it.
     */
    public void setCheckable(Checkable checkable) {
        this.checkable = checkable;
        TextView label = findViewById(R.id.label);
        label.setText(checkable.getLabel());
        refreshCheckbox();
    }

    public interface Checkable {
        boolean isChecked();

        void setChecked(boolean checked);

        String getLabel();
    }

    /**
     * Called with no arguments whenever the item becomes checked.
     */
    public interface CheckedListener {
        void checked();
    }
}
