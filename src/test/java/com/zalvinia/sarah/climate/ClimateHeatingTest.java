package com.zalvinia.sarah.climate;

import static com.zalvinia.sarah.security.HubHome.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.dialogs.DateTimePickerDialogFragment;
import com.zalvinia.sarah.dialogs.SelectPreheatDialogFragment;
import com.zalvinia.sarah.fragments.ClimateFragment;
import com.zalvinia.sarah.fragments.ClimateHeatingFragment;
import com.zalvinia.sarah.security.HubHome;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahFiveRadioTick;
import com.zalvinia.sarah.views.SarahRadioTick;
import com.zalvinia.sarah.views.SarahTickButton;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Job 43: the climate service's heating/cooling settings against the live backend and a local hub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ClimateHeatingTest {

    private static final int CLIMATE = 1;

    private HubHome home;
    private ClimateHeatingFragment heating;

    @Before
    public void openHeatingSettings() throws Exception {
        home = HubHome.open();
        home.main.openService(Utils.data().getService("climate"));
        ShadowLooper.idleMainLooper();
        assertTrue(home.main.getCurrentFragment() instanceof ClimateFragment);
        home.main.getCurrentFragment().getView().findViewById(R.id.settings).performClick();
        ShadowLooper.idleMainLooper();
        heating = (ClimateHeatingFragment) home.main.getCurrentFragment();
    }

    @After
    public void close() {
        home.close();
    }

    /** The first list row holding a view with this id, looked up again after every refresh. */
    private View rowWith(int id) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) heating.getView().findViewById(R.id.listView)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(id) != null) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + heating.getResources().getResourceEntryName(id));
    }

    private View coolingRow() {
        ViewGroup rows = (ViewGroup) ((ViewGroup) heating.getView().findViewById(R.id.listView)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.label);
            if (label != null && heating.getString(R.string.CLIMATE_HEATING_HAS_COOLING).equals(label.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no cooling row");
    }

    /** Waits for the change request and returns what was sent. */
    private JsonObject sent() throws InterruptedException {
        Message request = home.hub.awaitRequest("set", "service/" + CLIMATE, 5000);
        assertNotNull("no request to the climate service", request);
        return home.hub.data(request).getAsJsonObject("status");
    }

    private static ServiceStatus stored() {
        Utils.data().invalidate();
        return Utils.data().getService("climate").getStatus();
    }

    private DialogFragment dialog(Class<?> type) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) heating.getChildFragmentManager().findFragmentByTag(type.getSimpleName());
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void summerModeHolidaysAndAwayProfileAreSetOnTheService() throws Exception {
        View winter = heating.getView().findViewById(R.id.winterMode);
        View summer = heating.getView().findViewById(R.id.summerMode);
        assertTrue(winter.isSelected());
        summer.performClick();
        assertEquals(200, sent().get("climate_mode").getAsInt());
        idleUntil(() -> stored().getClimateMode() == 200);
        assertTrue(summer.isSelected());
        assertFalse(winter.isSelected());

        ((SarahRadioTick) rowWith(R.id.radioTick).findViewById(R.id.radioTick)).findViewById(R.id.tickB)
                .findViewById(R.id.tick).performClick();
        assertTrue(sent().get("holiday_mode_active").getAsBoolean());
        idleUntil(() -> stored().holidayModeActive());

        SarahFiveRadioTick away = rowWith(R.id.fiveRadioTick).findViewById(R.id.fiveRadioTick);
        away.findViewById(R.id.tick4).findViewById(R.id.tick).performClick();
        assertEquals(200, sent().get("away_climate_profile").getAsInt());
        idleUntil(() -> stored().getAwayClimateProfile() == 200);

        rowWith(R.id.dateFrom).findViewById(R.id.dateFrom).performClick();
        View picker = dialog(DateTimePickerDialogFragment.class).getView();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2027, Calendar.JULY, 1);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(10);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(30);
        picker.findViewById(R.id.btnOk).performClick();
        assertEquals("2027-07-01T10:30:00", sent().get("holiday_begin").getAsString());
        idleUntil(() -> stored().getHolidayBegin() != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("01.07.2027 | 10:30", ((TextView) rowWith(R.id.dateFrom).findViewById(R.id.dateFrom)
                .findViewById(R.id.value)).getText().toString());
    }

    /** The rows show what the service holds: has-cooling stays ticked, a one-hour pre-heat reads as such. */
    @Test
    public void coolingAndPreheatRowsShowTheStoredValues() throws Exception {
        SarahTickButton cooling = coolingRow().findViewById(R.id.tick);
        assertFalse(cooling.getState());
        cooling.performClick();
        assertTrue(sent().get("has_cooling").getAsBoolean());
        idleUntil(() -> stored().hasCooling());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((SarahTickButton) coolingRow().findViewById(R.id.tick)).getState());

        rowWith(R.id.preheatEndHoliday).findViewById(R.id.preheatEndHoliday).performClick();
        View picker = dialog(SelectPreheatDialogFragment.class).getView();
        ((NumberPicker) picker.findViewById(R.id.preheatHours)).setValue(1);
        ((NumberPicker) picker.findViewById(R.id.preheatMinutes)).setValue(0);
        picker.findViewById(R.id.btnOk).performClick();
        assertEquals(60, sent().get("holiday_prestart").getAsInt());
        idleUntil(() -> stored().getHolidayPrestart() == 60);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("1h 0min", ((TextView) rowWith(R.id.preheatEndHoliday).findViewById(R.id.preheatEndHoliday)
                .findViewById(R.id.value)).getText().toString());
    }
}
