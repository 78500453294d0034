/*
 * Builds the tab pages for the system-message screen. The constructor sets up the base manager and
 * keeps the dialog in a shared static field. It then fills a pager adapter with four list
 * fragments, each given a filter constant and a title. Callers read the finished adapter through
 * getAdapter.
 */
package com.zalvinia.sarah.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahActivityInterface;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.fragments.SystemMessagesListFragment;

import java.util.ArrayList;
import java.util.List;

public class SystemMessagesManager extends BaseManager {
	/**
	 * Static, so it is shared by every instance and holds the dialog of the most recently
	 * constructed manager.
	 */
	public static SarahDialogFragment sDialog = null;
    /**
     * Filter codes passed to SystemMessagesListFragment.newInstance; the tabs are added in this
     * order, so position 0 is ALL and position 3 is ERROR.
     */
    public static final int ALL = 0;
    public static final int CATEGORIES = 100;
    public static final int SERVICE = 200;
    public static final int ERROR = 300;

    private ViewPagerAdapter adapter;

    public SystemMessagesManager(FragmentManager fragmentManager, SarahActivityInterface activitymanager, SarahFragment fragment, SarahDialogFragment dialog) {
        super.init(fragmentManager, activitymanager, fragment, dialog);
        sDialog = dialog;
        
        //List fragments
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(SystemMessagesListFragment.newInstance(SystemMessagesManager.ALL), getString(R.string.SYSTEM_EVENTS_FILTER_ALL));
        adapter.addFragment(SystemMessagesListFragment.newInstance(SystemMessagesManager.CATEGORIES), getString(R.string.SYSTEM_EVENTS_FILTER_CATEGORY));
        adapter.addFragment(SystemMessagesListFragment.newInstance(SystemMessagesManager.SERVICE), getString(R.string.SYSTEM_EVENTS_FILTER_SERVICE));
        adapter.addFragment(SystemMessagesListFragment.newInstance(SystemMessagesManager.ERROR), getString(R.string.SYSTEM_EVENTS_FILTER_LEVEL));
    }

    public ViewPagerAdapter getAdapter() {
        return adapter;
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<SystemMessagesListFragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same fragment instance on each call; a position outside 0 to getCount()
            // - 1 makes the ArrayList throw IndexOutOfBoundsException.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        /**
         * Appends to both lists together so that a fragment and its title always share an index;
         * getItem and getPageTitle rely on that pairing.
         */
        public void addFragment(SystemMessagesListFragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }
    }
}
