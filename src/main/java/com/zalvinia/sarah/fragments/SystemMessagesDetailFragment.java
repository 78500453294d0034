/*
 * Shows one system message. newInstance packs the title, subtitle, date and HTML body into the
 * arguments, onCreate reads them back, and onCreateView fills the labels and renders the body in a
 * WebView. The body is wrapped in a minimal HTML page that links styles.css and is loaded against
 * the app's asset folder, so that link resolves to an asset file.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.views.OnSingleClickListener;

public class SystemMessagesDetailFragment extends SarahFragment {

	private static final String TITLE_KEY = "title";
	private static final String SUBTITLE_KEY = "subtitle";
	private static final String DATE_KEY = "date";
	private static final String HTML_KEY = "html";

	private ImageButton             btnBack;
	private String                  title;
	private String                  subtitle;
	private String                  date;
	private String                  html;

	/**
	 * The values travel in the arguments bundle rather than in fields, so they survive when the
	 * system recreates the fragment.
	 */
	public static SystemMessagesDetailFragment newInstance(final String title, final String subtitle, final String date, final String html) {
		final SystemMessagesDetailFragment idf = new SystemMessagesDetailFragment();
		final Bundle                       b   = new Bundle();
		b.putString(TITLE_KEY, title);
		b.putString(DATE_KEY, date);
		b.putString(SUBTITLE_KEY, subtitle);
		b.putString(HTML_KEY, html);
		idf.setArguments(b);
		return idf;
	}

	LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is used without a null check, so the fragment must be created through
		// newInstance; a bare constructor would throw a NullPointerException here.
		title = getArguments().getString(TITLE_KEY);
		subtitle = getArguments().getString(SUBTITLE_KEY);
		date = getArguments().getString(DATE_KEY);
		html = getArguments().getString(HTML_KEY);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.system_messages_detail_fragment, container, false);
		setupDemoModeIndicator(view);
		this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(final View view) {
				getSarahActivity().popFragment(SystemMessagesDetailFragment.this, true);
			}
		});
		// The top header is shown only in portrait orientation.
		view.findViewById(R.id.topHeader).setVisibility(UI.isPortrait(getContext()) ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.title)).setText(title);
		((TextView) view.findViewById(R.id.dateLabel)).setText(date);
		((TextView) view.findViewById(R.id.titleLabel)).setText(title);
		((TextView) view.findViewById(R.id.subtitleLabel)).setText(subtitle);
		WebView webView = view.findViewById(R.id.webView);
		String htmlData = this.html;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + htmlData + "</body></HTML>", "text/html", "UTF-8", "");
		// A transparent background lets the fragment's own layout background show behind the
		// message.
		webView.setBackgroundColor(Color.TRANSPARENT);
		return view;
	}

}
