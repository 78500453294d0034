/*
 * Builds one dashboard tile for a widget: the constructor picks a layout from the widget's type
 * string, inflates it into this RelativeLayout, and fills it from the Widget, its WidgetItem and
 * lookups in the shared data store returned by Utils.data(). The constructor does all of the
 * binding work. It also records a background colour that the edit-mode methods later hide and
 * restore. Switching edit mode on and off swaps the content for a drag handle and a visibility
 * toggle, and reports taps to the WidgetManager.WidgetHandler. The home-status type adds a
 * fragment ViewPager with a page indicator, and the width, height and column getters tell the
 * containing grid how to size the tile.
 */
package com.zalvinia.sarah.views;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.AttributeValue;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.EnergyCircuit;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.data.Widget;
import com.zalvinia.sarah.data.WidgetCircuitConsumption;
import com.zalvinia.sarah.data.WidgetDeviceConsumption;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.data.WidgetTile;
import com.zalvinia.sarah.fragments.HomeStatusWidgetFragment;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.utils.WidgetManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Only the five-argument constructor exists, and it passes a null AttributeSet to the superclass.
 * So this view is built in code with its data already known, not declared in XML.
 */
public class WidgetView extends RelativeLayout {

    private WidgetItem widgetItem;
    private Widget widget;
    /**
     * True only when the widget's width is exactly 2. getColumnCount builds on this flag.
     */
    private boolean wide;
    /**
     * Set to true only for the activity simulation type. Every other type keeps false.
     */
    private boolean fullWidth;
    /**
     * Zero means no fixed height. Only the activity simulation type sets a pixel value, read from
     * a dimension resource.
     */
    private int fixedHeight;
    /**
     * Non-null only for the core_home_status type. The edit-mode methods read its count only after
     * checking that type.
     */
    private HomeStatusWidgetPagerAdapter adapter;

    /**
     * These lookups return null when the inflated layout has no view with that id. iconView,
     * contentView and viewPager are null-checked before use. dragButton and toggleButton are used
     * without checks, so any layout that goes into edit mode must contain both.
     */
    private SarahTextView titleView;
    private ImageView iconView;
    private SarahToggleButton toggleButton;
    private ImageView dragButton;
    private View contentView;
    private ViewPager viewPager;
    private PagerIndicatorView pagerIndicatorView;

    private boolean availableForEdit;
    private CollapseListener collapseListener;
    private WidgetManager.WidgetHandler widgetHandler;

    /**
     * Null means no colour was recorded. showDragIcon and hideDragIcon change the background only
     * when this holds a value, so types that never set it keep their own background while editing.
     */
    private Integer backgroundColor;

    private FragmentManager fragmentManager;

    public WidgetView(Context context, Widget widget, WidgetItem widgetItem, FragmentManager fragmentManager, WidgetManager.WidgetHandler widgetHandler) {
        super(context, null);

        this.widget = widget;
        this.widgetItem = widgetItem;
        this.fragmentManager = fragmentManager;
        this.widgetHandler = widgetHandler;

        // A width of 2 makes the tile wide. Any other value, such as 1, leaves it narrow.
        this.wide = widget.getWidth() == 2;
        this.fullWidth = false;
        this.fixedHeight = 0;

        // inflate layout
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Unknown type strings fall through the switch and keep this default layout.
        int layoutId = R.layout.base_widget;
        switch (widget.getType()) {
            case "widget_base":
                layoutId = R.layout.base_widget;
                break;
            case "activitysimulation_status":
                layoutId = R.layout.activity_simulation_status_widget;
                fullWidth = true;
                // The activity simulation tile spans the full width and uses a height from
                // resources instead of a size derived from columns.
                fixedHeight = getResources().getDimensionPixelSize(R.dimen.activity_simulation_status_widget_height);
                break;
            case "security_status":
                layoutId = R.layout.security_status_widget;
                break;
            case "surveillance_device":
                layoutId = R.layout.surveillance_device_widget;
                break;
            case "energy_consumption_current":
                layoutId = R.layout.energy_consumption_current_widget;
                break;
            case "energy_consumption_device":
            case "energy_consumption_circuit":
                layoutId = R.layout.energy_consumption_device_widget;
                break;
            case "core_home_status":
                // The portrait or tablet layout is chosen once, here. The landscape title rules in
                // the edit-mode methods assume the tablet layout was used.
                if (UI.isPortrait(getContext())) {
                    layoutId = R.layout.home_status_widget;
                } else {
                    layoutId = R.layout.home_status_tablet_widget;
                }
                break;
        }
        // Passing attachToRoot as true makes the layout's views children of this view, which is
        // why the findViewById calls below can reach them directly.
        mInflater.inflate(layoutId, this, true);

        titleView = findViewById(R.id.title);
        iconView = findViewById(R.id.icon);
        toggleButton = findViewById(R.id.toggle_button);
        dragButton = findViewById(R.id.drag);
        contentView = findViewById(R.id.content);

        // set title
        if (widgetItem.getTitle() != null && titleView != null) {
            titleView.setText(widgetItem.getTitle());
        }

        // set icon
        if (widget.getImageId() != 0 && iconView != null) {
            int size = getResources().getDimensionPixelSize(R.dimen.widget_icon_size);
            UI.loadImageKeepAspect(widget.getImageId(), size, size, iconView);
        }

        switch (widget.getType()) {
            case "widget_base": {
                // set value
                if (widget.getSubtitle() != null) {
                    SarahAutoShrinkTextView valueView = findViewById(R.id.subtitle);
                    valueView.setText(widget.getSubtitle());
                    valueView.setVisibility(View.VISIBLE);
                }
                else if (widget.getStatus() != null) {
                    // Builds an HTML string with each value in bold and its unit plain, joined by
                    // " | ". For example, two attributes formatting to ("21","°C") and ("45","%")
                    // give "<b>21</b>°C | <b>45</b>%".
                    StringBuffer sb = new StringBuffer();
                    for (AttributeValue av : widget.getStatus()) {
                        // Status attributes unknown to the data layer are skipped.
                        DeviceAttribute da = Utils.data().getDeviceAttribute(av.getAttribute());
                        if (da == null) {
                            continue;
                        }
                        // The separator goes in only before the second and later entries, so
                        // skipped attributes never leave a leading separator.
                        if (sb.length() > 0) {
                            sb.append(" | ");
                        }
                        String[] valueUnit = da.formatValueUnit(av.getValue());
                        sb.append("<b>");
                        sb.append(valueUnit[0]);
                        sb.append("</b>");
                        sb.append(valueUnit[1]);
                    }
                    // If every status attribute was unknown, the buffer stays empty and the value
                    // view stays hidden.
                    if (sb.length() > 0) {
                        SarahAutoShrinkTextView valueView = findViewById(R.id.value);
                        valueView.setText(Html.fromHtml(sb.toString()));
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                // set background color
                if (widget.getBackgroundColor() != null) {
                    View backgroundView = findViewById(R.id.background);
                    try {
                        // If parsing throws, the trace is printed and backgroundColor stays null,
                        // so the edit-mode methods will leave this background alone.
                        backgroundColor = Utils.parseColor(widget.getBackgroundColor());
                        backgroundView.setBackgroundColor(backgroundColor);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            break;
            case "activitysimulation_status": {
                View backgroundView = findViewById(R.id.background);
                int startColor = UI.getColor(getContext(), R.color.brightBlue);
                int endColor = UI.getColor(getContext(), R.color.brighterBlue);
                int duration = 1000;
                // Animates the background between two blues. REVERSE with INFINITE plays blue to
                // brighter blue and back, 1000 ms per leg, so one full pulse takes 2 s.
                // backgroundColor stays null for this type, so edit mode does not override the
                // animation.
                ObjectAnimator animation = ObjectAnimator.ofObject(backgroundView, "backgroundColor", new ArgbEvaluator(), startColor, endColor);
                animation.setDuration(duration);
                animation.setRepeatMode(ObjectAnimator.REVERSE);
                animation.setRepeatCount(ObjectAnimator.INFINITE);
                animation.start();
            }
            break;
            case "security_status": {
                if (widget.getStatus() != null) {
                    for (AttributeValue av : widget.getStatus()) {
                        DeviceAttribute da = Utils.data().getDeviceAttribute(av.getAttribute());
                        // Only the first status entry whose attribute key is the security state is
                        // used; the break below stops the loop.
                        if (da != null && da.getKey().equals("service.security.state")) {
                            View backgroundView = findViewById(R.id.background);
                            SarahTextView textView = findViewById(R.id.value);
                            String state = av.getValue();
                            // "armed" and "disarming" both show as armed. "pre_alarm" and "alarm"
                            // share the alarm text but differ in colour. Any other value,
                            // including unexpected ones, shows as disarmed.
                            if (state.equals("armed") || state.equals("disarming")) {
                                backgroundColor = UI.getColor(getContext(), R.color.tealishGreen);
                                backgroundView.setBackgroundColor(backgroundColor);
                                iconView.setImageResource(R.drawable.icn_locked);
                                textView.setText(R.string.DASHBOARD_SECURITY_ARMED);
                            }
                            else if (state.equals("pre_alarm")) {
                                backgroundColor = UI.getColor(getContext(), R.color.squash);
                                backgroundView.setBackgroundColor(backgroundColor);
                                iconView.setImageResource(R.drawable.icn_locked);
                                textView.setText(R.string.SECUTITY_ALARM_DETECTED);
                            }
                            else if (state.equals("alarm")) {
                                backgroundColor = UI.getColor(getContext(), R.color.neonRed);
                                backgroundView.setBackgroundColor(backgroundColor);
                                iconView.setImageResource(R.drawable.icn_locked);
                                textView.setText(R.string.SECUTITY_ALARM_DETECTED);
                            }
                            else {
                                backgroundColor = UI.getColor(getContext(), R.color.warmGreyFive);
                                backgroundView.setBackgroundColor(backgroundColor);
                                iconView.setImageResource(R.drawable.icn_unlocked);
                                textView.setText(R.string.DASHBOARD_SECURITY_DISARMED);
                            }
                            break;
                        }
                    }
                }
            }
            break;
            case "surveillance_device": {
                // load image
                int resId = widget.getImageId();
                if (resId != 0) {
                    Resource resource = Utils.data().getResource(resId);
                    if (resource != null) {
                        ImageView backgroundImage = findViewById(R.id.backgroundImage);
                        UI.loadImage(resId, resource.getFileExtension(), resource.getWidth(), resource.getHeight(), backgroundImage);
                    }
                }
                // live or event date
                String subtitle = widget.getSubtitle();
                // The exact string "LIVE" shows the live marker. Any other non-empty subtitle is
                // treated as a timestamp for the event marker.
                if (subtitle != null && subtitle.equals("LIVE")) {
                    SarahTextView textView = findViewById(R.id.liveIndicator);
                    textView.setText(R.string.SURV_LIVE);
                    textView.setVisibility(View.VISIBLE);
                }
                else if (subtitle != null && subtitle.length() > 0) {
                    SarahTextView textView = findViewById(R.id.eventIndicator);
                    // The subtitle is parsed with a zone-offset pattern and reformatted with the
                    // app's localized pattern. If either step throws, the raw subtitle is shown
                    // unchanged.
                    try {
                        SimpleDateFormat dateFormatWithMillis = Utils.getSarahDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                        Date date = dateFormatWithMillis.parse(subtitle);
                        SimpleDateFormat dateFormat = Utils.getSarahDateFormat(context.getString(R.string.DATE_TIME_PATTERN));
                        subtitle = dateFormat.format(date);
                    } catch (Exception ignored) {}
                    textView.setText(subtitle);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            break;
            case "energy_consumption_current": {
                // The content stays hidden unless the consumption attribute is found below, so a
                // missing reading shows no number at all.
                contentView.setVisibility(GONE);
                if (widget.getStatus() != null) {
                    for (AttributeValue av : widget.getStatus()) {
                        DeviceAttribute da = Utils.data().getDeviceAttribute(av.getAttribute());
                        if (da != null && da.getKey().equals("core.energy.consumption")) {
                            String[] valueUnit = da.formatValueUnit(av.getValue());
                            SarahTextView valueView = findViewById(R.id.value);
                            SarahTextView unitView = findViewById(R.id.unit);
                            valueView.setText(valueUnit[0]);
                            unitView.setText(valueUnit[1]);
                            contentView.setVisibility(VISIBLE);
                            break;
                        }
                    }
                }
                if (widget.getSubtitle() != null) {
                    SarahTextView valueView = findViewById(R.id.subtitle);
                    valueView.setText(widget.getSubtitle());
                }
            }
            break;
            case "energy_consumption_device": {
                // This type's layout must have a LinearLayout as its content view. Its existing
                // children are cleared before the rows are added.
                LinearLayout contentLayer = (LinearLayout) contentView;
                contentLayer.removeAllViews();
                if (widget.getDeviceConsumptions() != null) {
                    // sort consumptions highest top to lowest bottom
                    Collections.sort(widget.getDeviceConsumptions(), new Comparator<WidgetDeviceConsumption>() {
                        @Override
                        public int compare(WidgetDeviceConsumption lhs, WidgetDeviceConsumption rhs) {
                            return Double.compare(rhs.getConsumption(), lhs.getConsumption());
                        }
                    });
                    // get maximum
                    double max = 0.01;
                    for (WidgetDeviceConsumption item : widget.getDeviceConsumptions()) {
                        if (item.getConsumption() > max) {
                            max = item.getConsumption();
                        }
                    }
                    // display max three
                    int count = 0;
                    // Because the list is sorted descending and the loop stops at three, only the
                    // three largest consumers are shown.
                    for (WidgetDeviceConsumption item : widget.getDeviceConsumptions()) {
                        View entryView = mInflater.inflate(R.layout.energy_consumption_device_widget_item, contentLayer, false);
                        SarahTextView labelView = entryView.findViewById(R.id.label);
                        ProgressBar progressBar = entryView.findViewById(R.id.progress);
                        SarahTextView valueView = entryView.findViewById(R.id.value);

                        Device device = Utils.data().getDevice(item.getDeviceId());
                        // An unknown device id gives an empty label instead of skipping the row.
                        labelView.setText((device != null) ? device.getTitle() : "");
                        // The cast truncates toward zero, so 12.9 is shown as "12".
                        valueView.setText("" + (int) item.getConsumption());
                        progressBar.setMax(100);
                        progressBar.setProgress((int) (100 * item.getConsumption() / max));
                        contentLayer.addView(entryView);
                        count++;
                        if (count == 3) {
                            break;
                        }
                    }
                }
                if (widget.getSubtitle() != null) {
                    SarahTextView valueView = findViewById(R.id.subtitle);
                    valueView.setText(widget.getSubtitle());
                }
            }
            break;
            case "energy_consumption_circuit": {
                LinearLayout contentLayer = (LinearLayout) contentView;
                contentLayer.removeAllViews();
                if (widget.getCircuitConsumptions() != null) {
                    // sort consumptions highest top to lowest bottom
                    Collections.sort(widget.getCircuitConsumptions(), new Comparator<WidgetCircuitConsumption>() {
                        @Override
                        public int compare(WidgetCircuitConsumption lhs, WidgetCircuitConsumption rhs) {
                            return Double.compare(rhs.getConsumption(), lhs.getConsumption());
                        }
                    });
                    // get maximum
                    double max = 0.01;
                    for (WidgetCircuitConsumption item : widget.getCircuitConsumptions()) {
                        if (item.getConsumption() > max) {
                            max = item.getConsumption();
                        }
                    }
                    // display max three
                    List<EnergyCircuit> circuits = null;
                    Service energyService = Utils.data().getService("energy");
                    if (energyService != null) {
                        ServiceStatus serviceStatus = energyService.getStatus();
                        if (serviceStatus != null) {
                            circuits = serviceStatus.getUsageCircuits();
                        }
                    }
                    int count = 0;
                    for (WidgetCircuitConsumption item : widget.getCircuitConsumptions()) {
                        View entryView = mInflater.inflate(R.layout.energy_consumption_device_widget_item, contentLayer, false);
                        SarahTextView labelView = entryView.findViewById(R.id.label);
                        ProgressBar progressBar = entryView.findViewById(R.id.progress);
                        SarahTextView valueView = entryView.findViewById(R.id.value);

                        // The default label is the id as text, so circuit 4 with no matching title
                        // is shown as "4".
                        String name = String.valueOf(item.getCircuitId());
                        if (circuits != null) {
                            for (EnergyCircuit circuit : circuits) {
                                if (circuit.getId() == item.getCircuitId()) {
                                    name = circuit.getTitle();
                                    break;
                                }
                            }
                        }
                        labelView.setText(name);
                        valueView.setText("" + (int) item.getConsumption());
                        progressBar.setMax(100);
                        progressBar.setProgress((int) (100 * item.getConsumption() / max));
                        contentLayer.addView(entryView);
                        count++;
                        if (count == 3) {
                            break;
                        }
                    }
                }
                if (widget.getSubtitle() != null) {
                    SarahTextView valueView = findViewById(R.id.subtitle);
                    valueView.setText(widget.getSubtitle());
                }
            }
            break;
            case "core_home_status": {
                // setup fragments depending which attributes are on
                adapter = new HomeStatusWidgetPagerAdapter(fragmentManager);
                List<WidgetTile> widgetTiles = widget.getTiles();
                List<AttributeValue> attributeValues = widget.getStatus();
                List<AttributeWithTile> filteredTiles = new ArrayList<>();
                if (attributeValues != null) {
                    for (AttributeValue av : attributeValues) {
                        if (av.getBoolValue()) {
                            DeviceAttribute da = Utils.data().getDeviceAttribute(av.getAttribute());
                            if (da != null && widgetTiles != null) {
                                for (WidgetTile wt : widgetTiles) {
                                    if (wt.getAttribute() == da.getId()) {
                                        AttributeWithTile item = new AttributeWithTile();
                                        item.da = da;
                                        item.tile = wt;
                                        filteredTiles.add(item);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Tiles are ordered by ascending sort order, so a tile with sort order 1 becomes
                // the first page ahead of one with 3.
                Collections.sort(filteredTiles, new Comparator<AttributeWithTile>() {
                    @Override
                    public int compare(AttributeWithTile lhs, AttributeWithTile rhs) {
                        return new Integer(lhs.tile.getSortOrder()).compareTo(rhs.tile.getSortOrder());
                    }
                });
                for (AttributeWithTile item : filteredTiles) {
                    // Each page gets its own fragment, built from the widget item id, the
                    // attribute id and the tile's image, colours and subtitle. The attribute title
                    // becomes the page title.
                    adapter.addFragment(HomeStatusWidgetFragment.getInstance(widgetItem.getId(), item.da.getId(), item.tile.getImage(), item.tile.getColor(), item.tile.getBackgroundColor(), item.tile.getSubtitle()), item.da.getTitle());
                }
                // update GUI
                View hasItemsLayer = findViewById(R.id.hasItems);
                View noItemsLayer = findViewById(R.id.noItems);
                View backgroundView = findViewById(R.id.background);
                // The pager and indicator are set up only when at least one tile qualified.
                // Otherwise viewPager stays null, and onSizeChanged and the edit-mode methods
                // check for that.
                if (adapter.getCount() > 0) {
                    viewPager = findViewById(R.id.viewpager);
                    pagerIndicatorView = findViewById(R.id.pageIndicator);
                    pagerIndicatorView.setTotalCount(adapter.getCount());
                    pagerIndicatorView.setDrawOutline(false);
                    pagerIndicatorView.setNormalColor(UI.getColor(getContext(), R.color.whiteTwo30));
                    pagerIndicatorView.setSelectedColor(UI.getColor(getContext(), R.color.whiteTwo));
                    pagerIndicatorView.setCircleSize(getResources().getDimensionPixelSize(R.dimen.widget_pager_indicator_circle_size));
                    pagerIndicatorView.setSpacing(getResources().getDimensionPixelSize(R.dimen.widget_pager_indicator_spacing));
                    viewPager.setAdapter(adapter);
                    hasItemsLayer.setVisibility(View.VISIBLE);
                    noItemsLayer.setVisibility(View.GONE);
                    // In landscape the title is hidden while pages are shown and visible when the
                    // tile is empty. The edit-mode methods follow the same rule.
                    if (!UI.isPortrait(getContext())) {
                        titleView.setVisibility(GONE);
                    }
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }
                        @Override
                        public void onPageSelected(int position) {
                            // Keeps the indicator dot on the page the user swiped to.
                            pagerIndicatorView.setSelectedIndex(position);
                        }
                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                    backgroundColor = UI.getColor(getContext(), R.color.greyishBrownTwo);
                }
                else {
                    noItemsLayer.setVisibility(View.VISIBLE);
                    hasItemsLayer.setVisibility(View.GONE);
                    if (!UI.isPortrait(getContext())) {
                        titleView.setVisibility(VISIBLE);
                    }
                    backgroundColor = UI.getColor(getContext(), R.color.brightBlue);
                }
                // Both branches set backgroundColor first, so the stored colour always matches
                // what is drawn and can be restored after edit mode.
                backgroundView.setBackgroundColor(backgroundColor);
            }
            break;
        }
        // add click listener
        setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // isInEditMode is the View check for a layout design tool, not the
                // availableForEdit flag. Taps reach the handler whenever one was supplied.
                if (!isInEditMode() && widgetHandler != null) {
                    widgetHandler.openWidget(widgetItem);
                }
            }
        });
    }

    public WidgetItem getWidgetItem() {
        return widgetItem;
    }

    public boolean isWide() {
        return wide;
    }

    public boolean isFullWidth() {
        return fullWidth;
    }

    /**
     * Returns 0 for every type except activity simulation.
     */
    public int fixedHeight() {
        return fixedHeight;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setDeletionListener(CollapseListener collapseListener) {
        this.collapseListener = collapseListener;
    }

    public interface CollapseListener {
        void onCollapse(WidgetView widgetView);
    }

    /**
     * Edit mode is applied right away through the two helpers, which must stay mirror images of
     * each other.
     */
    public void setAvailableForEdit(boolean availableForEdit) {
        this.availableForEdit = availableForEdit;
        if (availableForEdit) {
            showDragIcon();
        } else {
            hideDragIcon();
        }
    }

    public boolean isAvailableForEdit() {
        return availableForEdit;
    }

    /**
     * Restores the normal display: the content, icon, pager and background image come back, and
     * the drag handle and toggle are hidden.
     */
    private void hideDragIcon() {
        dragButton.setVisibility(GONE);
        if (iconView != null) {
            iconView.setVisibility(VISIBLE);
        }
        if (contentView != null) {
            contentView.setVisibility(VISIBLE);
        }
        if (viewPager != null) {
            viewPager.setVisibility(VISIBLE);
        }
        // Checking the type first makes the adapter non-null before getCount is read. In landscape
        // the title is hidden again once the pager is back.
        if (!UI.isPortrait(getContext()) && widget.getType().equals("core_home_status") && adapter.getCount() > 0) {
            titleView.setVisibility(GONE);
        }
        ImageView backgroundImage = findViewById(R.id.backgroundImage);
        if (backgroundImage != null) {
            backgroundImage.setVisibility(VISIBLE);
        }
        // Puts back the colour recorded in the constructor, which was replaced by grey in
        // showDragIcon.
        if (backgroundColor != null) {
            View backgroundView = findViewById(R.id.background);
            if (backgroundView != null) {
                backgroundView.setBackgroundColor(backgroundColor);
            }
        }
        toggleButton.setVisibility(GONE);
    }

    /**
     * Hides the content and shows the drag handle and visibility toggle. In landscape the
     * home-status title is shown so the tile stays identifiable.
     */
    private void showDragIcon() {
        dragButton.setVisibility(VISIBLE);
        if (iconView != null) {
            iconView.setVisibility(GONE);
        }
        if (contentView != null) {
            contentView.setVisibility(GONE);
        }
        if (viewPager != null) {
            viewPager.setVisibility(GONE);
        }
        if (!UI.isPortrait(getContext()) && widget.getType().equals("core_home_status") && adapter.getCount() > 0) {
            titleView.setVisibility(VISIBLE);
        }
        ImageView backgroundImage = findViewById(R.id.backgroundImage);
        if (backgroundImage != null) {
            backgroundImage.setVisibility(GONE);
        }
        // The grey goes on only when a colour was recorded, which is what lets hideDragIcon
        // restore it.
        if (backgroundColor != null) {
            View backgroundView = findViewById(R.id.background);
            if (backgroundView != null) {
                backgroundView.setBackgroundColor(UI.getColor(getContext(), R.color.greyishBrownFive));
            }
        }
        toggleButton.setVisibility(VISIBLE);
        // This listener is set again on each call, replacing the earlier one.
        toggleButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The toggle flips its own state first, so getState then hands the new state to
                // the handler.
                toggleButton.onClick(v);
                if (widgetHandler != null) {
                    widgetHandler.showWidget(widgetItem, toggleButton.getState());
                }
            }
        });
        // The toggle starts from the item's stored visibility each time edit mode is entered.
        toggleButton.setState(widgetItem.isVisible());
    }

    /**
     * Activity simulation tiles count as visible only when the item is visible and the
     * "activity_simulation" service reports the "active" state. A missing service, status or state
     * gives false. Other types follow the item's flag.
     */
    public boolean isVisible() {
        if (widget.getType().equals("activitysimulation_status")) {
            if (!widgetItem.isVisible()) {
                return false;
            }
            Service service = Utils.data().getService("activity_simulation");
            if (service != null) {
                ServiceStatus status = service.getStatus();
                if (status != null) {
                    String state = status.getServiceActivitySimulationState();
                    return state != null && state.equals("active");
                }
            }
            return false;
        }
        else {
            return widgetItem.isVisible();
        }
    }

    public boolean isEditable() {
        return widget.isEditable();
    }

    /**
     * Narrow tiles take 1 column and wide tiles take 2. Wide home-status and security tiles take 3
     * in landscape.
     */
    public int getColumnCount() {
        if (isWide()) {
            if (!UI.isPortrait(getContext()) && (widget.getType().equals("core_home_status") || widget.getType().equals("security_status"))) {
                return 3;
            }
            else {
                return 2;
            }
        }
        else {
            return 1;
        }
    }

    /**
     * Side padding is a fraction of the new width in whole pixels. For a width of 900, portrait
     * gives 900 / 9 = 100 on each side and landscape gives 900 / 6 = 150, leaving room for
     * neighbouring pages to show.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // adjust viewpager side padding to the new width
        if (viewPager != null) {
            int padding;
            if (UI.isPortrait(getContext())) {
                padding = w / 9;
            }
            else {
                padding = w / 6;
            }
            viewPager.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Holds fragments built in advance, with their titles in a parallel list at the same index.
     * getItem returns those same instances instead of creating new ones.
     */
    private class HomeStatusWidgetPagerAdapter extends FragmentStatePagerAdapter {

        private final List<HomeStatusWidgetFragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public HomeStatusWidgetPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        public void addFragment(HomeStatusWidgetFragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }

        /**
         * Keeps the indicator's dot count equal to the number of pages whenever the data set is
         * refreshed.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            pagerIndicatorView.setTotalCount(getCount());
        }

        /**
         * Returning null means the pager stores no adapter state, so fragment states are not
         * carried through a save of the view's instance state.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Pairs a status attribute with its matching tile, so the two can be sorted together by the
     * tile's order and then turned into one page.
     */
    public class AttributeWithTile {
        public DeviceAttribute da;
        public WidgetTile tile;
    }

}
