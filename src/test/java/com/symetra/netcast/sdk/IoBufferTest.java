/*
 * Checks IoBuffer's big-endian number encoding, its bounds check on reads, and how its array grows
 * and compacts.
 */
package com.symetra.netcast.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class IoBufferTest {

	@Test
	public void integersAreBigEndianWithTheFirstBytesSign() {
		IoBuffer buffer = new IoBuffer();
		// 258 is 0x102, giving 0,0,1,2; short -2 is 0xFFFE, giving -1,-2; long -258 is six 0xFF
		// bytes followed by 0xFE,0xFE.
		buffer.put(258);
		buffer.put((short) -2);
		buffer.put(-258L);
		assertArrayEquals(new byte[] { 0, 0, 1, 2, -1, -2, -1, -1, -1, -1, -1, -1, -2, -2 },
				Arrays.copyOf(buffer.getRawBuffer(), 14));
		buffer.setPosition(0);
		assertEquals(258, buffer.readInt());
		assertEquals(-2, buffer.readShort());
		try {
			// 8 bytes remain after the 6 already read; asking for 9 throws without moving the
			// position, so the long still reads back.
			buffer.readBytes(9);
			fail("read past the data");
		} catch (RuntimeException expected) {
		}
		assertEquals(-258L, buffer.readLong());
	}

	@Test
	public void growsPastItsFirstKilobyteAndCleanCompacts() {
		IoBuffer buffer = new IoBuffer();
		byte[] second = new byte[100];
		Arrays.fill(second, (byte) 2);
		buffer.put(new byte[1000]);
		buffer.put(second);
		assertEquals(2048, buffer.getRawBuffer().length);
		buffer.setPosition(999);
		assertArrayEquals(new byte[] { 0, 2 }, buffer.readBytes(2));
		// Clean drops the 1001 bytes before the position, leaving the 99 remaining 2s at position
		// 0.
		buffer.Clean();
		assertEquals(0, buffer.getPosition());
		assertArrayEquals(Arrays.copyOf(second, 99), buffer.readBytes(buffer.getDataSize()));
		buffer.put(new byte[5000]);
		// 99 plus 5000 needs 5099, more than a doubled 4096, and the array grows to exactly that.
		assertEquals(5099, buffer.getRawBuffer().length);
	}
}
