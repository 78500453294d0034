/*
 * Starts a MainActivity against the locally run hub and records which replies the app has
 * processed, so tests can wait for a request and its effect instead of a fixed time. A listener on
 * the Sarah singleton collects every correlation id it sees, and awaitHandled pairs LocalHub's
 * request capture with that set. close() undoes open() in reverse order.
 */
package com.zalvinia.sarah.testing;

import com.google.gson.JsonObject;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Message;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

/**
 * Tests only: MainActivity logged in by itself (from a saved hub, over TLS) to the hub stand-in ({@link LocalHub}),
 * which serves its home s1.
 */
public final class LiveHome extends Home {

    public final LocalHub hub;
    /**
     * A concurrent set, so the listener's additions and idleUntil's reads need no extra lock.
     */
    private final Set<String> handled = ConcurrentHashMap.newKeySet();
    private final Sarah.SarahListener replies = message -> {
        // Messages without a correlation id are not answers to a request and are ignored.
        if (message.getCorrelationId() != null) {
            handled.add(message.getCorrelationId());
        }
    };

    private LiveHome(LocalHub hub) {
        this.hub = hub;
    }

    /** @param commands hub console commands run before the app starts: how the home stands then */
    public static LiveHome open(String... commands) throws Exception {
        LiveHome live = new LiveHome(LocalHub.startWith("Home"));
        try {
            for (String command : commands) {
                live.hub.command(command);
            }
            live.serve();
        } catch (Exception | AssertionError e) {
            live.close();
            throw e;
        }
        return live;
    }

    private void serve() throws Exception {
        // Registered before the activity starts, so the reply to the first database request cannot
        // slip past.
        Sarah.getInstance().addListener(replies);
        // a device in the home's language: its first load ends in the start screen, not in a restart in another
        RuntimeEnvironment.setQualifiers("+en");
        // the saved hub logs in by itself (TLS on 127.0.0.1:8883) and asks for the whole database
        start(MainActivity.class, null);
        // This first wait allows 20 s; later waits allow 5 s.
        awaitHandled("get_database", "_data", 20000);
        // a second after the app has the database, its synchronisation tick ends and it reselects its start screen
        idle(1000);
    }

    /** Waits for the app's request of that type on that path, and until the app has handled the hub's reply. */
    private Message awaitHandled(String type, String pathRegex, long timeoutMs) throws InterruptedException {
        Message request = hub.awaitRequest(type, pathRegex, timeoutMs);
        if (request == null) {
            throw new AssertionError("no " + type + " on " + pathRegex);
        }
        // The reply can reach the app after the request is seen. Waiting for its correlation id in
        // handled ensures the listener has received it.
        idleUntil(() -> handled.contains(request.getCorrelationId()));
        return request;
    }

    /** Waits for the app's request of that type on that path, until the app has handled the hub's reply, and a second. */
    public Message served(String type, String pathRegex) throws InterruptedException {
        Message request = awaitHandled(type, pathRegex, 5000);
        idle(1000);
        return request;
    }

    /** Waits for the app's set on service/N and until the app has handled the hub's reply; returns the status sent. */
    public JsonObject sentStatus(int serviceId) throws InterruptedException {
        // Reads the status from the raw JSON as the app sent it, not from the parsed Message.
        return hub.data(awaitHandled("set", "service/" + serviceId, 5000)).getAsJsonObject("status");
    }

    /**
     * Builds an "error" reply carrying this text, for use with LocalHub.answer.
     */
    public static Message error(Message request, String text) {
        ErrorMessage error = new ErrorMessage();
        error.setMessage(text);
        return LocalHub.reply(request, "error", error);
    }

    @Override
    public void close() {
        // Activities end first, then the listener goes, then the hub closes. Each idle second lets
        // the disconnect and teardown callbacks run.
        endActivities();
        Sarah.getInstance().removeListener(replies);
        idle(1000);
        hub.close();
        idle(1000);
    }
}
