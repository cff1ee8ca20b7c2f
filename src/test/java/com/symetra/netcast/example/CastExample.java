/*
 * Runs the SDK end to end against a real device. A ServerSearcher finds devices, and the first one
 * that is not an access point gets an ApplicationSession. Once the session starts, a MessageStream
 * sends one message and waits for a reply before the session is ended. Every wait goes through
 * idleUntil and gives up quietly after 15 s, so the test only prints what happened and never fails
 * on a missing device or reply.
 */
package com.symetra.netcast.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.symetra.netcast.sdk.ApplicationMetadata;
import com.symetra.netcast.sdk.ApplicationSession;
import com.symetra.netcast.sdk.CastContext;
import com.symetra.netcast.sdk.CastDevice;
import com.symetra.netcast.sdk.MessageStream;
import com.symetra.netcast.sdk.ServerSearcher;
import com.symetra.netcast.sdk.SessionError;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it: find a device, start an app on it, exchange a message, end the
 * session. Robolectric is the Android host. Run with a device on the network (stubs/NetcastDevice):
 * mvn test -Dtest=CastExample -Dnetcast.app=echo -Dnetcast.message=hello
 */
@RunWith(RobolectricTestRunner.class)
public class CastExample {
	/**
	 * Copy-on-write lists, so adds from the listener callbacks and reads in idleUntil's conditions
	 * need no locking.
	 */
	final CopyOnWriteArrayList<CastDevice> devices = new CopyOnWriteArrayList<CastDevice>();
	final CopyOnWriteArrayList<String> outcomes = new CopyOnWriteArrayList<String>();

	/** The host's part: runs what the SDK posts to the main thread until done() or 15 s. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// Ends on done() or after 15 s, whichever comes first. Reaching the deadline raises
		// nothing, so callers must check state themselves.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Robolectric's main Looper runs posted tasks only when it is idled, so without this
			// call main-thread callbacks would never arrive.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void castExample() throws Exception {
		String appName = System.getProperty("netcast.app", "echo");
		String text = System.getProperty("netcast.message", "hello");
		CastContext context = new CastContext(RuntimeEnvironment.getApplication());

		ServerSearcher searcher = new ServerSearcher();
		searcher.startSearch(context, new ServerSearcher.IOnSearchResultListener() {
			public void onStart() {
				System.out.println("Searching...");
			}

			public void onResult(CastDevice device) {
				System.out.println("Found " + device.getFriendlyName() + " at "
						+ device.getIpAddress().getHostAddress() + ":" + device.getPort()
						+ (device.isAp() ? " (access point)" : ""));
				// Access points are printed but not kept, so only other devices become session
				// targets.
				if (!device.isAp()) {
					devices.add(device);
				}
			}

			public void onResultList(ArrayList<CastDevice> list) {
				System.out.println(list.size() + " device(s) found");
			}

			public void onFinish() {
				System.out.println("Search finished");
			}
		});
		// Stops at the first usable device, or when the search ends.
		idleUntil(() -> !devices.isEmpty() || !searcher.isSearching());
		searcher.stop();
		if (devices.isEmpty()) {
			System.out.println("No cast device found");
			return;
		}

		ApplicationSession session = new ApplicationSession(context, devices.get(0));
		session.setLisetner(new ApplicationSession.Listener() {
			public void onSessionStarted(ApplicationMetadata metadata) {
				System.out.println("Started " + metadata.getName() + " (" + metadata.getTitle() + ")");
				outcomes.add("started");
			}

			public void onSessionStartFailed(SessionError err) {
				System.out.println("Start failed: category " + err.getCategory() + ", code " + err.getCode());
				outcomes.add("failed");
			}

			public void onSessionEnded(SessionError err) {
				System.out.println("Session ended" + (err == null ? ""
						: ": category " + err.getCategory() + ", code " + err.getCode()));
				outcomes.add("ended");
			}

			public void onAppDownloading(int percent) {
				System.out.println("Downloading the app: " + percent + "%");
			}
		});
		session.startSession(appName);
		// Waits for started, failed or ended; download progress adds nothing to outcomes, so it
		// keeps the wait going.
		idleUntil(() -> !outcomes.isEmpty());
		// A failed start or 15 s of silence ends the example before anything is sent.
		if (!outcomes.contains("started")) {
			return;
		}

		final CopyOnWriteArrayList<JSONObject> replies = new CopyOnWriteArrayList<JSONObject>();
		MessageStream stream = new MessageStream("example") {
			@Override
			public void onMessageReceived(JSONObject message) {
				System.out.println("Received " + message);
				replies.add(message);
			}
		};
		// A reply reaches onMessageReceived only if the device answers in the same example
		// namespace.
		session.getChannel().attachMessageStream(stream);
		JSONObject message = new JSONObject().put("text", text);
		System.out.println("Sending " + message);
		stream.sendMessage(message);
		idleUntil(() -> !replies.isEmpty());

		// No assertion follows; the last wait only lets the ended callback print before the test
		// returns.
		session.endSession(false);
		idleUntil(() -> outcomes.contains("ended"));
	}
}
