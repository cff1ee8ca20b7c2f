/*
 * Keeps only the application context of whatever Context it is given, so a passed Activity is not
 * held by the SDK objects that share it.
 */
package com.symetra.netcast.sdk;

import android.content.Context;

/**
 * The app's context as the SDK keeps it: searches take their system services from it.
 */
public class CastContext {
	private Context mApplicationContext = null;

	public CastContext(Context context) {
		mApplicationContext = context.getApplicationContext();
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}
}
