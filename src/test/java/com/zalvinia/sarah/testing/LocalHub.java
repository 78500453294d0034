package com.zalvinia.sarah.testing;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvinia.sarah.activities.LoginActivity;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Data;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.SSLParams;
import com.zalvinia.sarah.data.SSLResponse;
import com.zalvinia.sarah.data.ServerInfo;
import com.zalvinia.sarah.utils.CSRObject;
import com.zalvinia.sarah.utils.Crypto;
import com.zalvinia.sarah.utils.SarahId;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import hub.Hub;

/**
 * Tests only: the hub stand-in ({@link Hub}, stubs/hub, with its settings) started in the test's JVM, as the README
 * starts it on its own, and what a test needs around it.
 * <ul>
 * <li>{@link #start()}: purged settings, the hub (waiting while another test run holds its ports); it also drops the
 * live Sarah's listeners left by earlier tests' activities. {@link #saveHubs(String...)} enrols and saves hubs for its
 * homes s1, s2 (as a login leaves them), and {@link #logIn()} starts the app on the selected one.</li>
 * <li>{@link #awaitRequest(String, String, long)}: idles the main looper until such a request reaches the hub (each
 * request is returned once), else null; {@link #data(Message)} gives its raw JSON data.</li>
 * <li>{@link #answer(String, String, Function)}: only for an error path a test provokes: requests of that type whose
 * path matches get the function's answer instead of the hub's, or none when it returns null.</li>
 * <li>{@link #command(String)}: a command on the hub's console (what the home does by itself).</li>
 * <li>{@link #close()}: disconnects the live Sarah (leaving it unable to reconnect anywhere) and stops the hub.</li>
 * </ul>
 */
public class LocalHub implements AutoCloseable {

    public final Hub hub;
    private final List<Object[]> rules = Collections.synchronizedList(new ArrayList<Object[]>());
    private final List<Message> requests = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final Map<String, JsonObject> rawData = new ConcurrentHashMap<>();
    private final Map<String, String> topics = new ConcurrentHashMap<>();

    private LocalHub(Hub hub) {
        this.hub = hub;
        hub.onRequest((topic, request) -> {
            Message message = Utils.gson().fromJson(request, Message.class);
            String path = topic.equals("sarah") ? topic : topic.substring(topic.indexOf("/client/_sarah/") + "/client/_sarah/".length());
            topics.put(message.getCorrelationId(), topic);
            synchronized (requests) {
                requests.add(message);
                paths.add(path);
                if (request.has("data") && request.get("data").isJsonObject()) {
                    rawData.put(message.getCorrelationId(), request.getAsJsonObject("data").deepCopy());
                }
            }
            return ruled(path, message);
        });
    }

    public static LocalHub start() throws Exception {
        Application now = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(now);
        Settings.getInstance().purge();
        // Activities of earlier tests (their own Application) are gone but may still listen.
        ((List<?>) field("listeners").get(live())).removeIf(listener -> {
            Activity owner = listener instanceof Activity ? (Activity) listener
                    : listener instanceof Fragment ? ((Fragment) listener).getActivity() : null;
            return owner != null && owner.getApplication() != now;
        });
        for (int i = 0; ; i++) {
            try {
                return new LocalHub(Hub.start(new File("stubs/hub/hub.properties")));
            } catch (BindException e) {
                if (i == 1200) { // other test runs on this machine may hold the hub's ports for a while
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Starts the hub with these hubs saved for its homes s1, s2... in this order (names as typed), the first selected. */
    public static LocalHub startWith(String... savedHubs) throws Exception {
        LocalHub hub = start();
        hub.saveHubs(savedHubs);
        return hub;
    }

    /** Saves hubs as a login on the hub's homes s1, s2... leaves them (enrolled by the hub), the first selected. */
    public void saveHubs(String... names) throws Exception {
        SarahIds ids = new SarahIds();
        for (int i = 0; i < names.length; i++) {
            ids.add(enrolled(names[i], "s" + (i + 1), i == 0));
        }
        ids.save();
    }

    /** A hub enrolled with the stand-in's home of that sarah id, as the login screen saves it. */
    public SarahId enrolled(String name, String sarahId, boolean selected) throws Exception {
        CSRObject csr = Crypto.generateCSR();
        SSLParams params = new SSLParams();
        params.setClientId(csr.getClientId());
        params.setClientPk(csr.getPublicKeyAsString());
        params.setClientKeyCsr(csr.getCSR());
        SSLResponse answer = Utils.gson().fromJson(hub.enrolment(sarahId, Utils.gson().toJsonTree(params).getAsJsonObject()), SSLResponse.class);
        ServerInfo info = new ServerInfo();
        info.setMqttHost("127.0.0.1");
        info.setMqttPort(8883);
        return new SarahId(info, name, sarahId, answer.getClientId(), "anna", "secret", answer.getSignedCSR(),
                csr.getPrivateKeyAsString(), answer.getContentEncryptionKey(), selected);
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

    private JsonObject ruled(String path, Message request) {
        Object[] rule = null;
        synchronized (rules) {
            for (Object[] r : rules) {
                if (r[0].equals(request.getType()) && path.matches((String) r[1])) {
                    rule = r;
                }
            }
        }
        if (rule == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Message reply = ((Function<Message, Message>) rule[2]).apply(request);
        return reply == null ? new JsonObject() : JsonParser.parseString(Utils.gson().toJson(reply)).getAsJsonObject();
    }

    /** Another phone's enrolment answer, kept by the broker (retained) for every later subscriber of sarah/#. */
    public void otherPhonesEnrolmentAnswer() throws MqttException {
        MqttClient other = new MqttClient("tcp://127.0.0.1:" + Data.MQTT_PORT, "other-phone", null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("anna");
        options.setPassword("secret".toCharArray());
        other.connect(options);
        other.publish("sarah/other-phone", "{\"type\":\"add_response\",\"correlation_id\":\"other\",\"data\":{}}".getBytes(StandardCharsets.UTF_8), 1, true);
        other.disconnect();
        other.close();
    }

    /** A reply to {@code request}: same correlation id, sender "hub". */
    public static Message reply(Message request, String type, Data data) {
        return new Message(request.getCorrelationId(), type, "hub", data);
    }

    /** For an error path a test provokes; later rules win over earlier ones for the same request. */
    public void answer(String requestType, String pathRegex, Function<Message, Message> reply) {
        rules.add(new Object[]{requestType, pathRegex, reply});
    }

    /** A command on the hub's console, e.g. "service s1 security state alarm"; fails the test if the hub can't. */
    public String command(String line) {
        String done = hub.command(line);
        if (done.startsWith("failed") || done.startsWith("unknown")) {
            throw new AssertionError(line + ": " + done);
        }
        return done;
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

    @Override
    public void close() {
        Sarah sarah = live();
        sarah.disconnect();
        try {
            // a later reconnect must fail at once, not go to the hub of a later test
            field("protocol").set(sarah, "closed");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        hub.close();
    }
}
