/*
 * Shows a full-screen dialog around a RemoteAccessManager, whose adapter fills a sticky-header
 * list. Item clicks and backend messages are passed on to the manager, which updates the title
 * text and header background through its title-bar callback. The dialog registers as a Sarah
 * listener in show and unregisters in onDismiss, so messages reach the manager only while it is
 * shown.
 */
package com.zalvinia.sarah.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.utils.RemoteAccessManager;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RemoteAccessDialogFragment extends SarahDialogFragment implements Sarah.SarahListener {

	private SarahButton btnDone;
	private RemoteAccessManager manager;
	private StickyListHeadersListView stickyList;

	@Override
	protected boolean isFullScreen() {
		return true;
	}

	@Override
	protected boolean shouldCancelOnTouchOutside() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return createView(inflater, container, savedInstanceState);
	}

	@Override
	public void refreshView() {
		// With a null inflater, createView reuses getView() and builds a new manager and adapter
		// on the existing views, so onCreateView must already have run.
		createView(null, null, null);
	}

	private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if (inflater != null) {
			view = inflater.inflate(R.layout.remote_access_dialog_fragment, container, false);
		} else {
			view = getView();
		}

		btnDone = view.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				dismiss();
			}
		});

		final View settingsControlHeader = view.findViewById(R.id.settingsControlHeader);
		final SarahTextView textTitle = view.findViewById(R.id.textTitle);
		// Each createView builds a fresh manager that replaces the field, and later messageArrived
		// calls go to the newest one.
		manager = new RemoteAccessManager(getChildFragmentManager(), (SarahActivity) getActivity(), null, this, new RemoteAccessManager.TitleBarChangeListener() {

			@Override
			public void titleChanged(String title) {
				textTitle.setText(title);
			}

			@Override
			public void stateChanged(boolean active) {
				// The header uses the highlighted drawable while the manager reports an active
				// state and the plain one otherwise.
				settingsControlHeader.setBackgroundResource(active ? R.drawable.settings_control_header_active : R.drawable.settings_control_header);
			}
		});

		stickyList = (com.zalvinia.sarah.views.StickyListHeadersListView) view.findViewById(R.id.listView);
		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				manager.handleItemClick(position);
			}
		});
		stickyList.setAdapter(manager.getAdapter());

		return view;
	}

	@Override
	public void messageArrived(Message message) {
		// manager is null until the first createView, and messages arriving before then are
		// dropped.
		if (manager != null)
			manager.messageArrived(message);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		// The listener is added right after the add transaction is committed, and onDismiss
		// removes it.
		Sarah.getInstance().addListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Sarah.getInstance().removeListener(this);
	}
}
