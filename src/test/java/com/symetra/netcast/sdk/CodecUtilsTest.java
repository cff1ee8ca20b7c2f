/*
 * Checks getCrc16 on an offset slice and on bytes above 0x7F.
 */
package com.symetra.netcast.sdk;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CodecUtilsTest {

	/** CRC-16 with polynomial 0xA001 from 0xFFFF, low byte first: the standard check value, and bytes of 0x80 and above. */
	@Test
	public void crc16IsTheStandardOneForEveryByte() {
		byte[] digits = "x123456789".getBytes(StandardCharsets.US_ASCII);
		// Offset 1 and length 9 skip the leading x, so only the nine digits count.
		assertArrayEquals(new byte[] { 0x37, 0x4b }, CodecUtils.getCrc16(digits, 1, 9));
		// é is two UTF-8 bytes, both at or above 0x80, so negative Java byte values are exercised.
		byte[] accented = "é".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(new byte[] { (byte) 0x91, 0x3e }, CodecUtils.getCrc16(accented, 0, accented.length));
	}
}
