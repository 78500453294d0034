/*
 * Simulates the hub's messaging for a demo mode, answering each published request locally instead
 * of sending it anywhere. publish records the request's correlation ID and queues simulateResponse
 * on the handler, which picks a branch by topic and message type, usually builds an Updates, hands
 * it to save and then to postResponse. postResponse queues the delivery again, pushing any Updates
 * into Utils.data() before every listener's messageArrived receives the reply under the request's
 * correlation ID. Content comes from bundled assets, from files written to internal storage for
 * added resources and from the data held by Utils.data(), and new ids are derived from the largest
 * ones already stored. Requests that no branch matches get an error reply with the demo-mode alert
 * texts.
 */
package com.zalvinia.sarah.backend;

import android.content.Context;
import android.util.Base64;

import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Attribute;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.CommandRunResult;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.data.Data;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAndStatus;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Event;
import com.zalvinia.sarah.data.EventStatusResponse;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.data.GetResponse;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.MultipleSetStatus;
import com.zalvinia.sarah.data.Parameters;
import com.zalvinia.sarah.data.PingResponse;
import com.zalvinia.sarah.data.R;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.ResourceBinaryData;
import com.zalvinia.sarah.data.RunResult;
import com.zalvinia.sarah.data.SetStatus;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.data.TimeProfile;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.data.User;
import com.zalvinia.sarah.data.ValueLabel;
import com.zalvinia.sarah.data.View;
import com.zalvinia.sarah.data.ViewDisplayItem;
import com.zalvinia.sarah.data.ViewItem;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Sarah demo class.
 */
public class SarahDemo extends Sarah {

    private static final String TAG = "SarahDemo";

    private static final String[] extensions = new String[] {
            "png",
            "jpg"
    };

    /**
     * Stores the context and restarter for later use and opens no connection. The context serves
     * asset reads, internal files and strings, and appRestarter may stay null, since the language
     * branch checks it before restarting.
     */
    @Override
    public void init(Context context, AppRestarter appRestarter) {
        this.context = context;
        this.appRestarter = appRestarter;
    }

    @Override
    public void getUpdatesAsync() {
        // There is no connection to wait for; the request is answered by simulateResponse.
        getUpdates();
    }

    /**
     * Prefix of every topic built by publish, e.g. a short topic "user" becomes
     * "sarah/demo/v1/client/_sarah/user", which the user branch matches by its ending.
     */
    @Override
    protected String getBaseTopic() {
        return "sarah/demo/v1/";
    }

    /**
     * Answers in place of a broker: the message is logged, its correlation ID recorded, and
     * simulateResponse is queued on the handler, so the reply comes on a later turn while the same
     * msg object is returned at once. With needUpdatingTopic the short topic gets the base and
     * client prefix, e.g. "device/12" becomes "sarah/demo/v1/client/_sarah/device/12", which is
     * the form the branches of simulateResponse match on.
     */
    @Override
    protected Message publish(String topic, boolean needUpdatingTopic, Message msg) {
        if (needUpdatingTopic) {
            topic = getBaseTopic() + "client/_sarah/" + topic;
        }
        String body = Utils.gson().toJson(msg);
        SarahLog.d(TAG, "Simulating publish: " + topic + " " + body);
        // Add correlation ID to published correlation IDs
        synchronized (publishedCorrelationIds) {
            publishedCorrelationIds.add(msg.getCorrelationId());
        }
        // Simulate response
        final String fTopic = topic;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                simulateResponse(fTopic, msg);
            }
        });
        return msg;
    }

    /**
     * Chooses one branch from the topic and message type, testing them in the order written, and
     * most branches end by posting a reply carrying the request's correlation ID. Any exception
     * thrown inside, such as a NumberFormatException from a topic segment or a ClassCastException
     * from data of an unexpected type, falls to the catch at the end, is printed, and no reply is
     * posted for that request.
     */
    private void simulateResponse(String topic, Message message) {
        try {
            // Checked before any type test, so every topic containing "resource/" is a resource
            // read whatever its type; an add to a topic ending in "/resource" has no slash after
            // the word and reaches the add branch further down.
            if (topic.contains("resource/")) {
                String[] components = topic.split("/");
                if (components.length > 0) {
                    // The id is the last topic segment, e.g. a topic ending in "/resource/42"
                    // gives 42; a non-numeric segment throws and ends the request without a reply.
                    int resourceId = Integer.parseInt(components[components.length - 1]);
                    String format = "png";
                    if (message.getData() instanceof Parameters) {
                        String formatParam = ((Parameters) message.getData()).getFormat();
                        if (formatParam != null) {
                            format = formatParam;
                        }
                    }
                    // Lookup order is the bundled asset in the requested format, then for png the
                    // jpg asset of the same id, then the file written to internal storage by the
                    // resource add branch, e.g. id 42 in png tries demo/resource/42.png,
                    // demo/resource/42.jpg, then demo_resource42.png.
                    String fileName = String.format("demo/resource/%d.%s", resourceId, format);
                    InputStream inputStream = null;
                    try {
                        // A missing asset throws, and the exception is only printed so the next
                        // source is tried instead of ending the request.
                        inputStream = context.getAssets().open(fileName);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (inputStream == null && format.equals("png")) {
                        // Images can be png or jpg
                        try {
                            fileName = String.format("demo/resource/%d.jpg", resourceId);
                            inputStream = context.getAssets().open(fileName);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (inputStream == null) {
                        // openFileInput throws FileNotFoundException when the file is absent, so a
                        // resource found nowhere leaves through the outer catch and gets no reply.
                        inputStream = context.openFileInput(String.format("demo_resource%d.%s", resourceId, format));
                    }
                    if (inputStream != null) {
                        // The whole stream is copied into memory in 4096-byte chunks until read
                        // returns -1, and the bytes go out as one binary reply.
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        byte[] data = new byte[4096];
                        int count;
                        while ((count = inputStream.read(data)) != -1) {
                            os.write(data, 0, count);
                        }
                        postResponse(message, "binary", new ResourceBinaryData(resourceId, os.toByteArray()));
                        return;
                    }
                }
            } else if (message.getType().equals("ping")) {
                // Ping and database requests get reply objects built with their no-argument
                // constructors; nothing is read from storage for them.
                postResponse(message, "ping_response", new PingResponse());
            } else if (message.getType().equals("get_database")) {
                postResponse(message, "get_database_response", new Updates());
            } else if (message.getType().equals("set_status") && topic.contains("/device/")) {
                String[] components = topic.split("/");
                if (components.length > 0) {
                    int deviceId = Integer.parseInt(components[components.length - 1]);
                    Parameters params = (Parameters) message.getData();
                    List<SetStatus> setStatuses = params.getStatus();
                    List<Device> devices = new ArrayList<>();
                    Device device = prepareDevice(deviceId, setStatuses);
                    devices.add(device);
                    Updates response = new Updates();
                    response.setDevices(devices);
                    response.setViewDisplayItems(getUpdatedViewDisplayItems(devices));
                    // save runs before postResponse, and postResponse then also pushes the same
                    // Updates into Utils.data() on the handler before listeners see the reply.
                    save(response);
                    postResponse(message, "get_status_response", response);
                }
            } else if (message.getType().equals("status")) {
                postResponse(message, "status_response", new EventStatusResponse());
            } else if (message.getType().equals("set") && topic.contains("/device/")) {
                String[] components = topic.split("/");
                if (components.length > 0) {
                    int deviceId = Integer.parseInt(components[components.length - 1]);
                    List<Device> devices = new ArrayList<>();
                    Device device;
                    if (message.getData() instanceof Parameters) {
                        // Device edit
                        Parameters params = (Parameters) message.getData();
                        // The new Device holds only the title from the request and, further down,
                        // the topic's id.
                        device = new Device();
                        device.setTitle(params.getTitle());
                    } else {
                        // Device add
                        device = (Device) message.getData();
                        // A time profile change carries only the changed profiles: as the hub
                        // does, the zone keeps its other profiles and new ones get a free id.
                        Device stored = Utils.data().getDevice(deviceId);
                        // The merge runs only for a device already stored and when the request
                        // deletes no profiles; otherwise the profiles are saved as sent. Example:
                        // stored ids 1, 2 and 4 give freeId 5; a change with id 2 plus a new
                        // profile with id 0 removes the old 2, appends the changed 2, then assigns
                        // 5 to the new one, giving 1, 4, 2, 5.
                        if (stored != null && device.getTimeProfilesDeleted() == null) {
                            device.setId(deviceId);
                            List<TimeProfile> profiles = new ArrayList<>(stored.getTimeProfiles());
                            int freeId = 1;
                            for (TimeProfile profile : profiles) {
                                freeId = Math.max(freeId, profile.getId() + 1);
                            }
                            for (TimeProfile changed : device.getTimeProfiles()) {
                                if (changed.getId() == 0) {
                                    changed.setId(freeId++);
                                }
                                // Walking from the end keeps the indices still to be visited valid
                                // after a remove, and drops every stored profile with the same id,
                                // not just the first.
                                for (int i = profiles.size() - 1; i >= 0; i--) {
                                    if (profiles.get(i).getId() == changed.getId()) {
                                        profiles.remove(i);
                                    }
                                }
                                profiles.add(changed);
                            }
                            device.setTimeProfiles(profiles);
                        }
                    }
                    // Set again after the branch so the edit path gets its id as well.
                    device.setId(deviceId);
                    devices.add(device);
                    Updates response = new Updates();
                    response.setDevices(devices);
                    save(response);
                    postResponse(message, "get_status_response", response);
                }
            } else if (message.getType().equals("multiple_set_status") && topic.endsWith("/device")) {
                // Data of any other type skips the branch, so no reply is posted.
                if (message.getData() instanceof MultipleSetStatus) {
                    MultipleSetStatus multipleSetStatus = (MultipleSetStatus) message.getData();
                    List<DeviceAndStatus> statuses = multipleSetStatus.getStatus();
                    List<Device> devices = new ArrayList<>();
                    // A request with no status list still saves and posts an Updates whose device
                    // list is empty.
                    if (statuses != null) {
                        for (DeviceAndStatus deviceAndStatus : statuses) {
                            List<SetStatus> setStatuses = new ArrayList<>();
                            for (Status status : deviceAndStatus.getStatus()) {
                                DeviceAttribute da = Utils.data().getDeviceAttribute(status.getAttribute());
                                if (da != null) {
                                    setStatuses.add(new SetStatus(da.getKey(), status.getValue()));
                                }
                            }
                            devices.add(prepareDevice(deviceAndStatus.getDevice(), setStatuses));
                        }
                    }
                    Updates response = new Updates();
                    response.setDevices(devices);
                    save(response);
                    postResponse(message, "get_status_response", response);
                }
            } else if (message.getType().equals("set") && topic.endsWith("/user")) {
                User currentUser = Utils.data().getUser();
                User user;
                if (message.getData() instanceof User) {
                    user = (User) message.getData();
                } else {
                    Parameters params = (Parameters) message.getData();
                    user = new User();
                    List<Favorite> favorites = params.getFavorites();
                    if (favorites != null) {
                        // With no stored favourites the new ids simply start at 1.
                        List<Favorite> currentFavorites = currentUser.getFavorites();
                        // New favourites get ids counting up from one above the largest stored id,
                        // e.g. with favourites up to id 4 two new ones get ids 5 and 6, so none
                        // takes the id of a favourite kept after a delete.
                        int startId = 1;
                        if (currentFavorites != null) {
                            for (Favorite current : currentFavorites) {
                                startId = Math.max(startId, current.getId() + 1);
                            }
                        }
                        // The sort order value can cause some favorites to need to be moved so we create a list with the values to be moved here
                        List<Favorite> extraFavorites = new ArrayList<>();
                        for (Favorite favorite : favorites) {
                            // New favourites get the next free id and keep whatever sort order
                            // they came with; only existing favourites trigger the shifts below.
                            if (favorite.getId() == 0) {
                                favorite.setId(startId++);
                            } else if (favorite.hasSortOrder()) {
                                int newSortOrder = favorite.getSortOrder();
                                boolean moveRight = false;
                                // Determine if the favorite is moving to the right or left if the favorite is not a new one
                                for (Favorite f : currentFavorites) {
                                    if (f.getId() == favorite.getId()) {
                                        moveRight = f.getSortOrder() < newSortOrder;
                                        break;
                                    }
                                }
                                if (currentFavorites != null) {
                                    for (Favorite f : currentFavorites) {
                                        if (f.getId() == favorite.getId()) {
                                            continue;
                                        }
                                        if (moveRight && f.getSortOrder() <= newSortOrder) {
                                            // Move the favorite in between to the left
                                            Favorite change = new Favorite();
                                            change.setId(f.getId());
                                            change.setSortOrder(f.getSortOrder() - 1);
                                            extraFavorites.add(change);
                                        }
                                        if (!moveRight && f.getSortOrder() >= newSortOrder) {
                                            // Move the favorite in between to the right
                                            Favorite change = new Favorite();
                                            change.setId(f.getId());
                                            change.setSortOrder(f.getSortOrder() + 1);
                                            extraFavorites.add(change);
                                        }
                                    }
                                }
                            }
                        }
                        // The shift entries hold only id and sort order and are appended after the
                        // loop, as adding to favorites while iterating it would throw
                        // ConcurrentModificationException.
                        favorites.addAll(extraFavorites);
                        user.setFavorites(favorites);
                    }
                    // Deleted favourite ids are passed on as sent, also when the request has no
                    // favourites list.
                    user.setFavoritesDeleted(params.getFavoritesDeleted());
                    List<WidgetItem> widgetItems = params.getWidgetItems();
                    if (widgetItems != null) {
                        List<WidgetItem> currentWidgetItems = currentUser.getWidgetItems();
                        // The stored widgets are indexed by id so each requested widget finds its
                        // match directly; with duplicate ids the later stored widget wins.
                        HashMap<Integer, WidgetItem> currentWidgetMap = new HashMap<Integer, WidgetItem>();
                        for (WidgetItem widgetItem : currentWidgetItems) {
                            currentWidgetMap.put(widgetItem.getId(), widgetItem);
                        }
                        for (WidgetItem widgetItem : widgetItems) {
                            // Only visibility and sort order of known widgets are copied, and only
                            // those the request carries (a home status reset sends neither); ids
                            // not already present are ignored and no widget is added.
                            if (currentWidgetMap.containsKey(widgetItem.getId())) {
                                WidgetItem currentItem = currentWidgetMap.get(widgetItem.getId());
                                if (widgetItem.hasVisible()) {
                                    currentItem.setVisible(widgetItem.isVisible());
                                }
                                if (widgetItem.hasSortOrder()) {
                                    currentItem.setSortOrder(widgetItem.getSortOrder());
                                }
                            }
                        }
                        // The stored widget list, with the requested fields applied to its items,
                        // is what the user update carries, so widgets the request omits are sent
                        // unchanged.
                        user.setWidgetItems(currentWidgetItems);
                    }
                }
                Updates response = new Updates();
                // Both paths take the stored user's id, so the saved update applies to the current
                // user.
                user.setId(currentUser.getId());
                response.setUser(user);
                save(response);
                // Reload demo data when a language is set
                if (user.getLanguage() != null) {
                    String language = user.getLanguage();
                    Utils.data().invalidate();
                    // Any language other than "de" loads the English demo data, e.g. "fr" becomes
                    // "en".
                    if (!language.equals("de")) {
                        language = "en";
                    }
                    // Data is invalidated first so loadDemoData refills it in the chosen language;
                    // the restarter, when one was given, is called before the reply is posted.
                    loadDemoData(context, language);
                    if (appRestarter != null) {
                        appRestarter.restartApp();
                    }
                }
                postResponse(message, "get_status_response", response);
            } else if (message.getType().equals("set") && topic.contains("/action/")) {
                String[] components = topic.split("/");
                if (components.length > 0) {
                    int actionId = Integer.parseInt(components[components.length - 1]);
                    // The body must be an Action; other data throws a ClassCastException and gets
                    // no reply.
                    Action action = (Action) message.getData();
                    Updates response = new Updates();
                    if (action.isFavorite() != null) {
                        // Add or remove favorite
                        User user = new User();
                        User currentUser = Utils.data().getUser();
                        List<Favorite> currentFavorites = currentUser.getFavorites();
                        if (action.isFavorite()) {
                            int startId = 1;
                            if (currentFavorites != null) {
                                // The new favourite uses one above the largest stored id or
                                // position as both id and position, placing it last without
                                // taking the id of a favourite kept after a delete.
                                for (Favorite current : currentFavorites) {
                                    startId = Math.max(startId, Math.max(current.getId(), current.getSortOrder()) + 1);
                                }
                            }
                            // Example: favourites with id 1 at position 2 and id 3 at position 4
                            // make startId 5, so the new favourite gets id 5 and position 5.
                            Favorite favorite = new Favorite();
                            favorite.setActionId(actionId);
                            favorite.setId(startId);
                            favorite.setSortOrder(startId);
                            List<Favorite> favorites = new ArrayList<>();
                            favorites.add(favorite);
                            user.setFavorites(favorites);
                        } else {
                            // Remove favorite
                            if (currentFavorites != null) {
                                // The favourite pointing at this action is found by its action id
                                // and its id is sent as deleted; with no match the user update
                                // deletes nothing.
                                for (Favorite favorite : currentFavorites) {
                                    if (favorite.getActionId() == actionId) {
                                        List<Integer> favoritesDeleted = new ArrayList<>();
                                        favoritesDeleted.add(favorite.getId());
                                        user.setFavoritesDeleted(favoritesDeleted);
                                    }
                                }
                            }
                        }
                        // Saving a user replaces the stored one, so it must carry the stored id.
                        user.setId(currentUser.getId());
                        response.setUser(user);
                    } else {
                        // Save action
                        action.setId(actionId);
                        List<Action> actions = new ArrayList<>();
                        List<Condition> conditions = action.getConditions(false);
                        if (conditions != null) {
                            // The sort order value can cause some conditions to need to be moved so we create a new list with the values to be moved here
                            List<Condition> extraConditions = new ArrayList<>();
                            // In case of multiple new conditions in one request they will have the same sort order value, so we need to add this offset
                            int conditionIdOffset = 0;
                            for (Condition condition : conditions) {
                                condition.setActionId(actionId);
                                // New conditions take ids above the largest one in the condition
                                // table. Example: a largest id of 10 and two new conditions give
                                // ids and positions 11 and 12, since getNextConditionId returns 11
                                // both times while nothing has been saved yet.
                                if (condition.getId() == 0) {
                                    // Apply the offset and increase it
                                    int conditionId = getNextConditionId() + conditionIdOffset;
                                    condition.setId(conditionId);
                                    condition.setSortOrder(conditionId);
                                    conditionIdOffset++;
                                } else if (condition.hasSortOrder()) {
                                    int newSortOrder = condition.getSortOrder();
                                    // See if the position is being changed
                                    Action originalAction = Utils.data().getAction(actionId);
                                    Condition originalCondition = originalAction.getCondition(condition.getId());
                                    // We have to compare the old position with the new one
                                    if (originalCondition != null && originalCondition.getSortOrder() != newSortOrder) {
                                        List<Condition> originalConditions = originalAction.getConditions();
                                        if (originalConditions != null) {
                                            // Determine if the condition is moving to the right or left
                                            boolean moveRight = originalCondition.getSortOrder() < newSortOrder;
                                            for (Condition c : originalConditions) {
                                                // Skip this condition
                                                if (c.getId() == condition.getId()) {
                                                    continue;
                                                }
                                                if (moveRight && c.getSortOrder() <= newSortOrder) {
                                                    // Move the condition in between to the left
                                                    Condition change = new Condition();
                                                    change.setId(c.getId());
                                                    change.setSortOrder(c.getSortOrder() - 1);
                                                    extraConditions.add(change);
                                                }
                                                if (!moveRight && c.getSortOrder() >= newSortOrder) {
                                                    // Move the condition in between to the right
                                                    Condition change = new Condition();
                                                    change.setId(c.getId());
                                                    change.setSortOrder(c.getSortOrder() + 1);
                                                    extraConditions.add(change);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Title and subtitle are rebuilt for every condition the request
                                // sends, new, moved or unchanged.
                                condition.generateTitleAndSubtitle(context);
                            }
                            // Shift entries are appended after the loop, carrying only id and new
                            // position, so the saved action reorders its other conditions too.
                            conditions.addAll(extraConditions);
                        }
                        List<Command> commands = action.getCommands(false);
                        if (commands != null) {
                            // The sort order value can cause some commands to need to be moved so we create a new list with the values to be moved here
                            List<Command> extraCommands = new ArrayList<>();
                            // In case of multiple new commands in one request they will have the same sort order value, so we need to add this offset
                            int commandIdOffset = 0;
                            for (Command command : commands) {
                                command.setActionId(actionId);
                                // Same scheme as conditions, with ids from the command table; e.g.
                                // a largest id of 7 and three new commands give 8, 9 and 10.
                                if (command.getId() == 0) {
                                    // Apply the offset and increase it
                                    int commandId = getNextCommandId() + commandIdOffset;
                                    command.setId(commandId);
                                    command.setSortOrder(commandId);
                                    commandIdOffset++;
                                } else if (command.hasSortOrder()) {
                                    int newSortOrder = command.getSortOrder();
                                    // See if the position is being changed
                                    Action originalAction = Utils.data().getAction(actionId);
                                    Command originalCommand = originalAction.getCommand(command.getId());
                                    // We have to compare the old position with the new one
                                    if (originalCommand != null && originalCommand.getSortOrder() != newSortOrder) {
                                        List<Command> originalCommands = originalAction.getCommands();
                                        if (originalCommands != null) {
                                            // Determine if the command is moving to the right or left
                                            boolean moveRight = originalCommand.getSortOrder() < newSortOrder;
                                            for (Command c : originalCommands) {
                                                // Skip this command
                                                if (c.getId() == command.getId()) {
                                                    continue;
                                                }
                                                if (moveRight && c.getSortOrder() <= newSortOrder) {
                                                    // Move the command in between to the left
                                                    Command change = new Command();
                                                    change.setId(c.getId());
                                                    change.setSortOrder(c.getSortOrder() - 1);
                                                    extraCommands.add(change);
                                                }
                                                if (!moveRight && c.getSortOrder() >= newSortOrder) {
                                                    // Move the command in between to the right
                                                    Command change = new Command();
                                                    change.setId(c.getId());
                                                    change.setSortOrder(c.getSortOrder() + 1);
                                                    extraCommands.add(change);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Titles are generated through the context for every command sent.
                                command.generateTitleAndSubtitle(context);
                            }
                            commands.addAll(extraCommands);
                        }
                        actions.add(action);
                        // The action's own move shifts other actions the same way, e.g. actions at
                        // 1, 2 and 3 with the third moved to 1 puts the others at 2 and 3; these
                        // shift entries go in the same list as the saved action.
                        if (action.hasSortOrder()) {
                            int newSortOrder = action.getSortOrder();
                            // See if the position is being changed
                            Action originalAction = Utils.data().getAction(actionId);
                            if (originalAction != null && originalAction.getSortOrder() != newSortOrder) {
                                // We have to compare the old position with the new one
                                List<Action> originalActions = Utils.data().getActions();
                                if (originalActions != null) {
                                    // Determine if the action is moving to the right or left
                                    boolean moveRight = originalAction.getSortOrder() < newSortOrder;
                                    for (Action otherAction : originalActions) {
                                        // Skip this action
                                        if (otherAction.getId() == actionId) {
                                            continue;
                                        }
                                        if (moveRight && otherAction.getSortOrder() <= newSortOrder) {
                                            // Move the action in between to the left
                                            Action change = new Action();
                                            change.setId(otherAction.getId());
                                            change.setSortOrder(otherAction.getSortOrder() - 1);
                                            actions.add(change);
                                        }
                                        if (!moveRight && otherAction.getSortOrder() >= newSortOrder) {
                                            // Move the action in between to the right
                                            Action change = new Action();
                                            change.setId(otherAction.getId());
                                            change.setSortOrder(otherAction.getSortOrder() + 1);
                                            actions.add(change);
                                        }
                                    }
                                }
                            }
                        }
                        response.setActions(actions);
                    }
                    save(response);
                    postResponse(message, "get_status_response", response);
                }
            } else if (message.getType().equals("run") && topic.contains("/action/")) {
                String[] components = topic.split("/");
                if (components.length > 0) {
                    int actionId = Integer.parseInt(components[components.length - 1]);
                    Action action = Utils.data().getAction(actionId);
                    long time = 500;
                    if (action != null) {
                        // If the action has a sub type of area light on then all lights in the areas of the actions must be turned on. Types: area_light_on, area_light_off, area_all_off, area_multimedia_off, area_shade_close, area_shade_open
                        if ("area_light_on".equals(action.getSubType())) {
                            switchAll(message, action, true, true);
                        } else if ("area_light_off".equals(action.getSubType())) {
                            switchAll(message, action, true, false);
                        } else if ("area_all_off".equals(action.getSubType())) {
                            // Only the all-off subtype ignores categories and switches off every
                            // device with a binary attribute in the action's areas; the other
                            // subtypes limit the switch to devices sharing a category with the
                            // action.
                            switchAll(message, action, false, false);
                        } else if ("area_multimedia_off".equals(action.getSubType())) {
                            switchAll(message, action, true, false);
                        } else if ("area_shade_close".equals(action.getSubType())) {
                            switchAll(message, action, true, true);
                        } else if ("area_shade_open".equals(action.getSubType())) {
                            switchAll(message, action, true, false);
                        }

                        // Example: three commands post results at 500, 1000 and 1500 ms and the
                        // run result at 2000 ms; an unknown action or one without commands gets
                        // only the run result at 500 ms.
                        List<Command> commands = action.getCommands();
                        if (commands != null) {
                            for (Command command : commands) {
                                CommandRunResult commandRunResult = new CommandRunResult();
                                commandRunResult.setActionCommand(command.getId());
                                commandRunResult.setResult(true);
                                postResponseDelayed(message, "command_run_result", commandRunResult, time);
                                time += 500;
                            }
                        }
                    }
                    RunResult runResult = new RunResult();
                    runResult.setResult(true);
                    postResponseDelayed(message, "run_result", runResult, time);
                }
            } else if (message.getType().equals("add") && topic.endsWith("/action")) {
                Action action = (Action) message.getData();
                List<Action> currentActions = Utils.data().getActions();
                // A new action gets one above the largest stored id or position as both id and
                // position, so it is placed last and never takes the id of an action kept after a
                // delete, e.g. with actions up to id 7 it becomes id 8.
                int sortOrder = 1;
                if (currentActions != null) {
                    for (Action current : currentActions) {
                        sortOrder = Math.max(sortOrder, Math.max(current.getId(), current.getSortOrder()) + 1);
                    }
                }
                action.setSortOrder(sortOrder);
                action.setId(sortOrder);
                List<Action> actions = new ArrayList<>();
                actions.add(action);

                Updates response = new Updates();
                response.setActions(actions);
                save(response);
                postResponse(message, "get_status_response", response);
            } else if (message.getType().equals("delete") && topic.contains("/action/")) {
                String[] components = topic.split("/");
                if (components.length > 0) {
                    int actionId = Integer.parseInt(components[components.length - 1]);
                    List<Integer> actionsDeleted = new ArrayList<>();
                    actionsDeleted.add(actionId);
                    Updates response = new Updates();
                    response.setActionsDeleted(actionsDeleted);
                    save(response);
                    postResponse(message, "get_status_response", response);
                }
            } else if (message.getType().equals("add") && topic.endsWith("/resource")) {
                Resource resource = (Resource) message.getData();
                // The base64 body is decoded before the id is assigned; invalid base64 throws
                // IllegalArgumentException and ends the request without a reply.
                byte[] resourceBinary = Base64.decode(resource.getDataBinary(), Base64.DEFAULT);

                // The new id is one above the largest stored resource id, and is also used for
                // the file name below.
                resource.setId(getNextResourceId());

                // Save the image resource to internal app storage
                try {
                    FileOutputStream outputStream;
                    // The file is named with the assigned id, and a write failure is only printed
                    // while the resource is still saved and answered.
                    outputStream = context.openFileOutput(String.format("demo_resource%d.%s", resource.getId(), resource.getFileExtension()), Context.MODE_PRIVATE);
                    outputStream.write(resourceBinary);
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Updates response = new Updates();
                List<Resource> resources = new ArrayList<>();
                resources.add(resource);
                response.setResources(resources);
                save(response);
                postResponse(message, "get_status_response", response);
            } else if (message.getType().equals("set") && topic.contains("/area/")) {
                String[] components = topic.split("/");
                if (components.length > 0) {
                    int areaId = Integer.parseInt(components[components.length - 1]);
                    Updates response = new Updates();
                    List<Area> areas = new ArrayList<>();
                    Area change = (Area) message.getData();
                    Area area = Utils.data().getArea(areaId);
                    if (area != null) {
                        area.setImage(change.getImage());
                        areas.add(area);
                    }
                    response.setAreas(areas);
                    save(response);
                    postResponse(message, "get_status_response", response);
                }
            } else if (message.getType().equals("get") && topic.endsWith("event")) {
                String fileName = String.format("events_get_response-%s.json", Utils.getLanguage());
                SarahLog.d(TAG, "Reading " + fileName + " from assets...");
                String json = Utils.getStringFromAssets(context, "demo/database/" + fileName);
                Message msg = Utils.gson().fromJson(json, Message.class);
                GetResponse getResponse = (GetResponse) msg.getData();
                // Filter out events based on parameters
                Parameters params = (Parameters) message.getData();
                List<Event> events = new ArrayList<>();
                int count = 0;
                for (Event event : getResponse.getEvents()) {
                    boolean include = true;
                    // A set device, level or service list keeps only events whose value it
                    // contains, and a search text keeps only titles containing it regardless of
                    // case.
                    if (params.getDevices() != null && !params.getDevices().contains(event.getDevice())) {
                        include = false;
                    }
                    if (params.getEventLevels() != null && !params.getEventLevels().contains(event.getLevel())) {
                        include = false;
                    }
                    if (params.getServices() != null && !params.getServices().contains(event.getService())) {
                        include = false;
                    }
                    if (params.getSince() != null && params.getSince().before(event.getCreatedAt())) {
                        include = false;
                    }
                    if (params.getCategories() != null && params.getCategories().contains(event.getCategory())) {
                        include = false;
                    }
                    if (params.getSearch() != null && !event.getTitle().toLowerCase().contains(params.getSearch().toLowerCase())) {
                        include = false;
                    }
                    if (include) {
                        events.add(event);
                        count++;
                    }
                    // The loop stops as soon as pageSize events are kept, so later events are not
                    // examined; a page size of zero or less stops after the first event.
                    if (count >= params.getPageSize()) {
                        break;
                    }
                }
                // The filtered list replaces the events in the parsed reply, which goes back as
                // get_response.
                getResponse.setEvents(events);
                postResponse(message, "get_response", getResponse);
            } else if (message.getType().equals("set") && topic.contains("/view/") && topic.contains("/item/")) {
                // Update view item
                String[] components = topic.split("/");
                if (components.length > 0) {
                    int viewItemId = Integer.parseInt(components[components.length - 1]);
                    // Topics end in view id, "item" and item id, e.g. "/view/3/item/7" gives view
                    // 3 and item 7.
                    int viewId = Integer.parseInt(components[components.length - 3]);
                    ViewItem change = (ViewItem) message.getData();
                    View view = Utils.data().getView(viewId);
                    Updates response = new Updates();
                    List<View> views = new ArrayList<>();
                    if (view != null) {
                        if (view.getItems() != null) {
                            for (ViewItem viewItem : view.getItems()) {
                                if (viewItem.getId() == viewItemId) {
                                    // Display item, the three positions and the view are all
                                    // overwritten with the request's values, including null or
                                    // zero ones the request leaves unset.
                                    viewItem.setDisplayItem(change.getDisplayItem());
                                    viewItem.setPositionX(change.getPositionX());
                                    viewItem.setPositionY(change.getPositionY());
                                    viewItem.setPositionZ(change.getPositionZ());
                                    viewItem.setView(change.getView());
                                }
                            }
                        }
                        // The whole view, with its item list, is returned even when no item
                        // matched the id.
                        views.add(view);
                    }
                    response.setViews(views);
                    save(response);
                    postResponse(message, "get_status_response", response);
                }
            } else if (message.getType().equals("delete") && topic.contains("/view/") && topic.contains("/item/")) {
                // Delete view item
                String[] components = topic.split("/");
                if (components.length > 0) {
                    int viewItemId = Integer.parseInt(components[components.length - 1]);
                    int viewId = Integer.parseInt(components[components.length - 3]);
                    View view = Utils.data().getView(viewId);
                    Updates response = new Updates();
                    List<View> views = new ArrayList<>();
                    if (view != null) {
                        if (view.getItems() != null) {
                            // A new list without the item replaces the view's items; a view with
                            // no item list is not returned at all, leaving the views list empty.
                            List<ViewItem> items = new ArrayList<>();
                            for (ViewItem viewItem : view.getItems()) {
                                if (viewItem.getId() != viewItemId) {
                                    items.add(viewItem);
                                }
                            }
                            view.setItems(items);
                            // Saving drops only the ids in items_deleted, so the reply names the
                            // deleted item as the hub's does.
                            List<Integer> itemsDeleted = new ArrayList<>();
                            itemsDeleted.add(viewItemId);
                            view.setItemsDeleted(itemsDeleted);
                            views.add(view);
                        }
                    }
                    response.setViews(views);
                    save(response);
                    postResponse(message, "get_status_response", response);
                }
            } else if (message.getType().equals("add") && topic.contains("/view/") && topic.endsWith("/item")) {
                // Add view item
                String[] components = topic.split("/");
                if (components.length > 0) {
                    // Here the topic ends in "/view/3/item", so the view id is the second last
                    // segment.
                    int viewId = Integer.parseInt(components[components.length - 2]);
                    ViewItem change = (ViewItem) message.getData();
                    View view = Utils.data().getView(viewId);
                    Updates response = new Updates();
                    List<View> views = new ArrayList<>();
                    if (view != null) {
                        List<ViewItem> items = view.getItems();
                        if (items == null) {
                            items = new ArrayList<>();
                            view.setItems(items);
                        }
                        // The new item id is one above the largest present, e.g. items 1 and 4
                        // give 5, and an empty view starts at 1; any id in the request is
                        // overwritten.
                        int itemId = 1;
                        for (ViewItem item : items) {
                            if (item.getId() >= itemId) {
                                itemId = item.getId() + 1;
                            }
                        }
                        change.setId(itemId);
                        items.add(change);
                        views.add(view);
                    }
                    response.setViews(views);
                    save(response);
                    postResponse(message, "get_status_response", response);
                }
            } else {
                // Every request the demo cannot simulate gets an error reply with the demo-mode
                // alert title and text under the request's correlation ID.
                ErrorMessage errorMessage = new ErrorMessage();
                errorMessage.setTitle(context.getString(R.string.DEMO_MODE_ALERT_TITLE));
                errorMessage.setMessage(context.getString(R.string.DEMO_MODE_ALERT_TEXT));
                postResponse(message, "error", errorMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the largest id in the condition table while holding the database lock and returns the
     * next one; nothing is reserved, so repeated calls before a save return the same value, which
     * is why callers add an offset.
     */
    private int getNextConditionId() {
        Database.acquire();
        int nextConditionId = Database.getMaxId(new Condition().getTableName()) + 1;
        Database.release();
        return nextConditionId;
    }

    /**
     * Same as getNextConditionId, but for the command table.
     */
    private int getNextCommandId() {
        Database.acquire();
        int nextConditionId = Database.getMaxId(new Command().getTableName()) + 1;
        Database.release();
        return nextConditionId;
    }

    /**
     * Scans the resources held in Utils.data() rather than the database, e.g. ids 2 and 9 give 10,
     * and no resources give 1.
     */
    private int getNextResourceId() {
        int nextResourceId = 0;
        List<Resource> resources = Utils.data().getResources();
        if (resources != null) {
            for (Resource resource : resources) {
                int id = resource.getId();
                if (id > nextResourceId) {
                    nextResourceId = id;
                }
            }
        }
        return nextResourceId + 1;
    }

    /**
     * Builds one device update per matching device in the action's areas and posts it at once as
     * get_status_response, apart from the run results. With category set, a device is switched
     * only if one of its categories is in the action's categories, and a missing list on either
     * side skips the device.
     */
    private void switchAll(Message message, Action action, boolean category, boolean on) {
        List<Device> devices = new ArrayList<>();
        List<Integer> areas = action.getAreas();
        if (areas != null) {
            for (Integer areaId : areas) {
                Area area = Utils.data().getArea(areaId);
                if (area != null) {
                    List<Device> areaDevices = Utils.data().getDevices(area);
                    if (devices != null) {
                        for (Device device : areaDevices) {
                            if (category) {
                                boolean skip = true;
                                List<Integer> actionCategories = action.getCategories();
                                List<Integer> deviceCategories = device.getCategories();
                                if (actionCategories != null && deviceCategories != null) {
                                    for (Integer categoryId : actionCategories) {
                                        if (deviceCategories.contains(categoryId)) {
                                            skip = false;
                                            break;
                                        }
                                    }
                                }
                                if (skip) {
                                    continue;
                                }
                            }
                            // The device's first binary attribute is set on or off, and its image
                            // and status text follow through prepareDevice; devices without such
                            // an attribute are left out.
                            SetStatus status = setBinaryAttribute(device, on);
                            if (status != null) {
                                List<SetStatus> setStatuses = new ArrayList<>();
                                setStatuses.add(status);
                                Device dev = prepareDevice(device.getId(), setStatuses);
                                devices.add(dev);
                            }
                        }
                    }
                }
            }
        }
        // The Updates is saved and posted even when no device matched, then with an empty device
        // list.
        Updates response = new Updates();
        response.setDevices(devices);
        response.setViewDisplayItems(getUpdatedViewDisplayItems(devices));
        save(response);
        postResponse(message, "get_status_response", response);
    }

    /**
     * Turns requested statuses into a Device update with id, status list, image and status text.
     * Attributes may be named by numeric id or by key, and unknown ones are dropped. The image
     * starts from the stored one and may change with each binary or select status, in list order.
     */
    private Device prepareDevice(int deviceId, List<SetStatus> setStatuses) {
        List<Status> statuses = new ArrayList<Status>();
        Integer image = getCurrentImage(deviceId);
        for (SetStatus setStatus : setStatuses) {
            DeviceAttribute da;
            Object attribute = setStatus.getAttribute();
            // An Integer attribute is looked up by id, anything else by its string form as the
            // key.
            if (attribute instanceof Integer) {
                da = Utils.data().getDeviceAttribute((int) attribute);
            } else {
                da = Utils.data().getDeviceAttribute(attribute.toString());
            }
            if (da != null) {
                Status status = new Status();
                status.setAttribute(da.getId());
                status.setValue(setStatus.getValue());
                statuses.add(status);
                if (da.getAttributeBaseType().equals("binary") || da.getAttributeBaseType().equals("select")) {
                    int value;
                    if (da.getAttributeBaseType().equals("binary")) {
                        // Binary values map to 1 for "true" in any case and 0 for anything else;
                        // select values must parse as integers, and one that doesn't throws out to
                        // simulateResponse's catch, so no reply is sent.
                        value = (Boolean.parseBoolean(setStatus.getValue()) ? 1 : 0);
                    } else {
                        value = Integer.parseInt(setStatus.getValue());
                    }
                    // Select ones are multi-state, so get the conditional state where we get the image to be used for this attribute and value
                    List<ValueLabel> valueLabels = da.getValueLabels();
                    // Example: labels "0" with image 20 and "1" with image 21, a stored image of
                    // 20 and a binary value of true give value 1, so the image becomes 21; a
                    // stored image of 99 matches no label and stays. With several labels of the
                    // same value, the last one's image is used.
                    if (valueLabels != null && valueLabels.size() > 1) {
                        // Update the image only if a value label matches the value and the current image is either unset or one of the labels' images
                        boolean imageOnTheList = image == null;
                        Integer newImage = null;
                        for (ValueLabel valueLabel: da.getValueLabels()) {
                            if (valueLabel.getImage() != null) {
                                if (image != null && valueLabel.getImage().equals(image)) {
                                    imageOnTheList = true;
                                }
                                // A label value that isn't an integer is printed and skipped,
                                // while its image still counts for the list check above.
                                try {
                                    int v = Integer.parseInt(valueLabel.getValue());
                                    if (v == value) {
                                        newImage = valueLabel.getImage();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        if (newImage != null && imageOnTheList) {
                            image = newImage;
                        }
                    }
                }
            }
        }
        Device device = new Device();
        device.setId(deviceId);
        device.setImage(image);
        device.setStatus(statuses);
        // Status text is generated from the device id and the new statuses.
        device.setStatusText(Utils.generateStatusText(deviceId, statuses));
        return device;
    }

    /**
     * Collects the display items whose device is in the list and whose image differs from the
     * device's new image, setting the new image on each; the items come from Utils.data(). Returns
     * null rather than an empty list when nothing changed, so the Updates then carries no display
     * items.
     */
    private List<ViewDisplayItem> getUpdatedViewDisplayItems(List<Device> devices) {
        List<ViewDisplayItem> viewDisplayItems = new ArrayList<>();
        List<ViewDisplayItem> allDisplayItems = Utils.data().getViewDisplayItems();
        if (devices != null) {
            for (Device device : devices) {
                // A device with no image reads as image 0 and is skipped.
                int image = device.getImage();
                if (image != 0) {
                    for (ViewDisplayItem viewDisplayItem : allDisplayItems) {
                        if (viewDisplayItem.getDevice() == device.getId()) {
                            if (viewDisplayItem.getImage() != image) {
                                viewDisplayItem.setImage(image);
                                viewDisplayItems.add(viewDisplayItem);
                            }
                        }
                    }
                }
            }
        }
        if (viewDisplayItems.size() <= 0) {
            viewDisplayItems = null;
        }
        return viewDisplayItems;
    }

    /**
     * Returns the stored device's image, or null when the device is unknown or its image is 0,
     * which prepareDevice reads as no image set.
     */
    private Integer getCurrentImage(int deviceId) {
        Integer integer = null;
        Device device = Utils.data().getDevice(deviceId);
        if (device != null) {
            int image = device.getImage();
            if (image != 0) {
                integer = image;
            }
        }
        return integer;
    }

    /**
     * Returns a status that sets the device's first attribute of binary base type, by key, to
     * "true" or "false"; null when it has none or its attribute list is null.
     */
    private SetStatus setBinaryAttribute(Device device, boolean value) {
        SetStatus result = null;
        List<Attribute> attributes = device.getAttributes();
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                DeviceAttribute da = Utils.data().getDeviceAttribute(attribute.getId());
                if (da != null && da.getAttributeBaseType().equals("binary")) {
                    result = new SetStatus(da.getKey(), String.valueOf(value));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Delivers a reply on the handler, after the current turn, under the request's correlation ID.
     * The Updates is pushed into Utils.data() before any listener is called, so listeners reading
     * the data see the change; binary replies are logged without their body.
     */
    private void postResponse(Message request, String type, Data data) {
        final String correlationId = request.getCorrelationId();
        final Message response = new Message(correlationId, type, null, data);
        if (type.equals("binary")) {
            SarahLog.d(TAG, "Simulating binary response.");
        } else {
            SarahLog.d(TAG, "Simulating response: " + Utils.gson().toJson(response));
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only Updates replies change the data; other replies go to listeners as they are.
                if (data instanceof Updates) {
                    Utils.data().invalidate((Updates)data);
                }
                // Every registered listener receives the same Message object.
                for (SarahListener listener : listeners) {
                    listener.messageArrived(response);
                }
            }
        });
    }

    /**
     * Waits delay milliseconds and then calls postResponse, which posts once more, so delivery
     * lands just after the delay; replies of one run keep their order because their delays differ
     * by 500 ms.
     */
    private void postResponseDelayed(final Message request, final String type, final Data data, long delay) {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                postResponse(request, type, data);
            }
        }, delay);
    }
}
