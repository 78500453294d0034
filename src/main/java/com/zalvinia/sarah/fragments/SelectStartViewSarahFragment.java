/*
 * Lets the user choose the screen shown at start: fixed Dashboard and Favorites entries first,
 * then every view from Utils.data().getViews(), with the choice stored through Settings.
 * getStartViews builds the options, and getSelectedStartView matches the stored id against them,
 * falling back to the first option. loadStartViewData refills the shared items list and marks the
 * stored id. A row tap updates the flags and saves the new id at once, with no server round trip.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahListRadioTick;

import java.util.ArrayList;
import java.util.List;

public class SelectStartViewSarahFragment extends SarahFragment {

    /**
     * Fixed ids for the two built-in entries; options are matched by id alone, so if a data view
     * shared one of these ids, the built-in entry, listed first, would win.
     */
    public static final int DASHBOARD_VIEW_ID = 13425313;
    public static final int FAVORITES_VIEW_ID = 13425314;

    private ImageButton btnBack;
    ListView listView;
    LanguagesAdapter adapter;
    /**
     * Cleared and refilled in place, so the adapter keeps reading the same list object.
     */
    ArrayList<StartView> items = new ArrayList<StartView>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_item_fragment, container, false);
        setupDemoModeIndicator(v);
        ((TextView)v.findViewById(R.id.title)).setText(getString(R.string.MENU_CELL_START_VIEW).toUpperCase());
        btnBack = v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(SelectStartViewSarahFragment.this, true);
            }
        });

        listView = v.findViewById(R.id.listView);
        listView.setAdapter(adapter = new LanguagesAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selected(i);
            }
        });

        loadStartViewData();
        return v;
    }

    @Override
    public void onShow()
    {
        super.onShow();
        // getStartViews needs a context from getContext(), which is only available while the
        // fragment is added.
        if (isAdded() && adapter != null)
        {
            loadStartViewData();
        }
    }

    /**
     * return list of all possible start views
     * @param c context for string
     * @return list of all possible start views
     */
    public static List<StartView> getStartViews(Context c)
    {
        // Every returned entry starts unselected; callers set the flag from the stored id.
        List<StartView> list = new ArrayList<>();

        // The two fixed entries always come first, so the list is never empty and its first entry
        // is Dashboard.
        list.add(new StartView(Utils.capitalize(c.getString(R.string.DASHBOARD_TITLE)),  DASHBOARD_VIEW_ID, false));
        list.add(new StartView(Utils.capitalize(c.getString(R.string.FAVORITES_TITLE)),  FAVORITES_VIEW_ID, false));

        List<com.zalvinia.sarah.data.View> views =  Utils.data().getViews();
        for (com.zalvinia.sarah.data.View v : views)
        {
            list.add(new StartView(v.getTitle(),  v.getId(), false));
        }
        return list;
    }

    /**
     * returns the selected start view option
     * @return the selected start view option
     */
    public static StartView getSelectedStartView(Context c)
    {
        // For example, a stored id of 13425314 returns Favorites, while the id of a view that no
        // longer exists falls back to Dashboard.
        int id = Settings.getInstance().getStartViewId();
        List<StartView> sv = getStartViews(c);
        for (StartView v : sv)
        {
            if (id == v.id)
                return v;
        }
        if (sv.size() > 0)
            return sv.get(0);

        return null;
    }

    private void loadStartViewData()
    {
        items.clear();

        int id = Settings.getInstance().getStartViewId();
        items.addAll(getStartViews(getContext()));
        for (StartView sv : items)
        {
            // Flags are recomputed from the stored id each time, so a stale selection never
            // survives a reload.
            sv.selected = id == sv.id;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Exactly one row is flagged, and the new id is persisted right away; for example, index 1
     * stores FAVORITES_VIEW_ID.
     */
    private void selected(int index)
    {
        for (int i = 0; i < items.size(); i++)
        {
            items.get(i).selected = index == i;
        }
        Settings.getInstance().setStartViewId(items.get(index).id);
        adapter.notifyDataSetChanged();
    }

    /**
     * Public and static so the static helpers and callers outside the fragment can use the option
     * list.
     */
    public static class StartView
    {
        public String name;
        public int id;
        public boolean selected;

        public StartView(String name, int id, boolean selected) {
            this.name = name;
            this.id = id;
            this.selected = selected;
        }
    }

    public class LanguagesAdapter extends BaseAdapter
    {
        @Override
        public boolean hasStableIds() {
            return true;
        }

        public ArrayList getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public StartView getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as item ids.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StartView item = getItem(position);
            // Rows are reused when the list recycles them, so state and name are set on every
            // call.
            if (convertView == null) {
                convertView = new SarahListRadioTick(getContext());
            }
            SarahListRadioTick listItem = (SarahListRadioTick) convertView;
            listItem.setState(item.selected);
            listItem.setName(item.name);
            return convertView;
        }
    }

}
