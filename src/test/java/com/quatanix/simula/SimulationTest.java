/*
 * Runs Simulation subclasses on real thread pools and checks, by polling with Waits, that produced
 * tasks run on pool workers and not on the test thread, that a second start() posts no second main
 * task, and that stop() ends the simulation, its workers and its producing thread, even when
 * stop() comes before any worker took the main task.
 */
package com.quatanix.simula;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.quatanix.util.ThreadPool;
import com.quatanix.util.Waits;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SimulationTest {

	/**
	 * Fails a hung test after 60 seconds, for example when waitForEndOfSimulation() never returns.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/** Counts the tasks that ran and records the threads that produced and ran them. */
	private static class CountingSimulation extends Simulation {

		final AtomicInteger ran = new AtomicInteger();

		final Set<Thread> producers = ConcurrentHashMap.newKeySet();

		final Set<Thread> workers = ConcurrentHashMap.newKeySet();

		CountingSimulation(ThreadPool threadPool){

			super(threadPool, 10);
		}

		public Runnable produceTask(){

			// Records the thread that calls produceTask(); a set of size one later shows that
			// every task came from one main task.
			producers.add(Thread.currentThread());

			return () -> {
				// Recorded inside the task, so it names the thread that ran the task rather than
				// the one that produced it.
				workers.add(Thread.currentThread());
				ran.incrementAndGet();
			};
		}
	}

	@Test
	public void runsProducedTasksOnThePool() throws Exception {

		ThreadPool pool = new ThreadPool(1, 4, 1000, 100);

		CountingSimulation simulation = new CountingSimulation(pool);

		simulation.start();

		assertTrue(simulation.isRunning());
		assertSame(pool, simulation.threadPool());

		Waits.until("tasks run", () -> simulation.ran.get() >= 10000);

		assertTrue(pool.getStats().poolSize >= 1);

		simulation.start();

		int before = simulation.ran.get();

		Waits.until("more tasks run", () -> simulation.ran.get() >= before + 10000);
		Waits.until("the clock ticks", () -> simulation.clock().ticks() >= 2);

		// The second start() posted no second main task.
		assertEquals(1, simulation.producers.size());
		// Checks that no task ran on the test thread that called start().
		assertFalse(simulation.workers.contains(Thread.currentThread()));

		simulation.stop();
		simulation.waitForEndOfSimulation();
	}

	@Test
	public void stopEndsTheSimulationAndItsWorkers() throws Exception {

		CountingSimulation simulation = new CountingSimulation(new ThreadPool(1, 3, -1, 10));

		simulation.start();

		Waits.until("tasks run and the clock ticks", () -> simulation.ran.get() >= 100 && simulation.clock().ticks() >= 2);

		simulation.stop();

		long ticks = simulation.waitForEndOfSimulation();

		// The returned count is at least the two ticks waited for and no more than the clock shows
		// afterwards.
		assertTrue(ticks >= 2 && ticks <= simulation.clock().ticks());
		assertFalse(simulation.isRunning());

		for(Thread worker : simulation.workers){
			Waits.ended(worker);
		}

		Waits.ended(simulation.producers.iterator().next());

		// Its pool stays stopped, so a later start() does nothing.
		simulation.start();

		assertFalse(simulation.isRunning());

		// Stopped before a worker took its main task, a simulation still ends.
		CountingSimulation early = new CountingSimulation(new ThreadPool(0, 1, -1, 10));

		// With at most one worker and no wait between start() and stop(), the stop can come before
		// the main task is taken; waitForEndOfSimulation() must still return.
		early.start();
		early.stop();
		early.waitForEndOfSimulation();

		assertFalse(early.isRunning());
	}
}
