/*
 * Each test opens Peer servers on the loopback address, points an ApplicationSession at them and
 * waits until the peer has read a request. It then writes the device's reply frames and waits for
 * the listener strings gathered in events. waitFor idles the main Looper between checks and fails
 * after 9 s. The assertions pin the [namespace, payload] frame format, its escaping, and the
 * SessionError codes for each way a start or end goes.
 */
package com.symetra.netcast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sessions against a peer on 127.0.0.1 that writes frames as a device would and records what it
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSessionTest {
	/**
	 * Control frames are arrays in the .meta namespace whose second element is the command object;
	 * replies name the command with a leading tilde.
	 */
	private static final String META = "[\".meta\",";
	private static final String STARTED = META + "{\"cmd\":\"~create-session\",\"status\":\"OK\","
			+ "\"app-meta\":{\"name\":\"echo\",\"title\":\"Echo\"}}]";

	/**
	 * A one-connection server: an ephemeral loopback port with backlog 1, one accept on a
	 * background thread, and every byte read appended to received until end of stream or an I/O
	 * error.
	 */
	static class Peer {
		final ServerSocket server;
		volatile Socket socket;
		final StringBuffer received = new StringBuffer();

		Peer() throws IOException {
			server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			new Thread(() -> {
				try {
					socket = server.accept();
					InputStream in = socket.getInputStream();
					byte[] buffer = new byte[512];
					int n;
					while ((n = in.read(buffer)) > 0) {
						received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
				}
			}).start();
		}

		void send(String frames) throws IOException {
			socket.getOutputStream().write(frames.getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
		}

		CastDevice device() throws IOException {
			return new CastDevice((Inet4Address) InetAddress.getByName("127.0.0.1"), server.getLocalPort());
		}
	}

	final List<String> events = new ArrayList<String>();
	final List<Peer> peers = new ArrayList<Peer>();

	@After
	public void closePeers() throws IOException {
		for (Peer peer : peers) {
			peer.server.close();
			if (peer.socket != null) {
				peer.socket.close();
			}
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 9000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	Peer peer() throws IOException {
		Peer peer = new Peer();
		peers.add(peer);
		return peer;
	}

	/**
	 * Every callback adds one string to the shared events, for example failed 2,10 for category 2,
	 * code 10, so assertions compare plain text.
	 */
	ApplicationSession session(CastDevice device) {
		ApplicationSession session = new ApplicationSession(
				new CastContext(RuntimeEnvironment.getApplication()), device);
		session.setLisetner(new ApplicationSession.Listener() {
			public void onSessionStarted(ApplicationMetadata m) {
				events.add("started " + m.getName() + "/" + m.getTitle());
			}

			public void onSessionStartFailed(SessionError err) {
				events.add("failed " + err.getCategory() + "," + err.getCode());
			}

			public void onSessionEnded(SessionError err) {
				events.add("ended " + (err == null ? "null" : err.getCategory() + "," + err.getCode()));
			}

			public void onAppDownloading(int percent) {
				events.add("downloading " + percent);
			}
		});
		return session;
	}

	/** Starts a session with the peer, which answers create-session with "OK" and metadata. */
	ApplicationSession started(Peer peer) throws Exception {
		ApplicationSession session = session(peer.device());
		session.startSession("echo");
		waitFor(() -> peer.received.indexOf("create-session") >= 0);
		peer.send(STARTED);
		waitFor(() -> events.contains("started echo/Echo"));
		return session;
	}

	static class RecordingStream extends MessageStream {
		final List<String> messages = new CopyOnWriteArrayList<String>();

		RecordingStream(String namespace) {
			super(namespace);
		}

		@Override
		public void onMessageReceived(JSONObject message) {
			messages.add(message.toString());
		}
	}

	@Test
	public void startSessionReportsDownloadAndMetadata() throws Exception {
		Peer peer = peer();
		ApplicationSession session = session(peer.device());
		session.startSession("echo", new MimeData("text/plain", "hi"));
		waitFor(() -> peer.received.indexOf("create-session") >= 0);
		// The whole received text is one frame, so nothing is sent before create-session. The type
		// shows the frame escaping: JSONObject writes text\/plain, and the frame puts a backslash
		// before that backslash, giving text\\/plain.
		assertEquals(META + "{\"cmd\":\"create-session\",\"app-name\":\"echo\","
				+ "\"mime-data\":{\"type\":\"text\\\\/plain\",\"data\":\"hi\"}}]", peer.received.toString());

		peer.send(META + "{\"cmd\":\"downloading-app\",\"download-percent\":40}]" + STARTED);
		waitFor(() -> events.size() == 2);
		assertEquals(Arrays.asList("downloading 40", "started echo/Echo"), events);
		assertTrue(session.hasStarted());
		assertEquals("Echo", session.getApplicationMetadata().getTitle());
	}

	@Test
	public void failedStartsMapToTheirErrors() throws Exception {
		// Each status with the code it must yield; app-not-exists is one of the other failed
		// statuses, which map to 2,2.
		String[][] statuses = { { "App installation failed:INVALID_MANIFEST", "2,8" }, { "try-later", "2,10" },
				{ "refused", "2,11" }, { "app-not-exists", "2,2" } };
		for (String[] status : statuses) {
			Peer refusing = peer();
			session(refusing.device()).startSession("echo");
			waitFor(() -> refusing.received.indexOf("create-session") >= 0);
			refusing.send(META + "{\"cmd\":\"~create-session\",\"status\":\"" + status[0] + "\"}]");
			waitFor(() -> events.contains("failed " + status[1]));
		}

		Peer withoutMetadata = peer();
		session(withoutMetadata.device()).startSession("echo");
		waitFor(() -> withoutMetadata.received.indexOf("create-session") >= 0);
		withoutMetadata.send(META + "{\"cmd\":\"~create-session\",\"status\":\"OK\"}]");
		waitFor(() -> events.contains("failed 2,9"));

		// Closing the server right after binding leaves its port with no listener, so the connect
		// fails with 2,7.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		session(new CastDevice((Inet4Address) InetAddress.getByName("127.0.0.1"), closed.getLocalPort()))
				.startSession("echo");
		waitFor(() -> events.contains("failed 2,7"));

		Peer downloading = peer();
		ApplicationSession waiting = session(downloading.device());
		waiting.startSession("echo");
		waitFor(() -> downloading.received.indexOf("create-session") >= 0);
		downloading.send(META + "{\"cmd\":\"downloading-app\",\"download-percent\":5}]");
		waitFor(() -> events.contains("downloading 5"));
		// The silent peer never answers, so timedOut fails with 2,1. waiting started earlier yet
		// still reports isStarting afterwards, so its downloading-app frame must have stopped or
		// lengthened its start time-out.
		Peer silent = peer();
		ApplicationSession timedOut = session(silent.device());
		timedOut.startSession("echo");
		waitFor(() -> events.contains("failed 2,1"));
		assertTrue(timedOut.hasStopped());
		assertTrue(waiting.isStarting());
		// Four status failures, 2,9, 2,7, downloading 5 and 2,1 make 8, so no other event, such as
		// an ended one, may follow a failure.
		assertEquals(8, events.size());
	}

	@Test
	public void startAndEndAreRefusedOutOfState() throws Exception {
		ApplicationSession session = session(peer().device());
		Throwable[] offMain = new Throwable[1];
		// startSession from a worker thread must throw IllegalStateException; join makes the
		// recorded Throwable visible here.
		Thread worker = new Thread(() -> {
			try {
				session.startSession("echo");
			} catch (Throwable t) {
				offMain[0] = t;
			}
		});
		worker.start();
		worker.join();
		assertTrue(offMain[0] instanceof IllegalStateException);
		try {
			session.endSession(false);
			fail("ended a stopped session");
		} catch (IllegalStateException expected) {
		}
		session.startSession("echo");
		try {
			session.startSession("echo");
			fail("started twice");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void streamsExchangeMessagesInTheirNamespace() throws Exception {
		Peer peer = peer();
		ApplicationSession session = started(peer);
		RecordingStream stream = new RecordingStream("echo");
		session.getChannel().attachMessageStream(stream);

		// Only the third frame reaches the stream: the first belongs to another namespace, and 42
		// is not a JSON object.
		peer.send("[\"other\",{\"b\":2}][\"echo\",42][\"echo\",{\"a\":1}]");
		waitFor(() -> stream.messages.size() == 1);
		assertEquals("{\"a\":1}", stream.messages.get(0));

		// The value [x]\ becomes {"s":"[x]\\"} in JSON, and the frame puts a backslash before each
		// [, ] and \, giving \[x\]\\\\.
		JSONObject escaped = new JSONObject().put("s", "[x]\\");
		stream.sendMessage(escaped);
		waitFor(() -> peer.received.indexOf("[\"echo\",") >= 0);
		String frame = peer.received.substring(peer.received.indexOf("[\"echo\","));
		assertEquals("[\"echo\",{\"s\":\"\\[x\\]\\\\\\\\\"}]", frame);
		// Echoing the frame back must yield the original object, so decoding undoes each escape.
		peer.send(frame);
		waitFor(() -> stream.messages.size() == 2);
		assertEquals(escaped.toString(), stream.messages.get(1));

		session.getChannel().detachMessageStream(stream);
		RecordingStream probe = new RecordingStream("probe");
		session.getChannel().attachMessageStream(probe);
		// probe's frame comes after the echo frame, so once probe has it the echo frame was
		// handled, and a count still at 2 shows the detached stream got nothing.
		peer.send("[\"echo\",{\"a\":3}][\"probe\",{}]");
		waitFor(() -> probe.messages.size() == 1);
		assertEquals(2, stream.messages.size());

		RecordingStream early = new RecordingStream("echo");
		new ApplicationChannel(session(peer.device())).attachMessageStream(early);
		try {
			early.sendMessage(new JSONObject());
			fail("sent before a connection");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void framesAreDecodedOnceWholeAndWithoutWhatLiesOutside() throws Exception {
		Peer peer = peer();
		RecordingStream stream = new RecordingStream("echo");
		RecordingStream unnamed = new RecordingStream("");
		ApplicationChannel channel = started(peer).getChannel();
		channel.attachMessageStream(stream);
		channel.attachMessageStream(unnamed);

		// The junk before the first bracket is dropped, and the first frame is cut right after an
		// escaped bracket; the 200 ms pauses make separate reads likely.
		peer.send("junk[\"echo\",{\"s\":\"\\[");
		Thread.sleep(200);
		// This write ends the first frame, carries a frame for the empty namespace and a whole
		// echo frame, and starts one that the next write ends.
		peer.send("x\\]\"}][\"\",{\"b\":2}][\"echo\",{\"n\":1}][\"echo\",");
		Thread.sleep(200);
		peer.send("{\"z\":3}]");
		waitFor(() -> stream.messages.size() >= 3);
		assertEquals(Arrays.asList(new JSONObject().put("s", "[x]").toString(), "{\"n\":1}", "{\"z\":3}"),
				stream.messages.subList(0, 3));
		// The frame named with an empty string is not delivered even to a stream registered under
		// an empty namespace.
		assertTrue(unnamed.messages.isEmpty());
	}

	@Test
	public void endSessionReportsTheDevicesOk() throws Exception {
		Peer peer = peer();
		ApplicationSession session = started(peer);
		// The end-session command carries keep-session true and must be the last thing the peer
		// reads.
		session.endSession(true);
		waitFor(() -> peer.received.indexOf("end-session") >= 0);
		assertTrue(peer.received.toString().endsWith(
				META + "{\"cmd\":\"end-session\",\"keep-session\":true}]"));
		peer.send(META + "{\"cmd\":\"~end-session\",\"status\":\"OK\"}]");
		waitFor(() -> events.contains("ended null"));
		assertTrue(session.hasStopped());
	}

	@Test
	public void endsThatTheSessionDidNotAskForReportAsCoded() throws Exception {
		Peer ending = peer();
		started(ending);
		// An end-session that the device starts, with a status other than OK, is reported as 5,4.
		ending.send(META + "{\"cmd\":\"end-session\",\"status\":\"app-closed\"}]");
		waitFor(() -> events.contains("ended 5,4"));

		Peer closing = peer();
		started(closing);
		closing.socket.close();
		waitFor(() -> events.contains("ended null"));

		Peer resetting = peer();
		started(resetting);
		// Linger on with a time of 0 makes close reset the connection, so the reading side gets an
		// exception instead, reported as 4,6.
		resetting.socket.setSoLinger(true, 0);
		resetting.socket.close();
		waitFor(() -> events.contains("ended 4,6"));

		Peer silent = peer();
		ApplicationSession session = started(silent);
		// With no reply, the requested end fails as 5,2 and the session stays started. A second
		// endSession is therefore allowed, and its OK reply stops the session.
		session.endSession(false);
		waitFor(() -> events.contains("ended 5,2"));
		assertTrue(session.hasStarted());
		session.endSession(false);
		silent.send(META + "{\"cmd\":\"~end-session\",\"status\":\"OK\"}]");
		waitFor(() -> session.hasStopped());
	}
}
