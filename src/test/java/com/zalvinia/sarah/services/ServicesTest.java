package com.zalvinia.sarah.services;

import static com.zalvinia.sarah.automation.DemoHome.findText;
import static com.zalvinia.sarah.automation.DemoHome.idle;
import static com.zalvinia.sarah.automation.DemoHome.tap;
import static com.zalvinia.sarah.automation.DemoHome.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.automation.DemoHome;
import com.zalvinia.sarah.fragments.LogsFragment;
import com.zalvinia.sarah.fragments.SystemMessagesDetailFragment;
import com.zalvinia.sarah.fragments.SystemMessagesFragment;
import com.zalvinia.sarah.fragments.SystemMessagesListFragment;
import com.zalvinia.sarah.fragments.ViewFragment;
import com.zalvinia.sarah.fragments.ViewsFragment;
import com.zalvinia.sarah.fragments.WeatherFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.views.FloorPlanDeviceMarkerView;
import com.zalvinia.sarah.views.FloorPlanView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 64, 65, 67 and 68: views, weather, system messages and sending logs in the demo home. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private DemoHome home;
    private MainActivity main;

    @Before
    public void openDemoHome() {
        home = DemoHome.start();
        main = home.main;
    }

    @After
    public void leaveDemoMode() {
        home.stop();
    }

    /** Job 64. */
    @Test
    public void aViewFromTheListShowsItsPlanWhoseMarkerOpensTheDevice() throws InterruptedException {
        home.tapMenuRow("Views");
        ViewsFragment views = (ViewsFragment) main.getCurrentFragment();
        ListView list = views.getView().findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 0);
        idle();

        ViewFragment plan = (ViewFragment) main.getCurrentFragment();
        assertEquals("Upper floor", ((TextView) plan.getView().findViewById(R.id.title)).getText().toString());
        ViewGroup container = plan.getView().findViewById(R.id.floorPlanViewContainer);
        ViewGroup markers = ((FloorPlanView) container.findViewById(R.id.floorPlanView)).getMarkerLayout();
        for (int i = 0; i < 400 && markers.getChildCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, markers.getChildCount());
        assertEquals(4, ((FloorPlanDeviceMarkerView) markers.getChildAt(0)).getViewItem().getDisplayItem());

        // the bedside light sits in the middle of the 320 x 240 plan
        long t = SystemClock.uptimeMillis();
        touch(container, t, MotionEvent.ACTION_DOWN, 160, 120);
        touch(container, t + 50, MotionEvent.ACTION_UP, 160, 120);
        idle();
        assertNotNull(plan.getChildFragmentManager().findFragmentByTag("19"));
    }

    /** Job 65. */
    @Test
    public void weatherShowsCurrentValuesAndTheForecast() {
        home.tapMenuRow("Weather");
        WeatherFragment weather = (WeatherFragment) main.getCurrentFragment();
        View screen = weather.getView();
        assertEquals("Demo data", ((TextView) screen.findViewById(R.id.copyright)).getText().toString());
        assertEquals("4.5", ((TextView) screen.findViewById(R.id.outsideTemperature)).getText().toString());
        assertEquals("21.5", ((TextView) screen.findViewById(R.id.insideTemperature)).getText().toString());
        assertEquals("SW", ((TextView) screen.findViewById(R.id.windDirection)).getText().toString());

        tap(screen.findViewById(R.id.wetterTab));
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(screen.findViewById(R.id.wetterTab).isSelected());
        assertEquals("Sample Town", ((TextView) screen.findViewById(R.id.localityName)).getText().toString());
        ViewGroup forecast = screen.findViewById(R.id.forecastLayout);
        assertEquals(6, forecast.getChildCount()); // three days, each with its separator line
        assertNotNull(findText(forecast.getChildAt(0), main.getString(R.string.WEATHER_TOMORROW)));
        assertNotNull(findText(forecast.getChildAt(0), "8.0°"));
    }

    /** Job 67. */
    @Test
    public void systemMessagesListTheEventsAndOpenTheirDetails() throws InterruptedException {
        home.tapMenuRow(main.getString(R.string.MENU_CELL_HISTORY));
        SystemMessagesFragment messages = (SystemMessagesFragment) main.getCurrentFragment();
        SystemMessagesListFragment all = (SystemMessagesListFragment) messages.getChildFragmentManager().getFragments().get(0);
        StickyListHeadersListView list = all.getView().findViewById(R.id.listView);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(9, list.getAdapter().getCount());

        tapRow(list, "Doorbell");
        SystemMessagesDetailFragment detail = (SystemMessagesDetailFragment) main.getCurrentFragment();
        assertEquals("Doorbell", ((TextView) detail.getView().findViewById(R.id.titleLabel)).getText().toString());
        assertEquals("Front door intercom", ((TextView) detail.getView().findViewById(R.id.subtitleLabel)).getText().toString());
    }

    /** Job 68. */
    @Test
    public void aLogFileIsListedAndSharedReadablyByMail() throws Exception {
        SarahLog.d("ServicesTest", "marker for the log file");
        String name = "sarah_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log";
        File file = new File(new File(main.getFilesDir(), "logs"), name);
        for (int i = 0; i < 200 && !contains(file, "marker for the log file"); i++) {
            Thread.sleep(20);
        }

        main.pushFragment(new LogsFragment(), false);
        idle();
        ListView list = main.getCurrentFragment().getView().findViewById(R.id.listView);
        assertEquals(name, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Logs of Sarah DEMO", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // the file provider finds the file behind the address it was given
        try (Cursor shared = main.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(name, shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private static boolean contains(File file, String text) throws Exception {
        return file.exists() && new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
