/*
 * Shows the system message tabs in a dialog. onCreateView builds a SystemMessagesManager on the
 * child fragment manager and binds its adapter to a ViewPager, whose pages the tab layout then
 * follows.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.SystemMessagesManager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTabLayout;

import java.util.Date;

/**
 * Landscape form of SystemMessagesFragment: the same SystemMessagesManager provides the filter
 * tabs and their lists, with this dialog as its host.
 */
public class SystemMessagesDialogFragment extends SarahDialogFragment {

    /**
     * Recreated with each view; only the pager's adapter is taken from it here.
     */
    private SystemMessagesManager manager;

    public SystemMessagesDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.system_messages_dialog_fragment, container, false);

        SarahButton btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        ViewPager viewPager = view.findViewById(R.id.viewpager);
        SarahTabLayout tabLayout = view.findViewById(R.id.tabs);

        // The list fragments live in this dialog's child fragment manager.
        manager = new SystemMessagesManager(getChildFragmentManager(), (SarahActivity) getActivity(), null, this);

        viewPager.setAdapter(manager.getAdapter());
        // Called after setAdapter, since the tabs are built from the pager's adapter at this
        // point.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    /**
     * As in the portrait screen, messages count as seen from the moment the list is shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the dialog becomes visible again, for example on return from
        // another app, so the mark moves forward each time.
        Settings.getInstance().setEventSince(new Date());
    }
}
