/*
 * Lets the user pick an icon for one service and returns the icon's id to the caller. onCreate
 * builds a leading "all" tab plus one tab for each resource collection whose services include the
 * service id, each tab a SelectIconFragment page in a ViewPager. The search field only stores the
 * newest text in nextQuery. A background thread started in onResume polls that text and pushes
 * filtered lists into the fragments, and onPause stops the thread. Save returns the id with
 * RESULT_OK and is enabled only while setSelectedIcon holds an id other than -1.
 */
package com.zalvinia.sarah.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.fragments.SelectIconFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTabLayout;
import com.zalvinia.sarah.views.SearchField;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SelectIconActivity extends SarahActivity {

    private static final String TAG = "SelectIcon";

    /**
     * Request code for starting this activity for a result; SERVICE_ID is the extra onCreate reads
     * to decide which collections get tabs.
     */
    public static final int REQUEST_CODE = 3421;
    public static final String SERVICE_ID = "service_id";

    public static final String SELECTED_ICON = "selected_icon";

    private int serviceId;

    private SarahButton btnCancel;
    private SarahButton btnSave;

    private SearchField searchField;

    /**
     * Polling thread for search; setting this field to null is the stop signal its loop checks.
     */
    private Thread searchThread;

    /**
     * lastQuery is the query last applied to the fragments and nextQuery the newest text from the
     * search field; comparing them means each distinct query is filtered only once.
     */
    private String lastQuery = null;
    private String nextQuery = null;

    private ViewPagerAdapter adapter;
    private ViewPager viewPager;
    private SarahTabLayout tabLayout;

    /**
     * Id of the chosen icon, -1 meaning none; change it through setSelectedIcon so the Save button
     * and the pages stay in step.
     */
    protected int selectedIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_icon_activity);

        serviceId = getIntent().getIntExtra(SERVICE_ID, 3); // default is hardcoded
        selectedIcon = -1;

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // While nothing is selected Save does nothing: no result is set and the activity
                // stays open.
                if(selectedIcon != -1) {
                    Intent data = new Intent();
                    data.putExtra(SELECTED_ICON, selectedIcon);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        btnSave.setEnabled(false);

        searchField = findViewById(R.id.searchField);
        // Suggestions are not used here, since the count is always 0; both query callbacks only
        // store the text and leave filtering to the search thread.
        searchField.setListener(new SearchField.Listener() {
            @Override
            public int getSuggestionsCount() {
                return 0;
            }

            @Override
            public void showSuggestions() {

            }

            @Override
            public void hideSuggestions() {

            }

            @Override
            public void resetSuggestionsList() {

            }

            @Override
            public void onSearchQueryChanged(String searchString) {
                nextQuery = searchString;
            }

            @Override
            public void onSearchQueryChangedWhileTyping(String query) {
                nextQuery = query;
            }
        });

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        List<Resource> collections = Utils.data().getResources("collection");

        // The "all" tab is added first so it is tab 0, but its arguments are set only after the
        // loop has gathered every matching collection id.
        SelectIconFragment allFragment = new SelectIconFragment();
        Bundle allArguments = new Bundle();
        List<Integer> allCollections = new ArrayList<Integer>();

        adapter.addFragment(allFragment, getString(R.string.SYSTEM_EVENTS_FILTER_ALL));

        if(collections != null) {
            for(Resource collection : collections) {

                List<Integer> services = collection.getServices();

                if(services != null) {

                    // With collections A (services 1 and 3) and B (service 2) and serviceId 3, the
                    // tabs are All and A, and All receives A's id in its array.
                    if(services.contains(serviceId)) {

                        allCollections.add(collection.getId());

                        SelectIconFragment fragment = new SelectIconFragment();
                        Bundle arguments = new Bundle();

                        arguments.putInt("resource_collection_id", collection.getId());

                        fragment.setArguments(arguments);

                        adapter.addFragment(fragment, collection.getTitle());
                    }

                }

            }
        }

        // Unboxes the ids into an int array, as Bundle.putIntArray needs.
        int[] cols = new int[allCollections.size()];
        for (int i=0; i< allCollections.size(); i++){
            cols[i] = allCollections.get(i);
        }

        allArguments.putIntArray("resource_collection_id_array", cols);
        allFragment.setArguments(allArguments);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reapplies the last query on resume, so the pages show the same filtered lists as before
        // the pause.
        if(adapter != null) {
            adapter.filter(lastQuery);
        }

        // Starts a new thread only if none is running.
        if(searchThread == null) {

            searchThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    SarahLog.d(TAG, "Entering search thread for icons");

                    try {
                        // Loops until onPause nulls searchThread; an interrupt during the sleep
                        // also ends it through the catch.
                        while(searchThread != null) {

                            // Reads nextQuery once into a local, so the compare, the filter and
                            // lastQuery all use the same value even if typing changes the field
                            // meanwhile.
                            String query = nextQuery;

                            if(query != null && !query.equals(lastQuery)) {

                                if(adapter != null) {
                                    adapter.filter(query);
                                    lastQuery = query;
                                }

                            }

                            // Polling interval: several changes within 100 ms collapse into one
                            // filter pass with the latest text.
                            Thread.sleep(100);
                        }
                    }
                    catch (Exception e) {
                    }

                    SarahLog.d(TAG, "Exiting search thread for icons");
                }
            });

            searchThread.start();
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        if(searchThread != null) {

            try {
                // Nulls the field first so the loop sees the stop signal, then waits for the
                // thread to finish its current pass before the pause completes.
                Thread st = searchThread;
                searchThread = null;
                st.join();
            }
            catch (Exception e) {
            }

            searchThread = null;
        }

    }

    public int getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(int id) {

        selectedIcon = id;
        // An id of -1 clears the selection and disables Save, and any other id enables it; every
        // page then refreshes to show the new selection.
        btnSave.setEnabled(id != -1);

        if(adapter != null) {
            adapter.update();
        }

    }

    public void iconEmail() {

        // In demo mode only an alert is shown and no mail is started.
        if(Utils.data().isDemoMode()) {
            showDemoModeAlert();
        }
        else {

            String uriText = null;

            try {

                // URLEncoder turns spaces into '+', which is form encoding, so replacing them with
                // %20 keeps real spaces in the mailto subject and body.
                uriText = "mailto:" + getString(R.string.ICON_MAIL_TO) +
                        "?subject=" + URLEncoder.encode(getString(R.string.ICON_MAIL_SUBJECT), "UTF-8").replace("+", "%20") +
                        "&body=" + URLEncoder.encode(getString(R.string.ICON_MAIL_TEXT), "UTF-8").replace("+", "%20");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Uri uri = Uri.parse(uriText);

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(uri);

            // A chooser lets the user pick which mail app handles the ACTION_SENDTO mailto intent.
            startActivity(Intent.createChooser(sendIntent, "Send Email"));
        }
    }

    /**
     * Keeps the fragments and their tab titles in two parallel lists, which addFragment fills in
     * the same order, so one position indexes both.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final List<SelectIconFragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        /**
         * Returns no saved state, so this adapter stores no fragment states when the activity
         * state is saved.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        public void addFragment(SelectIconFragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }

        public void update() {

            for(final SelectIconFragment fragment : fragmentList) {
                fragment.update();
            }

        }

        /**
         * Called from the search thread and from onResume. Each fragment computes its filtered
         * list on the calling thread, and only setItems is posted to the UI thread, where views
         * may be changed; a null query becomes empty text.
         */
        public void filter(String query) {

            if(query == null) query = "";

            for(final SelectIconFragment fragment : fragmentList) {

                final List<Resource> list = fragment.filter(query);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.setItems(list);
                    }
                });

            }

        }

    }

}
