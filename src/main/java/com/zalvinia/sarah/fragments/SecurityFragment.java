/*
 * Shows the security service as one of three panels, disarmed, armed or arming, chosen from the
 * state string in the "security" service's status. From these panels the user can go to code entry
 * or settings, or send a cancel-arming request. updateState picks the panel and runs again on
 * creation, on onShow and on each update response or error. A Handler started in onAttach
 * refreshes the arming countdown every 500 ms until onDetach. Cancelling arming sends a status
 * change through setServiceStatusWithTimeout, and messageArrived matches the reply against
 * setServiceStatusMessage to close the loader.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.dialogs.SecurityArmedDialogFragment;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.WhiteProgressBox;

import java.util.Date;

public class SecurityFragment extends SarahFragment {

    /**
     * onCreate reads this key with getArguments(), which holds a bundle only when the fragment was
     * made through newInstance.
     */
    private static final String ARGUMENT_FULL_SCREEN = "full_screen";

    private View disarmed;
    private View armed;
    private View arming;
    SarahTextView countdownTextView;
    /**
     * When true, the top bar is hidden and deactivation goes through the parent
     * SecurityArmedDialogFragment instead of the activity's fragment stack.
     */
    private boolean fullScreen;
    private WhiteProgressBox whiteProgressBox;

    public static SecurityFragment newInstance(boolean fullScreen) {
        SecurityFragment fragment = new SecurityFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_FULL_SCREEN, fullScreen);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set only while updateState calls checkAlarm, so an onShow reached during that call skips
     * updateState rather than re-entering it.
     */
    private boolean checkingAlarm = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen = getArguments().getBoolean(ARGUMENT_FULL_SCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.security_layout, container, false);

        setupDemoModeIndicator(view);

        if (fullScreen) {
            view.findViewById(R.id.topLayout).setVisibility(View.GONE);
        }

        ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                getSarahActivity().popFragment(SecurityFragment.this, true);
            }
        });

        disarmed = view.findViewById(R.id.disarmedLayout);
        armed = view.findViewById(R.id.armedLayout);
        arming = view.findViewById(R.id.armingLayout);
        countdownTextView = view.findViewById(R.id.countdown);

        view.findViewById(R.id.settings).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                getSarahActivity().pushFragment(new SecuritySettingsFragment(), true);
            }
        });

        view.findViewById(R.id.btnActivate).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Code entry opens only when a "security" service exists; the activate and
                // deactivate buttons pass the same getInstance arguments except the first.
                Service service = Utils.data().getService("security");
                if (service != null) {
                    getSarahActivity().pushFragment(SecurityCodeEnterFragment.getInstance(true, false, false), true);
                }
            }
        });

        view.findViewById(R.id.btnDeactivate).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Service service = Utils.data().getService("security");
                if (service != null) {
                    // In full screen this fragment sits inside a dialog, so the code screen is
                    // pushed onto that dialog; if parentDialog is null or of another type, the tap
                    // does nothing.
                    if (fullScreen) {
                        if (parentDialog != null && parentDialog instanceof SecurityArmedDialogFragment) {
                            SecurityArmedDialogFragment dialog = (SecurityArmedDialogFragment)parentDialog;
                            dialog.pushFragment(SecurityCodeEnterFragment.getInstance(false, false, false), true);
                        }
                    } else {
                        getSarahActivity().pushFragment(SecurityCodeEnterFragment.getInstance(false, false, false), true);
                    }
                }
            }
        });

        view.findViewById(R.id.btnCancelArming).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Service service = Utils.data().getService("security");
                if (service != null) {
                    // A fresh ServiceStatus carries only the requested state "disarming", not a
                    // copy of the current status.
                    ServiceStatus status = new ServiceStatus();
                    status.setServiceSecurityState("disarming");

                    setServiceStatusWithTimeout(service.getId(), status);
                }
            }
        });

        whiteProgressBox = view.findViewById(R.id.progress_box);

        updateState();

        return view;
    }

    private void showDisarmedLayout() {
        disarmed.setVisibility(View.VISIBLE);
        armed.setVisibility(View.GONE);
        arming.setVisibility(View.GONE);
    }

    private void showArmedLayout() {
        disarmed.setVisibility(View.GONE);
        armed.setVisibility(View.VISIBLE);
        arming.setVisibility(View.GONE);
    }

    private void showArmingLayout() {
        disarmed.setVisibility(View.GONE);
        armed.setVisibility(View.GONE);
        arming.setVisibility(View.VISIBLE);
        updateCountdown();
    }

    /**
     * Leaves the text unchanged unless the database is initialised, the service and status exist,
     * the state is still "arming" and a last-update time is present.
     */
    private void updateCountdown() {
        if (Database.isInitialized()) {
            Service service = Utils.data().getService("security");
            if (service != null) {
                ServiceStatus status = service.getStatus();
                if (status != null && "arming".equals(status.getServiceSecurityState())) {
                    Date lastUpdate = status.getStateLastUpdate();
                    int countdown = status.getCountdown();
                    if (lastUpdate != null) {
                        // Shifts the status timestamp by SarahActivity.timeCorrection before
                        // comparing it with the device clock, and integer division drops partial
                        // seconds. Example: countdown 30 with a corrected update 12.8 s ago gives
                        // difference 12 and shows 18; 45 s ago gives -15, clamped to 0.
                        long lastUpdateCorrected = lastUpdate.getTime() - SarahActivity.timeCorrection;
                        long difference = (new Date().getTime() - lastUpdateCorrected) / 1000;
                        countdown = countdown - (int)difference;
                        if (countdown < 0) {
                            countdown = 0;
                        }
                        countdownTextView.setText(String.valueOf(countdown));
                    }
                }
            }
        }
    }

    private Handler handler;
    private Runnable countdownTimer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        handler = new Handler();
        countdownTimer = new Runnable() {
            @Override
            public void run() {
                // arming is null until onCreateView runs, and the countdown is recomputed only
                // while its panel is shown; the Runnable reposts itself either way.
                if (arming != null && arming.getVisibility() == View.VISIBLE) {
                    updateCountdown();
                }

                handler.postDelayed(countdownTimer, 500);
            }
        };

        // The first tick runs as soon as the thread's looper reaches it, then every 500 ms;
        // removing the pending post in onDetach ends the chain.
        handler.post(countdownTimer);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        handler.removeCallbacks(countdownTimer);
    }

    private void updateState() {
        // disarmed is null before onCreateView, so calls from messageArrived or onShow that come
        // earlier do nothing.
        if (disarmed != null) {
            boolean isArmed = false;
            boolean isArming = false;
            Service service = Utils.data().getService("security");
            if (service != null) {

                ServiceStatus status = service.getStatus();

                if (status != null) {
                    String state = status.getServiceSecurityState();
                    if (state != null) {
                        if (state.equals("armed")) {
                            isArmed = true;
                        } else if (state.equals("arming")) {
                            isArming = true;
                        }
                    }
                }
            }

            // Arming takes precedence over armed. Any other state, a null state, or a missing
            // service or status shows the disarmed panel.
            if (isArming) {
                showArmingLayout();
            } else if (isArmed) {
                showArmedLayout();
            } else {
                showDisarmedLayout();
            }

            checkingAlarm = true;
            MainActivity ma = getSarahActivity().getMainActivity();
            if (ma != null) {
                ma.checkAlarm(true);
            }
            checkingAlarm = false;
        }
    }

    @Override
    public void messageArrived(Message aMessage) {
        if (aMessage.isUpdateResponse() || aMessage.isError()) {
            // Only the reply to this fragment's own request closes the loader, using the error
            // variant on failure. Clearing setServiceStatusMessage stops a later message from
            // matching again, while the panel is refreshed for every update response or error,
            // correlated or not.
            if (aMessage.isCorrelated(setServiceStatusMessage)) {
                if (aMessage.isError()) {
                    getSarahActivity().hideWaitForError();
                } else {
                    hideWait();
                }
                setServiceStatusMessage = null;
            }
            updateState();
        }
    }

    @Override
    public void onShow() {
        if (!checkingAlarm) {
            updateState();
        }
    }

    @Override
    public void showWait() {
        // The loader text names disarming, the one request this fragment sends itself.
        getSarahActivity().showWaitWithText(R.string.SECURITY_DISARMING_LOADER);
    }

    @Override
    public void hideWait() {
        getSarahActivity().hideWaitShowTickForASecond(R.string.GENERAL_BTN_DONE);
    }
}
