/*
 * Finds servers on the local network by UDP broadcast and lets the user pick one, writing its MQTT
 * host into the given EditText. openServerList starts a background thread that sends the request
 * and collects parsed ServerInfo replies into responses. A Handler on the calling thread fires
 * after Constants.BROADCAST_TIMEOUT: it removes repeated Sarah ids, then selects a single result,
 * shows a radio-list dialog or offers a retry. It also clears waitForResponse and closes the
 * socket, which ends the receive loop. The responses list is the state shared by both threads and
 * is guarded by synchronizing on it.
 */
package com.zalvinia.sarah.utils;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.ServerInfo;
import com.zalvinia.sarah.dialogs.ListDialogFragment;
import com.zalvinia.sarah.views.ClimatePopupListItem;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BroadcastManager {
    private static final String TAG = "BroadcastManager";
    /**
     * Raw replies, appended by the receiver thread and read by the timeout runnable, in both cases
     * while holding this list's lock.
     */
    private List<ServerInfo> responses = new ArrayList<>();
    /**
     * Replies left after removing repeated Sarah ids; the dialog list is built from these.
     */
    private List<ServerInfo> serverInfos = new ArrayList<>();

    private SarahActivity activity;
    private EditText serverEditText;
    private ListDialogFragment dialog;
    /**
     * Loop condition of the receiver thread; set true before the thread starts and false when the
     * timeout fires or the receive fails.
     */
    private boolean waitForResponse;
    private DatagramSocket socket;
    /**
     * The chosen server, set by auto-selection or by the dialog's accept action; null until then.
     */
    private ServerInfo serverInfo;

    public BroadcastManager(SarahActivity activity, EditText editText) {
        this.activity = activity;
        serverEditText = editText;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Must be called on a thread with a Looper, since the Handler below binds to the current
     * thread's looper and the timeout runnable runs there.
     */
    public void openServerList() {
        activity.showWait();
        waitForResponse = true;

        // Cleared so replies from an earlier search are not mixed in.
        synchronized (responses) {
            responses.clear();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendBroadcastRequest();
            }
        });
        thread.start();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (responses) {
                    // Exclude duplicates
                    serverInfos.clear();
                    // Keeps the first reply for each Sarah id. For example, a server that answers
                    // both broadcasts adds two entries, and only the first is kept. An exception
                    // thrown while comparing ids, such as from a reply whose own id is null, is
                    // caught and that reply is skipped.
                    for (ServerInfo br : responses) {
                        if (br != null) {
                            boolean found = false;
                            try {
                                for (ServerInfo result : serverInfos) {
                                    if (br.getSarahId().equals(result.getSarahId())) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    serverInfos.add(br);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (serverInfos.size() > 0) {
                        if (serverInfos.size() > 1) {
                            showServersDialog();
                        } else {
                            // Autoselect the result in case there is only one Sarah
                            serverInfo = serverInfos.get(0);
                            serverEditText.setText(serverInfo.getMqttHost());
                        }
                    } else {
                        // When nothing was found, the question dialog's positive button starts the
                        // whole search again.
                        activity.showQuestion(
                                activity.getString(R.string.SARAH_TITLE),
                                activity.getString(R.string.LOGIN_SERVER_NOT_FOUND),
                                R.string.GENERAL_BTN_OK,
                                R.string.GENERAL_BTN_CANCEL,
                                R.drawable.icn_login_nosarah,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            openServerList();
                                        }
                                    }
                                }
                        );
                    }
                }

                // Closing the socket makes the blocked receive throw, which ends the background
                // thread through its catch block.
                if (socket != null) {
                    socket.close();
                }
                waitForResponse = false;

                activity.hideWait();
            }
        }, Constants.BROADCAST_TIMEOUT);
    }

    /**
     * Walks every interface and returns the last non-loopback address whose interface display name
     * contains wlan0, eth0 or ap0. Returns null when none matches or listing the interfaces fails.
     */
    private InetAddress getIpAddress() {
        InetAddress myAddr = null;
        try {
            Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces();
            while (networkInterface.hasMoreElements()) {
                NetworkInterface singleInterface = networkInterface.nextElement();
                Enumeration<InetAddress> IpAddresses = singleInterface.getInetAddresses();
                while (IpAddresses.hasMoreElements()) {
                    InetAddress inetAddress = IpAddresses.nextElement();
                    if ((!inetAddress.isLoopbackAddress())) {
                        if((singleInterface.getDisplayName().contains("wlan0")) ||
                                (singleInterface.getDisplayName().contains("eth0")) ||
                                (singleInterface.getDisplayName().contains("ap0"))){
                            myAddr = inetAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            SarahLog.d(TAG, e.toString());
        }
        return myAddr;
    }

    /**
     * Returns the first non-null broadcast address among the interface's addresses. IPv6 entries
     * have no broadcast address and are passed over. Returns null when none is found or on
     * SocketException.
     */
    private InetAddress getBroadcast(InetAddress inetAddr) {

        InetAddress iAddr = null;

        try {

            NetworkInterface temp = NetworkInterface.getByInetAddress(inetAddr);

            List<InterfaceAddress> addresses = temp.getInterfaceAddresses();

            for (InterfaceAddress inetAddress : addresses) {
                iAddr = inetAddress.getBroadcast();

                if (iAddr != null)
                    break;
            }

            SarahLog.d(TAG, "iAddr=" + iAddr);
            return iAddr;

        } catch (SocketException e) {

            e.printStackTrace();
            SarahLog.d(TAG, "getBroadcast" + e.getMessage());
        }

        return null;
    }

    /**
     * Runs on the background thread started by openServerList.
     */
    private void sendBroadcastRequest() {
        try {
            //Open a random port to send the package
            socket = new DatagramSocket();
            socket.setBroadcast(true);

            InetAddress address = getBroadcast(getIpAddress());

            // Replies longer than 4096 bytes are cut to the buffer size.
            byte[] buf = new byte[4096];
            // One packet is reused for every receive; getLength gives the size of the latest
            // datagram only.
            DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
            byte[] sendData = Constants.BROADCAST_MESSAGE.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, Constants.BROADCAST_PORT);
            // The request is sent twice, so a server may reply twice; those repeats are removed
            // later by Sarah id.
            socket.send(sendPacket);
            SarahLog.d(TAG, "Broadcast (1) sent to: " + address.toString());
            socket.send(sendPacket);
            SarahLog.d(TAG, "Broadcast (2) sent to: " + address.toString());

            // Wait for responses from various network sarahs
            // Stop waiting in UI thread after 5 seconds

            while (waitForResponse) {
                // Blocks until a datagram arrives. waitForResponse is checked again only after
                // each reply, so the wait is normally ended by the socket being closed.
                socket.receive(receivePacket);
                String response = new String(receivePacket.getData(), 0, receivePacket.getLength());
                SarahLog.d(TAG, "Broadcast response received: " + response);

                // Parse response
                ServerInfo serverInfo = null;
                try {
                    serverInfo = Utils.gson().fromJson(response, ServerInfo.class);
                    // A missing IP falls back to the sender's address, and a missing host falls
                    // back to the IP. For example, a reply with an empty host and no IP ends up
                    // with the sender's address as its MQTT host.
                    String host = serverInfo.getMqttHost();
                    String ip = serverInfo.getMqttIp();
                    if ((ip == null) || (ip.length() == 0))
                        ip = receivePacket.getAddress().getHostAddress();   // store IP from message sender
                    if ((host == null) || (host.length() <= 0)) {
                        if ((ip != null) && (ip.length() > 0)) {
                            serverInfo.setMqttHost(ip);
                        }
                    } else {
                        // Host name is provided, try to resolve it
                        if ((ip != null) && (ip.length() > 0)) {
                            try {
                                // On success the resolved address is only logged and the host name
                                // is kept; on failure the host is replaced by the IP.
                                InetAddress addr = InetAddress.getByName(host);
                                SarahLog.d(TAG, "Host name " + host + " resolved to: " + addr.getHostAddress());
                            } catch (Exception e) {
                                // Couldn't resolve, use the IP address
                                SarahLog.d(TAG, "Couldn't resolve host name: " + host + " using IP: " + ip);
                                serverInfo.setMqttHost(ip);
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                // If parsing throws, serverInfo stays null and the reply is dropped. If a later
                // step throws after parsing succeeded, the reply is still added.
                if (serverInfo != null) {
                    //As responses are added in this thread and processed in the different thread,
                    // synchronize the update on the list.
                    synchronized (responses) {
                        responses.add(serverInfo);
                    }
                }
            }

            // Reached only when the loop ends because waitForResponse became false between
            // replies.
            socket.close();
            socket = null;
            SarahLog.d(TAG, "Broadcast socket closed.");
        } catch (Exception e) {
            // Any failure lands here, including the exception caused by the timeout closing the
            // socket. The flag and the socket field are both cleared.
            SarahLog.d(TAG, e.getLocalizedMessage());
            waitForResponse = false;
            socket = null;
        }
    }

    /**
     * Shows the list dialog. Accepting copies the first checked item's host and ServerInfo; the
     * list itself is filled once the dialog reports its list view is ready.
     */
    private void showServersDialog() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        dialog = ListDialogFragment.newInstance(
                activity.getString(R.string.SARAH_TITLE),
                activity.getString(R.string.GENERAL_BTN_CANCEL),
                activity.getString(R.string.GENERAL_BTN_OK));
        dialog.setListener(new ListDialogFragment.Listener() {
            @Override
            public void accepted() {
                for (BroadcastResponseItem item : items) {
                    if (item.isChecked()) {
                        serverEditText.setText(item.serverInfo.getMqttHost());
                        serverInfo = item.serverInfo;
                        break;
                    }
                }
            }

            @Override
            public void listViewReady(StickyListHeadersListView listView) {
                setupServersList(listView);
            }
        });
        dialog.show(fragmentManager, "ggg");
    }

    /**
     * Built from serverInfos each time the dialog's list is set up. It is shared by the adapter,
     * the accept action and the right-button state.
     */
    private ArrayList<BroadcastResponseItem> items;

    /**
     * The right button is enabled only while at least one item is checked.
     */
    private void updateRightDialogButton() {
        if (dialog != null) {
            boolean enabled = false;
            for (BroadcastResponseItem item : items) {
                if (item.isChecked()) {
                    enabled = true;
                    break;
                }
            }
            dialog.enableRightButton(enabled);
        }

    }

    private void setupServersList(StickyListHeadersListView serversListView) {
        items = new ArrayList<>();
        for (ServerInfo response : serverInfos) {
            items.add(new BroadcastResponseItem(response));
        }
        serversListView.setAdapter(new RadioListAdapter());
    }

    private class BroadcastResponseItem implements ClimatePopupListItem.Checkable {

        private boolean checked;
        private ServerInfo serverInfo;

        public BroadcastResponseItem(ServerInfo serverInfo) {
            this.serverInfo = serverInfo;
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
            updateRightDialogButton();
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public String getLabel() {
            return serverInfo.getSarahName();
        }
    }

    /**
     * Every row returns header id 0 with an empty view, so the list shows no separate sections.
     */
    private class RadioListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            return activity.getReusableView(convertView, R.layout.empty_view, parent);
        }

        @Override
        public long getHeaderId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the hash of each Sarah id, which is unique after duplicates are
            // removed unless two hashes collide.
            return items.get(position).serverInfo.getSarahId().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SarahLog.d(TAG, "getView " + position);
            final BroadcastResponseItem sm = (BroadcastResponseItem) getItem(position);
            // A new row view is created on every call and convertView is ignored, so rows are not
            // recycled.
            convertView = new ClimatePopupListItem(activity, sm);
            ((ClimatePopupListItem) convertView).setListener(new ClimatePopupListItem.CheckedListener() {
                @Override
                public void checked() {
                    // Gives radio behaviour: checking one row unchecks all the others. Each
                    // setChecked recomputes the button state, and notifyDataSetChanged redraws the
                    // rows.
                    for (BroadcastResponseItem i : items) {
                        i.setChecked(i == sm);
                    }

                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }
}
