package com.zalvinia.sarah.testing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Data;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.SSLResponse;
import com.zalvinia.sarah.data.ServerInfo;
import com.zalvinia.sarah.utils.CSRObject;
import com.zalvinia.sarah.utils.Crypto;
import com.zalvinia.sarah.utils.SarahId;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Permission;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

import javax.crypto.Cipher;

/**
 * Tests only: a stand-in for the home hub on 127.0.0.1 (a moquette broker, plain TCP, no auth, no
 * persistence, no telemetry) plus an MQTT client that plays the hub, without AES.
 * <ul>
 * <li>{@code LocalHub.start()} / {@code start(port)}: purged settings and a broker on a free / given port
 * ({@link #port}) that takes messages of up to 1 MB (a whole home fits in one reply); {@code startTls(names)}
 * adds TLS on 127.0.0.1:8883 with client certificates from the hub's CA and saves these hubs for it
 * ({@link #enrolledHub}), and {@link #logIn()} starts the app on the selected one; {@link #answerEnrolment()}
 * answers enrolments with a CSR signed by that CA. Start also drops the live Sarah's listeners left by earlier
 * tests' activities.</li>
 * <li>{@link #connectApp(Context)}: demo mode off, Settings init, live {@code Sarah.init(ctx, "tcp",
 * "127.0.0.1", port, SARAH_ID, CLIENT_ID, null...)}, data invalidated and {@code connect()};
 * {@link #synchronise()} lets it load the database.</li>
 * <li>{@link #answer(String, String, Function)}: reply rule for requests of a type whose path (topic
 * after {@code client/_sarah/}, or the whole topic, e.g. {@code "sarah"} for enrolment) matches the
 * regex. The function gets the request, returns the reply data wrapped in a Message (use
 * {@link #reply}), or null for no reply. Replies go to {@code sarah/<id>/v1/client/<sender>/<path>};
 * enrolment replies go to {@code sarah/<sender>} once the app has subscribed {@code sarah/#}.</li>
 * <li>{@link #awaitRequest(String, String, long)}: idles the main looper until such a request
 * arrives (each request is returned once), else null; {@link #data(Message)} gives its raw JSON data,
 * {@link #topic(Message)} its topic.</li>
 * <li>{@link #push(Message)}: unsolicited message on {@code home/_data}; {@link #status(String)}: plain
 * text on {@code home/status}; {@link #dropApp()}: the broker cuts the app's connection.</li>
 * <li>Network guard: from start to close, a SecurityManager refuses (and {@link #blockedHosts()}
 * lists) every lookup or connection to a host other than 127.0.0.1, e.g. the fixed TLS hosts.</li>
 * <li>{@link #close()}: disconnects the live Sarah (leaving it unable to reconnect anywhere) and
 * stops everything.</li>
 * </ul>
 */
public class LocalHub implements AutoCloseable {

    public static final String SARAH_ID = "s1";
    public static final String CLIENT_ID = "c1";
    public final int port;

    private final Server server = new Server();
    private final MqttClient hub;
    private final ExecutorService replies = Executors.newSingleThreadExecutor();
    private final List<Object[]> rules = Collections.synchronizedList(new ArrayList<Object[]>());
    private final List<Message> requests = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final Map<String, JsonObject> rawData = new ConcurrentHashMap<>();
    private final Map<String, String> topics = new ConcurrentHashMap<>();
    private final Set<String> enrolmentSubscribers = Collections.synchronizedSet(new HashSet<String>());
    private volatile String sarahId = SARAH_ID;

    public static LocalHub start() throws Exception {
        return start(freePort(), false);
    }

    public static LocalHub start(int port) throws Exception {
        return start(port, false);
    }

    /**
     * As start(), plus TLS on 127.0.0.1:8883 (the port the app's saved hubs use), with these hubs saved for it:
     * sarah ids s1, s2... in this order, the first one selected.
     */
    public static LocalHub startTls(String... savedHubs) throws Exception {
        LocalHub hub = start(freePort(), true);
        SarahIds ids = new SarahIds();
        for (int i = 0; i < savedHubs.length; i++) {
            ids.add(enrolledHub(savedHubs[i], "s" + (i + 1), i == 0));
        }
        ids.save();
        return hub;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static LocalHub start(int port, boolean tls) throws Exception {
        Application now = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(now);
        Settings.getInstance().purge();
        // Activities of earlier tests (their own Application) are gone but may still listen.
        ((List<?>) field("listeners").get(live())).removeIf(listener -> {
            Activity owner = listener instanceof Activity ? (Activity) listener
                    : listener instanceof Fragment ? ((Fragment) listener).getActivity() : null;
            return owner != null && owner.getApplication() != now;
        });
        ForkJoinPool.commonPool(); // made before the guard, so its threads stay ordinary
        if (!(System.getSecurityManager() instanceof Guard)) {
            System.setSecurityManager(new Guard());
        }
        try {
            awaitFree(port); // the fixed ports may be held by another test run for a while
            if (tls) {
                awaitFree(8883);
            }
            return new LocalHub(port, tls);
        } catch (Exception e) {
            System.setSecurityManager(null);
            throw e;
        }
    }

    private static void awaitFree(int port) throws Exception {
        for (int i = 0; ; i++) {
            try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
                return;
            } catch (BindException e) {
                if (i == 1200) { // other test runs on this machine may hold 8882/8883 for a while
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static Sarah live() {
        try {
            return (Sarah) field("instance").get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws ReflectiveOperationException {
        Field field = Sarah.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The hub's signed_csr for an enrolment: the app's CSR (PEM) signed by the hub's CA. */
    private static String signCsr(String csrPem) {
        try {
            return HubCa.signCsr(csrPem);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A saved hub as enrolment leaves it, for this hub's TLS port on 127.0.0.1 (no AES key). */
    public static SarahId enrolledHub(String name, String sarahId, boolean selected) {
        CSRObject csr = Crypto.generateCSR();
        ServerInfo info = new ServerInfo();
        info.setMqttHost("127.0.0.1");
        info.setMqttPort(8883);
        return new SarahId(info, name, sarahId, CLIENT_ID, "anna", "secret", signCsr(csr.getCSR()), csr.getPrivateKeyAsString(), null, selected);
    }

    /** Answers enrolment requests as the hub does: the CSR signed, the AES key for the app's key, sarah id s9. */
    public void answerEnrolment() {
        answer("add", "sarah", request -> {
            JsonObject sent = data(request);
            JsonObject answer = new JsonObject();
            answer.addProperty("signed_csr", signCsr(sent.get("client_key_csr").getAsString()));
            answer.addProperty("content_encryption_key", encryptFor(sent.get("client_pk").getAsString()));
            answer.addProperty("sarah_id", "s9");
            answer.addProperty("client_id", sent.get("client_id").getAsString());
            return reply(request, "add_response", Utils.gson().fromJson(answer, SSLResponse.class));
        });
    }

    /** A 32-byte AES key (zeros), RSA-encrypted for this public key (PEM), in base64. */
    private static String encryptFor(String publicKeyPem) {
        try {
            String body = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(new byte[32]));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Hosts the code tried to resolve or reach, beside 127.0.0.1, while the hub ran (all refused). */
    public static List<String> blockedHosts() {
        SecurityManager guard = System.getSecurityManager();
        return guard instanceof Guard ? new ArrayList<>(((Guard) guard).blocked) : Collections.<String>emptyList();
    }

    /** Refuses every resolve or connect to a host other than 127.0.0.1 / localhost; allows all else. */
    private static final class Guard extends SecurityManager {
        final List<String> blocked = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkConnect(String host, int port) {
            if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
                blocked.add(host);
                throw new SecurityException("LocalHub: nothing beyond 127.0.0.1 (" + host + ")");
            }
        }

        @Override
        public void checkConnect(String host, int port, Object context) {
            checkConnect(host, port);
        }
    }

    private LocalHub(int port, boolean tls) throws Exception {
        this.port = port;
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", String.valueOf(1 << 20));
        if (tls) {
            p.setProperty("ssl_port", "8883");
            p.setProperty("need_client_auth", "true");
        }
        server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "localhub";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                if ("sarah/#".equals(msg.getTopicFilter())) {
                    enrolmentSubscribers.add(msg.getClientID());
                }
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }), () -> {
            try {
                return HubCa.serverContext();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, null, null);
        hub = new MqttClient("tcp://127.0.0.1:" + port, "localhub", new MemoryPersistence());
        hub.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                int i = topic.indexOf("/client/_sarah/");
                if (i < 0 && !topic.equals("sarah")) {
                    return; // the hub's own replies and pushes
                }
                String path = i < 0 ? topic : topic.substring(i + "/client/_sarah/".length());
                if (i >= 0) {
                    sarahId = topic.substring("sarah/".length(), topic.indexOf("/v1/"));
                }
                String json = new String(message.getPayload(), StandardCharsets.UTF_8);
                Message request = Utils.gson().fromJson(json, Message.class);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                if (root.has("data") && root.get("data").isJsonObject()) {
                    rawData.put(request.getCorrelationId(), root.getAsJsonObject("data"));
                }
                topics.put(request.getCorrelationId(), topic);
                synchronized (requests) {
                    requests.add(request);
                    paths.add(path);
                }
                replies.execute(() -> handle(path, request));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        for (int attempt = 1; ; attempt++) { // a loaded machine can drop the very first connect
            try {
                hub.connect(options);
                hub.subscribe("sarah/#");
                hub.subscribe("sarah");
                break;
            } catch (MqttException e) {
                if (attempt == 3) {
                    server.stopServer();
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private void handle(String path, Message request) {
        Object[] rule = null;
        synchronized (rules) {
            for (Object[] r : rules) {
                if (r[0].equals(request.getType()) && path.matches((String) r[1])) {
                    rule = r;
                }
            }
        }
        if (rule == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Message reply = ((Function<Message, Message>) rule[2]).apply(request);
        if (reply == null) {
            return;
        }
        try {
            String topic;
            if (path.equals("sarah")) {
                // the app subscribes sarah/# only after publishing its enrolment request
                long end = System.currentTimeMillis() + 10000;
                while (!enrolmentSubscribers.contains(request.getSender()) && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                topic = "sarah/" + request.getSender();
            } else {
                topic = "sarah/" + sarahId + "/v1/client/" + request.getSender() + "/" + path;
            }
            publish(topic, Utils.gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void publish(String topic, byte[] payload) throws Exception {
        hub.publish(topic, new MqttMessage(payload));
    }

    /** A reply to {@code request}: same correlation id, sender "hub". */
    public static Message reply(Message request, String type, Data data) {
        return new Message(request.getCorrelationId(), type, "hub", data);
    }

    /** Later rules win over earlier ones for the same request. */
    public void answer(String requestType, String pathRegex, Function<Message, Message> reply) {
        rules.add(new Object[]{requestType, pathRegex, reply});
    }

    public void connectApp(Context context) {
        Settings.getInstance().init(context);
        Utils.data().setDemoMode(false);
        Sarah sarah = Sarah.getInstance();
        sarah.setRemote(false);
        // binds Sarah's Handler to the main looper before any MQTT thread needs it
        sarah.removeListener(message -> { });
        sarah.init(context, "tcp", "127.0.0.1", port, SARAH_ID, CLIENT_ID, null, null, null, null);
        Utils.data().invalidate(); // as MainActivity.connect does: nothing read from an earlier database stays
        if (!sarah.connect()) {
            throw new IllegalStateException("app could not connect to the local hub");
        }
    }

    /** The app started as the launcher does: LoginActivity, then the MainActivity it starts for the selected hub. */
    public MainActivity logIn() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
        if (awaitRequest("get_database", "_data", 20000) == null) {
            throw new AssertionError("the app did not ask for the database");
        }
        return main;
    }

    /** The connected app asks for the database; returns once its listeners have had this hub's reply, which set since. */
    public void synchronise() throws InterruptedException {
        List<Message> received = new CopyOnWriteArrayList<>();
        Sarah.SarahListener listener = received::add;
        Sarah.getInstance().addListener(listener);
        try {
            Sarah.getInstance().getUpdatesAsync();
            if (awaitRequest("get_database", "_data", 10000) == null) {
                throw new AssertionError("the app did not ask for the database");
            }
            Home.idleUntil(() -> received.stream().anyMatch(Message::isDatabaseResponse));
        } finally {
            Sarah.getInstance().removeListener(listener);
        }
        if (Settings.getInstance().getSince() == null) {
            throw new AssertionError("the database response set no since");
        }
    }

    public Message awaitRequest(String type, String pathRegex, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            ShadowLooper.idleMainLooper();
            synchronized (requests) {
                for (int i = 0; i < requests.size(); i++) {
                    if (requests.get(i).getType().equals(type) && paths.get(i).matches(pathRegex)) {
                        paths.remove(i);
                        return requests.remove(i);
                    }
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The request's "data" object as sent, or null. */
    public JsonObject data(Message request) {
        return rawData.get(request.getCorrelationId());
    }

    /** The full topic the request came on, e.g. sarah/s1/v1/client/_sarah/_data. */
    public String topic(Message request) {
        return topics.get(request.getCorrelationId());
    }

    public void push(Message message) throws Exception {
        publish("sarah/" + sarahId + "/v1/home/_data", Utils.gson().toJson(message).getBytes(StandardCharsets.UTF_8));
    }

    public void status(String text) throws Exception {
        publish("sarah/" + sarahId + "/v1/home/status", text.getBytes(StandardCharsets.UTF_8));
    }

    public void dropApp() {
        server.disconnectClient(CLIENT_ID);
    }

    @Override
    public void close() {
        Sarah sarah = live();
        sarah.disconnect();
        try {
            // a later reconnect must fail at once, not fall back to the remote broker name
            field("protocol").set(sarah, "closed");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        try {
            hub.disconnect();
            hub.close();
        } catch (Exception ignored) {
        }
        replies.shutdownNow();
        server.stopServer();
        if (System.getSecurityManager() instanceof Guard) {
            System.setSecurityManager(null);
        }
    }
}
