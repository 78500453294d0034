/*
 * Declares how a decoder hands out video frames, audio notices, errors and the playback state of
 * events. Every method returns nothing except generalError, whose result tells the caller whether
 * it must still show the message itself. Because the calls arrive off the UI thread, an
 * implementation that touches views must post that work to the UI thread itself.
 */
package com.dalrono.mobotixtest;

import android.graphics.Bitmap;

/**
 * Callbacks from the MxPEG decoder thread to the view that shows the stream (and from the view
 * on to the app). All methods run on the decoder's thread, not the UI thread.
 */
public interface MxPEGFrameCallback {

    /** A new decoded video frame is ready. */
    void newVideoFrame(Bitmap frameimg);

    /** Playback has ended; frameimg is the last frame shown. */
    void finished(Bitmap frameimg);

    /** A new block of audio has been queued for playback. */
    void newAudioFrame();

    /** The decoder could not decode a frame. */
    void decoderError(String errorMsg);

    /** A frame was skipped. */
    void droppedFrame();

    /**
     * A connection or stream error. Returns true if the listener handled it; otherwise the view
     * shows the message.
     */
    boolean generalError(String errorMsg);

    /** Details of the event (recording) being loaded. */
    void eventInfo(String eventNo, String eventDate, String eventTime, String eventDuration);

    void showSpinner(String msg);

    void hideSpinner();

    void eventLoading();

    void eventReady();

    void eventPlaying();

    void eventStopped();

    /** The event search list has been loaded. */
    void searchReady();
}
