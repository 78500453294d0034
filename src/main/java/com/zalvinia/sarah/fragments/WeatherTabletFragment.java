/*
 * Builds a tablet weather screen from the "weather" service status held by Utils.data(): current
 * readings are formatted into value and unit pairs and written into text views, and forecast
 * entries become one inflated item per day, appended to a layout. onCreateView does all of this in
 * a single pass. It calls setForecastTabletItem to fill each forecast item, and in demo mode it
 * calls getKey to pick forecast entries by sorted position instead of by date. The back button
 * pops this fragment from the activity.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * WeatherTabletFragment displays the current weather and a by-day forecast.<br>
 * <p/>
 * Keys handled for the current weather:
 * <br>
 * core.climate.temperature_indoor<br>
 * core.climate.temperature_outdoor<br>
 * core.climate.weather<br>
 * core.climate.wind_direction<br>
 * core.climate.wind_speed<br>
 * core.climate.wind_direction_text<br>
 * core.climate.humidity<br>
 * core.climate.pressure<br>
 * core.climate.rain<br>
 * core.resource.image<br>
 * <p/>
 * Keys handled for the forecast:
 * <br>
 * core.climate.temperature_outdoor.min<br>
 * core.climate.temperature_outdoor.max<br>
 * core.climate.humidity<br>
 * core.resource.image<br>
 */
public class WeatherTabletFragment extends SarahFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.weather_tablet_fragment, container, false);
		setupDemoModeIndicator(view);

		// Get the layout inflater
		this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Set up back button
		btnBack = view.findViewById(R.id.btnBack);
		// The click handler hands this fragment back to the activity's popFragment.
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				getSarahActivity().popFragment(WeatherTabletFragment.this, true);
			}
		});

		// Set up copyright text
		// Copyright text comes from the server.
		SarahTextView textViewCopyright = view.findViewById(R.id.copyright);
		textViewCopyright.setVisibility(View.GONE);
		Service service = Utils.data().getService("weather");
		if (service != null) {
			ServiceStatus serviceStatus = service.getStatus();
			if (serviceStatus != null) {
				String copyright = serviceStatus.getSourceCopyright();
				textViewCopyright.setText(copyright);
				textViewCopyright.setVisibility(View.VISIBLE);
			}
		}

		// Set up data strings
		String outsideTemperature = "";
		// Defaults for attributes that never arrive: each value stays blank and its unit shows
		// "-", so the unit slot shows a dash.
		String outsideTemperatureUnit = "-";
		String insideTemperature = "";
		String insideTemperatureUnit = "-";
		String windSpeed = "";
		String windSpeedUnit = "-";
		String windDirectionText = "-";
		// Stays -1 when no direction is received, and is still passed to setRotation below as -1
		// degrees.
		float windDirection = -1;
		String rain = "";
		String rainUnit = "-";
		String humidity = "";
		String humidityUnit = "-";
		String pressure = "";
		String pressureUnit = "-";
		// Zero is passed unchanged to loadImageKeepAspect when no image attribute arrives.
		int imageId = 0;

		// Traverse through the main weather data and store values
		if (service != null) {
			ServiceStatus serviceStatus = service.getStatus();
			if (serviceStatus != null) {
				List<AttributeValue> data = serviceStatus.getCurrent();
				if (data != null) {
					// Each attribute is matched through the DeviceAttribute found by its id.
					// Unknown ids give null and are skipped. If a key appears twice, the later
					// entry overwrites the earlier one.
					for (AttributeValue attributeValue : data) {
						DeviceAttribute deviceAttribute = Utils.data().getDeviceAttribute(attributeValue.getAttribute());
						if (deviceAttribute != null) {
							switch (deviceAttribute.getKey()) {
								// Both the underscore and the dotted spelling of each key are
								// accepted, here and in the cases below.
								case "core.climate.temperature_indoor":
								case "core.climate.temperature.indoor":
									// formatValueUnit returns a pair: index 0 holds the displayed
									// value and index 1 its unit.
									String[] insideTemperatureValueUnit = deviceAttribute.formatValueUnit(attributeValue.getValue());
									insideTemperature = insideTemperatureValueUnit[0];
									insideTemperatureUnit = insideTemperatureValueUnit[1];
									break;
								case "core.climate.temperature_outdoor":
								case "core.climate.temperature.outdoor":
									String[] outsideTemperatureValueUnit = deviceAttribute.formatValueUnit(attributeValue.getValue());
									outsideTemperature = outsideTemperatureValueUnit[0];
									outsideTemperatureUnit = outsideTemperatureValueUnit[1];
									break;
								case "core.climate.wind_speed":
								case "core.climate.wind.speed":
									String[] windSpeedValueUnit = deviceAttribute.formatValueUnit(attributeValue.getValue());
									windSpeed = windSpeedValueUnit[0];
									windSpeedUnit = windSpeedValueUnit[1];
									break;
								// The weather key is recognised but its value is not used.
								case "core.climate.weather":
									break;
								case "core.climate.wind_direction_text":
								case "core.climate.wind.direction_text":
									// Kept as raw text; it is upper-cased only when written to the
									// view.
									windDirectionText = attributeValue.getValue();
									break;
								case "core.climate.wind_direction":
								case "core.climate.wind.direction":
									// Taken as a float and later used directly as the arrow's
									// rotation in degrees.
									windDirection = attributeValue.getFloatValue();
									break;
								case "core.climate.humidity":
									String[] humidityValueUnit = deviceAttribute.formatValueUnit(attributeValue.getValue());
									humidity = humidityValueUnit[0];
									humidityUnit = humidityValueUnit[1];
									break;
								case "core.climate.rain":
									String[] rainValueUnit = deviceAttribute.formatValueUnit(attributeValue.getValue());
									rain = rainValueUnit[0];
									rainUnit = rainValueUnit[1];
									break;
								case "core.climate.pressure":
									String[] pressureValueUnit = deviceAttribute.formatValueUnit(attributeValue.getValue());
									pressure = pressureValueUnit[0];
									pressureUnit = pressureValueUnit[1];
									break;
								case "core.resource.image":
									// Integer image id, later drawn in the big icon.
									imageId = attributeValue.getIntValue();
									break;
							}
						}
					}
				}
			}
		}

		// Set up text boxes for main data
		((TextView) view.findViewById(R.id.outsideTemperature)).setText(outsideTemperature);
		((TextView) view.findViewById(R.id.outsideTemperatureUnit)).setText(outsideTemperatureUnit);
		((TextView) view.findViewById(R.id.insideTemperature)).setText(insideTemperature);
		((TextView) view.findViewById(R.id.insideTemperatureUnit)).setText(insideTemperatureUnit);
		((TextView) view.findViewById(R.id.windSpeed)).setText(windSpeed);
		((TextView) view.findViewById(R.id.windSpeedUnit)).setText(windSpeedUnit);
		((TextView) view.findViewById(R.id.windDirection)).setText(windDirectionText.toUpperCase());
		// setRotation turns the arrow clockwise in degrees around its pivot; for example a
		// direction of 90 gives a quarter turn.
		view.findViewById(R.id.directionImage).setRotation(windDirection);
		((TextView) view.findViewById(R.id.rain)).setText(rain);
		((TextView) view.findViewById(R.id.rainUnit)).setText(rainUnit);
		((TextView) view.findViewById(R.id.hummidity)).setText(humidity);
		((TextView) view.findViewById(R.id.hummidityUnit)).setText(humidityUnit);
		((TextView) view.findViewById(R.id.pressure)).setText(pressure);
		((TextView) view.findViewById(R.id.pressureUnit)).setText(pressureUnit);

		// Retrieve locality name
		String localityName = "";
		if (service != null) {
			ServiceStatus serviceStatus = service.getStatus();
			if (serviceStatus != null) {
				// Location text from the service status; left empty when there is no service or
				// status.
				localityName = serviceStatus.getLocation();
			}
		}

		// Set temperatures and current weather image
		((TextView) view.findViewById(R.id.mainTemperature)).setText(outsideTemperature);
		((TextView) view.findViewById(R.id.localityName)).setText(localityName);
		// The big icon is requested as a square of this pixel size, with its aspect kept.
		int bigIconSize = getResources().getDimensionPixelSize(R.dimen.weather_tablet_big_icon_size);
		UI.loadImageKeepAspect(imageId, bigIconSize, bigIconSize, (ImageView) view.findViewById(R.id.bigIcon));

		// Build the by-day forecast items
		LinearLayout forecastLayout = view.findViewById(R.id.forecastLayout);
		// Removes any children already in the layout, so only the items built below are shown.
		forecastLayout.removeAllViews();

		if (service != null) {
			ServiceStatus serviceStatus = service.getStatus();
			if (serviceStatus != null) {
				Map<String, List<AttributeValue>> forecast = serviceStatus.getForecast();

				if (forecast != null) {

					// Start from the current date; forecast keys use the format yyyy-MM-dd
					Date date = new Date();
					// The calendar starts at now and is moved forward one day before each use, so
					// the first item is always tomorrow.
					Calendar cal = new GregorianCalendar();
					cal.setTime(date);
					SimpleDateFormat dateFormatKeys = Utils.getSarahDateFormat("yyyy-MM-dd");
					SimpleDateFormat dateFormat = Utils.getSarahDateFormat("EEEE");
					// Starts at 1, so size()-1 items are built. For example, 5 forecast entries
					// give 4 items, tomorrow through four days ahead. In live mode the keys come
					// from dates, and the entry count only sets how many days are tried.
					for (int i = 1; i < forecast.size(); i++) {
						cal.add(Calendar.DATE, 1);
						date = cal.getTime();

						// Demo data is looked up by sorted key position, live data by date
						String key;
						// Keys in yyyy-MM-dd form sort in date order, so sorted position i in demo
						// data is the i-th day after the first key.
						if (Utils.data().isDemoMode()) {
							key = getKey(forecast.keySet(), i);
						} else {
							// In live mode the key is the day's own date, formatted as yyyy-MM-dd,
							// and looked up in the map.
							key = dateFormatKeys.format(date);
						}
						// Reset for each day so one day's values never carry over into the next.
						// The humidity variable from the current weather is reused here.
						humidity = "-";
						String outsideTemperatureMin = "-";
						String outsideTemperatureMax = "-";
						imageId = 0;

						// Get values from set
						List<AttributeValue> attributeValues = forecast.get(key);
						// A day missing from the map keeps its dashes and image id 0.
						if (attributeValues != null) {
							for (AttributeValue attributeValue : attributeValues) {
								DeviceAttribute deviceAttribute = Utils.data().getDeviceAttribute(attributeValue.getAttribute());
								if (deviceAttribute != null) {
									switch (deviceAttribute.getKey()) {
										case "core.climate.temperature_outdoor.max":
										case "core.climate.temperature.outdoor.max":
											String[] maxTemperatureValueUnit =
													deviceAttribute.formatValueUnit(attributeValue.getValue());
											// Only the value is kept; the unit is dropped and a
											// degree sign is appended when the item is filled.
											outsideTemperatureMax = maxTemperatureValueUnit[0];
											break;
										case "core.climate.humidity":
											String[] humidityValueUnit =
													deviceAttribute.formatValueUnit(attributeValue.getValue());
											humidity = humidityValueUnit[0];
											break;
										case "core.climate.temperature_outdoor.min":
										case "core.climate.temperature.outdoor.min":
											String[] minTemperatureValueUnit =
													deviceAttribute.formatValueUnit(attributeValue.getValue());
											outsideTemperatureMin = minTemperatureValueUnit[0];
											break;
										case "core.resource.image":
											imageId = attributeValue.getIntValue();
											break;
									}
								}
							}
						}

						// Set up view
						String tomorrowStr;
						// The first item is labelled with the "tomorrow" string; the rest get the
						// full weekday name from the EEEE format.
						if (i == 1) {
							tomorrowStr = getString(R.string.WEATHER_TOMORROW);
						} else {
							tomorrowStr = dateFormat.format(date);
						}

						// The container supplies layout parameters, but the view is not attached
						// there; it is added to forecastLayout below.
						View v = this.inflater.inflate(R.layout.forecast_tablet_item, container, false);
						// A missing temperature reaches the view as "-" followed by the degree
						// sign.
						setForecastTabletItem(v,
								tomorrowStr,
								imageId,
								outsideTemperatureMin + "\u00B0",
								outsideTemperatureMax + "\u00B0",
								humidity);
						// The separator is hidden only on the last item, where i equals size()-1.
						v.findViewById(R.id.forecastSeparator).setVisibility(i < (forecast.size() - 1) ? View.VISIBLE : View.GONE);
						forecastLayout.addView(v);
					}
				}
			}
		}

		return view;
	}


	/**
	 * Set data on one of the weather tablets
	 *
	 * @param v           - item view, inflated with R.layout.forecast_tablet_item
	 * @param label       - day of the week (label) / "Tomorrow" string
	 * @param weatherIcon - resourceId of the weather icon
	 * @param loTemp      - low temperature
	 * @param hiTemp      - high temperature
	 * @param humidity    - humidity value
	 */
	private void setForecastTabletItem(View v, String label, int weatherIcon,
									   String loTemp, String hiTemp, String humidity) {


		// Set label
		((TextView) v.findViewById(R.id.label)).setText(label);

		// Set weather icon
		int smallIconSize = getResources().getDimensionPixelSize(R.dimen.weather_tablet_small_icon_size);
		// Icons are drawn as squares of the small dimension, with their aspect kept.
		UI.loadImageKeepAspect(weatherIcon, smallIconSize, smallIconSize, (ImageView) v.findViewById(R.id.weatherIcon));

		// Set two temperature values
		((TextView) v.findViewById(R.id.thinCelsius)).setText(loTemp);
		((TextView) v.findViewById(R.id.fatCelsius)).setText(hiTemp);

		// Set humidity and unit
		((TextView) v.findViewById(R.id.waterPercent)).setText(humidity.equals("-") ? "" : humidity);
		((TextView) v.findViewById(R.id.percent)).setText(humidity.equals("-") ? "-" : "%");
	}


	/**
	 * Needs a created view, since getView() is dereferenced directly. The message is HTML with a
	 * bold part, rendered by Html.fromHtml.
	 */
	private void showNoConnectionError() {
		getView().findViewById(R.id.errorLine).setVisibility(View.VISIBLE);
		((TextView) getView()
				.findViewById(R.id.errorLine)
				.findViewById(R.id.errorMessage))
				.setText(Html.fromHtml("<b>No Connection</b> with Weather Service"));
	}

	/**
	 * Hides the same error line, under the same requirement that the view exists.
	 */
	private void hideConnectionError() {
		getView().findViewById(R.id.errorLine).setVisibility(View.GONE);
	}

	/**
	 * Obtained from the context in onCreateView and used to inflate forecast items.
	 */
	private LayoutInflater inflater;
	private ImageButton btnBack;

	/**
	 * Copies the key set into a list, sorts it in natural string order and returns the entry at
	 * index. The index must be below the set size, which the forecast loop ensures because i <
	 * size(). The list is sorted again on every call.
	 */
	private String getKey(Set<String> keySet, int index) {
		List<String> keys = new ArrayList<>();
		keys.addAll(keySet);
		Collections.sort(keys);
		return keys.get(index);
	}
}
