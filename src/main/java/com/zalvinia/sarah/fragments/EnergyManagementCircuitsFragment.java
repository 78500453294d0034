/*
 * Lists the energy service's usage circuits, sorted by sort order. Each row shows the title, whole
 * watts and a bar scaled against the largest consumption in the list. The list is read from the
 * shared data when the view is created and read again on every incoming message, whatever its
 * type. Tapping a row pushes a chart fragment for that circuit, flagged to start with no history
 * when the circuit has none.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.EnergyCircuit;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows a list of energy circuits to choose from for displaying their consumption
 */
public class EnergyManagementCircuitsFragment extends SarahFragment {

    /**
     * Public no-argument constructor, which Android needs to recreate fragments.
     */
    public EnergyManagementCircuitsFragment() {
    }

    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Replaced by the service's list in applyList, and the adapter reads whatever it holds. It
     * starts empty so getCount works before any data arrives.
     */
    List<EnergyCircuit> items = new ArrayList<>();

    /**
     * The largest consumption in items, never below 0.01, so the bar calculation never divides by
     * zero.
     */
    double maxWatts = 0.01;
    LayoutInflater layoutInflater;

    public static EnergyManagementCircuitsFragment newInstance() {
        EnergyManagementCircuitsFragment fragment = new EnergyManagementCircuitsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.energy_management_circuits, container, false);

        layoutInflater = inflater;

        listView = view.findViewById(R.id.listView);
        adapter = new CircuitsAdapter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The device id is passed as null, so the chart fragment requests details for this
            // circuit.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((SarahActivity) getActivity()).pushFragment(EnergyManagementChartFragment.newInstance(items.get(position).getId(), null, items.get(position).getTitle(), !items.get(position).hasHistory()), true);
            }
        });

        // Runs after the adapter exists, so notifyDataSetChanged in applyList reaches it.
        refreshData();

        return view;
    }

    private void refreshData() {
        Service service = Utils.data().getService("energy");
        if (service != null) {
            ServiceStatus serviceStatus = service.getStatus();
            if (serviceStatus != null) {
                List<EnergyCircuit> usageCircuits = serviceStatus.getUsageCircuits();
                applyList(usageCircuits);
            }
        }
    }

    @Override
    public void messageArrived(Message message) {
        // Every message triggers a reread, not only energy-related ones.
        refreshData();
    }

    private void applyList(List<EnergyCircuit> usageCircuits) {
        // Sorts the passed list itself rather than a copy, ascending by sort order. Ties keep
        // their order, since Collections.sort is stable.
        Collections.sort(usageCircuits, new Comparator<EnergyCircuit>() {
            @Override
            public int compare(EnergyCircuit lhs, EnergyCircuit rhs) {
                int lhsSortOrder = lhs.getSortOrder();
                int rhsSortOrder = rhs.getSortOrder();
                return Integer.valueOf(lhsSortOrder).compareTo(rhsSortOrder);
            }
        });

        items = usageCircuits;
        maxWatts = 0.01;
        // Example: consumptions 50 and 200 give maxWatts 200, so the bars read 25 and 100. If
        // every value is zero, maxWatts stays 0.01 and every bar reads 0.
        for (EnergyCircuit ec : items) {
            maxWatts = Math.max(maxWatts, ec.getConsumption());
        }

        // Guards against calls made before onCreateView has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onShow() {
    }

    public class CircuitsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered. Otherwise the recycled
            // row's label, watts and bar are all overwritten.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.energy_management_circuits_item, parent, false);
            }

            // Watts are cast to int for display, so 12.9 shows as 12. The bar is the percentage of
            // maxWatts, cast the same way.
            EnergyCircuit item = items.get(position);

            ((TextView) convertView.findViewById(R.id.label)).setText(item.getTitle());
            ((TextView) convertView.findViewById(R.id.watts)).setText("" + (int) item.getConsumption());

            ((ProgressBar) convertView.findViewById(R.id.progressBar)).setMax(100);
            ((ProgressBar) convertView.findViewById(R.id.progressBar)).setProgress((int) (100.0 * item.getConsumption() / maxWatts));

            return convertView;
        }
    }
}
