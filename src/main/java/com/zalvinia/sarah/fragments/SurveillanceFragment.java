/*
 * Shows a list of devices under the "surveillance" key, with a back button that pops this fragment
 * from the activity. Tapping a row looks up that device through the adapter and pushes a
 * SurveillanceDetailsFragment built from its id only. The adapter gets a selection checker that
 * always answers false, so no row is highlighted.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.views.OnSingleClickListener;

/**
 * Fragment is showing list of available Devices
 */
public class SurveillanceFragment extends SarahFragment {

    private ListView listView;
    private DeviceListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The demo mode indicator is set up on the inflated view before the view is returned to
        // the fragment machinery.
        View view = inflater.inflate(R.layout.surveillance_fragment, container, false);
        setupDemoModeIndicator(view);

        ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(SurveillanceFragment.this, true);
            }
        });

        listView = view.findViewById(R.id.listView);
        // No device is shown as selected in this list
        adapter = new DeviceListAdapter("surveillance", new DeviceListSelectionChecker() {
            @Override
            public boolean isSelected(Device device) {
                return false;
            }
        });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps directly to the adapter item, so the adapter's contents must match
                // what the list currently shows.
                getSarahActivity().pushFragment(SurveillanceDetailsFragment.getInstance(adapter.getItem(position).getId()), true);
            }
        });

        return view;
    }
}
