/*
 * Tests EvtCacheHelper: event sets kept per trace, job and entity, the sharing id per route key, a
 * counting lock, and the throttle on sending events straight to the queue. Each test runs under a
 * new account id taken from System.nanoTime, so it starts from its own entries.
 */
package kd.bos.bec.engine.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class EvtCacheHelperTest {

	@BeforeEach
	void account() {
		RequestContext.getOrCreate().setAccountId("acct" + System.nanoTime());
	}

	@AfterEach
	void clear() {
		// Removes the threshold the throttle test sets, so it does not reach other tests.
		System.clearProperty("bec.sendEvtMqThreshold");
	}

	/**
	 * Sorts in place, because the cache returns the set members in no fixed order.
	 */
	private static String[] sorted(String[] values) {
		Arrays.sort(values);
		return values;
	}

	@Test
	void eventSetsAreKeptPerTraceJobAndEntity() {
		EvtCacheHelper.setSourceEvtsByTrace("t1", new String[] { "e1", "e2" });
		EvtCacheHelper.setSourceEvtsByJob(7L, new String[] { "e3" });
		EvtCacheHelper.addCacheEvent("bill", new String[] { "save", "audit" });
		assertArrayEquals(new String[] { "e1", "e2" }, sorted(EvtCacheHelper.getSourceEvtsByTrace("t1")));
		assertArrayEquals(new String[] { "e3" }, EvtCacheHelper.getSourceEvtsByJob(7L));
		assertArrayEquals(new String[] { "audit", "save" }, sorted(EvtCacheHelper.getCacheEvent("bill")));
		EvtCacheHelper.removeSourceEvtsByTrace("t1");
		EvtCacheHelper.removeCacheEvent("bill");
		// A removed entry reads back as an empty array, not null.
		assertEquals(0, EvtCacheHelper.getSourceEvtsByTrace("t1").length);
		assertEquals(0, EvtCacheHelper.getCacheEvent("bill").length);

		EvtCacheHelper.putSharingIdOfDbRouteKey("scm", "s1");
		assertEquals("s1", EvtCacheHelper.getSharingIdOfDbRouteKey("scm"));
		// A route key that was never stored gives null.
		assertNull(EvtCacheHelper.getSharingIdOfDbRouteKey("fi"));
	}

	@Test
	void pseudoLockIsHeldUntilRemoved() {
		// The first put returns 1 and any further put gives 0 or less until the key is removed,
		// which frees it again.
		assertEquals(1, EvtCacheHelper.putLockInc("move", "9", 60));
		assertTrue(EvtCacheHelper.putLockInc("move", "9", 60) <= 0);
		EvtCacheHelper.removeLockId("move", "9");
		assertEquals(1, EvtCacheHelper.putLockInc("move", "9", 60));
	}

	@Test
	void directQueueThrottleCountsOutstandingEventsAgainstTheThreshold() {
		// Five sends under the default threshold still allow direct sending.
		EvtCacheHelper.incSentEventMqDirectlyDayAmount(5);
		assertTrue(EvtCacheHelper.ifCanSendEventMqDirectly());
		// With the threshold at 3, ten sends and one consumed message block direct sending, and
		// two more consumed messages allow it again.
		System.setProperty("bec.sendEvtMqThreshold", "3");
		EvtCacheHelper.incSentEventMqDirectlyDayAmount(5);
		EvtCacheHelper.incSentEventMqDirectlyDayConsumeAmount();
		assertFalse(EvtCacheHelper.ifCanSendEventMqDirectly());
		EvtCacheHelper.incSentEventMqDirectlyDayConsumeAmount();
		EvtCacheHelper.incSentEventMqDirectlyDayConsumeAmount();
		assertTrue(EvtCacheHelper.ifCanSendEventMqDirectly());
	}
}
