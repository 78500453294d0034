package com.zalvinia.sarah.testing;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.utils.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/**
 * Tests only: MainActivity logged in by itself (from a saved hub, over TLS) to {@link LocalHub}, which serves the
 * bundled demo home as its database. The hub answers set_status with the changed device (other device and device
 * collection requests with an empty status response) and a set on service/N with that service, the sent status
 * merged into the hub's copy. A test's own answer rules win over these.
 */
public final class LiveHome extends Home {

    public final LocalHub hub;
    private final Updates home;
    private final Set<String> handled = ConcurrentHashMap.newKeySet();
    private final Sarah.SarahListener replies = message -> {
        if (message.getCorrelationId() != null) {
            handled.add(message.getCorrelationId());
        }
    };

    private LiveHome(LocalHub hub, Updates home) {
        this.hub = hub;
        this.home = home;
    }

    /** @param changeHome changes the demo home before the hub serves it */
    public static LiveHome open(Consumer<Updates> changeHome) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Message demo = Utils.gson().fromJson(
                Utils.getStringFromAssets(context, "demo/database/get_database_response-en.json"), Message.class);
        Updates home = (Updates) demo.getData();
        changeHome.accept(home);
        LiveHome live = new LiveHome(LocalHub.startTls("Home"), home);
        try {
            live.serve();
        } catch (Exception | AssertionError e) {
            live.close();
            throw e;
        }
        return live;
    }

    public static LiveHome open() throws Exception {
        return open(home -> { });
    }

    private void serve() throws Exception {
        hub.answer("get_database", "_data", request -> LocalHub.reply(request, "get_database_response", home));
        for (String type : new String[]{"set_status", "multiple_set_status", "set", "add", "delete"}) {
            hub.answer(type, "device.*", request -> LocalHub.reply(request, "get_status_response", new Updates()));
        }
        for (Device device : home.getDevices()) {
            hub.answer("set_status", "device/" + device.getId(), request -> {
                Updates changed = new Updates();
                changed.setDevices(Collections.singletonList(applyStatus(home, device, hub.data(request))));
                return LocalHub.reply(request, "get_status_response", changed);
            });
        }
        hub.answer("set", "service/\\d+", request -> reply(request, hub.data(request).getAsJsonObject("status")));
        Sarah.getInstance().addListener(replies);
        // a device in the home's language: its first load ends in the start screen, not in a restart in another
        RuntimeEnvironment.setQualifiers("+en");
        // the saved hub logs in by itself (TLS on 127.0.0.1:8883) and asks for the whole database
        start(MainActivity.class, null);
        Message request = hub.awaitRequest("get_database", "_data", 20000);
        if (request == null) {
            throw new IllegalStateException("the app did not ask for the database");
        }
        // a second after the app has the database, its synchronisation tick ends and it reselects its start screen
        idleUntil(() -> handled.contains(request.getCorrelationId()));
        idle(1000);
    }

    /** What the hub does on set_status: stores the values (attributes by id or key) and reports the device. */
    private static Device applyStatus(Updates home, Device device, JsonObject request) {
        for (JsonElement element : request.getAsJsonArray("status")) {
            JsonObject status = element.getAsJsonObject();
            int attribute = status.get("attribute").getAsJsonPrimitive().isNumber()
                    ? status.get("attribute").getAsInt() : -1;
            for (DeviceAttribute known : home.getDeviceAttributes()) {
                if (known.getKey().equals(status.get("attribute").getAsString())) {
                    attribute = known.getId();
                }
            }
            setStatus(device, attribute, status.get("value").getAsString());
        }
        return device;
    }

    /** Waits for the app's request of that type on that path, and until the app has handled the hub's reply. */
    public Message served(String type, String pathRegex) throws InterruptedException {
        Message request = hub.awaitRequest(type, pathRegex, 5000);
        if (request == null) {
            throw new AssertionError("no " + type + " on " + pathRegex);
        }
        idleUntil(() -> handled.contains(request.getCorrelationId()));
        idle(1000);
        return request;
    }

    /** Waits for the app's set on service/N and returns the status it sends. */
    public JsonObject sentStatus(int serviceId) throws InterruptedException {
        Message request = hub.awaitRequest("set", "service/" + serviceId, 5000);
        if (request == null) {
            throw new AssertionError("no set on service/" + serviceId);
        }
        return hub.data(request).getAsJsonObject("status");
    }

    public static Device device(Updates home, int id) {
        for (Device device : home.getDevices()) {
            if (device.getId() == id) {
                return device;
            }
        }
        throw new IllegalArgumentException("no device " + id);
    }

    public static void setStatus(Device device, int attribute, String value) {
        for (Status status : device.getStatus()) {
            if (status.getAttribute() == attribute) {
                status.setValue(value);
            }
        }
    }

    /** Merges the fields into the status of the home's service and returns that service. */
    public static Service changeService(Updates home, int serviceId, JsonObject fields) {
        for (int i = 0; i < home.getServices().size(); i++) {
            Service service = home.getServices().get(i);
            if (service.getId() == serviceId) {
                JsonObject json = Utils.gson().toJsonTree(service).getAsJsonObject();
                if (!json.has("status") || !json.get("status").isJsonObject()) {
                    json.add("status", new JsonObject());
                }
                for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                    json.getAsJsonObject("status").add(field.getKey(), field.getValue());
                }
                service = Utils.gson().fromJson(json, Service.class);
                home.getServices().set(i, service);
                return service;
            }
        }
        throw new IllegalArgumentException("no service " + serviceId);
    }

    /** A get_status_response to the request carrying its service, these status fields merged into the hub's copy. */
    public Message reply(Message request, JsonObject fields) {
        return LocalHub.reply(request, "get_status_response", change(hub.data(request).get("id").getAsInt(), fields));
    }

    /** The hub announces a change of a service on its own, as an unsolicited get_status_response. */
    public void push(int serviceId, JsonObject fields) throws Exception {
        hub.push(new Message("get_status_response", "hub", change(serviceId, fields)));
    }

    private Updates change(int serviceId, JsonObject fields) {
        Service service;
        synchronized (home) {
            service = changeService(home, serviceId, fields);
        }
        JsonObject updates = new JsonObject();
        JsonArray services = new JsonArray();
        services.add(Utils.gson().toJsonTree(service));
        updates.add("services", services);
        return Utils.gson().fromJson(updates, Updates.class);
    }

    public static Message error(Message request, String text) {
        ErrorMessage error = new ErrorMessage();
        error.setMessage(text);
        return LocalHub.reply(request, "error", error);
    }

    /** The hub's time, as the app's JSON writes it. */
    public static JsonElement now() {
        return Utils.gson().toJsonTree(new Date());
    }

    @Override
    public void close() {
        endActivities();
        Sarah.getInstance().removeListener(replies);
        idle(1000);
        hub.close();
        idle(1000);
    }
}
