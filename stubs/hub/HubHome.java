/*
 * Part of the hub stand-in (see Hub), not part of the app: one home that the hub serves, held in memory as the
 * JSON of the bundled home data (the demo's get_database_response and events files) and changed by every request
 * the app sends. Each answer is computed from the request and the stored home; lists are merged by their keys; each
 * change is answered to the sender and pushed to the home's other clients, and is sent again to whoever asks for
 * the database since an earlier time.
 */
package hub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class HubHome {

    /** The fields that identify an element of a list, so that a change merges into the element it names. */
    private static final String[] KEYS = {"id", "key", "attribute", "device_id"};
    private static final DateTimeFormatter READ = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX][X]");
    private static final int ERROR_LEVEL = 2; // the app's levels: 1 fatal, 2 error, 3 warning, 4 info

    final String sarahId;
    final String name;
    final String user;
    final String password;
    private final Hub hub;
    /** An offline hub answers nothing. */
    volatile boolean offline;
    private JsonObject data;
    private JsonArray events;
    private String language;
    /** When each entity ("devices:5", "user", "status") last changed, and when ids were deleted ("devices" → id → time). */
    private final Map<String, Long> changed = new HashMap<>();
    private final Map<String, Map<Integer, Long>> deleted = new HashMap<>();
    private final Map<Integer, byte[]> addedResources = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    HubHome(Hub hub, String sarahId, String name, String user, String password) throws Exception {
        this.hub = hub;
        this.sarahId = sarahId;
        this.name = name;
        this.user = user;
        this.password = password;
        load("en");
    }

    /** (Re)loads the bundled home in that language: the hub's whole state starts again from it. */
    private void load(String language) throws Exception {
        String folder = hub.settings.getProperty("home_data");
        data = read(new File(folder, "get_database_response-" + language + ".json")).getAsJsonObject("data");
        data.getAsJsonObject("status").addProperty("sarah_id", sarahId);
        events = read(new File(folder, "events_get_response-" + language + ".json")).getAsJsonObject("data").getAsJsonArray("events");
        this.language = language;
        for (JsonElement service : list("services")) {
            forget(service.getAsJsonObject());
        }
        changed.clear();
        deleted.clear();
    }

    private static JsonObject read(File file) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String format(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    static long parse(String date) {
        return OffsetDateTime.parse(date, READ).toInstant().toEpochMilli();
    }

    // --- requests ---

    /** Answers one request of a client (path after client/_sarah/, the message as sent). */
    void handle(String client, String path, JsonObject request) throws Exception {
        if (offline) {
            return;
        }
        String type = request.get("type").getAsString();
        String correlation = request.get("correlation_id").getAsString();
        JsonObject sent = request.has("data") && request.get("data").isJsonObject() ? request.getAsJsonObject("data") : new JsonObject();
        String[] part = path.split("/");
        int id = part.length > 1 && part[part.length - 1].matches("\\d+") ? Integer.parseInt(part[part.length - 1]) : 0;
        JsonObject updates = new JsonObject();
        String op = type + " " + path.replaceAll("\\d+", "N");
        switch (op) {
            case "ping _data":
                JsonObject pong = new JsonObject();
                pong.addProperty("timestamp", format(System.currentTimeMillis()));
                reply(client, path, correlation, "ping_response", pong);
                return;
            case "get_database _data":
                String since = Hub.string(sent, "since");
                reply(client, path, correlation, "get_database_response", since == null ? data : since(parse(since)));
                return;
            case "set_status device/N":
                setStatus(entity("devices", id), sent.getAsJsonArray("status"), updates);
                break;
            case "multiple_set_status device":
                for (JsonElement change : sent.getAsJsonArray("status")) {
                    JsonObject one = change.getAsJsonObject();
                    setStatus(entity("devices", one.get("device").getAsInt()), one.getAsJsonArray("status"), updates);
                }
                break;
            case "set device/N":
                if (sent.has("time_profiles_copy")) {
                    copyTimeProfiles(id, sent.getAsJsonObject("time_profiles_copy"), updates);
                } else {
                    change("devices", entity("devices", id), sent, updates);
                }
                break;
            case "add device":
                add("devices", sent, updates);
                listInServices(sent, "players", true, updates);
                break;
            case "delete device/N":
                listInServices(entity("devices", id), "players", false, updates);
                delete("devices", id, updates);
                break;
            case "add device/collection":
                add("device_collections", sent, updates);
                listInServices(sent, "speaker_groups", true, updates);
                break;
            case "set device/collection/N":
                change("device_collections", entity("device_collections", id), sent, updates);
                break;
            case "delete device/collection/N":
                listInServices(entity("device_collections", id), "speaker_groups", false, updates);
                delete("device_collections", id, updates);
                break;
            case "add action":
                add("actions", sent, updates);
                break;
            case "set action/N":
                if (sent.has("favorite")) {
                    favorite(id, sent.get("favorite").getAsBoolean(), updates);
                } else {
                    change("actions", entity("actions", id), sent, updates);
                }
                break;
            case "delete action/N":
                delete("actions", id, updates);
                break;
            case "run action/N":
                run(client, path, correlation, entity("actions", id));
                return;
            case "set area/N":
                change("areas", entity("areas", id), sent, updates);
                break;
            case "add view/N/item":
                add(entity("views", Integer.parseInt(part[1])), "items", sent);
                change("views", entity("views", Integer.parseInt(part[1])), new JsonObject(), updates);
                break;
            case "set view/N/item/N":
            case "delete view/N/item/N":
                JsonObject view = entity("views", Integer.parseInt(part[1]));
                JsonObject item = new JsonObject();
                if (type.equals("set")) {
                    sent.addProperty("id", id);
                    item.add("items", array(sent));
                } else {
                    item.add("items_deleted", array(new JsonPrimitive(id)));
                }
                change("views", view, item, updates);
                break;
            case "set user":
                setUser(sent, updates);
                break;
            case "set service/N":
                JsonObject status = sent.has("status") ? sent.getAsJsonObject("status") : new JsonObject();
                if (!setService(client, path, correlation, entity("services", id), status, updates)) {
                    return;
                }
                break;
            case "get service/N":
                reply(client, path, correlation, "get_response", usage(sent.getAsJsonObject("params")));
                return;
            case "get event":
                JsonObject found = new JsonObject();
                found.add("events", events(sent));
                reply(client, path, correlation, "get_response", found);
                return;
            case "status event":
                JsonObject count = new JsonObject();
                int errors = 0;
                for (JsonElement event : events) {
                    errors += level(event.getAsJsonObject()) <= ERROR_LEVEL ? 1 : 0;
                }
                count.addProperty("count_error", errors);
                reply(client, path, correlation, "status_response", count);
                return;
            case "add resource":
                byte[] binary = Base64.getMimeDecoder().decode(sent.remove("data_binary").getAsString());
                add("resources", sent, updates);
                addedResources.put(sent.get("id").getAsInt(), binary);
                break;
            case "binary resource/N":
                byte[] resource = resource(id, Hub.string(sent, "format"));
                if (resource != null) {
                    hub.sendBytes(client, path + "/binary", resource);
                    return;
                }
                error(client, path, correlation, "No resource " + id);
                return;
            default:
                error(client, path, correlation, "Unknown request: " + type + " " + path);
                return;
        }
        reply(client, path, correlation, "get_status_response", updates);
        hub.pushAll(sarahId, client, Hub.message(null, "get_status_response", updates));
    }

    private void reply(String client, String path, String correlation, String type, JsonObject answer) {
        hub.send(client, path, Hub.message(correlation, type, answer));
    }

    private void error(String client, String path, String correlation, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("message", text);
        reply(client, path, correlation, "error", error);
    }

    // --- what the hub stores ---

    private JsonArray list(String name) {
        return list(data, name);
    }

    /** The owner's list of that name, made empty when it has none. */
    private static JsonArray list(JsonObject owner, String name) {
        if (!owner.has(name) || !owner.get(name).isJsonArray()) {
            owner.add(name, new JsonArray());
        }
        return owner.getAsJsonArray(name);
    }

    private JsonObject entity(String list, int id) {
        JsonObject found = byId(list(list), id);
        if (found == null) {
            throw new IllegalArgumentException("no " + list + " " + id);
        }
        return found;
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static String keyOf(JsonObject element) {
        for (String key : KEYS) {
            if (element.has(key) && element.get(key).isJsonPrimitive()) {
                return key;
            }
        }
        return null;
    }

    /**
     * A free id for an element of the lists of that name: ids are unique across the home, as the app stores them, and
     * a deleted one is not given again (the changes since an earlier time report it as deleted).
     */
    private int nextId(String list) {
        int max = maxId(data, list);
        for (int id : deleted.getOrDefault(list, new HashMap<>()).keySet()) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    private static int maxId(JsonElement element, String list) {
        int max = 0;
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                if (field.getKey().equals(list) && field.getValue().isJsonArray()) {
                    for (JsonElement item : field.getValue().getAsJsonArray()) {
                        if (item.isJsonObject() && item.getAsJsonObject().has("id")) {
                            max = Math.max(max, item.getAsJsonObject().get("id").getAsInt());
                        }
                    }
                }
                max = Math.max(max, maxId(field.getValue(), list));
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                max = Math.max(max, maxId(item, list));
            }
        }
        return max;
    }

    /**
     * Merges a change into a stored object: objects field by field, lists of keyed objects element by element (an
     * element with id 0 or none is new and gets a free id), an "X_deleted" list removes those ids from list X, and a
     * new sort_order of an element moves the elements between its old and new place by one.
     */
    private void merge(JsonObject target, JsonObject change) {
        for (Map.Entry<String, JsonElement> field : change.entrySet()) {
            String name = field.getKey();
            JsonElement value = field.getValue();
            JsonElement old = target.get(name);
            if (name.endsWith("_deleted") && value.isJsonArray()) {
                JsonElement from = target.get(name.substring(0, name.length() - "_deleted".length()));
                for (JsonElement id : value.getAsJsonArray()) {
                    for (Iterator<JsonElement> i = from != null && from.isJsonArray() ? from.getAsJsonArray().iterator()
                            : new JsonArray().iterator(); i.hasNext(); ) {
                        JsonElement element = i.next();
                        if (element.isJsonObject() && element.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                            i.remove();
                        }
                    }
                }
            } else if (old != null && old.isJsonObject() && value.isJsonObject()) {
                merge(old.getAsJsonObject(), value.getAsJsonObject());
            } else if (old != null && old.isJsonArray() && value.isJsonArray() && keyed(old.getAsJsonArray(), value.getAsJsonArray())) {
                JsonArray list = old.getAsJsonArray();
                for (JsonElement element : value.getAsJsonArray()) {
                    JsonObject item = element.getAsJsonObject();
                    String key = keyOf(item);
                    JsonObject stored = null;
                    for (JsonElement candidate : list) {
                        if (key != null && candidate.isJsonObject() && item.get(key).equals(candidate.getAsJsonObject().get(key))) {
                            stored = candidate.getAsJsonObject();
                        }
                    }
                    if (stored == null || "id".equals(key) && item.get("id").getAsInt() == 0) {
                        if (key == null || key.equals("id")) { // an entity of its own; a value (e.g. a status) has none
                            item.addProperty("id", nextId(name));
                            if (!item.has("sort_order") && list.size() > 0 && list.get(0).getAsJsonObject().has("sort_order")) {
                                item.addProperty("sort_order", item.get("id").getAsInt());
                            }
                        }
                        list.add(item);
                    } else {
                        if (item.has("sort_order") && stored.has("sort_order")) {
                            move(list, stored, item.get("sort_order").getAsInt());
                        }
                        merge(stored, item);
                    }
                }
            } else {
                target.add(name, value);
            }
        }
    }

    /** A list of objects that name their elements (by id, key, attribute...): a change names those it changes. */
    private static boolean keyed(JsonArray old, JsonArray change) {
        return change.size() > 0 && change.get(0).isJsonObject() && (keyOf(change.get(0).getAsJsonObject()) != null
                || old.size() > 0 && old.get(0).isJsonObject() && old.get(0).getAsJsonObject().has("id"));
    }

    /** The elements between an element's old and new sort_order move by one towards its old place. */
    private static void move(JsonArray list, JsonObject moved, int to) {
        int from = moved.get("sort_order").getAsInt();
        for (JsonElement element : list) {
            JsonObject other = element.getAsJsonObject();
            if (other != moved && other.has("sort_order")) {
                int order = other.get("sort_order").getAsInt();
                if (from < to && order > from && order <= to) {
                    other.addProperty("sort_order", order - 1);
                } else if (to < from && order >= to && order < from) {
                    other.addProperty("sort_order", order + 1);
                }
            }
        }
    }

    /** Stores a change of an entity and puts the whole entity (with what the change deleted in it) into the answer. */
    private void change(String list, JsonObject entity, JsonObject change, JsonObject updates) {
        if (change.has("sort_order") && entity.has("sort_order")) {
            move(list(list), entity, change.get("sort_order").getAsInt());
            for (JsonElement other : list(list)) {
                touched(list, other.getAsJsonObject(), updates);
            }
        }
        change.remove("id");
        merge(entity, change);
        JsonObject answer = entity.deepCopy();
        for (Map.Entry<String, JsonElement> field : change.entrySet()) {
            if (field.getKey().endsWith("_deleted")) {
                answer.add(field.getKey(), field.getValue());
            }
        }
        if (list.equals("services")) {
            forget(entity);
        }
        touched(list, answer, updates);
    }

    /** An announcement (tts_message) is said once, in the answer or push that brings it: the hub keeps none. */
    private static void forget(JsonObject service) {
        if (service.has("status") && service.get("status").isJsonObject()) {
            service.getAsJsonObject("status").remove("tts_message");
        }
    }

    private void add(String list, JsonObject entity, JsonObject updates) {
        add(data, list, entity);
        if (!entity.has("sort_order")) {
            entity.addProperty("sort_order", entity.get("id").getAsInt());
        }
        touched(list, entity, updates);
    }

    private void add(JsonObject owner, String list, JsonObject entity) {
        entity.addProperty("id", nextId(list));
        list(owner, list).add(entity);
        // its own lists of what the home keeps by id (commands, conditions, time profiles...) get ids too
        for (Map.Entry<String, JsonElement> field : entity.entrySet()) {
            if (field.getValue().isJsonArray() && maxId(data, field.getKey()) > 0) {
                for (JsonElement item : field.getValue().getAsJsonArray()) {
                    if (item.isJsonObject() && (!item.getAsJsonObject().has("id") || item.getAsJsonObject().get("id").getAsInt() == 0)) {
                        item.getAsJsonObject().addProperty("id", nextId(field.getKey()));
                    }
                }
            }
        }
    }

    private void delete(String list, int id, JsonObject updates) {
        list(list).remove(entity(list, id));
        deleted.computeIfAbsent(list, l -> new HashMap<>()).put(id, System.currentTimeMillis());
        list(updates, list + "_deleted").add(id);
    }

    /** Marks an entity changed now and puts it into the answer. */
    private void touched(String list, JsonObject entity, JsonObject updates) {
        changed.put(list + ":" + entity.get("id").getAsInt(), System.currentTimeMillis());
        include(list, entity, updates);
    }

    /** Puts an entity into an answer once, the latest copy winning. */
    private static void include(String list, JsonObject entity, JsonObject updates) {
        JsonArray answer = list(updates, list);
        for (int i = 0; i < answer.size(); i++) {
            if (answer.get(i).getAsJsonObject().get("id").equals(entity.get("id"))) {
                answer.remove(i);
                break;
            }
        }
        answer.add(entity);
    }

    private void userChanged(JsonObject answer, JsonObject updates) {
        changed.put("user", System.currentTimeMillis());
        updates.add("user", answer);
    }

    /** What changed since that time (the hub's time of an earlier get_database_response). */
    private JsonObject since(long since) {
        JsonObject updates = new JsonObject();
        for (Map.Entry<String, JsonElement> field : data.entrySet()) {
            if (field.getValue().isJsonArray()) {
                for (JsonElement element : field.getValue().getAsJsonArray()) {
                    JsonObject entity = element.getAsJsonObject();
                    Long time = changed.get(field.getKey() + ":" + entity.get("id"));
                    if (time != null && time >= since - 999) {
                        include(field.getKey(), entity, updates);
                    }
                }
            }
        }
        if (changed.getOrDefault("user", 0L) >= since - 999) {
            updates.add("user", data.get("user"));
        }
        for (Map.Entry<String, Map<Integer, Long>> list : deleted.entrySet()) {
            for (Map.Entry<Integer, Long> id : list.getValue().entrySet()) {
                if (id.getValue() >= since - 999) {
                    list(updates, list.getKey() + "_deleted").add(id.getKey());
                }
            }
        }
        return updates;
    }

    // --- devices ---

    private JsonObject attribute(String keyOrId) {
        for (JsonElement element : list("device_attributes")) {
            JsonObject attribute = element.getAsJsonObject();
            if (attribute.get("key").getAsString().equals(keyOrId) || attribute.get("id").getAsString().equals(keyOrId)) {
                return attribute;
            }
        }
        throw new IllegalArgumentException("no attribute " + keyOrId);
    }

    /**
     * Stores status values (attribute by id or key) of a device and puts the device into the answer. A door that is
     * unlocked gets the time of it, and locks again after its unlock duration (15 s without one, as the app's demo). A
     * player told next or previous plays the next or previous track of its track's collection. The status text
     * follows the status.
     */
    private void setStatus(JsonObject device, JsonArray status, JsonObject updates) {
        JsonArray values = new JsonArray();
        for (JsonElement element : status) {
            JsonObject value = new JsonObject();
            JsonObject attribute = attribute(element.getAsJsonObject().get("attribute").getAsString());
            value.add("attribute", attribute.get("id"));
            value.add("value", element.getAsJsonObject().get("value"));
            values.add(value);
            if (attribute.get("key").getAsString().equals("core.access.door.unlock") && value.get("value").getAsBoolean()) {
                String unlocked = format(System.currentTimeMillis());
                JsonObject last = new JsonObject();
                last.add("attribute", attribute("core.access.door.unlock.last").get("id"));
                last.addProperty("value", unlocked);
                values.add(last);
                String duration = value(device, "core.access.door.unlock.duration");
                int id = device.get("id").getAsInt();
                hub.worker.schedule(() -> {
                    if (unlocked.equals(value(entity("devices", id), "core.access.door.unlock.last"))) {
                        changeDevice(id, "core.access.door.unlock", "false");
                    }
                }, duration != null ? Integer.parseInt(duration) : 15, TimeUnit.SECONDS);
            }
            String mode = Hub.string(value, "value");
            String playing = attribute.get("key").getAsString().equals("core.multimedia.mode")
                    && ("next".equals(mode) || "previous".equals(mode)) ? value(device, "core.multimedia.source") : null;
            if (playing != null) {
                value.addProperty("value", "play");
                JsonObject source = new JsonObject();
                source.add("attribute", attribute("core.multimedia.source").get("id"));
                source.addProperty("value", track(playing, mode.equals("next") ? 1 : -1));
                values.add(source);
            }
        }
        JsonObject change = new JsonObject();
        change.add("status", values);
        JsonObject after = device.deepCopy();
        merge(after, change);
        String text = statusText(after);
        if (text != null) {
            change.addProperty("status_text", text);
        }
        for (JsonElement value : values) {
            Integer image = image(attribute(value.getAsJsonObject().get("attribute").getAsString()), value.getAsJsonObject().get("value").getAsString());
            if (image != null && device.has("image")) {
                change.addProperty("image", image);
            }
        }
        change("devices", device, change, updates);
        for (JsonElement item : list("view_display_items")) {
            JsonObject shown = item.getAsJsonObject();
            if (shown.has("device") && shown.get("device").equals(device.get("id")) && change.has("image")
                    && !change.get("image").equals(shown.get("image"))) {
                shown.add("image", change.get("image"));
                touched("view_display_items", shown, updates);
            }
        }
    }

    /** A device's status value of that attribute (by key), or null. */
    private String value(JsonObject device, String attributeKey) {
        JsonElement attribute = attribute(attributeKey).get("id");
        for (JsonElement status : device.has("status") ? device.getAsJsonArray("status") : new JsonArray()) {
            if (status.getAsJsonObject().get("attribute").equals(attribute)) {
                return Hub.string(status.getAsJsonObject(), "value");
            }
        }
        return null;
    }

    /** The image of a binary or select attribute's value label for that value, or null. */
    private static Integer image(JsonObject attribute, String value) {
        JsonObject label = label(attribute, value);
        return label != null && label.has("image") ? label.get("image").getAsInt() : null;
    }

    /** A binary or select attribute's value label for that value (binary: "true" is 1), or null. */
    private static JsonObject label(JsonObject attribute, String value) {
        String type = Hub.string(attribute, "attribute_base_type");
        if (!"binary".equals(type) && !"select".equals(type) || !attribute.has("value_labels")) {
            return null;
        }
        String key = "binary".equals(type) ? (Boolean.parseBoolean(value) || value.equals("1") ? "1" : "0") : value;
        for (JsonElement label : attribute.getAsJsonArray("value_labels")) {
            if (key.equals(Hub.string(label.getAsJsonObject(), "value"))) {
                return label.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * A device's status text as the home's are made: the values of its display-primary attributes, in their order,
     * each by its value label or display pattern, joined by ", "; null when it shows none (it keeps its text).
     */
    private String statusText(JsonObject device) {
        StringJoiner text = new StringJoiner(", ");
        for (JsonElement element : device.has("attributes") ? device.getAsJsonArray("attributes") : new JsonArray()) {
            if (!"true".equals(Hub.string(element.getAsJsonObject(), "is_display_primary"))) {
                continue;
            }
            JsonObject attribute = attribute(element.getAsJsonObject().get("id").getAsString());
            String value = value(device, attribute.get("key").getAsString());
            if (value == null) {
                continue;
            }
            JsonObject label = label(attribute, value);
            String pattern = Hub.string(attribute, "display_pattern");
            if (label != null) {
                text.add(Hub.string(label, "label"));
            } else if (pattern != null) {
                double number = Double.parseDouble(value);
                text.add(pattern.contains("%d") ? String.format(Locale.ROOT, pattern, Math.round(number)) : String.format(Locale.ROOT, pattern, number));
            } else {
                text.add(value);
            }
        }
        return text.length() > 0 ? text.toString() : null;
    }

    /** The track that many places from this one in the collection that holds it, wrapping around (else this one). */
    private String track(String playing, int step) {
        for (JsonElement resource : list("resources")) {
            JsonArray tracks = resource.getAsJsonObject().has("resources") ? resource.getAsJsonObject().getAsJsonArray("resources") : new JsonArray();
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getAsString().equals(playing)) {
                    return tracks.get(Math.floorMod(i + step, tracks.size())).getAsString();
                }
            }
        }
        return playing;
    }

    /** Console: a device's status changes by itself; every client hears of it. */
    String changeDevice(int deviceId, String attribute, String value) {
        JsonObject status = new JsonObject();
        status.addProperty("attribute", attribute);
        status.addProperty("value", value);
        JsonObject updates = new JsonObject();
        setStatus(entity("devices", deviceId), array(status), updates);
        hub.pushAll(sarahId, null, Hub.message(null, "get_status_response", updates));
        return updates.toString();
    }

    /** Copies a zone's time profiles of one day onto other days of the zones named (or of this one). */
    private void copyTimeProfiles(int deviceId, JsonObject copy, JsonObject updates) {
        JsonObject source = entity("devices", deviceId);
        JsonArray zones = copy.has("target_climate_zones") && copy.getAsJsonArray("target_climate_zones").size() > 0
                ? copy.getAsJsonArray("target_climate_zones") : array(new JsonPrimitive(deviceId));
        for (JsonElement zone : zones) {
            JsonObject target = entity("devices", zone.getAsInt());
            JsonObject change = new JsonObject();
            JsonArray profiles = new JsonArray();
            JsonArray removed = new JsonArray();
            for (JsonElement day : copy.getAsJsonArray("target_day")) {
                for (JsonElement old : target.has("time_profiles") ? target.getAsJsonArray("time_profiles") : new JsonArray()) {
                    if (old.getAsJsonObject().get("day_of_week").getAsInt() == day.getAsInt()) {
                        removed.add(old.getAsJsonObject().get("id"));
                    }
                }
                for (JsonElement profile : source.has("time_profiles") ? source.getAsJsonArray("time_profiles") : new JsonArray()) {
                    if (profile.getAsJsonObject().get("day_of_week").getAsInt() == copy.get("source_day").getAsInt()) {
                        JsonObject copied = profile.getAsJsonObject().deepCopy();
                        copied.addProperty("id", 0);
                        copied.addProperty("device", target.get("id").getAsInt());
                        copied.addProperty("day_of_week", day.getAsInt());
                        profiles.add(copied);
                    }
                }
            }
            change.add("time_profiles_deleted", removed);
            change("devices", target, change, updates);
            JsonObject added = new JsonObject();
            added.add("time_profiles", profiles);
            change("devices", target, added, updates);
        }
    }

    /**
     * An added or deleted device or collection joins or leaves that list of the services it names; a collection that
     * names none is a speaker group (the only collections the app makes) and joins the services' speaker groups.
     */
    private void listInServices(JsonObject entity, String field, boolean join, JsonObject updates) {
        for (JsonElement service : list("services")) {
            JsonObject status = service.getAsJsonObject().getAsJsonObject("status");
            boolean named = entity.has("services") ? entity.getAsJsonArray("services").contains(service.getAsJsonObject().get("id"))
                    : field.equals("speaker_groups");
            if (status != null && status.has(field) && (named || !join)) {
                JsonArray ids = status.getAsJsonArray(field);
                if (join ? !ids.contains(entity.get("id")) : ids.remove(entity.get("id"))) {
                    if (join) {
                        ids.add(entity.get("id"));
                    }
                    touched("services", service.getAsJsonObject(), updates);
                }
            }
        }
    }

    // --- actions ---

    private void favorite(int actionId, boolean favorite, JsonObject updates) throws Exception {
        JsonObject stored = data.getAsJsonObject("user");
        JsonObject change = new JsonObject();
        if (favorite) {
            JsonObject added = new JsonObject();
            added.addProperty("action", actionId);
            added.addProperty("device", 0);
            change.add("favorites", array(added));
        } else {
            JsonArray gone = new JsonArray();
            for (JsonElement f : stored.getAsJsonArray("favorites")) {
                if (f.getAsJsonObject().get("action").getAsInt() == actionId) {
                    gone.add(f.getAsJsonObject().get("id"));
                }
            }
            change.add("favorites_deleted", gone);
        }
        setUser(change, updates);
    }

    /** Runs an action: each command's device status is set, answered by command_run_result, then run_result. */
    private void run(String client, String path, String correlation, JsonObject action) {
        long delay = 500;
        JsonObject updates = new JsonObject();
        for (JsonElement element : action.has("commands") ? action.getAsJsonArray("commands") : new JsonArray()) {
            JsonObject command = element.getAsJsonObject();
            if (command.has("device") && command.has("status") && command.get("device").getAsInt() != 0) {
                setStatus(entity("devices", command.get("device").getAsInt()), command.getAsJsonArray("status"), updates);
            }
            JsonObject result = new JsonObject();
            result.add("action_command", command.get("id"));
            result.addProperty("result", true);
            hub.worker.schedule(() -> reply(client, path, correlation, "command_run_result", result), delay, TimeUnit.MILLISECONDS);
            delay += 500;
        }
        JsonObject last = new JsonObject();
        last.addProperty("id", action.get("id").getAsInt());
        last.addProperty("last_execution_success", true);
        last.addProperty("last_execution_at", format(System.currentTimeMillis()));
        last.addProperty("last_execution_successful_at", format(System.currentTimeMillis()));
        change("actions", action, last, updates);
        JsonObject result = new JsonObject();
        result.addProperty("result", true);
        hub.worker.schedule(() -> {
            reply(client, path, correlation, "run_result", result);
            hub.pushAll(sarahId, null, Hub.message(null, "get_status_response", updates));
        }, delay, TimeUnit.MILLISECONDS);
    }

    // --- user ---

    /** Stores a change of the user; a new language loads the home in that language (the app then reloads it). */
    private void setUser(JsonObject change, JsonObject updates) throws Exception {
        JsonObject stored = data.getAsJsonObject("user");
        String newLanguage = Hub.string(change, "language");
        if (newLanguage != null && !newLanguage.equals(language)) {
            load(newLanguage.equals("de") ? "de" : "en");
            stored = data.getAsJsonObject("user");
        }
        change.remove("id");
        merge(stored, change);
        JsonObject answer = stored.deepCopy();
        if (change.has("favorites_deleted")) {
            answer.add("favorites_deleted", change.get("favorites_deleted"));
        }
        userChanged(answer, updates);
        // a widget item's status (a home status tile reset) is its widget's, which the tile shows
        for (JsonElement item : change.has("widget_items") ? change.getAsJsonArray("widget_items") : new JsonArray()) {
            if (item.getAsJsonObject().has("status")) {
                int widget = byId(stored.getAsJsonArray("widget_items"), item.getAsJsonObject().get("id").getAsInt()).get("widget_id").getAsInt();
                JsonObject status = new JsonObject();
                status.add("status", item.getAsJsonObject().get("status").deepCopy());
                change("widgets", entity("widgets", widget), status, updates);
            }
        }
    }

    // --- services ---

    /**
     * Stores a change of a service's status. Security: a code that the settings don't name is refused; arming is
     * armed once its countdown ends, disarming is disarmed. Presence simulation: starting becomes active, stopping
     * stopped. Remote access: active gets a new password and its time; inactive drops them. Returns false when the
     * request was refused (answered with an error).
     */
    private boolean setService(String client, String path, String correlation, JsonObject service, JsonObject status, JsonObject updates) {
        String key = service.get("key").getAsString();
        JsonElement code = status.remove("user_auth");
        if (code != null && !("," + hub.settings.getProperty("security_codes") + ",").contains("," + code.getAsString() + ",")) {
            error(client, path, correlation, "Wrong code");
            return false;
        }
        String state = null;
        for (String field : new String[]{"service.security.state", "service.activitysimulation.state", "state"}) {
            state = state == null ? Hub.string(status, field) : state;
        }
        if (state != null) {
            long now = System.currentTimeMillis();
            status.addProperty("state", state);
            status.addProperty("state_lastupdate", format(now));
            if (key.equals("security")) {
                status.addProperty("service.security.state", state);
                JsonObject stored = service.getAsJsonObject("status");
                int countdown = state.equals("arming") && stored.has("countdown") ? stored.get("countdown").getAsInt() : 0;
                if (state.equals("arming") || state.equals("disarming")) {
                    settle(key, state, state.equals("arming") ? "armed" : "disarmed", countdown);
                }
            } else if (key.equals("activity_simulation")) {
                status.addProperty("service.activitysimulation.state", state);
                if (state.equals("starting") || state.equals("stopping")) {
                    settle(key, state, state.equals("starting") ? "active" : "stopped", 1);
                }
            } else if (key.equals("remote_access")) {
                boolean active = state.equals("active");
                int duration = status.has("active_duration") ? status.get("active_duration").getAsInt()
                        : service.getAsJsonObject("status").get("active_duration").getAsInt();
                status.add("remote_password", active ? new JsonPrimitive(Long.toString(random.nextLong() & Long.MAX_VALUE, 36)) : JsonNull.INSTANCE);
                status.add("active_started", active ? new JsonPrimitive(format(now)) : JsonNull.INSTANCE);
                status.add("active_until", active ? new JsonPrimitive(format(now + duration * 1000L)) : JsonNull.INSTANCE);
            }
        }
        JsonObject change = new JsonObject();
        change.add("status", status);
        change("services", service, change, updates);
        return true;
    }

    /** After that many seconds, a service still in that state goes on to the next; every client hears of it. */
    private void settle(String key, String state, String next, int seconds) {
        hub.worker.schedule(() -> {
            JsonObject service = service(key);
            if (state.equals(Hub.string(service.getAsJsonObject("status"), "state"))) {
                changeService(key, "state", next);
            }
        }, seconds, TimeUnit.SECONDS);
    }

    private JsonObject service(String key) {
        for (JsonElement element : list("services")) {
            if (element.getAsJsonObject().get("key").getAsString().equals(key)) {
                return element.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no service " + key);
    }

    /** Console and transitions: a service's status field changes by itself; every client hears of it. */
    String changeService(String key, String field, String value) {
        JsonObject service = service(key);
        JsonObject status = new JsonObject();
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(value);
        } catch (RuntimeException e) {
            parsed = new JsonPrimitive(value);
        }
        status.add(field, parsed.isJsonNull() ? new JsonPrimitive(value) : parsed);
        if (field.endsWith("state")) {
            String state = value;
            status.addProperty("state", state);
            status.addProperty(key.equals("security") ? "service.security.state" : "service.activitysimulation.state", state);
            status.addProperty("state_lastupdate", format(System.currentTimeMillis()));
        }
        JsonObject updates = new JsonObject();
        JsonObject change = new JsonObject();
        change.add("status", status);
        change("services", service, change, updates);
        hub.pushAll(sarahId, null, Hub.message(null, "get_status_response", updates));
        return updates.toString();
    }

    /**
     * Energy history of a circuit or device over begin..end: its present consumption (W, from the home's usage
     * data or the device's consumption attribute) as the mean power of each step (W, the chart's axis), in steps of a
     * minute, of an hour for a range over two hours, of a day for one over two days, the last at end.
     */
    private JsonObject usage(JsonObject params) {
        JsonObject energy = service("energy").getAsJsonObject("status");
        double watts = 0;
        String kind;
        JsonObject answer = new JsonObject();
        if (params.has("circuit_id")) {
            kind = "usage_circuit_detail";
            answer.add("circuit_id", params.get("circuit_id"));
            for (JsonElement circuit : energy.getAsJsonArray("usage_circuits")) {
                if (circuit.getAsJsonObject().get("id").equals(params.get("circuit_id"))) {
                    watts = circuit.getAsJsonObject().get("consumption").getAsDouble();
                }
            }
        } else {
            kind = "usage_device_detail";
            answer.add("device_id", params.get("device_id"));
            String consumption = value(entity("devices", params.get("device_id").getAsInt()), "core.energy.consumption");
            watts = consumption != null ? Double.parseDouble(consumption) : 0;
        }
        long begin = parse(params.get("begin").getAsString());
        long end = parse(params.get("end").getAsString());
        long step = end - begin > TimeUnit.DAYS.toMillis(2) ? TimeUnit.DAYS.toMillis(1)
                : end - begin > TimeUnit.HOURS.toMillis(2) ? TimeUnit.HOURS.toMillis(1) : TimeUnit.MINUTES.toMillis(1);
        JsonArray history = new JsonArray();
        for (long t = begin; t < end + step; t += step) {
            JsonObject item = new JsonObject();
            item.addProperty("timestamp", format(Math.min(t, end)));
            item.addProperty("energy_consumed", watts);
            history.add(item);
        }
        JsonObject detail = new JsonObject();
        detail.addProperty("current", watts);
        detail.add("history", history);
        answer.add(kind, detail);
        JsonObject response = new JsonObject();
        response.add("energy_usage", answer);
        return response;
    }

    // --- events and resources ---

    private static int level(JsonObject event) {
        return event.has("level") ? event.get("level").getAsInt() : Integer.MAX_VALUE;
    }

    /**
     * The events the app asks for, newest first: those of the tab (0 all, 100 with a category, 200 of a service,
     * 300 errors), the devices, services, categories and levels named, with the search in their title, older than
     * since when paging, at most page_size.
     */
    private JsonArray events(JsonObject params) {
        JsonArray found = new JsonArray();
        int tab = params.has("tab") ? params.get("tab").getAsInt() : 0;
        String search = Hub.string(params, "search");
        String since = Hub.string(params, "since");
        int size = params.has("page_size") ? params.get("page_size").getAsInt() : Integer.MAX_VALUE;
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            boolean include = (tab != 100 || event.has("category")) && (tab != 200 || event.has("service"))
                    && (tab != 300 || level(event) <= ERROR_LEVEL)
                    && named(params, "devices", event, "device") && named(params, "services", event, "service")
                    && named(params, "categories", event, "category") && named(params, "event_levels", event, "level")
                    && (search == null || event.get("title").getAsString().toLowerCase().contains(search.toLowerCase()))
                    && (since == null || parse(event.get("created_at").getAsString()) < parse(since));
            if (include && found.size() < size) {
                found.add(event);
            }
        }
        return found;
    }

    private static boolean named(JsonObject params, String list, JsonObject event, String field) {
        return !params.has(list) || !params.get(list).isJsonArray() || event.has(field) && params.getAsJsonArray(list).contains(event.get(field));
    }

    /** A resource's bytes: one the app added, else the bundled file (png, else jpg). */
    private byte[] resource(int id, String format) throws Exception {
        if (addedResources.containsKey(id)) {
            return addedResources.get(id);
        }
        File folder = new File(hub.settings.getProperty("home_resources"));
        for (String extension : new String[]{format != null ? format : "png", "jpg"}) {
            File file = new File(folder, id + "." + extension);
            if (file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
        }
        return null;
    }
}
