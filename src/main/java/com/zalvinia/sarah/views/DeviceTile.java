/*
 * A dashboard tile for one Device, created either from a Favorite, by looking up its device id, or
 * from a Device directly. A device whose type is service_climate_zone gets a climate layout with
 * four HTML status lines built by ClimateZoneItemManager. Any other device gets a plain status
 * line, a delete icon and the device image. In both layouts a tap on the tile button hands the
 * tile to the TileActivator. Deletion mode shows or hides the delete and drag handles.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.utils.ClimateZoneItemManager;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

public class DeviceTile extends Tile {
    private Device device;
    private TileActivator activator;
    private DeletionListener deletionListener;
    private Favorite favorite;
    private boolean isClimateZone;

    /**
     * The device is resolved through Utils.data(). When favorite is null the device stays null,
     * and the tile shows an empty title and status.
     */
    public DeviceTile(Context context, Favorite favorite, TileActivator activator, DeletionListener deletionListener) {
        super(context);
        this.favorite = favorite;
        this.activator = activator;
        this.deletionListener = deletionListener;

        if (favorite != null) {
            device = Utils.data().getDevice(favorite.getDeviceId());
        }

        init();
    }

    /**
     * A tile built this way has no Favorite, so getFavorite returns null for it.
     */
    public DeviceTile(Context context, Device device, TileActivator activator, DeletionListener deletionListener) {
        super(context);
        this.device = device;
        this.activator = activator;
        this.deletionListener = deletionListener;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The type check both picks the layout and decides which views below exist. Both layouts
        // must provide title and tileButton.
        isClimateZone = device != null && device.getType().equals("service_climate_zone");
        inflater.inflate(isClimateZone ? R.layout.climate_zone_tile : R.layout.device_tile, this, true);

        SarahTextView textTitle = findViewById(R.id.title);
        textTitle.setText(device != null ? device.getTitle() : "");

        if (isClimateZone) {
            SarahTextView temperatureMain = findViewById(R.id.temperatureMain);
            SarahTextView statusTop = findViewById(R.id.statusTop);
            SarahTextView statusMiddle = findViewById(R.id.statusMiddle);
            SarahTextView statusBottom = findViewById(R.id.statusBottom);
            ClimateZoneItemManager zoneManager = new ClimateZoneItemManager(getContext());
            // All four climate lines come from one item snapshot, and each color enum is mapped
            // through getColor before it goes into the HTML.
            ClimateZoneItemManager.ClimateZoneListItem item = zoneManager.getItem(device);
            temperatureMain.setText(Html.fromHtml(zoneManager.getTemperatureHTML(item.temperature, zoneManager.getColor(item.colorTemperature))));
            statusTop.setText(Html.fromHtml(zoneManager.getTopTileHtml(item.category, item.temperatureTop, zoneManager.getColor(item.colorTemperatureTop), item.mode)));
            statusMiddle.setText(Html.fromHtml(zoneManager.getMiddleTileHtml(item.on, item.humidity, zoneManager.getColor(item.humidityColor))));
            statusBottom.setText(Html.fromHtml(zoneManager.getBottomTileHtml(item.co2, zoneManager.getColor(item.co2Color))));


        } else {
            SarahTextView textStatus = findViewById(R.id.status);
            textStatus.setText(device != null ? device.getStatusText() : "");
            // Red only for a device that exists and is inactive. A missing device falls back to
            // white40.
            int statusColor = device != null && !device.isActive() ? R.color.red : R.color.white40;
            textStatus.setTextColor(ContextCompat.getColor(getContext(), statusColor));


            // The delete click handler is wired only in the non-climate branch and passes this
            // tile, so the listener can tell which tile to remove.
            findViewById(R.id.deleteIcon).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (deletionListener != null) {
                        deletionListener.onDelete(DeviceTile.this);
                    }
                }
            });
        }

        findViewById(R.id.tileButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (activator != null) {
                    activator.openTile(DeviceTile.this);
                }
            }
        });

        // The image is loaded only for non-climate tiles, as a square of device_tile_icon_size
        // pixels that keeps its aspect.
        if (device != null && !isClimateZone) {
            int iconSize = getResources().getDimensionPixelSize(R.dimen.device_tile_icon_size);
            UI.loadImageKeepAspect(device.getImage(), iconSize, iconSize, (ImageView) findViewById(R.id.icon));
        }
    }

    public Favorite getFavorite() {
        return favorite;
    }

    public Device getDevice() {
        return device;
    }


    public static DeviceTile createForFavorite(Context context, Favorite favorite, TileActivator activator, DeletionListener deletionListener) {
        return new DeviceTile(context, favorite, activator, deletionListener);
    }

    public static DeviceTile createForDevice(Context context, Device device, TileActivator activator, DeletionListener deletionListener) {
        return new DeviceTile(context, device, activator, deletionListener);
    }

    /**
     * Toggles the delete and drag handles between VISIBLE and GONE, so hidden handles take no
     * space in the tile.
     */
    @Override
    public void setAvailableForDeletion(boolean available) {
        super.setAvailableForDeletion(available);
        if (available) {
            findViewById(R.id.deleteIcon).setVisibility(VISIBLE);
            findViewById(R.id.drag).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.deleteIcon).setVisibility(GONE);
            findViewById(R.id.drag).setVisibility(GONE);
        }

    }
}
