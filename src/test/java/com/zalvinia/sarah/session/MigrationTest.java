/*
 * Checks that a stored dashboard layout survives a database scheme change. It logs in on one hub,
 * waits until a first sync stored a "since" value, and disconnects. It then edits the stored
 * SQLite file directly so the database looks older and has a changed widget layout. The next start
 * through LoginActivity must ask for a full database. Once the migration data is used up, widget 5
 * must keep the edited order and visibility.
 */
package com.zalvinia.sarah.session;

import static com.zalvinia.sarah.testing.Home.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

/** Job 12: after an app update changes the database scheme, the user's dashboard layout survives the reload. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private LocalHub hub;

    @After
    public void close() {
        hub.close();
    }

    @Test
    public void dashboardLayoutSurvivesASchemeChange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        hub = LocalHub.startWith("Home");
        hub.logIn();
        // A "since" value shows that the hub's database has been stored; the connection is closed
        // before the file is edited directly.
        idleUntil(() -> Settings.getInstance().getSince() != null);
        Sarah.getInstance().disconnect();

        // The stored database was written by an older version of the app, with its own dashboard layout.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Sarah.getInstance().getDatabasePath(context, "s1",
                SarahIds.loadSarahIds().get(0).getClientId()), null, SQLiteDatabase.OPEN_READWRITE);
        // Version 59 marks the scheme as older; widget 5 is given sort order 3 and made hidden,
        // the values asserted at the end.
        db.execSQL("UPDATE Scheme SET version = 59");
        db.execSQL("UPDATE WidgetItem SET sort_order = 3, is_visible = 0 WHERE id = 5");
        // The file is closed before the app opens it again.
        db.close();

        // next app start: a new database, all of the hub's data, whose layout the stored one replaces
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        // create() alone has LoginActivity start MainActivity; only that recorded intent is built
        // and set up.
        Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup();
        Message request = hub.awaitRequest("get_database", "_data", 20000);
        assertNull("the database is new", hub.data(request).get("since"));
        // Waits until the migration data has been used and cleared and a new "since" value is
        // stored.
        idleUntil(() -> Settings.getInstance().getMigrationData() == null && Settings.getInstance().getSince() != null);

        // Cached data is dropped so the widget list is read fresh from the new database.
        Utils.data().invalidate();
        WidgetItem lights = null;
        // The loop keeps the item with id 5; if none matches, lights stays null and the assertions
        // below throw.
        for (WidgetItem item : Utils.data().getWidgetItems()) {
            lights = item.getId() == 5 ? item : lights;
        }
        assertEquals(3, lights.getSortOrder());
        assertFalse(lights.isVisible());
    }
}
