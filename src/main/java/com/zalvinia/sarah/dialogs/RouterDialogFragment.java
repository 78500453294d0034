/*
 * Shows a dialog for a device with an on/off attribute. It looks up the device by the ID in its
 * arguments and finds the attribute keyed "base.binary". It then shows the title with the current
 * state label and wires a button that asks the backend to set the opposite value. refreshView runs
 * the same build on the existing view so new device data appears.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Attribute;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.ValueLabel;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.List;

public class RouterDialogFragment extends SarahDialogFragment {

	private static final String TAG = "RouterDialogFragment";

	private int deviceId;
	private boolean valueOnOff = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return createView(inflater, container, savedInstanceState);
	}

	@Override
	public void refreshView() {
		createView(null, null, null);
	}

	private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The fragment needs arguments carrying ARGUMENT_DEVICE_ID.
		deviceId = getArguments().getInt(SarahDialogFragment.ARGUMENT_DEVICE_ID);
		Device device = Utils.data().getDevice(deviceId);
		if (device == null) {
			// If the device is unknown, the current view is returned unchanged, which is null when
			// this runs from onCreateView.
			return getView();
		}

		List<Attribute> attributes = device.getAttributes();

		DeviceAttribute attributeOnOff = null;
		valueOnOff = false;

		// Find the on/off attribute
		for (Attribute a : attributes) {

			DeviceAttribute da = Utils.data().getDeviceAttribute(a.getId());
			String key = da.getKey();
			SarahLog.d(TAG, key);

			if (key.equals("base.binary")) {
				attributeOnOff = da;
				valueOnOff = device.getBoolValue(a.getId());
			}
		}

		View view;
		if (inflater != null) {
			view = inflater.inflate(R.layout.router_dialog_fragment, container, false);
		} else {
			view = getView();
		}


		SarahTextView textTitle = view.findViewById(R.id.textTitle);
		SarahButton buttonOnOff = view.findViewById(R.id.buttonOnOff);

		String onLabel = "ON";
		String offLabel = "OFF";
		String onButtonLabel = onLabel;
		String offButtonLabel = offLabel;

		if (attributeOnOff != null) {
			List<ValueLabel> labels = attributeOnOff.getValueLabels();
			if (labels != null && labels.size() >= 2) {
				// Index 1 is the on label and index 0 the off label; with fewer than two labels,
				// "ON" and "OFF" stay. Example: labels [Closed, Open] with value true give the
				// title "Router: Open" for a device titled Router.
				onLabel = labels.get(1).getLabel();
				offLabel = labels.get(0).getLabel();
			}

			final String attributeKey = attributeOnOff.getKey();

			buttonOnOff.setOnClickListener(new OnSingleClickListener() {

				@Override
				public void onSingleClick(View v) {

					// valueOnOff is a field read at click time, so after a refresh the click sends
					// the opposite of the latest state, as "true" or "false".
					Sarah.getInstance().setStatus(deviceId, attributeKey, String.valueOf(valueOnOff ? false : true));
				}
			});
		}

		String valueLabel = valueOnOff ? onLabel : offLabel;

		String deviceTitle = device.getTitle();
		textTitle.setText(deviceTitle + ": " + valueLabel);

		// The button shows the action rather than the state: "OFF" when on and "ON" when off.
		// These are always the default strings, not the attribute's value labels.
		buttonOnOff.setText(valueOnOff ? offButtonLabel : onButtonLabel);

		// Wires the shared settings and service buttons from the base class.
		setupSettingsButton(view);

		return view;
	}

}
