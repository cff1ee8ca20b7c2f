package com.symetra.netcast.sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerSearcher {

    private static final String TAG = "ServerSearcher";

    /**
     * Sends the search requests; bound to port 1900 and joined to the multicast group, opened in
     * startSearch and closed by doStop.
     */
    MulticastSocket mSocket = null;
	/**
	 * Receives notify replies on port 9738; closing it in doStop is what wakes the result thread
	 * out of a blocking receive.
	 */
	DatagramSocket mReceiveSocket = null;
    InetAddress mGroup = null;
    IOnSearchResultListener mListener = null;
    private WifiManager mWifiManager = null;
    /**
     * Every access-point device gets this fixed address and AP_PORT, whatever SSID it was found
     * under.
     */
    private final String AP_IP = "192.168.1.1";
    private final int AP_PORT = 8888;
    /**
     * Prefixes compared case-insensitively against the first eight characters of a BSSID by
     * matchDevice.
     */
    private String[] maclist = { "98:3b:16", "02:1a:11" };
    /**
     * Filled by the result thread, including through searchDevices, which only that thread calls;
     * the whole list goes to onResultList at the end of a run.
     */
    ArrayList<CastDevice> mCastList = new ArrayList<CastDevice>();
    // Access points already reported, by BSSID, within this run only.
    ArrayList<String> mFoundBssids = new ArrayList<String>();
    /**
     * Token sent in the "search-" request and required as the second field of every accepted
     * notify message.
     */
    String mFunction = "";
    Thread mSearchThread = null;
    Thread mResultThread = null;
    CastContext mContext;
    /**
     * Volatile so the stop request written by doStop on one thread is seen by the loops on the
     * others.
     */
    volatile boolean mPendingExit = false;

    public synchronized boolean startSearch(CastContext context,
            IOnSearchResultListener listener) {
        if (isSearching()) {
            return true;
        }

        mContext = context;
        mListener = listener;
        mFunction = "ssdp";
        mPendingExit = false;

        // start
        if (mListener != null) {
            // Called before the sockets are opened, so it still runs when startSearch then returns
            // false.
            mListener.onStart();
        }

        // init socket
        try {
            mSocket = new MulticastSocket(1900);
            mReceiveSocket = new DatagramSocket(9738);
            mGroup = InetAddress.getByName("239.255.255.250");
            // TTL 3 limits how many router hops the multicast requests may cross.
            mSocket.setTimeToLive(3);
            mSocket.joinGroup(mGroup);
        } catch (Exception e) {
            // On failure both sockets are closed and the fields reset; mSearchThread stays null,
            // so isSearching is false and a later call can retry.
            if (mSocket != null) {
                mSocket.close();
            }
            if (mReceiveSocket != null) {
            	mReceiveSocket.close();
            }
            mSocket = null;
            mReceiveSocket = null;
            mGroup = null;
            return false;
        }

        // start thread
        mSearchThread = new Thread(mSearchingRunnable);
        mResultThread = new Thread(mResultRunnable);
        mSearchThread.start();
        mResultThread.start();
        return true;
    }

    Runnable mResultRunnable = new Runnable() {
        @Override
        public void run() {
            // Addresses already reported in this run; InetSocketAddress equality on host and port
            // keeps a repeated notify from producing a second device.
            ArrayList<InetSocketAddress> founds = new ArrayList<InetSocketAddress>();
            CastDevice castDevice = null;
            mWifiManager = (WifiManager) mContext.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            mCastList.clear();
            mFoundBssids.clear();

            while (!mPendingExit) {
                // Runs once per loop pass, and the receive below blocks, so Wi-Fi scans happen
                // only after each datagram or failed receive, not on a timer.
                searchDevices();
                byte[] buf = new byte[256];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                	if (mReceiveSocket == null) {
                		Log.d(TAG, "socket is null, find the reason!!!");
                		continue;
                	}
                    mReceiveSocket.receive(packet);
                } catch (IOException e) {
                    // We can get here when the receive socket is closed by doStop().
                    EMCLog.e(TAG, "Failed receive something, try later");
                    // After doStop closes the socket the receive fails, and the loop condition
                    // then sees mPendingExit and ends; the 500 ms sleep keeps other receive errors
                    // from spinning.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }

                int len = packet.getLength();
                if (len <= 0) {
                    EMCLog.d(TAG, "Received datagram with length < 0");
                    continue;
                }
                Log.d(TAG, "address:" + packet.getAddress().getHostAddress());
                String text = CodecUtils.decodeString(Arrays.copyOf(
                        packet.getData(), len));

                Log.d(TAG, "Received a broadcast:" + text);
                
                // Test if the broadcast content contains right header.
                // Message format: notify-${function}-${name}:${port}
                String[] parts = text.split("-");
                // Splitting on "-" means a name containing a hyphen yields more than three parts
                // and is dropped. Example: "notify-ssdp-Living:5000" gives ["notify", "ssdp",
                // "Living:5000"].
                if (parts.length != 3) {
                    continue;
                }
                if (!parts[0].equals("notify")) {
                    continue;
                }
                if (!parts[1].equals(mFunction)) {
                    continue;
                }

                parts = parts[2].split(":");
                InetSocketAddress found = null;
                if (parts.length == 2) {
                    try {
                        // A non-numeric port, or one outside 0 to 65535 rejected by
                        // InetSocketAddress, leaves found null and the message is skipped.
                        int port = Integer.parseInt(parts[1]);
                        String host = packet.getAddress().getHostAddress();
                        found = new InetSocketAddress(host, port);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                Log.d(TAG, "found " + found);
                // Network devices are recorded only when a listener is set.
                if (found != null && mListener != null) {
                	if (!founds.contains(found)) {
                        Log.d(TAG, "Adding "
                                + found + " to result set and notify the listener");
                        founds.add(found);
                        castDevice = new CastDevice(
                        		(Inet4Address)found.getAddress(), found.getPort());
                        if (parts[0] == null) {
                            castDevice.setFriendlyName("UnTitled device");
                        } else {
                            castDevice.setFriendlyName(parts[0]);
                        }
                        
                        castDevice.setAp(false);
                        mCastList.add(castDevice);
                        Log.d(TAG, "ready to cast devices:"
                                + castDevice.getFriendlyName());
                        
                        mListener.onResult(castDevice);
                    }
                }
            }

            // Reached only once mPendingExit is set, so the final list and onFinish arrive once
            // per run, on this thread.
            if (mListener != null) {
                mListener.onResultList(mCastList);
                mListener.onFinish();
                Log.e(TAG, "onFinish...");
            }

            Log.e(TAG, "result thread exited");
        }
    };

    Runnable mSearchingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
            	// build socket payload and start broadcasting
                byte[] buf = CodecUtils.encodeString("search-" + mFunction);
                // send 10 times
                DatagramPacket sendPacket = new DatagramPacket(buf, buf.length,
                        mGroup, 1900);
                // Ten sends 500 ms apart bound the active search to about five seconds; the flag
                // check lets stop end it early, and the interrupt from doStop cuts a sleep short.
                for (int i = 0; i < 10; i++) {
                    if (mPendingExit) {
                        break;
                    }
                    Log.e(TAG, "broadcasting...");
                    mSocket.send(sendPacket);
                    String text = CodecUtils.decodeString(Arrays.copyOf(
                            sendPacket.getData(), sendPacket.getLength()));
                    Log.d(TAG, "send message:" + text);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException e) {
            } finally {
                // Runs however the loop ends, including a send failure: it flags the result thread
                // to exit and closes the sockets to release its receive; join is false because a
                // thread cannot join itself.
                doStop(false);
            }

            Log.e(TAG, "searching thread exited");
        }
    };

    public synchronized boolean isSearching() {
        // True from startSearch until doStop clears mSearchThread, which happens when the sender
        // loop ends, even while the result thread is still finishing.
        if (mSearchThread != null) {
            return true;
        }

        return false;
    }

    public synchronized void stop() {
        if (isSearching()) {
            // With join true, returns only after both threads recorded at that moment have ended.
            doStop(true);
        }
    }

    private void doStop(boolean join) {
        mPendingExit = true;
        // Each field is read once into a local: the search thread's own doStop(false) may clear
        // them while stop() runs.
        Thread searchThread = mSearchThread;
        if (searchThread != null) {
            // Wakes the sender from its 500 ms sleep so it sees the flag without waiting.
            searchThread.interrupt();
        }

        boolean interrupted = true;
        // Retries the joins if the calling thread is interrupted while waiting, so this does not
        // return with a joined thread still running.
        while (interrupted && join) {
            try {
                if (searchThread != null) {
                    searchThread.join();
                }
                Thread resultThread = mResultThread;
                if (resultThread != null) {
                    resultThread.join();
                }
                interrupted = false;
            } catch (InterruptedException e) {
                interrupted = true;
                e.printStackTrace();
            }
        }
        mSearchThread = null;
        mResultThread = null;

        // After the joins, the sender's own doStop(false) has finished, so these fields are
        // normally already null here.
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
    		mSocket = null;
        }
        socket = mReceiveSocket;
        if (socket != null) {
            socket.close();
    		mReceiveSocket = null;
    	}
        
        Log.e(TAG, "finished broadcast");
    }
    
    /**
     * onStart runs on the caller of startSearch; onResult, onResultList and onFinish run on the
     * result thread.
     */
    public interface IOnSearchResultListener {

        void onStart();

        void onResult(CastDevice result);

        void onResultList(ArrayList<CastDevice> list);

        void onFinish();
    }

    private void searchDevices() {
        List<ScanResult> listResult = null;
        InetSocketAddress apAddress = null;

        // Scan results are read right after requesting a scan, so they may come from an earlier
        // scan; when startScan returns false, this pass reports nothing and requests one more scan
        // inside the log line.
        if (mWifiManager.startScan()) {
            listResult = mWifiManager.getScanResults();
            if (listResult == null)
                return;
            for (ScanResult scanResult : listResult) {
                if (scanResult.SSID != null && scanResult.SSID.length() != 0) {
                    String bssid = scanResult.BSSID;
                    // Entries with an empty SSID are skipped, and each matching BSSID is reported
                    // once per run.
                    if (matchDevice(bssid) && !mFoundBssids.contains(bssid)) {
                        mFoundBssids.add(bssid);
                        apAddress = new InetSocketAddress(AP_IP, AP_PORT);
                        CastDevice castDevice = new CastDevice(
                                (Inet4Address) apAddress.getAddress(),
                                apAddress.getPort());

                        castDevice.setFriendlyName(scanResult.SSID);
                        castDevice.setAp(true);
                        mCastList.add(castDevice);
                        if (mListener != null) {
                            mListener.onResult(castDevice);
                        }
                        Log.d(TAG, "AP devices:"
                                + castDevice.getFriendlyName());
                    }
                }
            }
        } else {
            Log.d(TAG, "start scan:" + mWifiManager.startScan());
        }
    }

    private boolean matchDevice(String mac) {
        for (String macadd : maclist) {
            // Example: "98:3B:16:aa:bb:cc" matches "98:3b:16"; mac must hold at least eight
            // characters or substring throws.
            if (mac.substring(0, 8).equalsIgnoreCase(macadd)) {
                return true;
            }
        }
        return false;
    }
}
