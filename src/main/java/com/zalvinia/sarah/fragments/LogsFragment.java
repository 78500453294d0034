/*
 * Lists the file names in the app's "logs" directory, sorted by name, and offers to send a tapped
 * file by email. loadLogs fills items when the view is created and again in onShow; LogsAdapter
 * reads items directly, so replacing the list and notifying refreshes the rows.
 */
package com.zalvinia.sarah.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LogsFragment extends SarahFragment {

	private ListView listView;
	private BaseAdapter adapter;
	private List<String> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.logs_fragment, container, false);
		setupDemoModeIndicator(view);
		
		ImageButton btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				getSarahActivity().popFragment(LogsFragment.this, true);
			}

		});

		items = loadLogs();
		listView = view.findViewById(R.id.listView);
		adapter = new LogsAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				final String fileName = (String)parent.getItemAtPosition(position);
						
						// The tapped name becomes the last path segment of the shared content URI.
						sendViaEmail(fileName);
			}
		});

		return view;
	}
	
	@Override
	public void onShow() {

		// adapter is null until onCreateView has run, so an early onShow does nothing.
		if(adapter != null) {
			items = loadLogs();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * dir.list() returns null when the directory is missing, and Arrays.asList then throws; the
	 * catch returns the empty list instead. Names are sorted in place in plain string order.
	 */
	public List<String> loadLogs() {
		List<String> list = new ArrayList<String>();
		try {
			final File dir = new File(getContext().getFilesDir(), "logs");
			final String[] array = dir.list();
			list = Arrays.asList(array);
			Collections.sort(list);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

	public class LogsAdapter extends BaseAdapter {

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
			// Every row reports id 0; the click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String logName = (String) getItem(position);
			convertView = getSarahActivity().getReusableView(convertView,
					R.layout.logs_list_item, parent);

			SarahTextView textTitle = convertView.findViewById(R.id.title);
			textTitle.setText(logName);
			
			return convertView;
		}

	}
	
	/**
	 * Shares the file through a content URI under the file-provider authority and the "sarahlogs"
	 * path, addressed to the LOGS_MAIL_TO recipient. "__SARAH_ID__" in the subject and body
	 * becomes "DEMO" in demo mode, or the stored Sarah id otherwise. Any exception is printed and
	 * the tap has no effect.
	 */
	private void sendViaEmail(String fileName) {
		
		try {
				final String sarahId = Utils.data().isDemoMode() ? "DEMO" : Settings.getInstance().getSarahId();
			
				Uri path = Uri.parse(String.format("content://%s/sarahlogs/%s", getString(R.string.file_provider),fileName));
				
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("vnd.android.cursor.dir/email");
				String to[] = {getString(R.string.LOGS_MAIL_TO)};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
				emailIntent.putExtra(Intent.EXTRA_STREAM, path);
				
				String subject = getString(R.string.MENU_SEND_LOGS_EMAIL_TOPIC);
				subject = subject.replace("__SARAH_ID__", sarahId);

				String text = getString(R.string.MENU_SEND_LOGS_EMAIL_TEXT);
				text = text.replace("__SARAH_ID__", sarahId);
				
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(emailIntent, getString(R.string.MENU_CELL_SEND_LOGS)));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
