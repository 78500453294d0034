package com.zalvinia.sarah.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.fragments.SurveillanceDetailsFragment;
import com.zalvinia.sarah.fragments.SurveillanceFragment;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Cameras in demo mode: the camera is opened from the menu or the camera list, and its recordings are listed. */
@RunWith(RobolectricTestRunner.class)
public class SurveillanceTest {

    private static final int ENTRANCE_CAMERA = 23;

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startDemo() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    @After
    public void leaveDemo() {
        controller.pause().stop().destroy();
        idle();
        Utils.data().setDemoMode(false);
    }

    /** Job 46: the menu opens the only camera straight away; the camera list opens the tapped one. */
    @Test
    public void menuAndCameraListOpenTheCameraScreen() {
        main.switchToTab(SarahActivity.TAB_MENU);
        idle();
        ListView menu = LiveHome.innerList(main.getCurrentFragment().getView().findViewById(R.id.list));
        LiveHome.clickRow(menu, "Surveillance");

        SurveillanceDetailsFragment details = (SurveillanceDetailsFragment) main.getCurrentFragment();
        assertEquals("Entrance camera", LiveHome.text(details.getView(), R.id.title));

        main.popCurrentFragment(false);
        main.pushFragment(new SurveillanceFragment(), false);
        idle();
        LiveHome.clickRow((ListView) main.getCurrentFragment().getView().findViewById(R.id.listView), "Entrance camera");
        assertTrue(main.getCurrentFragment() instanceof SurveillanceDetailsFragment);
        assertEquals("Entrance camera", LiveHome.text(main.getCurrentFragment().getView(), R.id.title));
    }

    /** Job 48: the camera's events are fetched, listed by time, and the newest one is shown with its snapshot. */
    @Test
    public void cameraRecordingsAreListedAndTheNewestIsShown() throws Exception {
        main.pushFragment(SurveillanceDetailsFragment.getInstance(ENTRANCE_CAMERA), false);
        SurveillanceDetailsFragment details = (SurveillanceDetailsFragment) main.getCurrentFragment();
        for (int i = 0; i < 50 && details.getEvent() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull("no event was selected", details.getEvent());
        assertEquals(8, details.getEvent().getId());

        StickyListHeadersListView events = (StickyListHeadersListView) details.getChildFragmentManager()
                .getFragments().get(0).getView().findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < events.getAdapter().getCount(); position++) {
            rows.addAll(LiveHome.texts(events.getAdapter().getView(position, null, events)));
        }
        assertTrue(rows.toString(), rows.contains("Motion detected"));
        assertTrue(rows.toString(), rows.contains("Visitor at the door"));
        assertTrue("an event of another device is listed", !rows.contains("Doorbell"));

        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.eventIndicator).getVisibility());
        ImageView snapshot = (ImageView) details.getView().findViewById(R.id.imageView);
        for (int i = 0; i < 50 && shown(snapshot) == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull("the event snapshot was not loaded", shown(snapshot));

        LiveHome.innerList(events).performItemClick(null, 1, 9);
        idle();
        assertEquals(9, details.getEvent().getId());
    }

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static void idle() {
        LiveHome.idle();
    }
}
