/*
 * Hosts a remote access screen whose list content and behaviour come from a RemoteAccessManager.
 * onCreateView creates the manager with this fragment and the activity, plus a listener that sets
 * the navigation bar title and turns the bar bright blue while recording. It then wires the
 * sticky-header list to the manager's adapter and click handling. Incoming messages go to the
 * manager once it exists.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.utils.RemoteAccessManager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.StickyListHeadersListView;

public class RemoteAccessFragment extends SarahFragment {

    private final static String TAG = "RemoteAccessFragment";

    private RemoteAccessManager manager;

    private StickyListHeadersListView stickyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.remote_access_fragment, container, false);

        ImageButton btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(RemoteAccessFragment.this, true);
            }
        });

        final View navBar = view.findViewById(R.id.navBar);
        final SarahTextView navBarTitle = view.findViewById(R.id.navBarTitle);

        // The manager reports title and recording-state changes back through this listener, which
        // uses the bar views captured above.
        manager = new RemoteAccessManager(getChildFragmentManager(), getSarahActivity(), this, null, new RemoteAccessManager.TitleBarChangeListener() {
            @Override
            public void titleChanged(String newTitle) {
                navBarTitle.setText(newTitle);
            }

            @Override
            public void stateChanged(boolean inRecording) {
                navBar.setBackgroundColor(ContextCompat.getColor(getContext(), inRecording ? R.color.brightBlue : R.color.navBarColor));
            }
        });

        stickyList = view.findViewById(R.id.list);
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row position is forwarded; the manager maps it to its own data.
                manager.handleItemClick(position);
            }
        });

        stickyList.setAdapter(manager.getAdapter());

        return view;
    }

    @Override
    public void messageArrived(final Message message) {
        // Messages that arrive before onCreateView has created the manager are dropped.
        if (manager != null) manager.messageArrived(message);
    }

}
