/*
 * Lists the "intercom" devices and opens IntercomDetailsFragment for the tapped row; the back
 * button pops this screen.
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

public class IntercomFragment extends SarahFragment {

  private ListView listView;
  private DeviceListAdapter adapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.intercom_fragment, container, false);
    setupDemoModeIndicator(view);

    ImageButton btnBack = view.findViewById(R.id.btnBack);
    btnBack.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        getSarahActivity().popFragment(IntercomFragment.this, true);
      }
    });

    listView = view.findViewById(R.id.listView);
    // The checker returns false for every device, so no row is drawn as selected.
    adapter = new DeviceListAdapter("intercom", new DeviceListSelectionChecker() {
      @Override
      public boolean isSelected(Device device) {
        return false;
      }
    });
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes only the device id; the details screen looks the device up again itself.
        getSarahActivity().pushFragment(IntercomDetailsFragment.getInstance(adapter.getItem(position).getId()), true);
      }
    });

    return view;
  }
}
