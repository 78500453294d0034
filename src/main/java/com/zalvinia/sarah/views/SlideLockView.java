/*
 * Intercom door variant of the slide control. A completed slide shows the open title and calls the
 * listener, and setState() sets the control open or closed from outside. While it is open with a
 * known lock time, updateOpenLabel() writes the whole seconds left and reposts the countdown
 * runnable on the view's handler. When the time passes, close() resets the label, openedTo and the
 * pending callback.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.UI;

import java.util.Date;

/**
 * Slide-to-open control of the intercom door. Sliding the knob to the end asks the listener to
 * open the door; {@link #setState(boolean, Date)} shows the door open, counting down to the time
 * it locks again.
 */
public class SlideLockView extends SlideControl {

    public interface SlideLockListener {
        void open();
    }

    private SlideLockListener slideLockListener;
    private Date openedTo;

    /**
     * Reposted by updateOpenLabel(). Every path there and in close() removes it first, so at most
     * one tick is pending.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            updateOpenLabel();
        }
    };

    public SlideLockView(Context context) {
        this(context, null);
    }

    public SlideLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTrackColor(UI.getColor(context, R.color.brightBlue));
        label.setText(R.string.INTERCOM_SLIDE_TITLE);
    }

    public void setSlideLockListener(SlideLockListener slideLockListener) {
        this.slideLockListener = slideLockListener;
    }

    @Override
    protected void onOpened() {
        label.setText(R.string.INTERCOM_SLIDE_OPEN_TITLE);
        if (slideLockListener != null) {
            slideLockListener.open();
        }
    }

    /**
     * @param open     true shows the door open, false closes the control
     * @param openedTo when the door locks again (local clock), or null when unknown
     */
    public void setState(boolean open, Date openedTo) {
        if (!open) {
            close();
            return;
        }
        // Stored before showOpen() because updateOpenLabel() reads it right after.
        this.openedTo = openedTo;
        showOpen();
        updateOpenLabel();
    }

    /**
     * Shows the seconds left until openedTo, once a second; at the end the control closes.
     */
    private void updateOpenLabel() {
        removeCallbacks(countdown);
        if (!isOpen()) {
            return;
        }
        // Without a lock time the plain open title stays and no countdown is posted.
        if (openedTo == null) {
            label.setText(R.string.INTERCOM_SLIDE_OPEN_TITLE);
            return;
        }
        long left = openedTo.getTime() - System.currentTimeMillis();
        if (left <= 0) {
            close();
            return;
        }
        // Rounds up to whole seconds: 4200 ms left shows 5.
        long seconds = (left + 999) / 1000;
        label.setText(getContext().getString(R.string.INTERCOM_SLIDE_OPEN_FOR_TITLE).replace("%s", String.valueOf(seconds)));
        // Delay to the next whole-second boundary. With 4200 ms left and 5 shown, it posts after
        // 4200-4000 = 200 ms, when 4000 ms remain and 4 shows. Later ticks come every 1000 ms
        // until left reaches 0 and the control closes.
        postDelayed(countdown, left - (seconds - 1) * 1000);
    }

    @Override
    public void close() {
        removeCallbacks(countdown);
        openedTo = null;
        super.close();
        // The label is reset after super.close(), because the base only restores its alpha.
        label.setText(R.string.INTERCOM_SLIDE_TITLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending tick so the countdown does not keep reposting once the view leaves the
        // window.
        removeCallbacks(countdown);
        super.onDetachedFromWindow();
    }
}
