/*
 * Shows a decoded MxPEG camera stream inside an inflated layout that holds a zoomable image view,
 * a status spinner and an error label. initialise must run first: it finds the child views,
 * creates the Handler that every UI update is posted to, and builds an MxPEGDecoder whose frame
 * callback is the inner MyMxPEGCallback. Each decoder callback is passed to the optional
 * framelistener, and video frames then go through updateImage, which posts the bitmap to the
 * Handler's thread. For connection type "file", frames are paced to one every 250 ms and the
 * caller must call start itself. stop detaches the callback, drops pending posts and clears the
 * decoder.
 */
package com.dalrono.mobotixtest;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MxPEGPlayView extends RelativeLayout {

    private static final String TAG = "MxPEGPlayView";
    /**
     * One-shot request: the next displayed frame is written as a JPEG, and the flag is cleared
     * again whether or not the write succeeded.
     */
    public boolean saveImage = false;
    /**
     * True once the current bitmap object has been handed to imgView; later frames only invalidate
     * the view until the decoder sets reloadImage.
     */
    boolean bmSet = false;
    public HashMap<String, Object> camera = null;
    public MxPEGDecoder decoder = null;
    MyMxPEGCallback receivedFrame = null;
    /**
     * Optional listener that receives every decoder callback before this view acts on it; for
     * generalError, its return value decides whether the view shows the error itself.
     */
    public MxPEGFrameCallback framelistener = null;
    private TouchImageView imgView;
    /**
     * Size of the last non-null frame, read by hideSpinner to report the aspect ratio.
     */
    private int width, height;
    private Handler handler;
    private String statusMessage;
    private String errorMessage;
    private String connectingString;
    Boolean disconnectCam;
    int disconnectCamtime;
    private LinearLayout statusspinner;
    int viewType;
    private TextView statusText;
    private TextView errorText;
    private AspectRatioChangeListener aspectRatioChangeListener;
    /**
     * Set by initialise and getEvent so that the zoom is reset on the first frame shown
     * afterwards.
     */
    boolean firstimage;

    public MxPEGPlayView(Context context) {
        super(context);
        loadView(context);
    }

    public MxPEGPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadView(context);
    }

    /**
     * Called when the decoder reports finished: clears newImage at once and sets imagedone later
     * on the Handler's thread, after any image update posted earlier has run, because the Handler
     * runs posts in order.
     */
    private void releaseImage() {
        // Captured locally so the posted runnable still reaches this decoder even if stop() has
        // cleared the field in the meantime.
        final MxPEGDecoder dec = decoder;
        if (dec == null) {
            return;
        }
        dec.newImage = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                dec.imagedone = true;
            }
        });

    }


    /**
     * Runs on the thread that delivers frames; it records the frame size at once but does all view
     * work in a runnable posted to the Handler, and only when the decoder has flagged a new image.
     */
    private void updateImage(final Bitmap bm) {
        if (bm != null) {
            width = bm.getWidth();
            height = bm.getHeight();
        }
        final MxPEGDecoder dec = decoder;
        if (dec != null && dec.newImage) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (firstimage) {
                        firstimage = false;
                        imgView.resetZoom();
                    }
                    if (saveImage) {
                        try {
                            SimpleDateFormat s = new SimpleDateFormat("yyMMdd_hhmmss_SSS");
                            String format = s.format(new Date());
                            File sd = Environment.getExternalStorageDirectory();
                            File imageFile = new File(sd.getAbsolutePath() + "/DCIM/Camera/QCamPro_" + format + ".jpg");
                            FileOutputStream ostream = new FileOutputStream(imageFile);
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                            ostream.close();
                            showMessage("Image Saved to Photos");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saveImage = false;
                    }

                    try {
                        // Reads the field, not dec, so this check is skipped once stop() has
                        // cleared the decoder; a reload request forces the bitmap to be set again.
                        if (decoder != null && decoder.reloadImage) {
                            bmSet = false;
                            decoder.reloadImage = false;
                        }

                        // The bitmap is handed to imgView only once; later frames rely on
                        // invalidate, so imgWidth and imgHeight keep the first frame's size until
                        // a reload.
                        if (!bmSet) {
                            imgView.setImageBitmap(bm);
                            imgView.imgWidth = bm.getWidth();
                            imgView.imgHeight = bm.getHeight();
                            bmSet = true;
                        }

                        imgView.invalidate();

                        dec.newImage = false;
                        // The spinner is hidden on the first shown frame unless the decoder
                        // reports downloadevent, in which case it stays up.
                        if (statusspinner.isShown() && !dec.downloadevent) {
                            hideSpinner();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dec.newImage = false;
                    }
                }
            });
            // Cleared right after posting, so repeated calls for the same frame post nothing more
            // until the decoder raises newImage again.
            dec.newImage = false;
        }
    }


    /**
     * Resets the file-pacing counters so timing restarts from the next frame; does nothing before
     * initialise or after stop.
     */
    public void start() {
        if (decoder != null) {
            frameNo = 0;
            startTime = 0;

            decoder.start();
        }
    }

    public void pause() {
        if (decoder != null) {
            decoder.pause();
        }
    }

    /**
     * As in start, the pacing counters restart, so frames held back while paused are not released
     * in a burst to catch up.
     */
    public void resume() {
        if (decoder != null) {

            frameNo = 0;
            startTime = 0;

            decoder.resume();
        }
    }

    /**
     * Reports false when there is no decoder, which also ends the pause wait in newVideoFrame
     * after stop().
     */
    public Boolean getIsPaused() {
        if (decoder != null) {
            return decoder.getIsPaused();
        } else
            return false;
    }

    public Boolean getIsRunning() {
        if (decoder != null) {
            return decoder.getIsRunning();
        } else
            return false;
    }


    /**
     * Only inflates the layout; the child views are looked up later in initialise.
     */
    private void loadView(Context context) {

        inflate(context, R.layout.mxpegview, this);
    }


    /**
     * Must run before any other method, because handler, imgView and the status views stay null
     * until it does. For a "file" connection the decoder is configured but not started and
     * auto-reconnect is off, so the caller starts playback; other connection types start streaming
     * at once.
     */
    public void initialise(HashMap<String, Object> acamera, int aviewType, Boolean adisconnectCam, int adisconnectCamtime, String connectingString, AspectRatioChangeListener aspectRatioChangeListener) {
        camera = acamera;
        viewType = aviewType;
        disconnectCam = adisconnectCam;
        disconnectCamtime = adisconnectCamtime;
        this.connectingString = connectingString;
        this.aspectRatioChangeListener = aspectRatioChangeListener;

        statusspinner = findViewById(R.id.statusSpinner);
        statusText = findViewById(R.id.statusText);
        errorText = findViewById(R.id.errorText);
        if (errorText != null)
            errorText.setVisibility(View.INVISIBLE);
        if (statusspinner != null)
            statusspinner.setVisibility(View.VISIBLE);
        if (statusText != null)
            statusText.setText(connectingString);

        imgView = findViewById(R.id.picView);
        imgView.setMaxZoom(4f);

        handler = new Handler();
        receivedFrame = new MyMxPEGCallback();
        statusspinner.setOnClickListener(spinneronClick);
        decoder = new MxPEGDecoder();
        decoder.Initialise(camera, viewType, disconnectCam, disconnectCamtime);
        decoder.framecallback = receivedFrame;
        decoder.context = getContext();
        if (Constants.getConnType(camera).equalsIgnoreCase("file")) {
            decoder.autoReconnect = false;
        } else
            decoder.start();

        firstimage = true;

    }

    /**
     * Replaces the decoder and the Handler with new ones set up for one event number and starts
     * the decoder at once; it reuses imgView and connectingString, so initialise must have run.
     */
    public void getEvent(HashMap<String, Object> acamera, String EventNo) {
        camera = acamera;
        imgView.setMaxZoom(4f);
        handler = new Handler();
        receivedFrame = new MyMxPEGCallback();
        showSpinner(connectingString);
        decoder = new MxPEGDecoder();
        decoder.GetEventInfo(camera, EventNo);
        decoder.framecallback = receivedFrame;
        decoder.context = getContext();
        decoder.start();
        firstimage = true;

    }



    /**
     * Detaches the callback and removes every pending post before dropping the decoder, so no
     * queued image or status update runs after stopping; with no decoder it only sets the field to
     * null again.
     */
    public void stop() {
        if (decoder != null) {
            decoder.stop();
            decoder.framecallback = null;
            receivedFrame = null;
            handler.removeCallbacksAndMessages(null);
        }
        decoder = null;

    }

    /**
     * Receives the height divided by the width of the latest frame, e.g. 480 / 640 = 0.75.
     */
    public interface AspectRatioChangeListener {
        void aspectRatioChanged(float newAspectRatio);
    }

    /**
     * The status methods only touch views inside runnables posted to the Handler, so they can be
     * called from the decoder's thread; they need initialise to have run first.
     */
    public void showSpinner(final String msg) {
        statusMessage = msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusspinner.setVisibility(View.VISIBLE);
                statusText.setText(statusMessage);
            }
        });
    }

    /**
     * Keeps the spinner visible with the status text "Error!" and shows msg in the error label.
     */
    public void showError(final String msg) {
        statusMessage = "Error!";
        errorMessage = msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusspinner.setVisibility(View.VISIBLE);
                statusText.setText(statusMessage);
                errorText.setText(errorMessage);
                errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Has no effect while an error from showError is visible; otherwise it hides the spinner and
     * shows msg, or hides the label when msg is empty.
     */
    public void showDisconnect(final String msg) {
        errorMessage = msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (errorText.getVisibility() != VISIBLE) {
                    statusspinner.setVisibility(View.INVISIBLE);
                    errorText.setText(errorMessage);
                    if (!errorMessage.equals(""))
                        errorText.setVisibility(View.VISIBLE);
                     else
                        errorText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }


    public void hideSpinner() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusspinner.setVisibility(View.INVISIBLE);
                errorText.setVisibility(View.INVISIBLE);
                // Skipped until a frame has set width and height, which also avoids dividing by
                // zero.
                if (width > 0 && height > 0 && aspectRatioChangeListener != null) {
                    aspectRatioChangeListener.aspectRatioChanged((float) height / (float) width);
                }
            }
        });
    }

    /**
     * Shows a short toast near the bottom, shifted sideways by half of this view's on-screen x
     * position and raised 25 px; a view at x = 200 shifts it by 100 px.
     */
    private void showMessage(String msg) {
        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        int[] l = new int[2];
        getLocationOnScreen(l);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, l[0] / 2, 25);
        toast.show();
    }

    private View.OnClickListener spinneronClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };


    /**
     * Passes decoder callbacks on to framelistener; only video frames, finished, generalError and
     * eventInfo also change this view.
     */
    private class MyMxPEGCallback implements MxPEGFrameCallback {

        @Override
        public void newVideoFrame(final Bitmap frameimg) {
            if (framelistener != null) framelistener.newVideoFrame(frameimg);
            // For file playback, frame n is held until startTime + n * 250 ms: if frame 3 arrives
            // 600 ms after the first frame, it sleeps 150 ms to reach 750. The sleep blocks the
            // thread that called this method.
            if (Constants.getConnType(camera).equalsIgnoreCase("file")) {
                long endTime = new Date().getTime();
                if ((startTime == 0)) startTime = endTime;
                long targettime = startTime + (frameNo * 250);
                // wait to keep frame rate to 4FPS
                long waittime = targettime - endTime;
                if (waittime > 0) {
                    try {
                        Thread.sleep(waittime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // While paused, polls every 100 ms and moves startTime to this frame's arrival
                // time.
                while (getIsPaused()) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startTime = endTime;
                }

                frameNo++;
            }
            updateImage(frameimg);

        }

        @Override
        public void finished(Bitmap frameimg) {
            if (framelistener != null) framelistener.finished(frameimg);
            releaseImage();


        }

        @Override
        public void newAudioFrame() {
            if (framelistener != null) framelistener.newAudioFrame();
        }

        @Override
        public void decoderError(String errorMsg) {
            if (framelistener != null) framelistener.decoderError(errorMsg);
        }

        @Override
        public void droppedFrame() {
            if (framelistener != null) framelistener.droppedFrame();
        }

        @Override
        public boolean generalError(String errorMsg) {
            // If no listener handles the error, the view shows it itself; the listener's answer is
            // returned to the decoder.
            boolean errorHandled = false;

            if (framelistener != null) errorHandled = framelistener.generalError(errorMsg);
            if (!errorHandled) showError(errorMsg);
            return errorHandled;
        }

        @Override
        public void eventInfo(String eventNo, String eventDate, String eventTime, String eventDuration) {
            if (framelistener != null)
                framelistener.eventInfo(eventNo, eventDate, eventTime, eventDuration);
            // For file playback, clearing startTime makes the next frame the new time base for
            // pacing.
            if (Constants.getConnType(camera).equalsIgnoreCase("file")) {
                startTime=0;
            }
        }

        @Override
        public void showSpinner(final String msg) {
            if (framelistener != null) framelistener.showSpinner(msg);
        }

        @Override
        public void hideSpinner() {
            if (framelistener != null) framelistener.hideSpinner();
        }

        @Override
        public void eventLoading() {
            if (framelistener != null) framelistener.eventLoading();
        }

        @Override
        public void eventReady() {
            if (framelistener != null) framelistener.eventReady();
        }


        @Override
        public void eventPlaying() {
            if (framelistener != null) framelistener.eventPlaying();
        }

        @Override
        public void eventStopped() {
            if (framelistener != null) framelistener.eventStopped();
        }

        @Override
        public void searchReady() {
            if (framelistener != null) framelistener.searchReady();
        }


    }


    /**
     * File-playback pacing state, written by the frame callback and reset by start, resume and
     * eventInfo.
     */
    private long startTime = 0;
    private int frameNo = 0;

}
