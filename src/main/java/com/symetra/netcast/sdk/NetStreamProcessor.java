/*
 * Wraps an input/output stream pair. The constructor starts a background thread that reads up to
 * 512 bytes at a time and hands each chunk to the EventListener, while write sends bytes on the
 * caller's thread. Reading ends on end of stream, on a read exception, or once the exit flag set
 * by onStreamClosed is seen. A failed write reports its exception and closes too.
 */
package com.symetra.netcast.sdk;

import java.io.InputStream;
import java.io.OutputStream;

class NetStreamProcessor {
	
	protected void onStreamClosed() {
		if (mListener != null)
			mListener.onStreamClosed();
		// This is set after notifying, so after a write failure the reader exits only once its
		// current blocking read returns.
		_pendingExitReceive = true;
	}
	
	protected void onMessageReceived(byte[] data, int size) {
		if (mListener != null)
			mListener.onMessageReceived(data, size);
	}
	
	protected void onExceptionReceived(Exception e) {
		if (mListener != null)
			mListener.onExceptionReceived(e);
	}
	
	InputStream mInput = null;
	OutputStream mOutput = null;
	EventListener mListener = null;
	
	public NetStreamProcessor(InputStream input, OutputStream output, EventListener l)
	{
		mInput = input;
		mOutput = output;
		mListener = l;
		
		Thread receiverThread = new Thread(new ReceiverThreadRunnable());
		receiverThread.start();
	}

	boolean _pendingExitReceive = false;
	
	public interface EventListener {
		void onStreamClosed();
		void onMessageReceived(byte[] data, int size);
		void onExceptionReceived(Exception e);
	}
	
	private class ReceiverThreadRunnable implements Runnable {
		@Override
		public void run() {
			// One buffer serves every read, so the data passed to onMessageReceived is overwritten
			// by the next read.
			byte[] buffer = new byte[512];
			int size = 0;
			while (!_pendingExitReceive) {
				try {
					size = mInput.read(buffer, 0, 512);
					// A return of -1 means end of stream, so nothing is delivered for it.
					if (size == -1)
						break;

					EMCLog.d("zdw", "got data size " + size);
				} catch (Exception e) {
					EMCLog.d("zdw", "Session closed due to" + e);
					onExceptionReceived(e);
					break;
				}
				// Here size is the count actually read, from 1 to 512, and only that prefix of
				// buffer is valid.
				onMessageReceived(buffer, size);
			}
			// Each way out of the loop reports the close: end of stream, a read exception, or the
			// exit flag.
			onStreamClosed();
		}
	}
	
	public void write(byte[] buffer, int size) {
		try {
			EMCLog.d("zdw", "write! size=" + size);
			mOutput.write(buffer, 0, size);
		} catch (Exception e) {
			onExceptionReceived(e);
			onStreamClosed();
		}
	}
}
