/*
 * Shows a tablet intercom screen for one device, with camera video, a door-unlock slider, light
 * and infrared-light toggles, a recordings shortcut and microphone controls. onCreateView wires
 * the controls and picks a device: the id from the arguments, or else the first list entry.
 * selectDevice then starts the camera, forces the intercom active and calls updateIntercom and
 * updateAttributes. updateAttributes reads the device's status list into the nullable fields and
 * hides each control whose value is missing. messageArrived runs it again on every update
 * response, so the screen follows the backend's status.
 */
package com.zalvinia.sarah.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.utils.VideoCache;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SlideLockView;
import com.dalrono.mobotixtest.MxPEGPlayView;

import java.io.File;
import java.util.Date;
import java.util.List;

public class IntercomTabletFragment extends CameraFragment {

	/**
	 * Bundle key that getInstance writes and onCreateView reads back as the device id.
	 */
	private final static String ARGUMENT_DEVICE_ID = "device_id";

	private final static String TAG = "IntercomTabletFragment";

	private ImageButton btnMic;

	/**
	 * selectDevice sets this true and activateIntercomClicked toggles it; updateIntercom turns it
	 * into button, meter and recording state.
	 */
	private boolean intercomActive;

	private boolean micMuted;

	private DeviceListAdapter adapter;

	private ListView listView;

	private int deviceId;

	private ImageButton btnRecordings;
	/**
	 * Null when the device has no surveillance link, or when the linked device is not in the data;
	 * btnRecordings is hidden then.
	 */
	private Integer survDevice;
	private Date unlockLast;
	private Integer unlockDuration;
	
	private ImageButton btnLight;
	/**
	 * Null when the device has no light status, which hides btnLight; the click handler unboxes
	 * it, so it depends on the button being hidden while this is null.
	 */
	private Boolean light;

	private ImageButton btnIRLight;
	private Boolean lightIR;
	
	private Boolean doorUnlocked;
	
	private SlideLockView slideLockView;
	
	private RelativeLayout videoContainer;
	private MxPEGPlayView mobotixView;
	private ImageButton btnActivate;
	private Device device;

	public static IntercomTabletFragment getInstance(int deviceId) {
		IntercomTabletFragment fragment = new IntercomTabletFragment();
		Bundle args = new Bundle();
		args.putInt(ARGUMENT_DEVICE_ID, deviceId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.intercom_tablet_fragment,
				container, false);
		setupDemoModeIndicator(view);
		
		videoContainer = view.findViewById(R.id.videoContainer); 
		mobotixView = view.findViewById(R.id.mobotixView);
		
		// Zero means no device was given; the end of this method then shows the device list
		// instead.
		deviceId = getArguments().getInt(ARGUMENT_DEVICE_ID);

		ImageButton btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				getSarahActivity().popFragment(IntercomTabletFragment.this,
						true);
			}

		});

		listView = view.findViewById(R.id.listView);
		// Highlights the row whose id equals the current deviceId, so the notifyDataSetChanged in
		// selectDevice moves the highlight.
		adapter = new DeviceListAdapter("intercom", new DeviceListSelectionChecker() {
			
			@Override
			public boolean isSelected(Device device) {
				return device.getId() == deviceId;
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				selectDevice(getView(), adapter.getItem(position).getId());
			}
		});
		
		btnRecordings = view.findViewById(R.id.btnRecordings);
		btnRecordings.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {

				getSarahActivity().pushFragment(
						SurveillanceDetailsFragment
								.getInstance(survDevice), true);
			}

		});
		
		btnLight = view.findViewById(R.id.btnLight);
		btnLight.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {

				// Flips the value locally and sends it as "true" or "false" text, so the button
				// changes before any reply arrives; a later update response overwrites it.
				light = !light;
				Sarah.getInstance().setStatus(deviceId, "core.light.onoff",
						Boolean.toString(light));
				updateLightButton();
			}

		});

		btnIRLight = view.findViewById(R.id.btnIRLight);
		btnIRLight.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {

				lightIR = !lightIR;
				Sarah.getInstance().setStatus(deviceId, "core.light_ir.onoff", Boolean.toString(lightIR));
				updateIRLightButton();
			}

		});



		micVolume = view.findViewById(R.id.micVolume);
		btnMic = view.findViewById(R.id.btnMic);
		btnActivate = view.findViewById(R.id.btnActivate);

		btnMic.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				// In demo mode this only shows an alert. While active, it toggles mute, hides the
				// volume meter when muted, and stops or starts recording to match. Otherwise it
				// just shows the inactive drawable.
				if(Utils.data().isDemoMode()) {
					showMessage(R.string.DEMO_MODE_ALERT_TITLE, R.string.DEMO_MODE_ALERT_TEXT);
				} else if(intercomActive) {
					micMuted = !micMuted;
					micVolume.setVisibility(micMuted?View.GONE:View.VISIBLE);

					updateAudioState(micMuted);
					btnMic.setBackgroundResource(micMuted?R.drawable.btn_mic_muted:R.drawable.btn_mic_active);
					if (micMuted) {
						stopRecording();
					} else {
						startRecording();
					}
				} else {
					btnMic.setBackgroundResource(R.drawable.btn_mic_inactive);
				}
			}
		});

		btnActivate.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				activateIntercomClicked();
			}
		});

		slideLockView = view.findViewById(R.id.slideLockView);
		
		// Demo mode shows the activate button as selected and hides the slider completely.
		if(Utils.data().isDemoMode()) {
			btnActivate.setSelected(true);
			slideLockView.setVisibility(View.GONE);
		}
		slideLockView.setSlideLockListener(new SlideLockView.SlideLockListener(){

			@Override
			public void open() {

				// Stays null when there is no unlock-duration attribute, no device, or no matching
				// status; the label then omits a time.
				Integer duration = null;
				
				DeviceAttribute unlockDurationAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock.duration");
				if(unlockDurationAttribute != null && device != null) {
				
					List<Status> statuses = device.getStatus();
					for(Status status : statuses) {
						if(status.getAttribute() == unlockDurationAttribute.getId()) {
							duration = device.getIntValue(status.getAttribute());
							break;
						}
					}
				}

				final View doorUnlockedPopup = view.findViewById(R.id.doorUnlockedPopup);
				final SarahTextView doorUnlockedLabel = view.findViewById(R.id.doorUnlockedLabel);
				
				String label = getString(R.string.INTERCOM_DOOR_UNLOCKED);
				// A duration of 10 picks the "unlocked for" text and replaces its "%s" with "10";
				// zero or null keeps the plain text.
				if(duration != null && duration > 0) {
					label = getString(R.string.INTERCOM_DOOR_UNLOCKED_FOR);
					label = label.replace("%s", String.valueOf(duration));
				}
				
				doorUnlockedLabel.setText(label);
				doorUnlockedPopup.setAlpha(1f);
				doorUnlockedPopup.setVisibility(View.VISIBLE);
				// The popup stays fully visible for 5000 ms and then fades over 500 ms. After the
				// fade it is set to GONE so it no longer takes space.
				doorUnlockedPopup.postDelayed(new Runnable() {
					
					@Override
					public void run() {

						doorUnlockedPopup.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
								
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								doorUnlockedPopup.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
								
							}
						}).start();
					}
				}, 5000);
				
				final DeviceAttribute doorUnlockAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock");
				if(doorUnlockAttribute != null && device != null) {
					// The local status is set to true before sending, so the updateAttributes call
					// below already shows the slider as open.
					doorUnlocked = true;
					
					for (Status status : device.getStatus()) {
						if(status.getAttribute() == doorUnlockAttribute.getId()) {
							status.setValue(String.valueOf(true));
						}
					}
					
					Sarah.getInstance().setStatus(deviceId, doorUnlockAttribute.getKey(), String.valueOf(true));
					// In demo mode a relock is sent after the duration in seconds, for example 10
					// gives 10000 ms, or after 15000 ms when the duration is unknown.
					if(Utils.data().isDemoMode()) {
						final long delay = (duration != null) ? duration*1000 : 15000;
    					new Handler().postDelayed(new Runnable() {
    						@Override
    						public void run() {
    							Sarah.getInstance().setStatus(deviceId, doorUnlockAttribute.getKey(), String.valueOf(false));
    						}
    					}, delay);
					}
				}
				updateAttributes();
			}
		});
		
		// With a given id the list is hidden. Otherwise the first entry is selected, if there is
		// one, and the list stays visible; with an empty list deviceId stays 0 and device stays
		// null.
		if (deviceId != 0) {
			selectDevice(view, deviceId);
			listView.setVisibility(View.GONE);
		} else {
			if (adapter.getItems().size() > 0) {
				selectDevice(view, adapter.getItem(0).getId());
			}
			listView.setVisibility(View.VISIBLE);
		}
		updateAttributes();

		return view;
	}

	/**
	 * It only toggles when switching off, or when switching on with audio recording allowed by the
	 * main activity. Switching on goes through selectDevice, which restarts the camera and sets
	 * intercomActive again. Switching off pauses both players before updateIntercom.
	 */
	public void activateIntercomClicked() {

		if(Utils.data().isDemoMode()) {
			showMessage(R.string.DEMO_MODE_ALERT_TITLE, R.string.DEMO_MODE_ALERT_TEXT);
		} else if(intercomActive
				|| getSarahActivity().getMainActivity() != null && getSarahActivity().getMainActivity().canRecordAudio()) {
			intercomActive = !intercomActive;
			if(intercomActive) {
				selectDevice(getView(), deviceId);
			} else {
				pauseMobotix("");
				pauseAxis();
				updateIntercom();
			}
		}
	}
	
	/**
	 * Both branches leave micMuted true, so the intercom always starts muted even though recording
	 * starts at once.
	 */
	private void updateIntercom() {
		if (intercomActive) {
			setAudio(true);
			micMuted = true;
			btnActivate.setSelected(true);
			btnMic.setBackgroundResource(micMuted?R.drawable.btn_mic_muted:R.drawable.btn_mic_active);
			micVolume.setVisibility(View.VISIBLE);
			startRecording();
			updateAudioState(micMuted);
		} else {
			setAudio(false);
			btnActivate.setSelected(false);
			btnMic.setBackgroundResource(R.drawable.btn_mic_inactive);
			micVolume.setVisibility(View.GONE);
			micMuted = true;
			updateAudioState(micMuted);
			stopRecording();
		}
	}
	
	/**
	 * All fields are reset to null first so values from a previously selected device do not carry
	 * over. Each status is matched by attribute id, and only the first matching branch applies.
	 */
	private void updateAttributes() {

		device = Utils.data().getDevice(deviceId);
		light = null;
		lightIR = null;
		survDevice = null;
		doorUnlocked = null;
		unlockLast = null;
		unlockDuration = null;
		DeviceAttribute lightOnOffAttribute = Utils.data().getDeviceAttribute("core.light.onoff");
		DeviceAttribute lightIROnOffAttribute = Utils.data().getDeviceAttribute("core.light_ir.onoff");
		Utils.data().getDeviceAttribute("core.security.door_status");
		DeviceAttribute doorUnlockAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock");
		DeviceAttribute unlockLastAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock.last");
		DeviceAttribute unlockDurationAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock.duration");
		DeviceAttribute deviceSurveillanceAttribute = Utils.data().getDeviceAttribute("service.intercom.device_surveillance");
		
		Service service = Utils.data().getService("intercom");
		
		if(device != null && service != null) {

			List<Status> statuses = device.getStatus();
			for(Status status : statuses) {
				
				if(lightOnOffAttribute != null && status.getAttribute() == lightOnOffAttribute.getId()) {
					light = device.getBoolValue(status.getAttribute());
				} else if(lightIROnOffAttribute != null && status.getAttribute() == lightIROnOffAttribute.getId()) {
					lightIR = device.getBoolValue(status.getAttribute());
				} else if(deviceSurveillanceAttribute != null && status.getAttribute() == deviceSurveillanceAttribute.getId()) {
					survDevice = device.getIntValue(status.getAttribute());
					// Drops a surveillance id that points to a device missing from the data, so
					// the recordings button cannot open it.
					if(survDevice != null && Utils.data().getDevice(survDevice) == null) {
						survDevice = null;
					}
				} else if(doorUnlockAttribute != null && status.getAttribute() == doorUnlockAttribute.getId()) {
					doorUnlocked = device.getBoolValue(status.getAttribute());
				} else if(unlockLastAttribute != null && status.getAttribute() == unlockLastAttribute.getId()) {
					unlockLast = device.getDateValue(status.getAttribute());
				} else if(unlockDurationAttribute != null && status.getAttribute() == unlockDurationAttribute.getId()) {
					unlockDuration = device.getIntValue(status.getAttribute());
				}
			}
		}
				
		btnRecordings.setVisibility((survDevice != null) ? View.VISIBLE : View.GONE);
		
		btnLight.setVisibility((light != null) ? View.VISIBLE : View.GONE);
		if(light != null) {
			updateLightButton();
		}
		btnIRLight.setVisibility((lightIR != null) ? View.VISIBLE : View.GONE);
		if(lightIR != null) {
			updateIRLightButton();
		}
				
		// The slider shows the end time as unlockLast minus SarahActivity.timeCorrection plus
		// unlockDuration seconds. For example, 12:00:00 with a correction of 2000 ms and a
		// duration of 10 gives 12:00:08. If either value is missing, openedTo stays null; a door
		// that is not unlocked closes an open slider.
		if(doorUnlocked != null && doorUnlocked) {
			Date openedTo = null;
			if(unlockLast != null && unlockDuration != null) {
				
				long unlockTimeCorrected = unlockLast.getTime() - SarahActivity.timeCorrection; 
				
				SarahLog.d(TAG, "ATTRIBUTE: unlockLast: " + unlockLast + " timeCorrection: " + (SarahActivity.timeCorrection / 1000f) + " unlockTimeCorrected: " + new Date(unlockTimeCorrected) );
				
				openedTo = new Date(unlockTimeCorrected + (unlockDuration*1000)); 
			}
			slideLockView.setState(true, openedTo);
		} else if(slideLockView.isOpen()) {
			slideLockView.close();
		}
	}

	/**
	 * setSelected unboxes light, so callers only reach this once light is non-null.
	 */
	private void updateLightButton() {
		if(btnLight != null) {
			btnLight.setSelected(light);
		}
	}
	
	private void updateIRLightButton() {
		if(btnIRLight != null) {
			btnIRLight.setSelected(lightIR);
		}
	}
	
	@Override
	public void messageArrived(Message message) {

		// Skips update responses that arrive before onCreateView has bound the buttons.
		if (message.isUpdateResponse() && btnRecordings != null) {
			device = Utils.data().getDevice(deviceId);
			Utils.printAttributes(device);
			updateAttributes();
		}
	}

	/**
	 * Plays the resource keyed "intercom_device_preview_video" in place of a live camera; without
	 * it nothing is shown. The loaded file is only played when its MIME type contains "mxpeg". A
	 * running player toggles between pause and resume, and a stopped one is started.
	 */
	private void setupDemoCamera(final View view) {

		final List<Resource> resources = Utils.data().getResources();
		Resource video = null;
		for (Resource resource: resources) {
			String key = resource.getResourceKey(); 
			if(key.equals("intercom_device_preview_video")) {
				video = resource;
				break;
			}
		}
		
		if(video != null) {
			int width = video.getWidth();
			int height = video.getHeight();
			if (width > 0 && height > 0) {
				videoContainer.invalidate();
				videoContainer.requestLayout();
			}
			
			final Resource fVideo = video;
			showWait();
			UI.loadVideo(getContext(), video.getId(), new VideoCache.Callback() {
				
				@Override
				public void loaded(File file) {
					
					hideWait();
					if(fVideo.getMimeType().contains("mxpeg")) {
						setupMobotix(view, null, null, null, file);
						setAudio(true);
						
				        if(mobotixView.getIsRunning()) {
				        	if(mobotixView.getIsPaused()) {
								mobotixView.resume();
							} else {
						        mobotixView.pause();
							}
				        } else {
							mobotixView.start();
				        }
					}
				}
			});
		}
	}

	/**
	 * The device must exist in the data, because its title is read without a null check. Switching
	 * devices pauses both players before the new camera is set up, and the intercom is then forced
	 * active.
	 */
	private void selectDevice(View view, int deviceId) {

		this.deviceId = deviceId;
		device = Utils.data().getDevice(deviceId);
		SarahTextView titleView = view.findViewById(R.id.title);
		titleView.setText(device.getTitle());
		if(Utils.data().isDemoMode()) {
			setupDemoCamera(view);
		} else {
	        pauseMobotix("");
	        pauseAxis();
			setupCamera(view, device);
		}
		adapter.notifyDataSetChanged();
		
		intercomActive = true;
		updateIntercom();
		updateAttributes();
	}
}
