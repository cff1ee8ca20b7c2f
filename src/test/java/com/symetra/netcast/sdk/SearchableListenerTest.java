package com.symetra.netcast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchableListenerTest {

	/** The first datagram on the group that is not a search, or null if none comes within a second. */
	static String answer(MulticastSocket socket) throws Exception {
		byte[] buffer = new byte[256];
		String text;
		// The test socket has joined the group, so it also hears its own "search-" datagrams; the
		// loop skips them and returns the first other datagram.
		do {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				// The timeout comes from setSoTimeout(1000) in the test, so null means nothing but
				// searches arrived within a second.
				return null;
			}
			text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
		} while (text.startsWith("search-"));
		return text;
	}

	@Test
	public void answersSearchesForItsFunctionOnTheGroup() throws Exception {
		SearchableListener listener = new SearchableListener("cast", new InetSocketAddress("127.0.0.1", 8009));
		assertTrue(listener.start());
		listener.stop();
		assertTrue("started again after stop()", listener.start());
		InetAddress group = InetAddress.getByName("239.255.255.250");
		try (MulticastSocket socket = new MulticastSocket(1900)) {
			socket.joinGroup(group);
			socket.setSoTimeout(1000);
			// For "other" the expected value is null, so any reply to that search fails the test
			// instead of being read as the answer to "cast".
			for (String function : new String[] { "other", "cast" }) {
				byte[] search = ("search-" + function).getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(search, search.length, group, 1900));
				assertEquals(function.equals("cast") ? "notify-cast-127.0.0.1:8009" : null, answer(socket));
			}
		} finally {
			// This runs even when an assertion above throws.
			listener.stop();
		}
	}
}
