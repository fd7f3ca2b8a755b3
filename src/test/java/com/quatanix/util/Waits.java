package com.quatanix.util;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Test helper: waits for a condition with a bound generous enough for a slow, shared machine. */
public class Waits {

	public static final long BOUND_MS = 20000;

	public static void until(String what, BooleanSupplier condition) throws InterruptedException {

		long end = System.currentTimeMillis() + BOUND_MS;

		while(!condition.getAsBoolean()){

			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);

			Thread.sleep(5);
		}
	}

	public static void ended(Thread thread) throws InterruptedException {

		thread.join(BOUND_MS);

		assertTrue(thread.getName() + " still alive", !thread.isAlive());
	}
}
