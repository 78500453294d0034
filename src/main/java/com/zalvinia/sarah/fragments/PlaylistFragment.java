/*
 * Shows the streams of one playlist resource as a searchable list and sends a chosen stream to the
 * current audio player. onCreateView builds the full item list once from the playlist id in the
 * arguments, and the adapter draws from a filtered copy of it. onShow starts a background thread
 * that polls the latest query every 100 ms and posts each new filtered copy back through a
 * Handler; onHide stops that thread. Tapping a collection pushes a nested PlaylistFragment, while
 * tapping a stream either sets the player's source or opens the speaker-groups screen. setStatus
 * and setDevice store the outgoing message so that either messageArrived or a timeout can end the
 * wait indicator.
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

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.SpeakersGroupsActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.DeviceCollection;
import com.zalvinia.sarah.data.DeviceItem;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.SetStatus;
import com.zalvinia.sarah.dialogs.SpeakerGroupsDialogFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SearchField;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends SarahFragment {

    /**
     * Bundle key under which the caller stores the integer resource id of the playlist to show.
     */
    public final static String ARGUMENT_PLAYLIST_ID = "playlist_id";

    private final static String TAG = "PlaylistFragment";

    private ImageButton btnBack;
    private ListView listView;
    private PlaylistAdapter playlistAdapter;
    /**
     * Subset of playlistItems that the adapter shows; it is replaced as a whole by filterItems
     * results and never edited in place.
     */
    private List<PlaylistItem> playlistItemsFiltered;
    /**
     * Every resolvable stream of the playlist, in the order of its resource ids; built once in
     * onCreateView and read by each filter pass.
     */
    private ArrayList<PlaylistItem> playlistItems;
    private Thread searchThread;
    private LayoutInflater inflater;
    /**
     * Query the current filtered list was built from; null until the search thread handles a first
     * query.
     */
    private String lastQuery = null;
    /**
     * Latest search text, written by the search field listener and read by the search thread,
     * which filters only when it differs from lastQuery.
     */
    private String nextQuery = null;
    /**
     * Outstanding request from setStatus or setDevice; responses are matched to it by correlation,
     * and it goes back to null once the response or the timeout ends the wait.
     */
    private Message modifyDeviceMessage;
    private SarahTextView titleTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_activity, container, false);

        setupDemoModeIndicator(view);

        // Kept for PlaylistAdapter.getView, which inflates the row views with it.
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        btnBack = view.findViewById(R.id.btnBack);

        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(PlaylistFragment.this, true);
            }
        });

        listView = view.findViewById(R.id.listView);

        titleTextView = view.findViewById(R.id.title);

        // Build the playlist items from the playlist's streams

        final int playlistId = getArguments().getInt(ARGUMENT_PLAYLIST_ID);

        // Created before the lookup so that filterItems and the adapter get an empty list when the
        // playlist id does not resolve.
        playlistItems = new ArrayList<>();

        Resource playlist = Utils.data().getResource(playlistId);

        if (playlist != null) {
            titleTextView.setText(playlist.getTitle());
            List<Integer> streamIds = playlist.getResources();
            Resource stream;
            if (streamIds != null) {
                // Stream ids that no longer resolve to a resource are skipped, so the list can be
                // shorter than the playlist's id list. The stream's subtitle is stored as the
                // item's artist.
                for (int streamId : streamIds) {
                    stream = Utils.data().getResource(streamId);
                    if (stream != null) {
                        playlistItems.add(new PlaylistItem(stream.getTitle(), stream
                                .getSubTitle(), stream.getImageId(), stream.getId()));
                    }
                }
            }
        }

        // On first creation lastQuery is null, so this copies every item; when the view is
        // recreated it reapplies the last handled search.
        playlistItemsFiltered = filterItems(lastQuery);

        listView.setAdapter(playlistAdapter = new PlaylistAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
                PlaylistItem pi = (PlaylistItem) parent.getItemAtPosition(position);
                Resource resource = Utils.data().getResource(pi.id);

                if (resource != null) {
                    // A collection opens as a nested playlist of its own, so nested playlists are
                    // browsed one level per fragment on the stack.
                    if (resource.getType().equals("collection")) {
                        // push another playlist fragment
                        PlaylistFragment pf = new PlaylistFragment();
                        Bundle b = new Bundle();
                        b.putInt(ARGUMENT_PLAYLIST_ID, resource.getId());
                        pf.setArguments(b);
                        getSarahActivity().pushFragment(pf, true);
                    } else {

                        // Any other resource is played: with a current audio player the stream is
                        // sent to it, otherwise the speaker-groups screen opens with the resource
                        // id so a target can be picked there.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        Device playerDevice = mainActivity.getCurrentAudioPlayer();

                        if (playerDevice != null) {
                            List<SetStatus> statusUpdates = new ArrayList<SetStatus>();

                            // single stream
                            DeviceAttribute attr = Utils.data().getDeviceAttribute("core.multimedia.source");
                            // The stream goes out as the value of the core.multimedia.source
                            // attribute, with the resource id as a string; if that attribute is
                            // not defined, setStatus is still called with an empty list.
                            if (attr != null && resource != null) {
                                statusUpdates.add(new SetStatus(attr.getKey(), String.valueOf(resource.getId())));
                            }

                            setStatus(playerDevice.getId(), statusUpdates);
                        } else {

                            Intent intent = new Intent(getSarahActivity().get(), SpeakersGroupsActivity.class);
                            intent.putExtra("audio_resource_id", pi.id);
                            startActivityForResult(intent, SpeakersGroupsActivity.REQUEST_CODE);
                            // Zero for both animations turns off the activity transition.
                            getSarahActivity().overridePendingTransition(0, 0);
                        }

                        return;
                    }
                }

            }
        });

        SearchField searchField = view.findViewById(R.id.searchField);

        // The suggestion callbacks do nothing; the two query callbacks only record nextQuery and
        // leave the filtering to the search thread started in onShow.
        searchField.setListener(new SearchField.Listener() {
            @Override public int getSuggestionsCount() {return 0; }
            @Override public void showSuggestions() { }
            @Override public void hideSuggestions() { }
            @Override public void resetSuggestionsList() { }

            @Override
            public void onSearchQueryChanged(String s) {
                nextQuery = s;
            }

            @Override
            public void onSearchQueryChangedWhileTyping(String query) {
                nextQuery = query;
            }
        });

        return view;
    }

    @Override
    public void messageArrived(final Message message) {

        if (message.isStatusResponse()) {
            // Only the response to the stored request is handled; clearing the request makes the
            // pending timeout check find nothing, so no timeout error follows.
            if (message.isCorrelated(modifyDeviceMessage)) {

                if (showMessageIfError(message)) {
                }

                modifyDeviceMessage = null;
                hideWait();
            }
        }
    }

    @Override
    public void onShow() {

        // Refilters with lastQuery when the fragment comes back into view; the adapter is null
        // before onCreateView has run.
        if (playlistAdapter != null) {
            playlistItemsFiltered = filterItems(lastQuery);
            playlistAdapter.notifyDataSetChanged();
        }

        // Created on the thread calling onShow, so filtered results from the background thread are
        // applied to the list on that thread's looper.
        final Handler handler = new Handler();

        // At most one search thread is started; onHide sets the field to null, and that is also
        // the loop's stop signal.
        if (searchThread == null) {
            searchThread = new Thread(new Runnable() {
                public void run() {

                    SarahLog.d(TAG, "Entering search thread for play lists");

                    try {

                        // Each pass filters only if nextQuery has changed since the last handled
                        // query. For example, typing "ab" and then "abc" within one 100 ms sleep
                        // gives a single filter pass, for "abc".
                        while (searchThread != null) {
                            final String query = nextQuery;
                            if (query != null && !query.equals(lastQuery) && playlistAdapter != null) {
                                final List<PlaylistItem> threadItems = filterItems(query);
                                // lastQuery is updated before posting, so the next pass does not
                                // filter the same query again.
                                lastQuery = query;
                                handler.post(new Runnable() {
                                    public void run() {
                                        // The list is swapped and the adapter notified in the same
                                        // posted task, so the adapter sees the new list together
                                        // with the change notice.
                                        playlistItemsFiltered = threadItems;
                                        playlistAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            // Polling interval: a typed query is picked up roughly 100 ms later at
                            // most.
                            Thread.sleep(100);
                        }

                    } catch (Exception e) {

                    }

                    SarahLog.d(TAG, "Exiting search thread for play lists");
                }
            });
            searchThread.start();
        }
    }

    @Override
    public void onHide() {
        if (searchThread != null) {
            try {
                // The field is cleared before join so the thread's loop condition fails; join then
                // waits up to about one sleep interval for it to exit, after which a later onShow
                // can start a fresh thread.
                Thread t = searchThread;
                searchThread = null;
                t.join();
            } catch (Exception e) { }
            searchThread = null;
        }
    }

    /**
     * Case-insensitive substring match on artist (the stream subtitle) or title; a null or empty
     * query returns every item. Example: "Rock" is lowered to "rock" and keeps an item titled
     * "Soft Rock Hits". A new list is returned each time, so callers can swap it in without
     * changing the list the adapter currently reads.
     */
    private List<PlaylistItem> filterItems(String query) {
        List<PlaylistItem> items = new ArrayList<>();

        if (query != null) {
            query = query.toLowerCase();
        }

        if (query == null || query.length() == 0) {
            for (PlaylistItem item : playlistItems) {
                items.add(item);
            }
        } else {
            for (PlaylistItem item : playlistItems) {
                if ((item.artist != null && item.artist.toLowerCase().contains(query)) ||
                        (item.title != null && item.title.toLowerCase().contains(query))) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Shows the wait indicator, sends the status update and keeps the returned message for
     * messageArrived. The delayed check compares correlation ids, so a timer left over from an
     * earlier request cannot end a newer one; if no response has arrived within
     * Constants.SET_STATUS_TIMEOUT, the wait ends with a timeout error.
     */
    private void setStatus(int deviceId, List<SetStatus> status) {
        showWait();
        modifyDeviceMessage = Sarah.getInstance().setStatus(deviceId, status);
        final String correlationId = modifyDeviceMessage.getCorrelationId();

        // safety timeout
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (modifyDeviceMessage != null && modifyDeviceMessage.getCorrelationId().equals(correlationId)) {
                    hideWait();
                    modifyDeviceMessage = null;
                    showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                }
            }
        }, Constants.SET_STATUS_TIMEOUT);
    }

    /**
     * Same request and timeout flow as setStatus, but it sends device data and waits
     * Constants.SET_DEVICE_TIMEOUT.
     */
    private void setDevice(int deviceId, Device device) {
        showWait();
        modifyDeviceMessage = Sarah.getInstance().setDevice(deviceId, device);
        final String correlationId = modifyDeviceMessage.getCorrelationId();

        // safety timeout
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (modifyDeviceMessage != null && modifyDeviceMessage.getCorrelationId().equals(correlationId)) {
                    hideWait();
                    modifyDeviceMessage = null;
                    showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                }
            }
        }, Constants.SET_DEVICE_TIMEOUT);
    }

    @Override
    public void showWait() {
        showWaitA();
    }

    @Override
    public void hideWait() {
        hideWaitA();
    }

    private void stopAllItems() {

        playerStop();

        playlistAdapter.notifyDataSetChanged();

    }

    private void playerStop() {

        playerHandler.removeCallbacksAndMessages(null);

    }

    private void playItem(PlaylistItem pi) {



    }

    private void playerPlay(PlaylistItem pi) {

        startCircleUpdate(pi);

    }

    private void updateProgress(float v) {

    }

    private void startCircleUpdate(PlaylistItem pi) {

        playerHandler.removeCallbacksAndMessages(null);

        updateCircle = new UpdateCircle(pi);

        updateCircle.run();

    }

    Handler playerHandler = new Handler();

    private UpdateCircle updateCircle;

    class UpdateCircle implements Runnable {

        float progress;

        public UpdateCircle(PlaylistItem pi) {

        }

        @Override
        public void run() {

        }
    }

    private void playListItemCircleClicked(PlaylistItem pi) {

    }

    /**
     * Every call reads playlistItemsFiltered directly, so a refilter only needs to replace that
     * field and call notifyDataSetChanged.
     */
    public class PlaylistAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return playlistItemsFiltered.size();
        }

        @Override
        public PlaylistItem getItem(int position) {
            return playlistItemsFiltered.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The resource id doubles as the row id, so the id passed to onItemClick equals the
            // item's resource id.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, so the labels and image are set again on every call; the
            // right icon's image and listener are reset only when the resource resolves.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.playlist_item, parent, false);
            }

            final PlaylistItem pi = getItem(position);

            TextView labelArtist = convertView.findViewById(R.id.labelArtist);
            labelArtist.setText(pi.artist);

            TextView labelTitle = convertView.findViewById(R.id.labelTitle);
            labelTitle.setText(pi.title);

            // The image is requested as a square, using the audio_item_image_size dimension in
            // pixels for both width and height.
            int size = getResources().getDimensionPixelSize(R.dimen.audio_item_image_size);

            UI.loadImage(pi.imageId, size, size, (ImageView) convertView.findViewById(R.id.icon));

            ImageView iconRight = convertView.findViewById(R.id.iconRight);

            Resource resource = Utils.data().getResource(pi.id);

            if (resource != null) {
                // A collection gets a plain arrow with no listener of its own, so a tap falls
                // through to the row; any other stream gets a "more" button that opens the
                // speaker-group dialog.
                if (resource.getType().equals("collection")) {
                    iconRight.setImageResource(R.drawable.btn_next);
                    iconRight.setOnClickListener(null);
                } else {
                    iconRight.setImageResource(R.drawable.btn_audio_more);
                    iconRight.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {

                            int[] location = new int[2];
                            // The dialog is given the button's vertical screen coordinate.
                            v.getLocationOnScreen(location);

                            SarahLog.d(TAG, "CLICKED MORE: x=" + location[0] + " y=" + location[1]);

                            SpeakerGroupsDialogFragment speakerGroupsDialogFragment = SpeakerGroupsDialogFragment.newInstance(location[1]);
                            speakerGroupsDialogFragment.setSpeakerGroupSelectedListener(new SpeakerGroupsDialogFragment.SpeakerGroupSelectedListener() {
                                @Override
                                public void speakerGroupSelected(DeviceCollection deviceCollection) {
                                    // With a group chosen and a current player, the player's child
                                    // devices are set to the group's device ids, in a Device that
                                    // carries only that list. With no player, or with no group
                                    // chosen (null), the speaker-groups screen opens for this item
                                    // instead.
                                    if (deviceCollection != null) {

                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        Device playerDevice = mainActivity.getCurrentAudioPlayer();

                                        if (playerDevice != null) {

                                            Device lightDevice = new Device();

                                            List<Integer> spks = new ArrayList<Integer>();

                                            for (DeviceItem spk : deviceCollection.getItems()) {
                                                spks.add(spk.getDevice());
                                            }

                                            lightDevice.setChildDevices(spks);
                                            setDevice(playerDevice.getId(), lightDevice);

                                        } else {

                                            Intent intent = new Intent(getSarahActivity().get(), SpeakersGroupsActivity.class);
                                            intent.putExtra("audio_resource_id", pi.id);

                                            startActivityForResult(intent, SpeakersGroupsActivity.REQUEST_CODE);
                                            getSarahActivity().overridePendingTransition(0, 0);
                                        }
                                    } else {
                                        Intent intent = new Intent(getSarahActivity().get(), SpeakersGroupsActivity.class);
                                        intent.putExtra("audio_resource_id", pi.id);
                                        startActivityForResult(intent, SpeakersGroupsActivity.REQUEST_CODE);
                                        getSarahActivity().overridePendingTransition(0, 0);
                                    }

                                }
                            });

                            speakerGroupsDialogFragment.show(getChildFragmentManager(), SpeakerGroupsDialogFragment.class.getSimpleName().toString());
                        }
                    });
                }
            }

            return convertView;
        }
    }

    public class PlaylistItem {
        /**
         * Title and subtitle of the stream; the subtitle is kept as artist, and either one may be
         * null, which filterItems allows for.
         */
        String title;
        String artist;
        int imageId;
        /**
         * Resource id of the stream, used to look the resource up again on click and in getView.
         */
        int id;

        public PlaylistItem(String title, String artist, int imageId, int id) {
            this.title = title;
            this.artist = artist;
            this.imageId = imageId;
            this.id = id;
        }
    }
}
