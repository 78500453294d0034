/*
 * Drives the demo home's surveillance screens under Robolectric. One test goes from the menu
 * through the camera list to each camera's details. The other opens one camera's details directly
 * and waits for its events and snapshot to load. Both read the screen state from the main
 * activity's current fragment after each step.
 */
package com.zalvinia.sarah.camera;

import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.idleUntil;
import static com.zalvinia.sarah.testing.DemoHome.inner;
import static com.zalvinia.sarah.testing.DemoHome.tapMenuRow;
import static com.zalvinia.sarah.testing.DemoHome.tapRow;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static com.zalvinia.sarah.testing.DemoHome.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.fragments.SurveillanceDetailsFragment;
import com.zalvinia.sarah.fragments.SurveillanceFragment;
import com.zalvinia.sarah.testing.DemoHome;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cameras in demo mode: the camera is opened from the menu or the camera list, and its recordings are listed. */
@RunWith(RobolectricTestRunner.class)
public class SurveillanceTest {

    /**
     * Camera id handed straight to SurveillanceDetailsFragment.getInstance, so the list is
     * skipped.
     */
    private static final int ENTRANCE_CAMERA = 23;

    @Rule
    public final DemoHome home = DemoHome.start();
    /**
     * Fields initialise in textual order, so home is already set when main reads it.
     */
    private final MainActivity main = home.main;

    /** Job 46: the menu opens the list of the home's cameras; the list opens the tapped one. */
    @Test
    public void menuAndCameraListOpenTheCameraScreen() {
        for (String camera : new String[]{"Entrance camera", "Terrace camera"}) {
            tapMenuRow(main, "Surveillance");
            idle(1000);
            assertTrue(main.getCurrentFragment() instanceof SurveillanceFragment);
            // The row is picked by its text, which must then match the title the details screen
            // shows.
            tapRow((ListView) main.getCurrentFragment().getView().findViewById(R.id.listView), camera);
            assertTrue(main.getCurrentFragment() instanceof SurveillanceDetailsFragment);
            assertEquals(camera, text(main.getCurrentFragment().getView(), R.id.title));
            // Returning to the root without animation lets the next pass open the menu from an
            // empty stack.
            main.popToRoot(false);
        }
    }

    /** Job 48: the camera's events are fetched, listed by time, and the newest one is shown with its snapshot. */
    @Test
    public void cameraRecordingsAreListedAndTheNewestIsShown() throws Exception {
        main.pushFragment(SurveillanceDetailsFragment.getInstance(ENTRANCE_CAMERA), false);
        SurveillanceDetailsFragment details = (SurveillanceDetailsFragment) main.getCurrentFragment();
        // Events load asynchronously, so the check idles a second at a time until the fragment
        // holds one.
        idleUntil(() -> {
            idle(1000);
            return details.getEvent() != null;
        });
        assertEquals(8, details.getEvent().getId());

        // The events list belongs to the details screen's first child fragment, not to its own
        // view.
        StickyListHeadersListView events = (StickyListHeadersListView) details.getChildFragmentManager()
                .getFragments().get(0).getView().findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // Each row is built through the adapter with no recycled view, so rows outside the shown
        // area are read too.
        for (int position = 0; position < events.getAdapter().getCount(); position++) {
            rows.addAll(texts(events.getAdapter().getView(position, null, events)));
        }
        assertTrue(rows.toString(), rows.contains("Motion detected"));
        assertTrue(rows.toString(), rows.contains("Visitor at the door"));
        // The list keeps only this camera's events, so another device's event text must be absent.
        assertTrue("an event of another device is listed", !rows.contains("Doorbell"));

        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.eventIndicator).getVisibility());
        ImageView snapshot = details.getView().findViewById(R.id.imageView);
        // The snapshot arrives after the event, and polling stops once the image view holds a
        // bitmap.
        idleUntil(() -> {
            idle(1000);
            return snapshot.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) snapshot.getDrawable()).getBitmap() != null;
        });

        // Clicking the row at position 1 with item id 9 must switch the shown event from 8 to 9.
        inner(events).performItemClick(null, 1, 9);
        idle(1000);
        assertEquals(9, details.getEvent().getId());
    }
}
