/*
 * Checks SyncQueue hand-over: a blocked get() wakes on put(), get() takes the oldest item and
 * getFromEnd() the newest, the timed forms return null when the queue is empty, and after stop() a
 * put still stores its item but every get returns null.
 */
package com.quatanix.util;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SyncQueueTest {

	/**
	 * Starts a thread blocked in get() whose result lands in taken, so the test can watch that
	 * thread's state.
	 */
	private static Thread take(SyncQueue queue, AtomicReference<Object> taken){

		Thread taker = new Thread(() -> taken.set(queue.get()));

		taker.start();

		return taker;
	}

	@Test
	public void handsItemsOverOldestFirstOrNewestFirst() throws Exception {

		SyncQueue queue = new SyncQueue();

		AtomicReference<Object> taken = new AtomicReference<>();

		Thread taker = take(queue, taken);

		Waits.until("the taker waits", () -> taker.getState() == Thread.State.WAITING);

		queue.put("waited for");

		Waits.ended(taker);

		assertEquals("waited for", taken.get());

		queue.put("a");
		queue.put("b");
		queue.put("c");

		// With a, b and c queued, get() takes a and getFromEnd() takes c, leaving only b for the
		// timed getFromEnd(10); the queue is then empty and both timed gets return null.
		assertEquals("a", queue.get());
		assertEquals("c", queue.getFromEnd());
		assertEquals(1, queue.size());
		assertEquals("b", queue.getFromEnd(10));
		assertNull(queue.get(10));
		assertNull(queue.getFromEnd(10));
	}

	@Test
	public void stopReleasesTakersAndLeavesItemsUntaken() throws Exception {

		SyncQueue queue = new SyncQueue();

		// Seeded with a non-null value, so that null afterwards proves get() returned null.
		AtomicReference<Object> taken = new AtomicReference<>("none yet");

		Thread taker = take(queue, taken);

		Waits.until("the taker waits", () -> taker.getState() == Thread.State.WAITING);

		queue.stop();

		Waits.ended(taker);

		assertNull(taken.get());

		queue.put("a");

		assertTrue(queue.isStoped());
		assertEquals(1, queue.size());
		assertNull(queue.get());
		assertNull(queue.getFromEnd());
		assertNull(queue.get(10));
		assertNull(queue.getFromEnd(10));
	}
}
