package com.zalvinia.sarah.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: after an app update changes the database scheme, the user's dashboard layout survives the reload. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private static final String LAYOUT = "{user:{id:1,widget_items:[{id:5,widget_id:5,title:'Lights',sort_order:%d,is_visible:%b}]}}";

    private LocalHub hub;
    private volatile String hubLayout = String.format(LAYOUT, 3, false);

    @After
    public void close() {
        hub.close();
    }

    @Test
    public void dashboardLayoutSurvivesASchemeChange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        hub = LocalHub.start();
        hub.answer("get_database", "_data", request -> LocalHub.reply(request, "get_database_response",
                Utils.gson().fromJson(hubLayout, Updates.class)));
        hub.connectApp(context);
        hub.synchronise();

        // The stored database was written by an older version of the app.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Sarah.getInstance().getDatabasePath(context, LocalHub.SARAH_ID,
                LocalHub.CLIENT_ID), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE Scheme SET version = 59");
        db.close();
        hubLayout = String.format(LAYOUT, 0, true); // the hub only knows its default layout
        Sarah.getInstance().disconnect();

        hub.connectApp(context); // next app start
        assertNull("the database is new", Settings.getInstance().getSince());
        assertEquals(59, Settings.getInstance().getMigrationData().getSchemeVersion());
        hub.synchronise();

        Utils.data().invalidate();
        WidgetItem lights = Utils.data().getWidgetItems().get(0);
        assertEquals(5, lights.getId());
        assertEquals(3, lights.getSortOrder());
        assertFalse(lights.isVisible());
        assertNull(Settings.getInstance().getMigrationData());
    }
}
