/*
 * Lays out a SlideLockView 600 px wide in a bare activity, finds its knob and counts listener
 * calls in opened. Each test drives the slide with Home.drag along its middle line, then checks
 * the count, isOpen() and where the knob's translation ends.
 */
package com.zalvinia.sarah.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.testing.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The intercom's slide-to-open control: the knob must reach the end to open the door. */
@RunWith(RobolectricTestRunner.class)
public class SlideLockViewTest {

    /**
     * Width of the slide in pixels; a drag to x = WIDTH ends at its right edge.
     */
    private static final int WIDTH = 600;

    private SlideLockView slide;
    private View knob;
    private int opened;

    @Before
    public void layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        slide = new SlideLockView(activity);
        parent.addView(slide, new FrameLayout.LayoutParams(WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(parent);
        Home.idle();
        knob = slide.findViewById(R.id.slideKnob);
        // Set after layout; each call of the listener counts one opening.
        slide.setSlideLockListener(() -> opened++);
    }

    @Test
    public void slidToTheEndOpensOnce() {
        drag(knobCentre(), WIDTH);
        assertEquals(1, opened);
        assertTrue(slide.isOpen());

        // While open the knob cannot be dragged again.
        drag(knobCentre(), WIDTH);
        // Still 1: the second full drag must not call the listener again.
        assertEquals(1, opened);
    }

    @Test
    public void releasedHalfWaySpringsBack() {
        drag(knobCentre(), WIDTH / 2f);
        // Gives the knob a second to move back before its translation is checked.
        Home.idle(1000);
        assertEquals(0, opened);
        assertFalse(slide.isOpen());
        // Within half a pixel of 0, which is the knob's resting place.
        assertEquals(0f, knob.getTranslationX(), 0.5f);
    }

    @Test
    public void aTouchBesideTheKnobDoesNotSlide() {
        // Starts 20 px from the right end, away from the knob's resting place, and drags to the
        // end.
        drag(WIDTH - 20, WIDTH);
        assertEquals(0, opened);
        assertEquals(0f, knob.getTranslationX(), 0.5f);
    }

    private float knobCentre() {
        // getLeft leaves out translationX, so this is the knob's resting centre, where a drag must
        // start to grab it.
        return knob.getLeft() + knob.getWidth() / 2f;
    }

    private void drag(float fromX, float toX) {
        float y = slide.getHeight() / 2f;
        // Every point of the drag lies on the slide's middle line, half its height down.
        Home.drag(slide, fromX, y, toX, y, 5);
    }
}
