/*
 * Builds a two-page weather screen: a pager whose first page shows current measurements and whose
 * second shows today's forecast plus one row per following day, with two tabs kept in step with
 * the page. Both pages are filled from the status of the "weather" service held by the app data.
 * Each attribute value is looked up as a device attribute and matched by key, in either an
 * underscore or a dotted spelling, then formatted into value and unit strings. The inflater field
 * must be set before the adapter builds pages, which onCreateView ensures by assigning it before
 * attaching the adapter.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.AttributeValue;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WeatherFragment extends SarahFragment
{
    /**
     * Tab for page 0, the current measurements; its selected state mirrors the pager position.
     */
    private RelativeLayout messTab;
    /**
     * Tab for page 1; it is selected whenever the pager is on any page other than 0.
     */
    private RelativeLayout wetterTab;
    private ViewPager viewPager;
    private ImageButton btnBack;
    /**
     * Taken from the context's system service in onCreateView; instantiateItem and every forecast
     * row inflate with it, so it must be set before pages are built.
     */
    LayoutInflater inflater;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned view itself.
        View view = layoutInflater.inflate(R.layout.weather_fragment, container, false);
        setupDemoModeIndicator(view);
        // Assigned here, before the adapter is attached below, because building pages reads this
        // field rather than the layoutInflater parameter.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                getSarahActivity().popFragment(WeatherFragment.this, true);
            }
        });

        viewPager = view.findViewById(R.id.viewpager);
        // Only the list's size is read by the adapter. Two entries make getCount return 2, so
        // position 0 is the measurement page and position 1 the forecast page; the strings
        // themselves are never displayed.
        ArrayList<String> ls = new ArrayList<>();
        ls.add("");
        ls.add(" ");
        viewPager.setAdapter(new WeatherPagerAdapter(getContext(), ls));

        messTab = view.findViewById(R.id.messTab);
        // Page 0 is the pager's starting page, so its tab starts selected; later changes come from
        // onPageSelected.
        messTab.setSelected(true);
        messTab.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Changing the page fires onPageSelected below, which updates the selected state
                // of both tabs.
                viewPager.setCurrentItem(0);
            }
        });
        wetterTab = view.findViewById(R.id.wetterTab);
        wetterTab.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                viewPager.setCurrentItem(1);
            }
        });
        // Handles swipes as well as tab clicks; only page selection does anything, and the scroll
        // callbacks are empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one tab is selected: position 0 selects the measurement tab, and any
                // other position selects the weather tab.
                messTab.setSelected(position == 0);
                wetterTab.setSelected(position != 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        SarahTextView textViewCopyright = view.findViewById(R.id.copyright);
        // Hidden by default and shown only when both the weather service and its status exist, so
        // without data the line takes no space.
        textViewCopyright.setVisibility(View.GONE);

        // Looked up by the fixed id "weather"; the adapter repeats the same lookup for each page
        // it builds.
        Service weatherService = Utils.data().getService("weather");
        if (weatherService != null)
        {
            ServiceStatus status = weatherService.getStatus();
            if (status != null)
            {
                String copyright = status.getSourceCopyright();
                textViewCopyright.setText(copyright);
                textViewCopyright.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Keeps no per-page objects. Each page's view is built from scratch out of the current service
     * status, and that view also serves as the page key.
     */
    private class WeatherPagerAdapter extends PagerAdapter
    {
        private List<String> data;

        public WeatherPagerAdapter (Context ctx, List<String> data)
        {
            // Kept by reference, so getCount reports the list's size at the moment of each call.
            this.data = data;
        }

        @Override
        public int getCount()
        {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the inflated view itself, so the page key and the view are
            // compared by identity.
            return view == object;
        }

        @Override
        public Parcelable saveState()
        {
            // Nothing of the adapter is saved or restored; pages come only from instantiateItem.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View itemView;
            // Position 0 builds the current-measurement page, and every other position builds the
            // forecast page.
            if (position == 0)
            {
                // Defaults are an empty value with "-" as the unit, so an attribute missing from
                // the status shows a bare dash in its unit field.
                String outsideTemperature = "";
                String outsideTemperatureUnit = "-";
                String insideTemperature = "";
                String insideTemperatureUnit = "-";
                String windSpeed = "";
                String windSpeedUnit = "-";
                String windDirectionText = "-";
                // When no direction attribute arrives, -1 is passed straight to setRotation,
                // turning the arrow by minus one degree.
                float windDirection = -1;
                String rain = "";
                String rainUnit = "-";
                String humidity = "";
                String humidityUnit = "-";
                String pressure = "";
                String pressureUnit = "-";

                // Read fresh each time the page is built; nothing in this class rebuilds the page
                // when the status changes later.
                Service weatherService = Utils.data().getService("weather");
                if (weatherService != null)
                {
                    ServiceStatus status = weatherService.getStatus();
                    if (status != null)
                    {
                        List<AttributeValue> current = status.getCurrent();
                        if (current != null)
                        {
                            // Values whose attribute cannot be resolved are skipped, and a later
                            // value with the same key overwrites an earlier one.
                            for (AttributeValue av : current)
                            {
                                DeviceAttribute da = Utils.data().getDeviceAttribute(av.getAttribute());
                                if (da != null)
                                {
                                    String[] vu;
                                    // Each quantity accepts two key spellings, underscore and
                                    // dotted, handled identically; keys not listed here leave the
                                    // defaults in place.
                                    switch(da.getKey())
                                    {
                                        //aktuell
                                        case "core.climate.temperature_indoor":
                                        case "core.climate.temperature.indoor":
                                            // formatValueUnit yields the displayed value at index
                                            // 0 and its unit at index 1.
                                            vu = da.formatValueUnit(av.getValue());
                                            insideTemperature = vu[0];
                                            insideTemperatureUnit = vu[1];
                                            break;
                                        case "core.climate.temperature_outdoor":
                                        case "core.climate.temperature.outdoor":
                                            vu = da.formatValueUnit(av.getValue());
                                            outsideTemperature = vu[0];
                                            outsideTemperatureUnit = vu[1];
                                            break;
                                        case "core.climate.wind_speed":
                                        case "core.climate.wind.speed":
                                            vu = da.formatValueUnit(av.getValue());
                                            windSpeed = vu[0];
                                            windSpeedUnit = vu[1];
                                            break;
                                        case "core.climate.wind_direction":
                                        case "core.climate.wind.direction":
                                            // Kept as a raw float and used unformatted as the
                                            // arrow's rotation in degrees.
                                            windDirection = av.getFloatValue();
                                            break;
                                        case "core.climate.wind_direction_text":
                                        case "core.climate.wind.direction_text":
                                            // Taken raw; it is upper-cased only when shown.
                                            windDirectionText = av.getValue();
                                            break;
                                        case "core.climate.rain":
                                            vu = da.formatValueUnit(av.getValue());
                                            rain = vu[0];
                                            rainUnit = vu[1];
                                            break;
                                        case "core.climate.humidity":
                                            vu = da.formatValueUnit(av.getValue());
                                            humidity = vu[0];
                                            humidityUnit = vu[1];
                                            break;
                                        case "core.climate.pressure":
                                            vu = da.formatValueUnit(av.getValue());
                                            pressure = vu[0];
                                            pressureUnit = vu[1];
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }

                // 1. aktuelle Messdaten
                itemView = inflater.inflate(R.layout.aktuelle_messdaten_layout, container, false);

                ((TextView) itemView.findViewById(R.id.outsideTemperature)).setText(outsideTemperature);
                ((TextView) itemView.findViewById(R.id.outsideTemperatureUnit)).setText(outsideTemperatureUnit);
                ((TextView) itemView.findViewById(R.id.insideTemperature)).setText(insideTemperature);
                ((TextView) itemView.findViewById(R.id.insideTemperatureUnit)).setText(insideTemperatureUnit);
                ((TextView) itemView.findViewById(R.id.windSpeed)).setText(windSpeed);
                ((TextView) itemView.findViewById(R.id.windSpeedUnit)).setText(windSpeedUnit);
                ((TextView) itemView.findViewById(R.id.windDirection)).setText(windDirectionText.toUpperCase());
                // setRotation turns the arrow clockwise by this many degrees about its pivot; for
                // example, 90 gives a quarter turn from the drawn direction.
                itemView.findViewById(R.id.directionImage).setRotation(windDirection);
                ((TextView) itemView.findViewById(R.id.rain)).setText(rain);
                ((TextView) itemView.findViewById(R.id.rainUnit)).setText(rainUnit);
                ((TextView) itemView.findViewById(R.id.hummidity)).setText(humidity);
                ((TextView) itemView.findViewById(R.id.hummidityUnit)).setText(humidityUnit);
                ((TextView) itemView.findViewById(R.id.pressure)).setText(pressure);
                ((TextView) itemView.findViewById(R.id.pressureUnit)).setText(pressureUnit);
            }
            else
            {
                // These defaults differ from page 0: values show "-" and units are fixed strings,
                // each replaced when the status supplies that attribute. Pressure alone defaults
                // to an empty value.
                String outsideTemperature = "-";
                String outsideTemperatureMin = "-";
                String outsideTemperatureMax = "-";
                String windSpeed = "-";
                String windSpeedUnit = "km/h";
                float windDirection = -1;
                String humidity = "-";
                String humidityUnit = "%";
                String pressure = "";
                String pressureUnit = "hPa";
                String location = "";
                // 0 means no image attribute was found, and it is passed on to the image loader
                // unchanged.
                int imageId = 0;

                Service weatherService = Utils.data().getService("weather");
                if (weatherService != null)
                {
                    ServiceStatus status = weatherService.getStatus();
                    if (status != null)
                    {
                        // Read before the forecast check, so the locality shows even when no
                        // forecast map exists.
                        location = status.getLocation();

                        Map<String, List<AttributeValue>> forecast = status.getForecast();
                        if (forecast != null)
                        {
                            Date date = new Date();
                            String key;
                            SimpleDateFormat keyFormat = Utils.getSarahDateFormat("yyyy-MM-dd");
                            // In demo mode the first key in sorted order is treated as today,
                            // whatever the current date; otherwise today's date in yyyy-MM-dd form
                            // is the key.
                            if (Utils.data().isDemoMode())
                            {
                                key = getKey(forecast.keySet(), 0);
                            }
                            else
                            {
                                key = keyFormat.format(date);
                            }
                            // If the map has no entry for the key, every default stays in place
                            // and the page still renders.
                            List<AttributeValue> today = forecast.get(key);
                            if (today != null)
                            {
                                for (AttributeValue av : today)
                                {
                                    DeviceAttribute da = Utils.data().getDeviceAttribute(av.getAttribute());
                                    if (da != null)
                                    {
                                        String[] vu;
                                        switch(da.getKey())
                                        {
                                            case "core.climate.temperature_outdoor":
                                            case "core.climate.temperature.outdoor":
                                                // Only the value part is kept; the main temperature
                                                // is shown without a unit, and min and max get a
                                                // degree sign at the call sites below.
                                                outsideTemperature = da.formatValueUnit(av.getValue())[0];
                                                break;
                                            case "core.climate.temperature_outdoor.min":
                                            case "core.climate.temperature.outdoor.min":
                                                outsideTemperatureMin = da.formatValueUnit(av.getValue())[0];
                                                break;
                                            case "core.climate.temperature_outdoor.max":
                                            case "core.climate.temperature.outdoor.max":
                                                outsideTemperatureMax = da.formatValueUnit(av.getValue())[0];
                                                break;

                                            case "core.climate.wind_speed":
                                            case "core.climate.wind.speed":
                                                vu = da.formatValueUnit(av.getValue());
                                                windSpeed = vu[0];
                                                windSpeedUnit = vu[1];
                                                break;
                                            case "core.climate.wind_direction":
                                            case "core.climate.wind.direction":
                                                windDirection = av.getFloatValue();
                                                break;
                                            case "core.climate.humidity":
                                                vu = da.formatValueUnit(av.getValue());
                                                humidity = vu[0];
                                                humidityUnit = vu[1];
                                                break;
                                            case "core.climate.pressure":
                                                vu = da.formatValueUnit(av.getValue());
                                                pressure = vu[0];
                                                pressureUnit = vu[1];
                                                break;

                                            case "core.resource.image":
                                                // Image id for the large icon, read as an int rather
                                                // than formatted.
                                                imageId = av.getIntValue();
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 2. Wetter und Forecast
                itemView = inflater.inflate(R.layout.wetter_layout, container, false);
                ((TextView)itemView.findViewById(R.id.mainTemperature)).setText(outsideTemperature);
                ((TextView)itemView.findViewById(R.id.localityName)).setText(location);

                // The same pixel dimension is passed as both the width and the height bound.
                int bigIconSize = getResources().getDimensionPixelSize(R.dimen.weather_big_icon_size);
                UI.loadImageKeepAspect(imageId, bigIconSize, bigIconSize, itemView.findViewById(R.id.bigIcon));

                // Each call fills one child of infoLine and sets its layout weight, so the five
                // items share the row in the ratio 0.8:0.8:1.4:0.8:1.2. The weights total 5.0, so
                // wind gets 1.4/5.0 = 28 percent and pressure 24 percent of the weighted space.
                setWetterItemSmall(itemView.findViewById(R.id.infoLine), R.id.lowTemp, ContextCompat.getDrawable(getContext(), R.drawable.icn_mini_tmp_lo), outsideTemperatureMin, "°", 0.8f);
                setWetterItemSmall(itemView.findViewById(R.id.infoLine), R.id.hiTemp, ContextCompat.getDrawable(getContext(), R.drawable.icn_mini_tmp_hi), outsideTemperatureMax, "°", 0.8f);
                // Only the wind item passes an angle, so its icon turns by the wind direction; the
                // other items go through the overload that passes 0.
                setWetterItemSmall(itemView.findViewById(R.id.infoLine), R.id.wind, ContextCompat.getDrawable(getContext(), R.drawable.icn_mini_winddirection), windSpeed, windSpeedUnit, windDirection, 1.4f);
                setWetterItemSmall(itemView.findViewById(R.id.infoLine), R.id.hummidity, ContextCompat.getDrawable(getContext(), R.drawable.icn_mini_humidity), humidity, humidityUnit, 0.8f);
                // A null drawable leaves the pressure item with no icon.
                setWetterItemSmall(itemView.findViewById(R.id.infoLine), R.id.pressure, null, pressure, pressureUnit, 1.2f);

                // 2. Forecast
                LinearLayout forecastLayout = itemView.findViewById(R.id.forecastLayout);
                // Cleared first, so the rows added below are the list's only children, whatever
                // the layout defined.
                forecastLayout.removeAllViews();

                // Status and forecast are read again from the same service object; if either is
                // null, the list stays empty.
                if (weatherService != null)
                {
                    ServiceStatus status = weatherService.getStatus();
                    if (status != null)
                    {
                        Map<String, List<AttributeValue>> forecast = status.getForecast();
                        if (forecast != null)
                        {
                            Date date = new Date();
                            Calendar cal = new GregorianCalendar();
                            cal.setTime(date);
                            String key;
                            SimpleDateFormat keyFormat = Utils.getSarahDateFormat("yyyy-MM-dd");
                            SimpleDateFormat dayNameFormat = Utils.getSarahDateFormat("EEEE");
                            // With N forecast entries this adds N-1 day rows, each followed by a
                            // separator; for example, five entries give four rows and four
                            // separators.
                            for (int i = 1; i < forecast.size(); i++)  // first day is today (already shown in top item)
                            {
                                // The calendar moves forward one day before each key is built, so
                                // i is the offset from today: i=1 is tomorrow and i=2 the day
                                // after.
                                cal.add(Calendar.DATE, 1);
                                date = cal.getTime();

                                if (Utils.data().isDemoMode())
                                {
                                    // Demo mode indexes the sorted keys, so row i shows the entry
                                    // with the i-th smallest key, while its label still comes from
                                    // the advancing calendar date.
                                    key = getKey(forecast.keySet(), i);
                                }
                                else
                                {
                                    key = keyFormat.format(date);
                                }

                                // Reset for each row, so a day missing an attribute shows a dash
                                // or no image instead of the previous day's value.
                                imageId = 0;
                                humidity = "-";
                                outsideTemperatureMax = "-";
                                outsideTemperatureMin = "-";

                                // A day with no entry still gets a row, showing the reset
                                // defaults.
                                List<AttributeValue> values = forecast.get(key);
                                if (values != null)
                                {
                                    for (AttributeValue av : values)
                                    {
                                        DeviceAttribute da = Utils.data().getDeviceAttribute(av.getAttribute());
                                        if (da != null)
                                        {
                                            switch(da.getKey())
                                            {
                                                case "core.climate.humidity":
                                                    humidity = da.formatValueUnit(av.getValue())[0];
                                                    break;
                                                case "core.climate.temperature_outdoor.min":
                                                case "core.climate.temperature.outdoor.min":
                                                    outsideTemperatureMin = da.formatValueUnit(av.getValue())[0];
                                                    break;
                                                case "core.climate.temperature_outdoor.max":
                                                case "core.climate.temperature.outdoor.max":
                                                    outsideTemperatureMax = da.formatValueUnit(av.getValue())[0];
                                                    break;

                                                case "core.resource.image":
                                                    imageId = av.getIntValue();
                                                    break;
                                            }
                                        }
                                    }
                                }

                                String s;
                                // The first row gets the "tomorrow" string; later rows use the
                                // full weekday name of the calendar date.
                                if (i == 1) s =  getString(R.string.WEATHER_TOMORROW);
                                else s = dayNameFormat.format(date);

                                View v = inflater.inflate(R.layout.wetter_item , container, false);
                                // Min gets a degree sign and a bar separator, max only a degree
                                // sign; for example, 3 and 9 display as "3° | " and "9°".
                                setWetterItem(v, s,
                                        imageId,
                                        outsideTemperatureMin + "° | ",
                                        outsideTemperatureMax + "°",
                                        humidity);
                                forecastLayout.addView(v);

                                //separator line
                                View sep = inflater.inflate(R.layout.settings_list_separator , container, false);
                                // A separator follows every row, the last one included.
                                forecastLayout.addView(sep);
                            }
                        }
                    }
                }
            }

            // The page view is added to the container here, as PagerAdapter requires, and the same
            // view is returned as the page key.
            container.addView(itemView);
            return itemView;
        }

        /**
         * Copies and sorts the keys on every call, then returns the one at index i, which must be
         * below the number of keys. For keys in yyyy-MM-dd form, string order is date order, so
         * index 0 is the earliest day.
         */
        private String getKey(Set<String> keys, int i)
        {
            List<String> ordered = new ArrayList<>();
            ordered.addAll(keys);
            Collections.sort(ordered);

            return ordered.get(i);
        }

        /**
         * Fills one forecast row. A humidity of "-" means no value, so the number field is left
         * empty and the unit field shows the dash; "62" instead shows "62" followed by "%".
         */
        private void setWetterItem(View v, String label, int weatherIcon, String loTemp, String hiTemp, String humidity)
        {
            ((TextView) v.findViewById(R.id.label)).setText(label);

            // Uses a separate small-icon dimension rather than the big icon size of the forecast
            // header.
            int smallIconSize = getResources().getDimensionPixelSize(R.dimen.weather_small_icon_size);
            UI.loadImageKeepAspect(weatherIcon, smallIconSize, smallIconSize, v.findViewById(R.id.weatherIcon));

            ((TextView) v.findViewById(R.id.thinCelsius)).setText(loTemp);
            ((TextView) v.findViewById(R.id.fatCelsius)).setText(hiTemp);
            ((TextView) v.findViewById(R.id.waterPercent)).setText(humidity.equals("-") ? "" : humidity);
            ((TextView) v.findViewById(R.id.percent)).setText(humidity.equals("-") ? "-" : "%");
        }

        /**
         * Fills one info-line item with its icon, its rotation in degrees, the blue value text,
         * the white unit text and its weight. The item's layout params must be LinearLayout
         * params, meaning its parent is a LinearLayout, or the cast fails.
         */
        private void setWetterItemSmall(View parent, int itemId, Drawable icon, String labelBlue, String labelWhite, float angle, float weight)
        {
            View v = parent.findViewById(itemId);

            ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(icon);
            v.findViewById(R.id.icon).setRotation(angle);
            ((TextView) v.findViewById(R.id.labelBlue)).setText(labelBlue);
            ((TextView) v.findViewById(R.id.labelWhite)).setText(labelWhite);

            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) v.getLayoutParams();
            ll.weight = weight;
            // Setting the params back makes the view request a new layout with the changed weight.
            v.setLayoutParams(ll);
        }
        /**
         * Variant for items whose icon is not rotated; it passes an angle of 0.
         */
        private void setWetterItemSmall(View parent, int itemId, Drawable icon, String labelBlue, String labelWhite, float weight)
        {
            setWetterItemSmall(parent, itemId, icon, labelBlue, labelWhite, 0, weight);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Undoes the addView in instantiateItem; object is the view returned there.
            container.removeView((View) object);
        }

    }

    /**
     * Needs the fragment's view to exist, since getView() returns null before onCreateView or
     * after the view is destroyed. Shows the error line and sets its message from HTML, with the
     * first words in bold.
     */
    private void showNoConnectionError()
    {
        getView().findViewById(R.id.errorLine).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.errorLine).findViewById(R.id.errorMessage)).setText(Html.fromHtml("<b>No Connection</b> with Weather Service"));
    }
    /**
     * Counterpart of showNoConnectionError; GONE also removes the line's space from the layout.
     */
    private void hideConnectionError()
    {
        getView().findViewById(R.id.errorLine).setVisibility(View.GONE);
    }
}
