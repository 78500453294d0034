/*
 * Lists all views and opens a ViewFragment for the tapped one. An optional id in the arguments,
 * with -1 meaning none, makes onCreateView push that view's fragment immediately when the adapter
 * holds a view with the same id, otherwise the plain list is shown.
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
import com.zalvinia.sarah.views.OnSingleClickListener;

public class ViewsFragment extends SarahFragment {

    private ListView listView;
    private ViewListAdapter adapter;
    private static final String SELECTED_VIEW_ID = "sel_view_id";
    /**
     * -1 means no view is opened automatically.
     */
    private int selectedViewId = -1;

    public static ViewsFragment getInstance(int selectedViewId) {
        ViewsFragment fragment = new ViewsFragment();
        Bundle args = new Bundle();
        args.putInt(SELECTED_VIEW_ID, selectedViewId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built without getInstance; the field then
        // keeps its -1 default.
        if (getArguments() != null) {
            selectedViewId = getArguments().getInt(SELECTED_VIEW_ID, -1);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.views_fragment, container, false);
        setupDemoModeIndicator(view);

        ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                getSarahActivity().popFragment(ViewsFragment.this, true);
            }
        });
        listView = view.findViewById(R.id.listView);
        adapter = new ViewListAdapter(new ViewListSelectionChecker() {
            @Override
            public boolean isSelected(com.zalvinia.sarah.data.View view) {
                // No row is highlighted in this list.
                return false;
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                getSarahActivity().pushFragment(ViewFragment.getInstance(adapter.getItem(position)
                                .getId()),
                        true);
            }
        });
        // The id is matched against the adapter's items, so an id absent from the list opens
        // nothing; for example 5 among views 2, 5 and 7 pushes one ViewFragment for 5.
        if (selectedViewId != -1) {
            for (com.zalvinia.sarah.data.View v : adapter.getItems()) {
                if (selectedViewId == v.getId()) {
                    getSarahActivity().pushFragment(ViewFragment.getInstance(selectedViewId), true);
                }
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empties the bundle after the base class has written to it, so none of that state is kept
        // for recreation.
        outState.clear();
    }
}
