/*
 * Four-digit passcode keypad that arms or disarms the "security" service. getInstance stores three
 * mode flags as arguments; onCreateView reads them, labels the ten keys and lets setMode choose
 * the colours. Each key press appends a digit, and at four digits passwordEntered sends a
 * ServiceStatus carrying "arming" or "disarming" and the code through setServiceStatusWithTimeout.
 * messageArrived matches the reply to setServiceStatusMessage: success shows a tick and pops the
 * keypad, while an error reports failure and clears the entry. The wait display, error display and
 * pop go to a parent SecurityAlarmDialogFragment, a SecurityArmedDialogFragment or the activity,
 * checked in that order.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.dialogs.SecurityAlarmDialogFragment;
import com.zalvinia.sarah.dialogs.SecurityArmedDialogFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;

public class SecurityCodeEnterFragment extends SarahFragment
{
	private static final String TAG = "SecurityCodeEnterFragment";
	private static final String ARGUMENT_ARMING = "arming";
	private static final String ARGUMENT_ALARM = "alarm";
	private static final String ARGUMENT_PRE_ALARM = "pre_alarm";

	/**
	 * Indexed by digit, so keys 0 and 1 get no letters.
	 */
	private String LETTERS[] = new String[] { "", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
	/**
	 * The array index is the digit each key sends to keyPressed.
	 */
	private int KEY_IDS[] = new int[] { R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9 };
	/**
	 * The number of dots sets the passcode length that triggers a submit, which is four.
	 */
	private int DOTS_IDS[] = new int[] { R.id.pass1, R.id.pass2, R.id.pass3, R.id.pass4 };

	/**
	 * Collects the digits pressed so far; it is cleared only after an error reply.
	 */
	private String password = "";
	private boolean arming;
	private boolean alarm;
	private boolean preAlarm;

	private TextView topLabel;

	/**
	 * The flags go into the arguments Bundle, which Android keeps when the fragment is recreated,
	 * and onCreateView reads them back from there.
	 */
	public static SecurityCodeEnterFragment getInstance(boolean arming, boolean alarm, boolean preAlarm)
	{
		SecurityCodeEnterFragment fragment = new SecurityCodeEnterFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARGUMENT_ARMING, arming);
		args.putBoolean(ARGUMENT_ALARM, alarm);
		args.putBoolean(ARGUMENT_PRE_ALARM, preAlarm);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.security_keyboard_layout, container, false);

		arming = getArguments().getBoolean(ARGUMENT_ARMING);
		alarm = getArguments().getBoolean(ARGUMENT_ALARM);
		preAlarm = getArguments().getBoolean(ARGUMENT_PRE_ALARM);

		SarahLog.d(TAG, "Arming: " + arming + ", alarm: " + alarm + ", preAlarm: " + preAlarm);

		for (int i = 0; i < KEY_IDS.length; i++)
		{
			// A final copy of the loop index, so that each listener captures its own digit.
			final int x = i;
			View v = view.findViewById(KEY_IDS[i]);
			v.setOnClickListener(new OnSingleClickListener()
			{
				@Override
				public void onSingleClick(View view)
				{
					keyPressed(x);
				}
			});
			((TextView) v.findViewById(R.id.digit)).setText("" + x);
			((TextView) v.findViewById(R.id.letters)).setText(LETTERS[x]);
		}

		topLabel = view.findViewById(R.id.topLabel);

		// Cancel pops the keypad through the same parent routing used for the wait display and
		// results.
		view.findViewById(R.id.btnCancel).setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View view)
			{
				if (parentDialog != null && parentDialog instanceof SecurityAlarmDialogFragment)
				{
					SecurityAlarmDialogFragment dialog = (SecurityAlarmDialogFragment) parentDialog;
					dialog.popFragment(SecurityCodeEnterFragment.this, true);
				}
				else if (parentDialog != null && parentDialog instanceof SecurityArmedDialogFragment)
				{
					SecurityArmedDialogFragment dialog = (SecurityArmedDialogFragment) parentDialog;
					dialog.popFragment(SecurityCodeEnterFragment.this, true);
				}
				else
				{
					getSarahActivity().popFragment(SecurityCodeEnterFragment.this, true);
				}
			}
		});

		setMode(view, arming, alarm, preAlarm);
		return view;
	}

	/**
	 * Colour table: arming is grey; when disarming, alarm plus pre-alarm gives squash, alarm alone
	 * gives purple and no alarm gives green. modePreAlarm only matters when modeAlarm is set.
	 */
	private void setMode(View view, boolean modeArm, boolean modeAlarm, boolean modePreAlarm)
	{
		int color = R.color.darkGrey;
		int drawable = R.drawable.keyboard_button_grey;
		if (!modeArm)
		{
			if (modeAlarm)
			{
				if (modePreAlarm)
				{
					color = R.color.darkSquash;
					drawable = R.drawable.keyboard_button_squash;
				}
				else
				{
					color = R.color.darkPurple;
					drawable = R.drawable.keyboard_button_purple;
				}
			}
			else
			{
				color = R.color.darkGreen;
				drawable = R.drawable.keyboard_button_green;
			}
		}
		view.setBackgroundColor(UI.getColor(getContext(), color));
		// The heading depends only on modeArm.
		topLabel.setText(modeArm ? R.string.SECURITY_ACTIVATE_PASSCODE : R.string.SECURITY_DEACTIVATE_PASSCODE);

		for (int i : KEY_IDS)
			view.findViewById(i).setBackgroundResource(drawable);

		// The dots use the same drawable as the keys, and updateDots marks them filled by setting
		// their selected state.
		for (int i : DOTS_IDS)
			view.findViewById(i).setBackgroundResource(drawable);
	}

	private void keyPressed(int i)
	{
		password = password + Integer.toString(i);
		updateDots();
		// Submits only when the length equals four exactly.
		if (password.length() == DOTS_IDS.length)
			passwordEntered();
	}

	private void passwordEntered()
	{
		Service service = Utils.data().getService("security");
		// If the service is missing, nothing is sent and the four digits stay in password.
		if (service != null)
		{
			ServiceStatus status = new ServiceStatus();
			// A fresh status carrying only the requested state and the code is sent, not a copy of
			// the current status.
			status.setServiceSecurityState(arming ? "arming" : "disarming");
			status.setUserAuth(password);
			setServiceStatusWithTimeout(service.getId(), status);
		}
	}

	private void updateDots()
	{
		for (int i = 0; i < DOTS_IDS.length; i++)
			getView().findViewById(DOTS_IDS[i]).setSelected(i < password.length());
	}

	@Override
	public void showWait()
	{
		// The loader text follows the arming flag, whichever host shows it.
		if (parentDialog != null && parentDialog instanceof SecurityAlarmDialogFragment)
		{
			SecurityAlarmDialogFragment dialog = (SecurityAlarmDialogFragment) parentDialog;
			dialog.showWaitWithText(arming ? R.string.SECURITY_ARMING_LOADER : R.string.SECURITY_DISARMING_LOADER);
		}
		else if (parentDialog != null && parentDialog instanceof SecurityArmedDialogFragment)
		{
			SecurityArmedDialogFragment dialog = (SecurityArmedDialogFragment) parentDialog;
			dialog.showWaitWithText(arming ? R.string.SECURITY_ARMING_LOADER : R.string.SECURITY_DISARMING_LOADER);
		}
		else
			getSarahActivity().showWaitWithText(arming ? R.string.SECURITY_ARMING_LOADER : R.string.SECURITY_DISARMING_LOADER);
	}

	@Override
	public void hideWait()
	{
		if (parentDialog != null && parentDialog instanceof SecurityAlarmDialogFragment)
		{
			SecurityAlarmDialogFragment dialog = (SecurityAlarmDialogFragment) parentDialog;
			dialog.hideWaitShowTickForASecond(R.string.GENERAL_BTN_DONE);
		}
		else if (parentDialog != null && parentDialog instanceof SecurityArmedDialogFragment)
		{
			SecurityArmedDialogFragment dialog = (SecurityArmedDialogFragment) parentDialog;
			dialog.hideWaitShowTickForASecond(R.string.GENERAL_BTN_DONE);
		}
		else
			getSarahActivity().hideWaitShowTickForASecond(R.string.GENERAL_BTN_DONE);
	}

	@Override
	public void messageArrived(Message message)
	{
		if (message.isUpdateResponse() || message.isError())
		{
			// Only the reply to this keypad's own request is handled, and unrelated updates are
			// ignored.
			if (message.isCorrelated(setServiceStatusMessage))
			{
				if (message.isError())
				{
					if (parentDialog != null && parentDialog instanceof SecurityAlarmDialogFragment)
					{
						SecurityAlarmDialogFragment dialog = (SecurityAlarmDialogFragment) parentDialog;
						dialog.hideWaitForError();
					}
					else if (parentDialog != null && parentDialog instanceof SecurityArmedDialogFragment)
					{
						SecurityArmedDialogFragment dialog = (SecurityArmedDialogFragment) parentDialog;
						dialog.hideWaitForError();
					}
					else
						getSarahActivity().hideWaitForError();
				}
				else
				{
					hideWait();
				}

				// Cleared so that later messages cannot match the finished request again.
				setServiceStatusMessage = null;
				if (message.isError() == false)
				{
					if (parentDialog != null && parentDialog instanceof SecurityAlarmDialogFragment)
					{
						SecurityAlarmDialogFragment dialog = (SecurityAlarmDialogFragment) parentDialog;
						dialog.popFragment(this, true);
					}
					else if (parentDialog != null && parentDialog instanceof SecurityArmedDialogFragment)
					{
						SecurityArmedDialogFragment dialog = (SecurityArmedDialogFragment) parentDialog;
						dialog.popFragment(this, true);
					}
					else
						getSarahActivity().popFragment(this, true);
				}
				else
				{
					// Resets entry after a rejected or failed request, so the user can type the
					// code again.
					password = "";
					updateDots();
				}
			}
		}
	}
}
