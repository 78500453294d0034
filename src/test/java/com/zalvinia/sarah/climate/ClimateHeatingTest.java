/*
 * Exercises the climate service's heating settings screen against a live home. Each test taps a
 * control and checks the request the app sends for the service. It then polls the reread service
 * status until the stored value follows, and reads the screen back. Setup opens the climate screen
 * and its settings before every test, and teardown closes the home. Helpers find list rows again
 * on each call, because the list is rebuilt after every status refresh. Dialogs are found by their
 * class-name tag.
 */
package com.zalvinia.sarah.climate;

import static com.zalvinia.sarah.testing.LiveHome.idle;
import static com.zalvinia.sarah.testing.LiveHome.idleUntil;
import static com.zalvinia.sarah.testing.LiveHome.inner;
import static com.zalvinia.sarah.testing.LiveHome.shownRow;
import static com.zalvinia.sarah.testing.LiveHome.tap;
import static com.zalvinia.sarah.testing.LiveHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.dialogs.DateTimePickerDialogFragment;
import com.zalvinia.sarah.dialogs.SelectPreheatDialogFragment;
import com.zalvinia.sarah.fragments.ClimateFragment;
import com.zalvinia.sarah.fragments.ClimateHeatingFragment;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahFiveRadioTick;
import com.zalvinia.sarah.views.SarahRadioTick;
import com.zalvinia.sarah.views.SarahTickButton;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 43: the climate service's heating/cooling settings against the live backend and a local hub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ClimateHeatingTest {

    /**
     * Id passed to sentStatus to await the change requests for the climate service.
     */
    private static final int CLIMATE = 1;

    private LiveHome home;
    private ClimateHeatingFragment heating;

    @Before
    public void openHeatingSettings() throws Exception {
        home = LiveHome.open();
        ClimateZonesTest.openClimate(home.main);
        assertTrue(home.main.getCurrentFragment() instanceof ClimateFragment);
        // The settings button replaces the climate screen, so the current fragment afterwards is
        // the heating screen.
        tap(home.main.getCurrentFragment().getView(), R.id.settings);
        heating = (ClimateHeatingFragment) home.main.getCurrentFragment();
    }

    @After
    public void close() {
        home.close();
    }

    /** The first list row holding a view with this id, looked up again after every refresh. */
    private View rowWith(int id) {
        // Only rows currently laid out are children, so a row scrolled out of view is not found
        // and the lookup fails.
        ViewGroup rows = inner(heating.getView().findViewById(R.id.listView));
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(id) != null) {
                return rows.getChildAt(i);
            }
        }
        // The failure names the missing id by its resource entry name rather than its number.
        throw new AssertionError("no row with " + heating.getResources().getResourceEntryName(id));
    }

    /**
     * Several rows hold a view with the tick id, so this row is picked by its label text instead.
     */
    private View coolingRow() {
        return shownRow(inner(heating.getView().findViewById(R.id.listView)), R.id.label,
                heating.getString(R.string.CLIMATE_HEATING_HAS_COOLING));
    }

    /** Waits for the change request and returns what was sent. */
    private JsonObject sent() throws InterruptedException {
        return home.sentStatus(CLIMATE);
    }

    private static ServiceStatus stored() {
        // Invalidating first makes the next read return the current status rather than a cached
        // one.
        Utils.data().invalidate();
        return Utils.data().getService("climate").getStatus();
    }

    private DialogFragment dialog(Class<?> type) {
        // Idling first lets the pending show transaction commit, so the dialog can be found by its
        // tag, the class's simple name.
        idle();
        DialogFragment dialog = (DialogFragment) heating.getChildFragmentManager().findFragmentByTag(type.getSimpleName());
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void summerModeHolidaysAndAwayProfileAreSetOnTheService() throws Exception {
        View winter = heating.getView().findViewById(R.id.winterMode);
        View summer = heating.getView().findViewById(R.id.summerMode);
        // Winter is the starting mode, so the summer click is a real change.
        assertTrue(winter.isSelected());
        summer.performClick();
        assertEquals(200, sent().get("climate_mode").getAsInt());
        // Selection is checked only after the stored mode matches, since the buttons follow the
        // refreshed status.
        idleUntil(() -> stored().getClimateMode() == 200);
        assertTrue(summer.isSelected());
        assertFalse(winter.isSelected());

        ((SarahRadioTick) rowWith(R.id.radioTick).findViewById(R.id.radioTick)).findViewById(R.id.tickB)
                .findViewById(R.id.tick).performClick();
        // The click above, on the holiday row's radio tick, must send holiday mode as active.
        assertTrue(sent().get("holiday_mode_active").getAsBoolean());
        idleUntil(() -> stored().holidayModeActive());

        SarahFiveRadioTick away = rowWith(R.id.fiveRadioTick).findViewById(R.id.fiveRadioTick);
        // Option tick4 of the away-profile row must send profile value 200, the same value then
        // awaited in storage.
        away.findViewById(R.id.tick4).findViewById(R.id.tick).performClick();
        assertEquals(200, sent().get("away_climate_profile").getAsInt());
        idleUntil(() -> stored().getAwayClimateProfile() == 200);

        rowWith(R.id.dateFrom).findViewById(R.id.dateFrom).performClick();
        View picker = dialog(DateTimePickerDialogFragment.class).getView();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2027, Calendar.JULY, 1);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(10);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(30);
        // Confirming the picker sends the chosen moment as year-month-dayThour:minute:second, and
        // the row later shows it as day.month.year | hour:minute.
        picker.findViewById(R.id.btnOk).performClick();
        assertEquals("2027-07-01T10:30:00", sent().get("holiday_begin").getAsString());
        idleUntil(() -> stored().getHolidayBegin() != null);
        // The extra second lets the list redraw after the stored status changes, before the row is
        // read.
        idle(1000);
        assertEquals("01.07.2027 | 10:30", text(rowWith(R.id.dateFrom).findViewById(R.id.dateFrom), R.id.value));
    }

    /** The rows show what the service holds: has-cooling stays ticked, a one-hour pre-heat reads as such. */
    @Test
    public void coolingAndPreheatRowsShowTheStoredValues() throws Exception {
        SarahTickButton cooling = coolingRow().findViewById(R.id.tick);
        // Cooling starts off, so one click must turn it on.
        assertFalse(cooling.getState());
        cooling.performClick();
        assertTrue(sent().get("has_cooling").getAsBoolean());
        idleUntil(() -> stored().hasCooling());
        idle(1000);
        // The row is looked up again because the refresh rebuilds the list's views.
        assertTrue(((SarahTickButton) coolingRow().findViewById(R.id.tick)).getState());

        rowWith(R.id.preheatEndHoliday).findViewById(R.id.preheatEndHoliday).performClick();
        View picker = dialog(SelectPreheatDialogFragment.class).getView();
        ((NumberPicker) picker.findViewById(R.id.preheatHours)).setValue(1);
        ((NumberPicker) picker.findViewById(R.id.preheatMinutes)).setValue(0);
        picker.findViewById(R.id.btnOk).performClick();
        // One hour and zero minutes are sent as 1 × 60 + 0 = 60 minutes and shown back as "1h
        // 0min".
        assertEquals(60, sent().get("holiday_prestart").getAsInt());
        idleUntil(() -> stored().getHolidayPrestart() == 60);
        idle(1000);
        assertEquals("1h 0min", text(rowWith(R.id.preheatEndHoliday).findViewById(R.id.preheatEndHoliday), R.id.value));
    }
}
