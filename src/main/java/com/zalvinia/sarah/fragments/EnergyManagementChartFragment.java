/*
 * Shows the current power draw and a history chart for either one energy circuit or one device,
 * chosen by the ids passed to newInstance. requestDataRefresh takes a date range, sends a details
 * request through the backend and keeps the outgoing message. messageArrived matches the
 * correlated get_response, fills in the power text and chart points, clears the pending message
 * and hides the wait box. While the fragment is resumed, an orientation listener locks the
 * activity into portrait, landscape or reverse landscape as the device turns. Two hint overlays,
 * pinch and rotate, each fade out once, and that they were seen is stored in Settings.
 */
package com.zalvinia.sarah.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.EnergyUsageDetails;
import com.zalvinia.sarah.data.EnergyUsageItem;
import com.zalvinia.sarah.data.EnergyUsageResponse;
import com.zalvinia.sarah.data.GetResponse;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.EnergyManagementChartView;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.WhiteProgressBox;

import java.util.Date;
import java.util.List;

/**
 * Shows energy consumption chart of a device or a circuit
 */
public class EnergyManagementChartFragment extends SarahFragment {

    /**
     * Default that getInt returns when an id argument is absent, so it marks "no id". A real id
     * equal to this value would be treated as missing.
     */
    private static final int UNDEFINED = -1524345123;
    private static final String CIRCUIT_ID = "circ_id";
    private static final String DEVICE_ID = "dev_id";
    private static final String TOP_LABEL = "toplabel";
    private static final String NO_HISTORY = "nohistory";
    /**
     * Tolerance in degrees on each side of 0, 90 and 270 in the orientation checks.
     */
    private static final int THRESHOLD = 20;

    /**
     * Either id may be null and is then left out of the arguments, so onCreate reads UNDEFINED for
     * it. When both ids are given, the circuit wins, because refreshData checks circuitId first.
     */
    public static EnergyManagementChartFragment newInstance(Integer energyCircuitId, Integer deviceId, String topLabel, boolean startWithNoHistory) {
        EnergyManagementChartFragment fragment = new EnergyManagementChartFragment();

        Bundle args = new Bundle();
        if (energyCircuitId != null) {
            args.putInt(CIRCUIT_ID, energyCircuitId);
        }
        if (deviceId != null) {
            args.putInt(DEVICE_ID, deviceId);
        }
        args.putString(TOP_LABEL, topLabel);
        args.putBoolean(NO_HISTORY, startWithNoHistory);

        fragment.setArguments(args);
        return fragment;
    }

    WhiteProgressBox whiteProgressBox;
    TextView mainPowerText;
    TextView kwh;
    String topLabel;
    EnergyManagementChartView energyManagementChartView;

    LayoutInflater inflater;

    private int circuitId;
    private int deviceId;

    /**
     * Pending requests, each non-null from the moment its request is sent until the correlated
     * reply arrives. Only one of them is ever used, since both ids are fixed after onCreate and
     * refreshData always takes the same branch.
     */
    private Message circuitDetailsMessage;
    private Message deviceDetailsMessage;

    View pinchView;
    View rotateView;

    /**
     * Cached from Settings so that each hint fades out and is stored at most once while the view
     * exists.
     */
    boolean seenPinch;
    boolean seenRotate;
    boolean startWithNoHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments bundle exists, which holds when the fragment is created through
        // newInstance.
        circuitId = getArguments().getInt(CIRCUIT_ID, UNDEFINED);
        deviceId = getArguments().getInt(DEVICE_ID, UNDEFINED);
        topLabel = getArguments().getString(TOP_LABEL);
        startWithNoHistory = getArguments().getBoolean(NO_HISTORY);
    }

    @Override
    public void messageArrived(Message message) {

        // Only get_response messages are examined, and the payload is cast to GetResponse before
        // correlation is checked.
        if (message.getType().equals("get_response")) {
            GetResponse getResponse = (GetResponse) message.getData();

            // While a circuit request is pending, any get_response hides the wait box, even a
            // reply to some other request. Only the correlated reply clears the pending message.
            if (circuitDetailsMessage != null) {
                if (message.isCorrelated(circuitDetailsMessage)) {
                    EnergyUsageResponse resp = getResponse.getEnergyUsageResponse();
                    EnergyUsageDetails usageCircuitDetails = resp.getUsageCircuitDetails();

                    // When the details object is missing, the previous text and chart stay as they
                    // are, but the request still counts as answered.
                    if (usageCircuitDetails != null) {
                        double consumption = usageCircuitDetails.getCurrent();
                        refreshMainPowerDrain(consumption);

                        List<EnergyUsageItem> history = usageCircuitDetails.getHistory();
                        energyManagementChartView.applyPoints(history);
                    }

                    circuitDetailsMessage = null;
                }
                hideWait();
            } else if (deviceDetailsMessage != null) {
                if (message.isCorrelated(deviceDetailsMessage)) {
                    EnergyUsageResponse resp = getResponse.getEnergyUsageResponse();
                    EnergyUsageDetails usageDeviceDetails = resp.getUsageDeviceDetails();

                    if (usageDeviceDetails != null) {
                        double consumption = usageDeviceDetails.getCurrent();
                        refreshMainPowerDrain(consumption);

                        List<EnergyUsageItem> history = usageDeviceDetails.getHistory();
                        energyManagementChartView.applyPoints(history);
                    }
                    deviceDetailsMessage = null;
                }
                hideWait();
            }
        }
    }

    /**
     * Example: if the energy service or its status is missing, refreshData sends nothing, both
     * pending messages stay null, and the wait box shown just before is hidden again at once.
     */
    public void requestDataRefresh(Date startDate, Date endDate, boolean triggeredByUser) {
        // A refresh the user started counts as having seen the pinch hint, which then fades out.
        if (triggeredByUser) {
            hidePinch();
        }

        showWait();
        refreshData(startDate, endDate);
        if (circuitDetailsMessage == null && deviceDetailsMessage == null) {
            hideWait();
        }
    }

    private void refreshMainPowerDrain(double consumption) {
        // Sets the unit label to W and shows the value with one decimal. Replacing the comma keeps
        // a dot separator under locales that would format 12.5 as 12,5.
        kwh.setText("W");
        mainPowerText.setText(String.format("%.1f", consumption).replace(",", "."));
    }

    private void refreshData(Date startDate, Date endDate) {
        // A request needs both the energy service and its status; without them nothing is sent.
        Service service = Utils.data().getService("energy");
        if (service != null) {
            ServiceStatus serviceStatus = service.getStatus();

            if (serviceStatus != null) {

                if (circuitId != UNDEFINED) {
                    circuitDetailsMessage = Sarah.getInstance().getEnergyCircuitDetails(service.getId(), circuitId, startDate, endDate);
                } else if (deviceId != UNDEFINED) {
                    deviceDetailsMessage = Sarah.getInstance().getEnergyDeviceDetails(service.getId(), deviceId, startDate, endDate);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.energy_management_chart_fragment, container, false);
        setupDemoModeIndicator(view);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Restores portrait, including the bottom layout, before the fragment is popped.
                rotateToPortrait();
                getSarahActivity().popFragment(EnergyManagementChartFragment.this, true);
            }
        });

        whiteProgressBox = view.findViewById(R.id.whiteProgressBox);

        ImageButton btnRefresh = view.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Refresh goes through the chart view's scroll-finished handling, with the same
                // false argument used for the first load below.
                energyManagementChartView.handleScrollFinished(false);
            }
        });

        ((TextView) view.findViewById(R.id.topLabel)).setText(topLabel);

        mainPowerText = view.findViewById(R.id.mainPowerText);
        kwh = view.findViewById(R.id.kwh);
        mainPowerText.setText("...");

        energyManagementChartView = view.findViewById(R.id.chart);
        energyManagementChartView.setFragment(this);
        // The first data load also starts from the chart view, the same way the refresh button
        // does.
        energyManagementChartView.handleScrollFinished(false);

        pinchView = view.findViewById(R.id.pinch);
        rotateView = view.findViewById(R.id.rotate);

        // Hints already seen are hidden at once. These calls also load the seen flags that
        // hidePinch and hideRotate check later.
        if (hasSeenPinch()) {
            pinchView.setVisibility(View.GONE);
        }
        if (hasSeenRotate()) {
            rotateView.setVisibility(View.GONE);
        }

        // When the fragment is created as having no history, a text replaces the chart container.
        if (startWithNoHistory) {
            view.findViewById(R.id.chartContainer).setVisibility(View.GONE);
            view.findViewById(R.id.noHistoryText).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.chartContainer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.noHistoryText).setVisibility(View.GONE);
        }

        // Created here but enabled only in onResume and disabled in onPause, so it listens only
        // while the fragment is resumed.
        orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Angles between the bands, such as 45, and the unknown value -1 match none of the
                // checks and leave the requested orientation unchanged.
                if (isLandscape(orientation)) {
                    rotateToLandscape();
                } else if (isPortrait(orientation)) {
                    rotateToPortrait();
                } else if (isCounterLandscape(orientation)) {
                    rotateToCounterLandscape();
                }
            }
        };

        return view;
    }

    OrientationEventListener orientationListener;

    @Override
    public void onResume() {
        super.onResume();
        orientationListener.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationListener.disable();
    }

    private boolean hasSeenPinch() {
        seenPinch = Settings.getInstance().hasSeenPinch();
        return seenPinch;
    }

    private boolean hasSeenRotate() {
        seenRotate = Settings.getInstance().hasSeenRotate();
        return seenRotate;
    }

    private void hidePinch() {
        if (!seenPinch) {
            seenPinch = true;
            Settings.getInstance().setSeenPinch();
            // Fades out over one second. The view stays in the layout with zero alpha.
            ObjectAnimator.ofFloat(pinchView, View.ALPHA, 1, 0)
                    .setDuration(1000)
                    .start();
        }
    }

    private void hideRotate() {
        if (!seenRotate) {
            seenRotate = true;
            Settings.getInstance().setSeenRotate();
            ObjectAnimator.ofFloat(rotateView, View.ALPHA, 1, 0)
                    .setDuration(1000)
                    .start();
        }
    }

    /**
     * With THRESHOLD 20, angles from 70 to 110 count as reverse landscape.
     */
    private boolean isCounterLandscape(int orientation) {
        int centerDegrees = 90;
        boolean correctOrientation = orientation >= centerDegrees - THRESHOLD && orientation <= centerDegrees + THRESHOLD;
        return correctOrientation;
    }

    /**
     * With THRESHOLD 20, angles from 250 to 290 count as landscape.
     */
    private boolean isLandscape(int orientation) {
        int centerDegrees = 270;
        boolean correctOrientation = orientation >= centerDegrees - THRESHOLD && orientation <= centerDegrees + THRESHOLD;
        return correctOrientation;
    }

    private boolean isPortrait(int orientation) {
        int centerDegrees = 0;
        // Portrait wraps around zero: 340 to 360, or 0 to 20.
        boolean portrait = (orientation >= 360 - THRESHOLD && orientation <= 360 + centerDegrees) || (orientation >= centerDegrees && orientation <= centerDegrees + THRESHOLD);
        return portrait;
    }

    @Override
    protected void showWait() {
        whiteProgressBox.show(null);
    }

    @Override
    protected void hideWait() {
        whiteProgressBox.hide();
    }

    private void rotateToLandscape() {
        MainActivity ma = getSarahActivity().getMainActivity();
        // Acts only while the activity is alive and not already requesting landscape, so repeated
        // sensor events in the same band do nothing. Turning to landscape hides the bottom layout
        // and dismisses the rotate hint.
        if (ma != null && !ma.isFinishing() && ma.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            ma.hideBottomLayout();
            ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            hideRotate();
        }
    }

    private void rotateToCounterLandscape() {
        MainActivity ma = getSarahActivity().getMainActivity();
        // Same as landscape but with the reverse orientation; it also hides the bottom layout and
        // the rotate hint.
        if (ma != null && !ma.isFinishing() && ma.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            ma.hideBottomLayout();
            ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

            hideRotate();
        }
    }

    private void rotateToPortrait() {
        MainActivity ma = getSarahActivity().getMainActivity();
        // Portrait brings the bottom layout back but leaves the rotate hint untouched.
        if (ma != null && !ma.isFinishing() && ma.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            ma.showBottomLayout();
            ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
