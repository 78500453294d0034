/*
 * Lists the saved sessions held in a SarahIds collection and lets the user either pick one to log
 * in with or, in edit mode, delete one. The inner adapter reads straight from the shared items
 * collection. Every change to selection or membership is followed by notifyDataSetChanged and a
 * save of the collection. Picking a row marks only that row as selected and saves it, then tears
 * down the current connection and cached state before handing the session to the hosting
 * LoginActivity. Deleting asks first, then purges that session's image and video caches and
 * removes its database, or clears all shared state if the removed session was the selected one.
 */
package com.zalvinia.sarah.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.ImageCache;
import com.zalvinia.sarah.utils.SarahId;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.utils.VideoCache;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahRemovableRadioTick;

import java.util.ArrayList;

public class SwitchSarahFragment extends SarahFragment {
	private static final String TAG        = "SwitchSarahFragment";
	/**
	 * Argument key for select mode. When true, the back button stays hidden, no row is drawn
	 * ticked, and picking a row skips the confirmation dialog.
	 */
	private static final String SELECT_MODE = "selmode";
	/**
	 * Flipped by the edit button. The adapter reads inEditMode instead, which updateEditMode
	 * copies from this field through setButtonsAvailableForDeletion.
	 */
	private              boolean editMode = false;
	private SelectionListener selectionListener;
	UserLoginsAdapter adapter;
	ListView listView;
	/**
	 * Backing list for the adapter. It is filled by loadUsers and saved after every select or
	 * removal, so the stored sessions follow the screen.
	 */
	SarahIds items = new SarahIds();
	private ImageButton btnBack;
	private SarahButton btnEdit;
	private ImageButton btnAdd;
	boolean backButtonDisabled;
	private boolean inEditMode;

	/**
	 * Builds the fragment in select mode by storing true under SELECT_MODE in its arguments.
	 */
	public static SwitchSarahFragment getSelectInstance() {
		final SwitchSarahFragment ssf = new SwitchSarahFragment();
		final Bundle              b   = new Bundle();
		b.putBoolean(SELECT_MODE, true);
		ssf.setArguments(b);
		return ssf;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment created without arguments runs in normal mode.
		backButtonDisabled = getArguments() != null ? getArguments().getBoolean(SELECT_MODE, false) : false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.switch_sarach_fragment, container, false);
		setupDemoModeIndicator(view);
		btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(final View v) {
				getSarahActivity().finish();
			}
		});
		btnAdd = view.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(final View v) {
				getSarahActivity().pushFragment(new AddSarahFragment(), true);
			}
		});
		btnEdit = view.findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(final View v) {
				editMode = !editMode;
				updateEditMode();
			}
		});
		listView = view.findViewById(R.id.listView);
		// The adapter must be set before loadUsers, because loadUsers calls updateEditMode and
		// notifyDataSetChanged on it.
		listView.setAdapter(adapter = new UserLoginsAdapter());

		loadUsers();

		return view;
	}

	/**
	 * The back button shows only when some session is selected, select mode is off and editing is
	 * off. For example, with no row selected it stays gone. The add button shows only while
	 * editing.
	 */
	private void updateEditMode() {
		boolean hideButton = true;
		for (SarahId sid : items) {
			if (sid.isSelected()) {
				hideButton = false;
			}
		}

		btnBack.setVisibility(hideButton || backButtonDisabled || editMode ? View.GONE : View.VISIBLE);
		btnAdd.setVisibility(editMode ? View.VISIBLE : View.GONE);
		btnEdit.setText(getString(editMode ? R.string.GENERAL_BTN_DONE : R.string.MENU_DEVICES_EDIT));

		adapter.setButtonsAvailableForDeletion(editMode);
	}

	private void saveSessions() {
		items.save();
	}

	@Override
	public void onShow() {
		super.onShow();
		// The adapter is null until onCreateView has run, so an onShow that comes before the view
		// exists skips the reload.
		if (adapter != null) {
			loadUsers();
		}
	}

	public void refreshViews() {
		loadUsers();
	}

	private void loadUsers() {
		items.load();
		updateEditMode();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Keeps at most one session selected: only the row at index is set and every other row is
	 * cleared, then the list is redrawn and saved.
	 */
	private void select(final int index) {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setSelected(index == i);
		}
		adapter.notifyDataSetChanged();
		saveSessions();
	}

	private void deselectAll() {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setSelected(false);
		}
		adapter.notifyDataSetChanged();
		saveSessions();
	}

	private boolean hasSelected() {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSelected()) {
				return true;
			}
		}
		return false;
	}

	private void selected(final int index) {
		// A confirmation is asked only when switching away from an already selected session
		// outside select mode. Cancel just redraws the rows, so the tapped radio goes back to the
		// stored state.
		if (hasSelected() && !backButtonDisabled) {
			getSarahActivity().showQuestion("", getString(R.string.SWITCH_ALERT_TITLE), R.string.GENERAL_BTN_CONFIRM, R.string.GENERAL_BTN_CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					if (i == DialogInterface.BUTTON_POSITIVE) {
						select(index);
						tryToLogin(index);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			select(index);
			tryToLogin(index);
		}
	}

	/**
	 * Clears the current session before logging in: the image cache, the notification hub id, the
	 * main activity, the backend connection and the cached data. Both casts require the host to be
	 * a LoginActivity, otherwise a ClassCastException is thrown.
	 */
	private void tryToLogin(final int index) {
		ImageCache.reset();
		Settings.getInstance().setNotificationHubId("");
		((LoginActivity)getSarahActivity()).finishMainActivity();
		Sarah.getInstance().disconnect();
		Utils.data().invalidate();
		SarahLog.d(TAG, "will try to login");
		((LoginActivity) getActivity()).loginWithSarahId(items.get(index), index);
	}

	/**
	 * The index is captured when the dialog opens. On confirm it is checked against the current
	 * size, so a list that has shrunk meanwhile does not throw.
	 */
	private void deleted(int index) {
		getSarahActivity().showQuestion(String.format(getString(R.string.REMOVE_SESSION_TITLE), items.get(index).getSettingName()), String.format(getString(R.string.REMOVE_SESSION_BODY), items.get(index).getSettingName()), R.string.SESSION_BTN_REMOVE, R.string.GENERAL_BTN_CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int i) {
				if (i == DialogInterface.BUTTON_POSITIVE) {
					if (index < items.size()) {
						final SarahId item = items.get(index);
						ImageCache.purge(getContext(), item.getClientId());
						VideoCache.purge(getContext(), item.getClientId());
						final boolean wasSelected = item.isSelected();
						items.remove(index);
						updateEditMode();
						adapter.notifyDataSetChanged();
						saveSessions();
						// A removed session that was selected owns the live state, so the global
						// caches, connection and whole database are dropped. Otherwise only the
						// file at that session's own database path is removed.
						if (wasSelected) {
							ImageCache.reset();
							Sarah.getInstance().disconnect();
							Utils.data().invalidate();
							Database.deleteDatabase(null);
						} else {
							Database.removeDatabase(Sarah.getInstance().getDatabasePath(getContext(), item.getSarahId(), item.getClientId()));
						}
					}
				}
			}
		});
	}

	public class UserLoginsAdapter extends BaseAdapter {


		/**
		 * Writes the outer fragment's inEditMode field and redraws, so every row's delete control
		 * follows the new mode.
		 */
		public void setButtonsAvailableForDeletion(final boolean b) {
			inEditMode = b;
			notifyDataSetChanged();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		public ArrayList getItems() {
			return items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public SarahId getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final SarahId item = getItem(position);
			View   view       = convertView;
			if (view == null) {
				// Rows are recycled: a new SarahRemovableRadioTick is made only when there is no
				// convertView. Every field is set again below so no stale state remains.
				view = new SarahRemovableRadioTick(getContext());
			}
			SarahRemovableRadioTick radio = ((SarahRemovableRadioTick) view);
			radio.setDeletable(inEditMode);
			// In select mode no row is drawn ticked, whatever the stored selection says.
			radio.setState(item.isSelected() && !backButtonDisabled);
			radio.setName(item.getSettingName());
			// The listener is replaced on every bind so its callbacks use this row's current
			// position. While editing, taps on the radio do not select.
			radio.setListener(new SarahRemovableRadioTick.Listener() {
				@Override
				public void selected(final boolean b) {
					if (!inEditMode) {
						SwitchSarahFragment.this.selected(position);
					}
				}

				@Override
				public void deleted() {
					SwitchSarahFragment.this.deleted(position);
				}
			});
			return view;
		}

	}

	public interface SelectionListener {
		void selected(SarahId id);
	}

}
