/*
 * Shows a full-screen dialog that cannot be cancelled and pings the backend until it hears back,
 * then closes itself. onStart registers the dialog as a Sarah listener and sends the first ping.
 * sendPing then reschedules itself every 15 seconds through timerRunnable, while onStop and close
 * remove both the pending timer and the listener. One live instance is held in a static field:
 * newInstance refuses to make another while it is set, and close or onDestroy clear it. Either an
 * online message or a reply correlated with the latest ping closes the dialog.
 */
package com.zalvinia.sarah.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.WhiteProgressBox;

/**
 * Dialog that is displayed when App cannot reach cloud api.
 */

public class NoConnectivityDialogFragment extends DialogFragment implements Sarah.SarahListener {
	private static final String TAG = "NoConnectivityDialog";
    /**
     * 15 * 1000 gives 15000 ms between automatic pings.
     */
    private static final long PING_PERIOD = 15 * 1000; // 15 sec

    /**
     * Single live instance shared by all paths; cleared in close() or onDestroy so a later newInstance() can
     * create another.
     */
    private static NoConnectivityDialogFragment fragment;
	private Dialog dialog;

	private WhiteProgressBox progressBox;
    private Handler handler;
    private Message pingMessage;

	/**
	 * Returns null rather than the existing instance while a dialog is live, so callers must check
	 * for null before showing.
	 */
	public static NoConnectivityDialogFragment newInstance() {
        if (fragment != null) {
            return null;
        }

		fragment = new NoConnectivityDialogFragment();
        return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The window gets no title and a transparent background, so the inflated layout alone
		// draws the dialog.
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The window exists only after onCreateDialog, so its size is set here to fill the screen.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Reclaims the static slot on every start, so sendPing's non-null check passes even for an
        // instance not made through newInstance.
        fragment = this;
        Sarah.getInstance().addListener(this);
        // The first ping is non-interactive and shows no progress box.
        sendPing(false);
	}

    @Override
    public void onStop() {
        // handler is created lazily in sendPing, so it is null if no ping was ever sent.
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
        }
        // While stopped, the dialog gets no messages and sends no timed pings; onStart registers
        // it again and pings at once.
        Sarah.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears the slot only if it still points here, so a newer dialog made after close() is
        // not unregistered when this old instance is destroyed.
        if (fragment == this) {
            fragment = null;
        }
        super.onDestroy();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.no_connectivity_dialog_fragment, container, false);

        progressBox = view.findViewById(R.id.progress_box);

        SarahButton btnRetry = view.findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
                if (handler != null) {
                    handler.removeCallbacks(timerRunnable);
                }
                // An interactive ping shows the progress box until a reply arrives or the next
                // automatic ping hides it.
                sendPing(true);
            }
		});

        SarahButton btnSwitch = view.findViewById(R.id.btnSwitch);
        btnSwitch.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Closes first, which stops the timer and the listener, and then asks MainActivity
                // to start the switch activity.
                close();
                ((MainActivity) getActivity()).startSwitchSarahActivityForResult();
            }
        });

        // Back presses and outside taps do nothing; only close() dismisses this dialog.
        setCancelable(false);

		return view;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		SarahLog.d(TAG, "Showing NoConnectivityDialog.");
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		// commitAllowingStateLoss lets the dialog be added after the activity has saved its state
		// without an IllegalStateException.
		ft.commitAllowingStateLoss();
	}

    @Override
    public void messageArrived(Message message) {
        boolean dismiss = false;

        // The two checks are independent, and either one is enough to close the dialog.
        if (message.isOnline()) {
            SarahLog.d(TAG, "Got online message. Dismissing NoConnectivityDialog.");
            dismiss = true;
        }

        if (message.isCorrelated(pingMessage)) {
            pingMessage = null;

            SarahLog.d(TAG, "Got ping response. Dismissing NoConnectivityDialog.");
            dismiss = true;
        }

        if (dismiss) {
            hideWait();
            close();
        }
    }

    /**
     * Stops the timer, detaches from Sarah and frees the static slot before dismissing, so no
     * later ping or message acts on a closed dialog.
     */
    private void close() {
        SarahLog.d(TAG, "Closing NoConnectivityDialog.");
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
        }

        Sarah.getInstance().removeListener(this);
        fragment = null;

		// Dismissal is skipped when the fragment is no longer attached, while the cleanup above
		// still runs.
		if (isAdded()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
			dismissAllowingStateLoss();
		}
	}

    private void sendPing(boolean interactive) {
        // Does nothing while the static slot is empty, which stops a timer runnable already
        // running after close from sending another ping.
        if (fragment != null) {
            SarahLog.d(TAG, "Sending ping request");

            // Each ping replaces pingMessage, so messageArrived compares only against the most
            // recent request.
            pingMessage = Sarah.getInstance().ping();

            if (handler == null) {
                handler = new Handler();
            } else {
                handler.removeCallbacks(timerRunnable);
            }
            // Hides first so an automatic ping clears a spinner left by an earlier retry; only
            // interactive pings show it again.
            hideWait();
            if (interactive) {
                showWait();
            }
            // Each ping schedules the next, giving a repeating 15-second cycle until
            // removeCallbacks breaks it.
            handler.postDelayed(timerRunnable, PING_PERIOD);
        }
    }

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            sendPing(false);
        }
    };

    private void showWait() {
        if (progressBox != null) {
            progressBox.show(null);
        }
    }

    private void hideWait() {
        if (progressBox != null) {
            progressBox.hide();
        }
    }
}
