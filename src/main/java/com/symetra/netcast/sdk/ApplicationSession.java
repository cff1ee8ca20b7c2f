/*
 * Drives one application session on a cast device through four states: stopped, starting, started
 * and stopping. startSession and endSession change state under the object's own monitor, arm a
 * 5000 ms timeout and post network work to a private HandlerThread, which connects through
 * NetConnector and writes ".meta" JSON commands. Replies come back through mSessionIoHandler. In
 * the ".meta" namespace, commands drive the state machine, and a "~" prefix marks a response.
 * Every other namespace goes to the ApplicationChannel created on a successful start. Methods
 * ending in Locked expect getSyncRoot() to be held, and listener callbacks are posted to the main
 * looper.
 */
package com.symetra.netcast.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationSession {
	private static final String TAG = "ApplicationSession";
	
	public static interface Listener {
		void onSessionStarted(ApplicationMetadata appMetadata);
		void onSessionStartFailed(SessionError err);
		void onSessionEnded(SessionError err);
		void onAppDownloading(int percent);
	}

	private Listener mListener = null;
	private CastContext mContext = null;
	private CastDevice mDevice = null;

	private static final int STATE_STOPPED = 0;
	private static final int STATE_STARTING = 1;
	private static final int STATE_STARTED = 2;
	private static final int STATE_STOPPING = 3;
	private int mState = STATE_STOPPED;
	private SessionError mLastError = null;
	private ApplicationMetadata mAppMetadata = null;
	public ApplicationMetadata getApplicationMetadata() {
		return mAppMetadata;
	}

	/**
	 * Bound to the main looper, so every Listener callback runs on the main thread whichever
	 * thread produced the event.
	 */
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	private ApplicationChannel mChannel = null;
	public boolean hasChannel() {
		return (mChannel != null);
	}

	public ApplicationChannel getChannel() {
		return mChannel;
	}
	
	NetConnector mConnector = null;
	NetConnector getConnector() {
		return mConnector;
	}

	/**
	 * The session itself is the monitor guarding mState, mConnector, mChannel and mLastError
	 * across callers, the network thread, IO callbacks and the timeouts.
	 */
	Object getSyncRoot() {
		return this;
	}

	private static final int TIMEOUT_START_SESSION = 5000;
	private static final int TIMEOUT_END_SESSION = 5000;
	private NetworkUtils.Timeouter mStartSessionTimeouter = new NetworkUtils.Timeouter();
	private NetworkUtils.Timeouter mEndSessionTimeouter = new NetworkUtils.Timeouter();
	
	/**
	 * Handles commands the device sends on its own. A download-progress report cancels the start
	 * timeout, so a long install does not fail as "time-out". The state stays STARTING.
	 */
	void handleRequestMessageLocked(String requestedCmd, JSONObject args, IoSession from) throws JSONException {
		if ("end-session".equals(requestedCmd)) {
			String status = args.get("status").toString();
			handleSessionEndedLocked(status, false);
		}else if ("downloading-app".equals(requestedCmd)) {
			int percent = args.getInt("download-percent");
			mStartSessionTimeouter.cancel();
			notifyAppDownloading(percent);
		}
	}

	/**
	 * The state guard drops late or duplicate replies. For example, if the device answers after
	 * the 5000 ms timeout has already reset the session to STOPPED, the answer is only logged. On
	 * OK with metadata, the channel is created before the state becomes STARTED.
	 */
	void handleSessionStartedLocked(String status, ApplicationMetadata metadata) {
		switch (getStateLocked()) {
		case STATE_STOPPED:
		case STATE_STARTED:
		case STATE_STOPPING:
			EMCLog.e(TAG, "WARNING! Session started notification must comes in STARTING state");
			return;
		case STATE_STARTING:
			break;
		}

		mStartSessionTimeouter.cancel();
		if ("OK".equals(status)) {
			if (metadata != null) {
				mAppMetadata = metadata;
				mChannel = new ApplicationChannel(this);
				notifySessionStartedLocked(mAppMetadata);
			}else {
				EMCLog.e(TAG, "ERROR! No application metadata provided.");
				mLastError = new SessionError(2, 9);
				notifySessionStartFailedLocked(mLastError);
			}
		}else {
			// Any status other than OK fails the start with category 2. Unmatched statuses fall to
			// code 2, and the start timeout passes "time-out" to get code 1.
			if ("App installation failed:INVALID_MANIFEST".equals(status)) {
				mLastError = new SessionError(2, 8);
			}else if ("try-later".equals(status)) {
				mLastError = new SessionError(2, 10);
			}else if ("refused".equals(status)) {
				mLastError = new SessionError(2, 11);
			}else if ("time-out".equals(status)) {
				mLastError = new SessionError(2, 1);
			}else {
				mLastError = new SessionError(2, 2);
			}
			notifySessionStartFailedLocked(mLastError);
		}
	}

	/**
	 * hasRequested separates a reply to our own end-session request (or its timeout) from an end
	 * the device started. A non-OK status then gives code 2 or code 4, and only code 2 keeps the
	 * connection.
	 */
	void handleSessionEndedLocked(String status, boolean hasRequested) {
		switch (getStateLocked()) {
		case STATE_STOPPED:
			EMCLog.e(TAG, "WARNING! Session end notification must comes in STOPPING or STARTTED or STARTTING state");
			return;
		// Falls through, so an end while starting also stops the pending start timeout.
		case STATE_STARTING:
			mStartSessionTimeouter.cancel();
		case STATE_STARTED:
		case STATE_STOPPING:
			break;
		}

		mEndSessionTimeouter.cancel();
		if ("OK".equals(status)) {
			notifySessionEndedLocked(null);
		}else if (hasRequested) {
			mLastError = new SessionError(5, 2);
			notifySessionEndedLocked(mLastError);
		}else {
			mLastError = new SessionError(5, 4);
			notifySessionEndedLocked(mLastError);
		}
	}

	/**
	 * args must hold "status", or a JSONException reaches the IO handler, which logs the message
	 * as not JSON. "app-meta" is optional here, but without it an OK reply becomes a failure with
	 * code 9.
	 */
	void handleResponseMessageLocked(String responsedCmd, JSONObject args, IoSession from) throws JSONException {
		String status = args.get("status").toString();
		if ("create-session".equals(responsedCmd)) {
			ApplicationMetadata metadata = null;
			if (args.has("app-meta")) {
				metadata = ApplicationMetadata.fromJSON(args.getJSONObject("app-meta"));
			}
			handleSessionStartedLocked(status, metadata);
		}else if ("end-session".equals(responsedCmd)) {
			handleSessionEndedLocked(status, true);
		}else {
			EMCLog.e(TAG, "unkown command: " + responsedCmd);
		}
	}

	IoHandler mSessionIoHandler = new IoHandler() {

		@Override
		public void messageReceived(Object message, IoSession session) {
			// Only decoded NetcastMessage objects are handled, and anything else is dropped
			// silently.
			if (!(message instanceof NetcastMessage)) {
				return;
			}

			final NetcastMessage nm = (NetcastMessage)message;
			if (".meta".equals(nm.getNamespace())) {
				JSONObject jobj = null;
				try {
					jobj = new JSONObject(nm.getMessage());
				} catch (JSONException excp) {
					EMCLog.e(TAG, nm.getMessage() + " is not a JSON expression");
					return;
				}

				String command = null;
				try {
					command = jobj.get("cmd").toString();
					synchronized (getSyncRoot()) {
						// A leading "~" marks a reply: "~create-session" is handled as the
						// response to create-session. Any other cmd is a request from the device.
						if (isResponseCmd(command)) {
							handleResponseMessageLocked(getResponsedCmd(command), jobj, session);
						}else {
							handleRequestMessageLocked(command, jobj, session);
						}
					}
				} catch (JSONException e) {
					EMCLog.e(TAG, nm.getMessage() + " is not a JSON expression");
					return;
				}
			}else {
				synchronized (getSyncRoot()) {
					if (hasChannel()) {
						// The channel is captured under the lock, so the posted task still
						// delivers to it even if a reset clears mChannel before the task runs on
						// the network thread.
						final ApplicationChannel channel = mChannel;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								channel.onMessageReceived(nm);
							}
						});
					}else {
						EMCLog.e(TAG, "No Way! message comes when channel is not created");
					}
				}
			}
		}

		@Override
		public void exceptionReceived(Exception e, IoSession session) {
			synchronized (getSyncRoot()) {
				if (e instanceof IOException) {
					mLastError = new SessionError(4, 6);
					notifySessionEndedLocked(mLastError);
				}else {
					mLastError = new SessionError(4, 6);
					notifySessionEndedLocked(mLastError);
				}
			}
		}

		@Override
		public void sessionClosed(IoSession session) {
			synchronized (getSyncRoot()) {
				notifySessionEndedLocked(null);
			}
		}
	};

	private void notifyAppDownloading(final int percent) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onAppDownloading(percent);
				}
			}
		});
	}
	
	private void notifySessionStartedLocked(final ApplicationMetadata app) {
		setStateLocked(STATE_STARTED);
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onSessionStarted(app);
				}
			}
		});
	}
	
	static boolean isResponseCmd(String cmd) {
		return cmd.startsWith(STR_RESPONSE_PREFIX);
	}
	
	private static final String STR_RESPONSE_PREFIX = "~";
	static String getResponsedCmd(String cmd) {
		return cmd.substring(STR_RESPONSE_PREFIX.length());
	}
	
	/**
	 * Every caller passes a non-null error, so a failed start returns the session to STOPPED and
	 * disposes any connector.
	 */
	private void notifySessionStartFailedLocked(final SessionError error) {
		if (error != null) {
			resetLocked();
		}
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onSessionStartFailed(error);
				}
			}
		});
	}

	private void notifySessionEndedLocked(final SessionError error) {
		boolean keepSession = false;
		if (error != null) {
			// end-session error with code 2 keeps the connection alive
			if ((error.getCategory() == 5) &&
				(error.getCode() == 2)) {
				keepSession = true;
			}
		}

		// Read before resetLocked disposes and nulls the connector. onSessionEnded is posted only
		// when a connection was up, so an end seen after the connection is gone is not reported.
		boolean connectedBefore = ((mConnector != null) && mConnector.isConnected()); 
		if (!keepSession) {
			resetLocked();
		}else {
			// The end failed, so the session goes on and endSession may be called again.
			setStateLocked(STATE_STARTED);
		}
		
		if (connectedBefore) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onSessionEnded(error);
					}
				}
			});
		}
	}

	private class NetworkHandler extends Handler {
		public NetworkHandler(Looper looper) {
			super(looper);
		}
	}

	private class EndSessionRunnable implements Runnable {
		boolean mKeepApplication = false;
		public EndSessionRunnable(boolean keepApplication) {
			mKeepApplication = keepApplication;
		}

		@Override
		public void run() {
			// Does nothing if a reset disposed the connector before this task ran on the network
			// thread.
			synchronized (getSyncRoot()) {
				if (mConnector != null) {
					JSONObject jmsg = new JSONObject();
					try {
						jmsg.put("cmd", "end-session");
						// keep-session carries the endSession argument to the device.
						jmsg.put("keep-session", mKeepApplication);
					} catch (JSONException e) {
					}
					mConnector.getSession().write(new NetcastMessage(".meta", jmsg.toString()));
				}
			}
		}
	}

	private class StartSessionRunnable implements Runnable {
		private CastContext mContext;
		private CastDevice mDevice;
		private String mAppName;
		private MimeData mAppArg;

		StartSessionRunnable(CastContext context, CastDevice device, String applicationName, MimeData appArg) {
			mContext = context;
			mDevice = device;
			mAppName = applicationName;
			mAppArg = appArg;
		}

		@Override
		public void run() {
			// Runs on the network thread. Because connect happens under the lock, state queries
			// from other threads wait until it returns or fails.
			synchronized (getSyncRoot()) {
				mConnector = new NetConnector(mDevice.getIpAddress().getHostAddress(), mDevice.getPort(),
						mSessionIoHandler);
				// The codec filter is added before connect, so it is in place for the whole
				// connection.
				mConnector.getFilterChain().AddFilter(new NetcastProtocol.NetcastCodecFilter());
				try {
					mConnector.connect();
				} catch (UnknownHostException e) {
					mLastError = new SessionError(2, 7);
				} catch (IOException e) {
						mLastError = new SessionError(2, 7);
				}

				// startSession's resetLocked cleared mLastError, so here it is non-null only when
				// the connect just failed with code 7.
				if (mLastError != null) {
					notifySessionStartFailedLocked(mLastError);
					return;
				}else {
					JSONObject jmsg = new JSONObject();
					try {
						jmsg.put("cmd", "create-session");
						jmsg.put("app-name", mAppName);
						if (mAppArg != null) {
							jmsg.put("mime-data", mAppArg.toJSON());
						}
					} catch (JSONException e) {
					}
					mConnector.getSession().write(new NetcastMessage(".meta", jmsg.toString()));
				}
			}
		}
	}

	private NetworkHandler mHandler = null;
	private HandlerThread mHandlerThread = null;

	/**
	 * The listener is read when each posted callback runs on the main thread, so a change also
	 * affects callbacks still queued.
	 */
	public void setLisetner(Listener l) {
		mListener = l;
	}

	/**
	 * Starts a dedicated HandlerThread whose looper carries connect, write and channel-delivery
	 * tasks, keeping network work off the caller's thread.
	 */
	public ApplicationSession(CastContext context, CastDevice device) {
		mContext = context;
		mDevice = device;
		mHandlerThread = new HandlerThread("SessionNetWork");
		mHandlerThread.start();
		mHandler = new NetworkHandler(mHandlerThread.getLooper());
	}

	public boolean hasStarted() {
		synchronized (getSyncRoot()) {
			return (getStateLocked() == STATE_STARTED);
		}
	}

	public boolean isStarting() {
		synchronized (getSyncRoot()) {
			return (getStateLocked() == STATE_STARTING);
		}
	}

	public boolean hasStopped() {
		synchronized (getSyncRoot()) {
			return (getStateLocked() == STATE_STOPPED);
		}
	}

	public void startSession() throws IOException, IllegalStateException {
		startSession(null);
	}
	
	public void startSession(String applicationName) throws IOException, IllegalStateException {
		startSession(applicationName, null);
	}
	
	/**
	 * Allowed only from STOPPED. The start timeout is armed before the connect task is posted, so
	 * a device that never answers yields a "time-out" failure (code 1) after 5000 ms.
	 */
	public void startSession(String applicationName, MimeData applicationArgument) throws IllegalStateException {
		NetcastUtils.ensureInMainThread();
		synchronized (getSyncRoot()) {
			if (getStateLocked() != STATE_STOPPED) {
				throw new IllegalStateException("Session is not currently stopped");
			}
			// Clears any error, metadata, channel and connector left from an earlier session
			// before the new attempt.
			resetLocked();
			setStateLocked(STATE_STARTING);
			mEndSessionTimeouter.cancel();
			Log.d(TAG, "Timer started----------------");
			mStartSessionTimeouter.scheduleTimeout(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "5s passed ----------------");
					synchronized (getSyncRoot()) {
						handleSessionStartedLocked("time-out", null);
					}
				}
			}, TIMEOUT_START_SESSION);
			mHandler.post(new StartSessionRunnable(mContext, mDevice, applicationName, applicationArgument));
		}
	}

	/**
	 * Allowed from STARTING or STARTED. Without a reply within 5000 ms, this is reported as a
	 * requested end that failed (code 2), which keeps the connection and the session started.
	 */
	public void endSession(boolean keepApplication) throws IllegalStateException {
		synchronized (getSyncRoot()) {
			if ((getStateLocked() != STATE_STARTED) && 
				(getStateLocked() != STATE_STARTING)) {
				throw new IllegalStateException("Session is not currently started");
			}
			// STOPPING makes a second endSession throw. Canceling the start timeout stops it from
			// firing once an end is under way.
			setStateLocked(STATE_STOPPING);
			mStartSessionTimeouter.cancel();
			mEndSessionTimeouter.scheduleTimeout(new Runnable() {
				@Override
				public void run() {
					synchronized (getSyncRoot()) {
						handleSessionEndedLocked("time-out", true);
					}
				}
			}, TIMEOUT_END_SESSION);
			mHandler.post(new EndSessionRunnable(keepApplication));
		}
	}

	/**
	 * Returns to STOPPED and drops everything tied to the connection. The connector is disposed
	 * and nulled, so later tasks see no connection.
	 */
	private void resetLocked() {
		setStateLocked(STATE_STOPPED);
		mLastError = null;
		mAppMetadata = null;
		mChannel = null;
		if (mConnector != null) {
			mConnector.Dispose();
			mConnector = null;
		}
	}
	
	private int getStateLocked() {
		EMCLog.d(TAG, "Session state changed to " + mState);
		return mState;
	}

	private void setStateLocked(int state) {
		mState = state;
	}
}
