package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTabLayout;
import com.zalvinia.sarah.views.WhiteProgressBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment shows the top view of the energy management.
 * It shows a progress box with the main current energy drain on top,
 * and two tabs - circuits and devices - below.
 **/
public class EnergyManagementMainFragment extends SarahFragment {

    /**
     * The adapter holds the circuits and devices child fragments and forwards the show, hide and
     * message lifecycle calls to them.
     */
    EnergyManagementMainFragment.EnergyPagerAdapter adapter;

    ViewPager pager;
    LayoutInflater inflater;

    WhiteProgressBox whiteProgressBox;
    TextView mainPowerText;
    TextView kwh;

    Handler h = new Handler();

    /**
     * onCreateView for this fragment.
     *
     * Sets up the progress box. Shows the main energy drain in this box.
     * Creates the circuits and devices tabs with an EnergyPagerAdapter.
     *
     * @param inflater_ inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater_, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater_.inflate(R.layout.energy_management_main_fragment, container, false);
        // The layout inflater is fetched here and again after the pager is set up. Both fetches
        // use the same service.
        setupDemoModeIndicator(view);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(EnergyManagementMainFragment.this, true);
            }
        });

        whiteProgressBox = view.findViewById(R.id.whiteProgressBox);
        mainPowerText = view.findViewById(R.id.mainPowerText);
        kwh = view.findViewById(R.id.kwh);

        SarahTabLayout tabLayout = view.findViewById(R.id.tabs);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        pager = view.findViewById(R.id.pager);

        // Child fragments are added in tab order, circuits first and then devices, and this order
        // sets the pager positions.
        adapter = new EnergyManagementMainFragment.EnergyPagerAdapter(getChildFragmentManager());
        adapter.addFragment(EnergyManagementCircuitsFragment.newInstance(), getString(R.string.ENERGY_CIRCUITS));
        adapter.addFragment(EnergyManagementDevicesFragment.newInstance(), getString(R.string.ENERGY_DEVICES));
        pager.setAdapter(adapter);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tabLayout.setupWithViewPager(pager);

        refreshMainPowerDrain();

        // The children are shown right away so the devices search thread starts as soon as the
        // view exists.
        adapter.onShow();

        return view;
    }

    /**
     * Calls onShow for the child fragments (circuit and devices).
     */
    @Override
    public void onShow() {
        if (adapter != null) {
            adapter.onShow();
        }
        Service service = Utils.data().getService("energy");
        if (service != null) {
            // The main power drain is shown again with the current status once the view exists.
            if (mainPowerText != null) {
                refreshMainPowerDrain();
            }
        }
    }

    /**
     * Calls onHide for the child fragments (circuit and devices).
     */
    @Override
    public void onHide() {
        if (adapter != null) {
            adapter.onHide();
        }
    }

    /**
     * Calls messageArrived for the child fragments (circuit and devices).
     *
     * if the received message is the response from an update event,
     * the spinner on top of the main view is hidden.
     *
     * @param message Message
     */
    @Override
    public void messageArrived(Message message) {
        if (adapter != null) {
            adapter.messageArrived(message);
        }

        // Every message is forwarded to the children first. The spinner is hidden only for update
        // responses.
        if (message.isUpdateResponse()) {
            hideWait();
        }
    }

    private void refreshMainPowerDrain() {
        Service service = Utils.data().getService("energy");
        if (service != null) {
            ServiceStatus status = service.getStatus();
            if (status != null) {
                double mainDrain = status.getEnergyConsumption();

                kwh.setText("W");
                // Any comma produced by a locale decimal separator is replaced, so the text always
                // uses a dot. For example, 1234.56 becomes "1234.6".
                mainPowerText.setText(String.format("%.1f", mainDrain).replace(",", "."));
            }
        }
    }

    @Override
    protected void showWait() {
        whiteProgressBox.show(null);
    }

    @Override
    protected void hideWait() {
        whiteProgressBox.hide();
    }

    /**
     * EnergyPagerAdapter to be able to display different fragments in one view.
     * For each page the fragment and title have to be specified.
     *
     * It holds the circuits and devices fragments.
     **/
    private class EnergyPagerAdapter extends FragmentPagerAdapter {

        /**
         * The fragment and title lists are filled together by addFragment, so the same index
         * refers to a fragment and its page title.
         */
        private final List<SarahFragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public EnergyPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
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
            // The adapter calls these on its own fragment instances directly, whether or not the
            // pager has attached them.
            for (SarahFragment f:fragmentList) f.onShow();
        }
        public void onHide() {
            for (SarahFragment f:fragmentList) f.onHide();
        }
        public void messageArrived(Message message) {
            for (SarahFragment f:fragmentList) f.messageArrived(message);
        }
    }
}
