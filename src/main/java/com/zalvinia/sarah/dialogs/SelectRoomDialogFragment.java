/*
 * Shows a full-screen list of rooms grouped under floor headers and lets the user pick several,
 * starting with the rooms already in the host activity's current action. createView copies the
 * action's area ids and builds one RoomListItem per room of every floor, marking those ids as
 * selected. RoomsAdapter renders the shared items list, and taps flip each item's flag in place.
 * On OK the handler compares the ticked rooms with the action's original areas, gathers the
 * action's commands on devices in rooms that were unticked, asks for confirmation if any exist,
 * and only then hands both id lists to the listener.
 */
package com.zalvinia.sarah.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectRoomDialogFragment extends SarahDialogFragment {

	public SelectRoomDialogFragment() {
	}

    /**
     * Set at the start of createView; the adapter calls its getReusableView, so rows can only be
     * drawn after createView has run.
     */
    private SarahActivity activity;
    /**
     * Ordered by floor, then by each floor's children; list positions and header grouping follow
     * this order, and the OK handler reads the same objects the taps changed.
     */
    private List<RoomListItem> items;
	/**
	 * May be null, in which case OK only dismisses and the choice is lost.
	 */
	private SelectedRoomsListener listener;

    /**
     * Returning false keeps a stray touch from discarding the selection, so the dialog closes only
     * through Cancel or OK.
     */
    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState);
	}
	
	private View createView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Casts the host, so this dialog only works inside a SarahActivity.
		activity = (SarahActivity)getActivity();

        // Copy of the action's area ids, used only to preselect items; a null area list means
        // nothing starts ticked.
        final List<Integer> selectedRooms = new ArrayList<>();
        final Action action = activity.getAction();
        final List<Integer> areas = action.getAreas();
        if (areas != null) {
            for (Integer roomId:areas) {
                selectedRooms.add(roomId);
            }
        }

		// Not attached here (false), because the dialog places the returned view itself.
		final View view = inflater.inflate(R.layout.select_room_dialog_fragment, container, false);

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        // Cancel reports nothing, so any toggles in items are dropped along with the dialog.
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Built afresh from items at click time, so it holds the final ticks, not the ones
                // the dialog opened with.
                final List<Integer> deletedCommands = new ArrayList<>();
                final List<Integer> deletedRooms = new ArrayList<>();
                final List<Integer> selectedRooms = new ArrayList<>();

                for (RoomListItem item:items) {
                    if (item.selected) {
                        selectedRooms.add(item.room.getId());
                    }
                }
                // Only rooms that were in the action and are now unticked count as removed: areas
                // [3, 5] with ticks on [5, 7] give deletedRooms [3], while the newly added 7
                // removes nothing.
                if (areas != null) {
                    for (Integer roomId:areas) {
                        if (!selectedRooms.contains(roomId)) {
                            deletedRooms.add(roomId);
                        }
                    }
                }
                // find commands to delete
                for (Integer roomId:deletedRooms) {
                    // Each removed room is resolved to its devices, and every action command whose
                    // device id matches one of them is queued for deletion.
                    Area room = Utils.data().getArea(roomId);
                    List<Device> devices = Utils.data().getDevices(room);
                    for (Device device:devices) {
                        List<Command> commands = action.getCommands();
                        for (Command command:commands) {
                            if (command.getDevice() == device.getId()) {
                                deletedCommands.add(command.getId());
                            }
                        }
                    }
                }

                // Confirmation is asked only when commands would be lost; a positive answer
                // reports and dismisses, any other answer leaves the dialog open with its ticks
                // intact.
                if (deletedCommands.size() > 0) {
                    ((SarahActivity) getActivity()).showQuestion(null, getString(R.string.ACTION_REMOVE_ROOMS), R.string.GENERAL_BTN_YES, R.string.GENERAL_BTN_NO, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        if (listener != null) {
                                            listener.roomsSelected(selectedRooms, deletedCommands);
                                        }
                                        dismiss();
                                    }
                                }
                            }
                    );
                } else {
                    // No command is affected, so the result goes out at once without a question.
                    if (listener != null) {
                        listener.roomsSelected(selectedRooms, deletedCommands);
                    }
                    dismiss();
                }
            }
        });

        // Rebuilt on every createView; a null floor list gives an empty list, and floors without a
        // child list add no rows.
        items = new ArrayList<>();
        List<Area> floors = Utils.data().getFloors();
        if (floors != null) {
            for (Area floor:floors) {
                List<Area> rooms = floor.getChildren();
                if (rooms != null) {
                    for (Area room:rooms) {
                        RoomListItem item = new RoomListItem();
                        item.room = room;
                        item.floor = floor;
                        item.selected = selectedRooms.contains(room.getId());
                        items.add(item);
                    }
                }
            }
        }


        StickyListHeadersListView stickyList = view.findViewById(R.id.listView);

        final RoomsAdapter adapter = new RoomsAdapter();
        stickyList.setAdapter(adapter);
        // A tap only flips the flag and redraws the rows; nothing reaches the listener until OK.
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                RoomListItem item = (RoomListItem) adapter.getItem(position);

                // toggle selection
                item.selected = !item.selected;

                adapter.notifyDataSetChanged();
            }
        });

		return view;
	}

    /**
     * Held only in this field, so it must be set on the instance before OK is pressed.
     */
    public void setSelectedRoomsListener(SelectedRoomsListener listener) {
        this.listener = listener;
    }


    /**
     * StickyListHeaders puts consecutive positions with the same header id under one header, which
     * is why items are kept in floor order.
     */
    public class RoomsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            RoomListItem item = (RoomListItem) getItem(position);

            convertView = activity.getReusableView(convertView, R.layout.devices_list_header, parent);

            // The header shows the floor title in upper case.
            String title = item.floor.getTitle().toUpperCase();

            SarahTextView titleText = convertView.findViewById(R.id.title);
            titleText.setText(title);

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            RoomListItem list = items.get(position);
            if (list.floor != null) {
                return list.floor.getId();
            }
            return 0;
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
            // The row id is the room id, not the position.
            return items.get(position).room.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RoomListItem item = (RoomListItem) getItem(position);

            convertView = activity.getReusableView(convertView, R.layout.select_room_item, parent);

            SarahTextView label = convertView.findViewById(R.id.label);
            label.setText(item.room.getTitle());

            // Both branches set colour and icon visibility, because a recycled row may still show
            // the previous item's state.
            int textColorId;
            if (item.selected) {
                textColorId = R.color.brightBlue;
            } else {
                textColorId = R.color.greyishBrownTwo;
            }
            label.setTextColor(ContextCompat.getColor(getContext(), textColorId));

            ImageView icon = convertView.findViewById(R.id.icon);
            icon.setVisibility(item.selected ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    /**
     * Pairs a room with the floor it was listed under; selected is the only field changed after
     * the list is built.
     */
    public class RoomListItem {
        public Area room;
        public Area floor;
        public boolean selected;
    }


    /**
     * selectedRoomIds holds every ticked room; deletedCommandIds holds the commands on devices in
     * rooms removed from the action, and is empty when there are none.
     */
    public interface SelectedRoomsListener {
        void roomsSelected(List<Integer> selectedRoomIds, List<Integer> deletedCommandIds);
    }
}
