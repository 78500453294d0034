/*
 * Shows the user settings list in a dialog. onCreateView builds a SettingsDialogManager on the
 * child fragment manager, gives its adapter to a sticky-header list and passes item taps to it by
 * position. Backend messages come in through ManagerDialogFragment's registration and are
 * forwarded to that manager while the fragment is attached.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.utils.SettingsDialogManager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The user settings in landscape, where the menu screen shows services and system tiles only: a
 * SettingsDialogManager in settings-only mode fills the list, with this dialog as its host.
 */
public class SettingsDialogFragment extends ManagerDialogFragment {

    /**
     * Made anew in each onCreateView, so messages go to the manager of the current view; it is
     * null until the first view exists.
     */
    private SettingsDialogManager manager;

    public SettingsDialogFragment() {
    }

    /**
     * Rows open their own input boxes; a stray tap beside the list should not close the settings.
     */
    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_dialog_fragment, container, false);

        SarahButton btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        // Built on the child fragment manager, so any dialog the manager shows through it is
        // nested in this one.
        manager = new SettingsDialogManager(getChildFragmentManager(), (SarahActivity) getActivity(), null, this, true);

        StickyListHeadersListView stickyList = view.findViewById(R.id.list);
        stickyList.setAdapter(manager.getMenuAdapter());
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw list position is handed over; the manager maps it to its own rows and
                // headers.
                manager.handleItemClick(position);
            }
        });

        return view;
    }

    @Override
    public void messageArrived(Message message) {
        // Messages can arrive after show but before onCreateView, or after the fragment is
        // detached; both cases are dropped here.
        if (manager != null && isAdded()) {
            manager.messageArrived(message);
        }
    }
}
