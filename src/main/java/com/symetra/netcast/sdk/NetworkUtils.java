/*
 * Provides a Wi-Fi IPv4 lookup, a sleep that keeps sleeping through interrupts until the full time
 * has passed, and Timeouter. Timeouter runs one handler once on its own thread after a delay
 * unless cancelled first. Its mThread, mHandler and mTimeoutTime are shared under the Timeouter's
 * own monitor, and mThread marks the single pending timeout that cancel or expiry clears.
 */
package com.symetra.netcast.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class NetworkUtils {
	public static String getWifiIp(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off, loopback is returned without querying the connection.
		if(!wm.isWifiEnabled())
			return "127.0.0.1";
		WifiInfo wi = wm.getConnectionInfo();
		return intToIp(wi.getIpAddress());
	}
						
	/**
	 * The int holds the lowest byte first, so 0x0100A8C0 becomes 192.168.0.1.
	 */
	private static String intToIp(int address) {
		return (address & 0xFF) + "." +
				((address >> 8) & 0xFF) + "." +
				((address >> 16) & 0xFF) + "." +
				((address >> 24) & 0xFF);
	}
	
	public static void sleep(long timeMillis) {
		// The deadline is kept in nanoseconds and the remainder is converted to milliseconds.
		// Interrupts are swallowed and the sleep resumes, and it can return up to just under 1 ms
		// early because of truncation.
		final long endTime = timeMillis * 1000 * 1000 + System.nanoTime();
        long timeRemaining = (endTime - System.nanoTime()) / 1000000;
        while (timeRemaining > 0) {
            try {
                Thread.sleep(timeRemaining);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeRemaining = (endTime - System.nanoTime()) / 1000000;
        }
	}
	
	public static class Timeouter {
		Runnable mHandler = null;
		Thread mThread = null;
		long mTimeoutTime = 0;
		
		public void scheduleTimeout(Runnable handler, long timeoutMillis) {
			// A null handler or negative timeout is ignored silently. A zero timeout runs the
			// handler at once on the new thread.
			if (handler == null || timeoutMillis < 0)
				return;
			
			EMCLog.d("Timeouter", "scheduling timeout! " + this, new Exception());
			synchronized (this) {
				// Only one timeout may be pending, so cancel or expiry must clear mThread before
				// the next schedule.
				if (mThread != null)
					throw new RuntimeException("Can not schedule timeout. Another timeout is scheduled.");
				mHandler = handler;
				mTimeoutTime = System.nanoTime() + timeoutMillis * 1000 * 1000;
				mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Runnable dueHandler = null;
						synchronized (Timeouter.this) {
							long timeRemaining = (mTimeoutTime - System.nanoTime()) / 1000000;
							// The loop exits before the remaining time reaches zero, so wait is
							// never given 0, which would wait until notified. cancel() clears
							// mThread, so a cancelled thread never takes a later schedule's timeout.
							while (timeRemaining > 0 && mThread == Thread.currentThread()) {
								try {
									Timeouter.this.wait(timeRemaining);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								timeRemaining = (mTimeoutTime - System.nanoTime()) / 1000000;
							}
							
							// Only the thread that still owns the schedule takes the handler, and
							// it clears mThread so isScheduled is false before the handler runs.
							if (mThread == Thread.currentThread()) {
								dueHandler = mHandler;
								mThread = null;
							}
						}
						// The handler runs outside the monitor, so it may take locks under which
						// others call cancel().
						if (dueHandler != null) {
							dueHandler.run();
						}
					}
				});
				mThread.start();
			}
		}
		
		public boolean isScheduled() {
			synchronized(this) {
				return mThread != null;
			}
		}
		
		public void cancel() {
			EMCLog.d("Timeouter", "canceling timeout!" + this);
			synchronized(this) {
				mThread = null;
				// notify wakes the waiting thread, which sees mThread changed and exits without
				// running the handler.
				this.notify();
			}
		}
	}
}
