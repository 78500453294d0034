/*
 * Builds a speaker group from the speakers of the multiroom_audio service, optionally with a
 * per-speaker preset volume, and sends it to the backend as a new or replaced device collection,
 * or deletes the existing one. onCreate loads the group when GROUP_ID is non-zero, and
 * fillSpeakers turns the service's speaker ids into SpeakerItem rows marked from that group.
 * SpeakerListAdapter shows each row as a volume control whose listener writes back into the same
 * SpeakerItem, which Save then reads. Save and delete both store their request in
 * modifyDeviceCollectionMessage, and the listener registered between onResume and onPause finishes
 * the activity when a correlated status reply without error arrives.
 */
package com.zalvinia.sarah.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.AttributeValue;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.DeviceCollection;
import com.zalvinia.sarah.data.DeviceItem;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahEditText;
import com.zalvinia.sarah.views.SarahPlayerControlGroupVolume;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * This interface is used by both "add speaker group" and "edit speaker group".
 */
public class EditSpeakerGroupActivity extends SarahActivity implements Sarah.SarahListener {
    private static final String TAG = "EditSpeakerGroup";
    public static final int REQUEST_CODE = 3423;
    /**
     * A missing or zero id opens the screen for adding a new group.
     */
    public static final String GROUP_ID = "group_id";

    /**
     * Row model shared by the adapter and the save handler: volume is the speaker's current value,
     * presetVolume the value pinned in the group, and a row built as a delete button has no
     * speaker.
     */
    class SpeakerItem {
        Device speaker;
        boolean selected;
        boolean volumeTakeover;
        int volume;
        int presetVolume;
        boolean deleteButton;

        public SpeakerItem(boolean selected, boolean volumeTakeover, Device speaker, int volume, int presetVolume) {
            this.volume = volume;
            this.speaker = speaker;
            this.selected = selected;
            this.volumeTakeover = volumeTakeover;
            this.presetVolume = presetVolume;
        }

        /**
         * Used only for the trailing delete row; speaker stays null and the other fields keep
         * their defaults.
         */
        public SpeakerItem(boolean delete) {
            deleteButton = delete;
        }
    }
    /**
     * Null while adding; it decides between add and set on save and whether the delete row
     * appears.
     */
    private DeviceCollection group;
    /**
     * Last request sent by save or delete; messageArrived reacts only to replies correlated with
     * it, so a later request replaces the one awaited.
     */
    private Message modifyDeviceCollectionMessage;
    private SarahTextView title;
    private SarahEditText edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_speaker_group_activity);

        int groupId = getIntent().getIntExtra(GROUP_ID, 0);
        if (groupId != 0) {
            // If the id is unknown, group stays null and the screen behaves as when adding.
            group = Utils.data().getDeviceCollection(groupId);
        }
        final ListView lv = findViewById(R.id.listView);
        // The same list instance is read by the adapter and by the save handler, so changes made
        // through the rows are what gets saved.
        final List<SpeakerItem> items = new ArrayList<>();
        fillSpeakers(items);
        SpeakerListAdapter adapter = new SpeakerListAdapter(items);
        lv.setAdapter(adapter);

        title = findViewById(R.id.title);
        edit = findViewById(R.id.edit);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The title mirrors typing only when editing an existing group.
                if (group != null) {
                    title.setText(s.toString());
                }
            }
        });
        if (group != null) {
            title.setText(group.getTitle());
            edit.setText(group.getTitle());
        }

        findViewById(R.id.btnCancel).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                EditSpeakerGroupActivity.this.finish();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A fresh collection is built from the current rows on each click; for an edit the
                // existing group's id picks the target.
                DeviceCollection dc = new DeviceCollection();
                dc.setTitle(edit.getText().toString());
                List<DeviceItem> deviceItems = new ArrayList<>();
                // If the volume attribute is unknown, a pinned speaker is still saved but with an
                // empty preset list.
                DeviceAttribute attrVolume = Utils.data().getDeviceAttribute("core.multimedia.volume");
                for (SpeakerItem item : items) {
                    if (item.selected) {
                        DeviceItem deviceItem = new DeviceItem();
                        deviceItem.setDevice(item.speaker.getId());
                        // A selected speaker without takeover gets no preset list set; unselected
                        // speakers are left out.
                        if (item.volumeTakeover) {
                            List<AttributeValue> presets = new ArrayList<>();
                            if (attrVolume != null) {
                                presets.add(new AttributeValue(attrVolume.getId(), String.valueOf(item.presetVolume)));
                            }
                            deviceItem.setAttributePresets(presets);
                        }
                        deviceItems.add(deviceItem);
                    }
                }
                dc.setItems(deviceItems);
                if (group != null) {
                    // edit existing
                    modifyDeviceCollectionMessage = Sarah.getInstance().setDeviceCollection(group.getId(), dc);
                } else {
                    // add new
                    modifyDeviceCollectionMessage = Sarah.getInstance().addDeviceCollection(dc);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replies arriving while paused are not delivered to this screen.
        Sarah.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Sarah.getInstance().addListener(this);
    }

    @Override
    public void messageArrived(Message message) {
        if (message.isCorrelated(modifyDeviceCollectionMessage)) {
            // The activity closes only when showMessageIfError returns false and the reply is a
            // status response.
            if (!showMessageIfError(message)) {
                if (message.isStatusResponse()) {
                    finish();
                }
            }
        }
    }

    /**
     * Clears the list, then adds one row per speaker id in the multiroom_audio status that
     * resolves to a device, in that order; ids with no device are skipped, and without the
     * service, status or speakers only the delete row, if any, is added.
     */
    public void fillSpeakers(List<SpeakerItem> speakerItems) {
        speakerItems.clear();
        Service mrAudio = Utils.data().getService("multiroom_audio");
        DeviceAttribute attrVolume = Utils.data().getDeviceAttribute("core.multimedia.volume");
        if (mrAudio != null) {
            ServiceStatus status = mrAudio.getStatus();
            if (status != null) {
                List<Integer> devices = status.getSpeakers();
                if (devices != null && devices.size() > 0) {
                    for (int deviceId : devices) {
                        Device device = Utils.data().getDevice(deviceId);
                        if (device != null) {
                            boolean selected = false;
                            boolean volumeTakeover = false;
                            int volume = 0;
                            int presetVolume = 0;
                            if (attrVolume != null) {
                                volume = device.getIntValue(attrVolume.getId());
                                // presetVolume starts at the current volume, so turning takeover
                                // on for a speaker without a stored preset starts from its live
                                // level.
                                presetVolume = volume;
                            }

                            // The label sits on the if block, so break outer leaves the whole
                            // membership check and jumps to adding the row.
                            outer:
                            if (group != null) {
                                List<DeviceItem> deviceItems = group.getItems();
                                if (deviceItems != null) {
                                    for (DeviceItem deviceItem : group.getItems()) {
                                        if (deviceItem.getDevice() == deviceId) {
                                            selected = true;
                                            if (attrVolume != null) {
                                                List<AttributeValue> attributePresets = deviceItem.getAttributePresets();
                                                if (attributePresets != null && attributePresets.size() > 0) {
                                                    for (AttributeValue av : attributePresets) {
                                                        // The first preset for the volume attribute wins; a
                                                        // member without one stays selected with takeover
                                                        // off.
                                                        if (av.getAttribute() == attrVolume.getId()) {
                                                            volumeTakeover = true;
                                                            presetVolume = av.getIntValue();
                                                            break outer;
                                                        }
                                                    }
                                                }
                                            }
                                            break outer; // found the matching device, no need to continue the loop
                                        }
                                    }
                                }
                            }

                            speakerItems.add(new SpeakerItem(selected, volumeTakeover, device, volume, presetVolume));
                        }
                    }
                }
            }
        }
        if (group != null) {
            speakerItems.add(new SpeakerItem(true)); // the item displaying delete button
        }
    }

    /**
     * Keeps the list passed in, not a copy, so rows and save share state; positions double as item
     * ids.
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
            if (item.deleteButton) {
                view = getReusableView(view, R.layout.audio_delete_group_item, viewGroup);
                view.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        String title = getString(R.string.AUDIO_GROUP_DETAIL_DELETE);
                        String text = "Are you sure you want to delete this group?";
                        showQuestion(title, text,
                                R.string.GENERAL_BTN_DELETE, R.string.GENERAL_BTN_CANCEL,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button sends a delete; its reply is
                                        // awaited in messageArrived like a save.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            if (group != null) {
                                                modifyDeviceCollectionMessage = Sarah.getInstance().deleteDeviceCollection(group.getId());
                                            }
                                        }
                                    }
                                }
                        );
                    }
                });
            } else {
                SarahPlayerControlGroupVolume playerView;
                // A recycled delete row uses a different layout, so only an existing volume
                // control is reused.
                if (view == null || !(view instanceof SarahPlayerControlGroupVolume)) {
                    playerView = new SarahPlayerControlGroupVolume(viewGroup.getContext());
                } else {
                    playerView = (SarahPlayerControlGroupVolume) view;
                }
                // Cleared first so any callback the setters below trigger cannot reach the
                // listener of the item this view showed before.
                playerView.setListener(null);
                playerView.setLabel(item.speaker.getTitle());
                // A pinned speaker shows its preset, others their live volume.
                playerView.setVolume(item.volumeTakeover ? item.presetVolume : item.volume);
                playerView.setVolumeControlEnabled(item.selected);
                playerView.setVolumeTakeover(item.volumeTakeover);
                playerView.setVolumeTakeoverEnabled(true);
                // The slider is editable only while takeover is on.
                playerView.setReadonly(!item.volumeTakeover);
                playerView.setListener(new SarahPlayerControlGroupVolume.Listener() {
                    @Override
                    public void onVolumeTakeover(boolean takeover, int volume) {
                        SarahLog.d(TAG, "onVolumeTakeover " + takeover + "  " + volume);
                        // Turning takeover off keeps the old presetVolume in the item, but save
                        // ignores it because volumeTakeover is false.
                        item.volumeTakeover = takeover;
                        if (takeover) {
                            item.presetVolume = volume;
                        } else {
                            playerView.setVolume(item.volume); // reset to setting from the device
                        }
                    }

                    @Override
                    public void onVolumeChanged(int volume) {
                        SarahLog.d(TAG, "onVolumeChanged " + volume);
                        // only the preset is stored, the speaker's actual volume is left unchanged
                        if (item.volumeTakeover) {
                            item.presetVolume = volume;
                        }
                    }

                    @Override
                    public void onStartTrackingVolumeTouch(int volume) {
                    }

                    @Override
                    public void onStopTrackingVolumeTouch(int volume) {
                    }

                    @Override
                    public void onSelected(boolean selected) {
                        // Selection only updates the item; nothing is sent until Save.
                        item.selected = selected;
                    }
                });
                view = playerView;
            }

            return view;
        }
    }

}
