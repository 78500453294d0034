/*
 * Runs the sign-in screen. It can show a list of saved connections, reopen the selected saved
 * connection, start a demo mode backed by locally loaded demo data, or register this device from
 * typed credentials. Registration happens on a worker thread. It makes a key pair and signing
 * request, connects a plain MQTT client, publishes an "add" request and waits for the reply that
 * matches its correlation id. That reply starts a second, TLS connection through the Sarah
 * singleton, whose ping answer arrives in messageArrived; only then is the connection saved to
 * SarahIds and MainActivity started. The fields pingMessage, csrObject and sslResponse carry state
 * between these steps, and pingMessageRunnable reports a timeout when no answer arrives.
 */
package com.zalvinia.sarah.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahNotificationHandler;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Data;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.SSLParams;
import com.zalvinia.sarah.data.SSLResponse;
import com.zalvinia.sarah.data.ServerInfo;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.fragments.SwitchSarahFragment;
import com.zalvinia.sarah.utils.BroadcastManager;
import com.zalvinia.sarah.utils.CSRObject;
import com.zalvinia.sarah.utils.Crypto;
import com.zalvinia.sarah.utils.SarahId;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;

import java.io.File;
import java.security.PrivateKey;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Implementing SarahListener lets messageArrived receive replies from the Sarah singleton once
 * this activity is added as a listener in onResume or connect.
 */
public class LoginActivity extends SarahActivity implements Sarah.SarahListener {

    private final static String TAG = "LoginActivity";

    /**
     * Intent extra key. onCreate checks only that the extra is present, not its value.
     */
    private static final String FORCE_SWITCH_SARAH = "fsss";

    /**
     * Each of the three form fields must reach this length before the login button is enabled;
     * with 1, any non-empty text counts.
     */
    private static final int MIN_CHARACTERS = 1;

    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText serverEditText;

    private View serverSelectButton;

    private View loginButton;
    private View connectDemoModeButton;
    private View demoModeButton;

    private View startDemoModeButton;

    private TextView errorMessage;

    /**
     * Created with the activity on the UI thread; worker and MQTT callback code posts UI work and
     * the registration timeout through it.
     */
    private Handler handler = new Handler();

    /**
     * The request whose reply is awaited: first the "add" registration message, later the ping
     * sent by connect. Replies are matched against its correlation id.
     */
    private Message pingMessage;
    /**
     * Holds the ping timeout of the TLS connection. It is created only in connect, so it stays
     * null until then, and every use checks for null first.
     */
    private Handler pingMessageHandler;

    private BroadcastManager broadcastManager;

    /**
     * Key pair and signing request from initialConnect. Its private key decrypts the content key
     * in the reply and is stored with a newly saved SarahId.
     */
    private CSRObject csrObject;

    /**
     * Registration reply, written on the MQTT callback thread and read later by connect and by
     * messageArrived when the new entry is saved.
     */
    private SSLResponse sslResponse;

    /**
     * Index in SarahIds of the saved connection in use. When it is non-null, a successful ping
     * marks that entry as selected; pingMessageRunnable resets it to null.
     */
    private Integer sarahIdIndex = null;

    /**
     * Set to true by the loader thread started in onResume; startDemoMode keeps polling until it
     * is true.
     */
    private boolean demoDataReady = false;

    /**
     * True when the activity is started with FORCE_SWITCH_SARAH. Then onResume skips the demo
     * reload and the plain SwitchSarahFragment is shown.
     */
    private boolean isInForcedSarahSwitchMode = false;

    /**
     * Notification passed on to MainActivity, parsed from the "notification_dao" extra; it is null
     * when that extra is absent.
     */
    private SarahNotificationHandler.NotificationDAO notification;

    /**
     * Only the presence of the extra matters. The caller gets the outcome through requestCode, for
     * example the RESULT_OK set by finishMainActivity.
     */
    public static void startInForcedSwitchSarahMode(MainActivity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(FORCE_SWITCH_SARAH, true);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends the notification as JSON under "notification_dao" for onCreate to parse back. No force
     * flag is set, so the screen takes the normal path.
     */
    public static void startInForcedSwitchSarahModeWithNotification(AppCompatActivity activity, SarahNotificationHandler.NotificationDAO notificationDAO) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("notification_dao", notificationDAO.toJson());

        activity.startActivity(intent);
    }

    /**
     * Sets RESULT_OK with an empty intent for a caller that used startActivityForResult; it does
     * not finish this activity.
     */
    public void finishMainActivity(){
        Intent returnIntent = new Intent();
        setResult(RESULT_OK,returnIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // Parsed before the branch below so that both the forced and the normal path can forward
        // it.
        if (getIntent().hasExtra("notification_dao")) {
            notification = SarahNotificationHandler.NotificationDAO.fromJson(getIntent().getStringExtra("notification_dao"));
        }

        // The forced path builds only the switch fragment and skips all form setup. In that mode
        // the form fields, errorMessage and broadcastManager stay null.
        if (getIntent().hasExtra(FORCE_SWITCH_SARAH)) {
            this.isInForcedSarahSwitchMode = true;
            showSwitchSarahFragment();

        } else {

            TextView neverHeardAbout = findViewById(R.id.neverHeardAbout);

            String neverHeardString = getString(R.string.LOGIN_NEVER_HEARD);
            String moreInfoString = getString(R.string.LOGIN_MORE_INFO);

            SpannableString content = new SpannableString(neverHeardString + " " + moreInfoString);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    String url = getString(R.string.LOGIN_MORE_INFO_LINK);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);

                    int color = UI.getColor(LoginActivity.this, R.color.brightBlue);
                    ds.setColor(color);
                    ds.setUnderlineText(true);
                }
            };

            // The span starts one character after the first string, skipping the joining space.
            // For a 10-character first string the link covers index 11 to the end, so only the
            // more-info text is tappable.
            content.setSpan(clickableSpan, neverHeardString.length() + 1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            neverHeardAbout.setText(content);

            neverHeardAbout.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight means tapping the link draws no coloured selection box.
            neverHeardAbout.setHighlightColor(Color.TRANSPARENT);

            // The line is hidden right after it is built.
            neverHeardAbout.setVisibility(View.GONE);

            this.usernameEditText = findViewById(R.id.usernameEditText);
            this.passwordEditText = findViewById(R.id.passwordEditText);
            this.serverEditText = findViewById(R.id.serverEditText);

            // Autofill in development mode
            if (Constants.IS_DEVELOPMENT) {

                this.usernameEditText.setText("sarah");
                this.passwordEditText.setText("sarah");
                this.serverEditText.setText("dev01.service.example");
            }

            // Every edit runs checkTextEntered, which re-evaluates the login button and clears any
            // error styling.
            this.usernameEditText.addTextChangedListener(textWatcher);
            this.passwordEditText.addTextChangedListener(textWatcher);
            this.serverEditText.addTextChangedListener(textWatcher);

            // Receives the server field. The server list it opens and the ServerInfo it returns
            // are read by the login button and by messageArrived.
            this.broadcastManager = new BroadcastManager(this, this.serverEditText);

            this.errorMessage = findViewById(R.id.errorMessage);

            this.serverSelectButton = findViewById(R.id.serverSearchBtn);
            this.serverSelectButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    broadcastManager.openServerList();

                }
            });

            this.loginButton = findViewById(R.id.btnLogin);
            // Off in normal builds until checkTextEntered finds all three fields filled. In
            // development builds it starts enabled to match the prefilled values.
            this.loginButton.setEnabled(Constants.IS_DEVELOPMENT);
            this.loginButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {

                    // Starts from the plain MQTT protocol and default port; a server picked from
                    // the list replaces the port below.
                    String protocol = Data.MQTT_PROTOCOL;
                    String host = serverEditText.getText().toString();
                    int port = Data.MQTT_PORT;
                    String clientId = usernameEditText.getText().toString();
                    String password = passwordEditText.getText().toString();

                    // If server selected with dialog, then use that port
                    ServerInfo serverInfo = broadcastManager.getServerInfo();
                    if (serverInfo != null) {
                        port = serverInfo.getMqttPort();
                    }

                    // Credentials go into Settings before connecting. At this point the typed host
                    // is stored as the sarah id.
                    Settings.getInstance().setClientId(clientId);
                    Settings.getInstance().setSarahId(host);
                    Settings.getInstance().setPassword(password);

                    initialConnect(protocol, host, port, clientId, password);
                }
            });

            this.demoModeButton = findViewById(R.id.btnDemoMode);
            this.demoModeButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    // This button and the connect-demo button below both show the demo panel and
                    // hide the other two panels.
                    findViewById(R.id.welcome).setVisibility(View.GONE);
                    findViewById(R.id.demo).setVisibility(View.VISIBLE);
                    findViewById(R.id.connectForm).setVisibility(View.GONE);
                }
            });

            this.connectDemoModeButton = findViewById(R.id.btnConnectDemoMode);
            this.connectDemoModeButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    findViewById(R.id.welcome).setVisibility(View.GONE);
                    findViewById(R.id.demo).setVisibility(View.VISIBLE);
                    findViewById(R.id.connectForm).setVisibility(View.GONE);
                }
            });

            this.startDemoModeButton = findViewById(R.id.btnStartDemoMode);
            this.startDemoModeButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    startDemoMode();
                }
            });

            TextView youWantToConnect = findViewById(R.id.youWantToConnect);

            String youWantToConnectString = getString(R.string.DEMO_INTRO_REAL_SARAH_TEXT);
            String tapHereString = getString(R.string.DEMO_INTRO_REAL_SARAH_LINK);

            SpannableString youWantToConnectContent = new SpannableString(youWantToConnectString + " " + tapHereString);

            ClickableSpan youWantToConnectSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    findViewById(R.id.welcome).setVisibility(View.GONE);
                    findViewById(R.id.demo).setVisibility(View.GONE);
                    findViewById(R.id.connectForm).setVisibility(View.VISIBLE);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);

                    int color = UI.getColor(LoginActivity.this, R.color.brightBlue);
                    ds.setColor(color);
                    ds.setUnderlineText(true);
                }
            };

            // Uses the same offset as the first link: the tappable range begins just after the
            // space.
            youWantToConnectContent.setSpan(youWantToConnectSpan, youWantToConnectString.length() + 1, youWantToConnectContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            youWantToConnect.setText(youWantToConnectContent);

            youWantToConnect.setMovementMethod(LinkMovementMethod.getInstance());
            youWantToConnect.setHighlightColor(Color.TRANSPARENT);

            findViewById(R.id.btnConnect).setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    findViewById(R.id.welcome).setVisibility(View.GONE);
                    findViewById(R.id.demo).setVisibility(View.GONE);
                    findViewById(R.id.connectForm).setVisibility(View.VISIBLE);
                }
            });

            // Settings is initialised with this context before the saved connections below are
            // read.
            Settings.getInstance().init(this);

            String clientId = null;
            String password = null;

            ServerInfo serverInfo = null;
            String sarahId = null;

            SarahIds sarahIds = SarahIds.loadSarahIds();
            SarahId selectedSarahID = sarahIds.getSelected();

            // Replaced by 0 when Case 1 applies.
            int selIndex = sarahIds.getSelectedIndex();

            /*
             * Case 1: only one sarah id, so this has to be the selected
			 */
            if (selectedSarahID == null && sarahIds.size() == 1) {
                selIndex = 0;
                SarahId sarahIdObj = sarahIds.get(selIndex);
                selectedSarahID = sarahIdObj;
            }

			/*
             * Case 2: selected sarah id found
			 */
            if (selectedSarahID != null) {
                SarahLog.d(TAG, "found server info for autostart " + sarahId + "  sel " + selectedSarahID.getSettingName());
                serverInfo = selectedSarahID.getServerInfo();
                sarahId = selectedSarahID.getSarahId();
                clientId = selectedSarahID.getClientId();
                password = selectedSarahID.getPassword();
            }
			/*
			 * Case 3: user must select some connection first
			 */
            else if (sarahIds.size() > 0) {
                // Several saved connections exist but none is selected, so the user picks one in
                // the switch fragment. The demo-mode reset and the autofill below are skipped.
                showSwitchSarahFragment();
                return;
            }

            // Every other path turns demo mode off before the form is filled or a saved entry is
            // opened.
            Utils.data().setDemoMode(false);

            // Only an entry with a client id and a password fills the form; otherwise the panels
            // stay as the layout defines them. With no saved ids at all, nothing here runs.
            if ((serverInfo != null || sarahId != null) && clientId != null && password != null) {
                findViewById(R.id.welcome).setVisibility(View.GONE);
                findViewById(R.id.demo).setVisibility(View.GONE);
                findViewById(R.id.connectForm).setVisibility(View.VISIBLE);
                if (serverInfo != null)
                    this.serverEditText.setText(serverInfo.getMqttHost());
                else
                    this.serverEditText.setText(sarahId);
                this.usernameEditText.setText(clientId);
                this.passwordEditText.setText(password);

                showSwitchSarahFragment();

                // Always true here, since serverInfo and sarahId are set only from a selected
                // entry. loginWithSarahId then starts MainActivity and finishes without any
                // network check.
                if (selectedSarahID != null)
                    loginWithSarahId(selectedSarahID, selIndex);
            }
        }
    }

    /**
     * Polls every 500 ms on the UI thread, showing the wait indicator, until the loader from
     * onResume sets demoDataReady. Then it hides the wait, switches data to demo mode and
     * initialises Sarah with a restarter that relaunches MainActivity. Finally it resets the last
     * floor and room to 0, starts MainActivity with the notification and finishes.
     */
    private void startDemoMode() {
        if (this.demoDataReady) {
            hideWait();

            Utils.data().setDemoMode(true);

            Sarah.getInstance().init(this, new Sarah.AppRestarter() {
                @Override
                public void restartApp() {
                    MainActivity.setLocaleAndStartMainActivity(LoginActivity.this, null, false);
                }
            });

            Settings.getInstance().setLastFloorId(0);
            Settings.getInstance().setLastRoomId(0);

            MainActivity.setLocaleAndStartMainActivity(LoginActivity.this, notification, false);
            finish();
        } else {
            showWait();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDemoMode();
                }
            },500);
        }
    }

    /**
     * Forced mode uses a plain new instance; the normal path uses the instance from
     * getSelectInstance.
     */
    private void showSwitchSarahFragment() {
        if (isInForcedSarahSwitchMode) {
            pushFragment(new SwitchSarahFragment(), false);
        } else {
            SwitchSarahFragment ssf = SwitchSarahFragment.getSelectInstance();
            pushFragment(ssf, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with removeListener in onPause, so messages reach this activity only while it is
        // in the foreground.
        Sarah.getInstance().addListener(this);

        if (!isInForcedSarahSwitchMode) {
            // Each normal resume restarts the demo load: the flag is cleared, cached data is
            // invalidated and files in the app files directory whose names start with "demo_" are
            // deleted.
            demoDataReady = false;

            Utils.data().invalidate();

            try {
                File filesDir = getFilesDir();
                File[] files = filesDir.listFiles();
                // If listFiles returns null, this loop throws and the catch below absorbs it, so
                // loading still starts.
                for (File file : files) {
                    if (file.getName().startsWith("demo_")) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Retries once a second until loadDemoData returns true; the loop has no other
                    // exit, and an interrupt is only logged.
                    while (!Sarah.getInstance().loadDemoData(LoginActivity.this, Utils.getLanguage())) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    demoDataReady = true;
                }
            }).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Sarah.getInstance().removeListener(this);
    }

    /**
     * Copies the entry's credentials into Settings and, if both client id and password exist,
     * starts MainActivity and finishes without connecting here. autoConnectIndex is kept in
     * sarahIdIndex for a later ping reply. A null entry only records the index.
     */
    public void loginWithSarahId(final SarahId selectedSarahID,
                                 Integer autoConnectIndex) {
        sarahIdIndex = autoConnectIndex;

        String clientId = null;
        String password = null;

        ServerInfo serverInfo = null;
        String sarahId = null;

		/*
		 * Selected sarah id found
		 */
        if (selectedSarahID != null) {
            SarahLog.d(TAG, "found server info for connect " + selectedSarahID
                    + "  sel " + selectedSarahID.getSettingName());
            serverInfo = selectedSarahID.getServerInfo();
            sarahId = selectedSarahID.getSarahId();
            clientId = selectedSarahID.getClientId();
            password = selectedSarahID.getPassword();

            Settings.getInstance().setClientId(clientId);
            Settings.getInstance().setSarahId(sarahId);
            Settings.getInstance().setPassword(password);
        }

        // selectedSarahID being non-null covers both alternatives, so this reduces to a selected
        // entry that has a client id and a password.
        if ((serverInfo != null || selectedSarahID != null) && clientId != null
                && password != null) {

            MainActivity.setLocaleAndStartMainActivity(this, notification,
                    false);

            finish();
        }
    }

    /**
     * Runs on the UI thread, posted from the registration callback. It initialises Sarah with the
     * TLS parameters, adds this listener and connects. On success it sends a ping and arms
     * pingMessageRunnable after PING_TIMEOUT; when connect() returns false, nothing further is
     * scheduled here.
     */
    private void connect(String protocol, String host, int port, String sarahId, String clientId, String password, String signedCsr, PrivateKey privateKey, String contentEncryptionKey) {
        showWait();

        Sarah.getInstance().init(this, protocol, host, port, sarahId, clientId, password, signedCsr, privateKey, contentEncryptionKey);
        Sarah.getInstance().addListener(this);

        boolean connected = Sarah.getInstance().connect();
        if (connected) {
            pingMessage = Sarah.getInstance().ping();

            pingMessageHandler = new Handler();
            pingMessageHandler.postDelayed(pingMessageRunnable, Constants.PING_TIMEOUT);
        }
    }

    /**
     * Shows the wait indicator and clears errors, then does the registration handshake on a new
     * thread. Results return to the UI thread through handler.
     */
    private void initialConnect(final String protocol, final String initialHost, final int initialPort, final String clientId, final String password) {
        showWait();
        hideError();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // Generate the key pair and certificate signing request for this device
                csrObject = Crypto.generateCSR();

                try {
                    SarahLog.d(TAG, String.format("+++ initialConnect URI: %s://%s:%d", protocol, initialHost, initialPort));
                    final MqttClient client = new MqttClient(String.format("%s://%s:%d", protocol, initialHost, initialPort), clientId, null);
                    MqttConnectOptions options = new MqttConnectOptions();

                    options.setUserName(clientId);
                    options.setPassword(password.toCharArray());

                    // Blocks until connected or throws. A failure lands in the outer catch, which
                    // shows NO_CONNECTION_TITLE.
                    client.connect(options);
                    if (client.isConnected()) {
                        SarahLog.d(TAG, "dummy client connected");

                        // Arms the timeout on the UI handler after SSL_TIMEOUT. Unless the
                        // activity is finishing, it shows GENERAL_REQUEST_TIMEOUT.
                        handler.postDelayed(pingMessageRunnable, Constants.SSL_TIMEOUT);

                        // Installed before the publish and subscribe below, so a reply that
                        // arrives right after subscribing reaches this callback.
                        client.setCallback(new MqttCallback() {
                            @Override
                            public void connectionLost(Throwable cause) {
                                SarahLog.d(TAG, "dummy client connectionLost");
                                disconnectClient(client);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideWait();
                                        showError(getString(R.string.NO_CONNECTION_TITLE));
                                    }
                                });
                            }

                            @Override
                            public void messageArrived(String topic, MqttMessage message) throws Exception {
                                SarahLog.d(TAG, "dummy client message arrived");
                                SarahLog.d(TAG, "messageArrived: " + message.toString());
                                JSONObject jo = new JSONObject(message.toString());
                                // Only the answer to this client's own request counts
                                if (pingMessage == null || !pingMessage.getCorrelationId().equals(jo.optString("correlation_id"))) {
                                    return;
                                }
                                try {
                                    // The reply's "data" object is mapped onto SSLResponse with
                                    // Gson. A missing "data" key throws into the catch below.
                                    sslResponse = Utils.gson().fromJson(jo.getJSONObject("data").toString(), SSLResponse.class);
                                    SarahLog.d(TAG, "base 64: " + sslResponse.getContentEncryptionKey());
                                    // A content key that fails to decrypt with the private key
                                    // throws into the catch, so connect is never posted.
                                    SarahLog.d(TAG, "decrytp size: " + Crypto.decryptFromBase64(csrObject.getPrivateKey(),
                                            sslResponse.getContentEncryptionKey()).length);
                                    disconnectClient(client);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Posted to the UI thread. It uses the TLS protocol,
                                            // the fixed broker host and the SSL port, the password
                                            // typed in the form, and the sarah id, client id,
                                            // signed certificate and content key from the reply.
                                            connect(Data.MQTT_SSL_PROTOCOL, "mq.service.example", Data.MQTT_SSL_PORT, sslResponse.getSarahId(), sslResponse.getClientId(), password, sslResponse.getSignedCSR(), csrObject.getPrivateKey(), sslResponse.getContentEncryptionKey());
                                        }
                                    });
                                } catch (Exception exception) {
                                    SarahLog.d(TAG, "dummy client exception: " + exception.toString());
                                }

                                // pingMessageHandler exists only after a connect() call, so this
                                // clears a ping timeout left from an earlier connect attempt, if
                                // there is one.
                                if (pingMessageHandler != null) {
                                    SarahLog.d(TAG, "dummy client will remove callbacks");
                                    pingMessageHandler.removeCallbacksAndMessages(null);
                                }

                                disconnectClient(client);
                            }

                            @Override
                            public void deliveryComplete(IMqttDeliveryToken token) {
                                SarahLog.d(TAG, "dummy client deliveryComplete");
                            }
                        });

                        // Sends the typed login plus the CSR-generated client id, used as both
                        // sender and client id. It also carries the public key, the signing
                        // request, the device's ANDROID_ID, the model name and the OS release
                        // followed by ", Android".
                        SSLParams params = new SSLParams();
                        params.setUserLogin(clientId);
                        params.setUserPassword(password);
                        params.setSender(csrObject.getClientId());
                        params.setClientId(csrObject.getClientId());
                        params.setClientPk(csrObject.getPublicKeyAsString());
                        params.setClientKeyCsr(csrObject.getCSR());
                        params.setDeviceGUID(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
                        params.setDeviceName(android.os.Build.MODEL);
                        params.setDeviceType(android.os.Build.VERSION.RELEASE + ", Android");

                        // Wrapped as an "add" message, serialised to JSON with Gson and published
                        // as the bytes of that string on topic "sarah".
                        Message msg = new Message("add", clientId, params);
                        String topic = "sarah";
                        MqttMessage message = new MqttMessage();
                        String body = Utils.gson().toJson(msg);
                        message.setPayload(body.getBytes());

                        try {
                            // Assigned before publishing so that a fast reply already finds the
                            // correlation id to compare against.
                            pingMessage = msg;
                            client.publish(topic, message);
                            // The subscription uses the multi-level wildcard, so it covers "sarah"
                            // and every topic below it.
                            client.subscribe("sarah/#");
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideWait();
                            showError(getString(R.string.NO_CONNECTION_TITLE));
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Disconnect and close run later on the UI thread through handler, so they never execute on
     * the MQTT callback thread that calls this. Exceptions are only logged.
     */
    private void disconnectClient(final MqttClient client) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SarahLog.d(TAG, "trying to disconnect the client");
                    client.disconnect();

                    SarahLog.d(TAG, "trying to close the client");
                    client.close();
                    SarahLog.d(TAG, "client disconnected and closed");

                } catch (MqttException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An error message shows its text, if the wait indicator is up, and always disconnects Sarah.
     * A ping_response matching pingMessage cancels the ping timeout, updates the saved
     * connections, invalidates cached data, starts MainActivity and finishes.
     */
    @Override
    public void messageArrived(Message message) {
        if (message.isError()) {
            if (isWaiting()) {
                hideWait();
                // Assumes the data of an error message is an ErrorMessage; any other type would
                // make this cast throw.
                ErrorMessage errorMessage = (ErrorMessage) message.getData();
                showError(errorMessage.getMessage());
            }

            Sarah.getInstance().disconnect();
        }

        if (message.isCorrelated(pingMessage)) {
            if (message.getType().equals("ping_response")) {

                if (pingMessageHandler != null) {
                    pingMessageHandler.removeCallbacksAndMessages(null);
                }

                hideWait();

                SarahIds sarahIds = SarahIds.loadSarahIds();

                // A new entry is saved only on a fresh registration: no index, not forced, and an
                // empty saved list. If an index is known, only that entry is marked selected.
                if (sarahIdIndex != null || isInForcedSarahSwitchMode || sarahIds.size() != 0) {
                    if (sarahIdIndex != null) {
                        SarahId sarahId = sarahIds.get(sarahIdIndex);
                        sarahId.setSelected(true);
                        sarahIds.save();
                    }

                } else {
                    ServerInfo serverInfo = broadcastManager.getServerInfo();

                    String host = serverEditText.getText().toString();

                    // With no server picked from the list, the typed host is wrapped in a
                    // ServerInfo with the SSL port. The two hosts named here leave serverInfo
                    // null; a picked server just gets the typed host.
                    if (serverInfo == null) {
                        if (!host.equals("legacy-a.example")
                                && !host.equals("legacy-b.example")) {
                            serverInfo = new ServerInfo();
                            serverInfo.setMqttHost(host);
                            serverInfo.setMqttPort(Data.MQTT_SSL_PORT);
                        }
                    } else {
                        serverInfo.setMqttHost(host);
                    }

                    // The new entry combines serverInfo, the typed server text, the sarah id,
                    // client id, signed certificate and content key from the reply, the typed
                    // username and password, and the private key from csrObject as text.
                    sarahIds.add(new SarahId(serverInfo, serverEditText
                            .getText().toString(), this.sslResponse.getSarahId(),
                            this.sslResponse.getClientId(), usernameEditText.getText()
                            .toString(), passwordEditText.getText()
                            .toString(),
                            this.sslResponse.getSignedCSR(),
                            this.csrObject.getPrivateKeyAsString(),
                            this.sslResponse.getContentEncryptionKey(), true));

                    sarahIds.save();
                }

                // Cached data is invalidated so MainActivity starts from data for the connection
                // just opened.
                Utils.data().invalidate();

                MainActivity.setLocaleAndStartMainActivity(this, notification, false);

                finish();
            }
        }
    }

    /**
     * Clears the selection flag on every saved entry and saves them. The next onCreate therefore
     * does not reopen a connection automatically, except when only one entry exists and Case 1
     * picks index 0. It then refreshes the switch fragment if shown and attached, and styles the
     * form in red plus showMessage; in forced mode, where errorMessage is null, only showMessage
     * runs.
     */
    private void showError(String error) {
        SarahIds sis = SarahIds.loadSarahIds();
        for (SarahId sid : sis) {
            sid.setSelected(false);
        }
        sis.save();

        SarahFragment sf = getCurrentFragment();

        if (sf != null && sf instanceof SwitchSarahFragment) {
            SwitchSarahFragment ssf = (SwitchSarahFragment) sf;
            if (ssf.isAdded()) {
                ssf.refreshViews();
            }
        }

        SarahLog.d(TAG, "show error a");
        if (this.errorMessage != null) {
            SarahLog.d(TAG, "show error b");
            this.errorMessage.setText(error);
            this.errorMessage.setVisibility(View.VISIBLE);

            this.usernameEditText
                    .setBackgroundResource(R.drawable.rounded_neon_red_outline_r4);
            this.passwordEditText
                    .setBackgroundResource(R.drawable.rounded_neon_red_outline_r4);
            this.serverEditText
                    .setBackgroundResource(R.drawable.rounded_neon_red_outline_r4_left);

            this.serverSelectButton
                    .setBackgroundResource(R.drawable.rounded_neon_red_right);
            showMessage(error);

        } else {
            showMessage(error);
            SarahLog.d(TAG, "show error c");
        }

    }

    /**
     * Restores the grey field outlines and the blue server button. In forced mode the form is not
     * built, so nothing happens.
     */
    private void hideError() {
        if (this.errorMessage != null) {
            this.errorMessage.setVisibility(View.GONE);

            this.usernameEditText
                    .setBackgroundResource(R.drawable.rounded_grey_outline_r4);
            this.passwordEditText
                    .setBackgroundResource(R.drawable.rounded_grey_outline_r4);
            this.serverEditText
                    .setBackgroundResource(R.drawable.rounded_grey_outline_r4_left);

            this.serverSelectButton
                    .setBackgroundResource(R.drawable.rounded_blue_right);
        }

    }

    /**
     * Enables login only when all three fields reach MIN_CHARACTERS. For example, username "a",
     * password "" and server "h" leave it disabled. Error styling is cleared on every edit.
     */
    private void checkTextEntered() {
        this.loginButton
                .setEnabled(this.usernameEditText.length() >= MIN_CHARACTERS
                        && this.passwordEditText.length() >= MIN_CHARACTERS
                        && this.serverEditText.length() >= MIN_CHARACTERS);

        hideError();
    }

    /**
     * Initialised with the activity, so it already exists when onCreate attaches it to the three
     * fields.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkTextEntered();
        }
    };

    /**
     * Shared timeout for the registration (posted on handler after SSL_TIMEOUT) and for the ping
     * (posted on pingMessageHandler after PING_TIMEOUT). It does nothing once the activity is
     * finishing. Otherwise it clears sarahIdIndex, hides the wait and shows the timeout error
     * through showError, which also clears every saved selection.
     */
    private Runnable pingMessageRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                sarahIdIndex = null;
                hideWait();
                showError(getString(R.string.GENERAL_REQUEST_TIMEOUT));
            }
        }
    };

}
