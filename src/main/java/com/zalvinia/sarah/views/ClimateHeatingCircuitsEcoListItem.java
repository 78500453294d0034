/*
 * A list row for a heating circuit, inflated from its own layout, that fills an icon, a name, a
 * main and a top temperature, and a top and a bottom status line. The public set turns raw climate
 * values into HTML through the ClimateZoneItemManager made in the constructor. The private set
 * then renders each string with Html.fromHtml into the views found at construction. Both the view
 * lookups and the manager are set up only in the constructor, so set can be called at any time
 * after that.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.ClimateZoneItemManager;
import com.zalvinia.sarah.utils.UI;

/**
 * The views are resolved once from the inflated layout and are rewritten on every set call.
 */
public class ClimateHeatingCircuitsEcoListItem extends RelativeLayout {

    private static final String TAG = "ClimateHeatCEcoListItem";
    private TextView labelTop;
    private TextView labelBottom;
    private TextView topTemperatureLabel;
    private TextView mainTemperatureLabel;
    private TextView label;
    private ImageView icon;

    private ClimateZoneItemManager zoneManager;

    /**
     * The layout is attached to this view itself, so the ids below are looked up among the
     * inflated children.
     */
    public ClimateHeatingCircuitsEcoListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.climate_heating_circuits_eco_list_item, this, true);

        label = findViewById(R.id.label);
        labelBottom = findViewById(R.id.bottomLabel);
        labelTop = findViewById(R.id.topLabel);
        mainTemperatureLabel = findViewById(R.id.temperatureMain);
        topTemperatureLabel = findViewById(R.id.temperatureTop);

        icon = findViewById(R.id.thermoIcon);
        zoneManager = new ClimateZoneItemManager(getContext());
    }


    /**
     * Loads the icon into a square of device_icon_size pixels while keeping its aspect, then
     * parses every text argument as HTML, so markup from the manager such as colored spans
     * survives in the labels.
     */
    private void set(int iconId, String label, String temperatureHtml, String topTemperatureHtml, String topLabel, String bottomLabel) {
        int iconSize = getResources().getDimensionPixelSize(R.dimen.device_icon_size);
        UI.loadImageKeepAspect(iconId, iconSize, iconSize, icon);

        this.label.setText(Html.fromHtml(label));
        this.labelBottom.setText(Html.fromHtml(bottomLabel));
        this.labelTop.setText(Html.fromHtml(topLabel));

        this.mainTemperatureLabel.setText(Html.fromHtml(temperatureHtml));
        this.topTemperatureLabel.setText(Html.fromHtml(topTemperatureHtml));
    }


    /**
     * Each color enum is first mapped by getColor and then embedded by the manager. The main and
     * top temperatures use the same getTemperatureHTML builder. Category and mode become the top
     * line, while on, humidity and CO2 become the bottom line. That order matches the topLabel
     * then bottomLabel parameters of the private set.
     */
    public void set(int iconId,
                    String label,
                    Double temperature,
                    Constants.CLIMATE_TEXT_COLOR color,
                    Double temperatureTop,
                    Constants.CLIMATE_TEXT_COLOR colorTop,
                    String category,
                    String mode,
                    boolean on,
                    Integer humidity, Constants.CLIMATE_TEXT_COLOR colorHumidity, Integer co2, Constants.CLIMATE_TEXT_COLOR colorCo2) {

        set(iconId, label, zoneManager.getTemperatureHTML(temperature, zoneManager.getColor(color)), zoneManager.getTemperatureHTML(temperatureTop, zoneManager.getColor(colorTop)), zoneManager.getTopHtml(category, mode), zoneManager.getBottomHtml(on, humidity, zoneManager.getColor(colorHumidity), co2, zoneManager.getColor(colorCo2)));

    }

}
