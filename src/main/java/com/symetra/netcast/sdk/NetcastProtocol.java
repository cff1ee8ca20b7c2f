/*
 * Encodes NetcastMessage objects as ["namespace",message] text with [, ] and backslash escaped.
 * decode turns one bracketed frame from an IoBuffer back into a NetcastMessage. It reads all
 * remaining bytes and scans from a '[' to the next unescaped ']'. On a full frame it sets the
 * buffer position from the consumed text, and on an unfinished one it rewinds so the partial frame
 * stays unread.
 */
package com.symetra.netcast.sdk;

import android.util.Log;

class NetcastProtocol {
	public static class NetcastCodecFilter extends CodecFilter {
		private static final String TAG = "NetcastCodecFilter";
		
		@Override
		public IoBuffer encode(Object msg, IoSession session) {
			if (msg instanceof NetcastMessage) {
				IoBuffer buffer = new IoBuffer();
				NetcastMessage netmsg = (NetcastMessage) msg;
				Log.d(TAG, "OUT >>> " + netmsg);
				StringBuilder sb = new StringBuilder();
				sb.append("[\"");
				sb.append(getEscapedString(netmsg.getNamespace()));
				sb.append("\",");
				sb.append(getEscapedString(netmsg.getMessage()));
				sb.append("]");
				buffer.put(sb.toString());
				return buffer;
			}
			
			// Any object that is not a NetcastMessage fails here instead of being sent.
			throw new IllegalArgumentException("Message must be a netcast message");
		}
		
		@Override
		public boolean decode(IoBuffer buffer, IoSession session, DecodeResult decodeResult) {
			decodeResult.result = null;
			
			int startPos = buffer.getPosition();
			byte[] data = buffer.readBytes(buffer.getRemainingDataSize());
			String message = CodecUtils.decodeString(data);
			StringBuilder sb = new StringBuilder();
			boolean msgStarts = false;
			boolean msgEnds = false;
			int i = 0;
			// Each '[' restarts collection, and a backslash copies the next char literally; e.g.
			// ["ns",a\]b] collects "ns",a]b.
			for (i = 0; i < message.length(); i++) {
				char c = message.charAt(i);
				if (c == '[') {
					msgStarts = true;
					sb.delete(0, sb.length());
				} else if (msgStarts && c == ']') {
					msgEnds = true;
				} else if (msgStarts && !msgEnds && c == '\\') {
					// A trailing backslash stops the scan with msgEnds false, so the frame counts
					// as unfinished.
					if (i + 1 >= message.length())
						break;
					char cNext = message.charAt(++i);
					sb.append(cNext);
				} else if (msgStarts && !msgEnds) {
					sb.append(c);
				}
				
				if (msgEnds)
					break;
			}

			if (msgStarts && msgEnds) {
				// The consumed text runs from index 0 through the closing ']'. Its re-encoded byte
				// length becomes the new buffer position.
				String consumed = message.substring(0, i+1);
				byte[] consumedBuffer = CodecUtils.encodeString(consumed);
				Log.d(TAG, "consuemd buffer lastbyte = " + consumedBuffer[consumedBuffer.length-1]);
				buffer.setPosition(consumedBuffer.length);
				message = sb.toString();
				decodeResult.result = extractMessage(message);
				Log.d(TAG, "IN <<< " + decodeResult.result);
				return true;
			} else if (msgStarts) {
				buffer.setPosition(startPos);
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Takes the unbracketed frame, e.g. "ns",{..}: the comma is at 4, substring(1,3) strips
		 * the quotes to give ns, and the text after the comma is the message. A comma at index 2
		 * or earlier, as in "",x, gives null.
		 */
		private NetcastMessage extractMessage(String msg) {
			
			int i = msg.indexOf(',');
			if (i <= 2)
				return null;
			String namespace = msg.substring(1, i -1);
			String message = msg.substring(i + 1);
			return new NetcastMessage(namespace, message);
		}

		public static final char ESCAPER = '\\';
		public static final char[] ESCAPED_CHARS = {
			'[',
			']',
			'\\'
		};
		
	    /**
	     * Returns str unchanged when it holds none of ESCAPED_CHARS. Otherwise it puts ESCAPER
	     * before each such char, so a[b becomes a\[b, which decode reverses.
	     */
	    private String getEscapedString(String str) {
	        if (!shouldEscape(str)) {
	            return str;
	        }
	        StringBuilder builder = new StringBuilder();
	        for (int i = 0; i < str.length(); ++i) {
	            final char c = str.charAt(i);
	            if (shouldEscape(c)) {
	                builder.append(ESCAPER);
	            }
	            builder.append(c);
	        }
	        return builder.toString();
	    }
	    
	    private boolean shouldEscape(String str) {
	        for (int i = 0; i < ESCAPED_CHARS.length; ++i) {
	            if (str.indexOf(ESCAPED_CHARS[i]) >= 0) {
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    private boolean shouldEscape(char ch) {
	        for (int i = 0; i < ESCAPED_CHARS.length; ++i) {
	            if (ch == ESCAPED_CHARS[i]) {
	                return true;
	            }
	        }
	        return false;
	    }
	}
}
