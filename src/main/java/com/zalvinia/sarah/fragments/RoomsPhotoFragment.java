/*
 * Shows the photo of one room, chosen by the room id argument, and asks the enclosing
 * RoomsFragment to add a photo when the view is tapped. A locally stored photo is shown first; if
 * there is none but the room has a non-zero image id, that image is loaded; otherwise the image
 * view is hidden. When the room has no image, any locally stored photo for that room is deleted,
 * so it is not shown later.
 */
package com.zalvinia.sarah.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;

public class RoomsPhotoFragment extends SarahFragment {

    private static final String TAG = "RoomsPhotoFragment";

    public static final String ARGUMENT_ROOM_ID = "room_id";
    public static final String ARGUMENT_FLOOR_ID = "floor_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // getInt gives 0 when the key is absent.
        final int roomId = args.getInt(ARGUMENT_ROOM_ID);

        Area room = Utils.data().getArea(roomId);

        final View view = inflater.inflate(R.layout.rooms_photo_fragment, container, false);

        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Expects this fragment to sit two levels below a RoomsFragment; with any other
                // parent chain the cast fails.
                RoomsFragment roomsFragment = (RoomsFragment) getParentFragment().getParentFragment();
                roomsFragment.addPhoto(roomId);
            }
        });

        // A room missing from the data is replaced by an empty Area with the same id, so the image
        // checks below still have an object to read.
        if (room == null) {
            SarahLog.d(TAG, "Couldn't find room: " + roomId + " in database.");
            room = new Area();
            room.setId(roomId);
        }

        ImageView photoImage = view.findViewById(R.id.photoImage);

        SarahLog.d(TAG, "room image " + room.getImage());

        Bitmap photo = null;

        // An image id of null or 0 both mean the room has no image.
        if (room.getImage() != null && room.getImage() != 0) {
            photo = Utils.getRoomPhoto(getContext(), roomId);
            SarahLog.d(TAG, "room image photo local " + photo);
        } else {
            // the room has no image: remove any locally stored photo
            Utils.deleteRoomPhoto(getContext(), roomId);
        }

        if (photo != null) {
            SarahLog.d(TAG, "room image a");
            photoImage.setVisibility(View.VISIBLE);
            photoImage.setImageBitmap(photo);
        } else if (room.getImage() != null && room.getImage() != 0) {
            SarahLog.d(TAG, "room image b");
            photoImage.setVisibility(View.VISIBLE);
            // Loaded within a 640 by 640 pixel box, keeping the aspect ratio.
            UI.loadImageKeepAspect(room.getImage(), 640, 640, photoImage);
        } else {
            SarahLog.d(TAG, "room image c");
            photoImage.setVisibility(View.GONE);
        }

        return view;
    }


}
