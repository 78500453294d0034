/*
 * Runs the app's main screen. On creation it either starts demo mode or picks a stored server
 * identity and connects the shared Sarah client. It then builds the tab navigation, opens the
 * configured start screen, registers for push notifications and shows any notification carried by
 * the launching intent. Backend replies arrive through messageArrived. That method tracks database
 * sync, clock correction, push settings and pending status requests, refreshes the audio players
 * and the alarm state, and then passes each message to the current fragment. A ViewPager shows one
 * mini or full player page per multiroom audio device, and volume changes are queued per device
 * and sent one batch at a time. The activity also runs photo capture, picking and cropping, icon
 * selection and runtime permission requests.
 */
package com.zalvinia.sarah.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.NotificationHubRegistrationIntentService;
import com.zalvinia.sarah.NotificationSettings;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahNotificationHandler;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.AttributeValue;
import com.zalvinia.sarah.data.Data;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.PingResponse;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.ServerInfo;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.data.SetStatus;
import com.zalvinia.sarah.data.User;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.dialogs.SecurityAlarmDialogFragment;
import com.zalvinia.sarah.dialogs.SecurityArmedDialogFragment;
import com.zalvinia.sarah.fragments.IntercomDetailsFragment;
import com.zalvinia.sarah.fragments.IntercomTabletFragment;
import com.zalvinia.sarah.fragments.MenuFragment;
import com.zalvinia.sarah.fragments.MultiRoomAudioFragment;
import com.zalvinia.sarah.fragments.PlaylistFragment;
import com.zalvinia.sarah.fragments.RoomsFragment;
import com.zalvinia.sarah.fragments.SecurityAlarmFragment;
import com.zalvinia.sarah.fragments.SecurityCodeEnterFragment;
import com.zalvinia.sarah.fragments.SecurityFragment;
import com.zalvinia.sarah.fragments.SelectStartViewSarahFragment;
import com.zalvinia.sarah.utils.Crypto;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.SarahId;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.NotificationPopupView;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.PagerIndicatorView;
import com.zalvinia.sarah.views.SarahPlayerProgress;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.WhiteProgressBox;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Subscribes to Sarah messages through connect (or demo init) and again in each onResume, and
 * unsubscribes in onPause.
 */
public class MainActivity extends SarahActivity implements Sarah.SarahListener, ActivityCompat.OnRequestPermissionsResultCallback {

	public static final String TAG = "MainActivity";
	
	/**
	 * Keys for saved instance state (camera URI, demo flag) and for the intent extra that skips
	 * the update request on the next resume.
	 */
	public static final String CAMERA_IMAGE_URI_KEY = "cameraImageUri";
	public static final String IS_DEMO_MODE_KEY = "isDemoMode";
	public static final String SUPPRESS_UPDATE_KEY = "suppressUpdate";
	
	/**
	 * Request code handed to the Play services error dialog so the user can resolve a missing or
	 * outdated installation.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Request codes matched in onActivityResult, next to the codes declared by SelectIconActivity
	 * and CropPhotoActivity.
	 */
	public final int SWITCH_SARAH_ACTIVITY = 103;
	public final int PHOTO_FROM_CAMERA = 101;
	public final int PHOTO_FROM_LIBRARY = 102;

	View bottomLayout;

	private SecurityAlarmDialogFragment alarmDialog;
	private SecurityArmedDialogFragment armedDialog;

	/**
	 * MediaStore content URI reserved for the camera app to write into. It is saved in instance
	 * state, so it survives recreation and can still be passed to cropping in onActivityResult.
	 */
	private Uri photoFileUri;
	 
	/**
	 * Static flag, true between onResume and onPause of a MainActivity; it is shared by every
	 * instance of the class.
	 */
	public static boolean isInForeground;

	public interface SelectIconListener { void selectIcon(int resourceId); }
	/**
	 * Set by selectIcon and called from onActivityResult once SelectIconActivity returns an icon.
	 */
	private SelectIconListener selectIconListener;

	public interface SelectPhotoListener { void selectPhoto(Bitmap bitmap); }
	/**
	 * Set by selectPhoto and given the decoded bitmap once cropping finishes.
	 */
	private SelectPhotoListener selectPhotoListener;

	/**
	 * Outgoing messages that still await a correlated status response. Entries are removed when
	 * the response arrives or when their timeout runnable fires first.
	 */
	private List<Message> publishedMessages;

	/**
	 * One entry per existing device listed as a player in the multiroom_audio service status,
	 * rebuilt by updateAudioPlayers.
	 */
	private List<AudioPlayer> audioPlayers;
	private PagerIndicatorView pagerIndicatorView;
	private PlayerPagerAdapter playerPagerAdapter;
	private ViewPager viewPager;
	/**
	 * Picks full_player or mini_player layout in instantiateItem; showFullPlayer and
	 * hideFullPlayer toggle it and rebuild the pages.
	 */
	private boolean fullPlayer;
	/**
	 * True while a volume batch sent by setStatus awaits its response; seek bar changes trigger
	 * setStatus directly only when this is false.
	 */
	private boolean isSending = false;

	/**
	 * Set while the user's finger is on the volume seek bar.
	 */
	private boolean isTrackingTouch = false;
	/**
	 * Pending volume changes, keyed by device id and then by attribute key. A newer value for the
	 * same key overwrites the older one. For example, moving the slider through 20, 30 and 40
	 * while a batch is in flight leaves only "40" to send.
	 */
	private HashMap<Integer, HashMap<String, String>> devicesToSetStatus = new HashMap<>();

	private GoogleCloudMessaging gcm;
	/**
	 * Notification parsed from an intent; showNotificationIfAvailable shows it once and then
	 * clears it.
	 */
	SarahNotificationHandler.NotificationDAO notificationToShow;

	/**
	 * Marks that an alarm or pre_alarm state was already handled, so the alarm fragment is not
	 * pushed again on every refresh. It is cleared when the state leaves alarm or when
	 * checkAlarm(true) is called.
	 */
	private boolean alarmDetected = false;
	/**
	 * True during the one-second "done" tick after a database load; refreshes in that window skip
	 * checkAlarm until the delayed runnable runs it.
	 */
	private boolean postponeAlarmCheck = false;
	Handler handler = new Handler();
	/**
	 * setUser request that changed the backend push flag; once its correlated status response
	 * arrives, the local push setting is recorded as the backend's.
	 */
	private Message setClientPushHandleMessage;

	/**
	 * Progress box shown while a full database load runs. Every path that hides it also sets this
	 * to null, so the timeout runnable and the response handlers act on it only once.
	 */
	private WhiteProgressBox whiteProgressBox;
	/**
	 * Prevents stacked synchronization error dialogs; reset when the dialog is dismissed.
	 */
	private boolean showingSynchronizationError = false;

	/**
	 * Opens the configured start screen. Ids other than dashboard and favorites are view ids,
	 * opened in the menu tab through a "views" service. A view id that no longer exists shows a
	 * message and resets the setting to dashboard, so the warning is not repeated on the next
	 * start.
	 */
	private void selectScreen() {
		// Until a first sync has happened (getSince is null) the stored start view is ignored, and
		// -1 falls into the dashboard case.
		int startViewId = -1;
		if (Settings.getInstance().getSince() != null) {
			startViewId = Settings.getInstance().getStartViewId();
		}
		SarahLog.d(TAG, "selectScreen - startViewId: " + startViewId);

		switch(startViewId) {
			case -1:
			case SelectStartViewSarahFragment.DASHBOARD_VIEW_ID:
				switchToTab(TAB_DASHBOARD);
				break;
				
			case SelectStartViewSarahFragment.FAVORITES_VIEW_ID:
				switchToTab(TAB_FAVORITES);
				break;
				
			default:
				// The view must exist in the current data; a view deleted on the server after it
				// was chosen as the start screen takes the else branch.
				if (Utils.data().getView(startViewId) != null) {
					Service service = new Service();
					service.setKey("views");
					service.setSelectedViewId(startViewId);
					switchToTab(TAB_MENU);
					openService(service);
				} else {
					showMessage(getString(R.string.START_SCREEN_NOT_PRESENT));
					Settings.getInstance().setStartViewId(SelectStartViewSarahFragment.DASHBOARD_VIEW_ID);
					switchToTab(TAB_DASHBOARD);
				}
				break;
		}
	}


	/**
	 * The order matters. Saved camera URI and demo flag are restored first, because the demo flag
	 * decides whether to connect at all. A failed connect finishes before any layout is set.
	 * Without an initialized database the user is sent back to login. The adapter is created
	 * before updateAudioPlayers, which notifies it. Notifications are handled last, so a popup
	 * from the launching intent appears over the built screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_IMAGE_URI_KEY)) {
			photoFileUri = Uri.parse(savedInstanceState.getString(CAMERA_IMAGE_URI_KEY));
		}
		
		if (savedInstanceState != null && savedInstanceState.containsKey(IS_DEMO_MODE_KEY)) {
			Utils.data().setDemoMode(savedInstanceState.getBoolean(IS_DEMO_MODE_KEY));
		}
		
		// Demo mode skips the network: the client is initialized with a restarter that relaunches
		// this activity through setLocaleAndStartMainActivity.
		if (Utils.data().isDemoMode()) {
			Sarah.getInstance().init(this, new Sarah.AppRestarter() {
				@Override
				public void restartApp() {
					setLocaleAndStartMainActivity(MainActivity.this, null, false);
				}
			});
		} else if (!connect()) {
			finish();
			return;
		}

		if (!Database.isInitialized()) {
			returnToLogin();
		} else {

			setContentView(R.layout.main_activity);
			setupBottomNavigationBar();

			selectScreen();

			publishedMessages = new ArrayList<>();

			bottomLayout = findViewById(R.id.bottomLayout);

			pagerIndicatorView = findViewById(R.id.pageIndicator);
			
			viewPager = findViewById(R.id.playerViewPager);

			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// Keeps the dot indicator in step with the page the user swiped to.
					pagerIndicatorView.setSelectedIndex(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});

			audioPlayers = new ArrayList<>();

			// The adapter must be attached before updateAudioPlayers runs, because that method
			// calls notifyDataSetChanged on it.
			playerPagerAdapter = new PlayerPagerAdapter();
			viewPager.setAdapter(playerPagerAdapter);
			
			updateAudioPlayers();
			checkAlarm(false);

			registerForNotifications();
			processIntent(getIntent());
		}
	}

	/**
	 * Chooses an identity from the stored list: the selected one, or the only entry when none is
	 * selected. Its credentials are copied into Settings before connecting. For example, two
	 * stored entries with none selected open the switch screen and return false, while a single
	 * unselected entry is used directly. The method returns true only once a connection has
	 * started; a missing client id or password also falls back to the switch screen.
	 */
	private boolean connect() {
		boolean result = false;
		ServerInfo serverInfo = null;
		String sarahId = null;
		String clientId = null;
		String password = null;

		SarahIds sarahIds = SarahIds.loadSarahIds();
		SarahId sel = sarahIds.getSelected();
		if (sel == null && sarahIds.size() == 1) {
			sel = sarahIds.get(0);
		}

		if (sel != null) {
			SarahLog.d(TAG, "found server info for autostart " + sarahId + "  sel "+sel.getSettingName());
			serverInfo = sel.getServerInfo();
			sarahId = sel.getSarahId();
			clientId = sel.getClientId();
			password = sel.getPassword(); 
			Settings.getInstance().setClientId(clientId);
			Settings.getInstance().setSarahId(sarahId);
			Settings.getInstance().setPassword(password);
		} else {
			// Several identities but none selected: the user must choose, so no connection is
			// attempted here.
			if (sarahIds.size() > 0) {
				startSwitchSarahActivityForResult();
				return result;
			}
		}

		// serverInfo is only ever read from sel, so in effect this requires a selected identity
		// with both a client id and a password.
		if ((serverInfo != null || sel != null) && clientId != null && password != null) {
			String protocol = Data.MQTT_SSL_PROTOCOL;
			String host;
			// Identities with server info use that server's MQTT host and are marked local. The
			// others go through the fixed remote host and are marked remote.
			if (serverInfo != null) {
				host = serverInfo.getMqttHost();
				Sarah.getInstance().setRemote(false);
			} else {
				host = "mq.homehub.example";
				Sarah.getInstance().setRemote(true);
			}
			// Protocol and port are always the MQTT SSL constants; only the host varies.
			int port = Data.MQTT_SSL_PORT;
			connect(protocol, host, port, sarahId, clientId, password, sel.getSignedCsr(), sel.getPrivateKey(), sel.getContentEncryptionKey());
			result = true;
		} else {
			startSwitchSarahActivityForResult();
		}
		return result;
	}

	/**
	 * Initializes the shared client with the credentials and the parsed private key, and
	 * invalidates the data held by Utils.data(). If the stored language differs from the current
	 * configuration, it switches the resources to the current locale. The listener is added before
	 * connectAsync, so replies to the connection reach messageArrived.
	 */
	private void connect(String protocol, String host, int port, String sarahId, String clientId, String password, String signedCsr, String privateKey, String contentEncryptionKey) {
		
		Sarah.getInstance().init(this, protocol, host, port, sarahId, clientId, password, signedCsr, Crypto.parsePrivateKey(privateKey), contentEncryptionKey);
		Utils.data().invalidate();

		Configuration conf = getResources().getConfiguration();
		String dbLang = Utils.getLanguage();
		if (!dbLang.equals(conf.locale.getLanguage())) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			conf.locale = Utils.getCurrentLocale();
			res.updateConfiguration(conf, dm);
		}
		
		Sarah.getInstance().addListener(this);
		Sarah.getInstance().connectAsync();
	}

	/**
	 * Uses the indicator's selected index; returns null when the index is past the list, for
	 * example index 0 with no players.
	 */
	public Device getCurrentAudioPlayer() {
		int index = pagerIndicatorView.getSelectedIndex();
		return (index < audioPlayers.size()) ? audioPlayers.get(index).player : null;
	}

	/**
	 * setIntent is not called, so getIntent() in onResume still returns the intent that created
	 * the activity; only this new intent's notification is processed here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		registerForNotifications();
		processIntent(intent);
	}

	/**
	 * Logs every extra, then parses a "notification_dao" JSON extra into the pending notification.
	 * Any notification already pending is shown even when this intent has none.
	 */
	private void processIntent(Intent intent) {

		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			for (String key : bundle.keySet()) {
				SarahLog.d(TAG,"key: " + key + "   value: " + bundle.get(key));
			}
		}

		if (intent != null && intent.hasExtra("notification_dao")) {
			SarahNotificationHandler.NotificationDAO notificationDao =
					SarahNotificationHandler.NotificationDAO.fromJson(intent.getStringExtra("notification_dao"));
			notificationToShow = notificationDao;
		}
		showNotificationIfAvailable();
	}


	/**
	 * Incoming pushes are routed to SarahNotificationHandler. Registration runs in an intent
	 * service that replies to a RegistrationHandler, which refreshes the menu on success.
	 */
	private void registerForNotifications() {

		NotificationsManager.handleNotifications(this, NotificationSettings.SenderId, SarahNotificationHandler.class);
		registerWithNotificationHubs(new RegistrationHandler(this));
	}

	/**
	 * A failure is only logged; the device then stays registered with the hub.
	 */
	private void unregisterFromNotifications() {

		NotificationHub hub = new NotificationHub(NotificationSettings.HubName, NotificationSettings.HubListenConnectionString, this);
		try {
			hub.unregister();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The result returns through onActivityResult under SWITCH_SARAH_ACTIVITY.
	 */
	public void startSwitchSarahActivityForResult() {
		LoginActivity.startInForcedSwitchSarahMode(this, SWITCH_SARAH_ACTIVITY);
	}

	public void hideBottomLayout() {		
		bottomLayout.setVisibility(View.GONE);
	}

	public void showBottomLayout() {
		bottomLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Reconnects outside demo mode when the client is neither connected nor connecting. If no sync
	 * has ever completed, it shows the progress box and arms a timeout. Unless an extra asks to
	 * suppress it, it then requests updates and tells the current fragment it is visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Added on every resume because onPause removes the listener.
		Sarah.getInstance().addListener(this);

		if (!Utils.data().isDemoMode() && !Sarah.getInstance().isConnected() && !Sarah.getInstance().isConnecting()) {
			connect();
		}

		updateAudioPlayers();
		checkAlarm(false);

		Date since = Settings.getInstance().getSince();
		if (since == null) {			
			SarahLog.d(TAG, "Loading full database...");
			whiteProgressBox = findViewById(R.id.progress_box);
			whiteProgressBox.show(getString(R.string.GENERAL_SYNCHRONIZATION));

			// After GET_DATABASE_TIMEOUT, a box that is still set means neither a database
			// response nor an error cleared it; the box is dropped and, if still unsynced, the
			// error dialog is shown.
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					if (MainActivity.this.whiteProgressBox != null) {
						MainActivity.this.whiteProgressBox.hide();
						MainActivity.this.whiteProgressBox = null;
						if (Settings.getInstance().getSince() == null) {
							MainActivity.this.showSynchronizationError();
						}
					}
				}
			}, Constants.GET_DATABASE_TIMEOUT);
		}
		showLoadingBar();

		// The extra is read and then removed, so only the first resume after a restart skips the
		// update request; later resumes request updates again.
		boolean suppressUpdate = getIntent().getBooleanExtra(SUPPRESS_UPDATE_KEY, false);
		getIntent().removeExtra(SUPPRESS_UPDATE_KEY);
		if (!suppressUpdate) {
			Sarah.getInstance().getUpdatesAsync();
		}

		if (currentFragment != null) {
			currentFragment.onShow();
		}
		isInForeground = true;
	}

	/**
	 * Shows the pending notification in the popup view at most once, then clears it.
	 */
	private void showNotificationIfAvailable() {
		if (notificationToShow != null) {
			NotificationPopupView npv = findViewById(R.id.notification_popup_view);
			npv.setup(notificationToShow, this);
			npv.show();
			notificationToShow = null;
		}
	}

	@Override
	protected void onPause() {
		// The fragment is told it is hidden before the activity pauses.
		if (currentFragment != null) {
			currentFragment.onHide();
		}
		super.onPause();
		Sarah.getInstance().removeListener(this);
		isInForeground = false;
	}

	/**
	 * The demo flag is written only when true; when the key is absent on restore, the current demo
	 * setting is left as it is.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFileUri != null) {
			outState.putString(CAMERA_IMAGE_URI_KEY, photoFileUri.toString());
		}
		if (Utils.data().isDemoMode()) {
			outState.putBoolean(IS_DEMO_MODE_KEY, true);
		}
	}

	/**
	 * Repeats the restoration done in onCreate; this runs later, after onStart.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(CAMERA_IMAGE_URI_KEY)) {
			photoFileUri = Uri.parse(savedInstanceState.getString(CAMERA_IMAGE_URI_KEY));  
		}
		if (savedInstanceState.containsKey(IS_DEMO_MODE_KEY)) {
			Utils.data().setDemoMode(savedInstanceState.getBoolean(IS_DEMO_MODE_KEY));
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case PHOTO_FROM_CAMERA:
			Uri imageUri;
			try {
				// The URI field is cleared before cropping so a later result cannot reuse a stale
				// capture target; cropping runs only when the capture succeeded.
				imageUri = photoFileUri;
				photoFileUri = null;

				SarahLog.d(TAG, "imageUri " + imageUri);
				if (resultCode == RESULT_OK) {
					cropImage(imageUri, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showMessage("Error while taking photo: " + e.getMessage());
			}
			break;

		// The picked image's URI comes from the returned intent; cropping is told it did not come
		// from the camera.
		case PHOTO_FROM_LIBRARY:
			if (resultCode == RESULT_OK) {
				try {
					imageUri = data.getData();
					SarahLog.d(TAG, "imageUri " + imageUri);
					cropImage(imageUri, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		// RESULT_OK from the switch screen means another activity takes over, so this one
		// finishes. Any other result goes back to the start screen when data exists, or to login
		// when it does not.
		case SWITCH_SARAH_ACTIVITY:
			if (resultCode == RESULT_OK) {
				SarahLog.d(TAG, "received finish activity will finish");
				finish();
			} else {
				if (Database.isInitialized()) {
					selectScreen();
				} else {
					returnToLogin();
				}
			}
			break;

		// The chosen icon is applied to the action bar action and then forwarded to the listener
		// registered by selectIcon.
		case SelectIconActivity.REQUEST_CODE:
			if (resultCode == RESULT_OK && data != null) {
				int resourceId = data.getExtras().getInt("selected_icon");
				getAction().setIcon(resourceId);
				if (selectIconListener != null) {
					selectIconListener.selectIcon(resourceId);
				}
			}
			break;
					
		// Cropping returns a file name in the cache directory; the file is decoded into a bitmap
		// for the photo listener. Decode failures are only logged.
		case CropPhotoActivity.REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				String fileName = data.getStringExtra("imageBitmap");

				File cacheDir = getBaseContext().getCacheDir();
				File f = new File(cacheDir, fileName); 

				try {
					FileInputStream fis = new FileInputStream(f);
					Bitmap bitmap = BitmapFactory.decodeStream(fis);

					if (selectPhotoListener != null) {
						selectPhotoListener.selectPhoto(bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Result code 1 is the crop screen's retake request; its fromCamera extra, default
				// true, picks camera or library again.
				if (resultCode == 1) {
					boolean fromCamera = data.getBooleanExtra("fromCamera", true);
					takePhoto(fromCamera);
				}
			}
			break;
		}
	}

	/**
	 * The origin flag travels with the image so the crop screen can send it back when a retake is
	 * requested.
	 */
	private void cropImage(Uri imageUri, boolean fromCamera) {
		Intent intent = new Intent(this, CropPhotoActivity.class);
		intent.putExtra("imageUri", imageUri.toString());
		intent.putExtra("fromCamera", fromCamera);
		startActivityForResult(intent, CropPhotoActivity.REQUEST_CODE);
	}


	/**
	 * Applies the locale from Utils to the context's resources when it differs, then builds a
	 * MainActivity intent carrying the optional notification as JSON and the suppress-update flag.
	 * A MainActivity caller with no locale change, no notification and suppressUpdate true just
	 * reselects its screen. Any other MainActivity caller finishes and is replaced by a new one.
	 * Any other context always starts the activity. For example, after a database load this is
	 * called with (this, null, true), so only a locale change restarts.
	 */
	public static void setLocaleAndStartMainActivity(Context context, SarahNotificationHandler.NotificationDAO notification, boolean suppressUpdate) {
		SarahLog.d(TAG, "setLocaleAndStartMainActivity");

		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		Locale newLocale = Utils.getCurrentLocale();
		boolean localeChanged = !newLocale.equals(conf.locale);
		if (localeChanged) {
			SarahLog.d(TAG, "setLocaleAndStartMainActivity locale changed to: " + newLocale);
			conf.locale = newLocale;
			res.updateConfiguration(conf, dm);
		}

		Intent refresh = new Intent(context, MainActivity.class);
		if (notification != null) {
			refresh.putExtra("notification_dao", notification.toJson());
		}
		refresh.putExtra(SUPPRESS_UPDATE_KEY, suppressUpdate);
		// The restart is skipped only when all three conditions hold; a pending notification or an
		// update request always relaunches.
		if (context instanceof MainActivity) {
			if (!localeChanged && notification == null && suppressUpdate) {
				SarahLog.d(TAG, "setLocaleAndStartMainActivity restart not needed");
				((MainActivity)context).selectScreen();
				return;
			} else {
				SarahLog.d(TAG, "setLocaleAndStartMainActivity restart");
				((MainActivity)context).finish();
			}
		}
		context.startActivity(refresh);
	}

	/**
	 * language_change restarts the activity with an update; push_status_change follows the user's
	 * push flag. For other messages, errors end loading, advance the volume queue, drop the
	 * progress box and may show the sync error. Successful status, database and ping responses
	 * update the matching state and refresh players and alarms. Every message except the first two
	 * is then forwarded to the current fragment, errors included.
	 */
	@Override
	public void messageArrived(Message message) {
		if ("language_change".equals(message.getType())) {
			MainActivity.setLocaleAndStartMainActivity(this, null, false);

		} else if ("push_status_change".equals(message.getType())) {
			if (Utils.data().getUser().getClientPushHandle()) {
				registerForNotifications();
			} else {
				unregisterFromNotifications();
			}
		} else {			
			if (showMessageIfError(message)) {
				hideLoadingBar();
				// an error answers the volume batch in flight as well: the next one goes out
				setStatus();

				if (whiteProgressBox != null) {
					whiteProgressBox.hide();
					whiteProgressBox = null;
				}
				if (Settings.getInstance().getSince() == null) {					
					showSynchronizationError();
				}
			} else {			
				boolean refresh = false;
				if (message.isStatusResponse()) {
					// Only the first correlated request is removed and its wait indicator hidden;
					// breaking right after the removal avoids a ConcurrentModificationException on
					// the next step of the loop.
					for (Message msg : publishedMessages) {
						if (message.isCorrelated(msg)) {
							hideWait();
							publishedMessages.remove(msg);
							break;
						}
					}
					boolean isSending = this.isSending;
					// Any status response, not only one for volume, sends the next queued device
					// batch.
					setStatus();
					refresh = true;
					
					// The push change is confirmed only by the response correlated to the setUser
					// request.
					if (setClientPushHandleMessage != null && message.isCorrelated(setClientPushHandleMessage)) {
						setClientPushHandleMessage = null;
						Settings.getInstance().setBackendPushSetting(Settings.getInstance().getPushSetting());
					}
				} else if (message.isDatabaseResponse()) {
					hideLoadingBar();
					refresh = true;

					this.clientStartTimestamp = new Date();
					this.pingMessage = Sarah.getInstance().ping();

					// The box is moved into a final local and the field cleared, so the resume
					// timeout and the error path no longer touch it. The tick shows for 1000 ms,
					// after which the activity is restarted without an update request and the
					// alarm is checked.
					final WhiteProgressBox progressBox = whiteProgressBox;
					if (progressBox != null) {
						whiteProgressBox = null;
						progressBox.changeToTick(getString(R.string.GENERAL_BTN_DONE));
						postponeAlarmCheck = true;
						SarahLog.d(TAG, "Progress box Done.");

						progressBox.postDelayed(new Runnable() {
							@Override
							public void run() {
								progressBox.hide();
								SarahLog.d(TAG, "Progress box hide.");

								postponeAlarmCheck = false;
								MainActivity.setLocaleAndStartMainActivity(MainActivity.this, null,  true);
								checkAlarm(false);
							}
						}, 1000);
					}
				} else if (message.getType().equals("ping_response") && message.isCorrelated(pingMessage)) {
					refresh = true;
					Date clientEndTimestamp = new Date();
					Date serverTimestamp = message.getTimestamp();

					PingResponse pingResponse = (PingResponse)message.getData();
					// The server timestamp is adjusted with the timestamp carried in the ping
					// response before computing the offset.
					serverTimestamp = Utils.correctTimestamp(serverTimestamp, pingResponse.getTimestamp());

					// Estimate the offset between server and client clocks from the ping round trip
					long twoWayDelay = clientEndTimestamp.getTime() - clientStartTimestamp.getTime();
					long averageOneWayDelay = twoWayDelay / 2;
					// Example: the ping was sent at 10000 ms and answered at 10400 ms, so two-way
					// delay is 400 and one-way 200. With a server time of 12000, the correction is
					// 12000 - 10000 - 200 = 1800 ms. instantiateItem subtracts it from device
					// timestamps.
					timeCorrection= serverTimestamp.getTime() - clientStartTimestamp.getTime() - averageOneWayDelay;

					SarahLog.d(TAG, "Client time: " + clientStartTimestamp + ", server time: " + serverTimestamp + ", two way delay: " + twoWayDelay + ", average one way delay: " + averageOneWayDelay + ", time correction: " + timeCorrection);

					// If the user's push choice differs from what the backend last confirmed, it
					// is sent again as a setUser request and tracked until confirmed.
					if (Settings.getInstance().getPushSetting() != Settings.getInstance().getBackendPushSetting()) {
						User user = new User();
						user.setClientPushHandle(Settings.getInstance().getPushSetting());
						setClientPushHandleMessage = Sarah.getInstance().setUser(user);
					}

				}
				// Alarm checks are skipped while the post-sync tick is showing; the delayed
				// runnable runs the check itself.
				if (refresh) {
					SarahLog.d(TAG, "Refreshing layout in " + this.getClass().getSimpleName());
					updateAudioPlayers();
					if (!postponeAlarmCheck) {
						checkAlarm(false);
					}
				}
			}
			if (currentFragment != null) {
				currentFragment.messageArrived(message);
			}
		}
	}

	// Sends the pending statuses of one device; the next device follows on the status response
	private void setStatus() {
		// Takes the first key in HashMap iteration order, which is unspecified, so devices are not
		// served in any fixed order. The entry is removed before sending, so changes made while
		// this batch is in flight start a new entry.
		Integer deviceId = null;
		for (int id : devicesToSetStatus.keySet()) {
			deviceId = id;
			break;
		}
		if (deviceId != null) {
			HashMap<String,String> statusesToSet = devicesToSetStatus.get(deviceId);
			devicesToSetStatus.remove(deviceId);
			// An empty entry sends nothing and leaves isSending false for that call.
			if (statusesToSet.size() > 0) {
				List<SetStatus> statuses = new ArrayList<>();
				for (String key : statusesToSet.keySet()) {
					statuses.add(new SetStatus(key, statusesToSet.get(key)));
				}
				statusesToSet.clear();
				final Message message = Sarah.getInstance().setStatus(deviceId, statuses);
				// A null message means nothing was published, so nothing is awaited and the next
				// seek bar change sends at once.
				isSending = message != null;
				if (isSending) {
					publishedMessages.add(message);
					// If messageArrived already removed the message on its response, remove
					// returns false here and nothing further happens.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// Still present after the timeout means no status response arrived: the next batch goes out.
							if (publishedMessages.remove(message)) {
								setStatus();
							}
						}
					}, Constants.SET_DEVICE_TIMEOUT);
				}
			} else {
				isSending = false;
			}
		} else {
			isSending = false;
		}
	}


	/**
	 * On API 23 and higher a missing storage permission triggers a request and returns false; the
	 * photo is then taken from onRequestPermissionsResult once granted. On older versions it
	 * always returns true.
	 */
	public boolean canTakePhoto() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
				result = false;
			}
		} 
		return result;
	}

	/**
	 * Like canTakePhoto; once granted, onRequestPermissionsResult resumes intercom activation in
	 * the current intercom fragment.
	 */
	public boolean canRecordAudio() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			int permissionCheck = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Each request asks for a single permission, so only the first result is checked; a denial
	 * does nothing further.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults); 

		if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePhotoWhenStoragePermissionGranted();
			} 
		} else if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (currentFragment != null && currentFragment instanceof IntercomDetailsFragment) {
					// Activation is retried 1000 ms after the grant, using the fragment that is
					// current when the runnable runs.
					new Handler().postDelayed(new Runnable() { 
						public void run() { 
							IntercomDetailsFragment idf = (IntercomDetailsFragment)currentFragment;
							idf.activateIntercomClicked();
						}
					}, 1000);
				} else if (currentFragment != null && currentFragment instanceof IntercomTabletFragment) {
					new Handler().postDelayed(new Runnable() { 
						public void run() { 
							IntercomTabletFragment itf = (IntercomTabletFragment)currentFragment;
							itf.activateIntercomClicked();
						}
					}, 1000);
				}
			}
		}
	}

	/**
	 * Reserves an image entry in external MediaStore, titled with the local time in
	 * yyyyMMdd_HHmmss form, and asks the camera to write into it. The URI is kept for
	 * onActivityResult.
	 */
	private void takePhotoWhenStoragePermissionGranted() {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStamp = dateFormatter.format(new Date());

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "SARAH_IMG_" + timeStamp + ".jpg");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		photoFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
		startActivityForResult(intent, PHOTO_FROM_CAMERA);
	}

	/**
	 * The dialog's first item (index 0) selects the camera and the second the photo library.
	 */
	public void selectPhoto(SelectPhotoListener listener) {
		selectPhotoListener = listener;

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.ROOMS_PHOTO_TITLE)
		.setItems(new String[] { getString(R.string.ROOMS_PHOTO_CAMERA), getString(R.string.ROOMS_PHOTO_LIBRARY) }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				takePhoto(which == 0);
			}
		});
		builder.create().show();
	}

	/**
	 * Camera capture waits for the storage permission when it is not yet granted; library picking
	 * needs no permission check here.
	 */
	private void takePhoto(boolean fromCamera) {
		if (fromCamera) {
			if (canTakePhoto()) {
				takePhotoWhenStoragePermissionGranted();
			} 
		} else {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, PHOTO_FROM_LIBRARY);
		}
	}

	/**
	 * The service id lets the icon screen know which service it picks for; the transition
	 * animation is suppressed.
	 */
	public void selectIcon(SelectIconListener listener, int serviceId) {
		selectIconListener = listener;

		Intent intent = new Intent(this, SelectIconActivity.class);
		intent.putExtra("service_id", serviceId);
		startActivityForResult(intent, SelectIconActivity.REQUEST_CODE, null);
		overridePendingTransition(0, 0);
	}

	/**
	 * With more than one fragment on the tab stack, back pops only if the fragment allows it; a
	 * fragment that refuses consumes the press. With a single fragment the default behaviour
	 * applies.
	 */
	@Override
	public void onBackPressed() {
		if (currentStack.size() > 1) {
			if (currentFragment.canPop()) {
				super.popCurrentFragment(false);
			}
		} else {
			super.onBackPressed();
		}
	}


	/**
	 * Recurses to the root before pushing, so ancestors open top-down and the source itself is not
	 * pushed. For a chain A (root), B, C with source C: the call for A pushes nothing, the call
	 * for B pushes A, and the call for C pushes B.
	 */
	private void addParentResource(Resource source) {
		if (source != null) {
			Resource parent = Utils.data().getParentResource(source.getId());
			addParentResource(parent);
			if (parent != null) {
				PlaylistFragment fragment = new PlaylistFragment();
				Bundle arguments = new Bundle();
				arguments.putInt("playlist_id", parent.getId());
				fragment.setArguments(arguments);
				pushFragment(fragment, true);
			}
		}
	}

	/**
	 * Rebuilds the player list from the multiroom_audio status, skipping ids with no known device.
	 * The player area is hidden when the list is empty, and every page is rebuilt from current
	 * data.
	 */
	private void updateAudioPlayers() {
		audioPlayers.clear();
		Service service = Utils.data().getService("multiroom_audio");
		if (service != null) {
			ServiceStatus status = service.getStatus();
			if (status != null) {
				List<Integer> players = status.getPlayers();
				if (players != null) {
					for (int playerId : players) {
						Device player = Utils.data().getDevice(playerId);
						if (player != null) {
							audioPlayers.add(new AudioPlayer(player));
						}
					}
				}
			}
		}
		findViewById(R.id.playerLayout).setVisibility(audioPlayers.size() > 0 ? View.VISIBLE : View.GONE);
		playerPagerAdapter.notifyDataSetChanged();
	}


	/**
	 * getItemPosition always returns POSITION_NONE, so every notifyDataSetChanged destroys and
	 * re-instantiates all pages. saveState returns null, so no page state is kept.
	 */
	private class PlayerPagerAdapter extends PagerAdapter {

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			pagerIndicatorView.setTotalCount(getCount());
		}

		@Override
		public int getCount() {
			return audioPlayers.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int layoutId = fullPlayer ? R.layout.full_player : R.layout.mini_player;
			View itemView = getLayoutInflater().inflate(layoutId, container, false);
			final AudioPlayer pi = audioPlayers.get(position);

			pi.view = itemView;

			String title = "", subtitle = "";
			int imageId = 0;
			int duration = 0;

			DeviceAttribute sourceAttribute = Utils.data().getDeviceAttribute("core.multimedia.source");			
			if (sourceAttribute != null) {
				int sourceId = pi.player.getIntValue(sourceAttribute.getId());
				// A source id of 0 means no source, which leaves blank labels, no cover and a
				// duration of 0.
				if (sourceId != 0) {
					Resource source = Utils.data().getResource(sourceId);
					if (source != null) {
						title = source.getTitle();
						subtitle = source.getSubTitle();
						imageId = source.getImageId();
						duration = source.getDuration();
					}
				}
			}
			pi.duration = duration;

			DeviceAttribute modeAttribute = Utils.data().getDeviceAttribute("core.multimedia.mode");
			if (modeAttribute != null) {
				String mode = pi.player.getValue(modeAttribute.getId());
				if (mode != null) {
					// Unknown mode strings map to STOP. If the mode attribute definition is
					// missing, mode keeps its previous value (STOP for a new AudioPlayer).
					switch(mode) {
					case "play":
						pi.mode = AudioPlayer.MODE_PLAY;
						break;
					case "pause":
						pi.mode = AudioPlayer.MODE_PAUSE;
						break;
					case "next":
						pi.mode = AudioPlayer.MODE_NEXT;
						break;
					case "previous":
						pi.mode = AudioPlayer.MODE_PREVIOUS;
						break;
					default:
						pi.mode = AudioPlayer.MODE_STOP;
						break;
					}
				} else {
					pi.mode = AudioPlayer.MODE_STOP;
				}
			}

			final DeviceAttribute volumeAttribute = Utils.data().getDeviceAttribute("core.multimedia.volume");

			DeviceAttribute repeatAttribute = Utils.data().getDeviceAttribute("core.multimedia.repeat");
			if (repeatAttribute != null) {
				pi.repeat = pi.player.getBoolValue(repeatAttribute.getId());
			}
			
			DeviceAttribute positionAttribute = Utils.data().getDeviceAttribute("core.multimedia.position");
			if (positionAttribute != null) {
				pi.position = pi.player.getIntValue(positionAttribute.getId());
			}
			
			DeviceAttribute datetimeAttribute = Utils.data().getDeviceAttribute("base.datetime");
			if (datetimeAttribute != null) {
				Date datetime = pi.player.getDateValue(datetimeAttribute.getId());
				if (datetime != null) {
					// Converts the device timestamp to client time. For example, a device time of
					// 50000 ms with a correction of 1800 gives 48200.
					Date lastEvent = new Date(datetime.getTime() - timeCorrection);
					if (lastEvent != null) {
						pi.datetime = lastEvent;
					}
				}
			}		
			
			List<Integer> speakers = pi.player.getChildDevices();
			int numSpeakers = speakers != null ? speakers.size() : 0;

			((TextView)itemView.findViewById(R.id.labelArtist)).setText(title);
			((TextView)itemView.findViewById(R.id.labelTitle)).setText(subtitle);

			if (fullPlayer) {
				SarahLog.d(TAG, "INSTANTIATE FULL PLAYER: " + pi.player.getId());
				SeekBar seekBar = itemView.findViewById(R.id.seekBar);

				// The initial volume is set before the listener is attached, so it does not queue
				// a status change.
				if (volumeAttribute != null && pi.player != null) {
					int masterVolume = pi.player.getIntValue(volumeAttribute.getId());
					seekBar.setProgress(masterVolume);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Every slider change stores the latest value for this device. It is sent
						// at once when nothing is in flight; otherwise it waits for the status
						// response or the timeout of the batch in flight.
						if (pi.player != null && volumeAttribute != null) {
							HashMap<String,String> statusesToSet = devicesToSetStatus.get(pi.player.getId());
							if (statusesToSet == null) {
								statusesToSet = new HashMap<>();
								devicesToSetStatus.put(pi.player.getId(), statusesToSet);
							}
							statusesToSet.put(volumeAttribute.getKey(), String.valueOf(progress));
							if (!isSending) {
								setStatus();
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						isTrackingTouch = true;
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						isTrackingTouch = false;
					}
				});

				itemView.findViewById(R.id.player_minimize).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						hideFullPlayer();
					}
				});

				itemView.findViewById(R.id.player_close).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						// Deletion runs only on the positive button, and its request is tracked
						// like other status requests.
						showQuestion("Delete Audio Player", "Are you sure you want to delete this audio player?", R.string.GENERAL_BTN_DELETE, R.string.GENERAL_BTN_CANCEL, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									Message msg = Sarah.getInstance().deleteDevice(pi.player.getId());
									if (msg != null) {
										publishedMessages.add(msg);
									}
								}
							}
						});
					}
				});

				itemView.findViewById(R.id.playPause).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						pi.handlePlayPauseClick();
					}
				});

				itemView.findViewById(R.id.stop).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						pi.handleStopClick();
					}
				});

				itemView.findViewById(R.id.forward).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						pi.handleForwardClick();
					}
				});

				itemView.findViewById(R.id.rew).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						pi.handleRewindClick();
					}
				});

				itemView.findViewById(R.id.repeat).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						pi.handleRepeatClick();
					}
				});

				itemView.findViewById(R.id.btnAddPlayer).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						pi.handleAddPlayerClick();
					}
				});

				itemView.findViewById(R.id.audioList).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						pi.handleAudioListClick();
					}
				});

				ImageView audioCover = itemView.findViewById(R.id.audioCover);

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// The shorter screen side bounds both cover dimensions, so the cover fits in
				// either orientation.
				int widthPixels = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
				UI.loadImageKeepAspect(imageId, widthPixels, widthPixels, audioCover);

			} else {
				// In the mini layout, tapping anywhere on the page expands to the full player.
				itemView.setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						showFullPlayer();
					}
				});

				itemView.findViewById(R.id.play_pause_container).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View view) {
						pi.handlePlayPauseClick();
					}
				});
			}

			itemView.findViewById(R.id.icon_right).setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View view) {
					pi.handleSpeakersClick();
				}
			});

			// Draws icons and progress from the state just read, now that the view is attached to
			// the AudioPlayer.
			pi.updatePlayerIcons();
			pi.updateProgress();

			// The speaker badge shows the child device count and is hidden when there are none.
			SarahTextView numSpeakersText = itemView.findViewById(R.id.num_speakers);
			if (numSpeakers > 0) {
				numSpeakersText.setText(String.valueOf(numSpeakers));
				numSpeakersText.setVisibility(View.VISIBLE);
			} else {
				numSpeakersText.setVisibility(View.GONE);
			}

			container.addView(itemView);
			return itemView;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Per-page player state, filled by instantiateItem. Each handler sends a status request,
	 * tracks it in publishedMessages and updates mode locally right away, so icons change before
	 * any response.
	 */
	private class AudioPlayer {

		public static final int MODE_STOP = 0;
		public static final int MODE_PLAY = 1;
		public static final int MODE_PAUSE = 2;
		public static final int MODE_NEXT = 3;
		public static final int MODE_PREVIOUS = 4;

		public Device player;
		public int duration;
		public int position;
		public Date datetime;
		public int mode;
		public boolean repeat;

		/**
		 * Set by instantiateItem; while null, updatePlayerIcons and updateProgress do nothing.
		 */
		public View view;

		public AudioPlayer(Device player) {
			this.player = player;
		}

		/**
		 * Shows a pause icon only in PLAY mode and play otherwise. Only the full layout has a
		 * repeat button to update.
		 */
		public void updatePlayerIcons() {
			if (view != null) {
				if (fullPlayer) {
					ImageView btnPlayPause = view.findViewById(R.id.playPause);
					if (btnPlayPause != null) {
						if (mode == MODE_PLAY)
							btnPlayPause.setImageResource(R.drawable.btn_player_pause);
						else
							btnPlayPause.setImageResource(R.drawable.btn_player_play);
					}

					ImageView btnRepeat = view.findViewById(R.id.repeat);
					if (btnRepeat != null) {
						btnRepeat.setImageResource(repeat ? R.drawable.btn_player_repeat_on : R.drawable.btn_player_repeat_off);
					}
				} else {
					ImageView btnPlayPause = view.findViewById(R.id.play_pause);
					if (btnPlayPause != null) {
						if (mode == MODE_PLAY)
							btnPlayPause.setImageResource(R.drawable.btn_pause_pink);
						else
							btnPlayPause.setImageResource(R.drawable.btn_play_pink);
					}
				}
			}
		}

		/**
		 * Position is in seconds, and while playing the time since the last event is added
		 * (milliseconds divided by 1000). The total is capped at duration and made a fraction. For
		 * example, position 30, duration 120 and playback that started 15 s ago give 45 / 120 =
		 * 0.375. The full player's time labels use the stored position without this extrapolation.
		 */
		public void updateProgress() {
			if (view != null) {
				float progress = position;

				if (mode ==  MODE_PLAY) {
					Date now = new Date();
					// Without a last event time, start equals now, so no elapsed time is added.
					Date start = (datetime != null) ? datetime : now;
					progress += (now.getTime() - start.getTime())/1000F;
				}

				if (progress > duration) {
					progress = duration;
				}

				// A zero duration gives 0, avoiding a division by zero.
				progress = (duration > 0) ? progress / duration : 0;

				if (fullPlayer) {
					SarahPlayerProgress sarahPlayerProgress = view.findViewById(R.id.progress);
					sarahPlayerProgress.setProgress(progress, false);

					SarahTextView timeElapsed = view.findViewById(R.id.timeElapsed);
					timeElapsed.setText(Utils.formatTime(position));

					SarahTextView timeLeft = view.findViewById(R.id.timeLeft);
					timeLeft.setText(Utils.formatTime(duration-position));
				} else {
					View pb = view.findViewById(R.id.progressBar);
					if (pb != null) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pb.getLayoutParams();
						// The mini progress bar's width is the page width times the fraction;
						// before layout the width is 0.
						lp.width = (int) (view.getWidth() * progress);
						pb.setLayoutParams(lp);
					}
				}
			}
		}

		/**
		 * Starting playback stamps datetime with the current time, so progress extrapolates from
		 * this moment.
		 */
		public void handlePlayPauseClick() {
			if (player != null) {
				if (mode == MODE_PLAY) {
					Message msg = Sarah.getInstance().setStatus(player.getId(), "core.multimedia.mode", "pause");
					if (msg != null) {
						publishedMessages.add(msg);
					}
					mode = MODE_PAUSE;
				} else {
					datetime = new Date();
					Message msg = Sarah.getInstance().setStatus(player.getId(), "core.multimedia.mode", "play");
					if (msg != null) {
						publishedMessages.add(msg);
					}
					mode = MODE_PLAY;
				}
			}
			updatePlayerIcons();
			updateProgress();
		}

		/**
		 * A stop while already stopped sends nothing but still redraws icons and progress.
		 */
		public void handleStopClick() {
			if (player != null && mode != MODE_STOP) {				
				Message msg = Sarah.getInstance().setStatus(player.getId(), "core.multimedia.mode", "stop");
				if (msg != null) {
					publishedMessages.add(msg);
				}
				mode = MODE_STOP;
			}
			updatePlayerIcons();
			updateProgress();
		}

		public void handleForwardClick() {
			if (player != null && mode != MODE_NEXT) {
				Message msg = Sarah.getInstance().setStatus(player.getId(), "core.multimedia.mode", "next");
				if (msg != null) {
					publishedMessages.add(msg);
				}
				mode = MODE_NEXT;
			}
			updatePlayerIcons();
			updateProgress();
		}

		public void handleRewindClick() {
			if (player != null && mode != MODE_PREVIOUS) {
				Message msg = Sarah.getInstance().setStatus(player.getId(), "core.multimedia.mode", "previous");
				if (msg != null) {
					publishedMessages.add(msg);
				}
				mode = MODE_PREVIOUS;
			}
			updatePlayerIcons();
			updateProgress();
		}

		/**
		 * Repeat is toggled locally first and sent as "true" or "false".
		 */
		public void handleRepeatClick() {
			if (player != null) {
				repeat = !repeat;
				Message msg = Sarah.getInstance().setStatus(player.getId(), "core.multimedia.repeat", Boolean.toString(repeat));
				if (msg != null) {
					publishedMessages.add(msg);
				}
			}
			updatePlayerIcons();
			updateProgress();
		}

		/**
		 * Opens the speaker grouping screen with the player id and its current source id, which is
		 * 0 when there is no source attribute.
		 */
		public void handleSpeakersClick() {
			if (player != null) {
				int audioResourceId = 0;
				DeviceAttribute sourceAttribute = Utils.data().getDeviceAttribute("core.multimedia.source");
				if (sourceAttribute != null) {
					audioResourceId = player.getIntValue(sourceAttribute.getId());
				}
				Intent intent = new Intent(MainActivity.this, SpeakersGroupsActivity.class); 
				intent.putExtra("player_id", player.getId());
				intent.putExtra("audio_resource_id", audioResourceId);
				startActivityForResult(intent, SpeakersGroupsActivity.REQUEST_CODE);
				overridePendingTransition(0, 0);
			}
		}

		/**
		 * Opens the multiroom audio screen at the root of the menu tab and collapses the full
		 * player.
		 */
		public void handleAddPlayerClick() {
			switchToTab(TAB_MENU);
			popToRoot(false);			
			pushFragment(new MultiRoomAudioFragment(), true);
			hideFullPlayer();
		}

		/**
		 * Rebuilds the menu tab as the multiroom audio screen followed by the playlist chain
		 * leading to the current source, then collapses the player.
		 */
		public void handleAudioListClick() {
			switchToTab(TAB_MENU);
			popToRoot(false);
			pushFragment(new MultiRoomAudioFragment(), false);
			if (player != null) {

				DeviceAttribute sourceAttribute = Utils.data().getDeviceAttribute("core.multimedia.source");
				if (sourceAttribute != null) {
					int sourceId = player.getIntValue(sourceAttribute.getId());
					Resource source = Utils.data().getResource(sourceId);
					addParentResource(source);
				}
			}
			hideFullPlayer();
		}
	}


	private void showFullPlayer() {
		RelativeLayout playerLayout = findViewById(R.id.playerLayout);
		ViewGroup.LayoutParams params = playerLayout.getLayoutParams();
		// Fills the space above the tab bar; the full-player layout is then drawn through the re-instantiated pages.
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		playerLayout.setLayoutParams(params);
		// The flag has to be set before notifying, because instantiateItem picks the layout from
		// it.
		fullPlayer = true;
		playerPagerAdapter.notifyDataSetChanged();
	}	

	private void hideFullPlayer() {
		RelativeLayout playerLayout = findViewById(R.id.playerLayout);
		ViewGroup.LayoutParams params = playerLayout.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.mini_player_height);
		playerLayout.setLayoutParams(params);		
		fullPlayer = false;
		playerPagerAdapter.notifyDataSetChanged();

		// Refreshes a rooms fragment after the height change has been applied, since the space it
		// gets changes.
		playerLayout.post(new Runnable() {			
			@Override
			public void run() {
				if (currentFragment instanceof RoomsFragment) {
					((RoomsFragment)currentFragment).refresh();
				}
			}
		});
	}


	/**
	 * Shows the current security state. On first alarm detection in portrait,
	 * SecurityAlarmFragment is pushed unless an alarm or code-entry fragment is already shown; a
	 * security fragment on top is popped first. In landscape the alarm or armed dialog is created
	 * or refreshed on each call. Any dialog not confirmed in this call is dismissed. For example,
	 * a landscape change from alarm to disarmed dismisses the alarm dialog.
	 */
	public void checkAlarm(boolean reset) {
		boolean showAlarmDialog = false;
		boolean showArmedDialog = false;

		// Reset allows the alarm fragment to be pushed again even though an alarm was already
		// handled.
		if (reset) {
			alarmDetected = false;
		}

		Service service = Utils.data().getService("security");
		if (service != null) {
			ServiceStatus status = service.getStatus();
			if (status != null) {
				String state = status.getServiceSecurityState();
				
				if (state != null) {
					if (state.equals("alarm") || state.equals("pre_alarm")) {
						if (!alarmDetected) {
							if (!(currentFragment instanceof SecurityAlarmFragment) && !(currentFragment instanceof SecurityCodeEnterFragment)) {
								if (currentFragment instanceof SecurityFragment) {
									popCurrentFragment(false);
								}
								if (UI.isPortrait(this)) {
									pushFragment(new SecurityAlarmFragment(), true);
								}
							}
						}
						// The dialog is refreshed on every call while the alarm lasts, not only on
						// first detection.
						if (!UI.isPortrait(this)) {
							showAlarmDialog = true;
							if (alarmDialog != null) {
								SarahLog.d(TAG, "ALARM refreshing alarm dialog");
								alarmDialog.refreshView();
							} else {
								SarahLog.d(TAG, "ALARM creating alarm dialog");
								alarmDialog = new SecurityAlarmDialogFragment();
								alarmDialog.setFragment(new SecurityAlarmFragment());
								alarmDialog.show(getSupportFragmentManager(), SecurityAlarmDialogFragment.class.getName());
								alarmDialog.setBlurred(false);
							}
						}
						alarmDetected = true;

					} else {
						alarmDetected = false;
						if (state.equals("armed")) {
							if (!UI.isPortrait(this)) {
								showArmedDialog = true;
								if (armedDialog != null) {
									SarahLog.d(TAG, "ALARM refreshing armed dialog");
									armedDialog.refreshView();
								} else {
									SarahLog.d(TAG, "ALARM creating armed dialog");
									armedDialog = new SecurityArmedDialogFragment();
									armedDialog.setFragment(SecurityFragment.newInstance(true));
									armedDialog.show(getSupportFragmentManager(), SecurityArmedDialogFragment.class.getName());
									armedDialog.setBlurred(false);
								}
							}
						} 
					}
				}
			}
		}

		// Dismissal allows state loss, so it can run after the activity state has been saved.
		if (!showAlarmDialog && alarmDialog != null) {
			SarahLog.d(TAG, "ALARM dismissing alarm dialog");
			alarmDialog.dismissAllowingStateLoss();
			alarmDialog = null;
		}

		if (!showArmedDialog && armedDialog != null) {
			SarahLog.d(TAG, "ALARM dismissing armed dialog");
			armedDialog.dismissAllowingStateLoss();
			armedDialog = null;
		}
	}

	/**
	 * Send time and request of the last ping, used to match its reply and compute the clock
	 * offset.
	 */
	private Date clientStartTimestamp;
	private Message pingMessage;

	/**
	 * Sets one attribute of a widget item to "false" and shows a wait indicator. The indicator is
	 * hidden when a correlated status response removes the request in messageArrived. If no
	 * response arrives within 15000 ms, an error is shown instead.
	 */
	public void resetHomeStatusWidgetState(int widgetItemId, int deviceAttributeId) {
		List<WidgetItem> widgetItems = new ArrayList<>();		
		WidgetItem item = new WidgetItem();
		item.setId(widgetItemId);
		
		AttributeValue av = new AttributeValue(deviceAttributeId, String.valueOf(false));
		List <AttributeValue> status = new ArrayList<>();
		status.add(av);
		item.setStatus(status);
		
		widgetItems.add(item);

		showWait();

		final Message message = Sarah.getInstance().setWidgetItems(widgetItems);
		if (message != null) {
			publishedMessages.add(message);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Checks presence first, so a request already answered by messageArrived
					// produces no error.
					if (publishedMessages.contains(message)) {
						hideWait();
						publishedMessages.remove(message);
						showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
					}
				}
			}, 15000);
		}
	}


	/**
	 * Check the device to make sure it has Google Play Services available.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			// A resolvable problem shows Google's fix dialog; either way registration is not
			// attempted.
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}


	/**
	 * The service replies through a Messenger wrapping the given handler. Without Play services
	 * the error is reported straight to the handler.
	 */
	public void registerWithNotificationHubs(Handler handler) {
		SarahLog.i(TAG, "Registering with Notification Hubs");
		if (checkPlayServices()) {
			Intent intent = new Intent(this, NotificationHubRegistrationIntentService.class);
			Messenger messenger = new Messenger(handler);
			intent.putExtra("messenger", messenger);
			startService(intent);
		} else {
			handler.sendEmptyMessage(NotificationHubRegistrationIntentService.MSG_REGISTRATION_ERROR);
		}
	}


	// Static handler holding only a weak reference to the MainActivity
	static class RegistrationHandler extends Handler {
		/**
		 * The weak reference allows the activity to be collected while a registration reply is
		 * still pending; replies after that are ignored.
		 */
		private final WeakReference<MainActivity> activityWeakRef;

		RegistrationHandler(MainActivity activity) {
			super();
			activityWeakRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// Only success is acted on, by refreshing the menu tab's root fragment; error messages
			// go to the default Handler implementation.
			switch (msg.what) {
			case NotificationHubRegistrationIntentService.MSG_REGISTRATION_SUCCESS:
				MainActivity activity = activityWeakRef.get();
				if (activity != null) {
					MenuFragment menuFragment = (MenuFragment)activity.getRootFragment(TAB_MENU);
					if (menuFragment != null) {
						menuFragment.refreshView();
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}

	}

	/**
	 * Shows one error dialog at a time; dismissing it opens the switch screen so the user can pick
	 * another server identity.
	 */
	private void showSynchronizationError() {
		if (! showingSynchronizationError) {
			showingSynchronizationError = true;
			showMessage(R.string.SYNCHRONIZATION_ERROR_TITLE, R.string.SYNCHRONIZATION_ERROR_TEXT, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					SarahLog.d(TAG, "Couldn't retrieve database, reverting to Sarah Switch screen.");
					startSwitchSarahActivityForResult();
					showingSynchronizationError = false;
				}
			});
		}
	}
	
}
