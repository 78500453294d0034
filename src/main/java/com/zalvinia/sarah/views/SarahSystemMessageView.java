/*
 * Shows one system message as a row with an HH:mm time, a main label and a bottom label. The
 * warning flag switches the bottom label's colour, the left icon and the right arrow to their red
 * versions. The convenience constructor inflates the row through the two-argument constructor and
 * then fills it with set. set can be called again later to refill the same row.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class SarahSystemMessageView extends RelativeLayout {


    public SarahSystemMessageView(Context context, Date time, String label, String bottomLabel,
                                  boolean hasWarning) {
        // Must come first, because set looks up child views that exist only after the layout has
        // been inflated.
        this(context, null);
        set(time, label, bottomLabel, hasWarning);
    }

    /**
     * Hour and minute are read in the zone returned by Utils.getSarahTimeZone rather than the
     * default Calendar zone. Zero padding turns 9:05 into "09:05".
     */
    public void set(Date time, String label, String bottomLabel, boolean hasWarning) {
        Calendar c = Calendar.getInstance(Utils.getSarahTimeZone());
        c.setTime(time);
        String timeText = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        ((TextView) findViewById(R.id.timeLabel)).setText(timeText);
        ((TextView) findViewById(R.id.label)).setText(label);
        TextView bottomLabelTv = ((TextView) findViewById(R.id.bottomLabel));
        bottomLabelTv.setText(bottomLabel);
        bottomLabelTv.setTextColor(UI.getColor(getContext(), hasWarning ? R.color.fireEngineRed : R.color.warmGreyThree));
        ((ImageView) findViewById(R.id.leftIcon)).setImageResource(hasWarning ? R.drawable.icn_systemmessages_attention : R.drawable.icn_systemmessages_circle);
        ((ImageView) findViewById(R.id.rightIcon)).setImageResource(hasWarning ? R.drawable.btn_next_red : R.drawable.btn_next);
    }

    public SarahSystemMessageView(Context context) {
        this(context, null);
    }

    public SarahSystemMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.systemmessages_item, this, true);
    }
}
