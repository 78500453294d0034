package com.zalvinia.sarah.fragments;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Event;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.utils.VideoCache;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTabLayout;
import com.zalvinia.sarah.views.SarahTextView;
import com.dalrono.mobotixtest.MxPEGPlayView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one surveillance device with a still image, recorded video or live view, plus a pull-down
 * drawer whose height follows the media's aspect ratio and a pager of event lists. In landscape a
 * device list sits beside it. Arguments carry only the device id, and the device is looked up when
 * the view is built.
 */
public class SurveillanceDetailsFragment extends CameraFragment {

	private static final String ARGUMENT_DEVICE_ID = "device_id";

	/**
	 * Passes the id through the arguments Bundle so the fragment can be recreated by the system.
	 * onCreateView reads it only while the deviceId field is still 0.
	 */
	public static SurveillanceDetailsFragment getInstance(int deviceId) {
		SurveillanceDetailsFragment fragment = new SurveillanceDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARGUMENT_DEVICE_ID, deviceId);
		fragment.setArguments(bundle);
		return fragment;
	}

	private View view;
	private View tabsContainer;
	private VideoView videoView;
	private MxPEGPlayView mobotixView;

	private ImageView imageView;
	private ProgressBar videoProgressBar;
	private SarahTextView liveIndicator;
	private SarahTextView eventIndicator;
	private ImageView btnExpand;
	private SarahButton btnWatchLive;
	private ViewPager pager;
	private LinearLayout drawer;

	/**
	 * Restored when the expand button toggles back, because expanding sets the ratio to 0.
	 */
	private float prevAspectRatio; // value of the aspect ratio before we expand the image view
	private boolean isExpanded = false;
	/**
	 * Together with mobotixReady, records which player holds loaded media. Only this class sets
	 * them, and every assignment leaves at most one of the two true.
	 */
	private boolean axisReady;
	private boolean mobotixReady;

	private Event event;
	private Device device;
	/**
	 * 0 means no device chosen yet. A non-zero value kept from an earlier view takes precedence
	 * over the argument.
	 */
	private int deviceId;
	private boolean live;

	// list view (visible only in landscape mode)
	private ListView listView;
	private DeviceListAdapter adapter;
	/**
	 * True only in landscape when the argument id matched no device, so the user must pick one
	 * from the list.
	 */
	private boolean showList;

	private float drawerOpenedAmount = 1; // 1 = drawer fully open, 0 = drawer closed
	private boolean drawerOpen = true; // whether the drawer last settled in the open position
	private SarahTabLayout tabLayout;

	private SurveillancePagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Portrait and landscape use different layouts, and only the landscape one has listView
		// and btnExpand.
		int layout = UI.isPortrait(getContext()) ? R.layout.surveillance_details_fragment : R.layout.surveillance_tablet_fragment;
		view = inflater.inflate(layout, container, false);

		setupDemoModeIndicator(view);

		if (deviceId == 0) {
			deviceId = getArguments().getInt(ARGUMENT_DEVICE_ID);
		}
		device = Utils.data().getDevice(deviceId);
		if (device != null) {
			SarahTextView titleView = view.findViewById(R.id.title);
			titleView.setText(device.getTitle());
		}

		if (!UI.isPortrait(getContext())) {
			// Only a known device hides the list; an unknown or zero id leaves it visible.
			showList = (device == null);
			listView = view.findViewById(R.id.listView);
			listView.setVisibility(showList ? View.VISIBLE : View.GONE);

			adapter = new DeviceListAdapter("surveillance", new DeviceListSelectionChecker() {
				@Override
				public boolean isSelected(Device device) {
					// Marks the row of the currently shown device; the adapter is refreshed in
					// selectDevice after deviceId changes.
					return device.getId() == deviceId;
				}
			});

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					selectDevice(getView(), adapter.getItem(position).getId());
				}
			});

			btnExpand = view.findViewById(R.id.btnExpand);
			btnExpand.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					isExpanded = !isExpanded;
					if(isExpanded) {
						listView.setVisibility(View.GONE);
						tabsContainer.setVisibility(View.GONE);
						openDrawer();
						// The ratio is saved before being set to 0, so collapsing again restores
						// the same media height.
						prevAspectRatio = getAspectRatio();
						setAspectRatio(0);
					} else {
						listView.setVisibility(showList ? View.VISIBLE : View.GONE);
						tabsContainer.setVisibility(View.VISIBLE);
						setAspectRatio(prevAspectRatio);
					}
				}
			});

		}

		imageView = view.findViewById(R.id.imageView);
		videoProgressBar = view.findViewById(R.id.videoProgressBar);
		videoContainer = view.findViewById(R.id.videoContainer);
		mobotixView = view.findViewById(R.id.mobotixView);
		videoView = view.findViewById(R.id.videoView);
		videoView.setVisibility(View.GONE);
		imageView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				// playPause() returns the new state, so the listener is told about playing or
				// paused. If neither player is ready it returns false and playerPaused is
				// reported.
				boolean isPlaying = playPause();
				if (playerStateChangeListener != null) {
					if (isPlaying) {
						playerStateChangeListener.playerStarted();
					} else {
						playerStateChangeListener.playerPaused();
					}
				}
			}
		});

		liveIndicator = view.findViewById(R.id.liveIndicator);
		eventIndicator = view.findViewById(R.id.eventIndicator);

		ImageButton btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				getSarahActivity().popFragment(SurveillanceDetailsFragment.this, true);
			}
		});

		drawer = view.findViewById(R.id.drawer);

		tabLayout = view.findViewById(R.id.tabs);
		tabLayout.setTabTouchListener(tabLayoutTouchListener);

		tabsContainer = view.findViewById(R.id.tabsContainer);
		tabsContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true to consume ACTION_DOWN, so this view keeps receiving the move and
				// up events that drive the drawer.
				tabLayoutTouchListener.onTouch(v, event);
				return true;
			}
		});

		btnWatchLive = view.findViewById(R.id.btnWatchLive);
		btnWatchLive.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				if (Utils.data().isDemoMode()) {
					showMessage(R.string.DEMO_MODE_ALERT_TITLE, R.string.DEMO_MODE_ALERT_TEXT);
				} else {
					if (device != null) {
						// Ignored when no device was found, since updateLive(true) passes device
						// to setupCamera.
						updateLive(!live);
					}
				}
			}
		});

		pager = view.findViewById(R.id.pager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Reapplies the stored drawer position to the new view. With the default of 1 the top
		// margin is 0.
		setDrawerOpen(drawerOpenedAmount);
		if (deviceId != 0) {
			selectDevice(view, deviceId);
			if (listView != null) {
				listView.setVisibility(showList ? View.VISIBLE : View.GONE);
			}
		} else {
			// With no id, the first listed device is shown, and the list stays visible so another
			// can be chosen.
			if (adapter != null && adapter.getItems().size() > 0) {
				selectDevice(view, adapter.getItem(0).getId());
			}
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	private int sliding; // 0 = idle, 1 = touched, 2 = dragging the drawer
	private float startY;
	private float lastY;
	private float velocity;
	private long lastTime;

	public static final int ALL = 0;
	public static final int TODAY = 1;
	/**
	 * Pixels the finger must travel from the touch-down point before a touch counts as a drag
	 * rather than a tap.
	 */
	private static final float SLIDE_DELTA = 10;

	/**
	 * Shared by the tab strip and its container. It turns vertical drags into drawer movement and
	 * snaps the drawer open or closed on release. Its return value tells the caller whether the
	 * drawer amount changed.
	 */
	private View.OnTouchListener tabLayoutTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean changed = false;
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					sliding = 1;
					startY = event.getRawY();
					lastY = startY;
					lastTime = event.getEventTime();
					break;
				case MotionEvent.ACTION_MOVE:
					float y = event.getRawY();
					long t = event.getEventTime();
					float dy = y - lastY;
					// Time is in milliseconds. The +1 keeps dt above zero when two events share a
					// timestamp.
					float dt = t - lastTime + 1;
					// lastY and lastTime are set only on ACTION_DOWN, so this is the average speed
					// in px/ms since the touch began. Example: 30 px up in 20 ms gives -30/21 ≈
					// -1.43.
					velocity = dy / dt;
					float delta = Math.abs(startY - event.getRawY());
					if(sliding == 1 && delta > SLIDE_DELTA) {
						sliding = 2;
					}
					if(sliding == 2) {
						float drawerHeight = getDrawerHeight();
						// startY is reset after each step, so each move adds only its own offset.
						// Example: drawer height 400, amount 1, a 100 px upward step gives 1 -
						// 0.25 = 0.75.
						float amount = drawerOpenedAmount + (event.getRawY() - startY) / drawerHeight;
						startY = event.getRawY();
						if(amount < 0) {
							amount = 0;
						} else if(amount > 1) {
							amount = 1;
						}
						changed = drawerOpenedAmount != amount;
						setDrawerOpen(amount);
					}
					break;
				// Any other action, such as up or cancel, ends the gesture. A tap that never
				// reached state 2 leaves the drawer alone.
				default:
					if(sliding == 2) {
						if (drawerOpen) {
							// From an open drawer, an upward flick faster than 0.5 px/ms closes
							// it; otherwise it snaps to whichever end is nearer. A closed drawer
							// opens on a downward flick of the same speed.
							if (velocity < -0.5) {
								changed = drawerOpenedAmount != 0;
								animateDrawer(drawerOpenedAmount, 0);
							} else if (drawerOpenedAmount > 0.5) {
								changed = drawerOpenedAmount != 1;
								animateDrawer(drawerOpenedAmount, 1);
							} else {
								changed = drawerOpenedAmount != 0;
								animateDrawer(drawerOpenedAmount, 0);
							}
						} else {
							if (velocity > 0.5) {
								changed = drawerOpenedAmount != 1;
								animateDrawer(drawerOpenedAmount, 1);
							} else if (drawerOpenedAmount > 0.5) {
								changed = drawerOpenedAmount != 1;
								animateDrawer(drawerOpenedAmount, 1);
							} else {
								changed = drawerOpenedAmount != 0;
								animateDrawer(drawerOpenedAmount, 0);
							}
						}
					}
					sliding = 0;
					break;
			}
			return changed;
		}
	};


	private void setupPager() {
		// A new adapter is built on every device change, with two pages for the ALL and TODAY
		// filters, both bound to the current deviceId.
		pagerAdapter = new SurveillancePagerAdapter(getChildFragmentManager());
		pagerAdapter.addFragment(SurveillanceInternalFragment.newInstance(deviceId, ALL), getString(R.string.SYSTEM_EVENTS_FILTER_ALL));
		pagerAdapter.addFragment(SurveillanceInternalFragment.newInstance(deviceId, TODAY), getString(R.string.SURV_FILTER_TODAY));
		pager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(pager);
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Drives whichever player is ready to the requested state, checking the video player before
	 * the mobotix one. It returns the requested value even when neither player is ready and
	 * nothing happened.
	 */
	public boolean playPause(boolean play) {
		if (axisReady) {
			if (play) {
				if (!videoView.isPlaying()) {
					videoView.start();
					videoView.setVisibility(View.VISIBLE);
				}
			} else {
				if (videoView.isPlaying()) {
					videoView.pause();
				}
			}
			imageView.setImageBitmap(null);
		} else if (mobotixReady) {
			if (play) {
				if (mobotixView.getIsRunning()) {
					if (mobotixView.getIsPaused()) {
						mobotixView.resume();
					}
				} else {
					mobotixView.setVisibility(View.VISIBLE);
					mobotixView.start();
				}
			} else {
				if (mobotixView.getIsRunning() && !mobotixView.getIsPaused()) {
					mobotixView.pause();
				}
			}
		}
		return play;
	}

	/**
	 * Toggles the ready player and returns whether it now plays. It returns false when neither
	 * player is ready or when it has just paused.
	 */
	public boolean playPause() {
		boolean isPlaying = false;
		if (axisReady) {
			if (videoView.isPlaying()) {
				videoView.pause();
			} else {
				videoView.start();
				videoView.setVisibility(View.VISIBLE);
				isPlaying = true;
			}
			imageView.setImageBitmap(null);
		} else if (mobotixReady) {
			if (mobotixView.getIsRunning()) {
				if (mobotixView.getIsPaused()) {
					mobotixView.resume();
					isPlaying = true;
				} else {
					mobotixView.pause();
				}
			} else {
				mobotixView.setVisibility(View.VISIBLE);
				mobotixView.start();
				isPlaying = true;
			}
			imageView.setImageBitmap(null);
		}
		return isPlaying;
	}

	/**
	 * Switches the button, the indicators and the pager pages between live and recorded mode.
	 * Going live clears the selected event, hides the still image and enables audio.
	 */
	public void updateLive(boolean live) {
		this.live = live;
		if (live) {
			btnWatchLive.setBackgroundResource(R.drawable.btn_big_blue);
			btnWatchLive.setText(R.string.SURV_STOP_LIVE_VIDEO);
			liveIndicator.setVisibility(View.VISIBLE);
			setupCamera(view, device);
			event = null;
			eventIndicator.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			setAudio(true);
		} else {
			btnWatchLive.setBackgroundResource(R.drawable.btn_big_grey);
			btnWatchLive.setText(R.string.SURV_WATCH_LIVE_VIDEO);
			liveIndicator.setVisibility(View.GONE);
			// Leaving live mode pauses the mobotix stream but leaves the video player as it is.
			pauseMobotix("");
		}
		// pagerAdapter is null until selectDevice has run setupPager.
		if (pagerAdapter != null) {
			pagerAdapter.setLive(live);
		}
	}

	@Override
	public void messageArrived(Message message) {
		if (pagerAdapter != null) {
			pagerAdapter.messageArrived(message);
		}
	}

	/**
	 * Shows a recorded event: its image loads right away and its video loads asynchronously. Both
	 * ready flags are cleared first, so play and pause do nothing until loading completes.
	 */
	public void setEvent(Event event) {
		this.axisReady = false;
		this.mobotixReady = false;
		this.event = event;
		Resource image = event.getImage();
		final Resource video = event.getVideo();
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.VISIBLE);

		if (image != null) {
			int width = image.getWidth();
			int height = image.getHeight();
			if (width > 0 && height > 0) {
				// The ratio is height over width. Example: a 1920x1080 image gives 0.5625. The
				// drawer is then opened so the resized media is visible.
				setAspectRatio((float) height / width);
				animateDrawer(drawerOpenedAmount, 1);
			}
			UI.loadImage(image.getId(), image.getFileExtension(), width, height, imageView);
		}
		if (video != null) {
			// Video dimensions size the view only when the event has no image.
			if (image == null) {
				int width = video.getWidth();
				int height = video.getHeight();
				if (width > 0 && height > 0) {
					setAspectRatio((float) height / width);
					animateDrawer(drawerOpenedAmount, 1);
				}
			}
			showWait();
			UI.loadVideo(getContext(), video.getId(), new VideoCache.Callback() {
				@Override
				public void loaded(File file) {
					hideWait();
					// The mime type picks the player. Mobotix content goes to setupMobotix, and
					// anything else goes to the standard VideoView.
					if (video.getMimeType().contains("mxpeg")) {
						setupMobotix(view, null, null, null, file);
						setAudio(true);
						axisReady = false;
						mobotixReady = true;
					} else {
						videoView.setVisibility(View.VISIBLE);
						videoView.setVideoURI(Uri.fromFile(file));
						videoView.start();
						// start, seek to 100 ms, then pause leaves the loaded video paused near
						// its start, ready for playPause to resume it.
						videoView.seekTo(100);
						videoView.pause();
						axisReady = true;
						mobotixReady = false;
					}
				}
			});
		}

		eventIndicator.setVisibility(View.VISIBLE);
		SimpleDateFormat sdf = Utils.getSarahDateFormat(getContext().getString(R.string.DATE_TIME_PATTERN));
		eventIndicator.setText(sdf.format(event.getCreatedAt()));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) eventIndicator.getLayoutParams();
		// addRule adds to the existing params, so the alignment set here depends on the current
		// orientation.
		params.addRule(UI.isPortrait(getContext()) ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		eventIndicator.setLayoutParams(params);

		RelativeLayout.LayoutParams liveParams = (RelativeLayout.LayoutParams) liveIndicator.getLayoutParams();
		liveParams.addRule(!UI.isPortrait(getContext()) ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		liveIndicator.setLayoutParams(liveParams);
	}

	public Event getEvent() {
		return event;
	}

	@Override
	public void showWait() {
		videoProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideWait() {
		videoProgressBar.setVisibility(View.GONE);
	}

	public void openDrawer() {
		animateDrawer(drawerOpenedAmount, 1);
	}

	/**
	 * Slides the drawer by a negative top margin of (amount - 1) * height. Example: height 500 at
	 * amount 0.4 gives -300; 0 hides the full height and 1 gives 0.
	 */
	private void setDrawerOpen(float amount) {
		float drawerHeight = getDrawerHeight();
		int margin = (int) (amount * drawerHeight - drawerHeight);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) drawer.getLayoutParams();
		params.topMargin = margin;
		drawer.setLayoutParams(params);
		drawerOpenedAmount = amount;
	}

	/**
	 * Moves the drawer linearly from start to end over 100 ms. The animation runs on tabLayout
	 * only to get per-frame callbacks; the position itself comes from setDrawerOpen.
	 */
	public void animateDrawer(final float start, final float end) {
		Animation drawerAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				setDrawerOpen(start + (end - start) * interpolatedTime);
			}
		};
		drawerAnimation.setDuration(100);
		drawerAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Sets the exact end value in case the last frame stopped short. drawerOpen
				// changes only here, so a drag that is not released keeps the old state for the
				// flick rules.
				setDrawerOpen(end);
				drawerOpen = end == 1;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		tabLayout.startAnimation(drawerAnimation);
	}

	public float getDrawerOpenedAmount() {
		return drawerOpenedAmount;
	}

	public View.OnTouchListener getTabLayoutTouchListener() {
		return tabLayoutTouchListener;
	}

	/**
	 * Keeps its page fragments in a list and returns the same instances from getItem, so the
	 * parent can forward live state and messages to them directly.
	 */
	private class SurveillancePagerAdapter extends FragmentStatePagerAdapter {
		private final List<SurveillanceInternalFragment> fragmentList = new ArrayList<>();
		private final List<String> fragmentTitleList = new ArrayList<>();

		public SurveillancePagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-add every page on notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		public void addFragment(SurveillanceInternalFragment fragment, String title) {
			fragmentList.add(fragment);
			fragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragmentTitleList.get(position);
		}

		public void onShow() {
			for (SarahFragment fragment : fragmentList) {
				fragment.onShow();
			}
		}

		public void messageArrived(Message message) {
			for (SarahFragment fragment : fragmentList) {
				fragment.messageArrived(message);
			}
		}

		public void setLive(boolean live) {
			for (SurveillanceInternalFragment fragment : fragmentList) {
				fragment.setLive(live);
			}
		}

		@Override
		public Parcelable saveState() {
			// Returning null means no page state is restored after recreation; setupPager builds
			// fresh pages instead.
			return null;
		}
	}

	/**
	 * Unknown ids are ignored. Otherwise it stops and hides whichever player was active before
	 * clearing the ready flags, leaves live mode, and builds a new pager for the device.
	 */
	private void selectDevice(View view, int deviceId) {
		Device device = Utils.data().getDevice(deviceId);
		if (device != null) {
			this.device = device;
			this.event = null;
			imageView.setImageBitmap(null);
			imageView.setVisibility(View.VISIBLE);
			this.deviceId = deviceId;
			device = Utils.data().getDevice(deviceId);
			// Must run before the flags are cleared below, or it could not tell which player to
			// pause.
			playPause(false);
			if (axisReady) {
				videoView.setVisibility(View.GONE);
			} else {
				if (mobotixReady) {
					mobotixView.setVisibility(View.GONE);
				}
			}
			axisReady = false;
			mobotixReady = false;
			SarahTextView titleView = view.findViewById(R.id.title);
			titleView.setText(device.getTitle());
			// Runs before setupPager, so the live state goes to the previous pager's pages; the
			// new pages come from setupPager.
			updateLive(false);
			setupPager();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private int getBottomBarWidth() {
		int maxBottomBarWidth = getResources().getDimensionPixelSize(R.dimen.max_bottom_bar_width);
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Example: a 1080 px wide screen with a 600 px maximum gives 600.
		return Math.min(metrics.widthPixels, maxBottomBarWidth);
	}

	private float getDrawerHeight() {
		//drawer height depends on the full width, button container height and the aspect ratio
		int width = getBottomBarWidth();
		int buttonContainerHeight = getResources().getDimensionPixelSize(R.dimen.button_container_height);
		float aspectRatio = getAspectRatio();
		// Example: width 600, ratio 0.5625 and a 120 px button container give 457.5 px.
		float drawerHeight = width * aspectRatio + buttonContainerHeight;

		if (!UI.isPortrait(getContext()) && videoContainer != null) {
			int videoContainerHeight = videoContainer.getMeasuredHeight();
			// The height stays 0 until the container has been laid out, and until then the
			// computed value is kept.
			if (videoContainerHeight > 0) {
				drawerHeight = videoContainerHeight;
			}
		}
		return drawerHeight;
	}
}
