/*
 * Holds a namespace string and a message string. toString renders them as ["namespace", message]
 * for logging, with the message unquoted and unescaped.
 */
package com.symetra.netcast.sdk;

class NetcastMessage {
	public static final String META_NAMESPACE = ".meta";
	
	public String getNamespace() {
		return mNamespace;
	}
	public void setNamespace(String namespace) {
		this.mNamespace = namespace;
	}
	
	public String getMessage() {
		return mMessage;
	}
	public void setMessage(String message) {
		this.mMessage = message;
	}
	
	public NetcastMessage(String namespace, String message) {
		this.mNamespace = namespace;
		this.mMessage = message;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[\"");
		sb.append(mNamespace);
		sb.append("\", ");
		sb.append(mMessage);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * These empty defaults are always replaced by the constructor's arguments, so null can still
	 * be stored.
	 */
	String mNamespace = "";
	String mMessage = "";
}
