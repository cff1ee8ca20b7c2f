/*
 * Delivers incoming messages to attached MessageStreams by namespace and writes outgoing messages
 * through the owning ApplicationSession's connection. The session creates the channel after a
 * successful start and hands it each message outside the ".meta" namespace, while streams register
 * through attachMessageStream.
 */
package com.symetra.netcast.sdk;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationChannel {
    private static final String TAG = "ApplicationChannel";
    ArrayList<MessageStream> mStreams = new ArrayList<MessageStream>();
    ApplicationSession mSession = null;

	ApplicationChannel(ApplicationSession session) {
		mSession = session;
	}

    /**
     * Each stream whose namespace matches gets its own parse of the message text. If the text is
     * not a JSON object the method returns at once, so no later stream sees it either.
     */
    void onMessageReceived(NetcastMessage msg) {
        for (MessageStream ms : mStreams) {
            if (ms.getNamespace().equals(msg.getNamespace())) {
                JSONObject jmsg = null;
                try  {
                    jmsg = new JSONObject(msg.getMessage());
                } catch(JSONException e) {
                    EMCLog.e(TAG, "Message ingored. Not a JSON object: " + msg.getMessage());
                    return;
                }
                ms.onMessageReceived(jmsg);
            }
        }
    }

    /**
     * The contains check keeps a stream from being registered, or told about the channel, twice.
     */
    public void attachMessageStream(MessageStream stream) {
        if (!mStreams.contains(stream)) {
            stream.attachedToChannel(this);
            mStreams.add(stream);
        }
    }

    public void detachMessageStream(MessageStream stream) {
        if (mStreams.remove(stream)) {
            stream.detachedFromChannel();
        }
    }

    /**
     * Throws IllegalStateException unless the session, its connector and the connector's IoSession
     * all exist, as is the case before a start has connected or after a reset.
     */
    void sendMessage(NetcastMessage msg) {
        if ((mSession == null) || mSession.getConnector() == null ||
            (mSession.getConnector().getSession() == null)) {
            throw new IllegalStateException("Connection not established yet");
        }
        mSession.getConnector().getSession().write(msg);
    }
}
