/*
 * Shows the sources of the multiroom_audio service as a searchable list. onCreateView copies each
 * source resource into playlistItemsAll, and the adapter reads only playlistItemsFiltered. The
 * search field only records nextQuery; a thread started in onShow polls it every 100 ms, filters
 * away from the UI, and posts the new list through a Handler so the swap and notifyDataSetChanged
 * run on the thread that called onShow. onHide ends that loop by nulling searchThread and joining
 * it. Tapping a collection opens a PlaylistFragment, and any other resource opens
 * SpeakersGroupsActivity.
 */
package com.zalvinia.sarah.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SpeakersGroupsActivity;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SearchField;

import java.util.ArrayList;
import java.util.List;

public class MultiRoomAudioFragment extends SarahFragment {

    private static final String TAG = "MultiRoomAudio";
    private PlaylistAdapter playlistAdapter;
    /**
     * Unfiltered items, filled once in onCreateView; filterItems builds every shown list from it.
     */
    private ArrayList<PlaylistItem> playlistItemsAll;
    /**
     * The list the adapter shows; it is replaced with a new list rather than edited, so the search
     * thread never changes a list the adapter is reading.
     */
    private List<PlaylistItem> playlistItemsFiltered;
    private ImageButton btnBack;
    private LayoutInflater inflater;
    private ListView listView;
    /**
     * Non-null while the search loop should keep running; the loop re-reads this field on each
     * pass.
     */
    private Thread searchThread;
    /**
     * Last query the search thread applied; the loop skips work while nextQuery still equals it,
     * and onShow reapplies it.
     */
    private String lastQuery = null;
    /**
     * Written by the search field callbacks and read by the search thread; it stays null until the
     * user searches.
     */
    private String nextQuery = null;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = aInflater.inflate(R.layout.multiroom_audio, container, false);
        setupDemoModeIndicator(view);

        // Kept for the adapter's getView, which inflates rows with it.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Back button
        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                getSarahActivity().popFragment(MultiRoomAudioFragment.this, true);
            }
        });

        listView = view.findViewById(R.id.listView);

        playlistItemsAll = new ArrayList<>();

        Service service = Utils.data().getService("multiroom_audio");
        if (service != null) {
            ServiceStatus status = service.getStatus();
            if (status != null) {
                List<Integer> sources = status.getSources();
                if (sources != null)
                    for (int sourceId : sources) {
                        // generate from audio resources
                        Resource resource = Utils.data().getResource(sourceId);
                        // The resource subtitle is stored as the artist, which is shown on the row
                        // and also matched by search.
                        playlistItemsAll.add(new PlaylistItem(resource.getTitle(), resource.getSubTitle(), resource.getImageId(), resource.getId()));
                    }
            }
        }

        // On first creation lastQuery is null, so every item is shown; a recreated view restores
        // the last applied filter.
        playlistItemsFiltered = filterItems(lastQuery);
        listView.setAdapter(playlistAdapter = new PlaylistAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's item from the filtered list, so the
                // position matches the row that was tapped.
                PlaylistItem pi = (PlaylistItem) parent.getItemAtPosition(position);
                Resource resource = Utils.data().getResource(pi.id);
                if (resource != null) {
                    if (resource.getType().equals("collection")) {
                        // collections open a list of songs
                        PlaylistFragment fragment = new PlaylistFragment();
                        Bundle arguments = new Bundle();
                        arguments.putInt("playlist_id", resource.getId());
                        fragment.setArguments(arguments);
                        getSarahActivity().pushFragment(fragment, true);
                    } else {
                        // other resources open the speaker and group selection
                        Intent intent = new Intent(getSarahActivity().get(), SpeakersGroupsActivity.class);
                        // The chosen resource id is passed as audio_resource_id, and the result
                        // returns to this fragment under REQUEST_CODE.
                        intent.putExtra("audio_resource_id", pi.id);
                        startActivityForResult(intent, SpeakersGroupsActivity.REQUEST_CODE);
                        // Zero animation resources turn off the activity transition.
                        getSarahActivity().overridePendingTransition(0, 0);
                    }
                }
            }
        });

        SearchField searchField = view.findViewById(R.id.searchField);
        searchField.setListener(new SearchField.Listener() {
            @Override
            public int getSuggestionsCount() {
                // Reporting no suggestions means the suggestion callbacks below have nothing to
                // do.
                return 0;
            }

            @Override
            public void showSuggestions() {
                // irrelevant
            }

            @Override
            public void hideSuggestions() {
                // irrelevant
            }

            @Override
            public void resetSuggestionsList() {
                // irrelevant
            }

            @Override
            public void onSearchQueryChanged(String searchString) {
                // Both callbacks only store the text; filtering happens on the next poll, so fast
                // typing collapses into whatever value is current then.
                nextQuery = searchString;
            }

            @Override
            public void onSearchQueryChangedWhileTyping(String query) {
                nextQuery = query;
            }
        });

        return view;
    }

    public void onShow() {
        if (playlistAdapter != null) {
            // Refilters with the last applied query when the fragment is shown again.
            playlistItemsFiltered = filterItems(lastQuery);
            playlistAdapter.notifyDataSetChanged();
        }

        // The Handler is bound to the looper of the thread calling onShow, so runnables posted to
        // it run there instead of on the search thread.
        final Handler handler = new Handler();

        // Avoids starting a second loop when onShow runs again without an onHide in between.
        if (searchThread == null) {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SarahLog.d(TAG, "Entering search thread for multi room audio");
                    try {
                        while (searchThread != null) {
                            final String query = nextQuery;
                            // Example: typing "ab" sets nextQuery to "ab"; the next poll filters
                            // and sets lastQuery to "ab", and later polls skip until the text
                            // changes. Polls also skip while no adapter exists yet.
                            if (query == null || query.equals(lastQuery) || playlistAdapter == null) {
                                // no new query
                            } else {
                                final List<PlaylistItem> threadItems = filterItems(query);
                                // Set before posting, so the next poll does not filter the same
                                // query again even if the posted swap has not run yet.
                                lastQuery = query;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playlistItemsFiltered = threadItems;
                                        playlistAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            // The 100 ms pause limits how often filtering runs and also bounds how
                            // long onHide's join waits, at about one pause plus one filter pass.
                            Thread.sleep(100); // don't search too quick
                        }
                    } catch (Exception e) {
                        // thread interrupted
                    }
                    SarahLog.d(TAG, "Exiting search thread for multi room audio");
                }
            });
            searchThread.start();
        }
    }

    public void onHide() {
        if (searchThread != null) {
            try {
                Thread t = searchThread;
                // Clearing the field first makes the loop's while check fail on its next pass;
                // join then blocks until the thread has left the loop.
                searchThread = null;
                t.join();
            } catch (Exception e) {
                // interrupted
            }
            searchThread = null;
        }
    }

    private List<PlaylistItem> filterItems(String aSearchFor) {
        List<PlaylistItem> items = new ArrayList<>();
        if (aSearchFor != null) {
            // Both the query and the fields are lowercased, so matching ignores case; for example
            // "Jazz" matches the title "Smooth jazz".
            aSearchFor = aSearchFor.toLowerCase();
        }
        // A null or empty query returns a new list holding all items.
        if (aSearchFor == null || aSearchFor.length() == 0) {
            // full result list
            for (PlaylistItem pi : playlistItemsAll) {
                items.add(pi);
            }
        } else {
            // search string in subtitle and title
            for (PlaylistItem pi : playlistItemsAll) {
                // An item matches when either its artist or its title contains the query; null
                // fields are skipped.
                if ((pi.artist != null && pi.artist.toLowerCase().contains(aSearchFor))
                        || (pi.title != null && pi.title.toLowerCase().contains(aSearchFor))) {
                    items.add(pi);
                }
            }
        }
        return items;
    }

    // adapter to fill the list of audio sources
    public class PlaylistAdapter extends BaseAdapter {

        public int getCount() {
            return playlistItemsFiltered.size();
        }

        public PlaylistItem getItem(int position) {
            return playlistItemsFiltered.get(position);
        }

        public long getItemId(int position) {
            // The row id is the resource id that the item was built from.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when no recycled view is offered; text and image are set
                // on every call, so recycled rows show the right item.
                convertView = inflater.inflate(R.layout.audio_item, parent, false);
            }
            PlaylistItem pi = getItem(position);
            ((TextView) convertView.findViewById(R.id.labelArtist)).setText(pi.artist);
            ((TextView) convertView.findViewById(R.id.labelTitle)).setText(pi.title);
            // The same pixel size is used for both image width and height.
            int size = getResources().getDimensionPixelSize(R.dimen.audio_item_image_size);
            UI.loadImage(pi.imageId, size, size, (ImageView) convertView.findViewById(R.id.icon));
            return convertView;
        }

    }

    /**
     * Row data copied from a Resource; id is the resource id that the click handler looks up
     * again.
     */
    public class PlaylistItem {
        String title;
        String artist;
        int imageId;
        int id;

        public PlaylistItem(String aTitle, String aArtist, int aImageId, int aId) {
            this.title = aTitle;
            this.artist = aArtist;
            this.imageId = aImageId;
            this.id = aId;
        }
    }

}
