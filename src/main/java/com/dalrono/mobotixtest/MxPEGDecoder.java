/*
 * Streams video and audio from a network camera or a local file and turns them into bitmaps and
 * PCM sound for a caller-supplied frame callback. Initialise (live view) or GetEventInfo and
 * WatchEvent (recorded events) set the URI and flags, and start() launches runDecoderThread, which
 * opens the connection, scans the bytes for JPEG frame markers and embedded audio blocks, and
 * decodes each frame with the native parser or with BitmapFactory. Incoming audio fills a six-slot
 * ring that soundPlayer drains into an AudioTrack, while startRecording captures the microphone
 * and sends it to the camera, either directly or through a second ring. Downloading an event
 * writes each frame as a JPEG, plus its audio, into a clip file indexed by FEInfo entries, which
 * checkNextFrame replays on a scheduled executor. Event metadata and searches go through
 * URLCommand requests whose results drive a small state machine.
 */
package com.dalrono.mobotixtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All decoder, audio and playback state lives in plain fields shared by the caller's thread,
 * runDecoderThread, soundPlayer, the two recording threads and the playback executor; no field is
 * volatile and no method is synchronized, so each flag is written by one thread and polled by
 * another.
 */
public class MxPEGDecoder {

    static {
        // The native methods of this class are bound from this library when the class is first
        // loaded; if the library cannot be found, class initialisation fails and no instance can
        // be created.
        System.loadLibrary("mxpegdecoder");
    }

    // constants
    private static final String TAG = "Decoder Thread";
    /**
     * Each read from the stream asks for at most 128 bytes into tmpData, and the marker scanner in
     * run() then walks that chunk one byte at a time.
     */
    private static final int READ_MAX_LENGTH = 128;
    /**
     * 30 MiB is 31,457,280 bytes. In run(), free heap at or below it triggers System.gc(), free
     * heap below it selects RGB_565 bitmaps, and a quarter of it (7,864,320 bytes) is the least
     * free heap the BitmapFactory path accepts before decoding a frame.
     */
    private static final int MEM_IDEAL = 30*1024*1024; // below this available
                                                       // mem force GC and
                                                       // decode as RGB565
    private static final int MEM_MIN = 15*1024*1024; // do not start decoder if
                                                       // avaiable mem below
                                                       // this val

    static int SAMPLERATE_ALAW = 8000; // ALAW is sampled at 8kHz
    /**
     * InitialiseAudio and startRecording use the 16 kHz rate when the event stream is in use and
     * the 8 kHz rate otherwise, matching the pcm16 and a-law audio paths of the parser.
     */
    static int SAMPLERATE_PCM16 = 16000; // PCM16 is sampled at 16kHz

    static float SPEAKER_GAIN = 0.8F;

    static float MIC_GAIN = 0.5F;

    /**
     * Length of quiet after which the incoming-audio gate closes in addpcm16AudioToPlayBuffer, and
     * the window after the last loud incoming sample during which addpcm16AudioToRecBuffer zeroes
     * microphone samples.
     */
    static long MIC_DISABLE_TIME_MS = 1000;

    /**
     * An incoming sample whose magnitude exceeds 5000 opens the gate in addpcm16AudioToPlayBuffer;
     * once open, any sample above 5000 / 4 = 1250 keeps refreshing it.
     */
    static long MIC_DISABLE_THRESHHOLD = 5000;

    /**
     * Initialise maps each view type to a stream URL; only VIEW_NORMAL asks for an mxpeg stream
     * and enables the native decoder, while the preview types ask for a sized JPEG stream decoded
     * by BitmapFactory.
     */
    public static int VIEW_NORMAL = 0; // For Normal View (Not Limited to
                                       // Preview)
    public static int VIEW_PREVIEW_L = 1; // For Large Preview View (640x480)
    public static int VIEW_PREVIEW_R = 2; // For R/H Preview View (320x240)
    public static int VIEW_PREVIEW_S = 3; // For Small Preview View (160x120)

    private int curFrame;
    /**
     * Set by startRecording to four times AudioRecord's minimum buffer size; getOutputData sizes
     * its PCM buffer to it and its a-law buffer to half of it.
     */
    private int recordbuffersize;
    private int CHANNELS_IN = AudioFormat.CHANNEL_IN_MONO;
    private int CHANNELS_OUT = AudioFormat.CHANNEL_OUT_MONO;
    private int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private boolean debug = false;
    /**
     * Opened by openConnection when the event stream is used and then shared: getOutputData and
     * writeOutputData send microphone audio on the same socket, and run() closes it at the end.
     */
    Socket EventStreamSocket = null;

    /**
     * Handle returned by initMxPEG and passed to every native parser call; 0 means no parser
     * exists, and run() releases it and sets it back to 0 when the thread ends.
     */
    public long mxParserPtr = 0; // Pointer to the instance of MxPEGParser
    /**
     * run() only copies a decoded frame into the bitmap while this is false and then sets it true;
     * apart from the event download, this class never clears it, so the consumer must reset it or
     * every later frame is reported as dropped.
     */
    public boolean newImage = false; // New Image has been Loaded
    /**
     * Set whenever the shared bitmap is recreated or replaced, telling the consumer that the image
     * size or object may have changed.
     */
    public boolean reloadImage = false; // An Image which was previously loaded
                                        // needs to be redrawn
    public boolean DecodeMxPEG = false; // Use MxPEGParser to Decode Images
    /**
     * When set, Uri already holds host and path, so openConnection prefixes only the connection
     * type.
     */
    public boolean URLOnly = false; // Use URL to view event
    public boolean guestmode = false; // Currently viewing in Gues Mode
    public boolean enablespeak = false; // Talk Button Enabled
    public boolean enableaudio = false; // Audio Button Enabled
    /**
     * Initialise turns this on and GetEventInfo turns it off; run() reconnects on stream loss only
     * when it is set.
     */
    public boolean autoReconnect = false; // Auto Reconnect after disconnection
    Boolean disconnectCam = false;
    int disconnectCamtime = 0;
    /**
     * When true, the BitmapFactory path skips decoding new frames; at the end of run() the thread
     * waits up to 2 seconds for it to become true before releasing the bitmap.
     */
    public boolean imagedone = false;

    MyEventURLCommandCallback urlEventCallback;
    MySearchURLCommandCallback urlSearchCallback;
    /**
     * Initialise sets it from the camera settings, and openConnection recomputes it on every
     * connect, forcing it off while event info is loading or an event is downloading.
     */
    boolean useEventStream;

    /**
     * Together with downloadevent, it chooses whether each decoded frame feeds ProcessEventInfo or
     * is written to the clip file.
     */
    boolean eventView = false; // Resolving Event No
    /**
     * True once soundPlayer has primed and started the AudioTrack; InitialiseAudio and PlayEvent
     * clear it so the next player thread primes the track again.
     */
    boolean playing = false;
    boolean running = false;
    /**
     * For the file connection type only: when the file has been read to the end, run() reopens it
     * if this is set and stops otherwise.
     */
    boolean repeat = false;

    // Audio Buffer Array Variables
    public static final int in_num_audio_buffers = 6;
    /**
     * Each slot holds 2 × 64000 = 128,000 bytes, since a-law input expands to two PCM bytes per
     * sample and addaLawAudioToBuffer caps a chunk at 64000 samples.
     */
    public static final int in_audio_buffersize = 64000;
    int[] in_audioDataPtr; // Pointers to each buffer
    int[] in_audioDataSize; // Size of data in each buffer
    /**
     * Allocated in run() when native decoding is on and again in PlayEvent; the add and play
     * methods index it without a null check, so audio must not arrive before one of those
     * allocations.
     */
    byte[][] in_audioData = null; // Array for Audio Buffers
    /**
     * The producer moves this index to the next slot and fills it; soundPlayer moves
     * in_cur_play_audio_buffer after it and zeroes each slot's size once the slot is written,
     * which is how a producer knows a slot is free.
     */
    public int in_cur_add_audio_buffer = 0; // Buffer currently being added by
                                            // the parser
    public int in_cur_play_audio_buffer = 0; // Buffer currently being played by
                                             // the audio track

    // Audio Buffer Array Variables
    public static final int out_num_audio_buffers = 6;
    /**
     * Microphone ring for the event stream: addpcm16AudioToRecBuffer fills it and writeOutputData,
     * on the send thread, drains it; getOutputData allocates it only in event-stream mode.
     */
    public static final int out_audio_buffersize = 64000;
    int[] out_audioDataPtr; // Pointers to each buffer
    int[] out_audioDataSize; // Size of data in each buffer
    byte[][] out_audioData = null; // Array for Audio Buffers
    public int out_cur_add_audio_buffer = 0; // Buffer currently being added by
                                             // the parser
    public int out_cur_play_audio_buffer = 0; // Buffer currently being played
                                              // by the audio track

    // Callback
    public MxPEGFrameCallback framecallback = null;
    public Context context = null;

    // Variables to Manage Connection
    private URLCommand urlCommand = null;
    /**
     * Shared by both PCM16 paths: the playback gate sets it when loud incoming audio is seen, and
     * the recording path zeroes microphone samples while it is less than MIC_DISABLE_TIME_MS old,
     * then resets it to 0.
     */
    private long lastAudioTime = 0;
    /**
     * Path and query appended to the scheme, server and port in openConnection; Initialise builds
     * it for live view and GetEventInfo for a single event image.
     */
    private String Uri = null;
    /**
     * Camera settings map; every server, port, credential and connection-type value is read from
     * it through Constants.
     */
    HashMap<String, Object> camera = null;
    // Temporary Event Player Variables
    public String EventNo = "";
    private String EventDate = "";
    private String EventTime = "";
    public String EventDuration = "";
    /**
     * Event length from the SQL= line of the event reply; EventDuration reports it in seconds, and
     * PlayEvent divides by it to get a frame rate.
     */
    private int SQL = 0;
    /**
     * Frame count of the event; WriteEventImage divides by it for the progress percentage, so
     * WatchEvent only starts a download when it is above zero.
     */
    public int SQF = 0;
    public String cureventtime = "";
    public String headeventtime = "";
    public String taileventtime = "";
    public String searcheventtime = "";
    /**
     * ProcessEventInfo state: 0 expects the frame info with the event number, 1 the reply carrying
     * SQL, 2 the reply with the times; 3, 4 and 5 are the finished, not-ready and error outcomes,
     * after which it returns to 0.
     */
    private int eventinfoState = 0;
    private boolean loadingeventInfo = false;
    private boolean eventloaded = false;
    public boolean playingevent = false;
    public int curFrameNo = 0;
    /**
     * Filled by ProcessSearchInfo and cleared only at the start of SearchEvent.
     */
    public ArrayList<HashMap<String, String>> searchEventList = new ArrayList<HashMap<String, String>>();

    /**
     * Single-thread executor running checkNextFrame every 10 ms during playback; it is shut down
     * before replacement and by PauseEvent, ShowFrame, stop() and the end of the clip.
     */
    ScheduledThreadPoolExecutor playEventExec = null;

    /**
     * mxgfile receives a raw copy of every byte read while downloading; clipfile receives the
     * re-encoded JPEG frames and raw audio indexed by eventInfoList, and inclipfile reads it back
     * for playback.
     */
    FileOutputStream mxgfile = null;
    FileOutputStream clipfile = null;
    FileInputStream inclipfile = null;

    /**
     * structure to keep track of each eventFrame
     */
    class FEInfo {
        /**
         * Length in bytes of this frame's JPEG in the clip file, measured as the growth of the
         * file during the compress call; 0 means the entry holds only audio.
         */
        long framelength;
        /**
         * Time since the previous frame, from the parser timestamps; the first frame of a download
         * gets 0.
         */
        double frameduration; // in secs
        /**
         * Byte offset of the JPEG in the clip file, taken as the file size just before writing.
         */
        long file_frameoffset;
        /**
         * Despite the name, this is the byte count of the stored audio, read back as one block
         * into addaLawAudioToBuffer.
         */
        int audioduration; // in bytes
        /**
         * Byte offset of this entry's audio in the clip file; if several audio blocks precede one
         * frame, only the last is recorded.
         */
        long file_audiooffset;
    }

    /**
     * Index of the eventInfoList entry being filled; it is incremented only after an image is
     * written, so audio that follows frame N is stored in entry N + 1.
     */
    private int eventFramesProcessed = 0;
    ArrayList<FEInfo> eventInfoList = null;

    /**
     * Parser timestamp of the previous written frame; 0 marks the first frame so its duration is
     * forced to 0.
     */
    long ft = 0;
    double currentframetime = 0;
    /**
     * During a download, the sum of frame durations so far; during playback, the total duration of
     * the frames already shown, which checkNextFrame compares with wall time.
     */
    double actelapsedframetime = 0;
    /**
     * SystemClock.uptimeMillis() when PlayEvent began, the zero point for checkNextFrame's elapsed
     * time.
     */
    double startframetime = 0;

    long lastframetime = 0;
    /**
     * Seconds per frame, SQL / SQF; only framewait, a quarter of it, is read later, to let a frame
     * be shown slightly before it is due.
     */
    double frametime = 0;
    double framewait = 0;

    // Variables to Manage Audio
    private AudioTrack mAudioTrack = null;
    /**
     * Minimum AudioTrack buffer for the chosen rate, computed only while no track exists, then
     * used to build each new track.
     */
    int playerbuffersize = 0;
    /**
     * Set by newAudioFrame when it starts a player and cleared by the player itself when the ring
     * runs empty, so at most one player is started per empty-to-non-empty change.
     */
    soundPlayer soundPlayerThread = null;

    private AudioRecord recorder = null;
    /**
     * Loop flag of getOutputData; stopRecording and stop() clear it, and the recorder is stopped
     * only after the read in progress returns.
     */
    private boolean isRecording = false;
    /**
     * True from startRecording until getOutputData returns; the send thread loops on it, so
     * sending stops once recording has finished.
     */
    boolean recordingStarted = false;
    private Thread recordingThread = null;
    private Thread sendThread = null;

    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] {};
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }
    } };

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * The one decoder thread; start() replaces it after calling stop(), and the thread sets it to
     * null when run() finishes.
     */
    private runDecoderThread runDecoder = null;
    public boolean downloadevent = false;

    /**
     * class to run decoder thread
     * 
     */
    private class runDecoderThread extends Thread {
        /**
         * Holds the current chunk from the stream; bytesread counts the unread bytes in it and
         * bytesreadptr points at the next one.
         */
        byte[] tmpData;
        boolean connOk = false;
        InputStream is = null;
        /**
         * Collects either the current JPEG frame from its SOI bytes on, or the current audio
         * payload; it grows past 64 KiB as bytes are appended, so buffer() can be longer than the
         * data and the data length is tracked separately.
         */
        ByteArrayBuffer frameData = null;
        private Bitmap bm = null;
        private Canvas c = null;
        public HttpURLConnection conn = null;
        private ByteBuffer imgData;

        /**
         * Frame state: SOI starts collecting, SOS must come next, and only an EOI after SOS
         * completes the frame; all three are reset together when the frame is processed.
         */
        private boolean gotSOI = false;
        private boolean gotSOS = false;
        private boolean gotEOI = false;
        /**
         * True while inside an audio block; Audiosize is the number of audio bytes handed on once
         * the block ends.
         */
        private boolean gotAudio = false;
        private int Audiosize = 0;

        int imgSize = 0;
        int lastImgSize = 0;
        /**
         * For images, the number of bytes stored in frameData; for audio, the number of payload
         * bytes consumed, including header bytes that are skipped.
         */
        private int frameDataOffset = 0;

        /**
         * Two-byte window over the stream: a marker is recognised when lastbyte is 0xFF and
         * curbyte is the marker code.
         */
        private byte curbyte = 0;
        private byte lastbyte = 0;

        private int bytesread = 0;
        private int bytesreadptr = 0;

        /**
         * running is cleared by stop(), a failed connection or the end of the stream and ends the
         * main loop; stopped also blocks decoding of a frame already completed.
         */
        boolean running = false;
        boolean stopped = false;
        boolean paused = false;

        /**
         * Frames one text command for the event-stream socket as 0xFF 0xEC, a zero high length
         * byte, a one-byte length that counts the text plus the closing zero byte, then the text
         * and the zero. A 60-character command gets length 61 (0x3D). Errors are reported through
         * the callback and not rethrown.
         */
        private void writeStreamCommand(DataOutputStream output, String Cmd) {
            try {
                byte SIZE = (byte) (Cmd.length() + 1);
                output.write(new byte[] { (byte) 0xFF, (byte) 0xEC, 0x00, SIZE });
                output.write(Cmd.getBytes());
                output.write(0);
                output.flush();
            } catch (SocketTimeoutException e) {
                if (framecallback != null)
                    framecallback.generalError("Timeout connecting to camera");
            } catch (Exception e) {
                if (framecallback != null)
                    framecallback
                            .generalError("Unable to connect to camera - Check Settings");
                e.printStackTrace();
            }
        }

        /**
         * Opens the source for the current settings and sets running only when it connected and
         * stop() was not called. A file is read directly; the event stream uses a raw socket with
         * a manual POST and then commands; every other case uses HttpURLConnection with the URL
         * picked from downloadevent, URLOnly and Uri. Any failure is reported through generalError
         * and leaves running unchanged.
         */
        public void openConnection() {
            try {
                
                if (framecallback != null)
                    framecallback.eventLoading();
                // Loading event info and downloading both need the HTTP paths, so the event stream
                // is used only for live viewing and only when the camera enables it.
                useEventStream = (!loadingeventInfo && !downloadevent && Constants
                        .getEventStream(camera));
                String connType = Constants.getConnType(camera);
                // For a local file there is no handshake, so the connection is treated as good at
                // once.
                if (connType
                        .equalsIgnoreCase("file")) {
                    File file = Constants.getFile(camera);
                    connOk = true;
                    running = (connOk && !stopped);
                    is = new FileInputStream(file);
                } else if (useEventStream) {
                    // Both socket branches connect with a 5000 ms timeout; if the TLS context
                    // cannot be built, EventStreamSocket stays null and the request below is
                    // skipped.
                    if (!connType
                            .equalsIgnoreCase("https")) {
                        EventStreamSocket = new Socket();
                        EventStreamSocket
                                .connect(new InetSocketAddress(Constants
                                        .getServer(camera),
                                        Integer.valueOf(
                                                Constants.getPort(camera))
                                                .intValue()), 5000);
                    } else {
                        try {
                            SSLContext sc = SSLContext.getInstance("TLS");
                            sc.init(null, trustAllCerts,
                                    new java.security.SecureRandom());
                            SSLSocketFactory sf = sc.getSocketFactory();
                            EventStreamSocket = sf.createSocket();
                            EventStreamSocket
                                    .connect(new InetSocketAddress(Constants
                                            .getServer(camera),
                                            Integer.valueOf(
                                                    Constants.getPort(camera))
                                                    .intValue()), 5000);
                        } catch (NoSuchAlgorithmException | KeyManagementException e) {
                            e.printStackTrace();
                        }
                    }
                    if (EventStreamSocket != null) {
                        DataOutputStream output = new DataOutputStream( EventStreamSocket.getOutputStream());

                        is = EventStreamSocket.getInputStream();
                        // Basic authorization value: user name and password joined by a colon,
                        // encoded as UTF-8 and then Base64 without line breaks.
                        String Auth = Base64.encodeToString(
                                (Constants.getUserName(camera) + ":" + Constants.getPassword(camera)).getBytes("UTF-8"), Base64.NO_WRAP);

                        output.write("POST /control/eventstream.jpg HTTP/1.0\r\n"
                        				.getBytes());
                        output.write(("Host: " + Constants.getServer(camera) + ":"
                                        + Constants.getPort(camera) + "\r\n")
                                        .getBytes());
                        output.write("Connection: close\r\n"
                                .getBytes());
                        output.write("User-Agent: ImageEngine\r\n"
                                .getBytes());
                        output.write(("Authorization: Basic " + Auth + "\r\n\n")
                                        .getBytes());
                       
                        output.flush();
                        // Start file and connection
                        tmpData = new byte[READ_MAX_LENGTH];
                        // Reads the first response chunk before any command is sent; running below
                        // depends on this read returning data.
                        bytesread = is.read(tmpData, 0, READ_MAX_LENGTH);
                        bytesreadptr = 0;
                        // Each command carries an id taken from the current time in milliseconds
                        // and incremented after use, so the ids within this burst all differ.
                        long nextid = System.currentTimeMillis();
                        writeStreamCommand(output, String.format(
                                "{\"method\":\"size\",\"params\":[{"
                                        + "\"w\":%d,\"h\":%d,\"fix\":false,"
                                        + "\"configmode\":\"off\"}],\"id\":%d}",
                                0, 0, nextid++));
                        writeStreamCommand(output, String.format(
                                "{\"method\":\"fps\",\"params\":[%d],\"id\":%d}",
                                0, nextid++));
                        // Asking for mxpeg mode and, below, pcm16 audio output matches what the
                        // parser expects when useEventStream is set: audio blocks marked 0xFF 0xEB
                        // holding PCM16 samples.
                        writeStreamCommand(output, String.format(
                                "{\"method\":\"mode\",\"params\":[ \"mxpeg\"],\"id\":%d}",
                                nextid++));
                        writeStreamCommand(output, String.format(
                                "{\"method\":\"jpeg_quality\",\"params\":[{"
                                        + "\"q\":%d,\"configmode\":\"off\"" + "}],\"id\":%d}",
                                0, nextid++));
                        writeStreamCommand(output, String.format(
                                "{\"method\":\"audiooutput\",\"params\":[ \"pcm16\"],\"id\":%d}",
                                nextid++));
                        writeStreamCommand(output, String.format(
                                "{\"method\":\"live\",\"params\":[false],\"id\":%d}",
                                nextid++));
                        // The event stream counts as connected only if the first read returned at
                        // least one byte.
                        running = ((bytesread > 0) && !stopped);
                    }
                } else {
                    // A download fetches the whole event as an mxg stream for the current EventNo;
                    // URLOnly treats Uri as host plus path; otherwise Uri is a path on the
                    // configured server and port.
                    URL updateURL = null;
                    if (downloadevent)
                        updateURL = new URL(Constants
                                .getConnType(camera)
                                + "://"
                                + Constants.getServer(camera)
                                + ":"
                                + Constants.getPort(camera)
                                + "/control/event.jpg?output=mxg&sequence="
                                + EventNo + "&error=content");
                    else if (URLOnly)
                        updateURL = new URL(Constants
                                .getConnType(camera) + "://" + Uri);
                    else
                        updateURL = new URL(Constants
                                .getConnType(camera)
                                + "://"
                                + Constants.getServer(camera)
                                + ":"
                                + Constants.getPort(camera)
                                + Uri);
                    // HTTPS connections get this class's socket factory and host name verifier;
                    // plain HTTP uses the default connection.
                    if (Constants.getConnType(camera)
                            .equalsIgnoreCase("https")) {
                        final HttpsURLConnection connhttps = (HttpsURLConnection) updateURL
                                .openConnection();
                        connhttps.setSSLSocketFactory(trustAllHosts());
                        connhttps.setHostnameVerifier(DO_NOT_VERIFY);
                        conn = connhttps;
                    } else {
                        conn = (HttpURLConnection) updateURL.openConnection();
                    }
                    // 15-second connect and read timeouts; stop() lowers both to 10 ms on this
                    // connection.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setUseCaches(false);

                    // The Authorization header is sent only when a user name is configured.
                    if (Constants.getUserName(camera) != null) {
                        String Auth = Base64.encodeToString((Constants
                                        .getUserName(camera)
                                        + ":" + Constants.getPassword(camera))
                                        .getBytes("UTF-8"), Base64.NO_WRAP);
                        conn.setRequestProperty("Authorization", "Basic " + Auth);
                    }
                    // Only HTTP 200 counts as success; any other code is reported with the
                    // server's response message.
                    connOk = (conn.getResponseCode() == 200);
                    if (!connOk && framecallback != null)
                        framecallback.generalError(conn.getResponseMessage());
                    running = (connOk && !stopped);
                    is = conn.getInputStream();
                }
            } catch (SocketTimeoutException e) { // Couldnt Connect
                if (framecallback != null)
                    framecallback.generalError("Timeout connecting to camera");
            } catch (Exception e) { // Couldnt Connect
                if (framecallback != null)
                    framecallback
                            .generalError("Unable to connect to camera - Check Settings");
                e.printStackTrace(); // Connection Error
            }
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        private void CreateEventFile() {
            // Prepares a download: resets the frame counter and timing so the first frame gets
            // duration 0, starts a fresh index, and opens the clip file for writing. If the file
            // cannot be opened, the thread is told to stop.
            eventFramesProcessed = 0;
            ft = 0;
            currentframetime = 0;
            actelapsedframetime = 0;
            lastframetime = 0;
            // A new empty list replaces any previous index, so an earlier clip's frames are no
            // longer reachable.
            eventInfoList = new ArrayList<FEInfo>();

            if (framecallback != null)
                framecallback.showSpinner("Loading");
            if (framecallback != null)
                framecallback.eventLoading();

            try {
                clipfile = context.openFileOutput(
                        "", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                if (framecallback != null)
                    framecallback
                            .generalError("Unable to generate clip file - "
                                    + e.getLocalizedMessage());
                // Without a clip file there is nowhere to write frames, so the decoder loop ends.
                running = false;
            }
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        private void AddEventInfo(long position, long size, boolean isAudio) {
            // Records one write in eventInfoList. The first call for the current frame index adds
            // an entry; later calls before the next image update the last entry. An image call
            // sets offset, length and duration, an audio call sets offset and byte count. Example:
            // audio, image, image yields entry 0 with both parts and entry 1 with only an image.
            if (eventInfoList != null) {
                int eventlistcount = eventInfoList.size();
                FEInfo frameInfo = null;
                // A size at or below eventFramesProcessed means the entry for the current frame
                // does not exist yet.
                if (eventlistcount <= eventFramesProcessed) {
                    frameInfo = new FEInfo();
                    frameInfo.frameduration = 0;
                    frameInfo.framelength = 0;
                    frameInfo.file_frameoffset = 0;
                    frameInfo.audioduration = 0;
                    frameInfo.file_audiooffset = 0;
                    eventInfoList.add(frameInfo);
                } else {
                    // The last entry is the one for the current frame, because an entry is only
                    // added for the index that is being filled.
                    frameInfo = eventInfoList.get(eventlistcount - 1);
                }

                if (!isAudio) {
                    frameInfo.file_frameoffset = position;
                    frameInfo.framelength = size;
                    // currentframetime has just been computed by WriteEventImage from the parser
                    // timestamps.
                    frameInfo.frameduration = (double) currentframetime;
                } else {
                    frameInfo.file_audiooffset = position;
                    // The stored count is the audio payload length, which checkNextFrame reads
                    // back as one block.
                    frameInfo.audioduration = (int) size;
                }
            }
        }

        /**
         * Appends one audio payload to the clip file and indexes it; on a write error the download
         * stops.
         */
        private void WriteEventAudio(byte[] data, int size) {
            try {
                // The file size before writing is the offset of the new data, because the clip
                // file is only ever appended to.
                long filepos = clipfile.getChannel().size();
                clipfile.write(data);
                AddEventInfo(filepos, size, true);
            } catch (IOException e) {
                if (framecallback != null)
                    framecallback
                            .generalError("Unable to generate clip file - "
                                    + e.getLocalizedMessage());
                running = false;
            }
        }

        /**
         * Writes the decoded frame to the clip file as a JPEG, records its offset, length and time
         * since the previous frame, and every fifth frame updates the progress spinner and
         * preview.
         */
        private void WriteEventImage(Bitmap savebm) {
            try {
                long filepos = clipfile.getChannel().size();
                // Re-encodes the decoded pixels at JPEG quality 60; the length is measured
                // afterwards from the file size, since the compressed size is not known in
                // advance.
                savebm.compress(Bitmap.CompressFormat.JPEG, 60, clipfile);
                lastframetime = getMxPEGTimeStamp(mxParserPtr);
                // Timestamp differences are divided by 1,000,000 so that frame durations share the
                // seconds unit of the elapsed time checkNextFrame computes.
                if (ft > 0) {
                    currentframetime = ((float) (lastframetime - ft)) / 1000000.0;
                    actelapsedframetime += currentframetime;
                } else {
                    currentframetime = 0;
                    actelapsedframetime = 0;
                }
                ft = lastframetime;
                AddEventInfo(filepos, clipfile.getChannel().size() - filepos,
                        false);

                // True for frame indices 1, 6, 11 and so on. The percentage is
                // eventFramesProcessed × 100 / SQF in integer arithmetic: frame 6 of 40 gives 15.
                if (eventFramesProcessed % 5 == 1) {
                    if (framecallback != null)
                        framecallback
                                .showSpinner("Processing "
                                        + String.format(
                                                "",
                                                (int) (eventFramesProcessed * 100 / SQF))
                                        + "%");
                    if (framecallback != null)
                        framecallback.newVideoFrame(bm);
                }
                // Incremented only after the index entry is written, so audio arriving next starts
                // a new entry.
                eventFramesProcessed++;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Ends a download: hides the spinner, flushes and closes the clip file and reports the
         * event as ready; a close error is reported but eventReady still fires.
         */
        @SuppressLint("ShowToast")
        private void SaveEventFile() {
            if (framecallback != null)
                framecallback.hideSpinner();
            Log.d("qcampro", "SaveEventFile ");

            // Clean Up File
            try {
                if (clipfile != null) {
                    clipfile.flush();
                    clipfile.close();
                    clipfile = null;
                }
            } catch (IOException e) {
                if (framecallback != null)
                    framecallback
                            .generalError("Unable to generate clip file - "
                                    + e.getLocalizedMessage());
            }
            if (framecallback != null)
                framecallback.eventReady();
        }

        /**
         * Decoder thread body: checks memory, connects, sets up the parser, then reads chunks and
         * feeds each byte to a scanner that assembles JPEG frames (SOI, SOS, EOI) and audio
         * blocks. Each completed frame is decoded and handed to the callback, written to the clip
         * file or used for event info. On exit it releases the parser, hands the last bitmap to
         * finished() and closes the source.
         */
        @Override
        public void run() {
            try {
                boolean useRGB565 = false;

                // Scanner state is reset before openConnection because the event-stream path
                // stores its first read into these fields.
                imgSize = 0;
                lastImgSize = 0;
                frameDataOffset = 0;
                curbyte = 0;
                lastbyte = 0;
                bytesread = 0;
                bytesreadptr = 0;

                // Free heap is computed as the heap still obtainable, not just the currently free
                // part; see getFreeMemory.
                long avaiableHeapSize = getFreeMemory();
                if (avaiableHeapSize <= MEM_IDEAL) {
                    Log.i("qcampro", "Max Memory "
                            + Runtime.getRuntime().maxMemory());
                    Log.i("qcampro", "Total Memory "
                            + Runtime.getRuntime().totalMemory());
                    Log.i("qcampro", "Free Memory "
                            + Runtime.getRuntime().freeMemory());

                    Log.i("qcampro", "Low Memory - Forcing GC "
                            + avaiableHeapSize);
                    // Collects garbage once before connecting when the heap is tight; the memory
                    // figures are logged before and after for comparison.
                    System.gc();

                    Log.i("qcampro", "Max Memory "
                            + Runtime.getRuntime().maxMemory());
                    Log.i("qcampro", "Total Memory "
                            + Runtime.getRuntime().totalMemory());
                    Log.i("qcampro", "Free Memory "
                            + Runtime.getRuntime().freeMemory());
                } else if (debug) {
                    Log.i("qcampro", "Max Memory "
                            + Runtime.getRuntime().maxMemory());
                    Log.i("qcampro", "Total Memory "
                            + Runtime.getRuntime().totalMemory());
                    Log.i("qcampro", "Free Memory "
                            + Runtime.getRuntime().freeMemory());
                    Log.i("qcampro", "Available Memory " + avaiableHeapSize);
                }
                // Start file and connection
                openConnection();
                
                
                // Set after each processed frame; reconnecting on stream loss is allowed only once
                // a frame has been received since the last connect.
                Boolean gotImage = false;
                // Audio Processing Headers
                int audioPayloadSize = 0;
                // Set when an audio payload runs past the end of a chunk, so the next chunk
                // continues the payload instead of reading a fresh byte first.
                boolean needAudio = false;

                if (running) {
                    avaiableHeapSize = getFreeMemory();
                    // Rechecked after connecting; at or below 15 MiB free the exception skips
                    // straight to cleanup.
                    if (avaiableHeapSize <= MEM_MIN) {
                        if (framecallback != null)
                            framecallback
                                    .generalError("Insufficient Memory to continue");
                        throw new Exception(
                                "Insufficient Memory to continue");
                    }
                    // Starts with 64 KiB; ByteArrayBuffer enlarges itself as a frame or audio
                    // block is appended.
                    frameData = new ByteArrayBuffer(65536);
                    if (DecodeMxPEG) {
                        // The playback ring is set up only for native decoding; the BitmapFactory
                        // path never allocates it, so audio in that mode reaches the ring only
                        // after PlayEvent has allocated it.
                        in_audioDataSize = new int[in_num_audio_buffers];
                        in_audioDataPtr = new int[in_num_audio_buffers];
                        in_audioData = new byte[in_num_audio_buffers][in_audio_buffersize * 2];
                    }

                    // Read file or reset buffer from connection
                    tmpData = new byte[READ_MAX_LENGTH];

                    if (DecodeMxPEG) {
                        try {
                            // Setup Parser
                            avaiableHeapSize = getFreeMemory();
                            // Below 30 MiB free, bitmaps are created as RGB_565, using 2 bytes per
                            // pixel instead of ARGB_8888's 4.
                            if (avaiableHeapSize < MEM_IDEAL)
                                useRGB565 = true;
                            else
                                useRGB565 = false;
                            if (useRGB565)
                                Log.i("qcampro",
                                        "Low Memory Detected - Using RGB565");
                            if (avaiableHeapSize <= MEM_MIN) {
                                if (framecallback != null)
                                    framecallback
                                            .generalError("Insufficient Memory to initise Decoder");
                                throw new Exception(
                                        "Insufficient Memory to initise Decoder");
                            }
                            // A zero handle means the native parser could not be created; the
                            // error is reported through the callback.
                            mxParserPtr = initMxPEG(useRGB565);
                            if (mxParserPtr == 0) {
                                if (framecallback != null)
                                    framecallback.decoderError("MxDecoder Error");
                                throw new Exception("MxDecoder Error");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (framecallback != null)
                                framecallback.decoderError("MxDecoder Error");
                        }
                    }
                }

                // A download writes two files: the clip file with re-encoded frames and audio, and
                // a raw copy of everything read.
                if (downloadevent) {
                    CreateEventFile();
                    String clipfilename = context.getFilesDir()
                            .getPath() + "";
                    mxgfile = new FileOutputStream(clipfilename);
                }

                // Runs until running is cleared by stop(), by a failed connection or by the end of
                // a stream that is not reopened.
                while (running) { // Loop for all image frames until stopped

                    // A new chunk is read only once the previous one is used up; a timeout or I/O
                    // error sets bytesread to -1, which the checks below treat as end of stream.
                    if (bytesread <= 0) {
                        try { // Read more data
                            bytesread = is.read(tmpData, 0,
                                    READ_MAX_LENGTH);
                            bytesreadptr = 0;
                            // Capture mxg file if downloading
                            if (downloadevent && bytesread > 0
                                    && mxgfile != null)
                                mxgfile.write(tmpData, 0, bytesread);
                        } catch (SocketTimeoutException e) {
                            // After a timeout the stream is handled exactly like a closed one.
                            bytesread = -1;
                            if (framecallback != null)
                                framecallback
                                        .generalError("Timeout connecting to camera");
                        } catch (IOException e) {
                            bytesread = -1;
                            // Closed
                            if (framecallback != null)
                                framecallback.generalError("Connection Error");
                        }
                    }

                    // End of a download: close the clip and raw files, start playing the clip from
                    // the first frame, and end this thread.
                    if (bytesread < 0 && downloadevent) {
                        SaveEventFile();
                        if (mxgfile != null) {
                            mxgfile.flush();
                            mxgfile.close();
                        }
                        mxgfile = null;
                        is.close();
                        PlayEvent(0);
                        running = false;
                    }

                    // Clearing gotImage first means a reconnect that yields no frame before the
                    // next failure is not retried, so the loop ends instead of reconnecting
                    // endlessly.
                    if (bytesread < 0 && gotImage && autoReconnect) {
                        gotImage = false;
                        if (framecallback != null)
                            framecallback
                                    .decoderError("Camera Disconnected - Reconnecting");
                        try {
                            is.close();
                            openConnection();
                        } catch (IOException e) {
                            if (framecallback != null)
                                framecallback
                                        .generalError("Unable to connect to camera - Check Settings");
                        }
                    } else if (bytesread < 0 && !Constants.getConnType(camera).equalsIgnoreCase("file")) {
                        running = false; // the stream ended and is not reopened
                    }
                    
                    // For a file, end of data either restarts it with a new stream or ends the
                    // loop; network sources were already handled above.
                    if (bytesread <= 0) {
                    	String connType = Constants.getConnType(camera);
                    	if (connType.equalsIgnoreCase("file")) {
	                    	if (repeat) {
                                File file = Constants.getFile(camera);
                                is = new FileInputStream(file);
	                    	} else {
	                    		running = false;
	                    	}
                    	}
                    }

                    // Consumes the rest of the chunk; the audio branch below can consume many
                    // bytes in one pass.
                    while (bytesread > 0) {
                        // When resuming a split audio payload, curbyte already holds a byte loaded
                        // but not yet stored, so no fresh byte is read.
                        if (!needAudio) { // Read Next Byte
                            lastbyte = curbyte;
                            curbyte = tmpData[bytesreadptr];
                            bytesread--;
                            bytesreadptr++;
                        }

                        if (!gotSOI) {
                            // A new frame can only start outside an audio block; any partial frame
                            // data is discarded.
                            if (!gotAudio && lastbyte == (byte) 0xff && curbyte == (byte) 0xd8) {
                                frameData.clear();
                                gotAudio = false;
                                needAudio = false;
                                gotSOI = true;
                                // The 0xFF is stored here and the 0xD8 by the append below, so
                                // frameDataOffset reaches 2 after the SOI.
                                frameData.append(lastbyte); // Store 0xff
                                frameDataOffset = 1;
                            } else if (!useEventStream && !gotAudio && lastbyte == (byte) 0xff && curbyte == (byte) 0xed) {
                                needAudio = false;
                                gotAudio = true;
                                audioPayloadSize = 0;
                                frameDataOffset = 0;
                            } else if (useEventStream && !gotAudio && lastbyte == (byte) 0xff && curbyte == (byte) 0xeb) {
                            	needAudio = false;
                                gotAudio = true;
                                audioPayloadSize = 0;
                                frameDataOffset = 0;
                            } else if (gotAudio) { 
                                 // On an Audio Object
                                needAudio = false;
                                // The byte after the marker is the high length byte; it is skipped
                                // because lastbyte still equals the marker code. On the next byte
                                // the two length bytes are combined, and 2 is taken off because
                                // the length counts the two length bytes too.
                                if (!useEventStream && audioPayloadSize == 0	&& lastbyte != (byte) 0xed) {
                                    // Example: high byte 0x01 and low byte 0x0E give 256 + 14 − 2
                                    // = 268 payload bytes; on HTTP streams the first 12 are
                                    // dropped, leaving Audiosize 256.
                                    audioPayloadSize = (curbyte & 0x000000FF)	+ (lastbyte & 0x000000FF) * 256 - 2;
                                    Audiosize = audioPayloadSize - 12;
                                   
                                    frameData.clear();
                                } else if (useEventStream && audioPayloadSize == 0  && lastbyte != (byte) 0xeb) {
                                    audioPayloadSize = (curbyte & 0x000000FF)   + (lastbyte & 0x000000FF) * 256 - 2;
                                    // The event-stream payload keeps its 20-byte header, which the
                                    // signature check below reads; the samples after it are
                                    // Audiosize bytes long.
                                    Audiosize = audioPayloadSize - 20;
                                   
                                    frameData.clear();
                                } else if (audioPayloadSize > 0) {
                                    // Copies payload bytes straight from the chunk until the
                                    // payload is complete or the chunk runs out.
                                    while ((frameDataOffset < audioPayloadSize) && (bytesread > 0)) {
                                        if (useEventStream || frameDataOffset >= 12) {
                                            // append data to audio buffer if audio header dropped
                                            frameData.append((int) curbyte);
                                        }
                                        frameDataOffset++;
                                        // The next byte is loaded only while payload remains, so
                                        // the scanner does not consume the byte that follows the
                                        // block.
                                        if (frameDataOffset < audioPayloadSize) {
                                            lastbyte = curbyte;
                                            curbyte = tmpData[bytesreadptr];
                                            bytesread--; // Advance through the audiodata
                                            bytesreadptr++;
                                        }
                                    }
                                   
                                    // The whole payload has arrived; the block is closed before
                                    // its data is used.
                                    if (frameDataOffset >= audioPayloadSize) {
                                        gotAudio = false;
                                        // Add Audio to the Buffer
                                        if (enableaudio) {
    										if (downloadevent) {
    											// A download stores the raw payload for later
    											// playback; live HTTP audio is decoded from a-law
    											// into the ring and starts a player if needed.
    											WriteEventAudio(frameData.buffer(), Audiosize);
    										} else if (!useEventStream)	{
	                                            addaLawAudioToBuffer(frameData.buffer(), Audiosize);
	                                            newAudioFrame();
    										} else if (frameData.buffer()[0] == (byte)0x4D && frameData.buffer()[1] == (byte)0x58 && frameData.buffer()[2] == (byte)0x41) {
    											// Reached only when the first three payload bytes
    											// match a fixed signature; the PCM16 samples start
    											// after the 20-byte header.
    											addpcm16AudioToPlayBuffer(frameData.buffer(), 20, Audiosize);
	                                            newAudioFrame();
    										}
                                        }
                                    } else {
                                        // The chunk ended inside the payload; the next chunk
                                        // resumes it with the byte already in curbyte.
                                        needAudio = true;
                                    }
                                }
                            }

                        } else if (!gotSOS) {
                            // After the SOI the scanner waits for start-of-scan; a 0xFF 0xD9 pair
                            // before it does not end the frame.
                            if (lastbyte == (byte) 0xff && curbyte == (byte) 0xda) {
                                gotSOS = true;
                            }
                        } else if (!gotEOI) {
                            if (lastbyte == (byte) 0xff && curbyte == (byte) 0xd9) {
                                gotEOI = true;
                            }
                        }

                        // Every byte from the SOI through the EOI is stored, giving a complete
                        // JPEG in frameData.
                        if (gotSOI) {
                            frameData.append((int) curbyte);
                            frameDataOffset++;
                        }

                        // Flags are reset first so the next byte starts a search for a new SOI.
                        if (gotEOI) { // Can now process the jpeg
                            gotSOI = false;
                            gotSOS = false;
                            gotEOI = false;
                            try {
                                if (DecodeMxPEG && running && !stopped) {
                                    // The parser gets the backing array and the real frame length,
                                    // since the array can be longer than the frame.
                                    imgSize = parseMxPEG(mxParserPtr, frameData.buffer(), frameDataOffset);
                                    if (imgSize > 0) {
                                        // A change in decoded size drops the bitmap so it is
                                        // recreated at the new dimensions.
                                        if (lastImgSize != imgSize) {
                                            if (bm != null)
                                                bm = null;
                                            lastImgSize = imgSize;
                                        }

                                        if (bm == null && imgSize > 0) {
                                            imgData = getMxPEGImage(mxParserPtr);
                                            avaiableHeapSize = getFreeMemory();
                                            // The bitmap is created only if free heap exceeds
                                            // twice imgSize; for imgSize 1,000,000, more than
                                            // 2,000,000 bytes must be free, otherwise the thread
                                            // stops.
                                            if (avaiableHeapSize > (imgSize * 2)) { // enough
                                                                                    // memory
                                                Bitmap.Config config;
                                                if (useRGB565) 
                                                	config = Bitmap.Config.RGB_565;
                                                else 
                                                	config = Bitmap.Config.ARGB_8888;
                                                
                                                // Bitmap dimensions come from the parser, and the
                                                // config follows the RGB565 choice made when the
                                                // parser was created.
                                                bm = Bitmap.createBitmap(
                                        					getMxPEGWidth(mxParserPtr),
                                        					getMxPEGHeight(mxParserPtr),
                                        					config);

                                                reloadImage = true; // Forces Redraw
                                            } else {
                                                if (framecallback != null)
                                                    framecallback
                                                            .generalError("Out of Memory. Please try closing some background programs");
                                                running = false;
                                            }
                                            
                                        }
                                        // Pixels are copied only after the consumer has taken the
                                        // previous frame; otherwise the frame is reported as
                                        // dropped.
                                        if (!newImage && bm != null) {
                                            // Bitmap Available
                                            imgData.rewind();
                                            bm.copyPixelsFromBuffer(imgData);
                                            newImage = true;
                                            
                                            if (framecallback != null && !downloadevent)
                                                framecallback.newVideoFrame(bm);

                                            // Viewing an event passes the parser's per-frame info
                                            // text to ProcessEventInfo; downloading an event
                                            // writes the frame to the clip instead.
                                            if (eventView && !downloadevent) {
                                                String ImgInfo = getMxPEGImgStr(mxParserPtr);
                                                if (ImgInfo == null)
                                                    ImgInfo = "";
                                                ProcessEventInfo(ImgInfo);
                                            } else if (eventView) {
                                                // Clearing newImage at once keeps every downloaded
                                                // frame from being counted as dropped.
                                                WriteEventImage(bm);
                                                newImage = false; // Force clear image until end of video
                                            }
                                        } else if (framecallback != null) {
                                            framecallback.droppedFrame();
                                        } // dropped Frame
                                    } else {
                                        if (framecallback != null)
                                            framecallback
                                                    .decoderError("Error Decoding Image");
                                        Log.d("qcampro", "Error Decoding Image");
                                    }
                                } else {
                                    // Defaults to BitmapFactory
                                    if (!newImage && !imagedone) {
                                        // BitmapFactory path, used when native decoding is off or
                                        // stop() was called: decodes the whole JPEG and shows it
                                        // through one reusable bitmap.
                                        Bitmap newbm = null;
                                        avaiableHeapSize = getFreeMemory();
                                        // Decoding needs more than 7,864,320 bytes of free heap;
                                        // otherwise the error is reported and the thread stops.
                                        if (avaiableHeapSize > (MEM_IDEAL / 4)) { // enough
                                                                              // memory
                                            newbm = BitmapFactory.decodeByteArray(
                                                            frameData.buffer(), 0, frameDataOffset
                                                    );
                                            // The first decoded frame becomes a mutable ARGB_8888
                                            // copy with a Canvas on it, so later frames can be
                                            // drawn into the same bitmap.
                                            if (newbm != null
                                                    && bm == null) {
                                                reloadImage = true;
                                                bm = newbm.copy(
                                                        Bitmap.Config.ARGB_8888,
                                                        true);
                                                c = new Canvas(bm);
                                            } else if (newbm != null) {
                                                // Later frames are drawn using the first bitmap's
                                                // own bounds as source and destination rectangle, so
                                                // the displayed size stays that of the first frame.
                                                Rect r = new Rect(0, 0, bm
                                                        .getWidth(), bm
                                                        .getHeight());
                                                c.drawBitmap(newbm, r, r,
                                                        null);
                                            }
                                            // The decoded bitmap is recycled after its pixels are
                                            // copied or drawn, since only the shared bitmap is
                                            // kept.
                                            newImage = (newbm != null);
                                            if (newbm != null)
                                                newbm.recycle();
                                        } else {
                                            if (framecallback != null)
                                                framecallback
                                                        .decoderError("Out of Memory. Please try closing some background programs "
                                                                + avaiableHeapSize);
                                            running = false;
                                        }

                                        // The callback gets the shared bitmap even when this frame
                                        // failed to decode, so the last good image stays in view.
                                        if (bm != null) {
                                            // Bitmap Available
                                            if (framecallback != null)
                                                framecallback
                                                        .newVideoFrame(bm);
                                        } else if (framecallback != null)
                                            framecallback
                                                    .decoderError("Error Creating Image");
                                    } else if (framecallback != null) {
                                        framecallback.droppedFrame();
                                    } // dropped Frame
                                }

                                // Set after every completed frame, including one the decoder
                                // rejected, which allows one reconnect after stream loss.
                                gotImage = true;

                            } catch (Exception e) {
                                e.printStackTrace();
                                if (framecallback != null)
                                    framecallback.decoderError(e.getMessage());
                            }

                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // clean up
            try {
                // Cleanup runs however the loop ended; if setup failed early, an exception here is
                // caught and logged.
                if (mxParserPtr != 0) {
                    releaseMxPEG(mxParserPtr);
                    mxParserPtr = 0;
                }
                frameData.clear();
                frameData.setLength(0);
                frameData = null;
                tmpData = null;
                imgData = null;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Event-info state is reset so a later GetEventInfo starts from the beginning.
            try {
                eventinfoState = 0;
                loadingeventInfo = false;
                if (bm != null) {
                    if (framecallback != null)
                        framecallback.finished(bm);
                    // 20 waits of 100 ms give the consumer up to 2 seconds to confirm, through
                    // imagedone, that it has finished with the bitmap.
                    int imagedonewait = 20;
                    while (!imagedone && (imagedonewait > 0)) {
                        sleep(100);
                        if (!imagedone)
                            imagedonewait--;
                        else
                            imagedonewait = 0;
                    }
                    bm = null;
                    c = null;
                    // The event-stream socket is closed when it exists; otherwise the HTTP or file
                    // stream is closed.
                    if (EventStreamSocket != null) {
                    	EventStreamSocket.close();
                    	EventStreamSocket = null;
                    } else {
                    	is.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Marks the decoder as gone so getIsRunning reports false.
            runDecoder = null;
        }
    }

    /**
     * Creates a parser instance.
     * 
     * @param useRGB565
     * @return mxParserPtr, 0 on failure
     */
    public native long initMxPEG(boolean useRGB565);

    /**
     * Parses one frame.
     * 
     * @param mxParserPtr
     * @param jpgord
     *            - jpg data buffer
     * @param size
     *            - size of jpg
     * @return size of the decoded image, 0 or less on error
     */
    public native int parseMxPEG(long mxParserPtr, byte[] jpgord, int size);

    /**
     * Returns the decoded image pixels
     * 
     * @param mxParserPtr
     * @return direct byte buffer
     */
    public native ByteBuffer getMxPEGImage(long mxParserPtr);

    /**
     * Returns height of the decoded image
     * 
     * @param mxParserPtr
     */
    public native int getMxPEGHeight(long mxParserPtr);

    /**
     * Returns width of the decoded image
     * 
     * @param mxParserPtr
     */
    public native int getMxPEGWidth(long mxParserPtr);

    /**
     * Returns the frame timestamp
     * 
     * @param mxParserPtr
     * @return
     */
    public native long getMxPEGTimeStamp(long mxParserPtr);

    /**
     * Returns frame info as a string
     * 
     * @param mxParserPtr
     * @return
     */
    public native String getMxPEGImgStr(long mxParserPtr);

    /**
     * releases the parser
     * 
     * @param mxParserPtr
     * @return
     */
    public native int releaseMxPEG(long mxParserPtr);

    // Play a sound from an asset
    public static native boolean createAssetAudioPlayer(AssetManager assetManager,
            String filename);

    // Set playing the asset audio player
    public static native void setPlayingAssetAudioPlayer(boolean isPlaying);

    // Play a sound with a given URI (could be from a content provider)
    public static native boolean createUriAudioPlayer(String uri);

    // Set playing the URI audio player
    public static native void setPlayingUriAudioPlayer(boolean isPlaying);

    // Set looping state of the URI audio player
    public static native void setLoopingUriAudioPlayer(boolean isLooping);

    // Set channel mute state of the URI audio player
    public static native void setChannelMuteUriAudioPlayer(int chan, boolean mute);

    // Set channel solo state of the URI audio player
    public static native void setChannelSoloUriAudioPlayer(int chan, boolean solo);

    // Get the number of channels of URI content
    public static native int getNumChannelsUriAudioPlayer();

    // Set volume attenuation of the URI audio player
    public static native void setVolumeUriAudioPlayer(int millibel);

    // Enable/disable mute state of the URI audio player
    public static native void setMuteUriAudioPlayer(boolean enable);

    // Enable stereo position of the URI audio player
    public static native void enableStereoPositionUriAudioPlayer(boolean enable);

    // Set stereo position of the URI audio player
    public static native void setStereoPositionUriAudioPlayer(int permille);

    // Enable or disable reverb
    public static native boolean enableReverb(boolean enable);

    // Select the PCM format clip
    public static native boolean selectClip(int which, int count);

    // Create the audio recorder
    public static native boolean createAudioRecorder();

    // Start recording
    public static native void startRecordingAudio();

    // Shutdown the player and the engine
    public static native void shutdown();

    // Create the audio engine
    public static native void createEngine();

    // function for audio buffer for open sles
    public static native void createBufferQueueAudioPlayer();

    /**
     * Receives each recorded chunk on the recording thread, before it is converted or queued.
     */
    public interface Listener {
        void soundRecorded(byte[] data, int offset, int length);
    }

    /**
     * Creates a new streaming AudioTrack for mono 16-bit PCM at the rate matching the current
     * stream and returns whether it reached STATE_INITIALIZED. Problems are reported through
     * generalError, and false is returned instead of throwing.
     */
    public boolean InitialiseAudio() {
        Log.d("Decoder Thread", "aaa InitialiseAudio");
        boolean AudioInitialised = false;
        try {
            int SAMPLERATE = 0;

            if (!useEventStream)
                SAMPLERATE = SAMPLERATE_ALAW;
            else
                SAMPLERATE = SAMPLERATE_PCM16;
            // The minimum buffer size is computed only when no track exists; later calls reuse the
            // last value.
            if (mAudioTrack == null) {
                playerbuffersize = AudioTrack.getMinBufferSize(SAMPLERATE,
                        CHANNELS_OUT, AUDIO_FORMAT);
                if (framecallback != null) {
                    if (playerbuffersize == AudioTrack.ERROR)
                        framecallback
                                .generalError("Could not get Audio Buffer Settings");
                    else if (playerbuffersize == AudioTrack.ERROR_BAD_VALUE)
                        framecallback
                                .generalError("Invalid Audio Buffer Settings");
                }
            }
            Log.d("Decoder Thread", "aaa InitialiseAudio b");
            // Cleared so the next soundPlayer primes the new track with silence and calls play()
            // again.
            playing = false;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE,
                    CHANNELS_OUT, AUDIO_FORMAT, playerbuffersize,
                    AudioTrack.MODE_STREAM);
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                if (framecallback != null)
                    framecallback
                            .generalError("Audio Player Initialisation Failed ");
                Log.d("Decoder Thread", "aaa InitialiseAudio c");
            } else if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                AudioInitialised = true;
                Log.d("Decoder Thread", "aaa InitialiseAudio d");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (framecallback != null)
                framecallback.generalError(e.getMessage());
        }
        Log.d("Decoder Thread", "aaa InitialiseAudio e " + AudioInitialised);
        return AudioInitialised;
    }

    public void startRecording(final Listener listener) {
        Log.d("Decoder Thread", "aaa startRecording");
        try {
            int SAMPLERATE = 0;

            if (!useEventStream)
                SAMPLERATE = SAMPLERATE_ALAW;
            else
                SAMPLERATE = SAMPLERATE_PCM16;
            // Get the minimal buffer size
            recordbuffersize = AudioRecord.getMinBufferSize(SAMPLERATE,
                    CHANNELS_IN, AUDIO_FORMAT) * 4;
            // The saved audio state lets getOutputData turn playback back on after talking ends.
            prevAudioState = enableaudio;
            // On HTTP streams playback is paused and flushed while the microphone is in use; the
            // event stream keeps playing and relies on the level gate in the PCM16 paths instead.
            if (enableaudio && !useEventStream) {
                if (mAudioTrack != null) {
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                }
                enableaudio = false;
            }
            // VOICE_COMMUNICATION is requested as the default recording source.
            int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            if (Build.MANUFACTURER.equalsIgnoreCase("")) {
                Log.e("", "Selecting MIC audio source for HTC device");
                audioSource = MediaRecorder.AudioSource.MIC;
            }
            recorder = new AudioRecord(
                    audioSource,
                    SAMPLERATE, CHANNELS_IN, AUDIO_FORMAT,
                    recordbuffersize);

            // Echo cancellation, noise suppression and automatic gain control are attached to the
            // recorder's audio session; the latter two are tried only when echo cancellation is
            // available, and a failure of any effect is only logged.
            if (AcousticEchoCanceler.isAvailable()) {
				AcousticEchoCanceler mAEC = AcousticEchoCanceler.create(recorder.getAudioSessionId());
				if (mAEC == null) {
				    Log.e("", "AcousticEchoCanceler.create failed");
				} else {
					Log.i("", "AcousticEchoCanceler.create OK");
					int ret = mAEC.setEnabled(true);
					if (ret != AudioEffect.SUCCESS)
					{
					    Log.i("", "AcousticEchoCanceler.setEnabled error: "+ret);
					} else {
					    Log.e("", "AcousticEchoCanceler.setEnabled OK");
					}
				}
				
				if (NoiseSuppressor.isAvailable()) {
				    NoiseSuppressor mNS = NoiseSuppressor.create(recorder.getAudioSessionId());
					if (mNS == null) {
					    Log.e("", "NoiseSuppressor.create failed");
					} else {
						Log.i("", "NoiseSuppressor.create OK");
						int ret = mNS.setEnabled(true);
						if (ret != NoiseSuppressor.SUCCESS)
						{
						    Log.e("", "NoiseSuppressor.setEnabled error: "+ret);
						} else {
						    Log.i("", "NoiseSuppressor.setEnabled OK");
						}
					}
				} else {
					Log.e("", "NoiseSuppressor not available");
				}
				
				if (AutomaticGainControl.isAvailable()) {
					AutomaticGainControl mAGC = AutomaticGainControl.create(recorder.getAudioSessionId());
					if (mAGC == null) {
					    Log.e("", "AutomaticGainControl.create failed");
					} else {
						Log.i("", "AutomaticGainControl.create OK");
						int ret = mAGC.setEnabled(true);
						if (ret != AutomaticGainControl.SUCCESS)
						{
						    Log.e("", "AutomaticGainControl.setEnabled error: "+ret);
						} else {
						    Log.i("", "AutomaticGainControl.setEnabled OK");
						}
					}
				} else {
					Log.e("", "AutomaticGainControl not available");
				}
            } else {
				Log.e("", "AcousticEchoCanceler not available");
			}
            
            Log.d("Decoder Thread", "aaa recorder.getState(): "
                    + recorder.getState());
            // Capture starts only if the recorder initialised; otherwise the microphone error is
            // reported and no threads are started.
            if (recorder.getState() == AudioTrack.STATE_INITIALIZED) {
                isRecording = true;
                recordingStarted = true;
                Log.d("Decoder Thread", "aaa recording initialized");
                // The recording thread runs getOutputData until isRecording is cleared, then
                // clears recordingStarted, which also ends the send thread.
                recordingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getOutputData(listener);
                        recordingStarted = false;
                    }
                });
                recordingThread.start();

                // The send thread drains the outgoing ring whenever the add index is ahead of the
                // send index and polls every 100 ms otherwise. In HTTP mode nothing fills the
                // ring, so the indices stay equal and it only polls.
                sendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Decoder Thread", "aaa recording x");
                        while (recordingStarted) {
                            Log.d("Decoder Thread", "aaa recording y "
                                    + out_cur_add_audio_buffer
                                    + "    "
                                    + out_cur_play_audio_buffer);

                            if (out_cur_add_audio_buffer != out_cur_play_audio_buffer) {
                                Log.d("Decoder Thread", "aaa recording a");
                                writeOutputData(listener);
                            } else {
                                Log.d("Decoder Thread", "aaa recording z");
                                // sending thread is active yes but nothing to add to
                                // buffer sleep for 100 ms and check for new samples
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                sendThread.start();
            } else if (framecallback != null) {
                framecallback.generalError("Unable to Initialise Microphone");
                Log.d("Decoder Thread", "aaa unable to initialize microphone");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only clears the flag; getOutputData finishes its current read, stops and releases the
     * recorder, and restores playback.
     */
    public void stopRecording() {
        Log.d("Decoder Thread", "aaa stopRecording");
        isRecording = false;
    }

    /**
     * Routes the search request's reply text to ProcessSearchInfo.
     */
    private class MySearchURLCommandCallback implements URLCommandCallback {

        @Override
        public void receivedResult(String result) {
            ProcessSearchInfo(result);
        }

    }

    /**
     * Routes each event request's reply to ProcessEventInfo, which advances the event-info state
     * machine.
     */
    private class MyEventURLCommandCallback implements URLCommandCallback {
        @Override
        public void receivedResult(String result) {
            ProcessEventInfo(result);
        }
    }

    /**
     * Unboxed in getOutputData, which runs only after startRecording has set it.
     */
    Boolean prevAudioState;

    /**
     * Starts a player when a track is ready and none is running; the player ends when the ring
     * runs empty, so a later audio frame starts a new one. The callback is told about every audio
     * frame either way.
     */
    private void newAudioFrame() {
        if (mAudioTrack != null
                && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED
                && soundPlayerThread == null) {
            // Start the audio player thread
            soundPlayerThread = new soundPlayer();
            soundPlayerThread.start();
        }
        if (framecallback != null)
            framecallback.newAudioFrame();
    }

    /**
     * Sends the next queued microphone slot on the event-stream socket, preceded by an 0xFF 0xEB
     * header with a two-byte big-endian length, then empties the slot. Nothing is sent while the
     * next slot is empty; an I/O error is logged and the slot stays queued.
     */
    private void writeOutputData(Listener listener) {
	    	 Socket s = EventStreamSocket;
        	 try {
        	 DataOutputStream output = new DataOutputStream (s.getOutputStream()); 
 	        // The slot after the last one sent is the oldest slot not yet sent.
 	        int next_play_audio_buffer = (out_cur_play_audio_buffer + 1)
 	                % out_num_audio_buffers;
 	        int bytesread = out_audioDataSize[next_play_audio_buffer];
 	        byte[] data =out_audioData[next_play_audio_buffer];
 	        if (bytesread > 0) {
 	            out_cur_play_audio_buffer = next_play_audio_buffer;
 	            
 	         // Need to prepend 22 byte
 	         byte SIZE = 0;
				byte SIZEL = 0;
				// The length field covers the PCM data plus 22 bytes: 3200 data bytes give 3222 =
				// 0x0C96, sent as 0x0C then 0x96.
				SIZE = (byte)((bytesread+22)/256);
				SIZEL = (byte)((bytesread+22)%256);
 	            output.write(new byte[]{(byte)0xFF, (byte)0xEB, SIZE, SIZEL}, 0 , 4);
 	            output.write(new byte[]{});
 	            output.write(new byte[]{});
 	            output.write(new byte[]{});
 	            Log.d("Decoder Thread", "aaa sending " + bytesread + " bytes of audio data.");
 	           output.write(data, 0, bytesread);
 	            output.flush();
 	           // A size of zero frees the slot for addpcm16AudioToRecBuffer.
 	           out_audioDataSize[next_play_audio_buffer] = 0;
 	        }
        	 } catch (IOException e) {
				e.printStackTrace();
			}
       
    }

    /**
     * Recording loop on its own thread. HTTP mode opens a separate socket, posts the speaker
     * request and sends a-law audio directly; event-stream mode reuses EventStreamSocket and
     * queues PCM16 in the outgoing ring for the send thread. When isRecording is cleared the
     * recorder is released and playback is restored if it was on before.
     */
    private void getOutputData(Listener listener) {
        byte[] data = new byte[recordbuffersize];
        // a-law uses one byte per 16-bit sample, so half the PCM buffer is enough.
        byte[] alawdata = new byte[recordbuffersize / 2];
        boolean httpsconn = false;

        Socket s = null;
        DataOutputStream output = null;

        try {
            // The event stream already has an open, authenticated socket, so microphone audio
            // shares it with the video.
            if (useEventStream)
            	s = EventStreamSocket;
            else if (!Constants.getConnType(camera)
                    .equalsIgnoreCase("https")) {
                // HTTP audio goes over a new socket with a 5000 ms connect timeout; if the TLS
                // context cannot be built, s stays null and nothing is recorded.
                s = new Socket();

                s.connect(new InetSocketAddress(Constants
                        .getServer(camera), Integer.valueOf(
                        Constants.getPort(camera)).intValue()), 5000);

            } else {
                httpsconn = true;
                try {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, trustAllCerts, new java.security.SecureRandom());
                    SSLSocketFactory sf = sc.getSocketFactory();
                    s = sf.createSocket();               
                    s.connect(new InetSocketAddress(Constants
                        .getServer(camera), Integer.valueOf(
                        Constants.getPort(camera)).intValue()), 5000);
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                    e.printStackTrace();
                }
            }
               
            if (s != null) {
                output = new DataOutputStream(s.getOutputStream());
                // Only the HTTP path sends its own request header; the event-stream path sends its
                // header per packet in writeOutputData.
                if (!useEventStream) {
	                String Auth = Base64.encodeToString(
	                        (Constants.getUserName(camera) + ":"
	                                + Constants.getPassword(camera)).getBytes("UTF-8"),
	                        Base64.NO_WRAP);
	
	                output.write("POST /control/ddspeaker HTTP/1.0\r\n".getBytes());
	                output.write(("Authorization: Basic " + Auth + "\r\n").getBytes());
	                output.write("Accept: multipart/x-mixed-replace,*/*\r\n"
	                        .getBytes());
	                output.write("".getBytes());
	                output.flush();
	            } else {
	            	output.write(new byte[]{});
		            output.write(new byte[]{});
		            output.write(new byte[]{});
		            output.flush();
		            
		            // Initialise the send buffers
		            out_cur_add_audio_buffer = 0;
		            out_cur_play_audio_buffer = 0;
		            // The ring is rebuilt on every talk session, so audio queued in a previous
		            // session is discarded.
		            out_audioDataSize = new int[out_num_audio_buffers];
		            out_audioDataPtr = new int[out_num_audio_buffers];
		            out_audioData = new byte[out_num_audio_buffers][out_audio_buffersize * 2];
	            }
                // Capture starts only after the connection is ready, so no early samples are lost
                // to a closed socket.
                recorder.startRecording();

                // Each read blocks until a chunk is captured; a read returning 0 or an error code
                // is skipped.
                while (isRecording) {
                    int bytesread = recorder.read(data, 0, data.length);

                    if (bytesread > 0) {
                        if (listener != null)
                            listener.soundRecorded(data, 0, data.length);
                        
                        if (!useEventStream) {
	                        // Example: a 640-byte read holds 320 samples, which become 320 a-law
	                        // bytes.
	                        AudioTools.pcm162alaw(data, 0, alawdata, 0, bytesread / 2,
	                                false);
	                        output.write(alawdata, 0, bytesread / 2);
	                        output.flush();
	                    } else {
	                    	
	                    	// The event-stream path queues raw PCM16, which is level-gated against
	                    	// incoming audio before sending.
	                    	addpcm16AudioToRecBuffer(data, 0, bytesread);
	                    }
                    }

                }
                // Only the HTTP audio socket is closed; the shared event-stream socket must stay
                // open for video.
                if (!useEventStream) {
	                output.close();
	                s.close();
                }
            }
            // Also reached after an HTTP connect failure, because s is null and the loop is
            // skipped.
            recorder.stop();
            recorder.release();
            recorder = null;
            recordingThread = null;
        } catch (Exception e) {
            e.printStackTrace();
            isRecording = false;
        }

        // Restores playback only if audio was on when talking started.
        if (prevAudioState) {
            if (httpsconn) {
                try {
                    // On HTTPS a 700 ms pause comes before playback resumes.
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Playback restarts here only for HTTP streams with the push-to-talk setting;
            // event-stream playback was never paused.
            if (!useEventStream && Constants.getPushToTalk(camera)) {
                enableaudio = true;
                mAudioTrack.flush();
                mAudioTrack.play();
            }
        }
    }

    /**
     * Replays the downloaded clip: creates a fresh AudioTrack, opens the clip file, resets the
     * audio ring and timing, and schedules checkNextFrame every 10 ms. A negative startFrameNo
     * resumes from the current curFrameNo. Nothing is scheduled without an index and an open clip,
     * but running is set either way.
     */
    public void PlayEvent(int startFrameNo) { 
        // Play the decoded clip file
        InitialiseAudio();
        // Only one playback executor may run, because both would advance curFrameNo and read the
        // same clip file.
        if (playEventExec != null)
            playEventExec.shutdown();

        try {
            inclipfile = context.openFileInput("");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Both the index built during the download and the clip file are needed to play anything.
        if (eventInfoList != null && inclipfile != null) {
            if (framecallback != null)
				framecallback.eventPlaying();
            // A fresh ring means no live or earlier audio is played with the clip.
            in_cur_add_audio_buffer = 0;
            in_cur_play_audio_buffer = 0;
            in_audioDataSize = new int[in_num_audio_buffers];
            in_audioDataPtr = new int[in_num_audio_buffers];
            in_audioData = new byte[in_num_audio_buffers][in_audio_buffersize * 2];
            // A start at or past the last entry restarts from frame 0, so playing after the end
            // begins again; with 50 entries, any start from 49 up restarts at 0.
            if (startFrameNo >= 0)
                curFrameNo = startFrameNo;
            if (curFrameNo >= eventInfoList.size() - 1)
                curFrameNo = 0;
            currentframetime = 0;
            actelapsedframetime = 0;
            // Playback times are measured from here, with actelapsedframetime reset to 0, so a
            // resumed clip starts its timing again from the current frame.
            startframetime = SystemClock.uptimeMillis();
            // Example: SQF 100 and SQL 10 give 1 / (100 / 10) = 0.1 s per frame and a framewait of
            // 0.025 s.
            frametime = ((double) 1) / ((float) SQF / (float) SQL);
            framewait = frametime / 4;

            playingevent = true;
            // scheduleWithFixedDelay waits 10 ms after each check finishes, so a slow frame decode
            // delays the next check rather than stacking them.
            playEventExec = new ScheduledThreadPoolExecutor(1);
            playEventExec.scheduleWithFixedDelay(new checkNextFrame(), 0, 10,
                    TimeUnit.MILLISECONDS);
        }
        // soundPlayer and getIsRunning read running, and playing is cleared so audio is primed
        // again.
        running = true;
        playing = false;
    }

    /**
     * Stops the playback executor but keeps curFrameNo, so PlayEvent(-1) resumes from the next
     * frame.
     */
    public void PauseEvent() {

        playingevent = false;
        if (playEventExec != null)
            playEventExec.shutdown();
        if (framecallback != null)
			framecallback.eventStopped();

    }

    /**
     * Stops playback and shows one frame by its 1-based number: frame 1 is entry 0, and numbers
     * outside 1 to the list size are clamped. Afterwards curFrameNo is the 0-based index of the
     * following entry, so PlayEvent(-1) continues after the shown frame.
     */
    public void ShowFrame(int newFrameNo) {
        playingevent = false;
        if (playEventExec != null) {
            playEventExec.shutdown();
        }

        curFrameNo = newFrameNo;
        // Values below 1 are clamped to 1, so ShowFrame(0) shows entry 0.
        if (curFrameNo < 1)
            curFrameNo = 1;
        if (eventInfoList != null) {
            if (curFrameNo > eventInfoList.size())
                curFrameNo = eventInfoList.size();
            FEInfo frameInfo = eventInfoList.get(curFrameNo - 1);
            if (frameInfo.framelength > 0) {
                try {
                    // Seeks the clip file to the stored offset and reads exactly the recorded JPEG
                    // length.
                    inclipfile.getChannel().position(frameInfo.file_frameoffset);
                    byte[] jpegImage = new byte[(int) frameInfo.framelength];
                    inclipfile.read(jpegImage);
                    Bitmap newbm = BitmapFactory.decodeByteArray(jpegImage, 0, (int) frameInfo.framelength);
                    reloadImage = true;
                    newImage = true;
                    if (framecallback != null)
                        framecallback.newVideoFrame(newbm);
                    if (framecallback != null)
            			framecallback.eventStopped();
                } catch (IOException e) {
                    e.printStackTrace();
                }             
            }
        }

    }

    /**
     * Sends the zoom request without a result callback; the reply is ignored.
     */
    public void ZoomCamera(Integer zoomLevel) {
        URLCommand zoomCommand = new URLCommand();
        zoomCommand.Initialise(camera, "/control/click.cgi?zoom="+zoomLevel.toString() );
        zoomCommand.start(null);
    }
    
    /**
     * Fire-and-forget like ZoomCamera; no reply is processed.
     */
    public void PanCamera(Integer x, Integer y) {
        URLCommand panCommand = new URLCommand();
        panCommand.Initialise(camera, "/control/click.cgi?x="+x+""+y );
        panCommand.start(null);
    } 

    public Boolean isLoadingEventInfo() {
        return loadingeventInfo;
    }

    /**
     * Shows the next frame of the downloaded event once it is due
     */
    private class checkNextFrame implements Runnable {
        /**
         * Runs on the executor every 10 ms. When wall time since PlayEvent plus framewait reaches
         * the total duration of the frames shown so far, it shows the frame at curFrameNo, queues
         * the matching audio and advances. At the end of the list or on any exception it stops the
         * executor and reports eventStopped.
         */
        @Override
        public void run() {
            FEInfo frameInfo = null;
            FEInfo frameInfo2 = null;
            try {
                // A negative index, possible after ShowFrame on an empty state, is treated as the
                // first frame.
                if (curFrameNo < 0)
                    curFrameNo = 0;
                if (eventInfoList != null
                        && curFrameNo < eventInfoList.size()) {

                    // Uptime in milliseconds converted to seconds, the unit of frameduration.
                    double timePassed = ((double) (SystemClock.uptimeMillis() - startframetime)) / 1000;
                    // Example with framewait 0.025 s and durations 0, 0.1, 0.1: entry 0 shows at
                    // once and the total stays 0; entry 1 shows on the next check and raises the
                    // total to 0.1; entry 2 waits until 0.075 s have passed.
                    if (framewait + timePassed >= actelapsedframetime) {
                        frameInfo = eventInfoList.get(curFrameNo);
                        if (curFrameNo + 1 < eventInfoList.size()) {
                            frameInfo2 = eventInfoList.get(curFrameNo + 1);
                        }
                        // The shown frame's duration is added before the next check, so the
                        // following frame waits for it.
                        actelapsedframetime += frameInfo.frameduration;
                        if (frameInfo.framelength > 0) {
                            inclipfile.getChannel().position(
                                    frameInfo.file_frameoffset);
                            byte[] jpegImage = new byte[(int) frameInfo.framelength];
                            inclipfile.read(jpegImage);
                            Bitmap newbm = BitmapFactory.decodeByteArray(
                                    jpegImage, 0, (int) frameInfo.framelength);
                            reloadImage = true;
                            newImage = true;
                            if (framecallback != null)
                                framecallback.newVideoFrame(newbm);
                        }

                        // Each entry's audio is queued once: entry 0's with frame 0, and every
                        // later entry's one frame early, when the frame before it is shown.
                        boolean newAudio = false;
                        // Add current and next overlapping audio
                        if (curFrameNo == 0 && frameInfo.audioduration > 0) {
                            inclipfile.getChannel().position(
                                    frameInfo.file_audiooffset);
                            byte[] audiobuffer = new byte[frameInfo.audioduration];
                            inclipfile.read(audiobuffer);
                            addaLawAudioToBuffer(audiobuffer,
                                    frameInfo.audioduration);
                            newAudio = true;

                        }
                        // The next entry's audio is queued now so it is already in the ring when
                        // its frame appears.
                        if (frameInfo2 != null && frameInfo2.audioduration > 0) {
                            inclipfile.getChannel().position(
                                    frameInfo2.file_audiooffset);
                            byte[] audiobuffer = new byte[frameInfo2.audioduration];
                            inclipfile.read(audiobuffer);
                            addaLawAudioToBuffer(audiobuffer,
                                    frameInfo2.audioduration);
                            newAudio = true;
                        }

                        // Advanced after reading, so a read error leaves curFrameNo at the frame
                        // that failed.
                        curFrameNo++;
                        if (newAudio)
                            newAudioFrame();

                    }
                } else {
                    // Past the last entry: playback ends and the executor is shut down from its
                    // own task.
                    playingevent = false;
                    if (playEventExec != null)
                        playEventExec.shutdown();
                    if (framecallback != null)
        				framecallback.eventStopped();
                }
            } catch (Exception e) {
                // Any read or decode error ends playback the same way as reaching the end.
                playingevent = false;
                if (playEventExec != null)
                    playEventExec.shutdown();
                if (framecallback != null)
    				framecallback.eventStopped();
                e.printStackTrace();

            }
        }
    }

    /*******************************************
     *********** searches event list ************
     *******************************************/
    private void ProcessSearchInfo(String searchInfo) {
        // Parses the alarm-list JSON array and appends one map per event to searchEventList. An
        // entry is kept only when the next entry's alarm number is smaller or it is the last
        // entry, so runs of equal numbers keep their last item. searchReady fires even when
        // parsing fails.
        try {
            JSONArray jsonarray = new JSONArray(searchInfo);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonevent = jsonarray.getJSONObject(i);
                // The alarm number is parsed as a decimal and floored, so fractional parts do not
                // affect the comparison.
                long cureventno = (long) Math.floor(Double.parseDouble(jsonevent
                        .getString("alarmimage")));
                long nexteventno = 0;
                if (i < jsonarray.length() - 1)
                    nexteventno = (long) Math.floor(Double
                            .parseDouble(jsonarray.getJSONObject(i + 1).getString(
                                    "alarmimage")));
                // Example: numbers 105, 104, 104, 103 keep 105, the second 104 and 103; the first
                // 104 is skipped because the next number is not smaller.
                if ((nexteventno < cureventno) || (nexteventno == 0)) {
                    // The event is new - add it
                    HashMap<String, String> eventItem = new HashMap<String, String>();

                    eventItem.put("EventNo", jsonevent.getString("alarmimage"));
                    eventItem.put("EventDate", jsonevent.getString("date"));
                    eventItem.put("EventTime", jsonevent.getString("time"));
                    eventItem.put("EventTimeStamp",
                            jsonevent.getString("timestamp"));
                    eventItem.put("EventType", jsonevent.getString("events"));

                    searchEventList.add(eventItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Entries parsed before a JSON error are kept and reported.
        if (framecallback != null)
            framecallback.searchReady();
    }

    /**
     * Clears the previous results and requests the alarm list for the local day containing
     * searchtime, a time in seconds, with optional filter, length and timespan from the camera
     * settings. The reply arrives through MySearchURLCommandCallback.
     */
    public void SearchEvent(String searchtime) {
        searchEventList.clear();
        // Defaults when a setting is absent: no filter, 100 entries and a timespan of 86400
        // seconds.
        String filter = "";
        if (camera.get("Mobotix_EventFilter") != null)
            filter = "&filter=" + camera.get("Mobotix_EventFilter");
        String length = "&length=100";
        if (camera.get("Mobotix_EventAmount") != null)
            length = "&length=" + camera.get("Mobotix_EventAmount");
        String timespan = "&timespan=86400";
        if (camera.get("Mobotix_EventTimeSpan") != null)
            timespan = "&timespan=" + camera.get("Mobotix_EventTimeSpan");
        urlCommand = new URLCommand();

        // Only the whole seconds of searchtime are used.
        long datestamp = (long) Math.floor(Double.parseDouble(searchtime));
        TimeZone tz = TimeZone.getDefault();
        long tzoffset = tz.getOffset(datestamp * 1000) / 1000; // Get the offset
                                                               // as at the day
                                                               // in question
        datestamp = ((long) ((datestamp + tzoffset) / 86400)) * 86400 - tzoffset; // Round
                                                                     // down to the
                                                                     // local day's
                                                                     // start
        searcheventtime = (long) datestamp + ".000";
        // searcheventtime and the request use the same day start, formatted with three decimal
        // places of zeros.
        urlCommand.Initialise(camera, "/control/event.jpg?output=alarmlist"
                + "&searchbytime_start=" + datestamp + ".000" + filter + length
                + timespan);
        urlSearchCallback = new MySearchURLCommandCallback();
        urlCommand.start(urlSearchCallback);
    }

    /**
     * Advances the event-info state machine with one reply. State 0 takes the frame info text and,
     * once an event number is found, requests the event's m1img reply; state 1 reads SQL and, if
     * above zero, requests evtinfo_d; state 2 reads the current, head and tail times. The final
     * states set EventDuration, reset the state and fire eventReady; eventInfo fires after every
     * call.
     */
    private void ProcessEventInfo(String eventInfo) {
        StringTokenizer info = new StringTokenizer(eventInfo, "\n");
        // Each reply is split into lines, and each line is checked for the keys of the current
        // state.
        if (eventinfoState == 0) {
            while (info.hasMoreTokens()) {
                String Token = info.nextToken();
                if (Token.contains("")) {
                    EventNo = Token.replace("", "").trim();

                } else if (Token.contains("")) {
                    EventDate = Token.replace("", "").trim();

                } else if (Token.contains("")) {
                    EventTime = Token.replace("", "").trim();
                    if (EventTime.contains("."))
                        EventTime = EventTime.substring(0, EventTime
                                .indexOf("."));
                }
            }

            // Without an event number the lookup goes to state 5 and ends as an error.
            if (!EventNo.equalsIgnoreCase("")) {
                eventinfoState = 1;
                urlCommand = new URLCommand();
                urlCommand.Initialise(camera,
                        "/control/event.jpg?output=m1img&sequence=" + EventNo
                                + "" + (System.nanoTime()));
                urlEventCallback = new MyEventURLCommandCallback();
                urlCommand.start(urlEventCallback);

            } else
                eventinfoState = 5;

        } else if (eventinfoState == 1) {
            // SQL and SQF are reset so values from an earlier event cannot pass the SQL check.
            SQL = 0;
            SQF = 0;

            while (info.hasMoreTokens()) {
                String Token = info.nextToken();

                if (Token.contains("SQL=")) {
                    SQL = Integer
                            .parseInt(Token.replace("SQL=", "").trim());

                } else if (Token.contains("")) {
                    SQF = Integer.parseInt(Token.replace("", "")
                            .trim());
                }
            }
            // SQL of zero means the event length is unknown, so the lookup ends in state 4 as not
            // ready.
            if (SQL > 0) { // Can get event info
                eventinfoState = 2;
                urlCommand = new URLCommand();
                urlCommand.Initialise(camera,
                        "/control/event.jpg?output=evtinfo_d&sequence="
                                + EventNo + "" + (System.nanoTime()));
                urlEventCallback = new MyEventURLCommandCallback();
                urlCommand.start(urlEventCallback);
            } else
                eventinfoState = 4;

        } else if (eventinfoState == 2) {
            // Clearing loadingeventInfo here lets the next openConnection use the event stream
            // again.
            cureventtime = "";
            headeventtime = "";
            taileventtime = "";
            loadingeventInfo = false;
            while (info.hasMoreTokens()) {
                String Token = info.nextToken();

                if (Token.contains("story_size_kb=") || Token.contains("sequence=")
                        || Token.contains("headevent=")	|| Token.contains("tailevent=")) {
                    // Do Nothing
                } else if (Token.contains("timestamp=")) {
                    cureventtime = Token.replace("timestamp=", "").trim();
                } else if (Token.contains("headtime=")) {
                    headeventtime = Token.replace("headtime=", "").trim();
                } else if (Token.contains("tailtime=")) {
                    taileventtime = Token.replace("tailtime=", "").trim();
                }

            }
            // A head time of 0.000 is replaced with the current time in seconds.
            if (headeventtime.equals("0.000"))
                headeventtime = "" + Math.floor((new Date().getTime()) / 1000);
            // A tail time of 0.000 is replaced with the event's own timestamp.
            if (taileventtime.equals("0.000"))
                taileventtime = cureventtime;

            eventinfoState = 3;

        } else
            eventinfoState = 5;

        // States 3 to 5 are final: each sets the duration text, clears the loading flag and
        // returns to state 0 for the next lookup.
        if (eventinfoState > 2) {
            if (eventinfoState == 3)
                EventDuration = SQL + " secs";
            else if (eventinfoState == 4)
                EventDuration = "Not Ready";
            else if (eventinfoState == 5)
                EventDuration = "Error";
            loadingeventInfo = false;
            eventinfoState = 0;
            if (framecallback != null)
                framecallback.eventReady();
        }
        // Also fires for intermediate states, so the caller sees partial results as each reply
        // arrives.
        if (framecallback != null)
            framecallback.eventInfo(EventNo, EventDate, EventTime,
                    EventDuration);
    }

    /**************************************
     **** Event / Live View setup *********
     ************************************/

    private void InitVars() {
        // Resets the view flags shared by live view and event view; guest mode is on by default
        // and only Initialise switches it off for non-guest access.
        newImage = false; // New Image has been Loaded
        reloadImage = false; // An Image which was previously loaded needs to be
                             // redrawn
        DecodeMxPEG = false; // Use MxPEGParser to Decode Images
        downloadevent = false;
        URLOnly = false;
        guestmode = true; // Currently viewing in Gues Mode
        enablespeak = false; // Talk Button Enabled
        enableaudio = false; // Audio Button Enabled
        eventView = false; // Resolving Event No
    }

    /**
     * Sets up an event lookup for newEventNo: native decoding, event view on, no reconnect, and a
     * cleared state machine. Uri asks for a single JPEG of that sequence; the frame's info text
     * then starts ProcessEventInfo once the decoder thread is started.
     */
    public void GetEventInfo(HashMap<String, Object> acamera, String newEventNo) {
        camera = acamera;
        InitVars();
        debug = false;
        autoReconnect = false;
        DecodeMxPEG = true;
        eventView = true;

        eventinfoState = 0;
        loadingeventInfo = true;
        eventInfoList = null;

        EventDate = "";
        EventTime = "";
        EventDuration = "";
        SQL = 0;
        SQF = 0;
        cureventtime = "";
        headeventtime = "";
        taileventtime = "";

        // System.nanoTime() is appended so each request URL differs from the previous one.
        Uri = "/control/event.jpg?output=jpeg&sequence=" + newEventNo + ""
                + (System.nanoTime());
    }

    /**
     * Plays the event if a clip index exists; otherwise starts a download when SQF and SQL are
     * known, or restarts the lookup with "Head" when they are not. The download thread is started
     * directly, not through start(), so a running decoder is not stopped first.
     */
    public void WatchEvent() {
        InitialiseAudio();
        if (eventInfoList != null)
            PlayEvent(0);
        else {
            if (framecallback != null)
                framecallback.eventLoading();
            // Both values are needed: SQF for the progress percentage and SQL for the playback
            // rate.
            if (SQF > 0 && SQL > 0) {
                if (!eventloaded) {
                    // downloadevent is set before start() so openConnection builds the mxg
                    // download URL and keeps the event stream off.
                    runDecoder = new runDecoderThread();
                    runDecoder.stopped = false;
                    downloadevent = true;
                    runDecoder.start();
                }
            } else
                GetEventInfo(camera, "Head");
        }
        running = true;
        playing = false;
    }

    /**
     * Configures live view for a camera: stores the settings, resets flags, turns on
     * auto-reconnect, and builds Uri for the view type. Uri, audio and speak flags are set only
     * when the camera type is the first in the camera list or not in it at all.
     */
    public void Initialise(final HashMap<String, Object> acamera, final int viewType,
            final Boolean adisconnectCam, final int adisconnectCamtime) {
        camera = acamera;
        disconnectCam = adisconnectCam;
        disconnectCamtime = adisconnectCamtime;
        InitVars();
        autoReconnect = true;
        // Recomputed in openConnection, where loading and downloading can turn it off.
        useEventStream = Constants.getEventStream(camera);

        List<String> CameraArray = Constants.getCameraArray();
        Object camType = camera.get("Camera_Type");
        // indexOf returns −1 for an unknown type, so unknown types are treated like the first
        // type.
        int camIndex = CameraArray.indexOf(camType);

        String stats = (String) camera.get("Show_Stats");
        // Statistics logging is enabled only for the normal view with the stats setting.
        debug = ((stats != null) && stats.equals("YES") && (viewType == VIEW_NORMAL));

        if (camIndex <= 0) {

            String accessSetting = (String) camera
                    .get("Mobotix_Access");
            // Guest access uses paths without the control prefix and leaves guestmode on.
            if (accessSetting != null && accessSetting.equals("Mobotix_Access_Guest")) { // guest
                Uri = "";
            } else {
                Uri = "/control/";
                guestmode = false;
            }

            String fr = (String) camera.get("Mobotix_FrameRate");
            // A missing or empty frame-rate setting is sent as fps=0.
            if (fr == null || fr.equalsIgnoreCase(""))
                fr = "0";
            if (viewType == VIEW_NORMAL) { // Live Video Stream
                // Example: non-guest access, frame rate 5 and normal view give
                // /control/faststream.jpg?stream=mxpeg&fps=5&needlength.
                Uri += "faststream.jpg?stream=mxpeg&fps=" + fr;
                DecodeMxPEG = true;
            } else if (viewType == VIEW_PREVIEW_L) { // Large Preview Stream
                Uri += "faststream.jpg?stream=full&fps=10&preview&previewsize=640x480";
                DecodeMxPEG = false;
            } else if (viewType == VIEW_PREVIEW_R) { // R/H Preview Stream
                Uri += "faststream.jpg?stream=full&fps=2&preview&previewsize=320x240";
                DecodeMxPEG = false;
            } else if (viewType == VIEW_PREVIEW_S) { // Small Preview Stream
                Uri += "faststream.jpg?stream=full&fps=1&preview&previewsize=160x120";
                DecodeMxPEG = false;
            }

            String audioOnSetting = (String) camera.get("Mobotix_AudioOn");
            // Audio and speak default to on when their settings are missing; only a value other
            // than YES turns them off.
            if (audioOnSetting == null || audioOnSetting.equals("YES"))
                enableaudio = true;
            
            // Appended for every view type, after the type-specific query.
            Uri += "&needlength";

            String enableSpeakSetting = (String) camera.get("Mobotix_EnableSpeak");
            if (enableSpeakSetting == null || enableSpeakSetting.equals("YES"))
                enablespeak = true;
        }
        if (debug)
            Log.d("qcampro", Uri);

    }

    /**
     * Read by run() only for the file connection type.
     */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    // Add Audio To the Audio Buffer, Ready for Playing
    private void addaLawAudioToBuffer(byte[] data, int size) {
        // Decodes one a-law chunk into the next playback slot and advances the add index. The
        // chunk is dropped when that slot is the one being played and still holds unplayed data.
        // Example: add 5 and play 0 with data give slot 0 equal to the play slot, so the chunk is
        // dropped.
        int new_audio_buffer = (in_cur_add_audio_buffer + 1)
                % in_num_audio_buffers;
        // Chunks are capped at 64000 samples, the most a 128,000-byte slot can hold after
        // decoding.
        int new_size = (size < in_audio_buffersize) ? size
                : in_audio_buffersize;
        if (in_cur_play_audio_buffer != new_audio_buffer // last item not
                                                         // modified
                || in_audioDataSize[in_cur_play_audio_buffer] == 0 // last
                                                                   // item sent
        ) {
            AudioTools.alaw2pcm16(data, 0, in_audioData[new_audio_buffer], 0,
                    new_size, false);
            // Each a-law byte becomes one 16-bit sample, so the stored size is twice the input:
            // 256 bytes become 512.
            in_audioDataSize[new_audio_buffer] = new_size * 2;
            in_audioDataPtr[new_audio_buffer] = 0;
            in_cur_add_audio_buffer = new_audio_buffer;
        }
    }

    /**
     * Copies PCM16 samples into the next playback slot under the same drop rule as
     * addaLawAudioToBuffer, applying a level gate that silences quiet passages and records in
     * lastAudioTime when loud audio was last heard. The size is capped at 64000 bytes and stored
     * unchanged.
     */
    private void addpcm16AudioToPlayBuffer(byte[] data, int offset, int size) {
        int new_audio_buffer = (in_cur_add_audio_buffer + 1)
                % in_num_audio_buffers;
        int new_size = (size < in_audio_buffersize) ? size
                : in_audio_buffersize;
        if (in_cur_play_audio_buffer != new_audio_buffer // last item not
                                                         // modified
                || in_audioDataSize[in_cur_play_audio_buffer] == 0 // last
                                                                   // item sent
        ) {
            short audioSample = 0;
            long thisAudioTime = 0;
            int i; 

            // pcm16 to pcm16
            for (i = 0; i < new_size; i = i + 2) {
                // Samples are little-endian: the second byte is the high byte.
                audioSample = (short) (((data[offset + i + 1] & 0xff) << 8)
                        | (data[offset + i] & 0xff));
                // Example: a sample of 6000 opens the gate; while it is open, 1300 refreshes it
                // and 800 passes through without refreshing it.
                if (Math.abs(audioSample) > MIC_DISABLE_THRESHHOLD
                        || ((lastAudioTime > 0) && (Math.abs(audioSample) > (MIC_DISABLE_THRESHHOLD / 4)))) {
                    if (lastAudioTime == 0)
                        Log.i("xxx", "MIC_DISABLE_THRESHHOLD " + audioSample);
                    lastAudioTime = SystemClock.uptimeMillis();
                } else if (lastAudioTime > 0) {
                    // After more than 1000 ms without a sample above 1250, the gate closes and
                    // later quiet samples are silenced.
                    thisAudioTime = SystemClock.uptimeMillis();
                    if ((thisAudioTime - lastAudioTime) > MIC_DISABLE_TIME_MS) {
                        lastAudioTime = 0;
                    }
                } else if (lastAudioTime == 0) {
                    // With the gate closed, samples at or below 5000 are written as silence.
                    audioSample = 0;
                }

                in_audioData[new_audio_buffer][i] = (byte) audioSample;
                in_audioData[new_audio_buffer][i + 1] = (byte) (audioSample
                        >> 8);

            }
            // Input and output are both 16-bit, so the byte count is unchanged.
            in_audioDataSize[new_audio_buffer] = new_size;
            in_audioDataPtr[new_audio_buffer] = 0;
            in_cur_add_audio_buffer = new_audio_buffer;
        }
    }

    /**
     * Queues microphone PCM16 for sending on the event stream: it appends to the current slot
     * while that slot is not the one being sent and the total stays under 64000 bytes, otherwise
     * it moves to the next slot under the same drop rule as the playback ring. Samples are
     * silenced while incoming audio was loud within the last MIC_DISABLE_TIME_MS.
     */
    private void addpcm16AudioToRecBuffer(byte[] data, int offset, int size) {

        int new_audio_buffer = 0;
        int new_offset = 0;
        // Example: add 2, send 1 and 3200 bytes queued in slot 2 make a 3200-byte chunk land at
        // offset 3200, giving 6400. With add and send equal, as after a reset, the chunk goes to
        // the next slot.
        if (out_cur_add_audio_buffer != out_cur_play_audio_buffer
                && out_audioDataSize[out_cur_add_audio_buffer] + size < out_audio_buffersize) {
            new_audio_buffer = out_cur_add_audio_buffer;
            new_offset = out_audioDataSize[out_cur_add_audio_buffer];
        } else
            new_audio_buffer = (out_cur_add_audio_buffer + 1)
                    % out_num_audio_buffers;

        // new_size is capped only by the slot size, not by the free space left at new_offset.
        int new_size = (size < out_audio_buffersize) ? size
                : out_audio_buffersize;
        // Same rule as the playback ring: the target slot must not be the one the send thread is
        // about to send while it still has data.
        if (out_cur_play_audio_buffer != new_audio_buffer // last item not
                                                          // modified
                || out_audioDataSize[out_cur_play_audio_buffer] == 0 // last
                                                                     // item
                                                                     // sent
        ) {
            short audioSample = 0;
            long thisAudioTime = 0;
            int i; 

            // pcm16 to pcm16
            for (i = 0; i < new_size; i = i + 2) {
                audioSample = (short) (((data[offset + i + 1] & 0xff) << 8)
                        | (data[offset + i] & 0xff));
                // Within 1000 ms of loud incoming audio the microphone is muted, so the speaker is
                // not sent back; after that the shared timestamp is reset, which also closes the
                // playback gate.
                if (lastAudioTime > 0) {
                    thisAudioTime = SystemClock.uptimeMillis();
                    if ((thisAudioTime - lastAudioTime) < MIC_DISABLE_TIME_MS) {
                        audioSample = 0;
                    } else
                        lastAudioTime = 0;
                }

                // Samples with a magnitude below 100 are zeroed to remove background hiss.
                if (Math.abs(audioSample) < 100) {
                    audioSample = 0;
                }

                out_audioData[new_audio_buffer][new_offset + i] = (byte) audioSample;
                out_audioData[new_audio_buffer][new_offset + i + 1] = (byte) (audioSample
                        >> 8);
            }
            // For an appended chunk the slot size is the old size plus the new bytes.
            out_audioDataSize[new_audio_buffer] = (new_offset + new_size);
            out_audioDataPtr[new_audio_buffer] = 0;
            out_cur_add_audio_buffer = new_audio_buffer;
        }
    }

    /**
     * Start the Image Reader Thread and Decoder
     */
    @SuppressLint("Override")
    public void start() {
        // Stops any running decoder before starting a new thread, so only one thread reads from a
        // connection.
        if (getIsRunning())
            stop();
        runDecoder = new runDecoderThread();
        runDecoder.stopped = false;
        runDecoder.start();
        running = true;
    }

    /**
     * Stop the Image Reader and Decoder Threads
     */
    public void stop() {
        
        // Signals every worker to stop and returns without waiting: recording ends after its
        // current read, the track is stopped and dropped, playback is shut down, and the decoder
        // is flagged.
        running = false;
        isRecording = false;

        // Stop the audio player
        
        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			// stop() and flush() are called only on an initialised track; the reference is dropped
			// either way, so InitialiseAudio must run before audio plays again.
			mAudioTrack.stop();
			mAudioTrack.flush();
		}
        // After this, startAudio and stopAudio have no track to use until InitialiseAudio runs.
        mAudioTrack = null;

        if (playEventExec != null)
            playEventExec.shutdown();
        playEventExec = null;

        // stopped also keeps a frame that is already complete from being decoded after the stop.
        if (runDecoder != null) {
            runDecoder.running = false;
            runDecoder.stopped = true;
            
            // Only the HTTP connection's timeouts are lowered, to 10 ms; the event-stream socket
            // is left as it is.
            if (!useEventStream && runDecoder.conn != null) {
	            runDecoder.conn.setConnectTimeout(10);
	            runDecoder.conn.setReadTimeout(10);
            }            
        }
        // The old thread keeps running until it sees the flags; this only drops the reference.
        runDecoder = null;
    }

    /**
     * Pause the Decoder Thread
     */
    public void pause() {
        if (runDecoder != null)
            runDecoder.paused = true;
    }

    /**
     * Resume the Decoder Thread
     */
    public void resume() {
        if (runDecoder != null)
            runDecoder.paused = false;
    }

    /**
     * soundPlayer thread
     * 
     */
    private class soundPlayer extends Thread {

        /**
         * Writes queued playback slots to the AudioTrack in ring order until the next slot is
         * empty or playback stops, then clears soundPlayerThread so newAudioFrame can start
         * another player. On the first run after a track is created, it primes the track with
         * silence and starts it.
         */
        @Override
        public void run() {
            int next_play_audio_buffer = 0;
            try {
                if (running) {
                    next_play_audio_buffer = (in_cur_play_audio_buffer + 1) % in_num_audio_buffers;
                    // 800 zero bytes are 400 samples, 50 ms at 8 kHz or 25 ms at 16 kHz, written
                    // before play() so the track does not start empty.
                    if (!playing && in_audioDataSize[next_play_audio_buffer] > 0) {
                        byte[] empty = new byte[800];
                        Log.d("Decoder Thread", "aaa AudioTrack playing " + empty.length + " bytes of silence");
                        mAudioTrack.write(empty, 0, empty.length);
                        
                        mAudioTrack.play();
                        
                        playing = true;
                    }
                }

                // Stops at the first empty slot, when the decoder and playback have both stopped,
                // or when running is cleared.
                while ((playing && running && getIsRunning() && in_audioDataSize[next_play_audio_buffer] > 0)) {
                    in_cur_play_audio_buffer = next_play_audio_buffer;

                    Log.d("Decoder Thread", "aaa AudioTrack playing "
                            + in_audioDataSize[next_play_audio_buffer]
                            + " bytes");

                    mAudioTrack.write(in_audioData[next_play_audio_buffer], 0,
                            in_audioDataSize[next_play_audio_buffer]);
                    // A zero size marks the slot as played, which lets the producers reuse it.
                    in_audioDataSize[next_play_audio_buffer] = 0;
                    if ((playing && running && getIsRunning()))
                        next_play_audio_buffer = (in_cur_play_audio_buffer + 1) % in_num_audio_buffers;
                }
                Log.d("Decoder Thread", "aaa soundPlayer end");

                // Not reached after an exception, so an exception leaves soundPlayerThread set and
                // newAudioFrame starts no further players.
                soundPlayerThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * return true if decoder thread is paused
     */
    public Boolean getIsPaused() {
        return runDecoder != null && runDecoder.paused;
    }

    /**
     * return true id decoder thread is still running
     */
    public Boolean getIsRunning() {
        // True while the decoder thread loops or a clip is playing; start() uses it to decide
        // whether to stop first, and soundPlayer uses it to keep writing.
        return ((runDecoder != null && runDecoder.running) || playingevent);
    }
    
    public void startAudio() {
    	// Requires a track created by InitialiseAudio; stop() drops the track, so this must not be
    	// called after stop() until InitialiseAudio runs again.
    	mAudioTrack.flush();
        mAudioTrack.play();
    }
    
    public void stopAudio() {
    	// Pausing and flushing discards queued sound, so startAudio resumes with new audio only.
    	mAudioTrack.pause();
    	mAudioTrack.flush();
    }

    private HttpClient sslClient(HttpClient client) {
        try {
            X509TrustManager tm = new X509TrustManager() {
                
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[] {};
                }

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { tm }, null);
            MySSLSocketFactory sf = new MySSLSocketFactory(ctx);
            sf.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", sf, Integer.valueOf(
                    Constants.getPort(camera)).intValue()));
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception e1) {
            if (framecallback != null)
                framecallback
                        .generalError("Unable to connect to camera - Check Settings");
        }
        return null;
    }
    
    public class MySSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory
    {
        SSLContext sslContext;

        public MySSLSocketFactory(SSLContext context) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super((KeyStore) null);
            this.sslContext = context;
        }
        
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
        
        @Override
        public Socket createSocket() throws IOException {
            return this.sslContext.getSocketFactory().createSocket();
        }
    }
    
    // Cameras often have self-signed certificates: the all-trusting factory is set on the
    // camera's connections only (here and in URLCommand), not installed as the app-wide default.
    static SSLSocketFactory trustAllHosts() {
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {};
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
            }
        } };
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
    }
    
    private long getFreeMemory() {
        // Heap still obtainable: the unused part of the maximum plus the free part of what is
        // allocated. Example: max 192 MiB, total 100 MiB and free 20 MiB give 112 MiB.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }
    
}
