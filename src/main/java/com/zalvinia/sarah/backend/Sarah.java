/*
 * Keeps one MQTT connection to a home hub and turns app requests into encrypted, JSON-encoded
 * messages on hub topics. init stores the connection settings, derives the AES key and opens a
 * database file for the hub and client pair. connect builds a fresh client and callback, then
 * reconnect connects and subscribes. Each request goes through publish, which records its
 * correlation id so that replies can be matched. Incoming messages are decrypted and filtered by
 * correlation id or requested resource id, Updates are saved in a transaction, and the results
 * reach listeners on the handler thread. The shared connectionState sets whether publishers wait,
 * fail or trigger a reconnect.
 */
package com.zalvinia.sarah.backend;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zalvinia.sarah.data.AbstractEntity;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Data;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAndStatus;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.DeviceCollection;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.MessageEnvelope;
import com.zalvinia.sarah.data.MigrationData;
import com.zalvinia.sarah.data.MultipleSetStatus;
import com.zalvinia.sarah.data.Parameters;
import com.zalvinia.sarah.data.Params;
import com.zalvinia.sarah.data.R;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.ResourceBinaryData;
import com.zalvinia.sarah.data.SSLParams;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.data.SetStatus;
import com.zalvinia.sarah.data.Status;
import com.zalvinia.sarah.data.TimeProfile;
import com.zalvinia.sarah.data.TimeProfilesCopy;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.data.User;
import com.zalvinia.sarah.data.ViewItem;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.utils.AES;
import com.zalvinia.sarah.utils.Crypto;
import com.zalvinia.sarah.utils.Database;
import com.zalvinia.sarah.utils.LimitedQueue;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.SslUtil;
import com.zalvinia.sarah.utils.TTS;
import com.zalvinia.sarah.utils.Utils;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * Implements Database.MigrationHandler so that Database.init, called from init with this object,
 * can call back into migrate.
 */
public class Sarah implements Database.MigrationHandler {

    private static final String TAG = "Sarah";

    /**
     * Both singletons are created eagerly when the class loads; getInstance picks one on every
     * call, so the object returned can change when demo mode is switched.
     */
    private static Sarah instance = new Sarah();

    private static Sarah demoInstance = new SarahDemo();

    public static Sarah getInstance() {
        return Utils.data().isDemoMode() ? demoInstance : instance;
    }

    /**
     * Only the field below refers to this type; here the two-argument init throws, so the field
     * stays unset unless a subclass assigns it.
     */
    public interface AppRestarter {
        void restartApp();
    }

    /**
     * Replaced by each connect and set to null by disconnect; every read or write in this class
     * happens inside a block synchronized on mqttClientLock.
     */
    private MqttClient mqttClient;

    /**
     * Built anew by each connect and reused by every reconnect, so a reconnect keeps the timeout
     * and socket factory chosen by the last connect.
     */
    private MqttConnectOptions mqttConnectOptions;

    protected Context context;

    public static final long LONG_PRESS_TRIGGER_DURATION = 1000;

    public static final String SHORT_CLICK_VALUE = "";

    public static final String LONG_PRESS_START_VALUE = "longpress_start";

    public static final String LONG_PRESS_STOP_VALUE = "longpress_stop";

    /**
     * Used as the type of a synthetic Message sent to each listener after an Updates message
     * changes the user's client push handle flag.
     */
    public static final String PUSH_STATUS_CHANGE = "push_status_change";

    /**
     * Used as the type of a synthetic Message sent to each listener after an Updates message
     * changes the user's language.
     */
    public static final String LANGUAGE_CHANGE = "language_change";

    private String protocol;

    private String host;

    /**
     * Holds the host given to init while not remote; switchNetwork copies it back into host, and a
     * non-null value while remote makes connection loss go through switchNetwork instead of a
     * plain reconnect.
     */
    private String localHost;

    private int port;

    /**
     * Goes into the base topic, the database file name and the Settings config key.
     */
    private String sarahId;

    /**
     * Serves as the MQTT client id, as part of the subscribed client topic and as the second
     * argument of every outgoing Message.
     */
    private String clientId;

    private String password;

    /**
     * signedCsr, privateKey and password are only passed to SslUtil.getSocketFactory when connect
     * builds the options.
     */
    private String signedCsr;

    private PrivateKey privateKey;

    /**
     * Null when init gets no private key or no encrypted key; decrypt then returns payloads
     * unchanged.
     */
    private byte[] aesKey;

    /**
     * In this class the list is only changed and iterated inside Runnables posted to the handler,
     * so all of that work runs on the handler's thread.
     */
    protected List<SarahListener> listeners = new ArrayList<>();

    /**
     * Filled by publish after each successful send and read by isMine(String); threads synchronize
     * on the queue object itself.
     */
    protected LimitedQueue<String> publishedCorrelationIds = new LimitedQueue<>(100);
    /**
     * Filled by getImage and getVideo; a message on a ".../binary" topic is dropped unless its
     * resource id is in here.
     */
    protected LimitedQueue<Integer> requestedBinaries = new LimitedQueue<>(100);

    /**
     * Guards mqttClient so that connect, reconnect, disconnect, isConnected and publish never use
     * a client while another thread replaces or nulls it.
     */
    private Object mqttClientLock = new Object();

    /**
     * Created on first use by getHandler; new Handler() binds to the looper of the thread that
     * makes that first call.
     */
    private Handler handler;

    /**
     * Set to true by the fallback in reconnect and back to false by switchNetwork; it picks the
     * connect timeout and the recovery path used after failures.
     */
    private boolean isRemote = false;

    /**
     * Passed to MqttConnectOptions.setConnectionTimeout, which takes seconds, for local
     * connections; remote ones use 30.
     */
    private static final int LOCAL_CONNECTION_TIMEOUT = 5;

    /**
     * Delay handed to Handler.postDelayed in connectionLost before any recovery starts.
     */
    private static final int RETRY_PERIOD = 1000;

    /**
     * Checked by getUpdates and getUpdatesAsync; the message callback clears it after each Updates
     * message that passes the since check.
     */
    private boolean gettingUpdate;

    /**
     * Callbacks run on the handler's thread because every notification in this class is posted
     * through getHandler.
     */
    public interface SarahListener {
        void messageArrived(Message message);
    }

    /**
     * Instances come from the static fields or from subclasses.
     */
    protected Sarah() {
    }

    protected AppRestarter appRestarter;

    public void init(Context context, AppRestarter appRestarter) {
        throw new UnsupportedOperationException();
    }

    /**
     * Must run before connect, since connect reads context and the connection fields. localHost is
     * only taken from host while not remote, so calling init again while remote keeps the earlier
     * local host.
     */
    public void init(Context context,
                     String protocol,
                     String host,
                     int port,
                     String sarahId,
                     String clientId,
                     String password,
                     String signedCsr,
                     PrivateKey privateKey,
                     String encryptedAesKey) {
        this.context = context;
        this.protocol = protocol;
        this.host = host;
        if (!isRemote) {
            localHost = host;
        }
        this.port = port;
        this.sarahId = sarahId;
        this.clientId = clientId;
        this.password = password;
        this.signedCsr = signedCsr;
        this.privateKey = privateKey;
        // The AES key travels encrypted in base64 and is unwrapped here with the private key.
        this.aesKey = privateKey != null && encryptedAesKey != null ? Crypto.decryptFromBase64(privateKey, encryptedAesKey) : null;
        // The config key is the two ids joined with no separator; sarahId "h1" and clientId "c2"
        // give "h1c2".
        Settings.getInstance().setConfigKey(sarahId + clientId);
        try {
            // Passing this lets Database call migrate during init. A fresh database clears since,
            // so the next getUpdates sends a null since and get_status_response messages are
            // ignored until a get_database_response sets it again.
            Database.init(context, getDatabasePath(context, sarahId, clientId), this);
            if (Database.isFresh()) {
                Settings.getInstance().setSince(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error is posted with allowSwitchRetry set, while the failed database is left as
            // it is.
            postErrorMessage(R.string.LOGIN_DB_LOAD_ERROR, false, true);
        }
    }

    protected Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    /**
     * For sarahId "h" and clientId "c" this resolves "sarah_h_c.sqlite" inside the app's database
     * directory.
     */
    public String getDatabasePath(Context context, String sarahId, String clientId) {
        return context.getDatabasePath(String.format("sarah_%s_%s.sqlite", sarahId, clientId)).getPath();
    }

    /**
     * Rebuilds the client and options from the current fields, then connects through reconnect and
     * returns its result. Any exception before that marks the state disconnected and returns
     * false.
     */
    public boolean connect() {
        boolean result = false;
        try {
            MqttClientPersistence mqttPersistence = new MqttDefaultFilePersistence(context.getApplicationInfo().dataDir);
            synchronized (mqttClientLock) {
                // Set to preparing under the lock so that isConnecting is true and waiting
                // publishers keep sleeping while the old client is torn down.
                connectionState = ConnectionState.preparing;
                // The previous client is disconnected and closed before a new one is made with the
                // same client id.
                if (mqttClient != null) {
                    if (mqttClient.isConnected()) {
                        mqttClient.disconnect();
                    }
                    mqttClient.close();
                }
                SarahLog.d(TAG, String.format("+++ Sarah.connect URI: %s://%s:%d", protocol, host, port));
                mqttClient = new MqttClient(String.format("%s://%s:%d", protocol, host, port), clientId, mqttPersistence);

                mqttClient.setCallback(new MqttCallback() {
                    // Runs on the MQTT client's thread. The recovery is posted after RETRY_PERIOD,
                    // and both branches start background work, so the handler thread is not
                    // blocked by the reconnect.
                    @Override
                    public void connectionLost(Throwable throwable) {
                        SarahLog.d(TAG, "connectionLost");
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isRemote && localHost != null) {
                                    switchNetwork();
                                } else {
                                    reconnectAsync();
                                }
                            }
                        }, RETRY_PERIOD);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                        boolean languageHasChanged = false;
                        boolean pushMessagesStatusChanged = false;
                        Updates onlyLogicallyChangedUpdates = null;
                        byte[] encryptedPayload = mqttMessage.getPayload();
                        // Status and last online messages are not encrypted
                        byte[] payload = topic.endsWith("/status") || topic.endsWith("/lastOnline") ? encryptedPayload : decrypt(encryptedPayload);
                        // decrypt returns null when AES decryption throws, so such messages are
                        // dropped without reaching listeners.
                        if (payload == null) {
                            SarahLog.d(TAG, "Ignoring undecryptable message: " + topic);
                            return;
                        }
                        // Binary payloads are also turned into a string here, but it is only used
                        // for logging on that path.
                        String payloadString = new String(payload, "UTF-8");
                        SarahLog.d(TAG, "messageArrived: " + topic + " " + payloadString);
                        try {
                            Message message;
                            if (topic.endsWith("/binary")) {
                                // The id lies between "resource/" and "/binary"; for
                                // ".../resource/42/binary", adding 9, the length of "resource/",
                                // skips past the slash, and the substring is "42".
                                int resourceId = Integer.parseInt(topic.substring(topic.indexOf("resource/") + 9, topic.indexOf("/binary")));
                                if (!isMine(resourceId)) {
                                    SarahLog.d(TAG, "Ignoring binary message.");
                                    return;
                                }
                                message = new Message("binary", null, new ResourceBinaryData(resourceId, payload));
                            } else {
                                // Only payloads starting with '{' are treated as JSON; other text
                                // is accepted only on the status topic.
                                if (payloadString != null && !payloadString.isEmpty() && payloadString.startsWith("{")) {
                                    // The envelope is read first so that messages with a
                                    // correlation id this client did not publish are dropped
                                    // before the full Message is parsed, unless the envelope marks
                                    // a status response.
                                    MessageEnvelope messageEnvelope = Utils.gson().fromJson(payloadString, MessageEnvelope.class);
                                    if (!isMine(messageEnvelope.getCorrelationId()) && !messageEnvelope.isStatusResponse()) {
                                        SarahLog.d(TAG, "Ignoring message: " + messageEnvelope.getType());
                                        return;
                                    }
                                    message = Utils.gson().fromJson(payloadString, Message.class);
                                } else {
                                    // On the status topic, "online" becomes an online message and
                                    // any other text becomes an error with noConnection set.
                                    // Non-JSON text on other topics throws, which the generic
                                    // catch below only logs.
                                    if (payloadString != null && topic.endsWith("/status")) {
                                        SarahLog.d(TAG, "STATUS: " + payloadString);
                                        if (payloadString.equals("online")) {
                                            postOnlineMessage();
                                            return;
                                        } else {
                                            postErrorMessage(payloadString, true);
                                            return;
                                        }
                                    } else {
                                        throw new Exception("Ignoring message: " + topic);
                                    }
                                }
                            }
                            // Only Updates data is saved; any other data is still posted to
                            // listeners below, since the post does not depend on the type.
                            final Data data = message.getData();
                            if (data instanceof AbstractEntity) {
                                if (data instanceof Updates) {
                                    // Read before saving so that language and push handle can be
                                    // compared with the user row written by this update.
                                    User oldUser = Utils.data().getUser();
                                    SarahLog.d(TAG, "Processing message: " + message.getType());
                                    // While since is null, a get_status_response is dropped
                                    // entirely and no listener sees it.
                                    if (Settings.getInstance().getSince() == null && message.getType().equals("get_status_response")) {
                                        SarahLog.d(TAG, "Ignoring message: " + message.getType() + " since == null");
                                        return;
                                    }
                                    // Commits only if the entity's save returns true; see save.
                                    boolean saved = save(data);
                                    if (saved && data instanceof Updates) {
                                        // Only a full database response moves since forward, to
                                        // the timestamp the message carries.
                                        if (message.getType().equals("get_database_response")) {
                                            Settings.getInstance().setSince(message.getTimestamp());
                                        }
                                        // Set only when the save succeeded; the handler task uses
                                        // it to invalidate cached data before listeners run.
                                        onlyLogicallyChangedUpdates = (Updates) data;
                                    }
                                    gettingUpdate = false;
                                    // Apply possible migration data to WidgetItems...
                                    MigrationData migrationData = Settings.getInstance().getMigrationData();
                                    // migrate stores this data when the schema changes. It is
                                    // applied after the first Updates message that passes the
                                    // since check and then cleared, so it is applied once.
                                    if (migrationData != null) {
                                        SarahLog.d(TAG, "Applying migration data from scheme version: " + migrationData.getSchemeVersion());
                                        HashMap<Integer, WidgetItem> migrationWidgetItems = migrationData.getWidgetItems();
                                        Database.acquire();
                                        try {
                                            // Invalidating first makes getWidgetItems return the
                                            // items just saved, so the migrated sort order and
                                            // visibility are applied to current rows.
                                            Utils.data().invalidateWidgetItems();
                                            for (WidgetItem widgetItem : Utils.data().getWidgetItems()) {
                                                WidgetItem migrationWidgetItem = migrationWidgetItems.get(widgetItem.getId());
                                                if (migrationWidgetItem != null) {
                                                    widgetItem.setSortOrder(migrationWidgetItem.getSortOrder());
                                                    widgetItem.setVisible(migrationWidgetItem.isVisible());
                                                    widgetItem.save();
                                                }
                                            }
                                        } finally {
                                            Database.release();
                                        }
                                        Settings.getInstance().setMigrationData(null);
                                    }
                                    // A failed save still lets the code go on and deliver the
                                    // message to listeners after the error is posted.
                                    if (!saved) {
                                        postErrorMessage(R.string.LOGIN_LOAD_DATA_ERROR, false, true);
                                    }
                                    // With no user before this update, neither comparison runs, so
                                    // no change messages are sent.
                                    if (oldUser != null) {
                                        Utils.data().invalidateUser();
                                        User newUser = Utils.data().getUser();
                                        String newLanguage = newUser.getLanguage();
                                        // The comparison ignores case, so "en" against "EN" is no
                                        // change. A real change clears since, so the next
                                        // getUpdates sends a null since.
                                        if (oldUser.getLanguage() != null && newLanguage != null && !oldUser.getLanguage().equalsIgnoreCase(newLanguage)) {
                                            languageHasChanged = true;
                                            Settings.getInstance().setSince(null);
                                        }
                                        boolean newClientPushHandle = newUser.getClientPushHandle();
                                        // A flip of the boolean in either direction counts as a
                                        // change.
                                        if (oldUser.getClientPushHandle() != newClientPushHandle) {
                                            pushMessagesStatusChanged = true;
                                        }
                                    }
                                } else {
                                    SarahLog.d(TAG, "Ignoring message: " + message.getType());
                                }
                            }
                            // Final copies let the posted anonymous Runnable capture these values.
                            final boolean _languageHasChanged = languageHasChanged;
                            final boolean _pushMessagesStatusChanged = pushMessagesStatusChanged;
                            final Updates _onlyLogicallyChangedUpdates = onlyLogicallyChangedUpdates;
                            final Message _message = message;
                            // Posting keeps cache invalidation, the speech output and listener
                            // calls on the handler thread, in that order, after the database work
                            // done on the MQTT thread.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (_onlyLogicallyChangedUpdates != null) {
                                            Utils.data().invalidate(_onlyLogicallyChangedUpdates);
                                            // Speak a pending TTS message of the security service
                                            Service service = Utils.data().getService("security");
                                            if (service != null) {
                                                ServiceStatus status = service.getStatus();
                                                if (status != null) {
                                                    String ttsMessage = status.getTtsMessage();
                                                    if (ttsMessage != null && ttsMessage.length() > 0) {
                                                        TTS.getInstance().speak(ttsMessage, status.getTtsLanguage());
                                                        // The message is cleared and saved so that a later
                                                        // update of the same status does not speak it again.
                                                        status.setTtsMessage(null);
                                                        Database.acquire();
                                                        try {
                                                            status.save();
                                                        } finally {
                                                            Database.release();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Each listener gets the original message first, then the
                                        // language change message, then the push change message,
                                        // before the next listener is called.
                                        for (SarahListener listener : listeners) {
                                            listener.messageArrived(_message);
                                            if (_languageHasChanged) {
                                                listener.messageArrived(new Message(LANGUAGE_CHANGE, null, null));
                                            }
                                            if (_pushMessagesStatusChanged) {
                                                listener.messageArrived(new Message(PUSH_STATUS_CHANGE, null, null));
                                            }
                                        }
                                    } catch (JsonSyntaxException e) {
                                        SarahLog.d(TAG, e.getMessage());
                                        postErrorMessage(R.string.LOGIN_LOAD_DATA_ERROR, false, true);
                                    } catch (JsonParseException e) {
                                        SarahLog.d(TAG, e.getMessage());
                                        postErrorMessage(R.string.LOGIN_LOAD_DATA_ERROR, false, true);
                                    } catch (Exception e) {
                                        SarahLog.d(TAG, e.getMessage());
                                    }
                                }
                            });
                        } catch (JsonSyntaxException e) {
                            SarahLog.d(TAG, e.getMessage());
                            postErrorMessage(R.string.LOGIN_LOAD_DATA_ERROR, false, true);
                        } catch (JsonParseException e) {
                            SarahLog.d(TAG, e.getMessage());
                            postErrorMessage(R.string.LOGIN_LOAD_DATA_ERROR, false, true);
                        } catch (Exception e) {
                            SarahLog.d(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                        SarahLog.d(TAG, "deliveryComplete");
                    }

                });
                mqttConnectOptions = new MqttConnectOptions();
                // Remote brokers get 30 seconds and the local one gets LOCAL_CONNECTION_TIMEOUT.
                mqttConnectOptions.setConnectionTimeout(isRemote ? 30 : LOCAL_CONNECTION_TIMEOUT);
                try {
                    // If the socket factory cannot be built, the failure is logged and the options
                    // keep no custom socket factory.
                    SocketFactory socketFactory = SslUtil.getSocketFactory(context, signedCsr, privateKey, password);
                    mqttConnectOptions.setSocketFactory(socketFactory);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Called after the lock is released; reconnect takes the same lock itself.
            result = reconnect();
        } catch (Exception e) {
            connectionState = ConnectionState.disconnected;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Whatever the success flag reports, the callback switches back to the local host and starts a
     * fresh connect on a new thread.
     */
    private void switchNetwork() {
        Utils.switchNetwork(context, new Utils.SwitchNetworkListener() {
            @Override
            public void networkSwitched(boolean success) {
                isRemote = false;
                host = localHost;
                connectAsync();
            }
        });
    }

    /**
     * Wraps one entity save in a transaction. It is marked successful only when save returns true,
     * and endTransaction runs either way, so a false result or a caught exception rolls back and
     * returns false.
     */
    protected boolean save(final Data data) {
        boolean result = false;
        AbstractEntity entity = (AbstractEntity) data;
        Database.acquire();
        Database.beginTransaction();
        try {
            SarahLog.d(TAG, "synchronizing: " + data.getClass().getSimpleName());
            if (entity.save()) {
                Database.setTransactionSuccessful();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Database.endTransaction();
        Database.release();
        SarahLog.d(TAG, "transaction " + (result ? "successful" : "rolled back"));
        return result;
    }

    /**
     * Loads demo data for a certain language from a JSON file in assets into the demo database.
     */
    public boolean loadDemoData(Context context, String language) {
        // For language "de" this reads "demo/database/get_database_response-de.json" and fills
        // "sarah_demo_de.sqlite". The result is true once the transaction block finishes without
        // an exception, whether or not entity.save returned true.
        boolean result = false;
        String jsonFileName = String.format("get_database_response-%s.json", language);
        SarahLog.d(TAG, "Reading " + jsonFileName + " from assets...");
        String json = Utils.getStringFromAssets(context, "demo/database/" + jsonFileName);
        SarahLog.d(TAG, "Parsing JSON into objets...");
        Message message = Utils.gson().fromJson(json, Message.class);
        final Data data = message.getData();
        if (data instanceof AbstractEntity) {
            if (data instanceof Updates) {
                try {
                    String dbFileName = String.format("sarah_demo_%s.sqlite", language);
                    SarahLog.d(TAG, "Filling database " + dbFileName + "...");
                    // The demo database has to be opened before the entity is saved into it.
                    Database.initFromAssets(context, context.getDatabasePath(dbFileName).getPath());
                    AbstractEntity entity = (AbstractEntity) data;
                    Database.acquire();
                    Database.beginTransaction();
                    try {
                        if (entity.save()) {
                            Database.setTransactionSuccessful();
                            if (data instanceof Updates) {
                                Settings.getInstance().setSince(message.getTimestamp());
                            }
                        }
                    } finally {
                        Database.endTransaction();
                        Database.release();
                    }
                    SarahLog.d(TAG, "Database " + dbFileName + " filled.");
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns the current network mode flag.
     */
    public boolean isRemote(boolean forRequest) {
        return isRemote;
    }

    public void setRemote(boolean remote) {
        this.isRemote = remote;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * If AES.encrypt throws, the parameter still holds its input, so the bytes come back
     * unencrypted.
     */
    private byte[] encrypt(byte[] payload) {
        try {
            payload = AES.encrypt(payload, aesKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * With no key the payload passes through unchanged; a decryption failure returns null, which
     * the message callback treats as a message to drop.
     */
    private byte[] decrypt(byte[] payload) {
        if (aesKey == null) {
            return payload;
        }
        try {
            return AES.decrypt(payload, aesKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the state to disconnected before touching the client, so waiting publishers stop
     * sleeping. The client is disconnected and set to null but not closed, so a later reconnect
     * without connect fails.
     */
    public void disconnect() {
        synchronized (mqttClientLock) {
            connectionState = ConnectionState.disconnected;
            if (mqttClient != null) {
                try {
                    if (mqttClient.isConnected()) {
                        mqttClient.disconnect();
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                mqttClient = null;
            }
        }
    }

    /**
     * Reuses the existing client and options on a new thread; use connectAsync when the host or
     * settings have changed.
     */
    public void reconnectAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        }).start();
    }

    public void connectAsync() {
        // Set before the thread runs, so that waiting publishers and isConnecting see the attempt at once.
        connectionState = ConnectionState.preparing;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }).start();
    }

    /**
     * connect and connectAsync move to preparing, reconnect moves to connecting, and the attempt
     * ends in connected or disconnected; disconnect can reset it at any time.
     */
    private enum ConnectionState {
        disconnected, preparing, connecting, connected
    }

    /**
     * Read without the lock by isConnecting, publish and getUpdatesAsync.
     */
    private ConnectionState connectionState = ConnectionState.disconnected;

    /**
     * Connects the current client and subscribes to this client's topic tree and the home topic
     * tree. A call made while another is connecting returns false at once.
     */
    private boolean reconnect() {
        boolean result = false;
        if (connectionState == ConnectionState.connecting) {
            SarahLog.d(TAG, "already reconnecting...");
        } else {
            SarahLog.d(TAG, "trying to reconnect...");
            try {
                synchronized (mqttClientLock) {
                    connectionState = ConnectionState.connecting;
                    // A null client, as after disconnect, throws an exception with no IOException
                    // cause, so it takes the else branch below and posts the no-connection error.
                    if (mqttClient == null) {
                        throw new MqttException(MqttException.REASON_CODE_CLIENT_CLOSED);
                    }
                    if (mqttClient.isConnected()) {
                        mqttClient.disconnect();
                    }
                    SarahLog.d(TAG, "+++ connect URI: " + mqttClient.getServerURI());
                    SarahLog.d(TAG, "+++ connect ClientId: " + mqttClient.getClientId());
                    SarahLog.d(TAG, "+++ connect mqttConnectOptions: " + mqttConnectOptions.toString());
                    mqttClient.connect(mqttConnectOptions);
                    // For sarahId "h" and clientId "c" the subscriptions are
                    // "sarah/h/v1/client/c/#" and "sarah/h/v1/home/#"; they are renewed on every
                    // reconnect.
                    mqttClient.subscribe(getBaseTopic() + "client/" + clientId + "/#");
                    mqttClient.subscribe(getBaseTopic() + "home/#");
                    connectionState = ConnectionState.connected;
                    result = true;
                }
            } catch (MqttException e) {
                e.printStackTrace();
                // A local I/O failure switches to the remote broker once and rebuilds the client
                // through connect(). A failure while remote reaches the else branch, so there is
                // at most one fallback per call. Until then the state stays connecting, so that
                // waiting requests wait for the fallback.
                if (!isRemote && e.getCause() instanceof IOException) {
                    isRemote = true;
                    host = "broker.remote.example";
                    result = connect();
                } else {
                    connectionState = ConnectionState.disconnected;
                    SarahLog.d(TAG, "Spawning NoConnectivityDialog due to MqttException");
                    postErrorMessage(R.string.NO_CONNECTION_TITLE, true, false);
                }
            }
        }
        return result;
    }

    /**
     * True only when the state says connected and the client under the lock also reports a live
     * connection.
     */
    public boolean isConnected() {
        boolean result = false;
        if (connectionState == ConnectionState.connected) {
            synchronized (mqttClientLock) {
                if (mqttClient != null && mqttClient.isConnected()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Both setup states count, so loops that sleep on this keep waiting through the rebuild in
     * connect as well as the network connect.
     */
    public boolean isConnecting() {
        return connectionState == ConnectionState.preparing || connectionState == ConnectionState.connecting;
    }

    /**
     * Resolves the id with context.getString on the handler thread, then posts again through the
     * String overload, so listeners see the error two handler turns later. Nothing is sent when
     * context is null.
     */
    private void postErrorMessage(final int errorStringId, final boolean noConnection, final boolean allowSwitchRetry) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    postErrorMessage(context.getString(errorStringId), noConnection, allowSwitchRetry);
                }
            }
        });
    }

    /**
     * Shorthand that leaves allowSwitchRetry false.
     */
    private void postErrorMessage(String error, boolean noConnection) {
        postErrorMessage(error, noConnection, false);
    }

    /**
     * Builds an "error" Message carrying the three values and hands it to each listener on the
     * handler thread.
     */
    private void postErrorMessage(String error, boolean noConnection, boolean allowSwitchRetry) {
        ErrorMessage data = new ErrorMessage();
        data.setMessage(error);
        data.setNoConnection(noConnection);
        data.setAllowSwitchRetry(allowSwitchRetry);
        final Message message = new Message("error", null, data);
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (SarahListener listener : listeners) {
                    listener.messageArrived(message);
                }
            }
        });
    }

    /**
     * Sends an "online" Message with an empty Data to each listener on the handler thread.
     */
    private void postOnlineMessage() {
        final Message message = new Message("online", null, new Data());
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (SarahListener listener : listeners) {
                    listener.messageArrived(message);
                }
            }
        });
    }

    /**
     * The add is posted, so a message posted earlier is delivered without this listener; a
     * listener already in the list is not added twice.
     */
    public void addListener(final SarahListener listener) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        });
    }

    /**
     * Also posted, so messages already queued on the handler still reach this listener.
     */
    public void removeListener(final SarahListener listener) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                }
            }
        });
    }

    /**
     * For sarahId "h" this returns "sarah/h/v1/".
     */
    protected String getBaseTopic() {
        return "sarah/" + sarahId + "/v1/";
    }

    /**
     * Published with addClientId false, so it goes to the bare "sarah" topic with no base prefix.
     */
    public Message addSarah(SSLParams data) {
        Message message = new Message("add", clientId, data);
        return publish("sarah", false, message);
    }

    /**
     * Shorthand that adds the base client prefix to the topic.
     */
    private Message publish(String topic, Message message) {
        return publish(topic, true, message);
    }

    /**
     * Returns the published message, or null if it could not be published.
     */
    protected Message publish(String topic, boolean addClientId, Message message) {
        // Off the main thread the caller sleeps in 100 ms steps while a connect is under way; on
        // the main thread it never sleeps and goes on at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            while (isConnecting()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Not connected means null. Only the disconnected state starts recovery and posts the
        // no-connection error; a main-thread call during preparing or connecting returns null
        // silently.
        if (connectionState != ConnectionState.connected) {
            if (connectionState == ConnectionState.disconnected) {
                if (isRemote && localHost != null) {
                    switchNetwork();
                } else {
                    reconnectAsync();
                }

                SarahLog.d(TAG, "Spawning NoConnectivityDialog due to disconnected state when trying to publish MQTT message: " + topic);
                postErrorMessage(R.string.NO_CONNECTION_TITLE, true, false);
            }
            return null;
        }
        if (addClientId) {
            // With sarahId "h", "device/5" becomes "sarah/h/v1/client/_sarah/device/5".
            topic = getBaseTopic() + "client/_sarah/" + topic;
        }
        MqttMessage mqttMessage = new MqttMessage();
        String payload = Utils.gson().toJson(message);
        SarahLog.d(TAG, "Publishing: " + topic + " " + payload);
        mqttMessage.setPayload(encrypt(payload.getBytes()));
        try {
            synchronized (mqttClientLock) {
                if (mqttClient == null) {
                    return null;
                }
                mqttClient.publish(topic, mqttMessage);
            }
            // The correlation id is recorded only after a successful publish; a null return leaves
            // it unrecorded.
            synchronized (publishedCorrelationIds) {
                publishedCorrelationIds.add(message.getCorrelationId());
            }
        } catch (MqttException e) {
            e.printStackTrace();
            SarahLog.d(TAG, "Spawning NoConnectivityDialog due to MqttException when trying to publish MQTT message: " + topic);
            postErrorMessage(R.string.NO_CONNECTION_TITLE, true, false);
            if (isRemote && localHost != null) {
                switchNetwork();
            } else {
                reconnectAsync();
            }
            return null;
        }
        return message;
    }

    public boolean isMine(String correlationId) {
        synchronized (publishedCorrelationIds) {
            return publishedCorrelationIds.contains(correlationId);
        }
    }

    /**
     * Compares boxed Integers through contains on the queue under its own lock.
     */
    private boolean isMine(Integer resourceId) {
        synchronized (requestedBinaries) {
            return requestedBinaries.contains(resourceId);
        }
    }

    /**
     * Asks the hub for database changes since the stored time, or with a null since after a reset.
     */
    public Message getUpdates() {
        if (gettingUpdate) {
            return null;
        }
        Parameters params = new Parameters();
        Date since = Settings.getInstance().getSince();
        params.setSince(since);
        Message message = new Message("get_database", clientId, params);
        return publish("_data", message);
    }

    /**
     * Unlike a direct call, this waits for any connect in progress and publishes only if the state
     * is then connected, so a disconnected state posts no error.
     */
    public void getUpdatesAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (gettingUpdate) {
                    return;
                }
                while (isConnecting()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (connectionState == ConnectionState.connected) {
                    getUpdates();
                }
            }
        }).start();
    }

    /**
     * Single-attribute shorthand addressing the attribute by numeric id.
     */
    public Message setStatus(int deviceId, int attributeId, String value) {
        List<SetStatus> statuses = new ArrayList<>();
        statuses.add(new SetStatus(attributeId, value));
        return setStatus(deviceId, statuses);
    }

    /**
     * Single-attribute shorthand addressing the attribute by key.
     */
    public Message setStatus(int deviceId, String attributeKey, String value) {
        List<SetStatus> statuses = new ArrayList<>();
        statuses.add(new SetStatus(attributeKey, value));
        return setStatus(deviceId, statuses);
    }

    /**
     * Before publishing, the in-memory Status of each matching attribute on the device is set to
     * the requested value; no save is called here. The message is published even when the device
     * or an attribute is not found.
     */
    public Message setStatus(int deviceId, List<SetStatus> status) {
        Parameters params = new Parameters();
        params.setStatus(status);
        // Update local status of device proactively...
        Device device = Utils.data().getDevice(deviceId);
        if (device != null) {
            List<Status> deviceStatuses = device.getStatus();
            if (deviceStatuses != null) {
                for (SetStatus setStatus : status) {
                    Object attribute = setStatus.getAttribute();
                    DeviceAttribute deviceAttribute;
                    // Look up device attribute by id or key
                    if (attribute instanceof Integer) {
                        deviceAttribute = Utils.data().getDeviceAttribute((int) attribute);
                    } else {
                        deviceAttribute = Utils.data().getDeviceAttribute(attribute.toString());
                    }
                    if (deviceAttribute != null) {
                        // Update local status if found
                        for (Status deviceStatus : deviceStatuses) {
                            // Status entries are matched on attribute id, and only the first match
                            // is updated.
                            if (deviceAttribute.getId() == deviceStatus.getAttribute()) {
                                deviceStatus.setValue(setStatus.getValue());
                                break;
                            }
                        }
                    }
                }
            }
        }
        Message message = new Message("set_status", clientId, params);
        return publish("device/" + deviceId, message);
    }

    /**
     * Sends status changes for several devices in one message on the shared "device" topic.
     */
    public Message multipleSetStatus(List<DeviceAndStatus> deviceAndStatus) {
        MultipleSetStatus data = new MultipleSetStatus();
        data.setStatus(deviceAndStatus);
        Message message = new Message("multiple_set_status", clientId, data);
        return publish("device", message);
    }

    public Message setDeviceTitle(int deviceId, String title) {
        Parameters params = new Parameters();
        params.setTitle(title);
        Message message = new Message("set", clientId, params);
        return publish("device/" + deviceId, message);
    }

    public Message deleteDevice(int deviceId) {
        Parameters params = new Parameters();
        Message message = new Message("delete", clientId, params);
        return publish("device/" + deviceId, message);
    }

    /**
     * Format falls back to "png"; width and height are only sent when given. The resource id is
     * recorded before publishing, even if publish then returns null, so a later binary reply for
     * it is accepted.
     */
    public Message getImage(int resourceId, Integer width, Integer height, String format) {
        Parameters params = new Parameters();
        if (format != null) {
            params.setFormat(format);
        } else {
            params.setFormat("png");
        }
        if (width != null) {
            params.setWidth(width);
        }
        if (height != null) {
            params.setHeight(height);
        }
        Message message = new Message("binary", clientId, params);
        synchronized (requestedBinaries) {
            requestedBinaries.add(resourceId);
        }
        return publish("resource/" + resourceId, message);
    }

    /**
     * The resource travels as the Message data with its content already base64-encoded by the
     * caller.
     */
    public Message addResource(String title, String mimeType, String type, String fileExt, int width, int height, String dataBase64) {
        Resource item = new Resource();

        item.setTitle(title);
        item.setMimeType(mimeType);
        item.setType(type);
        item.setFileExtension(fileExt);
        item.setWidth(width);
        item.setHeight(height);
        item.setDataBinary(dataBase64);

        Message message = new Message("add", clientId, item);
        return publish("resource", message);
    }

    /**
     * Same as getImage but sends empty parameters; the id is likewise recorded so the binary reply
     * passes isMine.
     */
    public Message getVideo(int resourceId) {
        Parameters params = new Parameters();
        Message message = new Message("binary", clientId, params);
        synchronized (requestedBinaries) {
            requestedBinaries.add(resourceId);
        }
        return publish("resource/" + resourceId, message);
    }

    public Message addAction(Action action) {
        Message message = new Message("add", clientId, action);
        return publish("action", message);
    }

    public Message setAction(int actionId, Action action) {
        Message message = new Message("set", clientId, action);
        return publish("action/" + actionId, message);
    }

    public Message runAction(int actionId) {
        Parameters params = new Parameters();
        Message message = new Message("run", clientId, params);
        return publish("action/" + actionId, message);
    }

    public Message deleteAction(int actionId) {
        Parameters params = new Parameters();
        Message message = new Message("delete", clientId, params);
        return publish("action/" + actionId, message);
    }

    public Message setArea(int areaId, Area area) {
        Message message = new Message("set", clientId, area);
        return publish("area/" + areaId, message);
    }

    /**
     * tab and returnPreviousEvents are set only when not null; the other filters are set as given,
     * null included.
     */
    public Message getEvents(Date since, int pageSize, Integer tab, String search, List<Integer> categories, List<Integer> devices, List<Integer> services, List<Integer> eventLevels, Boolean returnPreviousEvents) {
        Parameters parameters = new Parameters();
        parameters.setSince(since);
        parameters.setPageSize(pageSize);
        if (tab != null) {
            parameters.setTab(tab);
        }
        parameters.setSearch(search);
        parameters.setCategories(categories);
        parameters.setDevices(devices);
        parameters.setServices(services);
        parameters.setEventLevels(eventLevels);
        if (returnPreviousEvents != null) {
            parameters.setReturnPreviousEvents(returnPreviousEvents);
        }
        Message message = new Message("get", clientId, parameters);
        return publish("event", message);
    }

    /**
     * Always asks for previous events and sends the "status" type on the event topic.
     */
    public Message getEventStatus(Date since) {
        Parameters parameters = new Parameters();
        parameters.setSince(since);
        parameters.setReturnPreviousEvents(true);
        Message message = new Message("status", clientId, parameters);
        return publish("event", message);
    }

    /**
     * Sends a "ping" on the same "_data" topic that getUpdates uses.
     */
    public Message ping() {
        Parameters parameters = new Parameters();
        Message message = new Message("ping", clientId, parameters);
        return publish("_data", message);
    }

    public Message addDevice(Device device) {
        Message message = new Message("add", clientId, device);
        return publish("device", message);
    }

    public Message setDevice(int deviceId, Device device) {
        Message message = new Message("set", clientId, device);
        return publish("device/" + deviceId, message);
    }

    public Message addDeviceCollection(DeviceCollection deviceCollection) {
        Message message = new Message("add", clientId, deviceCollection);
        return publish("device/collection", message);
    }

    public Message setDeviceCollection(int deviceCollectionId, DeviceCollection deviceCollection) {
        Message message = new Message("set", clientId, deviceCollection);
        return publish("device/collection/" + deviceCollectionId, message);
    }

    public Message deleteDeviceCollection(int deviceCollectionId) {
        Parameters params = new Parameters();
        Message message = new Message("delete", clientId, params);
        return publish("device/collection/" + deviceCollectionId, message);
    }

    /**
     * The User object itself is sent as the Message data.
     */
    public Message setUser(User data) {
        Parameters parameters = new Parameters();
        Message message = new Message("set", clientId, data);
        return publish("user", message);
    }

    /**
     * Sends a one-element favorites list as a "set" on the user topic.
     */
    public Message addToFavorites(Favorite favorite) {
        Parameters params = new Parameters();
        List<Favorite> favorites = new ArrayList<>();
        favorites.add(favorite);
        params.setFavorites(favorites);
        Message message = new Message("set", clientId, params);
        return publish("user", message);
    }

    /**
     * Only the favorite's id is sent, inside the favoritesDeleted list.
     */
    public Message removeFromFavorites(Favorite favorite) {
        Parameters params = new Parameters();
        List<Integer> favoritesDeleted = new ArrayList<>();
        favoritesDeleted.add(favorite.getId());
        params.setFavoritesDeleted(favoritesDeleted);
        Message message = new Message("set", clientId, params);
        return publish("user", message);
    }

    public Message setFavorite(Favorite favorite) {
        Parameters params = new Parameters();
        List<Favorite> favorites = new ArrayList<>();
        favorites.add(favorite);
        params.setFavorites(favorites);
        Message message = new Message("set", clientId, params);
        return publish("user", message);
    }

    /**
     * Wraps the status in a Service carrying the id so the hub can tell which service it belongs
     * to.
     */
    public Message setServiceStatus(int id, ServiceStatus status) {
        Service service = new Service();
        service.setId(id);
        service.setStatus(status);
        Message message = new Message("set", clientId, service);
        return publish("service/" + id, message);
    }

    /**
     * With viewId 3 the topic is "view/3/item".
     */
    public Message addViewItem(int viewId, ViewItem data) {
        Message message = new Message("add", clientId, data);
        return publish("view/" + viewId + "/item", message);
    }

    public Message setViewItem(ViewItem data) {
        Message message = new Message("set", clientId, data);
        return publish("view/" + data.getView() + "/item/" + data.getId(), message);
    }

    public Message deleteViewItem(ViewItem data) {
        Parameters params = new Parameters();
        Message message = new Message("delete", clientId, params);
        return publish("view/" + data.getView() + "/item/" + data.getId(), message);
    }

    public Message setTimeProfile(int deviceId, TimeProfile timeProfile) {
        List<TimeProfile> timeProfiles = new ArrayList<>();
        timeProfiles.add(timeProfile);
        return setTimeProfiles(deviceId, timeProfiles);
    }

    /**
     * The profiles go inside a Device object that holds nothing else, sent as a "set" on that
     * device's topic.
     */
    public Message setTimeProfiles(int deviceId, List<TimeProfile> timeProfiles) {
        Device device = new Device();
        device.setTimeProfiles(timeProfiles);
        Message message = new Message("set", clientId, device);
        return publish("device/" + deviceId, message);
    }

    /**
     * Deleting is a "set" whose Device carries the profile id in timeProfilesDeleted.
     */
    public Message deleteTimeProfile(int deviceId, int timeProfileId) {
        Device device = new Device();
        List<Integer> timeProfilesDeleted = new ArrayList<>();
        timeProfilesDeleted.add(timeProfileId);
        device.setTimeProfilesDeleted(timeProfilesDeleted);
        Message message = new Message("set", clientId, device);
        return publish("device/" + deviceId, message);
    }

    /**
     * Copies the profiles of weekDay to the listed week days and climate zones on one device.
     */
    public Message copyTimeProfiles(int deviceId, int weekDay, List<Integer> weekDays, List<Integer> climateZones) {
        Parameters parameters = new Parameters();
        TimeProfilesCopy timeProfilesCopy = new TimeProfilesCopy(weekDay, weekDays, climateZones);
        parameters.setTimeProfilesCopy(timeProfilesCopy);
        Message message = new Message("set", clientId, parameters);
        return publish("device/" + deviceId, message);
    }

    /**
     * Circuit id and time range travel inside a Params object nested in Parameters, sent as a
     * "get" to the service.
     */
    public Message getEnergyCircuitDetails(int id, int circuitId, Date begin, Date end) {
        Parameters parameters = new Parameters();
        Params params = new Params();
        params.setCircuitId(circuitId);
        params.setBegin(begin);
        params.setEnd(end);
        parameters.setParams(params);
        Message message = new Message("get", clientId, parameters);
        return publish("service/" + id, message);
    }

    /**
     * Same shape as the circuit request, with a device id instead of a circuit id.
     */
    public Message getEnergyDeviceDetails(int id, int deviceId, Date begin, Date end) {
        Parameters parameters = new Parameters();
        Params params = new Params();
        params.setDeviceId(deviceId);
        params.setBegin(begin);
        params.setEnd(end);
        parameters.setParams(params);
        Message message = new Message("get", clientId, parameters);
        return publish("service/" + id, message);
    }

    /**
     * Sends the whole widget item list as a "set" on the user topic.
     */
    public Message setWidgetItems(List<WidgetItem> widgetItems) {
        Parameters parameters = new Parameters();
        parameters.setWidgetItems(widgetItems);
        Message message = new Message("set", clientId, parameters);
        return publish("user", message);
    }

    @Override
    public void migrate(SQLiteDatabase db, int schemeVersion) {
        WidgetItem widgetItemTable = new WidgetItem();
        Cursor cursor = widgetItemTable.loadAll(db);
        MigrationData migrationData = new MigrationData();
        while (cursor.moveToNext()) {
            WidgetItem widgetItem = new WidgetItem();
            widgetItem.load(cursor);
            migrationData.addWidgetItem(widgetItem);
        }
        cursor.close();
        migrationData.setSchemeVersion(schemeVersion);
        Settings.getInstance().setMigrationData(migrationData);
    }
}
