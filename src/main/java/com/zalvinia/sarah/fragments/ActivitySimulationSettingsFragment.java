/*
 * Hosts three tabs of activity simulation settings (rooms, devices and scenes). Each tab is a list
 * fragment created with its tab constant and paged by a ViewPager that a SarahTabLayout mirrors.
 * The fragment forwards onShow and incoming messages through the pager adapter to every tab, so
 * each list can refresh itself. The back button pops this fragment from the host activity.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivitySimulationSettingsFragment extends SarahFragment {

	private ImageButton btnBack;

	private ViewPager pager;
	private ActivitySimulationSettingsPagerAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_simulation_settings_fragment, container, false);
		setupDemoModeIndicator(view);

		btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				getSarahActivity().popFragment(ActivitySimulationSettingsFragment.this, true);
			}
		});

		ImageButton btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				getSarahActivity().popFragment(ActivitySimulationSettingsFragment.this, true);
			}
		});

		SarahTabLayout tabLayout = view.findViewById(R.id.tabs);
		pager = view.findViewById(R.id.pager);

		// Uses the child fragment manager because the tab fragments live inside this fragment
		// rather than directly in the activity.
		adapter = new ActivitySimulationSettingsPagerAdapter(getChildFragmentManager());
		// The order of the addFragment calls sets the pager positions: rooms 0, devices 1, scenes
		// 2. Each title shows on the matching tab.
		adapter.addFragment(ActivitySimulationSettingsListFragment.newInstance(ActivitySimulationSettingsListFragment.TAB_ROOMS), getString(R.string.ACTIVITY_SIM_ROOMS));
		adapter.addFragment(ActivitySimulationSettingsListFragment.newInstance(ActivitySimulationSettingsListFragment.TAB_DEVICES), getString(R.string.ACTIVITY_SIM_DEVICES));
		adapter.addFragment(ActivitySimulationSettingsListFragment.newInstance(ActivitySimulationSettingsListFragment.TAB_SCENES), getString(R.string.ACTIVITY_SIM_SCENES));

		pager.setAdapter(adapter);
		// Links tabs and pages so that selecting one moves the other. Tab labels come from
		// getPageTitle.
		tabLayout.setupWithViewPager(pager);

		return view;
	}

	@Override
	public void onShow() {
		// adapter is null until onCreateView has run, so calls made before the view exists are
		// dropped.
		if (adapter != null) {
			adapter.onShow();
		}
	}

	@Override
	public void messageArrived(Message message) {
		if (adapter != null) {
			adapter.messageArrived(message);
		}
	}

	private class ActivitySimulationSettingsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Parallel lists: index i of fragmentList and index i of fragmentTitleList describe the
		 * same page, and addFragment keeps them in step.
		 */
		private final List<SarahFragment> fragmentList = new ArrayList<>();
		private final List<String> fragmentTitleList = new ArrayList<>();

		public ActivitySimulationSettingsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		public void addFragment(SarahFragment fragment, String title) {
			fragmentList.add(fragment);
			fragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragmentTitleList.get(position);
		}

		public void onShow() {
			// Forwards to every tab, not only the visible one.
			for (SarahFragment fragment : fragmentList) {
				fragment.onShow();
			}
		}

		public void messageArrived(Message message) {
			// Every tab receives each message, so all three lists can reload after a settings
			// change.
			for (SarahFragment fragment : fragmentList) {
				fragment.messageArrived(message);
			}
		}

	}

}
