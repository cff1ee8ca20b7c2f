/*
 * Immutable in practice: the constructor sets the category and code once, and afterwards they are
 * only read, with no range check on either.
 */
package com.symetra.netcast.sdk;

/**
 * An error of an application session, as a category and a code within it.
 * <ul>
 * <li>Category 2, starting a session: 1 no reply in time ("time-out"), 2 any other failed status,
 * 7 connecting failed, 8 app installation failed (invalid manifest), 9 "OK" without app metadata,
 * 10 "try-later", 11 "refused".</li>
 * <li>Category 4, the connection: 6 an exception ended it.</li>
 * <li>Category 5, ending a session: 2 a requested end failed or had no reply in time (the
 * connection is kept and the session stays started), 4 the device ended the session with a status
 * other than "OK".</li>
 * </ul>
 */
public class SessionError {
	private int mCategory;
	private int mCode;

	public SessionError(int category, int code) {
		mCategory = category;
		mCode = code;
	}

	public int getCategory() {
		return mCategory;
	}

	public int getCode() {
		return mCode;
	}
}
