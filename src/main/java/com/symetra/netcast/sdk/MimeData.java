/*
 * Pairs a MIME type with its data string and turns them into the JSON object sent with a start
 * request.
 */
package com.symetra.netcast.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The argument that an app is started with: data of a MIME type.
 */
public class MimeData {
	private String mType;
	private String mData;

	public MimeData(String type, String data) {
		mType = type;
		mData = data;
	}

	JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(CmdConstants.PROTO_MIME_DATA_KEY_TYPE, mType);
		json.put(CmdConstants.PROTO_MIME_DATA_KEY_DATA, mData);
		return json;
	}
}
