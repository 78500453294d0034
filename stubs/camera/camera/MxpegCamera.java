/*
 * Stand-in for the MxPEG network camera that the app's live video and intercom connect to; no part of the app (tests
 * start it in their JVM). It listens on 127.0.0.1 at the port of camera.properties beside it and answers the app's
 * event stream: POST /control/eventstream.jpg with Basic authorization by the user and password of camera.properties
 * (others get 401). It reads the app's command frames (FF EC, length, JSON, 0); once asked for mode "mxpeg" it
 * streams JPEG frames of a plain grey picture of WIDTH x HEIGHT that it makes, five a second, and once asked for
 * audiooutput "pcm16" MXA audio blocks (FF EB, length, 20-byte header, PCM16 at 16 kHz) of a tone that beeps for half
 * of each second. It takes the app's microphone blocks (FF EB, length, PCM16) from the same connection.
 * Started on its own: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=camera.MxpegCamera
 */
package camera;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class MxpegCamera implements Closeable {

    public static final int WIDTH = 352;
    public static final int HEIGHT = 288;
    private static final int SAMPLE_RATE = 16000;
    private static final int BLOCK_MS = 100; // an audio block each 100 ms, a picture with every second one
    private static final int BLOCK_SAMPLES = SAMPLE_RATE * BLOCK_MS / 1000;

    private final ServerSocket server;
    private final String authorization;
    private final byte[] picture;
    private final Set<Socket> streams = ConcurrentHashMap.newKeySet();
    private volatile byte[] microphone = new byte[0];

    private MxpegCamera(Properties settings) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("user") + ":"
                + settings.getProperty("password")).getBytes(StandardCharsets.UTF_8));
        picture = picture();
        // This stub listens on the loopback address only, so only the same machine reaches it; a
        // network camera answers on its network.
        server = new ServerSocket(Integer.parseInt(settings.getProperty("port")), 8, InetAddress.getByName("127.0.0.1"));
    }

    /** Opens the camera at the port of its settings; it answers on threads of its own until close(). */
    public static MxpegCamera start() throws IOException {
        MxpegCamera camera = open();
        daemon(camera::accept, "camera");
        return camera;
    }

    public static void main(String[] args) throws IOException {
        MxpegCamera camera = open();
        System.out.println("camera on http://127.0.0.1:" + camera.server.getLocalPort() + "/");
        camera.accept();
    }

    private static MxpegCamera open() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/camera/camera.properties")) {
            settings.load(in);
        }
        return new MxpegCamera(settings);
    }

    /** The connections that stream now. */
    public int streaming() {
        return streams.size();
    }

    /** The last block of microphone audio (PCM16) that the app sent. */
    public byte[] microphone() {
        return microphone;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : streams) {
            socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> serve(socket), "camera stream");
            }
        } catch (IOException closed) {
            // close() ends the camera
        }
    }

    private void serve(Socket socket) {
        Stream stream = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            String request = line(in);
            String auth = null;
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.regionMatches(true, 0, "Authorization:", 0, 14)) {
                    auth = header.substring(14).trim();
                }
            }
            // Any other request gets 404 here, while a real camera serves more than this event
            // stream.
            if (!request.startsWith("POST /control/eventstream.jpg ")) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if (!authorization.equals(auth)) {
                out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                stream = new Stream(out);
                streams.add(s);
                System.out.println("camera: stream to " + s.getRemoteSocketAddress());
                daemon(stream::send, "camera send");
                stream.receive(in);
            }
        } catch (IOException ended) {
            // the app or close() closed the connection
        } finally {
            if (streams.remove(socket)) {
                System.out.println("camera: stream ended, " + stream.micBytes + " bytes of microphone audio received");
            }
        }
    }

    /** One HTTP line without its end (CR LF or LF). */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            line.append((char) c);
        }
        return line.toString().endsWith("\r") ? line.substring(0, line.length() - 1) : line.toString();
    }

    /** One connection streaming: what the app asked for, and what it sent. */
    private final class Stream {
        private final OutputStream out;
        private volatile boolean video;
        private volatile boolean audio;
        private long micBytes;

        Stream(OutputStream out) {
            this.out = out;
        }

        /** Reads the app's command frames and microphone blocks until it closes the connection. */
        void receive(DataInputStream in) throws IOException {
            for (int b = in.read(); b >= 0; b = in.read()) {
                int marker = b == 0xFF ? in.read() : -1;
                if (marker == 0xEC) { // length (command and its 0), command, 0
                    byte[] command = new byte[in.readUnsignedShort()];
                    in.readFully(command);
                    command(new String(command, 0, Math.max(0, command.length - 1), StandardCharsets.UTF_8));
                } else if (marker == 0xEB) { // the length counts 22 bytes besides the PCM (itself, a 20-byte header)
                    byte[] pcm = new byte[Math.max(0, in.readUnsignedShort() - 22)];
                    in.readFully(pcm);
                    micBytes += pcm.length;
                    // Only the latest block is kept for tests to read, and nothing plays it; an
                    // intercom camera would sound it on its speaker.
                    microphone = pcm;
                }
            }
        }

        private void command(String json) {
            JsonObject command = JsonParser.parseString(json).getAsJsonObject();
            JsonElement param = command.getAsJsonArray("params").get(0);
            String value = param.isJsonPrimitive() ? param.getAsString() : "";
            if (command.get("method").getAsString().equals("mode")) {
                video = value.equals("mxpeg");
            } else if (command.get("method").getAsString().equals("audiooutput")) {
                audio = value.equals("pcm16");
            }
        }

        /** Streams what the app asked for until the connection closes. */
        void send() {
            try {
                for (long block = 0; ; block++) {
                    if (audio) {
                        out.write(audio(block * BLOCK_SAMPLES));
                    }
                    if (video && block % 2 == 0) {
                        // Every frame is the one grey picture made at start, while a camera sends
                        // what it films.
                        out.write(picture);
                    }
                    out.flush();
                    Thread.sleep(BLOCK_MS);
                }
            } catch (IOException | InterruptedException ended) {
                // the connection closed
            }
        }
    }

    /** The picture: a JPEG of one grey, its size in its start-of-frame marker. */
    private static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        int[] grey = new int[WIDTH * HEIGHT];
        Arrays.fill(grey, 0x808080);
        image.setRGB(0, 0, WIDTH, HEIGHT, grey, 0, WIDTH);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /**
     * An MXA block of the tone from this sample on: FF EB, the length of what follows the marker, a 20-byte header
     * ("MXA", 0, time in microseconds, sample rate, sample count) and the samples (PCM16, little-endian): 440 Hz for
     * the first half of each second, silence for the second.
     */
    private static byte[] audio(long first) {
        ByteBuffer block = ByteBuffer.allocate(4 + 20 + 2 * BLOCK_SAMPLES);
        block.put((byte) 0xFF).put((byte) 0xEB).putShort((short) (2 + 20 + 2 * BLOCK_SAMPLES));
        block.put("MXA".getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
        block.putLong(first * 1000000 / SAMPLE_RATE).putInt(SAMPLE_RATE).putInt(BLOCK_SAMPLES);
        block.order(ByteOrder.LITTLE_ENDIAN);
        for (long sample = first; sample < first + BLOCK_SAMPLES; sample++) {
            boolean beep = sample % SAMPLE_RATE < SAMPLE_RATE / 2;
            block.putShort(beep ? (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE)) : 0);
        }
        return block.array();
    }

    private static void daemon(Runnable run, String name) {
        Thread thread = new Thread(run, name);
        thread.setDaemon(true);
        thread.start();
    }
}
