/*
 * Drives the Rooms tab of the demo home through setting a room photo. It taps the visible photo
 * header, picks the second entry of the source dialog, and answers the pick intent with a
 * generated PNG. It then runs CropPhotoActivity and passes its result back to MainActivity. The
 * test checks that Utils keeps a photo for the room and that the header shows it.
 * visiblePhotoHeader searches the fragment tree depth first for the header being shown.
 */
package com.zalvinia.sarah.settings;

import static com.zalvinia.sarah.testing.DemoHome.idle;
import static com.zalvinia.sarah.testing.DemoHome.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.zalvinia.sarah.fragments.RoomsPhotoFragment;
import com.zalvinia.sarah.testing.DemoHome;
import com.zalvinia.sarah.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 73: a room photo picked from the library, cropped and kept on the device (demo mode). Run
 * in native graphics, where decoding the photo file needs java.io opened to the app.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RoomPhotoTest {

    @Rule
    public final DemoHome home = DemoHome.start();
    private final MainActivity main = home.main;

    @Before
    public void openRoomsOfDemoHome() {
        tap(main.findViewById(R.id.btnNavRooms));
    }

    @Test
    public void croppedLibraryPhotoBecomesTheRoomHeader() throws Exception {
        RoomsPhotoFragment header = visiblePhotoHeader(main.getRootFragment(MainActivity.TAB_ROOMS));
        // The room id is read before any tapping, so the stored photo can be looked up for this
        // room afterwards.
        int roomId = header.getArguments().getInt(RoomsPhotoFragment.ARGUMENT_ROOM_ID);
        tap(header.getView());

        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = source.getListView();
        // The entry at position 1 is the one whose tap starts the ACTION_PICK intent asserted
        // below.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idle();

        ShadowActivity shadowMain = shadowOf(main);
        Intent pick = shadowMain.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's answer is delivered to main as a RESULT_OK intent carrying the file URI.
        shadowMain.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(libraryPhoto()));
        idle();

        Intent crop = shadowMain.getNextStartedActivityForResult().intent;
        // The crop intent is built into a real CropPhotoActivity; its OK sets RESULT_OK, and its
        // result intent is passed back to main.
        CropPhotoActivity cropper = Robolectric.buildActivity(CropPhotoActivity.class, crop).setup().get();
        cropper.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowMain.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        idle();

        assertNotNull("photo kept on the device", Utils.getRoomPhoto(main, roomId));
        // The header is looked up again after the result, so the check is on the header shown now.
        header = visiblePhotoHeader(main.getRootFragment(MainActivity.TAB_ROOMS));
        ImageView shown = header.getView().findViewById(R.id.photoImage);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertNotNull(shown.getDrawable());
    }

    private Uri libraryPhoto() throws Exception {
        // An 800 by 600 bitmap filled with one colour is written as PNG at quality 100 into the
        // cache dir; try-with-resources closes the stream before the file URI is returned.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(main.getCacheDir(), "library.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * The search goes depth first over child fragments. It skips null entries and fragments that
     * are not visible, together with everything below them. A RoomsPhotoFragment is returned only
     * if its user-visible hint is true; otherwise its own children are searched. It returns null
     * when nothing matches.
     */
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
