package com.symetra.netcast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.symetra.netcast.sdk.ApplicationSessionTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Searches in which the test plays the device: it hears the search on the group and answers at
 * 127.0.0.1:9738.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSearcherTest {
	final ServerSearcher searcher = new ServerSearcher();
	final List<String> events = new CopyOnWriteArrayList<String>();
	final List<CastDevice> results = new CopyOnWriteArrayList<CastDevice>();

	final ServerSearcher.IOnSearchResultListener listener = new ServerSearcher.IOnSearchResultListener() {
		public void onStart() {
			events.add("start");
		}

		public void onResult(CastDevice result) {
			results.add(result);
		}

		public void onResultList(ArrayList<CastDevice> list) {
			// Only the list size is recorded, for example "list 1" after one device.
			events.add("list " + list.size());
		}

		public void onFinish() {
			events.add("finish");
		}
	};

	@After
	public void stopSearch() {
		// This runs after every test, including failed ones, so no search keeps running into the
		// next test.
		searcher.stop();
	}

	CastContext context() {
		return new CastContext(RuntimeEnvironment.getApplication());
	}

	static void reply(String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 9738));
		}
	}

	@Test
	public void multicastSearchReportsRepliesAsDevices() throws Exception {
		// The socket joins the group before startSearch, so it cannot miss the search datagram.
		try (MulticastSocket group = new MulticastSocket(1900)) {
			group.joinGroup(InetAddress.getByName("239.255.255.250"));
			assertTrue(searcher.startSearch(context(), listener));
			byte[] buffer = new byte[256];
			DatagramPacket search = new DatagramPacket(buffer, buffer.length);
			group.receive(search);
			assertEquals("search-ssdp", new String(buffer, 0, search.getLength(), StandardCharsets.UTF_8));
		}
		// The name is the text between "notify-ssdp-" and ':' ("Living Room"), and the port is the
		// number after the colon (8009). The IP comes from the sender, because the text carries no
		// address.
		reply("notify-ssdp-Living Room:8009");
		waitFor(() -> results.size() == 1);
		CastDevice device = results.get(0);
		assertEquals("Living Room", device.getFriendlyName());
		assertEquals("127.0.0.1", device.getIpAddress().getHostAddress());
		assertEquals(8009, device.getPort());
		assertFalse(device.isAp());

		assertTrue(searcher.isSearching());
		long stopped = System.currentTimeMillis();
		searcher.stop();
		assertFalse(searcher.isSearching());
		waitFor(() -> events.contains("finish"));
		// Checks that onFinish arrives within 2000 ms of stop().
		assertTrue("search ran on after stop()", System.currentTimeMillis() - stopped < 2000);
		// Expects exactly one start, one list holding the single device, and one finish.
		assertEquals(Arrays.asList("start", "list 1", "finish"), events);
	}

	@Test
	public void malformedAndRepeatedRepliesAreDropped() throws Exception {
		assertTrue(searcher.startSearch(context(), listener));
		// Only "TV:4" and "Last:5" should become devices. The others have the wrong function or
		// prefix, a name containing '-', a port that is not a number, or no port at all. "Again:4"
		// is dropped as a repeat of port 4 from the same sender even though its name differs.
		for (String text : new String[] { "notify-other-TV:1", "notify-ssdp-my-TV:2", "found-ssdp-TV:3",
				"notify-ssdp-TV:port", "notify-ssdp-TV", "notify-ssdp-TV:4", "notify-ssdp-Again:4",
				"notify-ssdp-Last:5" }) {
			reply(text);
		}
		// The wait ends only when "Last:5" is the second result, which shows that no reply sent
		// between "TV:4" and it was added.
		waitFor(() -> results.size() == 2 && results.get(1).getPort() == 5);
		assertEquals("TV", results.get(0).getFriendlyName());
		assertEquals(4, results.get(0).getPort());
	}

	@Test
	public void accessPointsInScanResultsAreDevices() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Only "Cast AP" and "Second AP" are expected as devices. "Other" has a BSSID prefix the
		// searcher does not accept, and the entry with an empty SSID is dropped. "Cast AP" is
		// accepted with an upper-case BSSID, so the prefix match ignores case.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Other", "00:11:22:33:44:55", "", 0, 2412),
				ShadowScanResult.newInstance("", "98:3b:16:00:00:01", "", 0, 2412),
				ShadowScanResult.newInstance("Cast AP", "98:3B:16:00:00:02", "", 0, 2412),
				ShadowScanResult.newInstance("Second AP", "02:1a:11:00:00:03", "", 0, 2412)));
		assertTrue(searcher.startSearch(context(), listener));
		// Each datagram gives the search another pass over the same scan results.
		reply("notify-other-TV:1");
		reply("notify-ssdp-TV:4");
		waitFor(() -> results.size() >= 3);
		// The two access points come from the first pass and are not added again by the second, so
		// the "TV" reply is the third result.
		assertEquals("each access point once", "TV", results.get(2).getFriendlyName());
		for (CastDevice device : results.subList(0, 2)) {
			assertTrue(device.isAp());
			assertEquals("192.168.1.1", device.getIpAddress().getHostAddress());
			assertEquals(8888, device.getPort());
		}
		assertEquals("Cast AP", results.get(0).getFriendlyName());
		assertEquals("Second AP", results.get(1).getFriendlyName());
	}
}
