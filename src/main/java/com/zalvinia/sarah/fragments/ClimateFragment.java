/*
 * Hosts the climate screen: a back button pops this fragment, a settings button pushes the heating
 * fragment, and a ViewPager holds the climate pages. Only a zones page is added here. The nested
 * adapter keeps the page fragments and their titles, and onShow and messageArrived are passed on
 * to every page, not only the one visible.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

public class ClimateFragment extends SarahFragment {

    ViewPager pager;
    ClimatePagerAdapter adapter;
    LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.climate_fragment, container, false);
        setupDemoModeIndicator(view);

        // The system inflater is kept in a field; the inflater passed into this method is used for
        // the layout itself.
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // back button
        final ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(ClimateFragment.this, true);
            }
        });

        // heating settings
        View settingsButton = view.findViewById(R.id.settings);
        settingsButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().pushFragment(ClimateHeatingFragment.newInstance(), true);
            }
        });

        pager = view.findViewById(R.id.pager);
        // Child fragment manager scopes the pages to this fragment's lifecycle.
        adapter = new ClimatePagerAdapter(getChildFragmentManager());
        adapter.addFragment(ClimateZonesFragment.newInstance(), getString(R.string.CLIMATE_ZONES));
        pager.setAdapter(adapter);

        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return view;
    }


    @Override
    public void onShow() {
        // The adapter exists only after onCreateView, so calls arriving before then are dropped.
        if (adapter != null)
            adapter.onShow();
    }

    @Override
    public void messageArrived(Message message) {
        if (adapter != null)
            adapter.messageArrived(message);
    }

    private class ClimatePagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists indexed by pager position; addFragment appends to both so a page and its
         * title share an index.
         */
        private final List<SarahFragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public ClimatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built instance; the pager asks only for positions it has not yet
            // attached.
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
            // Every page is notified, including pages the pager has not yet attached.
            for (SarahFragment fragment : fragmentList) {
                fragment.onShow();
            }
        }

        public void messageArrived(Message message) {
            for (SarahFragment fragment : fragmentList) {
                fragment.messageArrived(message);
            }
        }

    }

}
