package com.zalvinia.sarah.audio;

import static com.zalvinia.sarah.testing.LiveHome.answer;
import static com.zalvinia.sarah.testing.LiveHome.idle;
import static com.zalvinia.sarah.testing.LiveHome.rows;
import static com.zalvinia.sarah.testing.LiveHome.tapMenuRow;
import static com.zalvinia.sarah.testing.LiveHome.tapRow;
import static com.zalvinia.sarah.testing.LiveHome.text;
import static com.zalvinia.sarah.testing.LiveHome.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.EditSpeakerGroupActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.SpeakersGroupsActivity;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.fragments.MultiRoomAudioFragment;
import com.zalvinia.sarah.fragments.PlaylistFragment;
import com.zalvinia.sarah.testing.LiveHome;
import com.zalvinia.sarah.utils.Utils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Multi-room audio against the live hub: the library, playing, the player, speakers and speaker groups. */
@RunWith(RobolectricTestRunner.class)
public class MultiRoomAudioTest {

    private static final int PLAYER = 26;
    private static final int SPEAKER = 14;
    private static final int VOLUME = 35;

    /** Jobs 51 and 52: the menu opens the sources, a playlist its tracks, and a tapped track plays on the player. */
    @Test
    public void aTrackFromThePlaylistPlaysOnTheCurrentPlayer() throws Exception {
        try (LiveHome home = LiveHome.open()) {
            tapMenuRow(home.main, "Multiroom audio");
            idle(1000);
            MultiRoomAudioFragment sources = (MultiRoomAudioFragment) home.main.getCurrentFragment();
            tapRow((ListView) sources.getView().findViewById(R.id.listView), "Morning playlist");
            idle(1000);

            PlaylistFragment playlist = (PlaylistFragment) home.main.getCurrentFragment();
            assertEquals("Morning playlist", text(playlist.getView(), R.id.title));
            ListView tracks = playlist.getView().findViewById(R.id.listView);
            List<String> rows = rows(tracks);
            assertTrue(rows.toString(), rows.contains("First light") && rows.contains("Quiet morning"));

            tapRow(tracks, "Quiet morning");
            JsonObject status = onlyStatus(home, home.served("set_status", "device/" + PLAYER));
            assertEquals("core.multimedia.source", status.get("attribute").getAsString());
            assertEquals("202", status.get("value").getAsString());
            assertTrue(texts(miniPlayer(home.main)).contains("Quiet morning"));
        }
    }

    /**
     * Job 52 without a player (the home's one closed): the chosen speaker gets a new player for the track, which stays
     * when the app comes back and asks for the changes since.
     */
    @Test
    public void withoutAPlayerTheChosenSpeakerGetsANewOne() throws Exception {
        try (LiveHome home = LiveHome.open()) {
            miniPlayer(home.main).performClick();
            idle(1000);
            closeFullPlayer(home);
            Intent intent = new Intent(home.main, SpeakersGroupsActivity.class).putExtra("audio_resource_id", 201);
            SpeakersGroupsActivity speakers = home.start(SpeakersGroupsActivity.class, intent);
            idle(1000);
            ListView speakerRows = page(speakers, 0);
            ((CheckBox) speakerRows.getAdapter().getView(0, null, speakerRows).findViewById(R.id.enabledCheckbox)).performClick();
            speakers.findViewById(R.id.topBar).findViewById(R.id.btnDone).performClick();

            Message add = home.served("add", "device");
            JsonObject player = home.hub.data(add);
            assertEquals("service_audio_player", player.get("type").getAsString());
            assertEquals(SPEAKER, player.getAsJsonArray("child_devices").get(0).getAsInt());
            assertTrue(player.getAsJsonArray("status").toString(), player.getAsJsonArray("status").toString()
                    .contains("{\"attribute\":36,\"value\":\"201\"}"));
            assertTrue("the screen stays open after the hub's answer", speakers.isFinishing());
            int created = players().get(players().size() - 1);
            assertEquals("service_audio_player", Utils.data().getDevice(created).getType());
            assertEquals(1, players().size());

            home.pauseAndResume();
            home.served("get_database", "_data");
            assertEquals("service_audio_player", Utils.data().getDevice(created).getType());
            assertEquals(1, players().size());
            assertTrue(texts(miniPlayer(home.main)).contains("First light"));
        }
    }

    /** The players of the multiroom audio service, as the app stores them. */
    private static List<Integer> players() {
        Utils.data().invalidate();
        return Utils.data().getService("multiroom_audio").getStatus().getPlayers();
    }

    /** Job 53: play in the mini player; next, previous, stop, repeat and the volume (after a refusal too) in the full player, which closes it. */
    @Test
    public void playerControlsSendTheirCommands() throws Exception {
        try (LiveHome home = LiveHome.open()) {
            miniPlayer(home.main).findViewById(R.id.play_pause_container).performClick();
            assertEquals("play", onlyStatus(home, home.served("set_status", "device/" + PLAYER)).get("value").getAsString());

            miniPlayer(home.main).performClick();
            idle(1000);
            // next and previous move through the playlist, twice in a row too
            for (String[] step : new String[][]{{"next", "Quiet morning"}, {"next", "First light"}, {"previous", "Quiet morning"}}) {
                miniPlayer(home.main).findViewById(step[0].equals("next") ? R.id.forward : R.id.rew).performClick();
                assertEquals(step[0], onlyStatus(home, home.served("set_status", "device/" + PLAYER)).get("value").getAsString());
                assertTrue(texts(miniPlayer(home.main)).contains(step[1]));
            }
            View full = miniPlayer(home.main);
            full.findViewById(R.id.stop).performClick();
            assertEquals("stop", onlyStatus(home, home.served("set_status", "device/" + PLAYER)).get("value").getAsString());

            full = miniPlayer(home.main);
            full.findViewById(R.id.repeat).performClick();
            JsonObject repeat = onlyStatus(home, home.served("set_status", "device/" + PLAYER));
            assertEquals("core.multimedia.repeat", repeat.get("attribute").getAsString());
            assertEquals("true", repeat.get("value").getAsString());

            ((SeekBar) miniPlayer(home.main).findViewById(R.id.seekBar)).setProgress(70);
            JsonObject volume = onlyStatus(home, home.served("set_status", "device/" + PLAYER));
            assertEquals("core.multimedia.volume", volume.get("attribute").getAsString());
            assertEquals("70", volume.get("value").getAsString());
            // a volume change that the hub refuses leaves the next one free to go out
            home.hub.answer("set_status", "device/" + PLAYER, request -> LiveHome.error(request, "busy"));
            ((SeekBar) miniPlayer(home.main).findViewById(R.id.seekBar)).setProgress(60);
            home.served("set_status", "device/" + PLAYER);
            ((SeekBar) miniPlayer(home.main).findViewById(R.id.seekBar)).setProgress(50);
            assertEquals("50", onlyStatus(home, home.served("set_status", "device/" + PLAYER)).get("value").getAsString());

            closeFullPlayer(home);
            assertTrue(players().isEmpty());
            assertNull(Utils.data().getDevice(PLAYER));
        }
    }

    /** Job 54: the player's speakers screen sets the volumes; Done keeps the player on its speaker group. */
    @Test
    public void speakersScreenSetsVolumesAndKeepsThePlayersGroup() throws Exception {
        try (LiveHome home = LiveHome.open()) {
            miniPlayer(home.main).findViewById(R.id.icon_right).performClick();
            Intent intent = shadowOf(home.main).getNextStartedActivityForResult().intent;
            assertEquals(PLAYER, intent.getIntExtra("player_id", 0));
            SpeakersGroupsActivity speakers = home.start(SpeakersGroupsActivity.class, intent);
            idle(1000);

            ViewGroup speakersPage = (ViewGroup) page(speakers, 0).getParent();
            ((SeekBar) speakersPage.findViewById(R.id.seekBar)).setProgress(55);
            JsonObject master = onlyStatus(home, home.served("set_status", "device/" + PLAYER));
            assertEquals("55", master.get("value").getAsString());

            ListView speakerRows = page(speakers, 0);
            View speakerRow = speakerRows.getAdapter().getView(0, null, speakerRows);
            ((SeekBar) speakerRow.findViewById(R.id.seekBar)).setProgress(40);
            JsonObject speakerVolume = onlyStatus(home, home.served("set_status", "device/" + SPEAKER));
            assertEquals("core.multimedia.volume", speakerVolume.get("attribute").getAsString());
            assertEquals("40", speakerVolume.get("value").getAsString());

            speakers.findViewById(R.id.topBar).findViewById(R.id.btnDone).performClick();
            Message set = home.served("set", "device/" + PLAYER);
            assertEquals(1, home.hub.data(set).get("device_collection").getAsInt());
            assertTrue(home.hub.data(set).getAsJsonArray("status").toString()
                    .contains("{\"attribute\":" + VOLUME + ",\"value\":\"55\"}"));
            assertTrue("the screen stays open after the hub's answer", speakers.isFinishing());
        }
    }

    /** A speaker chosen on the screen stays chosen when the hub answers a volume change, and Done saves it. */
    @Test
    public void speakersChosenOnTheScreenAreSavedAfterAVolumeChange() throws Exception {
        try (LiveHome home = LiveHome.open()) {
            miniPlayer(home.main).findViewById(R.id.icon_right).performClick();
            Intent intent = shadowOf(home.main).getNextStartedActivityForResult().intent;
            SpeakersGroupsActivity speakers = home.start(SpeakersGroupsActivity.class, intent);
            idle(1000);

            ListView speakerRows = page(speakers, 0);
            speakerRows.getAdapter().getView(0, null, speakerRows).findViewById(R.id.enabledCheckbox).performClick();
            ((SeekBar) ((ViewGroup) speakerRows.getParent()).findViewById(R.id.seekBar)).setProgress(55);
            onlyStatus(home, home.served("set_status", "device/" + PLAYER));
            idle(1000);

            speakers.findViewById(R.id.topBar).findViewById(R.id.btnDone).performClick();
            Message set = home.served("set", "device/" + PLAYER);
            assertFalse("the player keeps no group", home.hub.data(set).has("device_collection"));
        }
    }

    /** Job 55: a new group is saved with its name and speakers; an existing one is renamed, then deleted after the question. */
    @Test
    public void speakerGroupsAreAddedAndDeleted() throws Exception {
        try (LiveHome home = LiveHome.open()) {
            EditSpeakerGroupActivity add = home.start(EditSpeakerGroupActivity.class,
                    new Intent(home.main, EditSpeakerGroupActivity.class));
            idle(1000);
            ((EditText) add.findViewById(R.id.edit)).setText("Kitchen");
            ListView rows = add.findViewById(R.id.listView);
            ((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.enabledCheckbox)).performClick();
            add.findViewById(R.id.btnSave).performClick();

            Message added = home.served("add", "device/collection");
            assertEquals("Kitchen", home.hub.data(added).get("title").getAsString());
            JsonArray items = home.hub.data(added).getAsJsonArray("items");
            assertEquals(1, items.size());
            assertEquals(SPEAKER, items.get(0).getAsJsonObject().get("device").getAsInt());
            assertTrue(add.isFinishing());
            SpeakersGroupsActivity groups = home.start(SpeakersGroupsActivity.class,
                    new Intent(home.main, SpeakersGroupsActivity.class).putExtra("audio_resource_id", 201));
            idle(1000);
            assertTrue(rows(page(groups, 1)).toString(), rows(page(groups, 1)).contains("Kitchen"));

            EditSpeakerGroupActivity edit = home.start(EditSpeakerGroupActivity.class,
                    new Intent(home.main, EditSpeakerGroupActivity.class).putExtra("group_id", 1));
            idle(1000);
            assertEquals("Ground floor speakers", text(edit.getWindow().getDecorView(), R.id.title));
            ((EditText) edit.findViewById(R.id.edit)).setText("Downstairs");
            edit.findViewById(R.id.btnSave).performClick();
            home.served("set", "device/collection/1");
            Utils.data().invalidate();
            assertEquals("Downstairs", Utils.data().getDeviceCollection(1).getTitle());

            edit = home.start(EditSpeakerGroupActivity.class,
                    new Intent(home.main, EditSpeakerGroupActivity.class).putExtra("group_id", 1));
            idle(1000);
            rows = edit.findViewById(R.id.listView);
            rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).performClick();
            idle(1000);
            answer(true);
            home.served("delete", "device/collection/1");
            assertTrue(edit.isFinishing());
            Utils.data().invalidate();
            assertNull(Utils.data().getDeviceCollection(1));
        }
    }

    /** Closes the open full player, answers the question with yes and waits for the hub's delete of the player. */
    private static void closeFullPlayer(LiveHome home) throws InterruptedException {
        miniPlayer(home.main).findViewById(R.id.player_close).performClick();
        answer(true);
        home.served("delete", "device/" + PLAYER);
    }

    /** The one attribute/value pair of a set_status request. */
    private static JsonObject onlyStatus(LiveHome home, Message request) {
        JsonArray status = home.hub.data(request).getAsJsonArray("status");
        assertEquals(status.toString(), 1, status.size());
        return status.get(0).getAsJsonObject();
    }

    /** The shown page of the player pager: the mini player, or the full one once opened. */
    private static View miniPlayer(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.playerViewPager);
        assertTrue("no player is shown", pager.getChildCount() > 0);
        return pager.getChildAt(0);
    }

    /** The list of the speakers (0) or groups (1) page of the speakers screen. */
    private static ListView page(SpeakersGroupsActivity speakers, int index) {
        ViewPager pager = speakers.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if ((page.findViewById(R.id.bottomButtons) != null) == (index == 1)) {
                return page.findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no page " + index);
    }
}
