/*
 * Collects an account name, username, password and server host, then enrolls the device over MQTT
 * in two stages and saves the account locally. On login, a worker thread generates a key pair and
 * CSR and connects with the typed credentials. It publishes an "add" request carrying the CSR and
 * device details, then waits for the reply whose correlation id matches. The reply is stored as
 * sslResponse and used to reconnect with a client certificate over the SSL protocol. A timeout
 * runnable shows an error unless the reply cancels it first. The Done button turns the form plus
 * sslResponse into a SarahId and saves it unless an equal entry already exists.
 */
package com.zalvinia.sarah.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Data;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Parameters;
import com.zalvinia.sarah.data.SSLParams;
import com.zalvinia.sarah.data.SSLResponse;
import com.zalvinia.sarah.data.ServerInfo;
import com.zalvinia.sarah.utils.AES;
import com.zalvinia.sarah.utils.BroadcastManager;
import com.zalvinia.sarah.utils.CSRObject;
import com.zalvinia.sarah.utils.Crypto;
import com.zalvinia.sarah.utils.SarahId;
import com.zalvinia.sarah.utils.SarahIds;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.SslUtil;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.WhiteProgressBox;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class AddSarahFragment extends SarahFragment {

    private static final String TAG = "AddSarahFragment";
    /**
     * With a minimum of 1, the login button is enabled only when none of the four fields is empty.
     */
    private static final int MIN_CHARACTERS = 1;
    private EditText accountNameEditText;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText serverEditText;
    private View loginButton;
    private View serverSelectButton;
    private BroadcastManager broadcastManager;
    private View btnBack;
    private View btnDone;
    /**
     * Generated on the login worker thread for each login attempt; its private key signs the TLS
     * connection, unwraps the content key, and is saved with the new account.
     */
    private CSRObject csrObject;
    /**
     * Set by the MQTT callback when the enrollment reply parses and reset to null when it fails;
     * Done does nothing while it is null.
     */
    private SSLResponse sslResponse;

    private TextView errorMessage;

    /**
     * View updates from the MQTT and worker threads are posted through this handler, and each
     * posted task checks isAdded() before touching views.
     */
    Handler handler = new Handler();

    /**
     * Posted with a delay of Constants.SSL_TIMEOUT once the first connection succeeds; it fires
     * only if the enrollment reply has not removed it, and then clears both progress indicators
     * and shows a timeout error.
     */
    private Runnable pingMessageRunnable = new Runnable() {
        @Override
        public void run() {
            hideWait();
            hideWaitWithText();
            if (getActivity() != null && !getActivity().isFinishing()) {
                showError(getString(R.string.GENERAL_REQUEST_TIMEOUT));
            }
        }
    };
    private Handler pingMessageHandler = new Handler();
    /**
     * The outgoing "add" request, kept so incoming replies can be matched against its correlation
     * id.
     */
    private Message pingMessage;
    private Message connectMessage;
    private WhiteProgressBox whiteProgressBox;

    @Override
    public void onShow() {
        super.onShow();
        SarahLog.d(TAG,"onShow AddSarahFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        SarahLog.d(TAG,"onResume AddSarahFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_add_layout, container, false);

        btnBack = v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Back pops this fragment without saving anything.
                getSarahActivity().popFragment(AddSarahFragment.this, true);
            }
        });

        whiteProgressBox = v.findViewById(R.id.progress_box);

        btnDone = v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
               // Saving is possible only after a successful enrollment reply, since the new
               // account takes its ids, signed certificate and content key from sslResponse.
               if( sslResponse != null ){

                   SarahIds sarahIds = SarahIds.loadSarahIds();
                   ServerInfo serverInfo = broadcastManager.getServerInfo();

                   String serverName = serverEditText.getText().toString();
                   // With no server picked from the broadcast list, a host typed by hand gets a
                   // new ServerInfo on the SSL port; either of the two fixed host names leaves
                   // serverInfo null.
                   if( serverInfo == null ){
                       if( !( serverName.equals("relay-one.example") || serverName.equals("relay-two.example")) ) {
                           serverInfo = new ServerInfo();
                           serverInfo.setMqttHost(serverName);
                           serverInfo.setMqttPort(Data.MQTT_SSL_PORT);
                       }
                   } else {
                       // A server picked from the list keeps its port, but its host is replaced by
                       // whatever text is now in the field.
                       serverInfo.setMqttHost(serverName);
                   }

                   // The private key comes from csrObject, so the saved account pairs the
                   // certificate the server signed with the key behind that CSR.
                   SarahId newSarahId = new SarahId(serverInfo, accountNameEditText.getText().toString(), sslResponse.getSarahId(), sslResponse.getClientId(), usernameEditText.getText().toString(), passwordEditText.getText().toString(), sslResponse.getSignedCSR(), csrObject.getPrivateKeyAsString(), sslResponse.getContentEncryptionKey(), false);

                   boolean exists = false;
                   for( SarahId item : sarahIds){
                       // A saved entry counts as a duplicate when its sarahId matches and its
                       // username is either equal or null; for example, a stored entry with a null
                       // username and the same sarahId blocks any new username.
                       if( (item.getUserName() == null || newSarahId.getUserName().equals(item.getUserName())) && newSarahId.getSarahId().equals(item.getSarahId())){
                           exists = true;
                           break;
                       }
                   }


                   // Only a new entry is added, persisted and the fragment closed; a duplicate
                   // leaves the form open with a message.
                   if( !exists ){
                       sarahIds.add(newSarahId);
                       sarahIds.save();
                       getSarahActivity().popCurrentFragment(false);
                   } else {
                       showMessage(getString(R.string.USER_EXISTED));
                   }
               }
            }
        });

        accountNameEditText = v.findViewById(R.id.accountNameEditText);
        usernameEditText = v.findViewById(R.id.usernameEditText);
        passwordEditText = v.findViewById(R.id.passwordEditText);
        serverEditText = v.findViewById(R.id.serverEditText);
        accountNameEditText.addTextChangedListener(textWatcher);
        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
        serverEditText.addTextChangedListener(textWatcher);


        // The broadcast manager fills serverEditText when the user picks a server and keeps that
        // ServerInfo for the login and Done handlers.
        broadcastManager = new BroadcastManager(getSarahActivity().get(), serverEditText);

        errorMessage = v.findViewById(R.id.errorMessage);
        serverSelectButton = v.findViewById(R.id.serverSearchBtn);
        serverSelectButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                broadcastManager.openServerList();
            }
        });

        loginButton = v.findViewById(R.id.btnLogin);
        // Starts disabled; checkTextEntered enables it once every field holds text.
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                String protocol = Data.MQTT_PROTOCOL;
                String host = serverEditText.getText().toString();
                // The protocol is always Data.MQTT_PROTOCOL, and the port falls back to
                // Data.MQTT_PORT unless a server was picked from the list, in which case that
                // server's MQTT port is used.
                int port = Data.MQTT_PORT;

                ServerInfo serverInfo = broadcastManager.getServerInfo();
                if (serverInfo != null) {
                    port = serverInfo.getMqttPort();
                }
                // The username serves as both the MQTT client id and the login user name in
                // initialConnect.
                String clientId = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                initialConnect(protocol, host, port, clientId, password);
            }
        });

        return v;
    }

    @Override
    public void showWait() {
        if (isAdded()) {
            showWaitA();
        }
    }

    /**
     * Shows the progress box with a checking text; posted because it can be called off the main
     * thread.
     */
    private void showWaitWithText() {
       handler.post(new Runnable() {
           @Override
           public void run() {
               if (isAdded()) {

                   whiteProgressBox.show(getString(R.string.SWITCH_CHECK_USER));
               }
           }
       });
    }

    private void hideWaitWithText() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    whiteProgressBox.hide();
                }
            }
        });
    }

    /**
     * Turns the progress box into a tick with a done text, then hides it 1000 ms later.
     */
    private void hideWaitShowTickForASecond() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    whiteProgressBox.changeToTick(getString(R.string.SWITCH_DONE));

                    whiteProgressBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            whiteProgressBox.hide();
                        }
                    }, 1000);
                }
            }
        });
    }

    @Override
    public void hideWait() {
        // Skips the hide when the activity is gone or finishing, or when the fragment is detached.
        SarahActivity sa = getSarahActivity().get();
        if (sa != null && !sa.isFinishing() && isAdded()) {
            hideWaitA();
        }
    }


    /**
     * Second stage: opens an MQTT connection authenticated by the signed certificate and the CSR's
     * private key, then subscribes to the account's data topic.
     */
    private void connect(String protocol, String host, int port, String sarahId, String clientId, String password){
        try {
            String url = String.format("%s://%s:%d", protocol, host, port);
            SarahLog.d(TAG,"ping msg:" + url);
            SarahLog.d(TAG,"client: " + clientId);
            final MqttClient dummyClient = new MqttClient(url, clientId, null);

            final MqttConnectOptions dummyOptions = new MqttConnectOptions();

            // If the socket factory cannot be built, the exception is only printed and the
            // connection goes ahead without it.
            try {
                SocketFactory sf= SslUtil.getSocketFactory(getContext(), sslResponse.getSignedCSR(), csrObject.getPrivateKey(), "sarah");
                dummyOptions.setSocketFactory(sf);
            } catch (Exception e) {
                e.printStackTrace();
            }


            SarahLog.d(TAG,"+++ connect (test) URI: " + dummyClient.getServerURI());
            SarahLog.d(TAG,"+++ connect (test) ClientId: " + dummyClient.getClientId());
            SarahLog.d(TAG,"+++ connect (test) mqttConnectOptions: " + dummyOptions.toString());

            // Start the connection
            dummyClient.connect(dummyOptions);

            // The topic is built from the sarahId in the enrollment reply, so each account listens
            // on its own data topic.
            dummyClient.subscribe("sarah/" + sarahId + "/v1/home/_data");


            // A connected client counts as proof that the certificate works: the tick is shown and
            // the test client is disconnected.
            if (dummyClient.isConnected()) {
                SarahLog.d(TAG,"connected standard!!!!!!!!");

                hideWaitShowTickForASecond();
                disconnectClient(dummyClient);
            }

            dummyClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                    SarahLog.d(TAG,"SSL CLIENT: connectionLost");
                }

                @Override
                public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {

                    // Payloads on the data topic are AES-encrypted with the session key; decrypt
                    // returns the raw bytes if decryption fails.
                    byte[] encrypted = mqttMessage.getPayload();
                    byte[] decrypted = decrypt(encrypted);

                    SarahLog.d(TAG,"SSL CLIENT: messageArrived: " + s + " payload: " + mqttMessage.toString() + " decrypted: " + new String(decrypted, "UTF-8"));

                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    SarahLog.d(TAG,"SSL CLIENT: deliveryComplete");
                }
            });


        } catch (MqttException e) {
            e.printStackTrace();
            hideWaitWithText();
            showError(getString(R.string.NO_CONNECTION_TITLE));
        }

    }

    /**
     * Unwraps the session key with the CSR's private key, then AES-encrypts the payload; on any
     * AES failure the original bytes are returned unchanged. Needs both csrObject and sslResponse
     * set.
     */
    private byte[] encrypt(byte[] payload){
        byte[] encrypt = payload;
        byte[] sessionKey = Crypto.decryptFromBase64(csrObject.getPrivateKey(), sslResponse.getContentEncryptionKey());
        try {
            encrypt = AES.encrypt(payload, sessionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypt;

    }

    /**
     * Mirror of encrypt: the same unwrapped session key, and on failure the input bytes come back
     * as they were.
     */
    private byte[] decrypt(byte[] payload){
        byte[] decrypted = payload;
        byte[] sessionKey = Crypto.decryptFromBase64(csrObject.getPrivateKey(), sslResponse.getContentEncryptionKey());
        try {
            decrypted = AES.decrypt(payload, sessionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decrypted;

    }

    /**
     * First stage: runs on a new thread because the MQTT connect and publish calls block. The
     * progress box and the error reset are posted to the handler before the thread starts.
     */
    private void initialConnect(String protocol, String initialHost, int initialPort, String clientId, String password) {
        showWaitWithText();
        hideError();

        Thread initialConnector = new Thread(new Runnable() {
            @Override
            public void run() {

                // A fresh key pair and CSR for each attempt; the later steps read csrObject, so it
                // must be set before any reply can arrive.
                csrObject = Crypto.generateCSR();

                try {
                    String url = String.format("%s://%s:%d", protocol, initialHost, initialPort);
                    final MqttClient dummyClient = new MqttClient(url, clientId, null);

                    final MqttConnectOptions dummyOptions = new MqttConnectOptions();
                    // Username and password go in the connect options, so this stage authenticates
                    // with the typed credentials rather than a certificate.
                    dummyOptions.setUserName(clientId);
                    dummyOptions.setPassword(password.toCharArray());

                    SarahLog.d(TAG,"+++ connect (test) URI: " + dummyClient.getServerURI());
                    SarahLog.d(TAG,"+++ connect (test) ClientId: " + dummyClient.getClientId());
                    SarahLog.d(TAG,"+++ connect (test) mqttConnectOptions: " + dummyOptions.toString());

                    // Start the connection
                    dummyClient.connect(dummyOptions);

                    if (dummyClient.isConnected()) {
                        SarahLog.d(TAG,"connected !!!!!!!!");

                        // The timeout starts only after a successful connect; connection failures
                        // go to the outer catch instead.
                        pingMessageHandler.postDelayed(pingMessageRunnable, Constants.SSL_TIMEOUT);

                        // The callback is set before the request is published so the reply is
                        // handled when it comes in.
                        dummyClient.setCallback(new MqttCallback() {
                            @Override
                            public void connectionLost(Throwable throwable) {
                                SarahLog.d(TAG,"xxx connectionLost");
                                disconnectClient(dummyClient);
                                hideWaitWithText();
                                // A dropped connection disconnects the client and shows a
                                // connection error.
                                showError(getString(R.string.NO_CONNECTION_TITLE));
                            }

                            @Override
                            public void messageArrived(String s, MqttMessage message) throws Exception {
                                SarahLog.d(TAG,"xxx message errived");
                                SarahLog.d(TAG,"messageArrived: " + message.toString());

                                // Everything on "sarah/#" arrives here; messages whose
                                // correlation_id differs from pingMessage's, such as other
                                // clients' traffic, are ignored.
                                JSONObject jo = new JSONObject(message.toString());
                                // Only the answer to this client's own request counts
                                if (pingMessage == null || !pingMessage.getCorrelationId().equals(jo.optString("correlation_id"))) {
                                    return;
                                }

                                try {
                                    // The reply's "data" object becomes an SSLResponse holding the
                                    // sarahId, client id, signed CSR and encrypted content key.
                                    sslResponse = Utils.gson().fromJson(jo.getJSONObject("data").toString(), SSLResponse.class);

                                    SarahLog.d(TAG,"base 64: " + sslResponse.getContentEncryptionKey());
                                    SarahLog.d(TAG,"decrytp size: " + Crypto.decryptFromBase64(csrObject.getPrivateKey(), sslResponse.getContentEncryptionKey()).length);

                                    String host = "mq.broker.example";
                                    int port = Data.MQTT_SSL_PORT;
                                    String protocol = Data.MQTT_SSL_PROTOCOL;

                                    // The credential-based client is dropped before the
                                    // certificate-based connection is opened.
                                    disconnectClient(dummyClient);
                                    // The second stage uses the fixed SSL host, Data.MQTT_SSL_PORT
                                    // and Data.MQTT_SSL_PROTOCOL, plus the ids from the reply.
                                    connect(protocol, host, port, sslResponse.getSarahId(), sslResponse.getClientId(), password);

                                } catch (Exception e) {
                                    SarahLog.d(TAG,"bb: " + e.toString());
                                    // Clearing sslResponse keeps the Done button from saving a
                                    // half-parsed result.
                                    sslResponse = null;
                                    hideWaitWithText();
                                    showError(getString(R.string.NO_CONNECTION_TITLE));
                                }


                                // Removing all callbacks cancels the pending timeout, so a matched
                                // reply never reports a timeout, whether it parsed or not.
                                if (pingMessageHandler != null) {
                                    SarahLog.d(TAG,"will remove callbacks");
                                    pingMessageHandler.removeCallbacksAndMessages(null);
                                }
                                disconnectClient(dummyClient);
                            }

                            @Override
                            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                                SarahLog.d(TAG,"Dummy client: deliveryComplete");
                            }
                        });

                        // The request carries the typed credentials, the CSR's client id as sender
                        // and client id, the public key, the CSR itself and device details.
                        SSLParams params = new SSLParams();
                        params.setUserLogin(clientId);
                        params.setUserPassword(password);
                        params.setSender(csrObject.getClientId());
                        params.setClientId(csrObject.getClientId());
                        params.setClientPk(csrObject.getPublicKeyAsString());
                        params.setClientKeyCsr(csrObject.getCSR());
                        // ANDROID_ID serves as the device GUID, with the model and OS release as
                        // name and type.
                        String deviceGuidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        params.setDeviceGUID(deviceGuidId);
                        params.setDeviceName(Build.MODEL);
                        params.setDeviceType(Build.VERSION.RELEASE + ", Android");


                        Message msg = new Message("add", clientId, params);
                        String topic = "sarah";
                        MqttMessage mqttMessage = new MqttMessage();
                        String msgString = Utils.gson().toJson(msg);
                        mqttMessage.setPayload(msgString.getBytes());

                        try {
                            // pingMessage is assigned before publishing so an immediate reply can
                            // already be matched against it.
                            pingMessage = msg;
                            dummyClient.publish(topic, mqttMessage);
                            // Subscribing to the wildcard lets the reply arrive on any topic under
                            // "sarah/".
                            dummyClient.subscribe("sarah/#");

                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in this stage, including the connect, shows a connection error
                    // through the main handler.
                    pingMessageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                hideWaitWithText();
                                showError(getString(R.string.NO_CONNECTION_TITLE));
                            }
                        }
                    });

                }
            }


        });

        initialConnector.start();

    }

    /**
     * Disconnect and close are posted to the handler and any exception is printed; the client must
     * not be used after this.
     */
    private void disconnectClient(final MqttClient client){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SarahLog.d(TAG,"trying to disconnect the client");
                    client.disconnect();


                    SarahLog.d(TAG,"trying to close the client");
                    client.close();

                    SarahLog.d(TAG,"client disconnected and closed");
                } catch (MqttException e) {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    @Override
    public void messageArrived(Message message) {
        SarahLog.d(TAG,"messageArrived in AddSarahFragment " + message.getType());
        // An error message hides the wait, shows the server's text and disconnects the shared
        // Sarah connection.
        if (message.isError()) {
            hideWait();
            ErrorMessage data = (ErrorMessage) message.getData();
            showError(data.getMessage());
            Sarah.getInstance().disconnect();
        }

        // Replies are matched by correlation to the stored request and by type.
        if (message.isCorrelated(pingMessage)
                && message.getType().equals("ping_response")) {
            hideWait();
        }

        if (message.isCorrelated(connectMessage)
                && message.getType().equals("confirm_client")) {
            hideWait();

            SarahLog.d(TAG,"confirm_client !!!!!!!!!!!!!!!");
        }
    }

    /**
     * Shows the message and outlines the username, password, server field and server button in
     * red.
     */
    private void showError(final String errorMessageString) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    errorMessage.setText(errorMessageString);
                    errorMessage.setVisibility(View.VISIBLE);

                    usernameEditText.setBackgroundResource(R.drawable.rounded_neon_red_outline_r4);
                    passwordEditText.setBackgroundResource(R.drawable.rounded_neon_red_outline_r4);
                    serverEditText.setBackgroundResource(R.drawable.rounded_neon_red_outline_r4_left);

                    serverSelectButton.setBackgroundResource(R.drawable.rounded_neon_red_right);
                }
            }
        });
    }

    /**
     * Undoes showError by restoring the grey outlines and the blue server button; called on every
     * text change and at each login start.
     */
    private void hideError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    errorMessage.setVisibility(View.GONE);

                    usernameEditText.setBackgroundResource(R.drawable.rounded_grey_outline_r4);
                    passwordEditText.setBackgroundResource(R.drawable.rounded_grey_outline_r4);
                    serverEditText.setBackgroundResource(R.drawable.rounded_grey_outline_r4_left);

                    serverSelectButton.setBackgroundResource(R.drawable.rounded_blue_right);
                }
            }
        });
    }

    private void checkTextEntered() {
        // For example, with the account, username and password filled but the server empty,
        // allowToCheck is false and login stays disabled.
        boolean allowToCheck = accountNameEditText.length() >= MIN_CHARACTERS && usernameEditText.length() >= MIN_CHARACTERS
                && passwordEditText.length() >= MIN_CHARACTERS && serverEditText.length() >= MIN_CHARACTERS;

        loginButton.setEnabled(allowToCheck);
        hideError();
    }

    /**
     * Shared by all four fields; only afterTextChanged acts, so each edit rechecks the button
     * state and clears any error.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkTextEntered();
        }
    };

    /**
     * Sends one encrypted ping on an account's data topic, then schedules its step on the
     * fragment's handler.
     */
    private class PingSender {
        private MqttClient client;

        /**
         * Each run of step only re-posts itself 5000 ms later on the handler.
         */
        private Runnable step = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(step, 5000);
            }
        };

        private String sarahId;
        private String clientId;

        public PingSender(MqttClient client, String sarahId, String clientId){
            this.client = client;
            this.sarahId = sarahId;
            this.clientId = clientId;
        }

        /**
         * Builds a "ping" Message from empty Parameters and serializes it with the shared Gson
         * instance.
         */
        public void start(){
            String topic = "sarah/" + sarahId + "/v1/home/_data";
            Parameters parameters = new Parameters();
            Message msg = new Message("ping", clientId, parameters);
            String msgString = Utils.gson().toJson(msg);

            MqttMessage mqttMessage = new MqttMessage();
            // The ping is encrypted with the session key from the enrollment reply, so sslResponse
            // and csrObject must be set before start.
            byte[] encrypt = encrypt(msgString.getBytes());
            mqttMessage.setPayload(encrypt);
            try {
                client.publish(topic, mqttMessage);
            } catch (MqttException e) {
                e.printStackTrace();
            }

            // A publish failure is only printed, and step is scheduled either way.
            handler.post(step);
        }

    }
}
