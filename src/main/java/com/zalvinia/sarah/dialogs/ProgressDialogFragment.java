/*
 * Shows an unblurred progress dialog with the progress-box layout and its loading label hidden. It
 * ignores outside taps and back presses, and setTimeout can make it dismiss itself after a delay;
 * onDismiss drops any pending timeouts.
 */
package com.zalvinia.sarah.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinia.sarah.R;

public class ProgressDialogFragment extends SarahDialogFragment {

    Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return createView(inflater, container, savedInstanceState);
	}

	@Override
	public void refreshView() {
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Passing null removes every pending timeout runnable, so a dialog already dismissed is
        // not dismissed again later.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean isBlurred() {
        return false;
    }

    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * time is in milliseconds; each call posts another runnable, so repeated calls schedule
     * several dismissals.
     */
    public void setTimeout(long time) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception from dismiss, such as the IllegalStateException thrown after state
                // has been saved, is silently swallowed.
                try {
                    ProgressDialogFragment.this.dismiss();
                } catch (Exception e) {
                }
            }
        }, time);
    }

	private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.white_progress_box, container, false);

        ((TextView) view.findViewById(R.id.label_loading)).setVisibility(View.GONE);

		return view;
	}

}
