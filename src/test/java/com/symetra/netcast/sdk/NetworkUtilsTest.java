/*
 * Drives one NetworkUtils.Timeouter through schedule, refusal, cancel and reschedule, then through
 * a cancel made while its handler waits for a lock.
 */
package com.symetra.netcast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NetworkUtilsTest {

	/** Also: a schedule right after cancel() is taken, and cancel() never waits for a handler. */
	@Test(timeout = 10000)
	public void timeouterRunsOnePendingHandlerUnlessCancelled() throws Exception {
		NetworkUtils.Timeouter timeouter = new NetworkUtils.Timeouter();
		AtomicInteger cancelledRuns = new AtomicInteger();
		timeouter.scheduleTimeout(cancelledRuns::incrementAndGet, 300);
		try {
			// A second schedule while the first is still pending must throw.
			timeouter.scheduleTimeout(cancelledRuns::incrementAndGet, 300);
			fail("scheduled while one is pending");
		} catch (RuntimeException expected) {
		}
		timeouter.cancel();
		CountDownLatch ran = new CountDownLatch(1);
		timeouter.scheduleTimeout(ran::countDown, 100);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// 600 ms more passes the cancelled schedule's 300 ms, and it never ran.
		Thread.sleep(600);
		assertEquals(0, cancelledRuns.get());

		// As a session does: the handler takes a lock under which another thread cancels.
		Object lock = new Object();
		CountDownLatch handled = new CountDownLatch(1);
		// The handler fires at about 50 ms and blocks on the lock held here. cancel at 300 ms must
		// return, or the test deadlocks into its 10 s timeout; once the lock is released, the
		// handler already under way still runs.
		synchronized (lock) {
			timeouter.scheduleTimeout(() -> {
				synchronized (lock) {
					handled.countDown();
				}
			}, 50);
			Thread.sleep(300);
			timeouter.cancel();
		}
		assertTrue(handled.await(5, TimeUnit.SECONDS));
	}
}
