/*
 * Shows one home status tile for a device attribute. getInstance stores all its parameters in the
 * argument Bundle, and onCreateView reads them back to build the view. The title comes from the
 * given subtitle or else the attribute title, and a reset button is offered only for attributes
 * that are not read-only, passing the reset on to MainActivity. The icon is loaded by image id,
 * and the tile is tinted with the background color, which also sets the default text color.
 */
package com.zalvinia.sarah.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;

/**
 * This class shows one home status widget.
 **/
public class HomeStatusWidgetFragment extends SarahFragment {

    /**
     * Keys under which getInstance stores its parameters and onCreateView reads them back.
     */
    private static final String ARGUMENT_WIDGET_ITEM_ID = "widget_item_id";
    private static final String ARGUMENT_DEVICE_ATTRIBUTE_ID = "device_attribute_id";
    private static final String ARGUMENT_IMAGE_ID = "image_id";
    private static final String ARGUMENT_COLOR = "color";
    private static final String ARGUMENT_BACKGROUND_COLOR = "background_color";
    private static final String ARGUMENT_SUBTITLE = "subtitle";

    public static HomeStatusWidgetFragment getInstance(int widgetItemId, int deviceAttributeId, int image_id, String color, String background_color, String subtitle) {
        HomeStatusWidgetFragment fragment = new HomeStatusWidgetFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGUMENT_WIDGET_ITEM_ID, widgetItemId);
        bundle.putInt(ARGUMENT_DEVICE_ATTRIBUTE_ID, deviceAttributeId);
        bundle.putInt(ARGUMENT_IMAGE_ID, image_id);
        bundle.putString(ARGUMENT_COLOR, color);
        bundle.putString(ARGUMENT_BACKGROUND_COLOR, background_color);
        bundle.putString(ARGUMENT_SUBTITLE, subtitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * onCreateView of the HomeStatusWidgetFragment.
     *
     * Represents the widget, looking different on phone and tablet.
     * The reset button is visible if the device attribute is not read-only.
     * The image id specifies which image is shown as the icon.
     * The color parameter is used for the foregroundColor, and the backgroundColor is used
     * for the tile's color.
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The phone layout is used in portrait orientation and the tablet layout otherwise.
        View view = inflater.inflate(UI.isPortrait(getContext()) ? R.layout.home_status_widget_fragment : R.layout.home_status_tablet_widget_fragment, container, false);

        final int widgetItemId = getArguments().getInt(ARGUMENT_WIDGET_ITEM_ID);
        final int deviceAttributeId = getArguments().getInt(ARGUMENT_DEVICE_ATTRIBUTE_ID);
        final int imageId = getArguments().getInt(ARGUMENT_IMAGE_ID);
        final String color = getArguments().getString(ARGUMENT_COLOR);
        final String backgroundColor = getArguments().getString(ARGUMENT_BACKGROUND_COLOR);
        String subtitle = getArguments().getString(ARGUMENT_SUBTITLE);

        SarahTextView title = view.findViewById(R.id.title);
        SarahTextView resetButton = view.findViewById(R.id.resetButton);

        DeviceAttribute da = Utils.data().getDeviceAttribute(deviceAttributeId);
        if (da != null) {
            // Falls back to the attribute title only when no subtitle was passed; an empty
            // subtitle is shown as it is.
            if (subtitle == null) subtitle = da.getTitle();
            title.setText(subtitle);
            resetButton.setVisibility(da.isReadonly() ? View.GONE : View.VISIBLE);
            if (!da.isReadonly()) {
                resetButton.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // When the activity gives no MainActivity, the click does nothing.
                        MainActivity ma = getSarahActivity().getMainActivity();
                        if (ma != null) {
                            ma.resetHomeStatusWidgetState(widgetItemId, deviceAttributeId);
                        }
                    }
                });
            }
        } else {
            // For an unknown attribute the title text is left as the layout sets it, and no reset
            // is offered.
            resetButton.setVisibility(View.GONE);
        }

        ImageView icon = view.findViewById(R.id.icon);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.widget_icon_size);
        UI.loadImageKeepAspect(imageId, iconSize, iconSize, icon);

        View tileBackground = view.findViewById(R.id.tileBackground);

        // Used for the title when neither a background color nor a text color is given.
        int foregroundColor = ContextCompat.getColor(getContext(), R.color.blackFour);

        if (backgroundColor != null && backgroundColor.length() > 0) {
            int bkgColor = Utils.parseColor(backgroundColor);
            // The tile drawable is wrapped so that DrawableCompat can tint it with the parsed
            // background color.
            Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.home_status_widget_tile));
            DrawableCompat.setTint(d, bkgColor);
            tileBackground.setBackground(d);
            // The bitwise NOT inverts the RGB channels and the OR forces full opacity. For
            // example, 0xFF336699 becomes 0x00CC9966 and then 0xFFCC9966, giving text that
            // contrasts with the tile.
            int inverted = (~bkgColor) | 0xFF000000;
            foregroundColor = inverted;
        }
        // An explicit text color overrides the inverted background color.
        if (color != null && color.length() > 0) {
            foregroundColor = Utils.parseColor(color);
        }
        title.setTextColor(foregroundColor);

        return view;
    }
}
