/*
 * Holds the name, title and image URI of a started application. fromJSON is the only place the
 * fields are set, and the getters return them as stored.
 */
package com.symetra.netcast.sdk;

import org.json.JSONObject;

/**
 * What the device tells of a started application: its name, title and image URI. A key that the
 * device leaves out reads as null.
 */
public class ApplicationMetadata {
	private String mName = null;
	private String mTitle = null;
	private String mImageUri = null;

	/**
	 * optString with a null fallback makes a missing key read as null rather than as an empty
	 * string.
	 */
	static ApplicationMetadata fromJSON(JSONObject json) {
		ApplicationMetadata metadata = new ApplicationMetadata();
		metadata.mName = json.optString(CmdConstants.PROTO_APP_META_NAME, null);
		metadata.mTitle = json.optString(CmdConstants.PROTO_APP_META_TITLE, null);
		metadata.mImageUri = json.optString(CmdConstants.PROTO_APP_META_IMG_URI, null);
		return metadata;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getImageUri() {
		return mImageUri;
	}
}
