package com.zalvinia.sarah.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.testing.LocalHub;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Tests only: MainActivity logged in (by itself, from a saved hub) to the local hub, which serves the bundled demo
 * home as its database and answers set_status with the changed device (other device and device collection requests
 * with an empty status response). Also small helpers to find and tap rows and texts on the screens.
 */
public final class LiveHome implements AutoCloseable {

    public final LocalHub hub;
    public final MainActivity main;
    private final Set<String> handled = ConcurrentHashMap.newKeySet();
    private final Sarah.SarahListener replies = message -> {
        if (message.getCorrelationId() != null) {
            handled.add(message.getCorrelationId());
        }
    };
    private final List<ActivityController<?>> activities = new ArrayList<>();

    private LiveHome(LocalHub hub, ActivityController<MainActivity> main) {
        this.hub = hub;
        this.main = main.get();
        activities.add(main);
        Sarah.getInstance().addListener(replies);
    }

    public static LiveHome open(Consumer<Updates> changeHome) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Message demo = Utils.gson().fromJson(
                Utils.getStringFromAssets(context, "demo/database/get_database_response-en.json"), Message.class);
        Updates home = (Updates) demo.getData();
        changeHome.accept(home);

        // the broker takes messages of up to 8 KB: the home goes out as the database reply plus status pushes
        List<Updates> parts = split(home);
        Settings.getInstance().init(context);
        Settings.getInstance().purge();
        LocalHub hub = startTls();
        SarahIds saved = new SarahIds();
        saved.add(LocalHub.enrolledHub("Home", LocalHub.SARAH_ID, true));
        saved.save();
        hub.answer("get_database", "_data", request -> LocalHub.reply(request, "get_database_response", parts.get(0)));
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
        // the saved hub logs in by itself (TLS on 127.0.0.1:8883) and asks for the whole database
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (hub.awaitRequest("get_database", "_data", 20000) == null) {
            throw new IllegalStateException("the app did not ask for the database");
        }
        waitFor(hub, () -> Settings.getInstance().getSince() != null);
        for (Updates part : parts.subList(1, parts.size())) {
            for (int tries = 0; ; tries++) {
                try {
                    hub.push(new Message("get_status_response", "hub", part));
                    break;
                } catch (MqttException tooManyInFlight) {
                    if (tries == 100) {
                        throw tooManyInFlight;
                    }
                    hub.awaitRequest("none", "", 20);
                }
            }
        }
        waitFor(hub, () -> {
            Utils.data().invalidate();
            return Utils.data().getDevice(26) != null && Utils.data().getService("multiroom_audio") != null;
        });
        idle();
        return new LiveHome(hub, controller);
    }

    /** The TLS port is fixed (8883): a hub that has just stopped may still hold it for a moment. */
    private static LocalHub startTls() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return LocalHub.startTls();
            } catch (RuntimeException portInUse) {
                if (tries == 50) {
                    throw portInUse;
                }
                Thread.sleep(200);
            }
        }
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

    /** Starts and shows another activity of the app; close() ends it. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /** Waits for the app's request of that type on that path, and until the app has handled the hub's reply. */
    public Message served(String type, String pathRegex) throws InterruptedException {
        Message request = hub.awaitRequest(type, pathRegex, 5000);
        if (request == null) {
            throw new AssertionError("no " + type + " on " + pathRegex);
        }
        waitFor(hub, () -> handled.contains(request.getCorrelationId()));
        idle();
        return request;
    }

    private static List<Updates> split(Updates home) {
        JsonObject all = Utils.gson().toJsonTree(home).getAsJsonObject();
        List<JsonObject> parts = new ArrayList<>();
        JsonObject part = new JsonObject();
        parts.add(part);
        for (Map.Entry<String, JsonElement> field : all.entrySet()) {
            if (!field.getValue().isJsonArray()) {
                part.add(field.getKey(), field.getValue());
                continue;
            }
            for (JsonElement item : field.getValue().getAsJsonArray()) {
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
        for (JsonObject data : parts) {
            updates.add(Utils.gson().fromJson(data, Updates.class));
        }
        return updates;
    }

    private static void waitFor(LocalHub hub, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the hub");
            }
            hub.awaitRequest("none", "", 20);
        }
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

    public static ListView innerList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = innerList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row whose texts include the given one, as a tap on it would. */
    public static void clickRow(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            View row = adapter.getView(position, null, list);
            if (texts(row).contains(label)) {
                list.performItemClick(row, position, adapter.getItemId(position));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The texts of all rows of the list. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            out.addAll(texts(list.getAdapter().getView(position, null, list)));
        }
        return out;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        Sarah.getInstance().removeListener(replies);
        idle();
        hub.close();
        idle();
    }
}
