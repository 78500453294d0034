package com.zalvinia.sarah.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dalrono.mobotixtest.MxPEGPlayView;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.fragments.SurveillanceDetailsFragment;
import com.zalvinia.sarah.testing.LiveHome;

import camera.MxpegCamera;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Job 47, live camera video: an MxPEG camera's stream shows its pictures until stopped; a camera that does not stream
 * MxPEG plays through the app's local RTSP proxy, which signs the player's requests with the camera's credentials
 * (Digest) and points the player's RTP transport at the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

    private static final int ENTRANCE_CAMERA = 23;
    private static final int VIDEO_CODEC = 44;
    private static final int URL_LOCAL = 45;

    @Test
    public void watchLiveShowsTheMxpegCamerasPicturesUntilStopped() throws Exception {
        try (MxpegCamera camera = MxpegCamera.start(); LiveHome home = LiveHome.open()) {
            home.main.pushFragment(SurveillanceDetailsFragment.getInstance(ENTRANCE_CAMERA), false);
            LiveHome.idle(1000);
            View screen = home.main.getCurrentFragment().getView();
            View watch = screen.findViewById(R.id.btnWatchLive);
            watch.performClick();

            ImageView picture = screen.findViewById(R.id.picView);
            LiveHome.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
            Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            assertEquals(MxpegCamera.WIDTH, shown.getWidth());
            assertEquals(MxpegCamera.HEIGHT, shown.getHeight());
            assertEquals(1, camera.streaming());

            LiveHome.tapAgain(watch);
            LiveHome.idleUntil(() -> camera.streaming() == 0);
        }
    }

    /** A stream that ends before its first picture stops the player, which does not read on. */
    @Test
    public void watchLiveStopsWhenTheStreamEndsBeforeAPicture() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            camera.setSoTimeout(5000);
            try (LiveHome home = LiveHome.open("device s1 " + ENTRANCE_CAMERA + " " + URL_LOCAL + " http://127.0.0.1:" + camera.getLocalPort() + "/")) {
                home.main.pushFragment(SurveillanceDetailsFragment.getInstance(ENTRANCE_CAMERA), false);
                LiveHome.idle(1000);
                View screen = home.main.getCurrentFragment().getView();
                screen.findViewById(R.id.btnWatchLive).performClick();

                try (Socket stream = camera.accept()) {
                    send(stream, "HTTP/1.0 200 OK\r\n\r\n");
                    MxPEGPlayView player = screen.findViewById(R.id.mobotixView);
                    LiveHome.idleUntil(player::getIsRunning);
                    stream.shutdownOutput();
                    LiveHome.idleUntil(() -> !player.getIsRunning());
                }
            }
        }
    }

    @Test
    public void watchLivePlaysAnRtspCameraThroughTheSigningProxy() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            camera.setSoTimeout(5000);
            try (LiveHome home = LiveHome.open("device s1 " + ENTRANCE_CAMERA + " " + VIDEO_CODEC + " h264",
                    "device s1 " + ENTRANCE_CAMERA + " " + URL_LOCAL + " rtsp://127.0.0.1:" + camera.getLocalPort() + "/h264")) {
                home.main.pushFragment(SurveillanceDetailsFragment.getInstance(ENTRANCE_CAMERA), false);
                LiveHome.idle(1000);
                View screen = home.main.getCurrentFragment().getView();
                screen.findViewById(R.id.btnWatchLive).performClick();

                try (Socket toCamera = camera.accept()) {
                    VideoView video = screen.findViewById(R.id.videoView);
                    ShadowVideoView shadow = shadowOf(video);
                    LiveHome.idleUntil(() -> {
                        LiveHome.idle(1000);
                        return shadow.getVideoURIString() != null;
                    });
                    Matcher url = Pattern.compile("rtsp://demo:demo@localhost:(\\d+)/h264")
                            .matcher(shadow.getVideoURIString());
                    assertTrue(shadow.getVideoURIString(), url.matches());
                    assertEquals(View.VISIBLE, video.getVisibility());
                    assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

                    int proxyPort = Integer.parseInt(url.group(1));
                    String uri = "rtsp://localhost:" + proxyPort + "/h264";
                    try (Socket player = new Socket("localhost", proxyPort)) {
                        send(player, "DESCRIBE " + uri + " RTSP/1.0\r\nCSeq: 1\r\n\r\n");
                        assertTrue(read(toCamera).startsWith("DESCRIBE " + uri));
                        send(toCamera, "RTSP/1.0 401 Unauthorized\r\nCSeq: 1\r\n"
                                + "WWW-Authenticate: Digest realm=\"cam\", nonce=\"n1\"\r\n\r\n");
                        assertTrue(read(player).startsWith("RTSP/1.0 401"));

                        send(player, "DESCRIBE " + uri + " RTSP/1.0\r\nCSeq: 2\r\n\r\n");
                        String response = md5(md5("demo:cam:demo") + ":n1:" + md5("DESCRIBE:" + uri));
                        String signed = read(toCamera);
                        assertTrue(signed, signed.contains("\r\nAuthorization: Digest username=\"demo\", realm=\"cam\", "
                                + "nonce=\"n1\", uri=\"" + uri + "\", response=\"" + response + "\"\r\nCSeq: 2\r\n"));

                        send(toCamera, "RTSP/1.0 200 OK\r\nCSeq: 3\r\n"
                                + "Transport: RTP/AVP;unicast;client_port=5000-5001;server_port=6000-6001\r\n\r\n");
                        assertTrue(read(player).contains("Transport: RTP/AVP;unicast;client_port=5000-5001;"
                                + "source=127.0.0.1;address=127.0.0.1;server_port=6000-6001\r\n"));

                        // RTP interleaved on the RTSP connection reaches the camera byte for byte.
                        byte[] rtp = {'$', 0, 0, 4, (byte) 0x80, (byte) 0xC3, (byte) 0xFF, 0x0A};
                        player.getOutputStream().write(rtp);
                        player.getOutputStream().flush();
                        assertArrayEquals(rtp, toCamera.getInputStream().readNBytes(rtp.length));
                    }
                }
            }
        }
    }

    private static void send(Socket socket, String text) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** One RTSP message: up to and including the blank line after its headers. */
    private static String read(Socket socket) throws Exception {
        socket.setSoTimeout(5000);
        InputStream in = socket.getInputStream();
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            text.append((char) c);
        }
        return text.toString();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
