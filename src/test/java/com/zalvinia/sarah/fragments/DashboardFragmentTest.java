package com.zalvinia.sarah.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.WidgetView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The demo home's dashboard: opening widgets (job 14), editing the layout (15), resetting a home status tile (16). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class DashboardFragmentTest {

    private static final int HOME_STATUS_ITEM = 2;
    private static final int OUTSIDE_ITEM = 3;
    private static final int WINDOWS_OPEN = 42;

    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void openDemoDashboard() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        activity = main.get();
        assertTrue(activity.getCurrentFragment() instanceof DashboardFragment);
    }

    @After
    public void leaveDemoMode() {
        main.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    @Test
    public void tappingAWidgetOpensItsDeviceOrTellsTheServiceIsNotInTheDemo() {
        widget("Living room").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof DetailsFragment);
        assertTrue(textShown(activity.getCurrentFragment().getView(), "Thermostat"));

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        DashboardFragment dashboard = (DashboardFragment) activity.getCurrentFragment();

        widget("Security").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dashboard, activity.getCurrentFragment());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.DEMO_MODE_ALERT_TEXT),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void hidingAWidgetInEditModeIsSavedAndLeavesTheDashboard() throws Exception {
        View edit = activity.findViewById(R.id.btnEdit);
        edit.performClick();
        View toggle = widget("Outside").findViewById(R.id.toggle_button);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();

        Thread.sleep(650); // the Edit/Done button ignores taps less than 600 ms apart
        edit.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, widget("Outside").getVisibility());
        assertEquals(View.VISIBLE, widget("Living room").getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("wait"));
        Utils.data().invalidate();
        assertEquals(false, storedItem(OUTSIDE_ITEM).isVisible());
        assertEquals(true, storedItem(HOME_STATUS_ITEM).isVisible());
    }

    @Test
    public void resettingAHomeStatusTileKeepsTheWidgetInPlace() {
        activity.resetHomeStatusWidgetState(HOME_STATUS_ITEM, WINDOWS_OPEN);
        ShadowLooper.idleMainLooper();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("wait"));
        assertEquals(View.VISIBLE, widget("Home status").getVisibility());
        Utils.data().invalidate();
        WidgetItem stored = storedItem(HOME_STATUS_ITEM);
        assertTrue(stored.isVisible());
        assertEquals(2, stored.getSortOrder());
    }

    private WidgetView widget(String title) {
        ViewGroup grid = activity.getCurrentFragment().getView().findViewById(R.id.widgetGridLayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            WidgetView widget = (WidgetView) grid.getChildAt(i);
            if (title.equals(widget.getWidgetItem().getTitle())) {
                return widget;
            }
        }
        throw new AssertionError("no widget " + title);
    }

    private static WidgetItem storedItem(int id) {
        for (WidgetItem item : Utils.data().getWidgetItems()) {
            if (item.getId() == id) {
                return item;
            }
        }
        throw new AssertionError("no widget item " + id);
    }

    private static boolean textShown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (textShown(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
