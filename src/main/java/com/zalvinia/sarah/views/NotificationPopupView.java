/*
 * Turns a push notification record into a banner that slides in from the top of the screen. init
 * inflates the layout, caches its parts and wires the close icon. setup fills in the title and
 * message and looks up the linked device, area or service in Utils.data(). It also colours the
 * banner by notification type and wires the centre button to open the linked target in
 * SarahActivity. The caller runs setup before show; show slides the view down from one view height
 * above its place, and hide slides it back up without changing its visibility.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahNotificationHandler;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.fragments.DetailsFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.List;

public class NotificationPopupView extends RelativeLayout {

	private static final String TAG = "NotificationPopupView";

	private ImageView closeIcon;

	/**
	 * Length in milliseconds of both the show and the hide slide animations.
	 */
	private static final long DURATION = 500;

	private View topLine;

	private View bottomLine;

	private View titleContainer;

	private View buttonContainer;

	TextView titleTextView;
	TextView messageTextView;
	TextView centerButtonTextView;

	public NotificationPopupView(Context context) {
		super(context);
		init(context);
	}

	public NotificationPopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public NotificationPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The layout is inflated straight into this RelativeLayout (attachToRoot true), so the
	 * findViewById calls below search its own children; every constructor runs this before any
	 * other method can.
	 */
	public void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.notification_popup_layout, this, true);

		topLine = findViewById(R.id.top_line);
		bottomLine = findViewById(R.id.bottom_line);
		titleContainer = findViewById(R.id.title_container);
		buttonContainer = findViewById(R.id.button_container);
		titleTextView = findViewById(R.id.title);
		messageTextView = findViewById(R.id.message);
		centerButtonTextView = findViewById(R.id.center_button);

		closeIcon = findViewById(R.id.close_btn);
		closeIcon.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				hide();
			}
		});
		// A click listener makes the popup clickable, so taps on its empty space are taken here
		// and only logged instead of reaching views underneath.
		setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				SarahLog.d(TAG,"popup clicked");
			}
		});
	}

	/**
	 * A floor id paired with a room id; the pair (0, 0) is what switchToArea returns when it finds
	 * no match.
	 */
	private static class AreaRoom {

		int area;
		int room;

		public AreaRoom(int area, int room) {
			this.area = area;
			this.room = room;
		}
	}

	/**
	 * Looks the id up among floors first. A floor id with rooms gives (floor, first room), and a
	 * room under a floor gives (that floor, room). Otherwise it checks the root's direct children,
	 * where room 7 gives (root id, 7). An unknown id gives (0, 0).
	 */
	public AreaRoom switchToArea(int id) {
		AreaRoom result = new AreaRoom(0, 0);

		Area area = Utils.data().getArea(id);
		if (area != null) {
			List<Area> floors = Utils.data().getFloors();
			if (floors != null) {
				for (Area floor : floors) {
					if (floor.getId() == area.getId()) {
						// A matching floor with no rooms returns nothing here, so the loop goes on
						// and the search can still end in the root fallback.
						if (floor.getChildren().size() > 0) {
							return new AreaRoom(floor.getId(), floor.getChildren().get(0).getId());
						}
					} else {
						if (floor.getChildren() != null) {
							for (Area room : floor.getChildren()) {
								if (room.getId() == area.getId()) {
									return new AreaRoom(floor.getId(), room.getId());
								}
							}
						}
					}
				}
			}

			// Only reached when no floor produced a result; getRoot must not return null here.
			Area root = Utils.data().getRoot();
			List<Area> rooms = root.getChildren();
			if (rooms != null) {
				for (Area room : rooms) {
					if (room.getId() == id) {
						return new AreaRoom(root.getId(), id);
					}
				}
			}

		}
		// TODO handle situation if area is not found;
		return result;
	}

	public void setup(final SarahNotificationHandler.NotificationDAO notification, final SarahActivity sarahActivity) {
		final int type = notification.type;
		final String title = notification.title;
		final String message = notification.message;

		Device device = null;
		Area area = null;
		Service service = null;

		// The ids arrive as strings; Integer.valueOf throws NumberFormatException if one is not a
		// number.
		if (notification.deviceId != null) {
			device = Utils.data().getDevice(Integer.valueOf(notification.deviceId));
		}
		if (notification.areaId != null) {
			area = Utils.data().getArea(Integer.valueOf(notification.areaId));
		}
		if (notification.serviceId != null) {
			service = Utils.data().getService(Integer.valueOf(notification.serviceId));
		}

		titleTextView.setText(title);
		messageTextView.setText(message);

		// Device wins over area and area over service for deciding whether to show the button. The
		// click handler below checks device, then service, then area.
		Object objectToUse = null;
		if (device != null) {
			objectToUse = device;
		} else if (area != null) {
			objectToUse = area;
		} else if (service != null) {
			objectToUse = service;
		}

		SarahLog.d(TAG, "device " + device + " area " + area + " service " + service);

		if (objectToUse != null) {
			buttonContainer.setVisibility(VISIBLE);
			final Device clickedDevice = device;
			final Service clickedService = service;
			final Area clickedArea = area;
			centerButtonTextView.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					hide();
					if (clickedDevice != null) {
						SarahLog.d(TAG, "DEVICE " + notification.deviceId);
						DetailsFragment fragment = new DetailsFragment();
						Bundle bundle = new Bundle();
						bundle.putInt("device_id", clickedDevice.getId());
						fragment.setArguments(bundle);
						sarahActivity.pushFragment(fragment, true);
					} else if (clickedService != null) {
						SarahLog.d(TAG, "SERVICE " + notification.serviceId);
						sarahActivity.openService(clickedService);
					} else if (clickedArea != null) {

						SarahLog.d(TAG, "AREA " + notification.areaId);
						// The floor and room are saved in Settings before the tab switch, so the
						// rooms tab opens on them.
						AreaRoom areaRoom = switchToArea(clickedArea.getId());
						Settings.getInstance().setLastFloorId(areaRoom.area);
						Settings.getInstance().setLastRoomId(areaRoom.room);
						sarahActivity.switchToTab(SarahActivity.TAB_ROOMS);
					}
				}
			});

		} else {
			// With no linked target the button stays hidden and the bottom line is drawn black.
			bottomLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
		}
		// Types 0 and 1 get the fatal styling with the top line and a red message area. Types 2
		// and 3 get only a red title bar. The default label sits just before case 4, so any other
		// value falls through to the info styling.
		switch (type) {
			case 0: // fatal
			case 1:
				if (title == null) {
					titleTextView.setText(R.string.FATAL_PUSH_TITLE);
				}
				topLine.setVisibility(VISIBLE);
				titleContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.deepRed));
				messageTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.deepRed));

				break;
			case 2: // error
			case 3:
				if (title == null) {
					titleTextView.setText(R.string.ERROR_PUSH_TITLE);
				}
				titleContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.deepRed));
				break;
			default:
			case 4: // info
				if (title == null) {
					titleTextView.setText(R.string.INFO_PUSH_TITLE);
				}
				bottomLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));

				break;
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
		// Starts the view one full height above its resting place; if it has not been laid out
		// yet, getHeight is 0 and it appears without sliding.
		setTranslationY(-getHeight());
		ViewCompat.animate(this).translationY(0).setDuration(DURATION);
		SarahLog.d(TAG, "popup show ");
	}

	private void hide() {
		ViewCompat.animate(this).translationY(-getHeight()).setDuration(DURATION);
	}
}
