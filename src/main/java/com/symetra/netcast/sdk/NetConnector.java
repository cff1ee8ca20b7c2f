/*
 * Opens a TCP socket, hands its streams to a NetStreamProcessor, and routes that processor's
 * callbacks up the chain from StreamFilter to HandlerFilter, which calls the IoHandler. Writes
 * made on the IoSession start at HandlerFilter, pass down through any added filters, and end in
 * StreamFilter, which writes the IoBuffer through the processor. connect must run before any
 * write, since it creates the session and the processor. mConnected gates every callback.
 */
package com.symetra.netcast.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A TCP connection to host:port whose stream events travel up the filter chain to the handler, and
 * whose session writes travel down it to the stream. After Dispose the handler hears nothing more.
 */
class NetConnector implements NetStreamProcessor.EventListener {
	private final String mHost;
	private final int mPort;
	private final IoHandler mHandler;
	/**
	 * StreamFilter is the bottom and HandlerFilter the top; filters added later through
	 * getFilterChain sit between them.
	 */
	private final IoFilterChain mFilterChain = new IoFilterChain(new StreamFilter(), new HandlerFilter());
	private Socket mSocket = null;
	private NetStreamProcessor mProcessor = null;
	private IoSession mSession = null;
	/**
	 * Volatile because connect and Dispose write it while the processor callbacks read it,
	 * possibly on another thread.
	 */
	private volatile boolean mConnected = false;

	public NetConnector(String host, int port, IoHandler handler) {
		mHost = host;
		mPort = port;
		mHandler = handler;
	}

	public IoFilterChain getFilterChain() {
		return mFilterChain;
	}

	public IoSession getSession() {
		return mSession;
	}

	/**
	 * True from a good connect until Dispose, also after the peer has closed.
	 */
	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * If the Socket constructor throws, nothing after it runs and mConnected stays false. The
	 * session is created and the flag set before the processor exists, so any callback the
	 * processor makes passes the check and finds a session.
	 */
	public void connect() throws UnknownHostException, IOException {
		mSocket = new Socket(mHost, mPort);
		InputStream input = mSocket.getInputStream();
		OutputStream output = mSocket.getOutputStream();
		mSession = new IoSession(mFilterChain.getTop());
		mConnected = true;
		mProcessor = new NetStreamProcessor(input, output, this);
	}

	public void Dispose() {
		// Cleared before the close, so callbacks the close may set off are dropped; an IOException
		// from close is ignored.
		mConnected = false;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void onMessageReceived(byte[] data, int size) {
		if (mConnected) {
			// The incoming array is copied to exactly size bytes, so the IoBuffer passed up holds
			// its own data.
			mFilterChain.getBottom().messageReceived(new IoBuffer(Arrays.copyOf(data, size), size), mSession);
		}
	}

	@Override
	public void onExceptionReceived(Exception e) {
		if (mConnected) {
			mFilterChain.getBottom().exceptionReceived(e, mSession);
		}
	}

	@Override
	public void onStreamClosed() {
		if (mConnected) {
			mFilterChain.getBottom().sessionClosed(mSession);
		}
	}

	/**
	 * The bottom of the chain: passes stream events up and writes encoded buffers to the stream.
	 */
	private class StreamFilter extends IoFilter {
		@Override
		public void exceptionReceived(Exception ex, IoSession session) {
			getNextFilter().exceptionReceived(ex, session);
		}

		@Override
		public void messageReceived(Object obj, IoSession session) {
			getNextFilter().messageReceived(obj, session);
		}

		@Override
		public void filterWrite(Object obj, IoSession session) {
			// Filters above must already have turned the message into an IoBuffer; only its first
			// getDataSize bytes are written.
			IoBuffer buffer = (IoBuffer) obj;
			mProcessor.write(buffer.getRawBuffer(), buffer.getDataSize());
		}

		@Override
		public void sessionClosed(IoSession session) {
			getNextFilter().sessionClosed(session);
		}
	}

	/**
	 * The top of the chain: hands what comes up to the handler and passes writes down.
	 */
	private class HandlerFilter extends IoFilter {
		@Override
		public void exceptionReceived(Exception ex, IoSession session) {
			mHandler.exceptionReceived(ex, session);
		}

		@Override
		public void messageReceived(Object obj, IoSession session) {
			mHandler.messageReceived(obj, session);
		}

		@Override
		public void filterWrite(Object obj, IoSession session) {
			getPrevFilter().filterWrite(obj, session);
		}

		@Override
		public void sessionClosed(IoSession session) {
			mHandler.sessionClosed(session);
		}
	}
}
