/*
 * Shows the rooms of one floor as swipeable pages with tabs, a floor plan view that can replace
 * the list, and a floor list that slides down above the tabs like a drawer. switchToFloor works
 * out the floor and room ids, falling back to the first floor and its first room. It stores them
 * in the fields and in Settings, then setupViewPager builds one RoomsInternalFragment page per
 * child room. messageArrived matches replies to the photo upload and image update, lets the floor
 * plan take a message, and answers update responses by refreshing or rebuilding; anything else
 * goes to the visible room pages. The drawer position drawerOpenedAmount, from 0 to 1, is moved by
 * drags on the tab layout and by animateDrawer, and setDrawerOpen turns it into top margins.
 */
package com.zalvinia.sarah.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.FloorPlanViewContainer;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahFloorIndicatorListView;
import com.zalvinia.sarah.views.SarahTabLayout;
import com.zalvinia.sarah.views.SarahTextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RoomsFragment extends SarahFragment {

    private static final String TAG = "RoomsFragment";
    /**
     * Key under which getWithData stores the area id in the arguments; onCreate reads it back.
     */
    private static final String AREA_ID_KEY = "area_id";

    /**
     * Raw pixel distance a touch must move from its down point before it counts as a drawer drag;
     * shorter moves keep sliding at 1 and are not consumed.
     */
    private static final float SLIDE_DELTA = 10f;

    /**
     * Ids of the rooms on the current floor, rebuilt by every setupViewPager call; messageArrived
     * checks update and deletion ids against it to decide whether a full rebuild is needed.
     */
    private List<Integer> displayedRooms = new ArrayList<>();
    private ViewPager viewPager;
    private SarahTabLayout tabLayout;
    private ViewPagerAdapter adapter;

    /**
     * Orientation when the view was created; onShow replaces the fragment when the current
     * orientation differs.
     */
    private boolean createdInPortrait;
    /**
     * 1 means fully open, with the tab layout pushed down by the whole photo layout height; 0
     * means closed. Starts open.
     */
    private float drawerOpenedAmount = 1.0f;
    /**
     * Changes only when a drawer animation ends, and picks which snap rules apply when a drag is
     * released.
     */
    private boolean drawerOpen = true;

    private LayoutInflater inflater;
    private SarahTextView floorTitle;
    private SarahFloorIndicatorListView floorIndicator;
    private RelativeLayout listTab;
    private RelativeLayout planTab;
    private View threeDots;
    private View finishEditMode;
    private View listRootLayout;
    private FloorPlanViewContainer floorPlanViewContainer;
    private FloorIndicatorAdapter floorIndicatorAdapter;
    private View navBarPopup;
    /**
     * Last device dialog, handed back to showDeviceDialog on the next device selection, and
     * refreshed by the adapter's refreshData while visible.
     */
    private SarahDialogFragment dialog;
    private Integer areaId;
    /**
     * 0 means no floor or room chosen yet; switchToFloorNoRefresh replaces 0 with the first floor
     * or first room.
     */
    private int currentFloorId;
    private int currentRoomId;


    /**
     * Arguments are always set, possibly empty; the id goes in only when non-null, so onCreate
     * leaves areaId null otherwise.
     */
    public static RoomsFragment getWithData(Integer areaId) {
        RoomsFragment rf = new RoomsFragment();
        Bundle data = new Bundle();
        if (areaId != null) {
            SarahLog.d(TAG, "RoomsFragment getWithData " + areaId);
            data.putInt(AREA_ID_KEY, areaId);
        }
        rf.setArguments(data);

        return rf;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            // Presence is tested through get, so a missing key leaves areaId null instead of
            // getInt's default of 0.
            if (b.get(AREA_ID_KEY) != null) {
                SarahLog.d(TAG, "RoomsFragment onCreate " + areaId);
                this.areaId = b.getInt(AREA_ID_KEY);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rooms_fragment, container, false);
        createdInPortrait = UI.isPortrait(getContext());

        setupDemoModeIndicator(view);

        this.inflater = inflater;

        floorTitle = view.findViewById(R.id.floorTitle);
        // Placeholder until setupViewPager or floorPlanChanged finds the floor title.
        floorTitle.setText("?");

        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabs);
        // Vertical drags on the tabs move the floor drawer through the listener defined below.
        tabLayout.setTabTouchListener(tabLayoutTouchListener);

        listRootLayout = view.findViewById(R.id.listRootLayout);

        floorPlanViewContainer = view.findViewById(R.id.floorPlanViewContainer);
        floorPlanViewContainer.setMode(FloorPlanViewContainer.MODE.FLOORS);
        // The floor plan reports waits, floor changes, edit availability, questions, errors,
        // action choices and device taps; each is routed through this fragment or its activity.
        floorPlanViewContainer.setFloorPlanViewContainerListener(new FloorPlanViewContainer.FloorPlanViewContainerListener() {
            @Override
            public void hideWait() {
                hideWaitA();
            }

            @Override
            public void showWait() {
                showWaitA();
            }

            @Override
            public void floorChanged(Area floor) {
                floorPlanChanged(floor);
            }

            @Override
            public void setEditOptionsEnabled(boolean enabled) {
                if (enabled) {
                    show3DotsContainer();
                } else {
                    hide3DotsContainer();
                }
            }

            @Override
            public void showQuestion(String title, String message, int okBtnResId, int cancelBtnResId, DialogInterface.OnClickListener onClickListener) {
                getSarahActivity().showQuestion(title, message, okBtnResId, cancelBtnResId, onClickListener);
            }

            @Override
            public void showError(String message) {
                getSarahActivity().showMessage(message);
            }

            @Override
            public void actionSelected(final Action action, final FloorPlanViewContainer.FloorPlanActionStartedListener listener) {
                // The listener gets true only once the action has run, and false when any button
                // other than the positive one is clicked.
                if (action.requiresConfirmation()) {
                    getSarahActivity().showQuestion(null, getString(R.string.ACTION_CONFIRM_MESSAGE), R.string.GENERAL_BTN_YES, R.string.GENERAL_BTN_NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                runAction(action);
                                if (listener != null)
                                    listener.actionStarted(true);
                            } else {
                                if (listener != null)
                                    listener.actionStarted(false);
                            }
                        }
                    });
                } else {
                    runAction(action);
                    if (listener != null)
                        listener.actionStarted(true);
                }
            }

            // The backend returns a message for the started action; only a non-null one is passed
            // to the container together with the action.
            private void runAction(Action action) {
                Message message = Sarah.getInstance().runAction(action.getId());
                if (message != null) {
                    floorPlanViewContainer.addRunningMessage(message, action);
                }
            }

            @Override
            public void deviceSelected(Device device) {
                dialog = showDeviceDialog(device, dialog);
            }
        });


        listTab = view.findViewById(R.id.listTab);
        // The list starts selected, so onShow and onHide do not forward to the floor plan until
        // the plan tab is chosen.
        listTab.setSelected(true);
        listTab.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                switchToList();
            }
        });

        planTab = view.findViewById(R.id.planTab);
        planTab.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                switchToFloorPlan();

            }
        });

        threeDots = view.findViewById(R.id.navBarThreeDots);
        threeDots.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                showNavBarPopup();
            }
        });

        finishEditMode = view.findViewById(R.id.finishEditMode);
        finishEditMode.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Leaving edit mode swaps the finish button back to the three-dots button.
                floorPlanViewContainer.finishEditMode();
                finishEditMode.setVisibility(View.GONE);
                threeDots.setVisibility(View.VISIBLE);
            }
        });

        navBarPopup = view.findViewById(R.id.navBarPopup);
        // Each of the three edit options closes the popup, starts its edit mode on the floor plan
        // and shows the finish button in place of the three-dots button.
        navBarPopup.findViewById(R.id.moveIcons).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                hideNavBarPopup();
                floorPlanViewContainer.editPosition();
                finishEditMode.setVisibility(View.VISIBLE);
                threeDots.setVisibility(View.GONE);
            }
        });
        navBarPopup.findViewById(R.id.addIcons).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                hideNavBarPopup();
                floorPlanViewContainer.addIcons();
                finishEditMode.setVisibility(View.VISIBLE);
                threeDots.setVisibility(View.GONE);
            }
        });
        navBarPopup.findViewById(R.id.removeIcons).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                hideNavBarPopup();
                floorPlanViewContainer.removeIcons();
                finishEditMode.setVisibility(View.VISIBLE);
                threeDots.setVisibility(View.GONE);
            }
        });

        floorIndicator = view.findViewById(R.id.floorIndicator);
        floorIndicatorAdapter = new FloorIndicatorAdapter();
        floorIndicator.setAdapter(floorIndicatorAdapter);
        // A tapped floor goes through floorPlanChanged, the same path as a floor change made on
        // the plan.
        floorIndicator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Area floor = (Area) floorIndicatorAdapter.getItem(position);
                floorPlanChanged(floor);
            }
        });

        SarahLog.d(TAG, "RoomsFragment onCreateView " + areaId);
        // Resetting the ids first makes switchToFloorNoRefresh skip its same-ids shortcut. That
        // shortcut uses the adapter, which is not built yet on first creation.
        currentFloorId = 0;
        currentRoomId = 0;
        switchToFloor(Settings.getInstance().getLastFloorId(), Settings.getInstance().getLastRoomId());

        // Applies the stored drawer amount to the fresh views so their margins match the drawer
        // state.
        setDrawerOpen(drawerOpenedAmount);

        return view;
    }


    /**
     * startY is the raw y last applied to the drawer and moves with each drag step. lastY and
     * lastTime are set only on ACTION_DOWN, so velocity is averaged from the down point.
     */
    private float startY;
    private long lastTime;
    private float velocity;
    private float lastY;
    // 0 = idle, 1 = touched, 2 = dragging the drawer
    private int sliding;
    private View.OnTouchListener tabLayoutTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean changed = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    sliding = 1;
                    startY = event.getRawY();
                    lastY = startY;
                    lastTime = event.getEventTime();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float y = event.getRawY();
                    long t = event.getEventTime();
                    float changeY = y - lastY;
                    // Adding 1 ms keeps the divisor above zero when both events share a timestamp;
                    // velocity is in pixels per millisecond.
                    float changeT = t - lastTime + 1;
                    velocity = changeY / changeT;

                    float delta = Math.abs(startY - event.getRawY());
                    // Example: down at y 500, a move to 505 stays a touch, a move to 512 is 12
                    // pixels past the 10 limit and starts dragging.
                    if (sliding == 1 && delta > SLIDE_DELTA) {
                        sliding = 2;
                    }
                    if (sliding == 2) {
                        int height = UI.getPhotoLayoutHeight(getContext());
                        // Example: height 400, amount 1, finger moves up 100 pixels gives 1 -
                        // 100/400 = 0.75. startY is then reset, so the next move adds only the new
                        // distance.
                        float amount = drawerOpenedAmount + (event.getRawY() - startY) / height;
                        startY = event.getRawY();
                        if (amount < 0) {
                            amount = 0;
                        } else if (amount > 1) {
                            amount = 1;
                        }
                        changed = drawerOpenedAmount != amount;
                        setDrawerOpen(amount);
                    }
                    break;
                // Any other action, including up and cancel, snaps the drawer after a drag. From
                // open, a fast upward fling closes it; otherwise it opens if more than half shown
                // and closes if not. From closed, a fast downward fling opens it. Example: open,
                // released at 0.6 with velocity -0.8, so it closes.
                default:
                    if (sliding == 2) {
                        if (drawerOpen) {
                            if (velocity < -0.5) {
                                changed = drawerOpenedAmount != 0f;
                                animateDrawer(drawerOpenedAmount, 0f);
                            } else if (drawerOpenedAmount > 0.5) {
                                changed = drawerOpenedAmount != 1f;
                                animateDrawer(drawerOpenedAmount, 1f);
                            } else {
                                changed = drawerOpenedAmount != 0f;
                                animateDrawer(drawerOpenedAmount, 0f);
                            }
                        } else {
                            if (velocity > 0.5) {
                                changed = drawerOpenedAmount != 1f;
                                animateDrawer(drawerOpenedAmount, 1f);
                            } else if (drawerOpenedAmount > 0.5) {
                                changed = drawerOpenedAmount != 1f;
                                animateDrawer(drawerOpenedAmount, 1f);
                            } else {
                                changed = drawerOpenedAmount != 0f;
                                animateDrawer(drawerOpenedAmount, 0f);
                            }
                        }
                    }
                    sliding = 0;
                    break;
            }
            return changed;
        }
    };

    /**
     * Returns the same listener instance installed on the tab layout, sharing its drag state.
     */
    public View.OnTouchListener getTabLayoutTouchListener() {
        return tabLayoutTouchListener;
    }

    @Override
    public void onShow() {
        super.onShow();

        if (isAdded()) {
            // After a rotation the whole fragment is replaced by a new instance without arguments.
            // State-loss commit lets this run even after state was saved.
            if (UI.isPortrait(getContext()) != createdInPortrait) {
                getFragmentManager().beginTransaction().replace(((ViewGroup) getView().getParent()).getId(),
                        new RoomsFragment()).commitAllowingStateLoss();
            } else {
                if (getView() != null) {
                    // Ids are reset so the last floor and room from Settings are resolved again
                    // and the pages rebuilt.
                    currentFloorId = 0;
                    currentRoomId = 0;
                    switchToFloor(Settings.getInstance().getLastFloorId(), Settings.getInstance().getLastRoomId());
                }

                // The plan is resumed only while its tab is selected, mirroring onHide.
                if ((planTab != null && planTab.isSelected())) {
                    if (floorPlanViewContainer != null) {
                        floorPlanViewContainer.onShow();
                    }
                }
            }
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        if ((planTab != null && planTab.isSelected())) {
            if (floorPlanViewContainer != null) {
                floorPlanViewContainer.onHide();
            }
        }
    }

    /**
     * Ends with the container gone and the threeDots view visible.
     */
    private void hide3DotsContainer() {
        View v = getView();
        if (v != null) {
            threeDots.setVisibility(View.VISIBLE);
            v.findViewById(R.id.threeDotsContainer).setVisibility(View.VISIBLE);
            v.findViewById(R.id.threeDotsContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Has effect only while the plan tab is selected, and restores the three-dots button in place
     * of the finish button.
     */
    private void show3DotsContainer() {
        View v = getView();
        if (v != null && planTab.isSelected()) {
            finishEditMode.setVisibility(View.GONE);
            threeDots.setVisibility(View.VISIBLE);
            v.findViewById(R.id.threeDotsContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing room 0 makes switchToFloorNoRefresh choose the first room of the new floor; area
     * must be non-null.
     */
    private void floorPlanChanged(Area area) {
        floorTitle.setText(area.getTitle());
        switchToFloor(area.getId(), 0);
    }


    private void showNavBarPopup() {
        // A click on the popup itself closes it; the listener is set again each time it opens.
        navBarPopup.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                hideNavBarPopup();
            }
        });
        navBarPopup.setVisibility(View.VISIBLE);
    }

    private void hideNavBarPopup() {
        navBarPopup.setVisibility(View.GONE);
    }


    private void switchToFloorPlan() {
        planTab.setSelected(true);
        listTab.setSelected(false);
        floorPlanViewContainer.setVisibility(View.VISIBLE);
        listRootLayout.setVisibility(View.GONE);
        threeDots.setVisibility(View.VISIBLE);

        View v = getView();
        if (v != null) {
            // While the plan is still loading the container keeps its current visibility;
            // show3DotsContainer can reveal it later through the plan's callback.
            if (!floorPlanViewContainer.isLoading()) {
                v.findViewById(R.id.threeDotsContainer).setVisibility(View.VISIBLE);
            }
        }

        if (floorPlanViewContainer != null) {
            floorPlanViewContainer.onShow();
        }
    }

    private void switchToList() {
        // Any active edit mode on the plan is ended before the plan is hidden, then all edit
        // controls and the popup are hidden.
        if (floorPlanViewContainer.isEditing()) {
            floorPlanViewContainer.finishEditMode();
            finishEditMode.setVisibility(View.VISIBLE);
        }

        finishEditMode.setVisibility(View.GONE);
        threeDots.setVisibility(View.GONE);
        hideNavBarPopup();
        listTab.setSelected(true);
        planTab.setSelected(false);
        floorPlanViewContainer.setVisibility(View.GONE);
        listRootLayout.setVisibility(View.VISIBLE);

        // Pauses the plan, matching the onShow call made when switching to it.
        if (floorPlanViewContainer != null) {
            floorPlanViewContainer.onHide();
        }
    }

    /**
     * Second step of the photo flow: sends an Area whose only set field is the image resource id,
     * off the UI thread. The returned message is kept so messageArrived can match its reply.
     */
    private void setImageResource(int resourceId, final int roomId) {
        final Area change = new Area();
        change.image = resourceId;

        new Thread(new Runnable() {
            @Override
            public void run() {
                SarahLog.d(TAG, "addPhoto e");
                updateImageMessage = Sarah.getInstance().setArea(roomId, change);
            }
        }).start();
    }

    /**
     * Each field is non-null while its reply is awaited and is cleared when messageArrived matches
     * it.
     */
    Message uploadImageMessage;
    Message updateImageMessage;

    @Override
    public void messageArrived(Message message) {

        if (!isAdded()) {
            return;
        }

        SarahLog.d(TAG, "messageArrived a");

        // Upload reply: the timeout is cancelled, then the first resource whose title equals the
        // uploaded file name becomes the room's image. With no match, no image is set.
        if (uploadImageMessage != null && message.isCorrelated(uploadImageMessage)) {
            uploadImageMessage = null;
            SarahLog.d(TAG, "messageArrived b " + message.getData().toString());

            // removing ping message if Engine knows how to answer
            if (pingMessageHandler != null) {
                SarahLog.d(TAG, "messageArrived c");
                SarahLog.d(TAG, "pingMessageHandler will remove callbacks");
                // Passing null removes every pending callback, including the 45 second timeout.
                pingMessageHandler.removeCallbacksAndMessages(null);
            }

            for (Resource resource : Utils.data().getResources()) {
                if (resource.getTitle() != null) {
                    if (resource.getTitle().compareTo(uploadedImageInfo.title) == 0) {
                        setImageResource(resource.getId(), uploadedImageInfo.roomId);
                        break;
                    }
                }
            }
        } else if (updateImageMessage != null && message.isCorrelated(updateImageMessage)) {
            updateImageMessage = null;

            // removing ping message if Engine knows how to answer
            if (pingMessageHandler != null) {
                SarahLog.d(TAG, "messageArrived f");
                SarahLog.d(TAG, "pingMessageHandler will remove callbacks");
                pingMessageHandler.removeCallbacksAndMessages(null);
            }

            setupViewPager(viewPager);

            SarahLog.d(TAG, "messageArrived d");
            hideWait();
        }

        // Every message, matched replies included, is offered to the floor plan next; if it
        // handles it, processing stops here.
        if (floorPlanViewContainer != null) {
            if (floorPlanViewContainer.handleMessage(message)) {
                return;
            }
        }

        // Example: floor 10 shows rooms 11 and 12. An update with area 13 under floor 10, or
        // deletion of 12, forces a full rebuild. An update to 12 alone only refreshes, plus an
        // immediate page rebuild if 12 is the current room.
        if (message.isUpdateResponse()) {
            boolean fullRefresh = false;
            if (message.getData() instanceof Updates) {
                Updates updates = (Updates) message.getData();
                if (updates.getAreas() != null) {
                    for (Area area : updates.getAreas()) {
                        if (area.getParent() == currentFloorId) {
                            if (!displayedRooms.contains(area.getId())) {
                                fullRefresh = true;
                            }
                        }

                        if (area.getId() == currentRoomId) {
                            setupViewPager(viewPager);
                        }
                    }
                }
                if (updates.getAreasDeleted() != null) {
                    for (Integer areaId : updates.getAreasDeleted()) {
                        if (displayedRooms.contains(areaId)) {
                            fullRefresh = true;
                            break;
                        }
                    }
                }
            }

            if (fullRefresh) {
                fullRefresh();
            } else {
                refresh();
            }
        } else {
            // Non-update messages go only to room pages that are currently visible.
            FragmentManager fragmentManager = getChildFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof RoomsInternalFragment && fragment.isVisible()) {
                        RoomsInternalFragment frag = (RoomsInternalFragment) fragment;
                        frag.messageArrived(message);

                    }
                }
            }
        }

    }

    /**
     * With both ids set, the same-ids shortcut refreshes each page's data and the open dialog in
     * place. If either id is 0, defaults are resolved and only displayedRooms is rebuilt, since
     * the returned flag is ignored. Skipped until an adapter exists.
     */
    public void refresh() {
        SarahLog.d(TAG, "Refreshing layout in " + getClass().getSimpleName());
        if (adapter != null) {
            switchToFloorNoRefresh(currentFloorId, currentRoomId);
        }
        if (floorPlanViewContainer != null) {
            floorPlanViewContainer.refreshPlan();
        }
    }


    private void setDrawerOpen(float amount) {
        SarahLog.d(TAG, "setDrawerOpen: " + amount);
        int drawerHeight = UI.getPhotoLayoutHeight(getContext());
        // Example: drawer height 400, amount 0.25 gives margin 100; the tabs start at 100, and the
        // floor list, 400 tall at top -300, ends just above them.
        int margin = (int) (drawerHeight * amount);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabLayout.getLayoutParams();
        params.topMargin = margin;
        tabLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) floorIndicator.getLayoutParams();
        indicatorParams.topMargin = margin - drawerHeight;
        indicatorParams.height = drawerHeight;
        floorIndicator.setLayoutParams(indicatorParams);


        if (getChildFragmentManager() != null) {
            if (getChildFragmentManager().getFragments() != null) {
                // At the end points every visible page's photo layout is moved; during a drag only
                // the page for the current room and floor is.
                boolean fullUpdate = amount == 0 || amount == 1;
                for (Fragment fragment : getChildFragmentManager().getFragments()) {
                    if (fragment instanceof RoomsInternalFragment && fragment.isVisible()) {
                        boolean update = fullUpdate ||
                                (((RoomsInternalFragment) fragment).getRoomId() == currentRoomId
                                &&
                                ((RoomsInternalFragment) fragment).getFloorId() == currentFloorId);

                        if (update) {
                            SarahLog.d(TAG, "setDrawerOpen - updating fragment: " + fragment);
                            RoomsInternalFragment frag = (RoomsInternalFragment) fragment;
                            RelativeLayout photoLayout = frag.getPhotoLayout();
                            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) photoLayout.getLayoutParams();
                            params2.topMargin = (margin - drawerHeight);
                            photoLayout.setLayoutParams(params2);
                        }
                    }
                }
            }
        }

        // Stored last, so the touch listener compares the new amount against the previous one.
        drawerOpenedAmount = amount;
    }

    public float getDrawerOpenedAmount() {
        return drawerOpenedAmount;
    }


    /**
     * Interpolates the amount over 100 ms, calling setDrawerOpen each frame. The animation runs on
     * the tab layout only for timing, since applyTransformation leaves the transformation
     * untouched.
     */
    public void animateDrawer(final float start, final float end) {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                setDrawerOpen(start + (end - start) * interpolatedTime);
            }
        };
        a.setDuration(100);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Sets the exact end value; drawerOpen becomes true only when ending fully open.
                setDrawerOpen(end);
                drawerOpen = end == 1;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tabLayout.startAnimation(a);
    }


    /**
     * Recomputes displayedRooms and the selection without creating pages or installing an adapter.
     */
    private void setupViewPagerNoRefresh(ViewPager viewPager) {
        setupViewPager(viewPager, false);
    }

    /**
     * Creates a fresh RoomsInternalFragment for every room and installs a new adapter.
     */
    private void setupViewPager(ViewPager viewPager) {
        setupViewPager(viewPager, true);
    }

    private void setupViewPager(ViewPager viewPager, boolean recreate) {
        // A new adapter is assigned on every call; it receives pages and is installed on the pager
        // only when recreate is true.
        adapter = new ViewPagerAdapter(getChildFragmentManager());


        displayedRooms.clear();
        // Reads the adapter field when a page is selected, so it uses the latest adapter; the
        // bounds check covers a position past its count. The chosen room is saved to Settings so
        // it is restored later.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position < adapter.getCount()) {
                    RoomsInternalFragment fragment = (RoomsInternalFragment) adapter.getItem(position);
                    int roomId = fragment.getRoomId();
                    SarahLog.d(TAG, "Room selected: " + roomId);
                    if (roomId != currentRoomId) {
                        currentRoomId = roomId;
                        Settings.getInstance().setLastRoomId(currentRoomId);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        List<Area> floors = Utils.data().getFloors();

        Area floor = Utils.data().getArea(currentFloorId);
        int itemToSelect = -1;
        if (floor != null) {
            floorTitle.setText(floor.getTitle());
            List<Area> rooms = floor.getChildren();
            if (rooms != null) {
                // Pages follow the floor's child order and get the room and floor id as arguments.
                // itemToSelect stays -1 when the floor is missing or lacks the current room,
                // leaving the pager's default page.
                for (int i = 0; i < rooms.size(); i++) {
                    Area room = rooms.get(i);
                    displayedRooms.add(room.getId());
                    if (recreate) {
                        RoomsInternalFragment fragment = new RoomsInternalFragment();
                        Bundle arguments = new Bundle();
                        arguments.putInt("room_id", room.getId());
                        arguments.putInt("floor_id", currentFloorId);
                        fragment.setArguments(arguments);
                        adapter.addFragment(fragment, room.getTitle());
                    }
                    if (room.getId() == currentRoomId)
                        itemToSelect = i;
                }
            }
        }

        if (recreate) {
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
            // Redraws the floor list so its highlight follows currentFloorId.
            floorIndicatorAdapter.notifyDataSetChanged();
        }

        if (itemToSelect != -1) {
            final int index = itemToSelect;
            // The tab scroll is posted so it runs after the tabs just bound to the pager are
            // handled; the pager page is set directly.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setScrollPosition(index, 0, true);
                }
            });
            viewPager.setCurrentItem(itemToSelect);
        }

        // The floor list is shown only with more than one floor and scrolls to the current floor's
        // row; a null list leaves its visibility as it was.
        if (floors != null) {
            if (floors.size() > 1) {
                floorIndicator.setVisibility(View.VISIBLE);
                for (int i = 0; i < floors.size(); i++) {
                    if (floors.get(i).getId() == currentFloorId) {
                        floorIndicator.smoothScrollToPosition(i);
                        break;
                    }
                }
            } else {
                floorIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void showWait() {
        showWaitA();
    }

    @Override
    protected void hideWait() {
        hideWaitA();
    }

    /**
     * Scrolls so row position is shifted by a fraction of one row's height, with no animation
     * time. Example: height 80, offset 0.5 gives top -40. Does nothing until the list has rows.
     */
    public void floorPositionChanged(int position, float offset) {
        SarahLog.d(TAG, "floorPositionChanged " + position + "     " + offset);
        if (floorIndicator != null) {
            if (floorIndicator.getChildCount() != 0) {
                View firstView = floorIndicator.getChildAt(0);
                int height = firstView.getHeight();
                floorIndicator.smoothScrollToPositionFromTop(position, -(int) (height * offset), 0);
            }
        }
    }

    public void fullRefresh() {
        int floorId = currentFloorId;
        int roomId = currentRoomId;

        // Ids no longer present in the data are reset to 0.
        if (Utils.data().getArea(floorId) == null) {
            floorId = 0;
        }
        if (Utils.data().getArea(roomId) == null) {
            roomId = 0;
        }
        // Example: the current room was deleted, so roomId is 0 and switchToFloor selects the
        // floor's first room. Otherwise the pages are rebuilt for the current floor with the
        // current room kept selected.
        if (floorId == 0 || roomId == 0) {
            switchToFloor(floorId, roomId);
        } else {
            SarahLog.d(TAG, "FULL REFRESH FLOOR: " + floorId + ", ROOM: " + roomId);
            setupViewPagerNoRefresh(viewPager);
            setupViewPager(viewPager);
        }
    }

    /**
     * Pages are rebuilt only when switchToFloorNoRefresh reports a change of floor or room.
     */
    public void switchToFloor(int floorId, int roomId) {
        boolean notify = switchToFloorNoRefresh(floorId, roomId);
        if (notify) {
            setupViewPager(viewPager);
        }
    }

    public boolean switchToFloorNoRefresh(int floorId, int roomId) {
        boolean notify = false;
        SarahLog.d(TAG, "RoomsActivity FLOOR: " + floorId + " ROOM: " + roomId);

        // Same non-zero ids: pages refresh their data in place. getItemPosition keeps known
        // fragments at their index, so notifyDataSetChanged keeps them.
        if (floorId != 0 && roomId != 0 && currentFloorId == floorId && currentRoomId == roomId) {
            adapter.refreshData();
            adapter.notifyDataSetChanged();
        } else {
            List<Area> floors = Utils.data().getFloors();
            Area floor = null;

            // Example: ids (0, 0) with a first floor 5 whose rooms are 7 and 8 resolve to (5, 7).
            // With no floors both stay 0. A given room id is not checked against the floor.
            if (floorId == 0) {
                if (floors != null && floors.size() > 0) {
                    floor = floors.get(0);
                    floorId = floor.getId();
                }
            } else {
                floor = Utils.data().getArea(floorId);
            }

            if (floor != null) {
                List<Area> rooms = floor.getChildren();

                if (roomId == 0 && rooms != null) {
                    if (rooms.size() > 0) {
                        roomId = rooms.get(0).getId();
                    }
                }
            }
            SarahLog.d(TAG, "SWITCH TO FLOOR: " + floorId + ", ROOM: " + roomId);
            currentFloorId = floorId;
            currentRoomId = roomId;
            Settings.getInstance().setLastFloorId(currentFloorId);
            Settings.getInstance().setLastRoomId(currentRoomId);
            setupViewPagerNoRefresh(viewPager);
            notify = true;
        }
        return notify;
    }

    /**
     * Holds the file name and room between the upload and its reply; messageArrived finds the new
     * resource by this title.
     */
    private static class UploadedImageInfo {
        String title;
        int roomId;

        public UploadedImageInfo(String title, int roomId) {
            this.title = title;
            this.roomId = roomId;
        }
    }

    UploadedImageInfo uploadedImageInfo;

    /**
     * The activity must be a MainActivity, and a null bitmap is ignored. The room must exist in
     * the data. Demo mode, or a room that already has an image, saves the photo locally and
     * rebuilds the pages instead of uploading.
     */
    public void addPhoto(final int roomId) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.selectPhoto(new MainActivity.SelectPhotoListener() {
            @Override
            public void selectPhoto(final Bitmap bitmap) {
                if (bitmap != null) {
                    Area room = Utils.data().getArea(roomId);
                    if (!Utils.data().isDemoMode()
                            && (room.getImage() == null || room.getImage() == 0)) {

                        showWait();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SarahLog.d(TAG, "addPhoto a");
                                int targetWidth = 640;
                                // Keeps the aspect ratio at a width of 640: a 1280 by 960 photo
                                // becomes 640 by 480.
                                int targetHeight = (int) ((double) (bitmap.getHeight() * targetWidth) / (double) bitmap.getWidth());
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                Bitmap photo = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);

                                SarahLog.d(TAG, "addPhoto b");
                                photo.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                                // Flag 0 is Base64.DEFAULT.
                                String base64 = Base64.encodeToString(baos.toByteArray(), 0);

                                SarahLog.d(TAG, "addPhoto c");

                                // The timeout is posted before sending, so a reply always finds it
                                // to cancel.
                                pingMessageHandler.postDelayed(pingMessageRunnable, 45000);

                                uploadedImageInfo = new UploadedImageInfo(Utils.getPhotoFileName(getContext(), roomId), roomId);
                                uploadImageMessage = Sarah.getInstance().addResource(uploadedImageInfo.title, "image/jpeg", "image", "jpg", targetWidth, targetHeight, base64);

                                SarahLog.d(TAG, "addPhoto d");
                            }
                        }).start();
                    } else {
                        Utils.saveRoomPhoto(getContext(), bitmap, roomId);
                        setupViewPager(viewPager);
                    }
                }
            }
        });
    }

    /**
     * A Handler built without a looper binds to the looper of the thread that constructs the
     * fragment, so the timeout runs there.
     */
    Handler pingMessageHandler = new Handler();
    /**
     * Runs only if neither the upload nor the update reply cancelled it within 45 seconds, and
     * skips work once the fragment is detached.
     */
    private Runnable pingMessageRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            hideWait();
            showMessage(getString(R.string.GENERAL_REQUEST_TIMEOUT));
        }
    };

    @Override
    public void onDestroy() {
        // Drops any pending timeout so it cannot run for a destroyed fragment.
        pingMessageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Keeps pages and titles in two lists aligned by index. Fragments no longer in the list report
     * POSITION_NONE, so the pager drops them on notifyDataSetChanged. saveState returns null, so
     * the adapter saves no page state.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<RoomsInternalFragment> mFragmentList = new ArrayList<>();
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

        public void addFragment(RoomsInternalFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public void clear() {
            mFragmentList.clear();
            mFragmentTitleList.clear();
        }

        /**
         * Also refreshes the device dialog while it is visible.
         */
        public void refreshData() {
            for (RoomsInternalFragment roomsInternalFragment : mFragmentList) {
                roomsInternalFragment.refreshData();
            }
            if (dialog != null && dialog.isVisible()) {
                dialog.refreshView();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return mFragmentList.contains(object) ? mFragmentList.indexOf(object) : POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }


    /**
     * Reads the floor list from Utils.data() on every call, so notifyDataSetChanged shows the
     * current floors. Rows are recycled through convertView, and only the row of currentFloorId
     * gets the selected background.
     */
    private class FloorIndicatorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            List<Area> floors = Utils.data().getFloors();
            return floors != null ? floors.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return Utils.data().getFloors().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rooms_indicator_item, parent, false);
            }
            SarahTextView indicatorTitle = convertView.findViewById(R.id.indicatorTitle);
            Area floor = (Area) getItem(position);
            indicatorTitle.setText(floor.getTitle());
            boolean selected = floor.getId() == currentFloorId;
            convertView.setBackgroundResource(selected ? R.drawable.floor_indicator : R.drawable.floor_indicator_unselected);
            return convertView;
        }
    }
}
