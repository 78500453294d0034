/*
 * Shows a grid of icons gathered from one or more resource collections, ending with a "plus" cell
 * that triggers the hosting SelectIconActivity's email action instead of selecting an icon.
 * onCreateView reads the collection id or id array from the arguments and resolves each collection
 * through Utils.data(). It then builds the item list with fillItems and binds it to an inline
 * BaseAdapter. The selected icon id lives in the activity, while the fragment tracks
 * selectedPosition, that icon's grid index, which the adapter uses to dim other icons, tick the
 * chosen one and shade its neighbours. filter builds a list for a lowercase prefix query, setItems
 * shows such a list, and update only recomputes selectedPosition before refreshing.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SelectIconActivity;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display a grid view of all icons for a resource collection by id
 */
public class SelectIconFragment extends SarahFragment {

    /**
     * Argument key for a single collection id; it is read only when the array key is absent.
     */
    public static final java.lang.String RESOURCE_COLLECTION_ID = "resource_collection_id";
    /**
     * Argument key for an int array of collection ids; when present it takes precedence over the
     * single id.
     */
    public static final java.lang.String RESOURCE_COLLECTION_ID_ARRAY = "resource_collection_id_array";

    /**
     * Lowercased search prefix kept between calls, so update and fillItems apply the last filter;
     * an empty string disables filtering.
     */
    private String query = "";
    /**
     * Index in items of the selected icon, or -1 before any selection is known; written by clicks
     * and by addItemsAndCheckIndex, read by neighbourShadowResource.
     */
    int selectedPosition = -1;
    /**
     * Stays null when a single-id lookup finds nothing, in which case fillItems returns an empty
     * list with no plus cell.
     */
    private List<Resource> resourceCollections;
    private List<Resource> items;
    private BaseAdapter adapter;
    private SelectIconActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The cast requires the fragment to be hosted by a SelectIconActivity, which owns the
        // selected icon id.
        this.activity = (SelectIconActivity) getActivity();

        // Without arguments the single id falls back to 0 and the array to null, so the single-id
        // branch below runs.
        int resourceCollectionId = args != null ? args.getInt(RESOURCE_COLLECTION_ID) : 0;
        int[] resourceCollectionIdArray = args != null ? args.getIntArray(RESOURCE_COLLECTION_ID_ARRAY) : null;

        View view = inflater.inflate(R.layout.select_icon_fragment, container, false);

        // setup gridview
        GridView gridView = view.findViewById(R.id.gridView);
        // The column count must match the one used in neighbourShadowResource, or shadows land on
        // the wrong cells.
        gridView.setNumColumns(UI.isPortrait(getContext()) ? 3 : 8);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The final position is always the plus placeholder appended by fillItems, so it
                // clears the selection and asks the activity to send an email instead.
                if (position == items.size() - 1)
                {
                    activity.setSelectedIcon(-1);
                    activity.iconEmail();
                }
                else
                {
                    Resource r = (Resource) adapter.getItem(position);
                    activity.setSelectedIcon(r.getId());
                    // Only the index is recorded here; the grid is redrawn when the activity or a
                    // later update triggers notifyDataSetChanged.
                    selectedPosition = position;
                }
            }
        });

        // Each id in the array is looked up in order, so the grid lists the collections in
        // argument order.
        if (resourceCollectionIdArray != null)
        {
            resourceCollections = new ArrayList<>();
            for(int i = 0; i < resourceCollectionIdArray.length; i++)
            {
                Resource resourceCollection = Utils.data().getResource(resourceCollectionIdArray[i]);
                resourceCollections.add(resourceCollection);
            }
        }
        else
        {
            Resource resourceCollection = Utils.data().getResource(resourceCollectionId);
            if (resourceCollection != null)
            {
                resourceCollections = new ArrayList<>();
                resourceCollections.add(resourceCollection);
            }
        }

        // This must run after resourceCollections is set, since fillItems reads it.
        items = fillItems();

        adapter = new BaseAdapter() {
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
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View layout;
                // The last cell uses the plus layout and gets no icon, tint, tick or shadow.
                if (position == getCount() - 1)
                {
                    layout = activity.getReusableView(convertView, R.layout.select_icon_plus_item, parent);
                }
                else
                {
                    layout = activity.getReusableView(convertView, R.layout.select_icon_item, parent);
                    Resource resource = (Resource) getItem(position);
                    if (resource != null)
                    {
                        ImageView v = layout.findViewById(R.id.icon);
                        int iconTargetSize = getResources().getDimensionPixelSize(R.dimen.action_icon_size);
                        UI.loadImage(resource.getId(), iconTargetSize, iconTargetSize, v);

                        // set selected color
                        int selectedIcon = activity.getSelectedIcon();
                        // Icons are dimmed only when another icon is selected; for example, with
                        // selected id 5, resource 7 gets warmGreyThree, while with no selection
                        // (-1) every icon stays whiteTwo.
                        int drawableResource = resource.getId() != selectedIcon && selectedIcon != -1 ? R.color.warmGreyThree : R.color.whiteTwo;
                        v.setColorFilter(ContextCompat.getColor(getActivity(), drawableResource));

                        // set check mark or no icon
                        v = layout.findViewById(R.id.tick);
                        v.setImageResource(resource.getId() == selectedIcon ? R.drawable.icn_scenes_tickicon : R.drawable.icn_scenes_noicon);

                        // Shadows need both a selected id and its grid index; otherwise the layer
                        // is hidden explicitly, because a recycled view may still show a shadow
                        // from an earlier cell.
                        if (selectedIcon != -1 && selectedPosition != -1)
                        {
                            int shadowResource = neighbourShadowResource(position);
                            if (shadowResource != -1)
                            {
                                layout.findViewById(R.id.shadowLayer).setVisibility(View.VISIBLE);
                                layout.findViewById(R.id.shadowLayer).setBackgroundResource(shadowResource);
                            }
                            else
                            {
                                layout.findViewById(R.id.shadowLayer).setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            layout.findViewById(R.id.shadowLayer).setVisibility(View.GONE);
                        }
                    }
                }
                return layout;
            }

            // Converts both indices to column and row and returns the shadow for the eight
            // surrounding cells, or -1 for the selected cell itself and all others. For example,
            // in portrait with selectedPosition 4 the selected cell is column 1, row 1; position 1
            // is column 1, row 0, so it gets shadow_mt, and position 0 gets shadow_lt.
            private int neighbourShadowResource(int position)
            {
                int columns;

                if (UI.isPortrait(getContext()))
                {
                    columns = 3;
                }
                else
                {
                    columns = 8;
                }

                int sx = selectedPosition % columns;
                int sy = selectedPosition / columns;
                int px = position % columns;
                int py = position / columns;

                if ((px == sx) && (py == sy -1))
                    return R.drawable.shadow_mt;
                else if ((px == sx) && (py == sy + 1))
                    return R.drawable.shadow_mb;
                else if ((px == sx - 1) && (py == sy ))
                    return R.drawable.shadow_lm;
                else if ((px == sx + 1) && (py == sy ))
                    return R.drawable.shadow_rm;
                else if ((px == sx + 1) && (py == sy + 1 ))
                    return R.drawable.shadow_rb;
                else if ((px == sx -1) && (py == sy -1 ))
                    return R.drawable.shadow_lt;
                else if ((px == sx -1) && (py == sy +1 ))
                    return R.drawable.shadow_lb;
                else if ((px == sx+1) && (py == sy -1 ))
                    return R.drawable.shadow_rt;

                return  -1;
            }
        };
        gridView.setAdapter(adapter);

        return view;
    }

    /**
     * Walks the collections without building a list, only to refresh selectedPosition under the
     * current query, then redraws.
     */
    public void update() {
        if (adapter != null && resourceCollections != null) {
            addItemsAndCheckIndex(null);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Click handling and getView treat the last element as the plus cell, so the list passed in
     * should come from filter or fillItems.
     */
    public void setItems(List<Resource> newItems){
        items = newItems;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Only stores the query and builds a new list; items and the adapter are unchanged until the
     * caller passes the result to setItems.
     */
    public List<Resource> filter(String query){
        this.query = query.toLowerCase();
        return fillItems();
    }

    private List<Resource> fillItems() {
        List<Resource> newItems = new ArrayList<>();
        if (resourceCollections != null)
        {
            addItemsAndCheckIndex(newItems);
            // An empty Resource stands in for the plus cell and is always last.
            newItems.add(new Resource()); // for the plus icon
        }
        return newItems;
    }

    /**
     * With a null list this only recomputes selectedPosition; index counts the accepted resources,
     * so it equals each resource's position in newItems.
     */
    private void addItemsAndCheckIndex(List<Resource> newItems)
    {
        int index = 0;
        for(Resource resourceCollection: resourceCollections)
        {
            List<Integer> ids = resourceCollection.getResources();
            if (ids != null)
            {
                for(int id: ids)
                {
                    Resource r = Utils.data().getResource(id);
                    if (r != null)
                    {
                        boolean add = false;

                        // A resource matches when any of its search words starts with the query,
                        // ignoring case; for example, query "lam" accepts words ["Lamp", "Light"].
                        // Resources without search words are excluded while a query is active.
                        if (query != null && query.length() > 0) {
                            if (r.getSearchWords() != null)
                            for (String s : r.getSearchWords()) {
                                if (s.toLowerCase().startsWith(query)) {
                                    add = true;
                                    break;
                                }
                            }
                        } else {
                            add = true;
                        }

                        if (add) {
                            if (newItems != null)
                                newItems.add(r);
                            // selectedPosition is set only on a match, so without one it keeps its
                            // previous value.
                            if (activity.getSelectedIcon() != -1 && activity.getSelectedIcon() == r.getId())
                                selectedPosition = index;
                            ++index;
                        }
                    }
                }
            }
        }
    }

}
