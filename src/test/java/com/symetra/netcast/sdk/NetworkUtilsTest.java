package com.symetra.netcast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NetworkUtilsTest {

	@Test
	public void timeouterRunsOnePendingHandlerUnlessCancelled() throws Exception {
		NetworkUtils.Timeouter timeouter = new NetworkUtils.Timeouter();
		AtomicInteger cancelledRuns = new AtomicInteger();
		timeouter.schduleTimeout(cancelledRuns::incrementAndGet, 300);
		try {
			timeouter.schduleTimeout(cancelledRuns::incrementAndGet, 300);
			fail("scheduled while one is pending");
		} catch (RuntimeException expected) {
		}
		timeouter.cancel();
		Thread.sleep(600);
		assertEquals(0, cancelledRuns.get());

		CountDownLatch ran = new CountDownLatch(1);
		timeouter.schduleTimeout(ran::countDown, 100);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
