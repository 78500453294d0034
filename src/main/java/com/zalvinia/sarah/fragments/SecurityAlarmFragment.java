/*
 * Shows the security alarm screen for the "security" service, with an alarm panel and a pre-alarm
 * panel, and sends the user to a passcode keypad to disarm. onCreateView wires the two
 * slide-to-disarm controls and calls updateState, which onShow, refreshView and update responses
 * call again; it reads the service status, shows the panel that matches the state, fills the date
 * and detail labels, and closes the screen once the state is known to be neither alarm nor
 * pre_alarm. A Handler runnable posted in onAttach and removed in onDetach repeats every 500 ms
 * and, while the pre-alarm panel is visible, recomputes the remaining countdown. In portrait,
 * navigation uses the activity's fragment stack; otherwise it uses a parent
 * SecurityAlarmDialogFragment.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.dialogs.SecurityAlarmDialogFragment;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SlideLockViewDisarm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SecurityAlarmFragment extends SarahFragment
{
	/**
	 * Created in onAttach and cleared of callbacks in onDetach, so the countdown loop lives
	 * exactly as long as the attachment.
	 */
	private Handler handler;
	private Runnable countdownTimer;

	private View alarmLayout;
	private View preAlarmLayout;

	private SarahTextView dateLabel;
	private SarahTextView deviceLabel;
	private SarahTextView dateLabelPreAlarm;
	private SarahTextView deviceLabelPreAlarm;
	private SarahTextView countdownPreAlarm;
	private SlideLockViewDisarm slideLockViewDisarm;
	private SlideLockViewDisarm slideLockViewDisarmPreAlarm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.security_alarm_layout, container, false);

		alarmLayout = view.findViewById(R.id.alarmLayout);
		preAlarmLayout = view.findViewById(R.id.preAlarmLayout);

		ImageButton btnBack = view.findViewById(R.id.btnBack);

		// In landscape the back button is hidden, and leaving the screen goes through the parent
		// dialog instead.
		if (UI.isPortrait(getContext()))
		{
			btnBack.setOnClickListener(new OnSingleClickListener()
			{
				@Override
				public void onSingleClick(View view)
				{
					getSarahActivity().popFragment(SecurityAlarmFragment.this, true);
				}

			});
		}
		else
		{
			btnBack.setVisibility(View.GONE);
		}

		slideLockViewDisarm = view.findViewById(R.id.btnDisarm);
		// Opens the keypad with arming=false, alarm=true, preAlarm=false, which makes it purple.
		// Nothing happens if the security service is missing, or if in landscape the parent is not
		// a SecurityAlarmDialogFragment.
		slideLockViewDisarm.setSlideLockListener(new SlideLockViewDisarm.SlideLockListener()
		{
			@Override
			public void open()
			{
				Service service = Utils.data().getService("security");
				if (service != null)
				{
					if (UI.isPortrait(getContext()))
					{
						getSarahActivity().pushFragment(SecurityCodeEnterFragment.getInstance(false, true, false), true);
					}
					else
					{
						if (parentDialog != null && parentDialog instanceof SecurityAlarmDialogFragment)
						{
							SecurityAlarmDialogFragment dialog = (SecurityAlarmDialogFragment) parentDialog;
							dialog.pushFragment(SecurityCodeEnterFragment.getInstance(false, true, false), true);
						}
					}
				}
			}
		});

		dateLabel = view.findViewById(R.id.dateLabel);
		deviceLabel = view.findViewById(R.id.deviceLabel);
		dateLabelPreAlarm = view.findViewById(R.id.dateLabelPreAlarm);
		deviceLabelPreAlarm = view.findViewById(R.id.deviceLabelPreAlarm);
		countdownPreAlarm = view.findViewById(R.id.countdownPreAlarm);
		slideLockViewDisarmPreAlarm = view.findViewById(R.id.btnDisarmPreAlarm);
		// Same as the alarm slider, but with preAlarm=true, so the keypad gets the squash colours.
		slideLockViewDisarmPreAlarm.setSlideLockListener(new SlideLockViewDisarm.SlideLockListener()
		{
			@Override
			public void open()
			{
				Service service = Utils.data().getService("security");
				if (service != null)
				{
					if (UI.isPortrait(getContext()))
					{
						getSarahActivity().pushFragment(SecurityCodeEnterFragment.getInstance(false, true, true), true);
					}
					else
					{
						if (parentDialog != null && parentDialog instanceof SecurityAlarmDialogFragment)
						{
							SecurityAlarmDialogFragment dialog = (SecurityAlarmDialogFragment) parentDialog;
							dialog.pushFragment(SecurityCodeEnterFragment.getInstance(false, true, true), true);
						}
					}
				}
			}
		});
		slideLockViewDisarmPreAlarm.setPreAlarm(true);

		updateState();
		return view;
	}

	private void updateState()
	{
		// Views are bound only after onCreateView, so refreshes or messages that arrive earlier do
		// nothing.
		if (dateLabel != null)
		{
			Date date = new Date();
			// Without a service or status, the label shows the current time and an empty detail.
			String detail = "";
			// get data from service
			Service service = Utils.data().getService("security");
			if (service != null)
			{
				ServiceStatus status = service.getStatus();
				if (status != null)
				{
					String state = status.getServiceSecurityState();
					// A null state does not close the screen; a state such as "disarmed" does. The
					// labels below are still updated after the pop or dismiss.
					if (state != null && state.equals("alarm") == false && state.equals("pre_alarm") == false)
					{
						if (UI.isPortrait(getContext()))
						{
							getSarahActivity().popCurrentFragment(false);
						}
						else
						{
							if (parentDialog != null && parentDialog instanceof SecurityAlarmDialogFragment)
							{
								parentDialog.dismissAllowingStateLoss();
							}
						}
					}

					// The last update time replaces the current time, and a null value yields an
					// empty date label.
					date = status.getStateLastUpdate();
					detail = status.getStateDetail();

					// For a state such as null, both panels end up hidden.
					alarmLayout.setVisibility("alarm".equals(state) ? View.VISIBLE : View.GONE);
					preAlarmLayout.setVisibility("pre_alarm".equals(state) ? View.VISIBLE : View.GONE);
				}
			}
			// populate
			SimpleDateFormat sdf = Utils.getSarahDateFormat("dd. MMMM yyyy | HH:mm");
			String sDate = date != null ? sdf.format(date) : "";
			dateLabel.setText(sDate);
			dateLabelPreAlarm.setText(sDate);
			deviceLabel.setText(detail);
			deviceLabelPreAlarm.setText(detail);
		}
	}

	@Override
	public void onShow()
	{
		updateState();

		// The null check skips work before the view exists. Both sliders are reset, so coming back
		// from the keypad shows them closed.
		if (slideLockViewDisarm != null)
		{
			slideLockViewDisarm.close();
			slideLockViewDisarmPreAlarm.close();
			updateCountdown();
		}
	}

	@Override
	public void messageArrived(Message message)
	{
		if (message.isUpdateResponse())
		{
			updateState();
		}
	}

	@Override
	public void refreshView()
	{
		updateState();
	}

	private void updateCountdown()
	{
		Service service = Utils.data().getService("security");
		if (service != null)
		{
			ServiceStatus status = service.getStatus();
			// Like updateState, this compares the state null-safely, so a status whose security
			// state is still null is skipped.
			if (status != null && "pre_alarm".equals(status.getServiceSecurityState()))
			{
				Date lastUpdate = status.getStateLastUpdate();
				int countdown = status.getCountdownPreAlarm();
				if (lastUpdate != null)
				{
					// The server timestamp is shifted by SarahActivity.timeCorrection before it is
					// compared with the device clock. Example: countdown 30 with an update 12.7 s
					// ago gives difference 12 (integer division), so 18 is shown; after 45 s the
					// value is clamped to 0.
					long lastUpdateCorrected = lastUpdate.getTime() - SarahActivity.timeCorrection;
					long difference = (new Date().getTime() - lastUpdateCorrected) / 1000;
					countdown -= difference;
					if (countdown < 0)
						countdown = 0;
					countdownPreAlarm.setText(String.valueOf(countdown));
				}
			}
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// timer
		handler = new Handler();
		countdownTimer = new Runnable()
		{
			@Override
			public void run()
			{
				// The runnable reschedules itself whether or not it updated anything, so it keeps
				// polling until onDetach.
				if (preAlarmLayout != null && preAlarmLayout.getVisibility() == View.VISIBLE)
					updateCountdown();
				handler.postDelayed(countdownTimer, 500);
			}
		};
		// The first run happens right away rather than after 500 ms.
		handler.post(countdownTimer);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		handler.removeCallbacks(countdownTimer);
	}
}
