package com.zalvinia.sarah.security;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Tests only: the live app logged in to {@link LocalHub}, which serves the bundled demo home and keeps its
 * services' status: a {@code set} on {@code service/N} is merged into the hub's copy and answered with that
 * service. MainActivity's connect() only knows TLS, so it is created under the demo flag (which skips connect())
 * and resumed on the live backend.
 */
public final class HubHome implements AutoCloseable {

    public final LocalHub hub;
    public MainActivity main;
    private final Updates home;

    private HubHome(LocalHub hub, Updates home) {
        this.hub = hub;
        this.home = home;
    }

    /** @param changes service id → status fields the hub starts with instead of the demo's */
    public static HubHome open(Map<Integer, String> changes) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Message demo = Utils.gson().fromJson(
                Utils.getStringFromAssets(context, "demo/database/get_database_response-en.json"), Message.class);
        Updates home = (Updates) demo.getData();
        LocalHub hub = LocalHub.start();
        HubHome hubHome = new HubHome(hub, home);
        for (Map.Entry<Integer, String> change : changes.entrySet()) {
            hubHome.change(change.getKey(), Utils.gson().fromJson(change.getValue(), JsonObject.class));
        }
        // the broker takes messages of up to 8 KB: the home goes out as the database reply plus status pushes
        List<Updates> parts = split(home);
        hub.answer("get_database", "_data", request -> LocalHub.reply(request, "get_database_response", parts.get(0)));
        hub.answer("set", "service/\\d+", request -> hubHome.reply(request,
                hub.data(request).getAsJsonObject("status")));
        hub.connectApp(context);
        Sarah.getInstance().getUpdatesAsync();
        if (hub.awaitRequest("get_database", "_data", 15000) == null) {
            throw new IllegalStateException("the app did not ask for the database");
        }
        idleUntil(() -> Settings.getInstance().getSince() != null);
        for (Updates part : parts.subList(1, parts.size())) {
            hub.push(new Message("get_status_response", "hub", part));
        }
        idleUntil(() -> {
            Utils.data().invalidate();
            return Utils.data().getService("energy") != null && Utils.data().getDevice(26) != null;
        });

        Utils.data().setDemoMode(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Utils.data().setDemoMode(false);
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        hubHome.main = controller.get();
        return hubHome;
    }

    public static HubHome open() throws Exception {
        return open(Collections.<Integer, String>emptyMap());
    }

    /** Idles the main looper (and lets MQTT traffic through) until the condition holds, at most 15 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The hub's time, as the app's JSON writes it. */
    public static JsonElement now() {
        return Utils.gson().toJsonTree(new Date());
    }

    /** Merges the fields into the hub's status of the service and returns that service. */
    private synchronized Service change(int serviceId, JsonObject fields) {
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

    /** A get_status_response to the request carrying the changed service. */
    public Message reply(Message request, JsonObject fields) {
        return LocalHub.reply(request, "get_status_response", updates(change(hub.data(request).get("id").getAsInt(), fields)));
    }

    /** The home in parts of at most about 6 KB, each whole items of its lists. */
    private static List<Updates> split(Updates home) {
        List<JsonObject> parts = new ArrayList<>();
        parts.add(new JsonObject());
        for (Map.Entry<String, JsonElement> field : Utils.gson().toJsonTree(home).getAsJsonObject().entrySet()) {
            if (!field.getValue().isJsonArray()) {
                parts.get(0).add(field.getKey(), field.getValue());
                continue;
            }
            for (JsonElement item : field.getValue().getAsJsonArray()) {
                JsonObject part = parts.get(parts.size() - 1);
                if (part.toString().length() + item.toString().length() > 6000) {
                    part = new JsonObject();
                    parts.add(part);
                }
                if (!part.has(field.getKey())) {
                    part.add(field.getKey(), new JsonArray());
                }
                part.getAsJsonArray(field.getKey()).add(item);
            }
        }
        List<Updates> updates = new ArrayList<>();
        for (JsonObject part : parts) {
            updates.add(Utils.gson().fromJson(part, Updates.class));
        }
        return updates;
    }

    private static Updates updates(Service service) {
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

    /** The hub announces a change of a service on its own, as an unsolicited get_status_response. */
    public void push(int serviceId, JsonObject fields) throws Exception {
        hub.push(new Message("get_status_response", "hub", updates(change(serviceId, fields))));
    }

    @Override
    public void close() {
        if (main != null) {
            Sarah.getInstance().removeListener(main);
            main.finish();
        }
        hub.close();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
