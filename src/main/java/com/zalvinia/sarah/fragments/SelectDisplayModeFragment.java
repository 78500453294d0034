/*
 * Lets the user choose between portrait and landscape display modes from a two-row radio list,
 * storing the choice in Settings and asking the activity to reapply orientation.
 * loadDisplayModeData rebuilds the rows from the stored mode on creation and on each onShow. The
 * static getDisplayMode turns an unset stored value into a default chosen by device type.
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
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahListRadioTick;
import com.zalvinia.sarah.views.WhiteProgressBox;

import java.util.ArrayList;

public class SelectDisplayModeFragment extends SarahFragment {

    private static final String TAG = "SelectDisplayModeFragment";
    LanguagesAdapter adapter;
    /**
     * Rebuilt by loadDisplayModeData and changed by selected, while the adapter reads it directly.
     * Row ids are 1 for portrait and 2 for landscape, the values stored through Settings.
     */
    ArrayList<DisplayMode> items = new ArrayList<>();
    WhiteProgressBox progressBox;
    private ImageButton btnBack;
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_item_fragment, container, false);
        setupDemoModeIndicator(view);

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.MENU_CELL_DISPLAY_MODE);

        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                getSarahActivity().popFragment(SelectDisplayModeFragment.this, true);
            }
        });

        listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter = new LanguagesAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selected(i);
            }
        });

        progressBox = view.findViewById(R.id.progress);

        loadDisplayModeData();

        return view;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Skips the reload when the fragment is not attached or when the view, and with it the
        // adapter, has not been created yet.
        if (isAdded() && adapter != null) {
            loadDisplayModeData();
        }
    }

    @Override
    public void messageArrived(Message aMessage) {

    }

    /**
     * Static so other code can get the effective mode without an instance; a stored non-zero value
     * is returned unchanged.
     */
    public static int getDisplayMode(Context context) {
        int displayMode = Settings.getInstance().getDisplayMode();
        // 0: nothing chosen yet, so pick by device type (1 portrait, 2 landscape)
        if (displayMode == 0) {
            if (UI.isTablet(context)) {
                displayMode = 2;
            } else {
                displayMode = 1;
            }
        }
        return displayMode;
    }

    private void loadDisplayModeData() {
        int displayMode = getDisplayMode(getContext());

        // Clearing first keeps repeated calls from onShow at exactly two rows. At most one row is
        // marked selected, and none if the stored value is neither 1 nor 2.
        items.clear();
        items.add(new DisplayMode(getString(R.string.DISPLAY_MODE_PORTRAIT), 1, displayMode == 1));
        items.add(new DisplayMode(getString(R.string.DISPLAY_MODE_LANDSCAPE), 2, displayMode == 2));
        adapter.notifyDataSetChanged();
    }

    private void selected(int index) {
        // Marks only the tapped row, stores its id, then refreshes the list and the orientation;
        // for example, tapping row 1 stores 2, landscape. displayMode stays 0 only for an index
        // outside the rows, which a list click does not give.
        int displayMode = 0;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = (index == i);
            if (index == i) {
                displayMode = items.get(i).id;
            }
        }

        Settings.getInstance().setDisplayMode(displayMode);

        adapter.notifyDataSetChanged();

        getSarahActivity().updateOrientation();
    }

    @Override
    protected void hideWait() {
        progressBox.hide();
    }

    @Override
    protected void showWait() {
        progressBox.show("");
    }

    public class LanguagesAdapter extends BaseAdapter {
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
        public DisplayMode getItem(int position) {
            return items.get(position);
        }

        /**
         * Position serves as the stable id, which holds because the list always has the same two
         * rows in the same order.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DisplayMode data = getItem(position);

            // Rows are SarahListRadioTick views created in code and reused through convertView
            // when the list recycles one.
            if (convertView == null) {
                convertView = new SarahListRadioTick(getContext());
            }

            SarahListRadioTick line = (SarahListRadioTick)convertView;
            line.setState(data.selected);
            line.setName(data.name);

            return convertView;
        }
    }

    private static class DisplayMode {
        public String name;
        public int id;
        public boolean selected;

        public DisplayMode(String name, int id, boolean selected) {
            this.name = name;
            this.id = id;
            this.selected = selected;
        }
    }
}
