/*
 * Lets the user pick the outputs of a multiroom audio player, either a set of single speakers or
 * one saved speaker group, and then creates or updates that player on the backend. A two-page
 * pager builds a speaker list and a group list from the "multiroom_audio" service status, and taps
 * on either page update the shared selection fields playerSpeakers and playerGroup; choosing a
 * group replaces the speaker selection with that group's members. Volume changes are queued per
 * device in devicesToSetStatus and sent one device at a time by setStatus, which runs again on
 * each update response that reaches messageArrived. The Done button turns the selection, master
 * volume and audio resource into a Device and sends it with addDevice or setDevice under a
 * timeout. The activity listens to the backend only between onResume and onPause.
 */
package com.zalvinia.sarah.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.DeviceCollection;
import com.zalvinia.sarah.data.DeviceItem;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.data.SetStatus;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.dialogs.InputDialogFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.LockableViewPager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahPlayerControlGroupVolume;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.UndimmableSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SpeakersGroupsActivity extends SarahActivity implements Sarah.SarahListener {

    private final static String TAG = "SpeakersGroups";

    /**
     * Intent extra with the audio resource id; saveAndQuit reads it for the player title and, for
     * a new player, its source status. 0 means none.
     */
    public static final String AUDIO_RESOURCE_ID = "audio_resource_id";
    /**
     * Intent extra with the id of an existing player; 0 means no player yet, so saveAndQuit
     * creates one with addDevice.
     */
    public static final String PLAYER_ID = "player_id";
    public static final int REQUEST_CODE = 3422;
    /**
     * Looked up once in onCreate and may be null; every use checks it, and without it no volume is
     * queued, read or saved.
     */
    private DeviceAttribute volumeAttribute;
    /**
     * While true, group taps open the group editor instead of selecting, swiping is locked, the
     * speakers tab is disabled, the top Cancel/Done buttons are hidden and the bottom Cancel/Add
     * buttons are shown.
     */
    private boolean editGroupsMode;
    /**
     * The trailing "edit groups" row of the group list. It is recreated on every
     * GroupListAdapter.fillList, removed when edit mode starts and added back on the bottom
     * Cancel.
     */
    private GroupItem editGroupsButton;
    View groupsButton;
    View speakersButton;
    private GroupListAdapter groupListAdapter;
    private SpeakerListAdapter speakerListAdapter;
    private FrameLayout bottomButtons;
    /**
     * True from the moment setStatus sends a device's statuses until a later call finds nothing
     * queued. While true, volume changes are only queued, and messageArrived does not reload the
     * player.
     */
    private boolean isSending = false;
    /**
     * True while the master seek bar or a group volume row is being dragged; it keeps
     * messageArrived from reloading the player mid-drag.
     */
    private boolean isTrackingTouch = false;
    /**
     * The player volume that saveAndQuit sends. Set from the player when the speakers page is
     * built, then by the master seek bar and by group volume rows.
     */
    private int masterVolume;
    private UndimmableSeekBar masterVolumeSeekBar;
    /**
     * Device id to attribute key to value. A later change for the same device and key overwrites
     * the queued one, so if the user drags through 30, 40 and 50 while a send is in flight, only
     * "50" goes out.
     */
    private HashMap<Integer, HashMap<String, String>> devicesToSetStatus = new HashMap<>();
    LayoutInflater inflater;

    /**
     * The pending add/set of the player; responses are matched to it by correlation. Cleared by
     * the response or by the timeout in saveAndQuit, whichever comes first.
     */
    private Message modifyDeviceMessage;
    /**
     * The pending "save as group" request; its response switches to the groups page and selects
     * the new group.
     */
    private Message saveAsDeviceCollectionMessage;
    /**
     * Ids of the selected speakers. Sent as the player's child devices when no group is chosen,
     * and used as the members of a group saved from the speakers page.
     */
    List<Integer> playerSpeakers = new ArrayList<>();
    /**
     * Id of the chosen group, or null; saveAndQuit treats null and 0 alike and then sends
     * playerSpeakers instead.
     */
    Integer playerGroup = null;
    private Device player;
    /**
     * Ids of all groups taken just before a new group is saved, so the new group can be found
     * afterwards as the one id not in this list.
     */
    private List<Integer> groupsBefore;
    LockableViewPager viewPager;
    View topCancelButton;
    View topDoneButton;

    @SuppressWarnings("ALL")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speakers_groups_activity);

        // Fills player, playerSpeakers and playerGroup from the PLAYER_ID extra; the pages built
        // by the pager adapter read these to preselect rows and set the volume.
        loadPlayer();
        volumeAttribute = Utils.data().getDeviceAttribute("core.multimedia.volume");
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        speakersButton = findViewById(R.id.speakers_button);
        groupsButton = findViewById(R.id.groups_button);


        // Both top buttons sit in the topBar layout, which has its own btnCancel/btnDone ids, so
        // they are looked up inside it.
        topCancelButton = findViewById(R.id.topBar).findViewById(R.id.btnCancel);
        topCancelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Volume changes have already been sent live through setStatus; Cancel only drops
                // the unsaved output selection.
                finish();
            }
        });

        topDoneButton = findViewById(R.id.topBar).findViewById(R.id.btnDone);
        topDoneButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                saveAndQuit();
            }
        });

        // Page 0 is the speakers page and is shown first, so its tab starts selected.
        speakersButton.setSelected(true);
        viewPager = findViewById(R.id.viewpager);


        speakersButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Ignored in edit-groups mode, where the user has to stay on the groups page until
                // Cancel ends the mode.
                if (!editGroupsMode)
                    viewPager.setCurrentItem(0);


            }
        });
        groupsButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                viewPager.setCurrentItem(1);

            }
        });

        // The pager adapter uses only the size of this list: two entries give the two pages,
        // speakers (0) and groups (1). The strings are never read.
        List<String> dummyList = new ArrayList<>();
        dummyList.add("");
        dummyList.add("");

        viewPager.setAdapter(new AudioGroupOutputPagerAdapter(this, dummyList));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the tab buttons in step with swipes as well as with tab taps.
                speakersButton.setSelected(i == 0);
                groupsButton.setSelected(i != 0);
                // The top Cancel/Done buttons are shown on either page unless edit-groups mode is
                // on.
                setTopCancelDoneButtonsVisible(!editGroupsMode);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();

        // Responses that arrive while paused are not seen here, but the timeout posted in
        // saveAndQuit still runs.
        Sarah.getInstance().removeListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and removed on every pause, so the activity is never
        // registered twice.
        Sarah.getInstance().addListener(this);


        // The adapters are null until the pager has built their pages. Refilling here picks up
        // data changed while away, such as groups edited in EditSpeakerGroupActivity.
        if (speakerListAdapter != null) {
            speakerListAdapter.fillList();
            speakerListAdapter.notifyDataSetChanged();
        }

        if (groupListAdapter != null) {
            groupListAdapter.fillList();
            groupListAdapter.notifyDataSetChanged();
        }

        if (viewPager != null) {
            // Redraws the pages themselves, since row state and the master volume may have
            // changed.
            viewPager.getAdapter().notifyDataSetChanged();
        }


    }

    @Override
    public void messageArrived(Message message) {

        // Response to the player add/set sent by saveAndQuit: the screen closes only when
        // showMessageIfError returns false, and either way the wait indicator goes and the pending
        // message is cleared, so the timeout check finds nothing left to do.
        if (message.isStatusResponse() && message.isCorrelated(modifyDeviceMessage)) {
            if (!showMessageIfError(message))
                finish();
            modifyDeviceMessage = null;
            hideWait();
        }

        // Response to "save as group": on success the groups page is shown and the new group
        // becomes the selection.
        if (message.isCorrelated(saveAsDeviceCollectionMessage)) {
            if (!showMessageIfError(message) && message.isStatusResponse()) {
                viewPager.setCurrentItem(1);

                // select the newly created group, i.e. the first one not known before saving
                if (groupsBefore != null) {
                    for (DeviceCollection deviceCollection : Utils.data().getDeviceCollections()) {
                        if (!groupsBefore.contains(deviceCollection.getId())) {
                            playerGroup = deviceCollection.getId();
                            break;
                        }
                    }
                }

                // Refill so the list shows the new group, preselected through playerGroup.
                if (groupListAdapter != null) {
                    groupListAdapter.fillList();
                    groupListAdapter.notifyDataSetChanged();
                }
            }
        }


        // Each update response triggers the next queued volume send, which is how the queue in
        // devicesToSetStatus drains one device at a time; with the queue empty, setStatus resets
        // isSending.
        if (message.isUpdateResponse()) {
            SarahLog.d(TAG, "Refreshing layout in " + this.getClass().getSimpleName());
            setStatus();
            // The player is not reloaded from backend data while a slider is being dragged or a
            // status is in flight. Otherwise the local volume would be overwritten by values that
            // are about to change. The unsaved local selection is kept.
            if (!isTrackingTouch && !isSending) {
                // Only the player object is refreshed; playerSpeakers and playerGroup are not
                // rebuilt, so the local selection that has not been saved survives.
                int playerId = getIntent().getIntExtra(PLAYER_ID, 0);
                if (playerId != 0) {
                    player = Utils.data().getDevice(playerId);
                }
                if (viewPager != null) {
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }
        }


    }


    /**
     * Resets the selection, then loads it from the player given by PLAYER_ID: its child devices
     * become playerSpeakers and its collection becomes playerGroup. With no id or an unknown
     * player, no speakers are selected and the group stays null.
     */
    private void loadPlayer() {
        playerSpeakers.clear();
        playerGroup = null;
        player = null;

        int playerId = getIntent().getIntExtra(PLAYER_ID, 0);
        if (playerId != 0) {
            player = Utils.data().getDevice(playerId);
        }
        if (player != null) {
            if (player.getChildDevices() != null) {
                for (int speakerId : player.getChildDevices()) {
                    playerSpeakers.add(speakerId);
                }
            }
            playerGroup = player.getDeviceCollection();
        }
    }


    /**
     * Builds the two pages on demand. Each call to instantiateItem creates a new list adapter and
     * stores it in the activity field, so the fields always point to the most recently built page.
     */
    private class AudioGroupOutputPagerAdapter extends PagerAdapter {

        private static final int TAB_SPEAKERS = 0;
        private static final int TAB_GROUPS = 1;

        private List<String> data;

        public AudioGroupOutputPagerAdapter(Context ctx, List<String> data) {
            super();
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = null;

            if (position == TAB_SPEAKERS) {
                itemView = inflater.inflate(R.layout.audio_speakers_layout, container, false);

                ListView lv = itemView.findViewById(R.id.listView);
                final List<SpeakerItem> items = new ArrayList<>();
                speakerListAdapter = new SpeakerListAdapter(items);
                speakerListAdapter.fillList();
                lv.setAdapter(speakerListAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // items is the same list the adapter holds, so the position indexes it
                        // directly.
                        SpeakerItem item = items.get(position);
                        // A tap only selects; the save-as-group row has no speaker and is skipped,
                        // and deselection goes through the row's onSelected callback.
                        if (item.speaker != null && !item.selected) {
                            item.selected = true;

                            if (!playerSpeakers.contains(item.speaker.getId()))
                                playerSpeakers.add(item.speaker.getId());

                            // Choosing speakers one by one drops any group choice and clears the
                            // marks on all group rows, since the output is now a plain speaker
                            // set.
                            playerGroup = null;
                            if (groupListAdapter != null) {
                                groupListAdapter.clear();
                                groupListAdapter.notifyDataSetChanged();
                            }

                            // Adds the "save as group" row once at least two speakers are
                            // selected.
                            fillSaveAsGroupButton(items);
                            AudioGroupOutputPagerAdapter.this.notifyDataSetChanged();
                            speakerListAdapter.notifyDataSetChanged();
                        }
                    }
                });

                masterVolumeSeekBar = itemView.findViewById(R.id.seekBar);
                final DeviceAttribute volumeAttribute = Utils.data().getDeviceAttribute("core.multimedia.volume");
                if (player != null && volumeAttribute != null) {
                    // For an existing player the slider starts at its current volume; for a new
                    // player masterVolume keeps its last value, which is 0 on first open.
                    masterVolume = player.getIntValue(volumeAttribute.getId());
                }
                masterVolumeSeekBar.setProgress(masterVolume);
                masterVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        masterVolume = progress;
                        if (player != null && volumeAttribute != null) {
                            // The master volume is queued under the player's id, and the newest
                            // progress value replaces any queued one.
                            HashMap<String, String> statusesToSet = devicesToSetStatus.get(player.getId());
                            if (statusesToSet == null) {
                                statusesToSet = new HashMap<>();
                                devicesToSetStatus.put(player.getId(), statusesToSet);
                            }
                            statusesToSet.put(volumeAttribute.getKey(), String.valueOf(progress));

                            // If a send is already in flight, the value waits in the queue and
                            // goes out on the next update response.
                            if (!isSending) {
                                setStatus();
                            }
                        }
                        else if (groupListAdapter != null) {
                            groupListAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isTrackingTouch = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        isTrackingTouch = false;

                    }
                });
            } else {
                // Groups page: the same list serves normal selection mode and edit-groups mode,
                // and the bottom Cancel/Add buttons only appear in edit mode.
                itemView = inflater.inflate(R.layout.audio_groups_layout, container, false);

                final List<GroupItem> items = new ArrayList<>();


                ListView lv = itemView.findViewById(R.id.listView);
                groupListAdapter = new GroupListAdapter(items);
                groupListAdapter.fillList();
                lv.setAdapter(groupListAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressWarnings("ALL")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        GroupItem item = items.get(position);
                        if (item.group != null) {
                            // In edit mode a tap opens the editor for that group; the lists are
                            // rebuilt in onResume when this activity comes back.
                            if (editGroupsMode) {
                                Intent intent = new Intent(SpeakersGroupsActivity.this, EditSpeakerGroupActivity.class);
                                intent.putExtra("group_id", item.group.getId());
                                startActivityForResult(intent, EditSpeakerGroupActivity.REQUEST_CODE);
                                overridePendingTransition(0, 0);
                            } else {
                                // Single choice: selecting one group unselects every other row.
                                if (!item.selected) {
                                    item.selected = true;
                                    for (GroupItem other : items) {
                                        if (!other.equals(item))
                                            other.selected = false;
                                    }

                                    // Choosing a group replaces the speaker selection with the
                                    // group's members and rebuilds the speaker page to match.
                                    SpeakersGroupsActivity.this.playerGroup = item.group.getId();
                                    selectSpeakersFromGroup(item.group);

                                    AudioGroupOutputPagerAdapter.this.notifyDataSetChanged();
                                    groupListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });

                // Kept in a field because enableEditGroupsMode changes its visibility; the current
                // mode is applied here so a rebuilt page starts in the right state.
                bottomButtons = itemView.findViewById(R.id.bottomButtons);
                bottomButtons.setVisibility(editGroupsMode ? View.VISIBLE : View.GONE);

                itemView.findViewById(R.id.btnCancel).setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        // Leaves edit mode and puts back the "edit groups" row that was removed
                        // when the mode started.
                        enableEditGroupsMode(false);
                        items.add(editGroupsButton);

                        AudioGroupOutputPagerAdapter.this.notifyDataSetChanged();
                        groupListAdapter.notifyDataSetChanged();
                    }
                });
                itemView.findViewById(R.id.btnAdd).setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        // No group_id extra is passed, so the editor starts with no group given.
                        Intent intent = new Intent(SpeakersGroupsActivity.this, EditSpeakerGroupActivity.class);
                        startActivityForResult(intent, EditSpeakerGroupActivity.REQUEST_CODE);
                        overridePendingTransition(0, 0);
                    }
                });

            }


            // A PagerAdapter has to add its page view to the container itself before returning it.
            container.addView(itemView);
            return itemView;
        }

        @SuppressWarnings("ALL")
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The returned object is the page view itself (see isViewFromObject), so it can be
            // removed directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * No pager state is saved or restored; the pages are rebuilt from the activity's fields.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }


    }


    /**
     * Turns edit-groups mode on or off. It dereferences bottomButtons, so it must only be called
     * once the groups page has been built, as happens with its callers on that page.
     */
    private void enableEditGroupsMode(boolean enable) {
        editGroupsMode = enable;
        viewPager.setSwipeLocked(enable);

        speakersButton.setEnabled(!enable);
        setTopCancelDoneButtonsVisible(!enable);
        bottomButtons.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Both top buttons always share one visibility.
     */
    private void setTopCancelDoneButtonsVisible(boolean visible) {
        topCancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        topDoneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }






    // sends the queued statuses of one device; the next one follows on the update response
    private void setStatus() {
        // Takes the first key of the HashMap, so the order in which devices are sent is not
        // defined.
        Integer deviceId = null;
        for (int id : devicesToSetStatus.keySet()) {
            deviceId = id;
            break;
        }
        if (deviceId != null) {
            HashMap<String, String> statusesToSet = devicesToSetStatus.get(deviceId);
            // The entry leaves the queue before sending, so changes made during the send start a
            // new entry and go out with a later call.
            devicesToSetStatus.remove(deviceId);
            if (statusesToSet.size() > 0) {
                List<SetStatus> statuses = new ArrayList<>();
                for (String key : statusesToSet.keySet()) {
                    statuses.add(new SetStatus(key, statusesToSet.get(key)));
                }
                // Set before the request so that callbacks fired meanwhile only queue their
                // values.
                isSending = true;
                statusesToSet.clear();
                Sarah.getInstance().setStatus(deviceId, statuses);
            } else
                isSending = false;
        } else
            isSending = false;
    }


    /**
     * Rows for each speaker the multiroom service reports, plus an optional trailing "save as
     * group" row.
     */
    class SpeakerListAdapter extends BaseAdapter {
        List<SpeakerItem> items;

        public SpeakerListAdapter(List<SpeakerItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final SpeakerItem item = (SpeakerItem) getItem(i);
            // The button row reuses any recycled view that is not a volume row and only builds the
            // button when it inflates the layout, because the button's state does not depend on
            // the item.
            if (item.saveAsGroupButton) {
                if (view == null || view instanceof SarahPlayerControlGroupVolume) {
                    view = inflater.inflate(R.layout.audio_edit_group_item, viewGroup, false);

                    SarahTextView btnSaveAsGroup = view.findViewById(R.id.btnEditGroup);
                    btnSaveAsGroup.setBackgroundResource(R.drawable.rounded_blue);
                    btnSaveAsGroup.setText(getString(R.string.AUDIO_OUTPUT_SAVE_AS_GROUP));
                    btnSaveAsGroup.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            InputDialogFragment dialog = InputDialogFragment.newInstance(SpeakersGroupsActivity.this, R.string.AUDIO_OUTPUT_GROUP_ALERT_TITLE, R.string.AUDIO_OUTPUT_GROUP_ALERT_MESSAGE, R.string.GENERAL_BTN_CANCEL, R.string.GENERAL_BTN_SAVE, R.string.AUDIO_OUTPUT_GROUP_NEW_NAME);
                            dialog.setListener(new InputDialogFragment.Listener() {
                                @Override
                                public void textEntered(String text) {
                                    // The new group is bound to the multiroom_audio service when
                                    // that service exists, and its members are the speakers
                                    // selected now.
                                    DeviceCollection deviceCollection = new DeviceCollection();
                                    deviceCollection.setTitle(text);
                                    Service service = Utils.data().getService("multiroom_audio");
                                    if (service != null) {
                                        List<Integer> services = new ArrayList<Integer>();
                                        services.add(service.getId());
                                        deviceCollection.setServices(services);
                                    }

                                    List<DeviceItem> items = new ArrayList<>();
                                    for (int speakerId : playerSpeakers) {
                                        DeviceItem item = new DeviceItem();
                                        item.setDevice(speakerId);
                                        items.add(item);
                                    }
                                    deviceCollection.setItems(items);
                                    // Snapshot taken before sending so that messageArrived can
                                    // spot the new group by its id.
                                    groupsBefore = new ArrayList<>();
                                    for (DeviceCollection dc : Utils.data().getDeviceCollections()) {
                                        groupsBefore.add(dc.getId());
                                    }
                                    saveAsDeviceCollectionMessage = Sarah.getInstance().addDeviceCollection(deviceCollection);
                                }
                            });
                            dialog.show(getSupportFragmentManager(), InputDialogFragment.class.getSimpleName());

                        }
                    });
                }
            } else {



                // A recycled button row cannot hold a speaker, so a new volume view is made unless
                // the recycled one is already a volume view.
                if (view == null || !(view instanceof SarahPlayerControlGroupVolume)) {
                    view = new SarahPlayerControlGroupVolume(viewGroup.getContext());
                }

                SarahPlayerControlGroupVolume s = (SarahPlayerControlGroupVolume) view;
                // The listener is removed first and set last, so a recycled row's callbacks always
                // act on the item bound here.
                s.setListener(null);
                String text = "";
                if (item.speaker != null)
                    text = item.speaker.getTitle();
                s.setLabel(text);
                s.setVolume(item.volume);
                // Only selected speakers can have their volume changed.
                s.setVolumeControlEnabled(item.selected);
                s.setVolumeTakeoverEnabled(false);
                s.setListener(new SarahPlayerControlGroupVolume.Listener() {
                    @Override
                    public void onVolumeTakeover(boolean takeover, int volumePercent) {
                        SarahLog.d(TAG, "onVolumeTakeover " + takeover + "  "+ volumePercent);
                    }

                    @Override
                    public void onVolumeChanged(int volumePercent) {
                        SarahLog.d(TAG, "onVolumeChanged " + volumePercent);
                        item.volume = volumePercent;

                        // A speaker's volume is queued under the speaker's own id, while the
                        // master and group volumes go to the player.
                        if (item.speaker != null && volumeAttribute != null) {
                            HashMap<String, String> statusesToSet = devicesToSetStatus.get(item.speaker.getId());
                            if (statusesToSet == null) {
                                statusesToSet = new HashMap<String, String>();
                                devicesToSetStatus.put(item.speaker.getId(), statusesToSet);
                            }
                            statusesToSet.put(volumeAttribute.getKey(), String.valueOf(volumePercent));

                            if (!isSending) {
                                setStatus();
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingVolumeTouch(int volumePercent) {

                    }

                    @Override
                    public void onStopTrackingVolumeTouch(int volumePercent) {

                    }

                    @Override
                    public void onSelected(boolean selected) {
                        // Selecting adds the speaker once; deselecting removes it by value, which
                        // is why the id is cast to Integer and not treated as a list index.
                        item.selected = selected;
                        if (item.speaker != null) {
                            if (item.selected) {
                                if (!playerSpeakers.contains(item.speaker.getId()))
                                    playerSpeakers.add(item.speaker.getId());
                            }
                            else
                                playerSpeakers.remove((Integer)item.speaker.getId());
                        }

                        // Any change to the speaker set drops the group choice, just as a tap on a
                        // speaker row does.
                        playerGroup = null;
                        if (groupListAdapter != null) {
                            groupListAdapter.clear();
                            groupListAdapter.notifyDataSetChanged();
                        }

                        // Adds or removes the "save as group" row to match the new number of
                        // selected speakers.
                        fillSaveAsGroupButton(items);
                        SpeakerListAdapter.this.notifyDataSetChanged();
                    }
                });

            }
            return view;
        }


        /**
         * Rebuilds the speaker rows from the service, then adds the button row if two or more are
         * selected.
         */
        public void fillList() {
            fillSpeakers(items);
            fillSaveAsGroupButton(items);
        }


    }

    /**
     * Rows for each speaker group of the multiroom service, plus a trailing "edit groups" row
     * outside edit mode.
     */
    class GroupListAdapter extends BaseAdapter {
        List<GroupItem> items;

        public GroupListAdapter(List<GroupItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final GroupItem item = (GroupItem) getItem(i);
            if (item.editGroupsButton) {
                view = getReusableView(view, R.layout.audio_edit_group_item, viewGroup);

                SarahTextView btnEditGroups = view.findViewById(R.id.btnEditGroup);
                btnEditGroups.setBackgroundResource(R.drawable.audio_group_rounded_unselected);
                btnEditGroups.setText(getString(R.string.AUDIO_OUTPUT_EDIT_GROUPS));
                btnEditGroups.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Entering edit mode removes the "edit groups" row from the list; the
                        // bottom Cancel puts it back.
                        enableEditGroupsMode(true);
                        items.remove(editGroupsButton);
                        notifyDataSetChanged();
                    }
                });

            } else if (editGroupsMode) {
                // In edit mode a group shows only as a label; a tap on it opens the editor through
                // the list's click listener.
                view = getReusableView(view, R.layout.control_groups_group_item, viewGroup);

                SarahTextView label = view.findViewById(R.id.label);
                String title = "";
                if (item.group != null) {
                    title = item.group.getTitle();
                }
                label.setText(title);
            } else {
                if (view == null || !(view instanceof SarahPlayerControlGroupVolume)) {
                    view = new SarahPlayerControlGroupVolume(viewGroup.getContext());
                }
                String title = "";
                if (item.group != null) title = item.group.getTitle();

                // Every group row shows the same value: the player's current volume, or
                // masterVolume when there is no player.
                if (player != null && volumeAttribute != null) {
                    item.volume = player.getIntValue(volumeAttribute.getId());
                }
                else {
                    item.volume = masterVolume;
                }

                SarahPlayerControlGroupVolume s = (SarahPlayerControlGroupVolume) view;
                s.setListener(null);
                s.setLabel(title);
                s.setVolume(item.volume);
                s.setVolumeControlEnabled(item.selected);
                s.setVolumeTakeoverEnabled(false);
                s.setIcon(R.drawable.icn_two_speakers);
                s.setListener(new SarahPlayerControlGroupVolume.Listener() {
                    @Override
                    public void onVolumeTakeover(boolean takeover, int volumePercent) {
                        SarahLog.d(TAG, "onVolumeTakeover " + takeover + "  "+ volumePercent);
                    }

                    @Override
                    public void onVolumeChanged(int volumePercent) {
                        SarahLog.d(TAG, "onVolumeChanged " + volumePercent);
                        item.volume = volumePercent;
                        // A group row sets the player's master volume, so the value is queued
                        // under the player's id.
                        masterVolume = volumePercent;

                        if (player != null && volumeAttribute != null) {
                            HashMap<String, String> statusesToSet = devicesToSetStatus.get(player.getId());
                            if (statusesToSet == null) {
                                statusesToSet = new HashMap<String, String>();
                                devicesToSetStatus.put(player.getId(), statusesToSet);
                            }
                            statusesToSet.put(volumeAttribute.getKey(), String.valueOf(volumePercent));

                            if (!isSending) {
                                setStatus();
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingVolumeTouch(int volumePercent) {
                        isTrackingTouch = true;

                    }

                    @Override
                    public void onStopTrackingVolumeTouch(int volumePercent) {
                        isTrackingTouch = false;
                        // With no player, the master seek bar is set to the value chosen on the
                        // group row once the drag ends.
                        if (player == null && masterVolumeSeekBar != null) {
                            masterVolumeSeekBar.setProgress(masterVolume);
                        }
                    }

                    @Override
                    public void onSelected(boolean selected) {
                        // Single choice again; deselecting clears playerGroup but leaves
                        // playerSpeakers as they are.
                        item.selected = selected;
                        for (GroupItem other : items) {
                            if (!other.equals(item))
                                other.selected = false;
                        }

                        if (item.selected && item.group != null) {
                            playerGroup = item.group.getId();
                            selectSpeakersFromGroup(item.group);
                        }
                        else {
                            playerGroup = null;
                        }

                        // Only the group list is redrawn here; selectSpeakersFromGroup has already
                        // redrawn the speaker page.
                        GroupListAdapter.this.notifyDataSetChanged();

                    }
                });
            }
            return view;
        }


        /**
         * Unmarks every row but keeps the rows, so the list still shows all groups.
         */
        public void clear() {
            if (items != null) {
                Iterator<GroupItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    GroupItem item = iterator.next();
                    item.selected = false;
                }
            }
        }

        public void fillList() {
            // The list is cleared even when the service or its status is missing, leaving just the
            // "edit groups" row.
            items.clear();

            Service service = Utils.data().getService("multiroom_audio");
            if (service != null) {
                ServiceStatus status = service.getStatus();
                if (status != null) {
                    List<Integer> speakerGroups = status.getSpeakerGroups();
                    if (speakerGroups != null && speakerGroups.size() > 0) {
                        List<DeviceCollection> groups = new ArrayList<>();
                        for (int groupId : speakerGroups) {
                            // getDeviceCollection may return null for an unknown id. Such ids
                            // are skipped, since the comparator and the selection check below
                            // dereference each entry.
                            DeviceCollection group = Utils.data().getDeviceCollection(groupId);
                            if (group != null)
                                groups.add(group);
                        }
                        // String.compareTo is case-sensitive, so "Zone" sorts before "attic".
                        Collections.sort(groups, new Comparator<DeviceCollection>() {
                            @Override
                            public int compare(DeviceCollection lhs, DeviceCollection rhs) {
                                return lhs.getTitle().compareTo(rhs.getTitle());
                            }
                        });

                        for (DeviceCollection group : groups) {
                            boolean selected = false;
                            // A row is marked when its id equals playerGroup, which is null when
                            // the current choice is single speakers.
                            if (SpeakersGroupsActivity.this.playerGroup != null) {
                                if (SpeakersGroupsActivity.this.playerGroup.equals(group.getId()))
                                    selected = true;
                            }



                            items.add(new GroupItem(group, selected));
                        }
                    }
                }
            }
            // A new button item on each fill; it is added last, and only outside edit mode.
            editGroupsButton = new GroupItem(true);
            if (!editGroupsMode)
                items.add(editGroupsButton);
        }
    }



    /**
     * Either a group row (group set) or the "edit groups" row (editGroupsButton true, group null).
     */
    class GroupItem {
        DeviceCollection group;
        boolean selected;
        boolean editGroupsButton;
        int volume;

        public GroupItem(DeviceCollection group, boolean selected) {
            this.group = group;
            this.selected = selected;
        }

        public GroupItem(boolean editGroupsButton) {
            this.editGroupsButton = editGroupsButton;
        }
    }

    /**
     * Rebuilds the speaker rows in the order the service lists them, skipping ids with no known
     * device. Each row's volume is the speaker's own volume attribute, or 0 when that attribute is
     * unknown.
     */
    public void fillSpeakers(List<SpeakerItem> items) {
        items.clear();
        Service service = Utils.data().getService("multiroom_audio");
        if (service != null) {
            ServiceStatus status = service.getStatus();
            if (status != null) {
                List<Integer> speakers = status.getSpeakers();
                if (speakers != null && speakers.size() > 0) {
                    for (int speakerId : speakers) {
                        Device speaker = Utils.data().getDevice(speakerId);
                        if (speaker != null) {
                            int volume = 0;
                            if (volumeAttribute != null) {
                                volume = speaker.getIntValue(volumeAttribute.getId());
                            }
                            boolean volumeEnabled = false;
                            // Speakers in the current selection are preselected. For a new
                            // player, the selection starts empty.
                            if (playerSpeakers.contains(speakerId))
                                volumeEnabled = true;
                            items.add(new SpeakerItem(volumeEnabled, speaker, volume));
                        }
                    }
                }
            }
        }
    }

    // shows the "save as group" entry at the end of the list while more than one speaker is selected
    private void fillSaveAsGroupButton(List<SpeakerItem> items) {
        // With three speaker rows of which two are selected, enabledCount is 2 and the button is
        // added; deselecting one gives 1 and the button is removed.
        int enabledCount = 0;
        for (SpeakerItem item : items) {
            if (item.selected)
                enabledCount++;
        }
        SpeakerItem buttonItem = null;

        // Only the last item is checked, so repeated calls never add a second button row.
        if (items.size() > 0)
            buttonItem = items.get(items.size()-1);
        if (buttonItem != null && !buttonItem.saveAsGroupButton)
            buttonItem = null;


        if (enabledCount > 1) {
            if (buttonItem == null) {
                items.add(new SpeakerItem(true));
            }
        } else {
            if (buttonItem != null)
                items.remove(buttonItem);
        }
    }

    /**
     * Sets playerSpeakers to the group's members (empty for a null group or no items) and rebuilds
     * the speaker page, which preselects rows from that list.
     */
    private void selectSpeakersFromGroup(DeviceCollection group) {
        playerSpeakers.clear();
        if (group != null && group.getItems() != null) {
            List<DeviceItem> deviceItems = group.getItems();
            for (DeviceItem item : deviceItems) {
                playerSpeakers.add(item.getDevice());
            }
        }

        if (speakerListAdapter != null) {
            speakerListAdapter.fillList();
            speakerListAdapter.notifyDataSetChanged();
        }

        if (viewPager != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }


    /**
     * Either a speaker row (speaker set) or the "save as group" row (saveAsGroupButton true,
     * speaker null).
     */
    class SpeakerItem {
        boolean selected;
        Device speaker;
        boolean saveAsGroupButton;
        int volume;

        public SpeakerItem(boolean selected, Device speaker, int volume) {
            this.volume = volume;
            this.speaker = speaker;
            this.selected = selected;
        }

        public SpeakerItem(boolean saveAsGroupButton) {
            this.saveAsGroupButton = saveAsGroupButton;
        }
    }





    /**
     * Builds a Device holding only the fields to send: type, services and source for a new player;
     * title, outputs and volume for new and existing players alike.
     */
    private void saveAndQuit() {

        Device p = new Device();
        // An existing player keeps its type and services; only a new one gets them.
        if (player == null) {
            p.setType("service_audio_player");

            Service service = Utils.data().getService("multiroom_audio");
            if (service != null) {
                List<Integer> services = new ArrayList<>();
                services.add(service.getId());
                p.setServices(services);
            }
        }

        String title = "";
        int resourceId = getIntent().getIntExtra(AUDIO_RESOURCE_ID, 0);
        Resource resource = null;
        if (resourceId != 0) {
            resource = Utils.data().getResource(resourceId);
            if (resource != null) {
                title = resource.getTitle();
            }
        }

        // The title is set for a new player or when it differs from the existing one. With no
        // resource id the title is "", so a new player gets an empty title.
        if (player == null || !title.equals(player.getTitle())) {
            p.setTitle(title);
        }

        // A group id of null or 0 means the output is the speaker set; otherwise only the group is
        // sent.
        if (playerGroup == null || playerGroup == 0) {
            p.setChildDevices(playerSpeakers);
        }
        else {
            p.setDeviceCollection(playerGroup);
        }

        List<Status> statuses = new ArrayList<>();
        // The master volume is always part of the save, so the last slider value holds even if a
        // live update was still queued.
        if (volumeAttribute != null) {
            statuses.add(new Status(volumeAttribute.getId(), String.valueOf(masterVolume)));
        }

        // Only a new player gets its source set to the audio resource.
        if (player == null) {
            DeviceAttribute sourceAttribute = Utils.data().getDeviceAttribute("core.multimedia.source");
            if (sourceAttribute != null && resource != null) {
                statuses.add(new Status(sourceAttribute.getId(), String.valueOf(resource.getId())));
            }
        }

        p.setStatus(statuses);


            showWait();

            if (player == null) {
                // The returned message is kept so that messageArrived and the timeout below can
                // match the response to it.
                modifyDeviceMessage = Sarah.getInstance().addDevice(p);
            } else {
                modifyDeviceMessage = Sarah.getInstance().setDevice(player.getId(), p);
            }
            // Captured so that the timeout only acts if this same request is still pending and not
            // a later one.
            final String correlationId = modifyDeviceMessage.getCorrelationId();

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Still pending after SET_DEVICE_TIMEOUT: the wait is hidden, the request is
                    // dropped and a timeout error is shown, so a late response no longer closes
                    // the screen.
                    if (modifyDeviceMessage != null && modifyDeviceMessage.getCorrelationId().equals(correlationId)) {
                        hideWait();
                        modifyDeviceMessage = null;
                        showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                    }
                }
            }, Constants.SET_DEVICE_TIMEOUT);

    }

}
