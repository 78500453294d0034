/*
 * Shows system messages as tabs. The ViewPager gets its adapter from a SystemMessagesManager built
 * on the child fragment manager, and the tab layout mirrors the pager's pages. Each time the
 * fragment is shown, the current time is stored as the event-since setting. Back pops the
 * fragment.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.SystemMessagesManager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTabLayout;

import java.util.Date;

public class SystemMessagesFragment extends SarahFragment {

	private ImageButton btnBack;

	private ViewPager    viewPager;
	private SystemMessagesManager manager;

	private SarahTabLayout tabLayout;

	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = layoutInflater.inflate(R.layout.system_messages_activity, container, false);
		setupDemoModeIndicator(view);
		btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(final View view) {
				getSarahActivity().popFragment(SystemMessagesFragment.this, true);
			}
		});
		viewPager = view.findViewById(R.id.viewpager);
		tabLayout = view.findViewById(R.id.tabs);

		// The manager's adapter must be attached before setupWithViewPager, so the tabs are built
		// from its pages.
		manager = new SystemMessagesManager(getChildFragmentManager(), getSarahActivity(), this, null);

		viewPager.setAdapter(manager.getAdapter());
		tabLayout.setupWithViewPager(viewPager);

		return view;
	}

	@Override
	public void onShow() {
		// Stores the moment the messages were shown as the event-since setting, with new Date()
		// standing for now.
		Settings.getInstance().setEventSince(new Date());
	}
}
