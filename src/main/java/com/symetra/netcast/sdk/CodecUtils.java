/*
 * Static helpers for the codec: a CRC-16 checksum, UTF-8 conversion between strings and bytes, and
 * a comparison of ranges in two byte arrays.
 */
package com.symetra.netcast.sdk;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

abstract class CodecUtils {

    /**
     *
     * @param buffer
     * @param start
     * @param length
     * @return crc16 of buffer
     */
    public static byte[] getCrc16(byte[] buffer, int start, int length) {
        // Runs a bitwise CRC-16 over buffer[start .. start+length) and returns two bytes, low byte
        // first. Each byte is taken unsigned before the XOR.
        int lowBit, crc;
        // 0xa001 is the bit-reversed form of polynomial 0x8005, processed least significant bit
        // first from an initial 0xffff; with length 0 the result is {0xff, 0xff}.
        int polynomial = 0xa001;

        crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= buffer[i + start] & 0xff;
            for (int j = 0; j < 8; j++) {
                lowBit = crc & 0x0001;
                crc = crc >> 1;
                if (lowBit == 1)
                    crc ^= polynomial;
            }
        }
        byte crc16[] = new byte[2];
        crc16[0] = (byte) (crc & 0xff);
        crc16[1] = (byte) (crc >> 8);
        return crc16;
    }

    public static byte[] encodeString(String input) {
        try {
            return input.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            EMCLog.d(TAG, "failed to encode string using utf-8:" + input, e);
        }
        // When UTF-8 encoding fails, callers get an empty array rather than null.
        return new byte[0];
    }

    public static boolean byteCompare(byte[] buffer1, int start1,
            byte[] buffer2, int start2, int length) {
        // There is no bounds check, so both ranges must lie inside their arrays; length 0 returns
        // true.
        for (int i = 0; i < length; i++) {
            if (buffer1[start1 + i] != buffer2[start2 + i]) {
                return false;
            }
        }
        return true;
    }

    public static String decodeString(byte[] buffer) {
        return new String(buffer, Charset.forName("utf-8"));
    }

    public static final String TAG = "CodecUtils";
}
