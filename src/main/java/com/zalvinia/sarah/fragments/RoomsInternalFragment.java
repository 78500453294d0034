/*
 * Shows one room: its devices grouped by category, the room's scene and action buttons, and a
 * vertical pager of floor photos, inside a parent RoomsFragment that owns the floor and drawer
 * state. onCreateView looks up the room and builds either a sticky-header list (portrait, through
 * RoomsAdapter) or category sections of tiles (landscape, through fillTabletLayout). Both read the
 * same row model from loadData. refreshData rebuilds whichever of the two was created and
 * refreshes any open device dialog. Action buttons run through RunActionHandler, which sends the
 * request, then clears the button's selected state when a correlated result arrives or the timeout
 * fires.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Category;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.DeviceTile;
import com.zalvinia.sarah.views.DragTopLayout;
import com.zalvinia.sarah.views.FancyVerticalGridLayout;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SceneListButton;
import com.zalvinia.sarah.views.Tile;
import com.zalvinia.sarah.views.VerticalScrollView;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RoomsInternalFragment extends ActionsContainingFragment {
    private static final String TAG = "RoomsInternalFragment";

    /**
     * Room id (int)
     */
    public static final String ARGUMENT_ROOM_ID = "room_id";
    /**
     * Floor id (int)
     */
    public static final String ARGUMENT_FLOOR_ID = "floor_id";

    /**
     * Created only in portrait. refreshData uses null here to decide that the tablet sections must
     * be rebuilt instead.
     */
    private RoomsAdapter adapter; //Used for phone mode
    /**
     * Set in onCreateView, either from the data store or as a placeholder that carries only the
     * requested id.
     */
    private Area room;
    /**
     * Cached scene row view. Once inflated, the adapter reuses it for the scene row instead of
     * inflating it again.
     */
    private View sceneList; // Scene list (phone mode)
    private StickyListHeadersListView stickyList;
    /**
     * Holds one section view per category in landscape. Each section is tagged with its category
     * id, or 0 for scenes, and fillTabletLayout relies on these tags.
     */
    private LinearLayout tabletLayout; //Used for tablet mode
    private RelativeLayout photoLayout;
    Handler h = new Handler();
    /**
     * Most recent device dialog. It is passed back into showDeviceDialog on the next open, and
     * refreshData refreshes it along with its secondary dialog.
     */
    private SarahDialogFragment dialog;
    /**
     * Handles taps on tablet grid tiles. Only device tiles with a non-null device open a dialog;
     * moving and deleting do nothing on this screen.
     */
    private Tile.TileActivator tileActivator = new Tile.TileActivator() {
        @Override
        public void openTile(Tile tile) {
            if (tile instanceof DeviceTile) {
                DeviceTile deviceTile = (DeviceTile) tile;
                Device device = deviceTile.getDevice();
                if (device != null) {
                    dialog = showDeviceDialog(device, dialog);
                }
            }
        }

        @Override
        public void moveTile(Tile tile, int targetIndex) {
        }

        @Override
        public void deleteTile(Tile tile) {
        }
    };

    /**
     * One row of the room list. A device row has device and category set. A button row has
     * category and actions set. The scene row has all three fields null, and the adapter and
     * header logic recognize it by device and actions being null.
     */
    public class RoomsListItem {
        public Device device;
        public Category category;
        public List<Action> actions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Both ids come from the arguments; getInt yields 0 if a key was not put.
        Bundle args = getArguments();
        int roomId = args.getInt(ARGUMENT_ROOM_ID);
        int floorId = args.getInt(ARGUMENT_FLOOR_ID);

        room = Utils.data().getArea(roomId);
        final RoomsFragment roomsFragment = (RoomsFragment) getParentFragment();

        // If the room is missing from the data store, a placeholder Area with just the id lets the
        // rest of the view build. A full refresh of the parent is then posted, so it runs after
        // this view creation returns rather than during it.
        if (room == null){
            SarahLog.d(TAG,"Couldn't find room: " + roomId +  " in database.");
            room = new Area();
            room.setId(roomId);

            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    roomsFragment.fullRefresh();
                }
            });
        }

        View view = inflater.inflate(R.layout.rooms_internal_fragment, container, false);

        photoLayout = view.findViewById(R.id.photoLayout);

        // The photo strip follows the parent's drawer state: topMargin = openedAmount * height -
        // height. For example, with height 300 px and the drawer half open, h1 = 150 and the
        // margin is -150, so half the strip is pushed out of view. Fully open gives margin 0;
        // closed gives -300.
        int px = UI.getPhotoLayoutHeight(getContext());
        int h1 = (int) (roomsFragment.getDrawerOpenedAmount() * px);
        LinearLayout.LayoutParams pars =
                (LinearLayout.LayoutParams) photoLayout.getLayoutParams();
        pars.topMargin = h1 - px;
        pars.height = px;
        photoLayout.setLayoutParams(pars);

        stickyList = view.findViewById(R.id.list);
        tabletLayout = view.findViewById(R.id.tabletLayout);

        HorizontalScrollView scrollView =
                view.findViewById(R.id.horizontalScrollView);

        // Portrait shows the sticky list and hides the horizontal section strip; landscape does
        // the reverse. In landscape, adapter therefore stays null.
        if (UI.isPortrait(getContext())) {
            stickyList.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);

            adapter = new RoomsAdapter(getActivity());
            stickyList.setAdapter(adapter);

            // Rows are cast straight to RoomsListItem and their device is passed on. Scene and
            // button rows have no device, so what a tap on them does depends on showDeviceDialog.
            stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RoomsListItem item =
                            (RoomsListItem) stickyList.getAdapter().getItem(position);
                    dialog = showDeviceDialog(item.device, dialog);
                }
            });
        } else {
            stickyList.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            fillTabletLayout();
        }

        VerticalViewPager pager = view.findViewById(R.id.floorPager);

        // In landscape, pad the pager so the photo is centered.
        if (!UI.isPortrait(getContext())) {
            // With widths in units of the photo height, the pager is 6 units wide and the photo 2.
            // Each side gets (6 - 2) / 2 = 2 units of padding, so for px = 300 the padding is 600
            // px left and right.
            int totalWidthRatio = 6;
            int photoWidthRatio = 2;

            int totalWidth = px * totalWidthRatio;
            int photoWidth = px * photoWidthRatio;
            int padding = (totalWidth - photoWidth) / 2;
            pager.setPadding(padding, 0, padding, 0);
        }

        final ViewPagerAdapter viewPagerAdapter =
                new ViewPagerAdapter(getChildFragmentManager());
        List<Area> floors = Utils.data().getFloors();

        SarahLog.d(TAG, "Setting up fragment for floor: " + floorId + " room: " + roomId);

        // Setup pager
        int openPos = 0;
        // One photo page per floor, in the order getFloors returns. The current floor's page opens
        // on the requested room. Other floors open on their first child room, or fall back to the
        // requested room id if they have no children. openPos stays 0 if no floor id matches.
        if (floors != null) {
            for (int i = 0; i < floors.size(); i++) {
                Area floor = floors.get(i);
                int firstRoom;
                if (floorId == floor.getId()) {
                    firstRoom = roomId;
                    openPos = i;
                } else {
                    if (floor.getChildren() != null && floor.getChildren().size() > 0) {
                        firstRoom = floor.getChildren().get(0).getId();
                    } else {
                        firstRoom = roomId;
                    }
                }
                RoomsPhotoFragment photoFragment = new RoomsPhotoFragment();
                Bundle arguments = new Bundle();

                SarahLog.d(TAG,
                        "RoomsFragment FLOOR: " + floor.getId() + " ROOM: " + firstRoom);

                arguments.putInt(ARGUMENT_ROOM_ID, firstRoom);
                arguments.putInt(ARGUMENT_FLOOR_ID, floor.getId());
                photoFragment.setArguments(arguments);
                // The page title is just the floor's index as a string.
                viewPagerAdapter.addFragment(photoFragment, String.valueOf(i));
            }
            pager.setAdapter(viewPagerAdapter);
            // The pager is opened on the current floor's index before the listener is attached.
            pager.setCurrentItem(openPos);
            // Page changes are reported to the parent fragment. Selecting a page reads the floor
            // and room ids back from that page's arguments and asks the parent to switch.
            // Scrolling forwards the fractional position so the parent can follow the swipe.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    SarahLog.d(TAG, "onPageSelected " + position);

                    RoomsPhotoFragment pageFragment =
                            (RoomsPhotoFragment) viewPagerAdapter.getItem(position);
                    int act_roomId = pageFragment.getArguments()
                            .getInt(ARGUMENT_ROOM_ID);
                    int act_floorId = pageFragment.getArguments()
                            .getInt(ARGUMENT_FLOOR_ID);
                    roomsFragment.switchToFloor(act_floorId, act_roomId);

                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                    roomsFragment.floorPositionChanged(position, positionOffset);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        // Picks the first system-internal action of subtype "area_all_off" that lists this room
        // among its areas. If one is found, its title and id drive the off button; otherwise the
        // button layout is hidden.
        Action roomLightOffAction = null;
        List<Integer> sceneIdList = room.getActions();
        if (sceneIdList != null) {
            for (int actionId : sceneIdList) {
                Action action = Utils.data().getAction(actionId);
                if (action != null && action.getType() == Action.ACTION_TYPE_SYSTEM_INTERNAL) {
                    if ("area_all_off".equals(action.getSubType())
                            && action.getAreas() != null && action.getAreas().contains(roomId)) {
                        roomLightOffAction = action;
                        break;
                    }
                }
            }
        }

        View buttonOffLayout = view.findViewById(R.id.buttonOffLayout);
        buttonOffLayout.setVisibility(roomLightOffAction != null ? View.VISIBLE : View.GONE);

        final DragTopLayout dragTopLayout = view.findViewById(R.id.swipe_container);
        // The drag layout starts with its top view closed; false is passed to closeTopView. The
        // list then reports its at-top state to the drag layout, which the drawer handler below
        // receives as isListAtTop.
        dragTopLayout.closeTopView(false);
        final StickyListHeadersListView internalList =
                dragTopLayout.findViewById(R.id.list);
        internalList.setListAtTopFlagChangeListener(dragTopLayout);

        if (roomLightOffAction != null) {
            SarahTextView labelOff = view.findViewById(R.id.buttonOffLabel);
            labelOff.setText(roomLightOffAction.getTitle());
            final ImageButton buttonOff = view.findViewById(R.id.buttonOff);
            final int actionId = roomLightOffAction.getId();
            // The button stays selected while the action runs. It is deselected when a correlated
            // result arrives or when the timeout fires.
            buttonOff.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    buttonOff.setSelected(true);
                    new RunActionHandler(actionId, new RunActionFinishedListener() {
                        @Override
                        public void onFinished() {
                            buttonOff.setSelected(false);
                        }
                    }).start();
                }
            });
        }

        // Decides how vertical drags on the list interact with the parent's tab area. The four
        // fields hold the state of the gesture in progress across calls.
        dragTopLayout.setDrawerHandler(new StickyListHeadersListView.DrawerHandler() {
            private boolean moving = false;
            private boolean movingDown = false;
            private float startY = 0;
            private float deltaY = 0;

            @Override
            public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean isListAtTop,
                    boolean whichList) {

                final RoomsFragment roomsFragment = (RoomsFragment) getParentFragment();

                // Intercepts unless all three hold: whichList is true, the list is scrolled away
                // from its top, and the parent drawer is less than fully open (amount < 1.0). In
                // that one case the list keeps the touch.
                return !whichList || isListAtTop
                        || !(roomsFragment.getDrawerOpenedAmount() < 1.0f);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev, boolean isListAtTop,
                    boolean whichList) {

                final RoomsFragment roomsFragment = (RoomsFragment) getParentFragment();

                View.OnTouchListener tabTouchListener = roomsFragment.getTabLayoutTouchListener();

                boolean tabListenerConsumed = false;
                boolean consumed = false;

                // A MOVE that arrives while no gesture is being tracked is copied and turned into
                // a DOWN. This starts tracking from that point, since the real DOWN may have gone
                // elsewhere.
                if ((!moving) && ev.getAction() == MotionEvent.ACTION_MOVE) {
                    ev = MotionEvent.obtain(ev);
                    ev.setAction(MotionEvent.ACTION_DOWN);
                }
                if ((!moving) && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    moving = true;
                    deltaY = 0.0f;
                    startY = ev.getY();
                    movingDown = false;
                }
                if (moving && (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction()
                        == MotionEvent.ACTION_UP)) {
                    moving = false;
                    deltaY = 0.0f;
                    movingDown = false;
                }

                // deltaY is fixed once, at the first MOVE, as startY - currentY. A negative value
                // means the finger moved down. For example, startY 400 and then y 420 gives -20.
                if (moving && ev.getAction() == MotionEvent.ACTION_MOVE) {
                    if (deltaY == 0) {
                        deltaY = startY - ev.getY();
                    }
                }

                // A downward drag while the list is not at its top belongs to the list scroll.
                // Tracking is dropped and a CANCEL copy is forwarded instead, which ends whatever
                // the tab listener had started.
                if (deltaY < 0 && (!isListAtTop) && (!movingDown)) {
                    moving = false;
                    deltaY = 0.0f;
                    ev = MotionEvent.obtain(ev);
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }

                // A downward drag that starts with the list at the top is marked movingDown. It
                // stays marked until UP or CANCEL, and its events can then be reported as
                // consumed.
                if (deltaY < 0 && (isListAtTop)) {
                    movingDown = true;
                }

                // Events go to the parent's tab touch listener in every case except an upward
                // gesture while the drag layout's ratio is above 0. That case is left to the drag
                // layout.
                if (!(moving && !movingDown && dragTopLayout.getRatio() > 0)) {
                    if (tabTouchListener != null) {
                        tabListenerConsumed = tabTouchListener.onTouch(null, ev);
                        // Once the tab listener has used an UP, the action is rewritten to CANCEL.
                        // Anything handling this same event object afterwards then sees a cancel
                        // rather than a release.
                        if (tabListenerConsumed && ev.getAction() == MotionEvent.ACTION_UP) {
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                        }
                        // Reports the event as consumed only when the tab listener took it during
                        // a downward drag. Otherwise it returns false.
                        consumed = tabListenerConsumed && movingDown;

                    }
                }

                return consumed;
            }
        });

        return view;
    }

    @Override
    protected void loadScenes() {
        // Nothing to do
    }

    /**
     * Reads from the arguments rather than from room, so this still works before onCreateView has
     * run.
     */
    public int getRoomId() {
        return getArguments().getInt(ARGUMENT_ROOM_ID);
    }

    public int getFloorId() {
        return getArguments().getInt(ARGUMENT_FLOOR_ID);
    }

    @Override
    protected boolean isEditMode() {
        /**
         * Never in edit mode in the RoomsInternalFragment
         */
        return false;
    }

    /**
     * photoLayout is cleared with the view, so getPhotoLayout returns null between onDestroyView
     * and the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        photoLayout = null;
    }

    public RelativeLayout getPhotoLayout() {
        return photoLayout;
    }


    /**
     * Pager adapter over fragments built in advance. getItem returns the stored instance at that
     * position instead of creating a new one, which lets the page-change listener read the
     * arguments back from it. Fragments and titles are kept in two parallel lists that addFragment
     * fills together.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Reloads whichever layout mode was built: the portrait adapter if it exists, otherwise the
     * tablet sections. It then refreshes the device dialog and its secondary dialog, but only the
     * ones currently visible.
     */
    public void refreshData() {
        if (adapter != null) {
            adapter.loadData();
            adapter.notifyDataSetChanged();
        } else if (tabletLayout != null) {
            fillTabletLayout();
        }
        if (dialog != null && dialog.isVisible()) {
            dialog.refreshView();
        }
        SarahDialogFragment secondDialog = null;
        if (dialog != null) {
            secondDialog = dialog.getSecondaryDialog();
        }
        if (secondDialog != null && secondDialog.isVisible()) {
            secondDialog.refreshView();
        }
    }

    /**
     * Builds the rows shared by both layouts. There is one device row per category a device
     * belongs to, so a device in two known categories appears twice. Category ids that the data
     * store cannot resolve are skipped.
     */
    public List<RoomsListItem> loadData() {
        List<Device> deviceList = Utils.data().getDevices(room);

        List<RoomsListItem> list = new ArrayList<>();

        if (deviceList != null) {
            for (Device device : deviceList) {
                List<Integer> categoryIdList = device.getCategories();

                if (categoryIdList != null) {
                    for (int id : categoryIdList) {
                        Category cat = Utils.data().getCategory(id);
                        if (cat != null) {
                            RoomsListItem item = new RoomsListItem();

                            item.category = cat;
                            item.device = device;
                            list.add(item);
                        }
                    }
                }
            }
        }

        // Orders rows by the category's sort order, then by device title ignoring case. Rows in
        // the same category therefore end up next to each other, which the grouping below and the
        // sticky headers depend on. A null device compares as an empty title.
        Collections.sort(list, new Comparator<RoomsListItem>() {
            @Override
            public int compare(RoomsListItem lhs, RoomsListItem rhs) {
                int lid = lhs.category.getSortOrder();
                int rid = rhs.category.getSortOrder();

                int result = Integer.valueOf(lid).compareTo(rid);

                if (result == 0) {
                    String lTitle = "";
                    String rTitle = "";

                    if (lhs.device != null) {
                        lTitle = lhs.device.getTitle();
                    }
                    if (rhs.device != null) {
                        rTitle = rhs.device.getTitle();
                    }
                    result = lTitle.compareToIgnoreCase(rTitle);
                }

                return result;
            }
        });

        //Make a list with Actions visible in the category view.
        List<Action> actionList = new ArrayList<>();
        List<Integer> sceneIdList = room.getActions();
        if (sceneIdList != null) {
            for (int actionId : sceneIdList) {
                Action action = Utils.data().getAction(actionId);
                if (action != null && action.getType() == Action.ACTION_TYPE_SYSTEM_INTERNAL) {

                    // Check if action is in room and has categories
                    List<Integer> areas = action.getAreas();
                    if (areas != null && areas.contains(room.getId())) {

                        List<Integer> categories = action.getCategories();
                        if (categories != null) {
                            actionList.add(action);
                        }
                    }
                }
            }
        }

        // Add to list and split by categories.
        List<Integer> categoriesHandled = new ArrayList<>();
        // Walks the sorted rows. At the first row of each category, all qualifying actions for
        // that category are collected into one button row. That row is inserted before the current
        // row: previous() steps back over the current row, add() puts the new row before it, and
        // next() moves past the current row again so iteration resumes where it was. For example,
        // [A(cat1), B(cat1), C(cat2)] with a cat1 action becomes [buttons(cat1), A, B, C].
        ListIterator<RoomsListItem> litr = list.listIterator();
        while (litr.hasNext()) {
            RoomsListItem i = litr.next();

            int catId = i.category.getId();
            if (!categoriesHandled.contains(catId)) {
                // Add all actions visible in an category
                List<Action> buttons = new ArrayList<>();
                for (Action a : actionList) {
                    if (a.getCategories().contains(catId)) {
                        buttons.add(a);
                    }
                }
                // If buttons where found add the button list
                if (buttons.size() > 0) {
                    RoomsListItem item = new RoomsListItem();
                    item.category = i.category;
                    item.actions = buttons;

                    if (litr.hasPrevious()) {
                        litr.previous();
                    } else {
                        litr = list.listIterator();
                    }
                    litr.add(item);
                    litr.next();
                }

                // A category is recorded as handled even when no buttons were found, so its later
                // rows are not searched again.
                categoriesHandled.add(catId);
            }

        }

        // If any of the room's actions is marked visible in the area, an empty row is put at index
        // 0. Both layouts turn that row into the scene section.
        boolean appendScenes = false;
        if (sceneIdList != null) {
            for (int actionId : sceneIdList) {
                Action action = Utils.data().getAction(actionId);
                if (action == null) {
                    continue;
                }

                if (action.hasVisibility(Action.VISIBILITY_AREA)) {
                    appendScenes = true;
                    break;
                }
            }
        }

        if (appendScenes) {
            list.add(0, new RoomsListItem());
        }

        return list;
    }

    /**
     * Rebuilds the landscape sections from loadData while keeping their scroll positions and scene
     * buttons. Does nothing if the fragment is not attached, because it needs a context to
     * inflate.
     */
    public void fillTabletLayout() {
        if (isAdded()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            Map<Integer, FancyVerticalGridLayout> gridExtracted = new HashMap<>();
            Map<Integer, Integer> gridScrollPositions = new HashMap<>();
            // Before clearing, each old section's grid and scroll offset are saved under the
            // section's tag. Every child must carry the Integer tag set further down in this
            // method.
            for (int i = 0; i < tabletLayout.getChildCount(); i++) {
                View view = tabletLayout.getChildAt(i);
                FancyVerticalGridLayout grid =
                        view.findViewById(R.id.fancy_vertical_grid_layout);
                gridExtracted.put((Integer) view.getTag(), grid);

                VerticalScrollView scroll = grid.findVerticalScrollView();
                if (scroll != null) {
                    gridScrollPositions.put((Integer) view.getTag(), scroll.getScrollY());
                }
            }

            tabletLayout.removeAllViews();
            List<RoomsListItem> rooms = loadData();

            Category currentCategory = null;
            FancyVerticalGridLayout grid = null;
            int scrollY = 0;

            // A new section starts whenever the row's category object differs from the previous
            // row's, or is null (the scene row). The previous section's scroll offset is restored
            // before switching.
            for (final RoomsListItem r : rooms) {
                if (r.category != currentCategory || r.category == null) {

                    updateScroll(grid, scrollY);

                    currentCategory = r.category;

                    View layout = inflater.inflate(R.layout.rooms_tablet_layout_section,
                            tabletLayout, false);
                    SarahTextView label = layout.findViewById(R.id.label);
                    grid = (FancyVerticalGridLayout) layout
                            .findViewById(R.id.fancy_vertical_grid_layout);
                    grid.setSceneActivator(sceneActivator);
                    grid.setTileActivator(tileActivator);

                    // The scene section gets tag 0. Its scene buttons are looked up by scene id in
                    // the old tag-0 grid and reused where possible; new buttons are created only
                    // for scenes not seen before. The old grid is cleared before its buttons are
                    // placed in the new one.
                    if (currentCategory == null) {
                        layout.setTag(0);
                        label.setText(R.string.SCENES_TITLE);

                        Map<Integer, SceneListButton> reuseButtons = new HashMap<>();

                        FancyVerticalGridLayout oldGrid = gridExtracted.get(0);
                        Integer gridScroll = gridScrollPositions.get(0);
                        scrollY = gridScroll != null ? gridScroll : 0;
                        if (oldGrid != null) {
                            for (int i = 0; i < oldGrid.getChildCount(); i++) {
                                View child = oldGrid.getChildAt(i);
                                if (child instanceof SceneListButton) {
                                    SceneListButton button = (SceneListButton) child;
                                    reuseButtons.put(button.getScene().getId(), button);
                                }
                            }
                            oldGrid.clear();
                        }

                        grid.clear();

                        List<Integer> sceneIdList = room.getActions();
                        if (sceneIdList != null) {
                            for (int actionId : sceneIdList) {
                                Action action = Utils.data().getAction(actionId);
                                if (action == null) {
                                    continue;
                                }

                                if (action.hasVisibility(Action.VISIBILITY_AREA)) {
                                    if (reuseButtons.containsKey(action.getId())) {
                                        SceneListButton recycledView = reuseButtons
                                                .get(action.getId());
                                        grid.reuseButtonForScene(action, SceneListButton.MODE.SMALL_SCENE,
                                                recycledView);
                                    } else {
                                        grid.createButtonForScene(action, SceneListButton.MODE.SMALL_SCENE);
                                    }
                                }
                            }
                        }
                        grid.updateVisibleButtons();
                        updateScroll(grid, scrollY);
                    } else {
                        FancyVerticalGridLayout oldGrid = gridExtracted.get(currentCategory.getId());
                        Integer gridScroll = gridScrollPositions.get(currentCategory.getId());
                        scrollY = gridScroll != null ? gridScroll : 0;

                        layout.setTag(currentCategory.getId());
                        label.setText(currentCategory.getTitle().toUpperCase());
                        grid.clear();
                    }

                    tabletLayout.addView(layout);
                }

                // Only device rows add tiles. Button rows are skipped in landscape, and the scene
                // row's buttons were already added above.
                if (grid != null) {

                    if (r.category != null) {
                        if (r.device != null) {
                            grid.createTileForDevice(r.device);
                        }
                    }
                }
            }
            // Restores the scroll of the last section, which no following section switch would
            // otherwise handle.
            updateScroll(grid, scrollY);
        }
    }

    /**
     * The scroll is posted to the scroll view rather than applied directly, so it runs after the
     * freshly filled grid has been laid out. A null grid or a grid without a scroll view is
     * ignored.
     */
    private void updateScroll(FancyVerticalGridLayout grid, final int scrollY) {
        if (grid != null) {
            final VerticalScrollView scrollView = grid.findVerticalScrollView();
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }

        }
    }

    /**
     * Portrait list adapter over the rows from loadData. Row positions double as item ids, and
     * sticky headers group consecutive rows by getHeaderId.
     */
    public class RoomsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private List<RoomsListItem> items;
        private LayoutInflater inflater;

        /**
         * Loads the rows immediately, so getCount is valid as soon as the adapter is set on the
         * list.
         */
        public RoomsAdapter(Context context) {

            inflater = LayoutInflater.from(context);
            loadData();
        }

        public void loadData() {
            items = RoomsInternalFragment.this.loadData();
        }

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
            return position;
        }

        /**
         * Picks one of three row kinds: device, action buttons, or the scene row. The layout
         * resource id is stored as each view's tag, and a recycled view is reused only when its
         * tag matches the kind needed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RoomsListItem item = (RoomsListItem) getItem(position);

            if (item.device != null) {
                if (convertView == null
                        || convertView.getTag() != Integer.valueOf(R.layout.rooms_list_item)) {
                    convertView = inflater.inflate(R.layout.rooms_list_item, parent, false);
                    convertView.setTag(R.layout.rooms_list_item);
                }

                SarahTextView title = convertView.findViewById(R.id.deviceItemTitle);
                title.setText(item.device.getTitle());

                SarahTextView text = convertView.findViewById(R.id.deviceItemText);
                text.setText(item.device.getStatusText());

                ImageView icon = convertView.findViewById(R.id.deviceItemIcon);
                int devIconSize = getResources().getDimensionPixelSize(R.dimen.device_icon_size);
                UI.loadImageKeepAspect(item.device.getImage(), devIconSize,
                        devIconSize, icon);
            } else if (item.actions != null) {
                // Two or more actions use the two-button layout, and only the first two actions
                // get buttons. A single action uses the one-button layout.
                int resId = item.actions.size() > 1 ? R.layout.rooms_two_buttons_item
                        : R.layout.rooms_one_button_item;

                if (convertView == null
                        || convertView.getTag() != Integer.valueOf(resId)) {
                    convertView = inflater.inflate(resId, parent, false);
                    convertView.setTag(resId);
                }

                // Find buttons
                final Action action1 = item.actions.get(0);
                final SarahTextView button1 = convertView.findViewById(R.id.button1);
                button1.setText(action1.getTitle());

                // Click listeners are replaced on every bind, so a recycled row always runs the
                // action it currently shows.
                button1.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        button1.setSelected(true);
                        new RunActionHandler(action1.getId(), new RunActionFinishedListener() {
                            @Override
                            public void onFinished() {
                                button1.setSelected(false);
                            }
                        }).start();
                    }
                });
                if (item.actions.size() > 1) {
                    final Action action2 = item.actions.get(1);
                    final SarahTextView button2 = convertView.findViewById(R.id.button2);
                    button2.setText(action2.getTitle());

                    button2.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            button2.setSelected(true);
                            new RunActionHandler(action2.getId(), new RunActionFinishedListener() {
                                @Override
                                public void onFinished() {
                                    button2.setSelected(false);
                                }
                            }).start();
                        }
                    });
                }
            } else { // Empty one is for the scene list.

                if (convertView == null
                        || convertView.getTag() != Integer.valueOf(R.layout.rooms_list_scenes)) {
                    // The scene row view is inflated once and kept in sceneList. Its buttons are
                    // removed and recreated from the room's area-visible actions on every bind.
                    if (sceneList == null) {
                        sceneList = inflater.inflate(R.layout.rooms_list_scenes, parent, false);
                    }
                    convertView = sceneList;
                    convertView.setTag(R.layout.rooms_list_scenes);
                }

                List<Integer> sceneIdList = room.getActions();
                if (sceneIdList != null) {
                    LinearLayout layout = convertView.findViewById(R.id.scenesLayout);
                    layout.removeAllViews();

                    for (int actionId : sceneIdList) {
                        Action action = Utils.data().getAction(actionId);
                        if (action == null) {
                            continue;
                        }

                        if (action.hasVisibility(Action.VISIBILITY_AREA)) {
                            // add button
                            SceneListButton v = SceneListButton
                                    .createForScene(action,
                                            SceneListButton.MODE.SMALL_SCENE,
                                            sceneActivator, getContext());
                            layout.addView(v);
                        }
                    }
                }

            }

            return convertView;
        }

        /**
         * The header shows the scenes title for the scene row and the upper-cased category title
         * for every other row.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rooms_list_header, parent, false);
            }

            RoomsListItem item = (RoomsListItem) getItem(position);
            SarahTextView text = convertView.findViewById(R.id.deviceHeaderTitle);

            if (item.device == null && item.actions == null) {
                text.setText(R.string.SCENES_TITLE);
            } else {
                text.setText(item.category.getTitle().toUpperCase());
            }

            return convertView;
        }

        /**
         * The scene row gets header id 0. Every other row, including button rows, uses its
         * category id, so button rows sit under the same header as that category's devices.
         */
        @Override
        public long getHeaderId(int position) {

            RoomsListItem item = (RoomsListItem) getItem(position);

            //Return 0 for the scene list
            if (item.device == null && item.actions == null) {
                return 0;
            } else {
                return item.category.getId();
            }

        }
    }

    /**
     * Runs one action and reports when it ends. A correlated "run_result" message or the timeout
     * ends it, and each path removes the result listener. A handler object is meant for a single
     * start call.
     */
    private class RunActionHandler {
        private Handler handler;
        private int actionId;
        private RunActionFinishedListener finishedListener;
        private Sarah.SarahListener runResultListener;
        private Runnable timeoutRunnable;
        private Message runActionMessage;

        /**
         * Creates a Handler on the calling thread, so the timeout and the onFinished calls from it
         * run on that thread.
         */
        public RunActionHandler(final int actionId, final RunActionFinishedListener finishedListener) {
            this.actionId = actionId;
            this.finishedListener = finishedListener;
            handler = new Handler();
            runResultListener = new Sarah.SarahListener() {
                @Override
                public void messageArrived(Message message) {
                    // Reacts only to a "run_result" correlated with the message this handler sent.
                    // It then stops listening, cancels the timeout and calls onFinished.
                    if (message.getType().equals("run_result")
                            && message.isCorrelated(runActionMessage)) {
                        Sarah.getInstance().removeListener(this);
                        handler.removeCallbacks(timeoutRunnable);
                        if (finishedListener != null) {
                            finishedListener.onFinished();
                        }
                    }
                }
            };
            // On timeout, onFinished is still called so the caller's button is released. The
            // result listener is then removed and an error message is shown.
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (finishedListener != null) {
                        finishedListener.onFinished();
                    }
                    Sarah.getInstance().removeListener(runResultListener);
                    showMessage(R.string.GENERAL_ERROR_TITLE,
                            R.string.GENERAL_REQUEST_TIMEOUT);
                }
            };
        }

        /**
         * The result listener is registered and the timeout scheduled before the request goes out.
         * runAction returns the sent message, which is kept for the correlation check.
         */
        public void start() {
            Sarah.getInstance().addListener(runResultListener);
            handler.postDelayed(timeoutRunnable, Constants.RUN_ACTION_TIMEOUT);
            runActionMessage = Sarah.getInstance().runAction(actionId);
        }
    }

    /**
     * Callback for when a run action completes or times out. Callers use it to clear the button's
     * selected state.
     */
    public interface RunActionFinishedListener {
        void onFinished();
    }
}
