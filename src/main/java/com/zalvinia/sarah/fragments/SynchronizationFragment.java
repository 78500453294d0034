/*
 * Confirms a synchronization. Back pops this fragment. Proceed shows the activity's progress box
 * with a synchronization message and then calls logout(false) on a SettingsDialogManager built for
 * this fragment.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.SettingsDialogManager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.WhiteProgressBox;

public class SynchronizationFragment extends SarahFragment {

	private static final String TAG = "SwitchSarahFragment";

	private ImageButton        btnBack;
	private SarahButton        btnProceed;
	private SettingsDialogManager manager;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.synchronization_fragment, container, false);

		// A new manager is built on each onCreateView from the child fragment manager, the
		// activity and this fragment, so it always belongs to the current view.
		manager = new SettingsDialogManager(getChildFragmentManager(), getSarahActivity(), this, null, false);

		btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(final View v) {
				getSarahActivity().popFragment(SynchronizationFragment.this, true);
			}
		});

		btnProceed = view.findViewById(R.id.btnProceed);

		btnProceed.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(final View v) {
				// The progress box is looked up in the activity's layout. If it is missing, logout
				// still runs, just without the progress message.
				WhiteProgressBox whiteProgressBox = getSarahActivity().get().findViewById(R.id.progress_box);
				if (whiteProgressBox != null) {
					whiteProgressBox.show(getString(R.string.GENERAL_SYNCHRONIZATION));
				}

				manager.logout(false);
			}
		});

		return view;
	}

}
