/*
 * Shows the user's favorite automations, scenes and devices in a sticky-header list, filters them
 * by a search query, and lets the user reorder, delete and activate them. FavoritesAdapter.filter
 * sorts every Favorite into device rows or into the lists carried by three virtual rows, and
 * applyFilterResults copies that result into the adapter and those rows. The callers then rebuild
 * the horizontal button and tile layouts from it. The view is built for portrait or tablet
 * landscape, and refresh rebuilds the whole fragment when the orientation no longer matches.
 * Search input is read by a polling thread started in onShow and stopped in onHide, and sort-order
 * changes are sent to the backend through setFavorite with a request timeout.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.data.DataAdapter;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.dialogs.EditSceneDialogFragment;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.utils.ClimateZoneItemManager;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.SceneManager;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.ClimateHeatingCircuitsEcoListItem;
import com.zalvinia.sarah.views.DeviceTile;
import com.zalvinia.sarah.views.DynamicStickyListHeadersListView;
import com.zalvinia.sarah.views.FancyHorizontalGridLayout;
import com.zalvinia.sarah.views.HorizontalScenesLayout;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SceneListButton;
import com.zalvinia.sarah.views.SearchField;
import com.zalvinia.sarah.views.Tile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.DynamicListAdapter;
import se.emilsjolander.stickylistheaders.DynamicListView;

/**
 * The favorites fragment showing favorites for devices, scenes and automations.
 */
public class FavoritesFragment extends ActionsContainingFragment {
    /**
     * Log tag, also used by the nested FavoriteListItem's debug output.
     */
    private static final String TAG = "FavoritesFragment";

    // view variables
    private DynamicStickyListHeadersListView stickyList;
    /**
     * Single shared row view for the scenes area; getView returns this same instance every time,
     * so it is tagged with itself to recognise it when recycled.
     */
    private View scenesView;
    /**
     * Single shared row view for the automations area, tagged with itself like scenesView.
     */
    private View automationsView;
    /**
     * Landscape-only root that holds the automation, scene and device containers; stays null in
     * portrait, which applyFilterResults checks before touching containers.
     */
    private View tabletView;
    /**
     * Landscape row view returned for tabletItem; it is the same view as devicesContainer, both
     * looked up by the same id.
     */
    private View devicesView;
    /**
     * Landscape container whose visibility follows whether any automation favorites passed the
     * filter.
     */
    private View automationContainer;
    private View devicesContainer;
    private View scenesContainer;
    private View scenesAltContainer;
    /**
     * Toggled by the edit button; controls drag handles, delete icons and whether device rows
     * report themselves as movable.
     */
    private boolean editMode;
    /**
     * Orientation the view was built in; refresh compares it with the current orientation to
     * decide whether the fragment must be replaced.
     */
    private boolean createdInPortrait;

    /**
     * Holds the scene buttons in portrait, and in landscape the inline scene buttons shown beside
     * the automations.
     */
    private HorizontalScenesLayout scenesLayout;
    /**
     * Landscape-only scene layout in its own container, used when the scenes do not fit inline.
     */
    private HorizontalScenesLayout scenesAltLayout;
    private HorizontalScenesLayout automationsLayout;
    /**
     * Landscape-only grid of device favorite tiles.
     */
    private FancyHorizontalGridLayout devicesLayout;

    /**
     * Last device dialog shown, passed back into showDeviceDialog for reuse and refreshed on
     * update responses.
     */
    private SarahDialogFragment deviceDialog;

    // adapter members
    private FavoriteListItem automationsItem;
    /**
     * Virtual row carrying scene favorites; created in onAttach, and its id and favorites list are
     * replaced on every applyFilterResults.
     */
    private FavoriteListItem scenesItem;
    /**
     * Virtual row carrying device favorites in landscape; it never appears in portrait lists.
     */
    private FavoriteListItem tabletItem;
    /**
     * Created in onCreateView; the delete handler and applyFilterResults use this field.
     */
    private FavoritesAdapter adapter;

    // stuff for the search
    private String lastQuery = null;
    /**
     * Latest query typed by the user; written by the search listener and read by the polling
     * thread, which filters whenever it differs from lastQuery.
     */
    private String nextQuery = null;
    /**
     * Polling thread started in onShow; setting this field to null is the signal for its loop to
     * end.
     */
    private Thread searchThread;

    /**
     * Wraps favorite data with some structural stuff needed to display favorites in a sticky list with headers.
     * Also virtual favorites (scenes & automations) are represented by a FavoriteListItem object.
     */
    private static class FavoriteListItem implements DynamicListView.ItemWithMovableFlag {
        /**
         * Set only for device rows built in portrait, so only those can be dragged in the list.
         */
        boolean movable;
        /**
         * Stable row id assigned by filter; the virtual rows get the first ids and device rows the
         * following ones.
         */
        long id;
        boolean inEditMode;
        /**
         * Header text; rows with equal category strings share one sticky header through
         * getHeaderId.
         */
        String category;
        /**
         * The favorite behind a device row; null for the virtual rows, which is how orderChanged
         * skips them.
         */
        Favorite favorite;
        Device device;
        private String roomTitle;
        private String floorTitle;

        /**
         * Favorites shown inside a virtual row's horizontal layout; empty for device rows.
         */
        List<Favorite> favorites = new ArrayList<>();

        public FavoriteListItem(String category) {
            this.category = category;
        }

        /**
         * Lazily resolves the floor title; when the device has no area the title stays null and
         * the lookup repeats on each call.
         */
        public String getFloorTitle() {
            if (floorTitle == null) {
                fillTitles();
            }
            return floorTitle;
        }

        public void setInEditMode(boolean inEditMode) {
            this.inEditMode = inEditMode;
        }

        /**
         * Needs both flags, so a device row becomes draggable only while edit mode is on, and
         * virtual rows never do.
         */
        @Override
        public boolean isMovable() {
            SarahLog.d(TAG, "movable " + movable + "  inEditMode " + inEditMode);
            return movable && inEditMode;
        }

        @Override
        public String getName() {
            // Rows have no name of their own for the drag list.
            return null;
        }

        public String getRoomTitle() {
            if (roomTitle == null) {
                fillTitles();
            }
            return roomTitle;
        }

        /**
         * Takes the device's first area as the room and that area's parent as the floor; either
         * title stays null when its area is missing.
         */
        private void fillTitles() {
            if (device.getAreas() != null && device.getAreas().size() > 0) {
                int areaId = device.getAreas().get(0);

                com.zalvinia.sarah.data.Area room = Utils.data().getArea(areaId);
                if (room != null) {
                    roomTitle = room.getTitle();
                    int parentId = room.getParent();
                    com.zalvinia.sarah.data.Area floor = Utils.data().getArea(parentId);
                    if (floor != null) {
                        floorTitle = floor.getTitle();
                    }
                }
            }
        }

    }

    /**
     * Structured filter results from applying search query to the favorites list.
     */
    public class FilterResults {
        /**
         * Rows for the sticky list, already in display order.
         */
        public ArrayList<FavoriteListItem> items;
        /**
         * Automation favorites matching the query, in the order the data layer returns them.
         */
        public List<Favorite> automationFavorites;
        public List<Favorite> sceneFavorites;
        /**
         * Device favorites matching the query in landscape; in portrait devices become rows
         * instead and this stays empty.
         */
        public List<Favorite> tabletFavorites;

        /**
         * Ids for the virtual rows, written back into the shared items by applyFilterResults;
         * tabletItemId keeps its default 0 in portrait.
         */
        public int automationsItemId;
        public int scenesItemId;
        public int tabletItemId;
    }

    /**
     * The adapter for the sticky list. Responsible for filling data into views from a FavoriteListItem
     */
    public class FavoritesAdapter extends BaseAdapter implements DynamicListAdapter {
        /**
         * Adapter for the sticky list; its items list is replaced wholesale by applyFilterResults,
         * and getItems exposes the same list to the drag-and-drop list view.
         */
        private LayoutInflater inflater;
        ArrayList<FavoriteListItem> items = new ArrayList<>();

        public FavoritesAdapter(Context c) {
            inflater = LayoutInflater.from(c);
            // Only the rows are taken here; the virtual rows' ids and favorites are set later when
            // onCreateView calls applyFilterResults.
            FilterResults results = filter(null);
            items = results.items;
        }

        /**
         * Pushes the flag into every current row so isMovable reflects it; rows created by a later
         * filter read editMode directly.
         */
        public void setEditMode(boolean inEditMode) {
            for (FavoriteListItem f : items) {
                f.setInEditMode(inEditMode);
            }
        }

        /**
         * Ids come from filter and follow each row's identity, which the drag-and-drop list relies
         * on while reordering.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public ArrayList getItems() {
            return items;
        }

        /**
         * Reads all favorites from the data layer and sorts them by type: 1 into automations, 2
         * into scenes, 3 into devices; other types are skipped. Titles, subtitles and device types
         * are lowercased before the contains check, while the query is used as passed; a null or
         * empty query keeps everything. Also records the query in lastQuery so the polling thread
         * does not repeat it.
         */
        public FilterResults filter(String query) {
            FilterResults results = new FilterResults();

            List<Favorite> favorites = Utils.data().getFavorites();
            DataAdapter data = Utils.data();

            results.items = new ArrayList<>();
            results.automationFavorites = new ArrayList<>();
            results.sceneFavorites = new ArrayList<>();
            results.tabletFavorites = new ArrayList<>();

            // Ids are handed out in order: automations 0, scenes 1, tablet 2 in landscape only,
            // then device rows from the next free number.
            int id = 0;
            results.automationsItemId = id++;
            results.scenesItemId = id++;
            if (!UI.isPortrait(getContext())) {
                results.tabletItemId = id++;
            }

            for (Favorite favorite : favorites) {
                switch (favorite.getType()) {
                    case 1: {
                        Action action = data.getAction(favorite.getActionId());

                        if (query == null || query.length() == 0 ||
                                (action.getTitle() != null && action.getTitle().toLowerCase().contains(query)) ||
                                (action.getSubTitle() != null && action.getSubTitle().toLowerCase().contains(query))) {
                            results.automationFavorites.add(favorite);
                        }
                    }
                    break;
                    case 2: {
                        Action action = data.getAction(favorite.getActionId());

                        if (query == null || query.length() == 0 ||
                                (action.getTitle() != null && action.getTitle().toLowerCase().contains(query)) ||
                                (action.getSubTitle() != null && action.getSubTitle().toLowerCase().contains(query))) {
                            SarahLog.d(TAG, "action title " + action.getTitle() + "  sub " + action.getSubTitle() + "  query " + query);
                            results.sceneFavorites.add(favorite);
                        }
                    }
                    break;
                    case 3: {
                        if (UI.isPortrait(getContext())) {
                            // In portrait each device favorite becomes its own movable row under
                            // the fixed "DEVICES" header.
                            FavoriteListItem item = new FavoriteListItem("DEVICES");

                            item.favorite = favorite;
                            item.device = data.getDevice(favorite.getDeviceId());

                            if (query == null || query.length() == 0 ||
                                    (item.device.getTitle() != null && item.device.getTitle().toLowerCase().contains(query)) ||
                                    (item.device.getType() != null && item.device.getType().toLowerCase().contains(query))) {
                                item.id = id++;
                                item.movable = true;
                                // Copies the current edit state, because setEditMode only updated
                                // the rows that existed before this filter ran.
                                item.inEditMode = editMode;

                                results.items.add(item);
                            }
                        } else {
                            // In landscape devices are not rows; they are collected for the tile
                            // grid shown inside tabletItem.
                            Device device = data.getDevice(favorite.getDeviceId());
                            if (query == null || query.length() == 0 ||
                                    (device.getTitle() != null && device.getTitle().toLowerCase().contains(query)) ||
                                    (device.getType() != null && device.getType().toLowerCase().contains(query))) {
                                results.tabletFavorites.add(favorite);
                            }
                        }
                    }
                    break;
                }
            }

            // Virtual rows are inserted at index 0 in reverse, so the final order is automations,
            // scenes, then the device rows or tablet row. A virtual row is added only when it has
            // something to show.
            if (UI.isPortrait(getContext())) {
                if (results.sceneFavorites.size() > 0) {
                    results.items.add(0, scenesItem);
                }
                if (results.automationFavorites.size() > 0) {
                    results.items.add(0, automationsItem);
                }
            } else {
                int maxInlineTiles = calcMaxInlineTiles();
                // Scenes share the automations row only if both lists fit in the available width;
                // for example with room for 4 tiles, 3 automations and 5 scenes give false.
                boolean scenesInline = results.automationFavorites.size() <= maxInlineTiles && results.sceneFavorites.size() <= maxInlineTiles;

                if (results.tabletFavorites.size() > 0) {
                    results.items.add(0, tabletItem);
                }
                if (results.sceneFavorites.size() > 0 && !scenesInline) {
                    results.items.add(0, scenesItem);
                }
                // When scenes are inline the automations row also carries them, so it is needed
                // even with zero automations as long as some scenes match.
                if (results.automationFavorites.size() > 0 ||
                        results.sceneFavorites.size() > 0 && scenesInline) {
                    results.items.add(0, automationsItem);
                }
            }

            lastQuery = query;

            return results;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FavoriteListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions get a fixed sentinel id instead of an exception.
            return position < getCount() && position >= 0 ? getItem(position).id : -623436243;
        }

        /**
         * Fill the row views with data, depending on the item type and if we are running in edit mode.
         * Also react to clicks on the delete icon in edit mode.
         * @param position index in the list
         * @param convertView preexisting view to be reused, if still valid
         * @param parent parent view group
         * @return view to fill with data
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Device rows get a climate-zone or a regular device layout; the virtual rows return
            // their single shared views.
            final FavoriteListItem item = getItem(position);

            if (item.device != null) {
                // Climate zones get a dedicated view class, and a recycled view is reused only if
                // it is already of that class.
                if (item.device.getType().equals("service_climate_zone")) {
                    final ClimateZoneItemManager zoneItemManager = new ClimateZoneItemManager(getContext());
                    final Device zone = item.device;

                    View v;
                    if (convertView == null || !(convertView instanceof ClimateHeatingCircuitsEcoListItem)) {
                        v = new ClimateHeatingCircuitsEcoListItem(getContext(), null);
                    } else {
                        v = convertView;
                    }

                    ClimateHeatingCircuitsEcoListItem itemView = (ClimateHeatingCircuitsEcoListItem) v;

                    ClimateZoneItemManager.ClimateZoneListItem it = zoneItemManager.getItem(zone);

                    itemView.set(it.iconResId, it.label, it.temperature, it.colorTemperature, it.temperatureTop, it.colorTemperatureTop, it.category,
                            it.mode, it.on, it.humidity, it.humidityColor, it.co2, it.co2Color);

                    itemView.setBackgroundResource(R.color.black);

                    convertView = v;
                } else {
                    // Regular device row: floor, room, title and status text, with the status
                    // drawn red when the device is inactive.
                    convertView = getSarahActivity().getReusableView(convertView, R.layout.devices_list_item, parent);

                    SarahTextView textFloor = convertView.findViewById(R.id.floor);
                    SarahTextView textRoom = convertView.findViewById(R.id.room);
                    SarahTextView textTitle = convertView.findViewById(R.id.title);
                    SarahTextView textStatus = convertView.findViewById(R.id.status);
                    textFloor.setText(item.getFloorTitle());
                    textRoom.setText(item.getRoomTitle());
                    textTitle.setText(item.device.getTitle());
                    textStatus.setText(item.device.getStatusText());

                    int statusColor = item.device.isActive() ? R.color.white40 : R.color.red;
                    textStatus.setTextColor(ContextCompat.getColor(getContext(), statusColor));

                    ImageView arrow = convertView.findViewById(R.id.arrow);
                    arrow.setVisibility(View.GONE);

                    ImageView drag = convertView.findViewById(R.id.drag);
                    // The drag handle and the delete icon follow the fragment-level editMode, not
                    // the row's own flag.
                    drag.setVisibility(editMode ? View.VISIBLE : View.GONE);

                    ImageButton icon = convertView.findViewById(R.id.icon);
                    if (editMode) {
                        icon.setImageResource(R.drawable.btn_deleteitem);

                        // Deletion order: tell the backend, delete the local row under the
                        // database lock, drop the cached favorites, then re-run the current query
                        // so the list reflects the removal.
                        icon.setOnClickListener(new OnSingleClickListener() {
                            @Override
                            public void onSingleClick(View v) {
                                Sarah.getInstance().removeFromFavorites(item.favorite);
                                Database.acquire();
                                item.favorite.delete();
                                Database.release();
                                Utils.data().invalidateFavorites();
                                applyFilterResults(adapter.filter(lastQuery));
                            }
                        });
                    } else {
                        // The click listener must be cleared because recycled views may still
                        // carry the delete handler from edit mode.
                        icon.setOnClickListener(null);
                        int iconSize = getResources().getDimensionPixelSize(R.dimen.device_icon_size);
                        UI.loadImageKeepAspect(item.device.getImage(), iconSize, iconSize, icon);
                    }
                }
            } else if (item == automationsItem) {
                // Reuse the recycled view only if it is the shared automations view, found by its
                // self-tag; otherwise return the shared view.
                if (convertView == null || convertView.getTag() != automationsView) {
                    convertView = automationsView;
                }
            } else if (item == scenesItem) {
                if (convertView == null || convertView.getTag() != scenesView) {
                    convertView = scenesView;
                }
            } else if (item == tabletItem) {
                if (convertView == null || convertView.getTag() != devicesView) {
                    convertView = devicesView;
                }
            }

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            FavoriteListItem item = getItem(position);

            View v;
            // Portrait uses a plain header; landscape uses a header with a second title so
            // automations and inline scenes can both be labelled above one row.
            if (UI.isPortrait(getContext())) {
                v = getSarahActivity().getReusableView(convertView, R.layout.devices_list_header, parent);
            } else {
                v = getSarahActivity().getReusableView(convertView, R.layout.favorites_tablet_header_item, parent);
                boolean titleVisible = true;
                boolean secondaryTitleVisible = false;

                View title = v.findViewById(R.id.title);
                View secondaryTitle = v.findViewById(R.id.secondaryTitle);

                if (item == automationsItem) {
                    // Same inline test as in filter, now based on the lists applyFilterResults
                    // stored in the virtual rows.
                    int maxInlineTiles = calcMaxInlineTiles();
                    boolean scenesInline = automationsItem.favorites.size() <= maxInlineTiles && scenesItem.favorites.size() <= maxInlineTiles;

                    if (scenesInline) {
                        titleVisible = automationsItem.favorites.size() > 0;
                        secondaryTitleVisible = scenesItem.favorites.size() > 0;

                        int tileWidth = getResources().getDimensionPixelSize(R.dimen.tablet_favorite_tile_width);
                        // The padding applies only when an automations block is present to its
                        // left.
                        int padding = automationsItem.favorites.size() > 0 ? getResources().getDimensionPixelSize(R.dimen.tablet_favorite_tile_container_padding) : 0;

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) secondaryTitle.getLayoutParams();
                        // Pushes the scenes title past the automation tiles; for example 3
                        // automations, 200 px tiles and 40 px padding give a left margin of 80 +
                        // 600 = 680 px.
                        params.setMargins(padding*2 + automationsItem.favorites.size() * tileWidth, 0, 0, 0);
                        secondaryTitle.setLayoutParams(params);
                    }
                }

                title.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
                secondaryTitle.setVisibility(secondaryTitleVisible ? View.VISIBLE : View.GONE);
            }

            SarahTextView titleText = v.findViewById(R.id.title);
            titleText.setText(item.category);

            return v;
        }

        @Override
        public long getHeaderId(int position) {
            // Uses the category's hash as the header id, so consecutive rows with the same
            // category share one sticky header.
            FavoriteListItem item = getItem(position);
            SarahLog.d(TAG, "HASH " + item.category.hashCode());
            return item.category.hashCode();
        }
    }

    /**
     * The virtual rows must exist before the adapter's first filter, which inserts them and
     * compares rows against them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        automationsItem = new FavoriteListItem(getString(R.string.FAVORITES_AUTOMATIONS_TITLE));
        scenesItem = new FavoriteListItem(getString(R.string.SCENES_TITLE));
        tabletItem = new FavoriteListItem(getString(R.string.FAVORITES_DEVICES_TITLE));
    }

    /**
     * Pending favorite change; cleared by the timeout or by the matching status response,
     * whichever comes first.
     */
    private Message modifyFavoriteMessage;

    /**
     * Sends a favorite change to the backend and shows an error if no response arrives in time.
     * @param favorite the modified Favorite
     */
    private void setFavorite(final Favorite favorite) {
        // Shows the wait indicator, sends the change and starts a 15-second timer. The captured
        // correlation id means a timer fires only for the request it was started for: if the
        // request was answered, or a newer one replaced it, the check fails and nothing is shown.
        showWait();
        modifyFavoriteMessage = Sarah.getInstance().setFavorite(favorite);
        final String correlationId = modifyFavoriteMessage.getCorrelationId();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (modifyFavoriteMessage != null &&
                        modifyFavoriteMessage.getCorrelationId().equals(correlationId)) {
                    hideWait();
                    modifyFavoriteMessage = null;
                    showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                }
            }
        }, 15000);
    }

    /**
     * Fills a HorizontalScenesLayout with scene/automation favorites.
     * @param l the layout
     * @param item the FavoriteListItem empty list item representing the favorite area
     */
    private void createActionButtons(HorizontalScenesLayout l, FavoriteListItem item, SceneListButton.MODE mode) {
        // Collects existing buttons by action id, so buttons for favorites that are still present
        // are reused rather than created again, which keeps them in the order of item.favorites.
        HashMap<Integer, SceneListButton> oldButtons = new HashMap<>();
        for (int i = 0; i < l.getChildCount(); i++) {
            View v = l.getChildAt(i);
            if (v instanceof SceneListButton) {
                SceneListButton b = (SceneListButton) v;
                oldButtons.put(b.getScene().getId(), b);
            }
        }

        l.clear();

        for (Favorite favorite : item.favorites) {
            if (oldButtons.containsKey(favorite.getActionId())) {
                l.reuseButtonForFavorite(favorite, mode, oldButtons.get(favorite.getActionId()));
            } else {
                l.createButtonForFavorite(favorite, mode);
            }
        }
        // Runs once after all buttons are placed so the layout can decide which of them fit.
        l.updateVisibleButtons();
    }

    /**
     * Fills a FancyHorizontalGridLayout with device favorites.
     * @param l the layout
     * @param item the FavoriteListItem empty list item representing the favorite area
     */
    private void createDeviceTiles(FancyHorizontalGridLayout l, FavoriteListItem item) {
        // Tiles are always rebuilt from scratch, unlike scene buttons.
        l.clear();

        for (Favorite favorite : item.favorites) {
            l.createTileForFavorite(favorite);
        }
    }

    /**
     * Called when the view should be created. Sets up the portrait or tablet layouts, fills them with data
     * and connects them with listeners.
     * @param inflater the layout inflater to be used
     * @param container the parent view of this fragment
     * @param savedInstanceState saved state
     * @return the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Orientation decides the structure: portrait uses two separately inflated scene rows
        // inside the list, landscape one tablet layout whose sub-views serve as the list rows. The
        // adapter is created only after these views exist, because getView returns them.
        final View view = inflater.inflate(R.layout.favorites_fragment, container, false);

        setupDemoModeIndicator(view);

        stickyList = view.findViewById(R.id.list);

        if (UI.isPortrait(getContext())) {
            scenesView = inflater.inflate(R.layout.rooms_list_scenes, stickyList, false);
            // The self-tag lets getView recognise this exact view when the list hands it back for
            // recycling.
            scenesView.setTag(scenesView);

            automationsView = inflater.inflate(R.layout.rooms_list_scenes, stickyList, false);
            automationsView.setTag(automationsView);

            createdInPortrait = true;
        } else {
            tabletView = inflater.inflate(R.layout.favorites_tablet_layout, stickyList, false);

            automationsView = tabletView.findViewById(R.id.automationsView);
            automationsView.setTag(automationsView);

            scenesView = tabletView.findViewById(R.id.scenesView);
            scenesView.setTag(scenesView);

            // devicesView and devicesContainer refer to the same view, once as the list row and
            // once for visibility control.
            devicesView = tabletView.findViewById(R.id.devicesContainer);
            devicesView.setTag(devicesView);

            automationContainer = tabletView.findViewById(R.id.automationContainer);
            devicesContainer = tabletView.findViewById(R.id.devicesContainer);
            scenesContainer = tabletView.findViewById(R.id.scenesContainer);
            scenesAltContainer = tabletView.findViewById(R.id.scenesAltContainer);

            createdInPortrait = false;
        }

        // The adapter constructor already calls filter, which reads the virtual rows from onAttach
        // and the orientation.
        adapter = new FavoritesAdapter(getActivity());
        stickyList.setAdapter(adapter);
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only device rows react to taps; virtual rows hold their own buttons and tiles.
                FavoriteListItem item = (FavoriteListItem) parent.getItemAtPosition(position);
                if (item.device != null) {
                    if (item.device.getType().equals("service_climate_zone")) {
                        showClimateZoneDetailsFragment(item.device);
                    } else {
                        deviceDialog = showDeviceDialog(item.device, deviceDialog);
                    }
                }
            }
        });

        // After a drag, works out which single favorite moved by comparing the current sort orders
        // with a sorted copy. Only rows with a favorite, meaning device rows, take part.
        stickyList.setOrderChangedListener(new DynamicListView.OrderChangedListener() {
            @Override
            public void orderChanged() {
                // check which has changed and publish new sort order
                List<Integer> orders = new ArrayList<>();
                List<Favorite> favorites = new ArrayList<>();

                for (DynamicListView.ItemWithMovableFlag i : adapter.items) {
                    FavoriteListItem item = (FavoriteListItem) i;
                    if (item.favorite != null) {
                        orders.add(item.favorite.getSortOrder());
                        favorites.add(item.favorite);
                    }
                }

                // Sorted copy of the current orders, giving each position the sort order it should
                // hold.
                List<Integer> correctOrders = new ArrayList<>();
                correctOrders.addAll(orders);
                Collections.sort(correctOrders);

                // find the first difference between both
                int leftDif = -1;
                int i;
                for (i = 0; i < orders.size(); i++) {
                    if (!orders.get(i).equals(correctOrders.get(i))) {
                        leftDif = i;
                        break;
                    }
                }

                // find last difference between both
                int rightDif = -1;
                for (i = orders.size() - 1; i >= 0; i--) {
                    if (!orders.get(i).equals(correctOrders.get(i))) {
                        rightDif = i;
                        break;
                    }
                }

                // find the moved item
                Favorite favoriteMoved = null;
                int targetSortOrder = -1;
                // A moved item sits at one end of the differing range. Example: orders [1,4,2,3,5]
                // against [1,2,3,4,5] give left 1 and right 3; orders[1]=4 equals correct[3], so
                // the favorite with order 4 moves to order 2. Dragging down, [1,3,4,2,5] matches
                // on the other branch and the favorite with order 2 moves to order 4.
                if (leftDif != -1 && rightDif != -1) {
                    if (orders.get(leftDif).equals(correctOrders.get(rightDif))) {
                        favoriteMoved = favorites.get(leftDif);
                        targetSortOrder = correctOrders.get(leftDif);
                    } else {
                        if (orders.get(rightDif).equals(correctOrders.get(leftDif))) {
                            favoriteMoved = favorites.get(rightDif);
                            targetSortOrder = correctOrders.get(rightDif);
                        }
                    }
                }

                // Sends only the id and the new sort order; nothing is sent when no difference or
                // no matching pattern was found.
                if (favoriteMoved != null) {
                    Favorite change = new Favorite();

                    change.setId(favoriteMoved.getId());
                    change.setSortOrder(targetSortOrder);
                    setFavorite(change);
                }
            }
        });

        // Tags tell the layouts which kind of content they hold.
        if (UI.isPortrait(getContext())) {
            scenesLayout = scenesView.findViewById(R.id.scenesLayout);
            scenesLayout.setTag(HorizontalScenesLayout.SCENES_TAG);

            automationsLayout = automationsView.findViewById(R.id.scenesLayout);
            automationsLayout.setTag(HorizontalScenesLayout.AUTOMATIONS_TAG);
        } else {
            scenesLayout = tabletView.findViewById(R.id.scenesLayout);
            scenesLayout.setTag(HorizontalScenesLayout.SCENES_TAG);

            automationsLayout = tabletView.findViewById(R.id.automationLayout);
            automationsLayout.setTag(HorizontalScenesLayout.AUTOMATIONS_TAG);
            scenesAltLayout = tabletView.findViewById(R.id.scenesAltLayout);
            scenesAltLayout.setTag(HorizontalScenesLayout.SCENES_ALT_TAG);

            devicesLayout = tabletView.findViewById(R.id.fancy_horizontal_grid_layout);
            devicesLayout.setTag(FancyHorizontalGridLayout.DEVICES_TAG);
            // Device tiles report taps, moves and deletions to tileActivator.
            devicesLayout.setTileActivator(tileActivator);


            scenesAltLayout.setSceneActivator(sceneActivator);
        }
        scenesLayout.setSceneActivator(sceneActivator);
        // Automations use their own activator, which toggles them instead of running them.
        automationsLayout.setSceneActivator(automationActivator);

        final SarahButton btnEdit = view.findViewById(R.id.btnEdit);

        btnEdit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Switching edit mode updates list rows, scene and automation buttons, and in
                // landscape also the device tiles and the separate scenes layout.
                editMode = !editMode;

                btnEdit.setText(getString(editMode ? R.string.GENERAL_BTN_DONE : R.string.MENU_DEVICES_EDIT));

                adapter.setEditMode(editMode);
                adapter.notifyDataSetChanged();

                scenesLayout.setAllButtonsAvailableForDeletion(editMode);
                automationsLayout.setAllButtonsAvailableForDeletion(editMode);
                if (!UI.isPortrait(getContext())) {
                    devicesLayout.setAllTilesAvailableForDeletion(editMode);
                    scenesAltLayout.setAllButtonsAvailableForDeletion(editMode);
                }
            }
        });

        SearchField searchField = view.findViewById(R.id.searchField);

        // Suggestions are not used; both query callbacks only store the query for the polling
        // thread started in onShow.
        searchField.setListener(new SearchField.Listener() {
            @Override
            public int getSuggestionsCount() {
                return 0;
            }

            @Override
            public void showSuggestions() {

            }

            @Override
            public void hideSuggestions() {

            }

            @Override
            public void resetSuggestionsList() {

            }

            @Override
            public void onSearchQueryChanged(String query) {
                nextQuery = query;
            }

            @Override
            public void onSearchQueryChangedWhileTyping(String query) {
                nextQuery = query;
            }
        });

        // Second filter pass: unlike the constructor's, this result is applied through
        // applyFilterResults so the virtual rows get their ids and favorites before the buttons
        // are built.
        FilterResults results =  ((FavoritesAdapter)stickyList.getAdapter()).filter(null);
        boolean scenesInline = applyFilterResults(results);

        // Scenes go into the inline layout or the separate one depending on the inline decision;
        // the unused one is cleared below so no scene appears twice.
        createActionButtons(scenesInline ? scenesLayout : scenesAltLayout, scenesItem, SceneListButton.MODE.SMALL_SCENE);
        createActionButtons(automationsLayout, automationsItem, SceneListButton.MODE.SMALL_AUTOMATION);
        if (!UI.isPortrait(getContext())) {
            createDeviceTiles(devicesLayout, tabletItem);

            if (scenesInline) {
                scenesAltLayout.clear();
            } else {
                scenesLayout.clear();
            }
        }

        return view;
    }

    @Override
    protected boolean isEditMode() {
        return editMode;
    }

    @Override
    protected void loadScenes() {
    }

    /**
     * Installs a filter result: replaces the adapter rows, writes ids and favorite lists into the
     * shared virtual rows, and in landscape shows or hides the containers. Returns whether scenes
     * are shown inline, which is always true in portrait.
     */
    private boolean applyFilterResults(FilterResults results) {
        boolean scenesInline = true;
        adapter.items = results.items;
        automationsItem.id = results.automationsItemId;
        scenesItem.id = results.scenesItemId;
        tabletItem.id = results.tabletItemId;
        automationsItem.favorites = results.automationFavorites;
        scenesItem.favorites = results.sceneFavorites;
        tabletItem.favorites = results.tabletFavorites;

        if (!UI.isPortrait(getContext()) && tabletView != null) {
            int maxInlineTiles = calcMaxInlineTiles();
            // True only when both automations and scenes fit within the inline tile count.
            scenesInline = !(automationsItem.favorites.size() > maxInlineTiles || scenesItem.favorites.size() > maxInlineTiles);

            automationContainer.setVisibility(results.automationFavorites.size() > 0 ? View.VISIBLE : View.GONE);
            devicesContainer.setVisibility(results.tabletFavorites.size() > 0 ? View.VISIBLE : View.GONE);

            if (scenesInline) {
                scenesContainer.setVisibility(results.sceneFavorites.size() > 0 ? View.VISIBLE : View.GONE);
                scenesAltContainer.setVisibility(View.GONE);
            } else {
                scenesContainer.setVisibility(View.GONE);
                scenesAltContainer.setVisibility(results.sceneFavorites.size() > 0 ? View.VISIBLE : View.GONE);
            }
        }

        // Notifies the list after the rows and the virtual rows' data are both in place.
        adapter.notifyDataSetChanged();

        return scenesInline;
    }

    /**
     * Calculate how many favorite tiles can be shown inline (within the same area), depending on the screen size.
     * @return the count
     */
    private int calcMaxInlineTiles() {
        // Half the screen width minus padding on both sides, divided by the tile width; for
        // example 2000 px width, 40 px padding and 200 px tiles give (1000 - 80) / 200 = 4 tiles.
        int availableWidth = getResources().getDisplayMetrics().widthPixels / 2 - getResources().getDimensionPixelSize(R.dimen.tablet_favorite_tile_container_padding)*2;

        return availableWidth / getResources().getDimensionPixelSize(R.dimen.tablet_favorite_tile_width);
    }

    /**
     * Update responses trigger a full refresh and refresh the open device dialog; a status
     * response for the pending favorite change ends the wait.
     */
    @Override
    public void messageArrived(Message msg) {
        super.messageArrived(msg);

        if (msg.isUpdateResponse()) {
            if (stickyList != null) {
                refresh();
            }
            if (deviceDialog != null && deviceDialog.isVisible()) {
                deviceDialog.refreshView();
            }
        }

        // Correlation with modifyFavoriteMessage ties the response to the last setFavorite call,
        // and clearing the field also stops its timeout runnable from firing.
        if (msg.isStatusResponse() && msg.isCorrelated(modifyFavoriteMessage)) {
            if (!showMessageIfError(msg)) {
            }

            modifyFavoriteMessage = null;
            hideWait();
        }
    }

    @Override
    public void onShow() {
        if (stickyList != null) {
            refresh();
        }

        // Created on the calling thread, so the posted UI work runs on that thread's looper while
        // filtering runs on the search thread.
        final Handler handler = new Handler();

        // handle search query changes in a thread and check periodically if query has changed
        if (searchThread == null) {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SarahLog.d(TAG, "Entering search thread for favorites");
                    try {
                        // Polls every 100 ms; a query is filtered only when it differs from
                        // lastQuery, and filter updates lastQuery so each query runs once.
                        while (searchThread != null) {
                            final String query = nextQuery;
                            if (query != null && !query.equals(lastQuery)) {
                                if (stickyList != null) {
                                    final FilterResults results = ((FavoritesAdapter) stickyList.getAdapter()).filter(query);

                                    // The view changes are posted to the handler; the search
                                    // thread only computes the filter result.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean scenesInline = applyFilterResults(results);

                                            createActionButtons(scenesInline ? scenesLayout : scenesAltLayout, scenesItem, SceneListButton.MODE.SMALL_SCENE);
                                            createActionButtons(automationsLayout, automationsItem, SceneListButton.MODE.SMALL_AUTOMATION);
                                            if (!UI.isPortrait(getContext())) {
                                                createDeviceTiles(devicesLayout, tabletItem);

                                                if (scenesInline) {
                                                    scenesAltLayout.clear();
                                                } else {
                                                    scenesLayout.clear();
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        SarahLog.d(TAG, "Exception in search thread for favorites");
                        e.printStackTrace();
                    }

                    SarahLog.d(TAG, "Exiting search thread for favorites");
                }
            });
            searchThread.start();
        }
    }

    @Override
    public void onHide() {
        // Clears the field first so the loop sees null and exits, then waits up to about one sleep
        // interval for it to finish.
        if (searchThread != null) {
            try {
                Thread t = searchThread;
                searchThread = null;
                t.join();
            } catch (Exception e) {
            }
            searchThread = null;
        }
    }

    /**
     * Does nothing unless the fragment is attached; otherwise re-runs the current query and
     * rebuilds buttons and tiles. Deletion flags are set again because the buttons and tiles were
     * just recreated.
     */
    private void refresh() {
        if (isAdded()) {
            // The view was built for one orientation, so a mismatch is handled by swapping in a
            // fresh fragment in the same parent container instead of updating the old views.
            if (UI.isPortrait(getContext()) != createdInPortrait) {
                // we have to recreate the fragment if the view was created in a different display mode
                getFragmentManager().beginTransaction().replace(((ViewGroup) getView().getParent()).getId(), new FavoritesFragment()).commitAllowingStateLoss();
            } else {
                FilterResults results = adapter.filter(lastQuery);
                boolean scenesInline = applyFilterResults(results);

                createActionButtons(scenesInline ? scenesLayout : scenesAltLayout, scenesItem, SceneListButton.MODE.SMALL_SCENE);
                createActionButtons(automationsLayout, automationsItem, SceneListButton.MODE.SMALL_AUTOMATION);
                scenesLayout.setAllButtonsAvailableForDeletion(editMode);
                automationsLayout.setAllButtonsAvailableForDeletion(editMode);
                if (!UI.isPortrait(getContext())) {
                    createDeviceTiles(devicesLayout, tabletItem);
                    devicesLayout.setAllTilesAvailableForDeletion(editMode);
                    if (scenesInline) {
                        scenesAltLayout.clear();
                    } else {
                        scenesLayout.clear();
                    }
                    scenesAltLayout.setAllButtonsAvailableForDeletion(editMode);
                }
            }
        }
    }

    /**
     * Runs scenes, after a yes/no confirmation when the scene requires one, and handles opening,
     * moving and deleting scene favorites.
     */
    protected SceneManager.SceneActivator sceneActivator = new SceneManager.SceneActivator() {
        @Override
        public void activateScene(final Action scene, final SceneManager.SceneEventListener sceneEventListener) {
            if (scene.requiresConfirmation()) {
                getSarahActivity().showQuestion(null, getString(R.string.ACTION_CONFIRM_MESSAGE), R.string.GENERAL_BTN_YES, R.string.GENERAL_BTN_NO,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The listener is told about activation after the run request
                                    // is sent; a "no" reports false and sends nothing.
                                    runAction(scene, sceneEventListener);
                                    if (sceneEventListener != null) {
                                        sceneEventListener.sceneActivated(true);
                                    }
                                } else {
                                    if (sceneEventListener != null) {
                                        sceneEventListener.sceneActivated(false);
                                    }
                                }
                            }
                        });
            } else {
                runAction(scene, sceneEventListener);
                if (sceneEventListener != null) {
                    sceneEventListener.sceneActivated(true);
                }
            }
        }

        // Adds one progress item per command, labelled with the device's floor and room from its
        // first area, then sends the run request. A returned message is kept in runningMessages
        // with the listener and scene.
        private void runAction(Action scene, SceneManager.SceneEventListener sceneEventListener) {
            if (scene != null && scene.getCommands() != null) {
                for (Command c : scene.getCommands()) {
                    List<String> location = new ArrayList<>();
                    String text = c.getTitle();

                    Device d = Utils.data().getDevice(c.getDevice());
                    if (d != null) {
                        List<Integer> areas = d.getAreas();
                        if (areas != null && areas.size() > 0) {
                            Area area = Utils.data().getArea(areas.get(0));
                            if (area != null) {
                                Area parent = Utils.data().getArea(area.getParent());
                                if (parent != null) {
                                    location.add(parent.getTitle());
                                }
                                location.add(area.getTitle());
                            }
                        }
                    }

                    sceneEventListener.addItem(c.getId(), location, text);
                }
            }
            Message msg = Sarah.getInstance().runAction(scene.getId());
            if (msg != null) {
                RunningMessage rm = new RunningMessage();

                rm.listener = sceneEventListener;
                rm.message = msg;
                rm.scene = scene;

                runningMessages.add(rm);
            }
        }

        // Stores the scene in the activity first, then opens the editor as a pushed fragment in
        // portrait or as a dialog in landscape.
        @Override
        public void openSettings(Action scene) {
            getSarahActivity().setAction(scene);

            if (UI.isPortrait(getContext())) {
                EditSceneFragment esf = new EditSceneFragment();
                getSarahActivity().pushFragment(esf, false);
            } else {
                EditSceneDialogFragment esdf = new EditSceneDialogFragment();
                esdf.show(getChildFragmentManager(), EditSceneDialogFragment.class.getName());
            }
        }

        // Changes only the first favorite with this action id; the change carries just the id and
        // the new sort order.
        @Override
        public void moveScene(Action scene, int newPosition) {
            List<Favorite> favorites = Utils.data().getFavorites();

            for (Favorite f : favorites) {
                if (f.getActionId() == scene.getId()) {
                    Favorite change = new Favorite();

                    change.setId(f.getId());
                    change.setSortOrder(newPosition);
                    setFavorite(change);

                    break;
                }
            }
        }

        // Same deletion steps as the list's delete icon, followed by a full refresh; only the
        // first matching favorite is removed.
        @Override
        public void deleteScene(Action scene) {
            List<Favorite> favorites = Utils.data().getFavorites();

            for (Favorite f : favorites) {
                if (f.getActionId() == scene.getId()) {
                    Sarah.getInstance().removeFromFavorites(f);
                    Database.acquire();
                    f.delete();
                    Database.release();
                    Utils.data().invalidateFavorites();
                    refresh();
                    break;
                }
            }
        }
    };

    /**
     * Automations toggle on and off instead of running; turning one on also lists its conditions
     * and commands as progress items.
     */
    protected SceneManager.SceneActivator automationActivator = new SceneManager.SceneActivator() {
        @Override
        public void activateScene(final Action scene, final SceneManager.SceneEventListener sceneEventListener) {
            // Sends a partial action with only the active flag set, then mirrors the new state
            // locally.
            Action a = new Action();

            a.setActive(!scene.isActive());

            Sarah.getInstance().setAction(scene.getId(), a);
            scene.setActive(a.isActive());
            automationsLayout.setAllButtonsAvailableForDeletion(false);

            if (a.isActive() && sceneEventListener != null) {
                sceneEventListener.sceneActivated(true);

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Ids count up from 1 in display order. Example: conditions in blocks
                        // [0,0,1] give IF at 1, two conditions at 2 and 3, OR at 4, the third
                        // condition at 5, then THEN at 6.
                        int id = 1;
                        int last;
                        List<Condition> conditions = scene.getConditions();
                        sceneEventListener.addItem(id, Arrays.asList(getString(R.string.AUTOMATION_IF)), null);
                        sceneEventListener.updateItem(id++, R.drawable.icn_tick_small, Arrays.asList(getString(R.string.AUTOMATION_IF)), null, false);

                        if (conditions != null) {
                            last = -1;
                            for (Condition cd : conditions) {
                                // A new OR separator starts whenever the condition block changes,
                                // except before the first block.
                                if (cd.getConditionBlock() != last) {
                                    if (last != -1) {
                                        sceneEventListener.addItem(id, Arrays.asList(getString(R.string.AUTOMATION_OR)), null);
                                        sceneEventListener.updateItem(id++, R.drawable.icn_tick_small, Arrays.asList(getString(R.string.AUTOMATION_OR)), null, false);
                                    }
                                    last = cd.getConditionBlock();
                                }
                                // Title and subtitle are joined by a newline when both are
                                // present; either alone is used as is.
                                StringBuffer text = new StringBuffer();
                                if (cd.getTitle() != null) {
                                    text.append(cd.getTitle());
                                }
                                if (cd.getSubtitle() != null) {
                                    if (text.length() > 0) {
                                        text.append("\n");
                                    }
                                    text.append(cd.getSubtitle());
                                }

                                sceneEventListener.addItem(id, null, text.toString());
                                sceneEventListener.updateItem(id++, R.drawable.icn_tick_small, null, text.toString(), false);
                            }
                        }

                        List<Command> commands = scene.getCommands();
                        sceneEventListener.addItem(id, Arrays.asList(getString(R.string.AUTOMATION_THEN)), null);
                        sceneEventListener.updateItem(id++, R.drawable.icn_tick_small, Arrays.asList(getString(R.string.AUTOMATION_THEN)), null, false);

                        if (commands != null) {
                            for (Command cd : commands) {
                                StringBuffer text = new StringBuffer();
                                if (cd.getTitle() != null) {
                                    text.append(cd.getTitle());
                                }
                                if (cd.getSubtitle() != null) {
                                    if (text.length() > 0) {
                                        text.append("\n");
                                    }
                                    text.append(cd.getSubtitle());
                                }
                                sceneEventListener.addItem(id, null, text.toString());
                                sceneEventListener.updateItem(id++, R.drawable.icn_automation_rightarrow, null, text.toString(), false);
                            }
                        }

                        // Closes the sequence after the last command.
                        sceneEventListener.addFinalItem(0, "");
                    }
                });
            }
        }

        // Unlike scenes, automation settings always open as a pushed fragment, whatever the
        // orientation.
        @Override
        public void openSettings(Action scene) {
            getSarahActivity().setAction(scene);

            EditAutomationFragment eaf = new EditAutomationFragment();
            getSarahActivity().pushFragment(eaf, false);
        }

        @Override
        public void moveScene(Action scene, int newPosition) {
            List<Favorite> favorites = Utils.data().getFavorites();

            for (Favorite f : favorites) {
                if (f.getActionId() == scene.getId()) {
                    Favorite change = new Favorite();

                    change.setId(f.getId());
                    change.setSortOrder(newPosition);
                    setFavorite(change);

                    break;
                }
            }
        }

        @Override
        public void deleteScene(Action scene) {
            List<Favorite> favorites = Utils.data().getFavorites();

            for (Favorite f : favorites) {
                if (f.getActionId() == scene.getId()) {
                    Sarah.getInstance().removeFromFavorites(f);
                    Database.acquire();
                    f.delete();
                    Database.release();
                    Utils.data().invalidateFavorites();
                    refresh();
                    break;
                }
            }
        }
    };

    /**
     * Handles taps, moves and deletions of device tiles in the landscape grid, mirroring the list
     * behavior.
     */
    protected Tile.TileActivator tileActivator = new Tile.TileActivator() {
        @Override
        public void openTile(Tile tile) {
            // Climate zones open their own details fragment; other devices use the reusable device
            // dialog.
            if (tile != null && tile instanceof DeviceTile && ((DeviceTile) tile).getDevice() != null) {
                Device currentDevice = ((DeviceTile) tile).getDevice();
                if (currentDevice.getType().equals("service_climate_zone")) {
                    showClimateZoneDetailsFragment(currentDevice);
                } else {
                    deviceDialog = showDeviceDialog(currentDevice, deviceDialog);
                }
            }
        }

        @Override
        public void moveTile(Tile tile, int newPosition) {
            Favorite f = null;
            if (tile != null && tile instanceof DeviceTile) {
                f = ((DeviceTile) tile).getFavorite();
            }

            // Tiles without a favorite are ignored; otherwise only the id and the new position are
            // sent.
            if (f != null) {
                Favorite change = new Favorite();

                change.setId(f.getId());
                change.setSortOrder(newPosition);
                setFavorite(change);
            }
        }

        @Override
        public void deleteTile(Tile tile) {
            Favorite f = null;
            if (tile != null && tile instanceof DeviceTile) {
                f = ((DeviceTile) tile).getFavorite();
            }

            // Same deletion steps as for scenes, followed by a full refresh of list, buttons and
            // tiles.
            if (f != null) {
                Sarah.getInstance().removeFromFavorites(f);
                Database.acquire();
                f.delete();
                Database.release();
                Utils.data().invalidateFavorites();
                refresh();
            }
        }
    };
}
