/*
 * Shows a sticky-header menu list whose adapter and item handling come from a
 * SettingsDialogManager, with its layout chosen by screen orientation. In portrait, list rows pass
 * clicks to the manager and the settings button is hidden; otherwise rows take no clicks and the
 * visible button opens a settings dialog. onShow rebuilds the setup when the orientation differs
 * from the one recorded at the last setup, and onShow and refreshView call the manager only once
 * onCreateView has created it.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.dialogs.SettingsDialogFragment;
import com.zalvinia.sarah.utils.SettingsDialogManager;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MenuFragment extends SarahFragment {

    private StickyListHeadersListView stickyList;
    private SettingsDialogManager manager;
    private SarahButton btnSettings;
    /**
     * Orientation captured by the last setupView; onShow compares it with the current orientation
     * to decide whether the listeners and button must be rebuilt.
     */
    private boolean setupForPortrait;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment, container, false);
        setupDemoModeIndicator(view);
        setupView(view);
        // The manager is created inside setupView, so this call has to come after it.
        manager.getEventStatus();
        return view;
    }

    private void setupView(View view) {
        setupForPortrait = UI.isPortrait(getContext());
        stickyList = view.findViewById(R.id.list);
        // Each setupView run creates a new manager, so a rebuild from onShow replaces the one that
        // messageArrived and refreshView use.
        manager = new SettingsDialogManager(getChildFragmentManager(), getSarahActivity(), this, null, false);
        SettingsDialogManager.MenuAdapter adapter = manager.getMenuAdapter();
        stickyList.setAdapter(adapter);

        if (setupForPortrait) {
            stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    manager.handleItemClick(position);
                }
            });
        } else {
            // Clears any listener left by an earlier portrait setup, since setupView can run again
            // on the same view.
            stickyList.setOnItemClickListener(null);
        }

        btnSettings = view.findViewById(R.id.btnSettings);
        if (setupForPortrait) {
            btnSettings.setVisibility(View.GONE);
            // Removes a listener left by an earlier landscape setup of the same view.
            btnSettings.setOnClickListener(null);
        } else {
            btnSettings.setVisibility(View.VISIBLE);
            btnSettings.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    SarahDialogFragment dialog = new SettingsDialogFragment();
                    FragmentManager fragmentManager = getChildFragmentManager();
                    dialog.show(fragmentManager, SettingsDialogFragment.class.getName());
                }
            });
        }
    }

    public void onShow() {
        if (isAdded() && manager != null) {
            if (setupForPortrait != UI.isPortrait(getContext())) {
                // layout change, refresh needed
                setupView(getView());
            } else {
                SettingsDialogManager.MenuAdapter adapter = manager.getMenuAdapter();
                // Setting the adapter again makes the list reload its rows from the manager's
                // current adapter.
                stickyList.setAdapter(adapter);
            }
            manager.getEventStatus();
            manager.refresh();
        }
    }

    public void messageArrived(Message message) {
        // Messages that arrive while the fragment is not attached are dropped rather than passed
        // to the manager.
        if (isAdded()) {
            manager.messageArrived(message);
        }
    }

    public void showWait() {
        getSarahActivity().showWait();
    }

    public void hideWait() {
        getSarahActivity().hideWait();
    }

    public void refreshView() {
        if (isAdded() && manager != null) {
            manager.refresh();
        }
    }

}
