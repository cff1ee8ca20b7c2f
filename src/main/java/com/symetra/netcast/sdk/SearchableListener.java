package com.symetra.netcast.sdk;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Arrays;

class SearchableListener {
	private static final String TAG = "SearchableListener";
	
	MulticastSocket mSocket = null;
	String mFunction = "";
	InetAddress mGroup = null;
	InetSocketAddress mFunctionAddress = null;
	boolean mPendingStop = false;

	public SearchableListener(String function, InetSocketAddress functionAddr) {
		this.mFunction = function;
		this.mFunctionAddress = functionAddr;
	}
	
	public synchronized boolean start() {
		try {
			// Any setup failure closes a partly built socket and returns false, leaving isStarted
			// false.
			mSocket = new MulticastSocket(1900);
			mGroup = InetAddress.getByName("239.255.255.250");
			// A TTL of 3 limits how many hops the notify datagrams travel.
			mSocket.setTimeToLive(3);
			mSocket.joinGroup(mGroup);
		} catch (Exception e) {
			if (mSocket != null)
				mSocket.close();
			mSocket = null;
			mGroup = null;
			return false;
		}
		
		mPendingStop = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "start listening!");
				byte[] buf = new byte[1024];
				// The one packet is reused, and datagrams longer than 1024 bytes are truncated.
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					// This loop reads mSocket without the lock, and closing it from stop makes
					// receive throw, which ends the thread quietly.
					while (!mPendingStop) {
						Log.d(TAG, "receiveding");
						mSocket.receive(packet);
						if (packet.getLength() > 0) {
							byte[] packetData = Arrays.copyOf(packet.getData(), packet.getLength());
							String message = CodecUtils.decodeString(packetData);
							Log.d(TAG, "received message:" + message);
							handleBroadcast(message);
						}
					}
				} catch (SocketException e) {
				} catch (IOException e) {
				} catch (RuntimeException e) {
					// stop() came while a search was answered, and sendNotify found no socket.
				}
			}
		}).start();
		
		return true;
	}
	
	public synchronized void stop() {
		mPendingStop = true;
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}
	
	public synchronized boolean isStarted() {
	    if(mSocket != null)
	        return true;
	    else
	        return false;
	}
	
	private void handleBroadcast(String broadcast) {
		// "search-player" splits into search and player, and only parts[1] is compared, so a
		// function containing '-' never matches.
		if (broadcast.startsWith("search-")) {
			String[] parts = broadcast.split("-");
			if (parts.length < 2)
				return;
			String function = parts[1];
			if (function.equals(mFunction))
				sendNotify();
		}
	}

	public synchronized void sendNotify() {
		if (mSocket == null)
			throw new RuntimeException("Can not send notfiy when not started.");
		byte[] result = CodecUtils.encodeString(
				"notify-" + mFunction + "-" + mFunctionAddress.getAddress().getHostAddress() + ":" + mFunctionAddress.getPort());
		DatagramPacket sendPacket = null;
		Log.d(TAG, "sending notify!");
		sendPacket = new DatagramPacket(result, result.length, mGroup, 1900);
		// Each of the five sends is tried on its own, and IOExceptions are ignored.
		for (int i = 0; i < 5; i++) {
			try {
				mSocket.send(sendPacket);
			} catch (IOException e) {
			}
		}
	}
	
}
