/*
 * Lists the speaker groups of the multiroom_audio service in a floating panel. createView loads
 * and sorts them once into the groups field, which GroupsAdapter and the click handler both index
 * by position. After layout, a posted runnable converts the icon's screen y into the root view's
 * coordinates and clamps it so the panel stays inside. Only then is the panel made visible. A row
 * tap dismisses the dialog and passes the group, or null for the extra last row, to the listener.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.DeviceCollection;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Small list of the multiroom audio speaker groups, placed at the height of the tapped icon. A
 * tap on a group hands it to the listener; the last row hands null, which lets the caller open
 * the full speaker selection instead.
 */
public class SpeakerGroupsDialogFragment extends SarahDialogFragment {

    private static final String ARGUMENT_Y = "y";

    /**
     * Not kept in the arguments, so a recreated dialog has no listener until one is set again;
     * taps then only dismiss.
     */
    private SpeakerGroupSelectedListener listener;
    /**
     * Set in createView before the adapter is attached; the adapter always counts one row more
     * than this list.
     */
    private List<DeviceCollection> groups;

    /**
     * @param y on-screen y of the tapped icon; the list's top edge is put there, moved up if the
     *          list would not fit below it.
     */
    public static SpeakerGroupsDialogFragment newInstance(int y) {
        SpeakerGroupsDialogFragment dialog = new SpeakerGroupsDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_Y, y);
        dialog.setArguments(args);
        return dialog;
    }

    public SpeakerGroupsDialogFragment() {
    }

    /**
     * A popup beside the list; the screen behind stays readable.
     */
    @Override
    protected boolean isBlurred() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.speaker_groups_dialog_fragment, container, false);

        groups = loadGroups();

        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(new GroupsAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions past the groups are the "edit groups" row, which hands null.
                DeviceCollection group = position < groups.size() ? groups.get(position) : null;
                // Dismissed first, then the listener runs; with no listener set the tap just
                // closes the list.
                dismiss();
                if (listener != null) {
                    listener.speakerGroupSelected(group);
                }
            }
        });

        // The panel is moved once the window has its size, so it can be kept on screen.
        final View panel = view.findViewById(R.id.groupsPanel);
        final int y = getArguments().getInt(ARGUMENT_Y);
        view.post(new Runnable() {
            @Override
            public void run() {
                int[] rootLocation = new int[2];
                view.getLocationOnScreen(rootLocation);
                // Screen y minus the root's screen y gives a position inside the root, e.g. an
                // icon at 900 with the root starting at 50 gives 850.
                int top = y - rootLocation[1];
                // Lowest top that keeps the whole panel inside the root: a root 1000 high and a
                // panel 400 high give 600, so 850 is pulled up to 600.
                int maxTop = view.getHeight() - panel.getHeight();
                if (top > maxTop) {
                    top = maxTop;
                }
                // Applied after the bottom clamp, so a panel taller than the root (negative
                // maxTop) is pinned to the top edge.
                if (top < 0) {
                    top = 0;
                }
                panel.setY(top);
                panel.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    /**
     * The groups the multiroom audio service lists, by title as in the speaker groups screen;
     * ids that no longer resolve are left out.
     */
    private List<DeviceCollection> loadGroups() {
        List<DeviceCollection> result = new ArrayList<>();
        // A missing service, status or group list yields an empty result, and the adapter then
        // shows just the edit row.
        Service service = Utils.data().getService("multiroom_audio");
        if (service != null) {
            ServiceStatus status = service.getStatus();
            if (status != null && status.getSpeakerGroups() != null) {
                for (int groupId : status.getSpeakerGroups()) {
                    DeviceCollection group = Utils.data().getDeviceCollection(groupId);
                    if (group != null) {
                        result.add(group);
                    }
                }
            }
        }
        // String.compareTo orders by char value, so upper case sorts before lower case: "Zone"
        // comes before "attic"; a null title sorts as an empty string, first.
        Collections.sort(result, new Comparator<DeviceCollection>() {
            @Override
            public int compare(DeviceCollection lhs, DeviceCollection rhs) {
                String l = lhs.getTitle() != null ? lhs.getTitle() : "";
                String r = rhs.getTitle() != null ? rhs.getTitle() : "";
                return l.compareTo(r);
            }
        });
        return result;
    }

    public void setSpeakerGroupSelectedListener(SpeakerGroupSelectedListener listener) {
        this.listener = listener;
    }

    public interface SpeakerGroupSelectedListener {
        void speakerGroupSelected(DeviceCollection deviceCollection);
    }

    /**
     * One row per group and a last row that leads to the speaker selection.
     */
    private class GroupsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The extra count is the edit groups row, which exists even when there are no groups.
            return groups.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position < groups.size() ? groups.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through the activity's getReusableView, so every branch sets the
            // label to replace an old text; a null title shows as empty.
            View view = ((SarahActivity) getActivity()).getReusableView(convertView, R.layout.control_groups_group_item, parent);
            SarahTextView label = view.findViewById(R.id.label);
            if (position < groups.size()) {
                String title = groups.get(position).getTitle();
                label.setText(title != null ? title : "");
            } else {
                label.setText(R.string.AUDIO_OUTPUT_EDIT_GROUPS);
            }
            return view;
        }
    }
}
