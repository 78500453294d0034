/*
 * Stand-in for the home hub, not part of the app: the hub is a server that commands a home's machines and is not
 * rebuilt. This one lets the app's live code run on this machine. It hands the MQTT work to a moquette broker on
 * 127.0.0.1 (plain MQTT with user and password for enrolment, TLS with client certificates from its own CA for the
 * rest), enrols the app (signed CSR, a content encryption key per client, sarah_id and client_id), reads and writes
 * every later message with that client's AES key, and serves each home of its settings (HubHome) from the bundled
 * home data. It answers discovery ("hello sarah") on UDP, and its console takes what a home does by itself (see
 * command). Start: see README; settings: hub.properties beside this file.
 */
package hub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Hub implements AutoCloseable {

    /** An enrolled app: its home and its content encryption key. */
    static final class Client {
        final String sarahId;
        final byte[] key;

        Client(String sarahId, byte[] key) {
            this.sarahId = sarahId;
            this.key = key;
        }
    }

    public final Properties settings;
    /** The homes by sarah id, in the order of the settings. */
    public final Map<String, HubHome> homes = new LinkedHashMap<>();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Set<String> subscribers = ConcurrentHashMap.newKeySet();
    /** Every request is handled on this one thread, and so is every later step of a transition. */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Server broker = new Server();
    private final DatagramSocket discovery;
    private final SecureRandom random = new SecureRandom();
    /** Sees each request before the hub answers it; see {@link #onRequest}. */
    private volatile BiFunction<String, JsonObject, JsonObject> observer;

    public static void main(String[] args) throws Exception {
        Hub hub = start(new File(args.length > 0 ? args[0] : "stubs/hub/hub.properties"));
        Properties s = hub.settings;
        System.out.println("Hub stand-in: enrolment mqtt://" + s.getProperty("host") + ":" + s.getProperty("enrolment_port")
                + ", TLS " + s.getProperty("host") + ":" + s.getProperty("tls_port") + ", discovery udp "
                + s.getProperty("discovery_port"));
        for (HubHome home : hub.homes.values()) {
            System.out.println("  home " + home.sarahId + " \"" + home.name + "\": user " + home.user + ", password " + home.password);
        }
        System.out.println("Commands: device <sarah id> <device id> <attribute key or id> <value> | "
                + "service <sarah id> <service key> <status field> <value> | offline|online <sarah id> | drop <client id|all> | quit");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.trim().isEmpty()) {
                System.out.println(hub.command(line));
            }
        }
        hub.close();
    }

    public static Hub start(File settingsFile) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(settingsFile)) {
            settings.load(reader);
        }
        return new Hub(settings);
    }

    private Hub(Properties settings) throws Exception {
        this.settings = settings;
        for (int i = 1; settings.containsKey("home." + i); i++) {
            String[] home = settings.getProperty("home." + i).split(",");
            homes.put(home[0].trim(), new HubHome(this, home[0].trim(), home[1].trim(), home[2].trim(), home[3].trim()));
        }
        String host = settings.getProperty("host");
        Properties p = new Properties();
        p.setProperty("host", host);
        p.setProperty("port", settings.getProperty("enrolment_port"));
        p.setProperty("ssl_port", settings.getProperty("tls_port"));
        p.setProperty("need_client_auth", "true");
        p.setProperty("allow_anonymous", "true"); // TLS clients log in with their certificate, not a user
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", String.valueOf(4 << 20));
        String[] names = settings.getProperty("tls_names").split(",");
        for (String port : new String[]{"enrolment_port", "tls_port"}) {
            // moquette can't give back a port it holds when the other is taken: both must be free first
            new ServerSocket(Integer.parseInt(settings.getProperty(port)), 1, InetAddress.getByName(host)).close();
        }
        discovery = new DatagramSocket(Integer.parseInt(settings.getProperty("discovery_port")), InetAddress.getByName(host));
        try {
            startBroker(p, host, names);
        } catch (RuntimeException e) { // a port taken meanwhile: give back the other one
            discovery.close();
            try {
                broker.stopServer();
            } catch (RuntimeException ignored) {
            }
            throw new BindException(e.getMessage());
        }
        Thread answers = new Thread(this::answerDiscovery, "hub-discovery");
        answers.setDaemon(true);
        answers.start();
    }

    private void startBroker(Properties p, String host, String[] names) throws Exception {
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "hub";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                if (msg.getTopicFilter().equals("sarah/#")) {
                    subscribers.add(msg.getClientID());
                }
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                ByteBuf buffer = msg.getPayload();
                byte[] payload = new byte[buffer.readableBytes()];
                buffer.getBytes(buffer.readerIndex(), payload);
                String topic = msg.getTopicName();
                String client = msg.getClientID();
                // the app takes a reply only once the broker has acknowledged its request: a hub on the network
                // answers later than that, and so does this one
                worker.schedule(() -> received(topic, client, payload), 50, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }), () -> {
            try {
                return HubCa.serverContext(host, names);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, (clientId, user, password) -> user == null || homes.values().stream().anyMatch(home ->
                home.user.equals(user) && password != null && home.password.equals(new String(password, StandardCharsets.UTF_8))), null);
    }

    /**
     * Lets a caller in the same JVM see each request (topic, message as sent, decrypted) before it is answered. It
     * returns null to let the hub answer, or the answer itself: a message (type, data; the hub adds the request's
     * correlation), or an empty object for no answer at all.
     */
    public void onRequest(BiFunction<String, JsonObject, JsonObject> observer) {
        this.observer = observer;
    }

    private void received(String topic, String mqttClient, byte[] payload) {
        try {
            int at = topic.indexOf("/v1/client/_sarah/");
            Client client = clients.get(mqttClient);
            if (!topic.equals("sarah") && (at < 0 || client == null)) {
                return; // the hub's own replies and pushes, or an app it never enrolled
            }
            byte[] plain = topic.equals("sarah") ? payload : decrypt(payload, client.key);
            JsonObject request = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
            BiFunction<String, JsonObject, JsonObject> seen = observer;
            JsonObject answer = seen != null ? seen.apply(topic, request) : null;
            if (answer != null) {
                if (answer.has("type")) {
                    send(mqttClient, topic.substring(at + "/v1/client/_sarah/".length()),
                            message(request.get("correlation_id").getAsString(), answer.get("type").getAsString(), answer.get("data")));
                }
            } else if (topic.equals("sarah")) {
                enrol(request);
            } else {
                homes.get(client.sarahId).handle(mqttClient, topic.substring(at + "/v1/client/_sarah/".length()), request);
            }
        } catch (Exception e) {
            System.err.println("Hub: " + topic + ": " + e);
        }
    }

    /** Enrolment: the home whose user and password the app sends signs its CSR and gives it a key; else nothing. */
    private void enrol(JsonObject request) throws Exception {
        JsonObject data = request.getAsJsonObject("data");
        HubHome home = null;
        for (HubHome h : homes.values()) {
            if (h.user.equals(string(data, "user_login")) && h.password.equals(string(data, "user_password"))) {
                home = h;
            }
        }
        if (home == null) {
            return;
        }
        JsonObject answer = enrolment(home.sarahId, data);
        // the app subscribes to its answer only after sending the request
        String sender = request.get("sender").getAsString();
        for (int i = 0; i < 500 && !subscribers.contains(sender); i++) {
            Thread.sleep(20);
        }
        JsonObject reply = message(request.get("correlation_id").getAsString(), "add_response", answer);
        publish("sarah/" + sender, reply.toString().getBytes(StandardCharsets.UTF_8));
        subscribers.remove(sender);
    }

    /**
     * Enrols a client (an SSLParams object as the app sends it) with the home of that sarah id, as the MQTT
     * enrolment does: returns the SSLResponse data (signed_csr, content_encryption_key, sarah_id, client_id).
     */
    public JsonObject enrolment(String sarahId, JsonObject params) throws Exception {
        byte[] key = new byte[32];
        random.nextBytes(key);
        String clientId = params.get("client_id").getAsString();
        clients.put(clientId, new Client(sarahId, key));
        JsonObject answer = new JsonObject();
        answer.addProperty("signed_csr", HubCa.signCsr(params.get("client_key_csr").getAsString()));
        answer.addProperty("content_encryption_key", encryptFor(params.get("client_pk").getAsString(), key));
        answer.addProperty("sarah_id", sarahId);
        answer.addProperty("client_id", clientId);
        return answer;
    }

    private static String encryptFor(String publicKeyPem, byte[] key) throws Exception {
        String body = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(key));
    }

    /** AES/CBC/PKCS5Padding with a random IV before the cipher text, as the app's AES class. */
    private byte[] encrypt(byte[] data, byte[] key) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] result = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, result, 0, 16);
        System.arraycopy(sealed, 0, result, 16, sealed.length);
        return result;
    }

    private static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    /** A message as the app reads it: type, correlation id, the hub's time, sender and data. */
    static JsonObject message(String correlationId, String type, JsonElement data) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("correlation_id", correlationId != null ? correlationId : UUID.randomUUID().toString());
        message.addProperty("timestamp", HubHome.format(System.currentTimeMillis()));
        message.addProperty("sender", "sarah");
        message.add("data", data);
        return message;
    }

    /** Sends a message to one client on its own topic (path e.g. "_data", "device/5"), with its key. */
    void send(String clientId, String path, JsonObject message) {
        sendBytes(clientId, path, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    void sendBytes(String clientId, String path, byte[] payload) {
        Client client = clients.get(clientId);
        if (client == null) {
            return;
        }
        try {
            publish("sarah/" + client.sarahId + "/v1/client/" + clientId + "/" + path, encrypt(payload, client.key));
        } catch (Exception e) {
            System.err.println("Hub: " + e);
        }
    }

    /** Sends an unsolicited message to every enrolled client of the home except one (null: all). */
    void pushAll(String sarahId, String except, JsonObject message) {
        for (Map.Entry<String, Client> client : clients.entrySet()) {
            if (client.getValue().sarahId.equals(sarahId) && !client.getKey().equals(except)) {
                send(client.getKey(), "_data", message);
            }
        }
    }

    private void publish(String topic, byte[] payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.wrappedBuffer(payload)).build(), "hub");
    }

    /**
     * One console command, as typed (what a home does by itself); returns what it did.
     * device SARAH_ID DEVICE ATTRIBUTE VALUE: a device's status changes (attribute by key or id);
     * service SARAH_ID KEY FIELD VALUE: a service's status field changes (e.g. security service.security.state alarm,
     * or security tts_message text...); offline / online SARAH_ID: the hub's state on home/status (offline, it answers nothing);
     * drop CLIENT_ID|all: the broker drops the app's connection.
     */
    public String command(String line) {
        String[] words = line.trim().split("\\s+", 5);
        try {
            switch (words[0]) {
                case "device":
                    return onWorker(() -> homes.get(words[1]).changeDevice(Integer.parseInt(words[2]), words[3], words[4]));
                case "service":
                    return onWorker(() -> homes.get(words[1]).changeService(words[2], words[3], words[4]));
                case "offline":
                case "online":
                    homes.get(words[1]).offline = words[0].equals("offline");
                    publish("sarah/" + words[1] + "/v1/home/status", words[0].getBytes(StandardCharsets.UTF_8));
                    return words[0];
                case "drop":
                    List<String> dropped = new ArrayList<>();
                    for (String client : clients.keySet()) {
                        if ((words[1].equals("all") || words[1].equals(client)) && broker.disconnectClient(client)) {
                            dropped.add(client);
                        }
                    }
                    return "dropped " + dropped;
                default:
                    return "unknown command: " + words[0];
            }
        } catch (Exception e) {
            return "failed: " + e;
        }
    }

    private String onWorker(java.util.concurrent.Callable<String> step) throws Exception {
        return worker.submit(step).get();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[512];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim().equals("hello sarah")) {
                    continue;
                }
                // on every address (host 0.0.0.0) the app is told none, and takes the address the answer came from
                String address = discovery.getLocalAddress().isAnyLocalAddress() ? "" : settings.getProperty("host");
                for (HubHome home : homes.values()) {
                    JsonObject info = new JsonObject();
                    info.addProperty("sarah_id", home.sarahId);
                    info.addProperty("sarah_name", home.name);
                    info.addProperty("mqtt_host", address);
                    info.addProperty("mqtt_ip", address);
                    info.addProperty("mqtt_port", Integer.parseInt(settings.getProperty("enrolment_port")));
                    byte[] answer = info.toString().getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                // closed, or one bad packet
            }
        }
    }

    static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    @Override
    public void close() {
        discovery.close();
        worker.shutdownNow();
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        broker.stopServer();
    }
}
