/*
 * Base for per-namespace message handlers. Subclasses implement onMessageReceived, and sendMessage
 * serializes a JSONObject and sends it through the channel set by attachedToChannel, which
 * detachedFromChannel clears.
 */
package com.symetra.netcast.sdk;

import org.json.JSONObject;

/**
 * The app's end of one namespace of an application's messages. Attached to a session's channel,
 * it receives what the device sends in its namespace and sends in it.
 */
public abstract class MessageStream {
	private final String mNamespace;
	private ApplicationChannel mChannel = null;

	protected MessageStream(String namespace) {
		mNamespace = namespace;
	}

	public String getNamespace() {
		return mNamespace;
	}

	void attachedToChannel(ApplicationChannel channel) {
		mChannel = channel;
	}

	void detachedFromChannel() {
		mChannel = null;
	}

	/**
	 * Called on the session's network thread.
	 */
	public abstract void onMessageReceived(JSONObject message);

	/**
	 * Throws IllegalStateException while the stream is not attached to a channel.
	 */
	public void sendMessage(JSONObject message) {
		// Read once into a local, so the null check and the send use the same channel even if a
		// detach clears the field in between.
		ApplicationChannel channel = mChannel;
		if (channel == null) {
			throw new IllegalStateException("Stream is not attached to a channel");
		}
		channel.sendMessage(new NetcastMessage(mNamespace, message.toString()));
	}
}
