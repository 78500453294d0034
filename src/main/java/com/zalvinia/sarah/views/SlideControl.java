/*
 * Implements a slide-to-confirm control: the constructor inflates the shared layout and styles a
 * rounded track and an oval knob, and onTouchEvent moves the knob through its translationX. A drag
 * starts on ACTION_DOWN near the knob and follows the finger on ACTION_MOVE, clamped to
 * maxTravel(). On ACTION_UP the knob either snaps to the end and the subclass's onOpened() runs,
 * or it animates back through close(). The open and dragging flags are shared by the touch
 * handling, close(), showOpen() and onSizeChanged(), which moves an open knob to the new end after
 * a resize.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.UI;

/**
 * Rounded track with a round knob that the user drags to the right end to trigger an action
 * (shared by SlideLockView and SlideLockViewDisarm). Released before 80 % of the way, the knob
 * slides back; released after, the control stays open until {@link #close()}.
 */
abstract class SlideControl extends FrameLayout {

    /**
     * Fraction of maxTravel() the knob must reach on release to open: with 200 px of travel, 160
     * px opens and 159 px springs back.
     */
    private static final float OPEN_THRESHOLD = 0.8f;
    private static final long ANIMATION_MS = 150;

    protected final TextView label;
    private final View knob;
    private final GradientDrawable track;
    /**
     * Set by a successful release or showOpen() and cleared by close(); while it is set,
     * ACTION_DOWN never starts a drag.
     */
    private boolean open;
    private boolean dragging;
    /**
     * X of the ACTION_DOWN. During the drag the knob offset is the finger's distance from this
     * point, not the finger's absolute position.
     */
    private float downX;

    SlideControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.slide_lock_view, this, true);
        label = findViewById(R.id.slideLabel);
        knob = findViewById(R.id.slideKnob);

        float density = getResources().getDisplayMetrics().density;
        track = new GradientDrawable();
        // The corner radius is half the 56 dp minimum height, so at that height the track ends are
        // full semicircles.
        track.setCornerRadius(28 * density);
        setBackground(track);
        setMinimumHeight((int) (56 * density));

        GradientDrawable knobShape = new GradientDrawable();
        knobShape.setShape(GradientDrawable.OVAL);
        knobShape.setColor(UI.getColor(context, R.color.whiteTwo));
        knob.setBackground(knobShape);
    }

    /**
     * Called once the knob has been released at the right end.
     */
    protected abstract void onOpened();

    protected void setTrackColor(int color) {
        track.setColor(color);
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Puts the knob back to the start.
     */
    public void close() {
        open = false;
        dragging = false;
        knob.animate().translationX(0).setDuration(ANIMATION_MS).start();
        label.setAlpha(1f);
    }

    /**
     * Shows the control as open (knob at the end) without calling onOpened.
     */
    protected void showOpen() {
        open = true;
        knob.animate().translationX(maxTravel()).setDuration(ANIMATION_MS).start();
        label.setAlpha(1f);
    }

    /**
     * Room the knob can travel: the content width minus the knob width and its horizontal margins.
     * It is floored at 0, so an unmeasured or too-narrow view gives no travel. For example, 300 px
     * wide with 16 px padding each side, a 56 px knob and 4 px margins each side gives 300-32-56-8
     * = 204.
     */
    private float maxTravel() {
        LayoutParams lp = (LayoutParams) knob.getLayoutParams();
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - knob.getWidth() - lp.leftMargin - lp.rightMargin);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize changes maxTravel(), so an open knob jumps without animation to the new end. A
        // closed knob sits at 0 and needs nothing.
        if (open) {
            knob.setTranslationX(maxTravel());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes every touch from the children, so the label and knob never consume one and
        // onTouchEvent sees the whole gesture.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means a disabled control gets no further events of that
        // gesture.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            // The hit test uses the knob's visible position (layout edges plus translation),
            // widened by half its width on each side. A 56 px knob laid out at 20..76 accepts x
            // from -8 to 104.
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the knob starts a drag, and not while open.
                dragging = !open && x >= knob.getLeft() + knob.getTranslationX() - knob.getWidth() / 2f
                        && x <= knob.getRight() + knob.getTranslationX() + knob.getWidth() / 2f;
                downX = x;
                if (dragging) {
                    // Stops a scrolling parent from taking over the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false for a miss leaves the gesture to the parent, and its later
                // events do not come here.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float max = maxTravel();
                    // Clamped to [0, max], so a finger moved left of downX keeps the knob at 0.
                    float dx = Math.max(0, Math.min(max, x - downX));
                    knob.setTranslationX(dx);
                    // The label fades as the knob travels, reaching alpha 0.5 at half way. With no
                    // travel room it stays opaque, which also avoids dividing by zero.
                    label.setAlpha(max > 0 ? 1f - dx / max : 1f);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float max = maxTravel();
                    // max > 0 rules out opening when there is no room, where 0 >= 0 would
                    // otherwise pass.
                    if (max > 0 && knob.getTranslationX() >= max * OPEN_THRESHOLD) {
                        // showOpen() runs first, so isOpen() is already true inside the subclass's
                        // onOpened().
                        showOpen();
                        onOpened();
                    } else {
                        close();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    close();
                }
                // A cancelled drag springs back. An earlier open state is kept, because close()
                // runs only while dragging.
                return true;
        }
        return dragging;
    }
}
