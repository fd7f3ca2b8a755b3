package com.quatanix.simula;

import com.quatanix.util.Waits;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClockTest {

	@Test
	public void countsTicksUntilStoppedAndStaysStopped() throws Exception {

		Clock clock = new Clock(10);

		assertEquals(10, clock.oneTick());

		clock.start();

		Waits.until("three ticks", () -> clock.ticks() >= 3);

		clock.stop();

		long ticks = clock.ticks();

		// A stopped clock's start() returns without starting its thread again.
		clock.start();

		// A negative condition: nothing to wait for, so a span of several ticks is let pass.
		Thread.sleep(100);

		long after = clock.ticks();

		assertTrue(after >= ticks && after <= ticks + 1);
	}
}
