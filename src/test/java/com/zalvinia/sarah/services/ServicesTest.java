/*
 * Checks the demo home's screens without a hub: views with their floor plans and device markers,
 * weather and forecast, the system-message history with its details, and sharing a log file by
 * mail. Each test reaches a screen through the menu or by pushing its fragment, then reads the
 * views directly. Wherever content is loaded or drawn later, the test idles until it appears. The
 * expected values are the demo home's fixed data.
 */
package com.zalvinia.sarah.services;

import static com.zalvinia.sarah.testing.DemoHome.findText;
import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.idleUntil;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static com.zalvinia.sarah.testing.DemoHome.tapMenuRow;
import static com.zalvinia.sarah.testing.DemoHome.tapRow;
import static com.zalvinia.sarah.testing.DemoHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.fragments.LogsFragment;
import com.zalvinia.sarah.fragments.SystemMessagesDetailFragment;
import com.zalvinia.sarah.fragments.SystemMessagesFragment;
import com.zalvinia.sarah.fragments.SystemMessagesListFragment;
import com.zalvinia.sarah.fragments.ViewFragment;
import com.zalvinia.sarah.fragments.ViewsFragment;
import com.zalvinia.sarah.fragments.WeatherFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.views.FloorPlanDeviceMarkerView;
import com.zalvinia.sarah.views.FloorPlanView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 64, 65, 67 and 68: views, weather, system messages and sending logs in the demo home. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Used as a JUnit rule, so a new demo home is started for each test.
     */
    @Rule
    public final DemoHome home = DemoHome.start();
    /**
     * Initialised from home, so it relies on the rule field being declared, and therefore set,
     * first.
     */
    private final MainActivity main = home.main;

    /** Job 64. */
    @Test
    public void aViewFromTheListShowsItsPlanWhoseMarkerOpensTheDevice() throws InterruptedException {
        tapMenuRow(main, "Views");
        ViewsFragment views = (ViewsFragment) main.getCurrentFragment();
        ListView list = views.getView().findViewById(R.id.listView);
        // The demo home has two views; position 1, clicked next, is "Upper floor".
        assertEquals(2, list.getCount());
        // Clicking with a null view is enough to trigger the list's click listener; idle() then
        // lets the fragment change run.
        list.performItemClick(null, 1, 0);
        idle();

        ViewFragment plan = (ViewFragment) main.getCurrentFragment();
        assertEquals("Upper floor", text(plan.getView(), R.id.title));
        ViewGroup container = plan.getView().findViewById(R.id.floorPlanViewContainer);
        ViewGroup markers = ((FloorPlanView) container.findViewById(R.id.floorPlanView)).getMarkerLayout();
        // Markers are added to the plan only after it has loaded, so the test waits for the first
        // one.
        idleUntil(() -> markers.getChildCount() > 0);
        assertEquals(1, markers.getChildCount());
        // The one marker on this plan carries display item 4.
        assertEquals(4, ((FloorPlanDeviceMarkerView) markers.getChildAt(0)).getViewItem().getDisplayItem());

        // the bedside light sits in the middle of the 320 x 240 plan
        tap(container, 160, 120);
        // Tapping the marker opens a child fragment under the tag "19"; the test only checks that
        // it exists.
        assertNotNull(plan.getChildFragmentManager().findFragmentByTag("19"));
    }

    /** Job 65. */
    @Test
    public void weatherShowsCurrentValuesAndTheForecast() {
        tapMenuRow(main, "Weather");
        WeatherFragment weather = (WeatherFragment) main.getCurrentFragment();
        View screen = weather.getView();
        // Fixed values from the demo weather data.
        assertEquals("Demo data", text(screen, R.id.copyright));
        assertEquals("4.5", text(screen, R.id.outsideTemperature));
        assertEquals("21.5", text(screen, R.id.insideTemperature));
        assertEquals("SW", text(screen, R.id.windDirection));

        tap(screen, R.id.wetterTab);
        // The forecast tab switches the pager to page 1 and marks the tab as selected.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(screen.findViewById(R.id.wetterTab).isSelected());
        assertEquals("Sample Town", text(screen, R.id.localityName));
        ViewGroup forecast = screen.findViewById(R.id.forecastLayout);
        assertEquals(6, forecast.getChildCount()); // three days, each with its separator line
        // The first day block must be labelled "tomorrow" and show 8.0°.
        assertNotNull(findText(forecast.getChildAt(0), main.getString(R.string.WEATHER_TOMORROW)));
        assertNotNull(findText(forecast.getChildAt(0), "8.0°"));
    }

    /** Job 67. */
    @Test
    public void systemMessagesListTheEventsAndOpenTheirDetails() throws InterruptedException {
        tapMenuRow(main, main.getString(R.string.MENU_CELL_HISTORY));
        SystemMessagesFragment messages = (SystemMessagesFragment) main.getCurrentFragment();
        // The first child fragment holds the list of all messages.
        SystemMessagesListFragment all = (SystemMessagesListFragment) messages.getChildFragmentManager().getFragments().get(0);
        StickyListHeadersListView list = all.getView().findViewById(R.id.listView);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        // The demo home has nine system events.
        assertEquals(9, list.getAdapter().getCount());

        tapRow(list, "Doorbell");
        // Tapping a row pushes the detail screen for that event.
        SystemMessagesDetailFragment detail = (SystemMessagesDetailFragment) main.getCurrentFragment();
        assertEquals("Doorbell", text(detail.getView(), R.id.titleLabel));
        assertEquals("Front door intercom", text(detail.getView(), R.id.subtitleLabel));
    }

    /** Job 68. */
    @Test
    public void aLogFileIsListedAndSharedReadablyByMail() throws Exception {
        SarahLog.d("ServicesTest", "marker for the log file");
        // Log files are named by the current date with Locale.US, so the digits do not depend on
        // the device locale.
        String name = "sarah_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log";
        File file = new File(new File(main.getFilesDir(), "logs"), name);
        // The log line may reach the file later. contains returns false while the file is missing,
        // so the test polls until the marker is there.
        idleUntil(() -> contains(file, "marker for the log file"));

        // Pushed directly rather than through the menu.
        main.pushFragment(new LogsFragment(), false);
        idle();
        ListView list = main.getCurrentFragment().getView().findViewById(R.id.listView);
        // The newest file, today's, must be the first item.
        assertEquals(name, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Logs of Sarah DEMO", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The log is shared as a content address rather than a file path.
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // the file provider finds the file behind the address it was given
        try (Cursor shared = main.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(name, shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size reported through the provider must equal the file's length on disk.
            assertEquals(file.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /**
     * Returns false while the file does not exist, and otherwise reads all of it as UTF-8. An
     * IOException is rethrown unchecked so the method can be used inside the lambda passed to
     * idleUntil.
     */
    private static boolean contains(File file, String text) {
        try {
            return file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
