/*
 * Shows one intercom device: its camera (a cached preview video in demo mode, otherwise set up by
 * setupCamera), light and infrared-light toggles, a talk button with microphone mute, a link to a
 * linked surveillance device's recordings, and a slide control that unlocks the door. onCreateView
 * wires the controls using the device id that getInstance put in the arguments. updateAttributes
 * copies the device's status values into nullable fields and shows or hides each control by
 * whether its field got a value. Toggles send the new value with Sarah.setStatus and redraw at
 * once; messageArrived reruns updateAttributes on each update response, so server values replace
 * the local ones.
 */
package com.zalvinia.sarah.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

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
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahKeepAspectLayout;
import com.zalvinia.sarah.views.SarahTextView;
import com.zalvinia.sarah.views.SlideLockView;
import com.dalrono.mobotixtest.MxPEGPlayView;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class IntercomDetailsFragment extends CameraFragment {

  private static final String ARGUMENT_DEVICE_ID = "device_id";
  private static final String TAG = "IntercomDetailsFragment";
  private int deviceId;
  /**
   * Stay null until updateAttributes finds a matching status on the device; while null, the
   * matching button stays hidden.
   */
  private Boolean light, lightIR;
  private Boolean doorUnlocked;
  /**
   * Server time of the last unlock; updateAttributes shifts it by SarahActivity.timeCorrection
   * before using it.
   */
  private Date unlockLast;
  /**
   * Id of the linked surveillance device; set back to null when the data store has no device with
   * that id, which hides btnRecordings.
   */
  private Integer survDevice;
  /**
   * In seconds: updateAttributes and the demo relock multiply it by 1000.
   */
  private Integer unlockDuration;
  private SarahButton btnIRLight;
  private SarahButton btnLight;
  private SarahButton btnActivate;
  private ImageButton btnMic;
  private ImageButton btnRecordings;
  private Device device;
  private boolean micMuted;
  private SlideLockView slideLockView;
  private MxPEGPlayView mobotixView;
  /**
   * Changed only by activateIntercomClicked; the mic button toggles muting only while this is
   * true.
   */
  private boolean intercomActive;
  private SarahKeepAspectLayout videoContainer;

  /**
   * The id travels in the arguments bundle so onCreateView can read it back, also when Android
   * recreates the fragment from its arguments.
   */
  public static IntercomDetailsFragment getInstance(int deviceId) {
    IntercomDetailsFragment fragment = new IntercomDetailsFragment();
    Bundle args = new Bundle();
    args.putInt(ARGUMENT_DEVICE_ID, deviceId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.intercom_details_fragment, container, false);
    setupDemoModeIndicator(view);
    videoContainer = view.findViewById(R.id.videoContainer);
    mobotixView = view.findViewById(R.id.mobotixView);

    deviceId = getArguments().getInt(ARGUMENT_DEVICE_ID);

    ImageButton btnBack = view.findViewById(R.id.btnBack);
    btnBack.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        getSarahActivity().popFragment(IntercomDetailsFragment.this, true);
      }
    });

    device = Utils.data().getDevice(deviceId);
    SarahTextView titleView = view.findViewById(R.id.title);
    titleView.setText(device.getTitle());

    // Demo mode plays a stored preview video instead of connecting to the device's camera.
    if (Utils.data().isDemoMode()) {
      setupDemoCamera(view);
    } else {
      setupCamera(view, device);
    }

    btnRecordings = view.findViewById(R.id.btnRecordings);
    btnRecordings.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        // Reachable only while survDevice is non-null, because updateAttributes hides this button
        // otherwise.
        getSarahActivity().pushFragment(SurveillanceDetailsFragment.getInstance(survDevice), true);
      }
    });

    btnLight = view.findViewById(R.id.btnLight);
    btnLight.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        // Flips and redraws before the server confirms; the next update response runs
        // updateAttributes and overwrites light with the reported value.
        light = ! light;
        Sarah.getInstance().setStatus(deviceId, "core.light.onoff", Boolean.toString(light));
        updateLightButton();
      }
    });

    btnIRLight = view.findViewById(R.id.btnIRLight);
    btnIRLight.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        lightIR = ! lightIR;
        Sarah.getInstance().setStatus(deviceId, "core.light_ir.onoff", Boolean.toString(lightIR));
        updateIRLightButton();
      }
    });

    micVolume = view.findViewById(R.id.micVolume);
    btnMic = view.findViewById(R.id.btnMic);
    btnActivate = view.findViewById(R.id.btnActivate);

    btnMic.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        if (Utils.data().isDemoMode()) {
          showMessage(R.string.DEMO_MODE_ALERT_TITLE, R.string.DEMO_MODE_ALERT_TEXT);
        } else if (intercomActive) {
          micMuted = !micMuted;
          micVolume.setVisibility(micMuted ? View.GONE : View.VISIBLE);
          updateAudioState(micMuted);
          btnMic.setBackgroundResource(micMuted ? R.drawable.btn_mic_muted : R.drawable.btn_mic_active);
          // Recording follows the mute state: muting stops audio capture, unmuting starts it
          // again.
          if (micMuted) {
            stopRecording();
          } else {
            startRecording();
          }
        } else {
          // While the intercom is not active, a tap only resets the icon to inactive and leaves
          // mute state alone.
          btnMic.setBackgroundResource(R.drawable.btn_mic_inactive);
        }
      }
    });

    btnActivate.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        activateIntercomClicked();
      }
    });

    slideLockView = view.findViewById(R.id.slideLockView);

    // In demo mode the activate button is drawn in its connected style and the door slider is
    // hidden.
    if (Utils.data().isDemoMode()) {
      btnActivate.setText(R.string.INTERCOM_DISCONNECT);
      btnActivate.setBackgroundResource(R.drawable.btn_big_blue);
      slideLockView.setVisibility(View.GONE);
    }
    slideLockView.setSlideLockListener(new SlideLockView.SlideLockListener() {
      @Override
      public void open() {
        DeviceAttribute unlockDurationAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock.duration");
        // This local shadows the field and is read fresh from the device on every unlock.
        Integer unlockDuration = null;
        if (unlockDurationAttribute != null && device != null) {
          List<Status> statuses = device.getStatus();
          for (Status status : statuses) {
            if (status.getAttribute() == unlockDurationAttribute.getId()) {
              unlockDuration = device.getIntValue(status.getAttribute());
              break;
            }
          }
        }
        final View doorUnlockedPopup = view.findViewById(R.id.doorUnlockedPopup);
        final SarahTextView doorUnlockedLabel = view.findViewById(R.id.doorUnlockedLabel);
        String text = getString(R.string.INTERCOM_DOOR_UNLOCKED);
        // For example, a duration of 10 gives the "unlocked for" text with %s replaced by 10; a
        // missing or zero duration keeps the plain text.
        if (unlockDuration != null && unlockDuration > 0) {
          text = getString(R.string.INTERCOM_DOOR_UNLOCKED_FOR);
          text = text.replace("%s", String.valueOf(unlockDuration));
        }
        doorUnlockedLabel.setText(text);
        // Alpha is reset because a previous fade left the popup at 0.
        doorUnlockedPopup.setAlpha(1f);
        doorUnlockedPopup.setVisibility(View.VISIBLE);
        // fade the popup out after a few seconds
        doorUnlockedPopup.postDelayed(new Runnable() {
          @Override
          public void run() {
            // Fades over 500 ms and then sets GONE, so the popup is only visible for about five
            // seconds after each unlock.
            doorUnlockedPopup.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animator) {

              }

              @Override
              public void onAnimationEnd(Animator animator) {
                doorUnlockedPopup.setVisibility(View.GONE);
              }

              @Override
              public void onAnimationCancel(Animator animator) {

              }

              @Override
              public void onAnimationRepeat(Animator animator) {

              }
            }).start();
          }
        }, 5000);
        DeviceAttribute doorUnlockAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock");
        if (doorUnlockAttribute != null) {
          // The device's cached status is set to true here so the updateAttributes call below
          // shows the unlocked state before the server answers.
          doorUnlocked = true;
          if (device != null) {
            List<Status> statuses = device.getStatus();
            for (Status status : statuses) {
              if (status.getAttribute() == doorUnlockAttribute.getId()) {
                status.setValue(String.valueOf(true));
              }
            }
          }
          Sarah.getInstance().setStatus(deviceId, doorUnlockAttribute.getKey(), String.valueOf(true));
          if (Utils.data().isDemoMode()) {
            // in demo mode the door locks itself again after the unlock duration
            long millis = 15000;
            if (unlockDuration != null) {
              millis = unlockDuration * 1000;
            }
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                Sarah.getInstance().setStatus(deviceId, doorUnlockAttribute.getKey(), String.valueOf(false));
              }
            }, millis);
          }
        }
        updateAttributes();
      }
    });

    updateAttributes();
    return view;
  }

  public void activateIntercomClicked() {
    if (Utils.data().isDemoMode()) {
      showMessage(R.string.DEMO_MODE_ALERT_TITLE, R.string.DEMO_MODE_ALERT_TEXT);
    } else  if (intercomActive || (getSarahActivity().getMainActivity() != null && getSarahActivity().getMainActivity().canRecordAudio())) {
      intercomActive = !intercomActive;
      // A new session starts unmuted and recording; ending it marks the mic muted and stops
      // recording.
      if (intercomActive) {
        setAudio(true);
        micMuted = false;
        btnActivate.setText(R.string.INTERCOM_DISCONNECT);
        btnActivate.setBackgroundResource(R.drawable.btn_big_blue);
        btnMic.setBackgroundResource(micMuted ? R.drawable.btn_mic_muted : R.drawable.btn_mic_active);
        micVolume.setVisibility(View.VISIBLE);
        startRecording();
        updateAudioState(micMuted);
      } else {
        setAudio(false);
        btnActivate.setText(R.string.INTERCOM_ACTIVATE);
        btnActivate.setBackgroundResource(R.drawable.btn_big_grey);
        btnMic.setBackgroundResource(R.drawable.btn_mic_inactive);
        micVolume.setVisibility(View.GONE);
        micMuted = true;
        updateAudioState(micMuted);
        stopRecording();
      }
    }
  }

  /**
   * Reloads the device and walks its statuses, matching each against the known attribute ids;
   * statuses of other attributes are ignored. Nothing is read unless both the device and the
   * "intercom" service exist, and a field whose attribute is absent keeps its previous value.
   */
  private void updateAttributes() {
    device = Utils.data().getDevice(deviceId);
    DeviceAttribute lightOnOffAttribute = Utils.data().getDeviceAttribute("core.light.onoff");
    DeviceAttribute lightIROnOffAttribute = Utils.data().getDeviceAttribute("core.light_ir.onoff");
    Utils.data().getDeviceAttribute("core.security.door_status");
    DeviceAttribute doorUnlockAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock");
    DeviceAttribute unlockLastAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock.last");
    DeviceAttribute unlockDurationAttribute = Utils.data().getDeviceAttribute("core.access.door.unlock.duration");
    DeviceAttribute survDeviceAttribute = Utils.data().getDeviceAttribute("service.intercom.device_surveillance");
    Service service = Utils.data().getService("intercom");
    if (device != null && service != null) {
      List<Status> statuses = device.getStatus();
      for (Status status : statuses) {
        if (lightOnOffAttribute != null && status.getAttribute() == lightOnOffAttribute.getId()) {
          light = device.getBoolValue(status.getAttribute());
        } else if (lightIROnOffAttribute != null && status.getAttribute() == lightIROnOffAttribute.getId()) {
          lightIR = device.getBoolValue(status.getAttribute());
        } else if (survDeviceAttribute != null && status.getAttribute() == survDeviceAttribute.getId()) {
          survDevice = device.getIntValue(status.getAttribute());
          if (survDevice != null) {
            Device d = Utils.data().getDevice(survDevice);
            if (d == null) {
              survDevice = null;
            }
          }
        } else if (doorUnlockAttribute != null && status.getAttribute() == doorUnlockAttribute.getId()) {
          doorUnlocked = device.getBoolValue(status.getAttribute());
        } else if (unlockLastAttribute != null && status.getAttribute() == unlockLastAttribute.getId()) {
          unlockLast = device.getDateValue(status.getAttribute());
        } else if (unlockDurationAttribute != null && status.getAttribute() == unlockDurationAttribute.getId()) {
          unlockDuration = device.getIntValue(status.getAttribute());
        }
      }
    }

    btnRecordings.setVisibility(survDevice != null ? View.VISIBLE : View.GONE);
    btnLight.setVisibility(light != null ? View.VISIBLE : View.GONE);
    if (light != null) { updateLightButton(); }
    btnIRLight.setVisibility(lightIR != null ? View.VISIBLE : View.GONE);
    if (lightIR != null) { updateIRLightButton(); }
    // Example: unlockLast at 12:00:00, timeCorrection 2000 ms and duration 10 give 11:59:58 plus
    // 10 s, so openedTo is 11:59:58 + 10 s = 12:00:08. If either value is missing, openedTo stays
    // null.
    if (doorUnlocked != null && doorUnlocked) {
      Date openedTo = null;
      if (unlockLast != null && unlockDuration != null) {
        long unlockTimeCorrected = unlockLast.getTime() - SarahActivity.timeCorrection;
        SarahLog.d(TAG, "ATTRIBUTE: unlockLast: " + unlockLast + " timeCorrection: " + SarahActivity.timeCorrection / 1000f + " unlockTimeCorrected: " + new Date(unlockTimeCorrected));
        openedTo = new Date(unlockTimeCorrected + unlockDuration*1000);
      }
      slideLockView.setState(true, openedTo);
    } else if (slideLockView.isOpen()) {
      slideLockView.close();
    }
  }

  /**
   * Called only after light is known to be non-null.
   */
  private void updateLightButton() {
    if (btnLight != null) {
      btnLight.setText(light ? R.string.INTERCOM_LIGHT_ON : R.string.INTERCOM_LIGHT_OFF);
      btnLight.setBackgroundResource(light ? R.drawable.btn_big_blue : R.drawable.btn_big_grey);
    }
  }

  private void updateIRLightButton() {
    if (btnIRLight != null) {
      btnIRLight.setText(lightIR ? R.string.INTERCOM_IR_LIGHT_ON : R.string.INTERCOM_IR_LIGHT_OFF);
      btnIRLight.setBackgroundResource(lightIR ? R.drawable.btn_big_blue : R.drawable.btn_big_grey);
    }
  }

  @Override
  public void messageArrived(Message message) {
    if (message.isUpdateResponse()) {
      // btnRecordings is set only once onCreateView has run, so messages arriving before the view
      // exists are ignored.
      if (btnRecordings != null) {
        device = Utils.data().getDevice(deviceId);
        Utils.printAttributes(device);
        updateAttributes();
      }
    }
  }

  /**
   * Uses the first resource keyed "intercom_device_preview_video". The container's ratio is height
   * over width, e.g. 1280x720 gives 0.5625. The file loads asynchronously behind the wait
   * indicator.
   */
  private void setupDemoCamera(final View view) {
    List<Resource> resources = Utils.data().getResources();
    Resource video = null;
    for (Resource resource : resources) {
      if (resource.getResourceKey().equals("intercom_device_preview_video")) {
        video = resource;
        break;
      }
    }
    if (video != null) {
      int width = video.getWidth();
      int height = video.getHeight();
      if (width > 0 && height > 0) {
        videoContainer.setAspectRatio((float) height / (float) width);
        videoContainer.invalidate();
        videoContainer.requestLayout();
      }

      // A final copy so the callback can read the MIME type.
      final Resource capturedVideo = video;
      showWait();
      UI.loadVideo(getContext(), video.getId(), new VideoCache.Callback() {
        @Override
        public void loaded(File file) {
          hideWait();
          // Only MxPEG videos are played, through the Mobotix view. A running player is toggled
          // between paused and resumed; a stopped one is started.
          if (capturedVideo.getMimeType().contains("mxpeg")) {
            setupMobotix(view, null, null, null, file);
            setAudio(true);
            if (mobotixView.getIsRunning()) {
              if (mobotixView.getIsPaused()) {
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
}
