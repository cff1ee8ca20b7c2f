/*
 * Throws IllegalStateException unless the calling thread's Looper is the main one; a thread with
 * no Looper fails too.
 */
package com.symetra.netcast.sdk;

import android.os.Looper;

class NetcastUtils {
	public static void ensureInMainThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Must be called on the main thread");
		}
	}
}
