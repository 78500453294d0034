/*
 * Shows a live camera feed for a Device, using either an MxPEG player view or a VideoView fed
 * through an RTSP proxy. setupCamera reads the device's codec, URLs and credentials from its
 * status list, chooses the local or remote URL, and calls setupMobotix or setupAxis. Each of those
 * fills its own state and starts playback. onShow and onHide resume and pause both paths, and each
 * path does nothing while its view is unset. If the MxPEG stream reports a general error while the
 * local URL is in use, setup runs again with the remote URL forced.
 */
package com.zalvinia.sarah.fragments;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.utils.RTSPConnection;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahKeepAspectLayout;
import com.dalrono.mobotixtest.AudioTools;
import com.dalrono.mobotixtest.Constants;
import com.dalrono.mobotixtest.MxPEGDecoder;
import com.dalrono.mobotixtest.MxPEGFrameCallback;
import com.dalrono.mobotixtest.MxPEGPlayView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class CameraFragment extends SarahFragment {
    private static final String TAG = "CameraFragment";
    protected View videoContainer;
    /**
     * videoview for axis camera
     */
    private VideoView videoView;

    // MOBOTIX support
    private MxPEGPlayView mobotixView;

    /**
     * Option map handed to the MxPEG view on every resume; setupMobotix overwrites its keys, and
     * setAudio keeps the audio key in step with the decoder.
     */
    private HashMap<String, Object> camera = new HashMap<>();
    protected ProgressBar micVolume;
    protected boolean micMuted = false;
    private View view;
    private boolean forcedRemoteUrl = false;
    private Device device;
    /**
     * Created in setupCamera; generalError posts the remote-URL retry through it, so setupCamera
     * must have run before an MxPEG error can arrive.
     */
    private Handler handler;
    /**
     * Taken from the MxPEG view after initialise and cleared on pause or retry, so setAudio and
     * the recording methods do nothing while it is null.
     */
    private MxPEGDecoder decoder = null;
    private String axisUrl;


    @Override
    public void onShow() {

        // Resuming needs a Context (getString) and attached views, so a fragment that is not added
        // only logs.
        if (isAdded()) {
            SarahLog.d(TAG, "onShow CameraFragment");

            resumeMobotix();
            resumeAxis();
        } else {
            SarahLog.d(TAG, "onShow CameraFragment - fragment not added");
        }
    }

    @Override
    public void onHide() {
        SarahLog.d(TAG, "onHide CameraFragment");
        // Passes an empty disconnect message to the player view.
        pauseMobotix("");
        pauseAxis();
    }

    public interface PlayerStateChangeListener {
        void playerPaused();
        void playerStarted();
        void playerStopped();
    }

    protected PlayerStateChangeListener playerStateChangeListener = null;

    public void setupCamera(View view, Device device) {
        setupCamera(view, device, false);
    }

    public void setupCamera(View view, Device device, boolean forceRemoteUrl) {
        this.view = view;
        this.device = device;
        this.forcedRemoteUrl = forceRemoteUrl;
        // The Handler binds to the looper of the calling thread, normally the main thread, so
        // setup has to be called from there.
        handler = new Handler();

        String videoCodec = null;
        String urlRemote = null;
        String urlLocal = null;
        String username = null;
        String password = null;


        // Attribute definitions are looked up by key, and status entries are then matched to them
        // by numeric id.
        DeviceAttribute videoCodecAttribute = Utils.data().getDeviceAttribute("core.resource.video_codec");
        DeviceAttribute videoUrlRemote = Utils.data().getDeviceAttribute("base.url.remote");
        DeviceAttribute videoUrlLocal = Utils.data().getDeviceAttribute("base.url.local");

        DeviceAttribute usernameAttribute = Utils.data().getDeviceAttribute("base.credential.login");
        DeviceAttribute passwordAttribute = Utils.data().getDeviceAttribute("base.credential.password");

        Utils.data().getDeviceAttribute("core.resource.image");
        Utils.data().getDeviceAttribute("core.resource.video");

        if (device != null) {
            List<Status> statuses = device.getStatus();
            if (statuses != null) {
                // Scans every status entry; if several entries match one attribute, the last one
                // wins.
                for (Status status : statuses) {

                    if (videoCodecAttribute != null && status.getAttribute() == videoCodecAttribute.getId()) {
                        videoCodec = status.getValue();
                    }
                    if (videoUrlRemote != null && status.getAttribute() == videoUrlRemote.getId()) {
                        urlRemote = status.getValue();
                    }
                    if (videoUrlLocal != null && status.getAttribute() == videoUrlLocal.getId()) {
                        urlLocal = status.getValue();
                    }
                    if (usernameAttribute != null && status.getAttribute() == usernameAttribute.getId()) {
                        username = status.getValue();
                    }
                    if (passwordAttribute != null && status.getAttribute() == passwordAttribute.getId()) {
                        password = status.getValue();
                    }
                }
            }
        }

        String videoUrl = "";
        // Prefers the local URL unless remote is forced, for example after a local failure; if
        // neither URL exists, videoUrl stays empty.
        if (urlLocal != null && !forceRemoteUrl) {
            videoUrl = urlLocal;
        } else if (urlRemote != null){
            videoUrl = urlRemote;
        }

        SarahLog.d(TAG, "aaa cameraFragment setupCamera " + view + " on URL: " + videoUrl);

        videoContainer = this.view.findViewById(R.id.videoContainer);

        // "mxpeg" selects the MxPEG player and any other non-null codec selects the VideoView; a
        // device without a codec status gets no player.
        if (videoCodec != null) {
            if (videoCodec.equals("mxpeg")) {
                setAspectRatio(0.5859375f);
                setupMobotix(this.view, videoUrl, username, password, null);
                SarahLog.d(TAG, "aaa cameraFragment setupCamera mxpeg");
            } else {
                // Ratios are height over width, so a 640x480 stream gives 480/640 = 0.75.
                setAspectRatio(0.75f);
                setupAxis(this.view, videoUrl, username, password);
                SarahLog.d(TAG, "aaa cameraFragment setupCamera axis");
            }
        }

    }

    public void setupMobotix(View view, String videoUrl, String username, String password, File videoFile) {
        mobotixView= view.findViewById(R.id.mobotixView);
        mobotixView.setVisibility(View.VISIBLE);

        if (videoView != null)
            videoView.setVisibility(View.GONE);

        // A file source plays recorded video, so the event stream is turned off; a network source
        // turns it on.
        if (videoFile != null) {
            camera.put("Connection_Type", "file");
            camera.put("Camera_File", videoFile);
            camera.put("Mobotix_EventStream", "NO");
        } else {
            Uri uri = Uri.parse(videoUrl);

            String host = uri.getHost();
            if (host == null) {
                uri = Uri .parse("http://" + videoUrl);
                host = uri.getHost();
            }

            String scheme = uri.getScheme();
            int port = uri.getPort();
            // Only an explicit https scheme selects https; everything else, including the
            // prepended http, selects http.
            if (scheme != null && scheme.equals("https")) {
                camera.put("Connection_Type", "https");
            } else {
                camera.put("Connection_Type", "http");
            }

            camera.put("Server", host);
            // Uri.getPort returns -1 when no port is given, in which case any Port key is removed
            // and the player picks its default.
            if (port != -1) {
                camera.put("Port", String.valueOf(port));
            } else {
                camera.remove("Port");
            }

            // Null credentials are stored as null values, overwriting any earlier entries.
            camera.put("UserName", username);
            camera.put("Password", password);

            camera.put("Mobotix_EventStream", "YES");
        }

        camera.put("Mobotix_EnableSpeak", "YES");
        camera.put("Mobotix_Access", "YES");
        camera.put("Mobotix_AudioOn", "YES");
        camera.put("Show_Stats", "NO");

        camera.put("Mobotix_Output1Name", Constants.getActionInfo(0, 1));
        camera.put("Mobotix_Output1Action", Constants.getActionInfo(0, 2));
        camera.put("Mobotix_Output2Name", Constants.getActionInfo(8, 1));
        camera.put("Mobotix_Output2Action", Constants.getActionInfo(8, 2));

        camera.put("Mobotix_EventAmount", "100");
        camera.put("Mobotix_EventTimeSpan", "86400");
        camera.put("Mobotix_PushToTalk", "NO");
        camera.put("Mobotix_SpeakOn", "YES");

        // Starts playback at once using the map filled above.
        resumeMobotix();
    }


    protected void setupAxis(View view, String videoUrl, String username, String password) {
        videoView = view.findViewById(R.id.videoView);
        SarahLog.d(TAG, "aaa setupAxis a " + videoView);
        videoContainer = view.findViewById(R.id.videoContainer);

        videoView.setVisibility(View.VISIBLE);

        if (mobotixView != null) {
            mobotixView.setVisibility(View.GONE);
        }

        // After preparation the container is resized to the stream's real size; zero sizes,
        // reported before the size is known, are ignored.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        if (width > 0 && height > 0) {
                            setAspectRatio((float) height / width);
                            videoContainer.invalidate();
                            videoContainer.requestLayout();
                        }
                    }
                });
            }
        });

        Uri uri = Uri.parse(videoUrl);
        String usernamePassword = "";
        if (username != null && password != null) {
            usernamePassword = username + ":" + password + "@";
        }
        String queryString = "";
        if (uri.getQuery() != null) {
            queryString = "?" + uri.getQuery();
        }
        // only add the port when the url has one
        String portString = "";
        if (uri.getPort() != -1) {
            portString = ":" + uri.getPort();
        }

        axisUrl = uri.getScheme() + "://"
                + usernamePassword
                + uri.getHost()
                + portString
                + uri.getPath()
                + queryString;

        resumeAxis();
    }

    public void pauseAxis() {
        try {
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new RTSPConnection for axisUrl and runs it on a new thread, so axisUrl
     * must be set by setupAxis first.
     */
    public void resumeAxis() {

        SarahLog.d(TAG, "aaa resumeAxis a");
        if (videoView != null) {
            try {
                SarahLog.d(TAG, "aaa resumeAxis b");
                RTSPConnection conn = new RTSPConnection(new RTSPConnection.IRTSPListener() {
                    @Override
                    public void onRtspProxyReady(final String connectUrl) {
                        SarahLog.d(TAG, "onRtspProxyReady: " + connectUrl);

                        SarahLog.d(TAG, "aaa resumeAxis c " + connectUrl);
                        // The proxy listener is not known to run on the main thread, so setting
                        // the URI and starting playback are posted to the view.
                        videoView.post(new Runnable() {
                            @Override
                            public void run() {
                                videoView.setVideoURI(Uri.parse(connectUrl));
                                videoView.start();
                                SarahLog.d(TAG, "aaa resumeAxis d");
                            }
                        });
                    }

                    @Override
                    public void onRtspProxyError(RTSPConnection.RTSPError Error) {
                        SarahLog.d(TAG, "onRtspProxyError: " + Error);
                        SarahLog.d(TAG, "aaa resumeAxis e " + Error);
                    }
                }, axisUrl);


                new Thread(conn).start();

                SarahLog.d(TAG, "aaa resumeAxis f");


            } catch (RTSPConnection.RTSPException e) {
                e.printStackTrace();
                SarahLog.d(TAG, "aaa resumeAxis g");
            }
        }
    }

    public void setPlayerStateChangeListener(PlayerStateChangeListener playerStateChangeListener) {
        this.playerStateChangeListener = playerStateChangeListener;
    }

    protected void resumeMobotix() {
        if (mobotixView != null) {

            // A new callback is installed on each resume; only finish and general-error events are
            // handled.
            mobotixView.framelistener = new MxPEGFrameCallback() {
                @Override
                public void newVideoFrame(Bitmap frameImg) {
                }

                @Override
                public void newAudioFrame() {
                }

                @Override
                public void droppedFrame() {
                }

                @Override
                public void finished(Bitmap frameImage) {
                    if (playerStateChangeListener != null)
                        playerStateChangeListener.playerStopped();
                }

                @Override
                public void decoderError(String errorcode) {
                }

                @Override
                public boolean generalError(String errorcode) {
                    SarahLog.d(TAG, "aaa FRAMECALLBACK generalError: " + errorcode);

                    // if local url failed change to remote url
                    boolean isError = false;
                    // Only the first failure, on a non-forced URL, schedules a retry: the setup
                    // repeats with forceRemoteUrl true and audio on. Once remote is forced, errors
                    // return false and nothing is retried.
                    if (!forcedRemoteUrl) {
                        isError = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SarahLog.d(TAG, "aaa FRAMECALLBACK trying remote URL.");

                                // The current stream is stopped and the decoder dropped before
                                // setupCamera builds the remote configuration.
                                if (mobotixView != null)
                                    mobotixView.stop();

                                decoder = null;

                                if (CameraFragment.this.isAdded()) {
                                    CameraFragment.this.setupCamera(view, device, true);
                                    setAudio(true);
                                } else {
                                    SarahLog.d(TAG, "aaa FRAMECALLBACK fragment not added");
                                }

                            }
                        });
                    }

                    return isError;
                }

                public void eventInfo(String eventIndex, String date, String time, String duration) {
                }

                public void showSpinner(final String text1) {
                }

                public void hideSpinner() {
                }

                public void eventLoading() {
                }

                public void eventReady() {
                }

                public void eventPlaying() {
                }

                public void eventStopped() {
                }

                public void searchReady() {
                }
            };
            // The player reports its own aspect ratio later, which replaces the fixed ratio chosen
            // in setupCamera.
            mobotixView.initialise(camera, MxPEGDecoder.VIEW_NORMAL, false, 0, getString(R.string.GENERAL_CONNECTING), new MxPEGPlayView.AspectRatioChangeListener() {
                @Override
                public void aspectRatioChanged(float aspectRatio) {
                    setAspectRatio(aspectRatio);
                }
            });
            // The decoder exists only after initialise, so it must be read after that call.
            decoder = mobotixView.decoder;

            // Audio is prepared only when the stream decodes MxPEG and is not in guest mode, and
            // it starts muted.
            if (decoder != null && decoder.DecodeMxPEG && !decoder.guestmode) {
                decoder.InitialiseAudio();
                setAudio(false);
            }
        }

    }

    protected void setAudio(boolean audioOn) {
        SarahLog.d(TAG, "aaa setAudio " + audioOn);
        if (decoder != null) {
            decoder.enableaudio = audioOn;
            if (decoder.enableaudio) {
                camera.put("Mobotix_AudioOn", "YES");
                decoder.startAudio();
            } else {
                camera.put("Mobotix_AudioOn", "NO");
                decoder.stopAudio();
            }
        }
    }


    /**
     * Errors while stopping are only printed, so the decoder is always cleared.
     */
    protected void pauseMobotix(String disconnectMessage) {


        try {
            if (mobotixView != null) {
                mobotixView.stop();
                mobotixView.showDisconnect(disconnectMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        decoder = null;
    }

    protected void startRecording() {
        if (decoder != null)
            decoder.startRecording(new MxPEGDecoder.Listener() {
                @Override
                public void soundRecorded(final byte[] soundBuffer, int offset, int length) {
                    SarahLog.d(TAG, "aaa soundRecorded offset: " + offset + " length: " + length);

                    if (length > 0) {
                        short avg;
                        short max = 0;

                        // Reads length/2 16-bit samples from byte pairs, passing the second byte
                        // of each pair as the first argument, and keeps the largest signed value;
                        // e.g. length 4 gives two samples.
                        for (int i=0; i<length / 2; i++) {
                            avg = AudioTools.bytesToShort16(soundBuffer[(i * 2) + 1], soundBuffer[(i * 2)]);
                            if (avg > max) {
                                max = avg;
                            }
                        }

                        if (micVolume != null) {
                            final short volume = max;
                            micVolume.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Rises at once to a louder peak but decays by a quarter per
                                    // buffer otherwise, truncated to int: progress 10 with a
                                    // quieter peak becomes 7.
                                    int lastValue = micVolume.getProgress();
                                    if (volume > lastValue) {
                                        lastValue = volume;
                                    } else {
                                        lastValue *= 0.75;
                                    }

                                    micVolume.setProgress(lastValue);

                                }
                            });
                        }
                    }
                }
            });
    }

    protected void stopRecording() {
        if (decoder != null)
            decoder.stopRecording();
    }
    
    protected void updateAudioState(boolean micMuted) {
        this.micMuted = micMuted;
    }

    protected void setAspectRatio(float aspectRatio) {
        // In landscape the height-to-width ratio is capped at 1/3, so 0.75 becomes 0.333.
        if (!UI.isPortrait(getContext()) && aspectRatio > 1f / 3) {
            aspectRatio = 1f / 3;
        }


        if (videoContainer != null) {
            // Only SarahKeepAspectLayout stores a ratio; other containers just get a relayout.
            if (videoContainer instanceof SarahKeepAspectLayout) {
                ((SarahKeepAspectLayout) videoContainer).setAspectRatio(aspectRatio);
            }
            videoContainer.invalidate();
            videoContainer.requestLayout();
        }
    }

    /**
     * Returns the layout's stored ratio. For other containers it returns the measured width over
     * height, or 1 before the container has been measured.
     */
    protected float getAspectRatio() {
        if (videoContainer != null) {
            if (videoContainer instanceof SarahKeepAspectLayout) {
                return ((SarahKeepAspectLayout) videoContainer).getAspectRatio();
            } else {
                int width = videoContainer.getMeasuredWidth();
                int height = videoContainer.getMeasuredHeight();

                if (width > 0 && height > 0) {
                    return (float) width / (float) height;
                }
            }
        }

        return 1;
    }

}
