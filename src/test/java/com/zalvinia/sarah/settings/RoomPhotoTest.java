package com.zalvinia.sarah.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.CropPhotoActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.fragments.RoomsPhotoFragment;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 73: a room photo picked from the library, cropped and kept on the device (demo mode). */
@RunWith(RobolectricTestRunner.class)
public class RoomPhotoTest {

    private MainActivity main;

    @Before
    public void openRoomsOfDemoHome() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(true);
        Sarah.getInstance().init(context, null);
        assertTrue(Sarah.getInstance().loadDemoData(context, "en"));
        Utils.data().invalidate();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btnNavRooms).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void leaveDemoMode() {
        Sarah.getInstance().removeListener(main);
        ShadowLooper.idleMainLooper();
        Utils.data().setDemoMode(false);
    }

    @Test
    public void croppedLibraryPhotoBecomesTheRoomHeader() throws Exception {
        RoomsPhotoFragment header = visiblePhotoHeader(main.getRootFragment(MainActivity.TAB_ROOMS));
        int roomId = header.getArguments().getInt(RoomsPhotoFragment.ARGUMENT_ROOM_ID);
        header.getView().performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = source.getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();

        ShadowActivity shadowMain = shadowOf(main);
        Intent pick = shadowMain.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowMain.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(libraryPhoto()));
        ShadowLooper.idleMainLooper();

        Intent crop = shadowMain.getNextStartedActivityForResult().intent;
        CropPhotoActivity cropper = Robolectric.buildActivity(CropPhotoActivity.class, crop).setup().get();
        cropper.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowMain.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertNotNull("photo kept on the device", Utils.getRoomPhoto(main, roomId));
        header = visiblePhotoHeader(main.getRootFragment(MainActivity.TAB_ROOMS));
        ImageView shown = header.getView().findViewById(R.id.photoImage);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertNotNull(shown.getDrawable());
    }

    private Uri libraryPhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(main.getCacheDir(), "library.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static RoomsPhotoFragment visiblePhotoHeader(Fragment parent) {
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (child == null || !child.isVisible()) {
                continue;
            }
            if (child instanceof RoomsPhotoFragment && child.getUserVisibleHint()) {
                return (RoomsPhotoFragment) child;
            }
            RoomsPhotoFragment found = visiblePhotoHeader(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
