/*
 * Exercises ThreadPool, whose constructor arguments the stats string names min, max, timeOut and
 * queueMax, with -1 as no time-out. Latches hold workers busy or let them go, a separate poster
 * thread shows blocking on a full queue, and Waits polls thread states. The tests check that each
 * task runs exactly once on at most max workers, that a worker above min ends after idling for
 * timeOut, and that stop() releases a blocked poster, drops queued and later tasks, and ends busy
 * and idle workers.
 */
package com.quatanix.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ThreadPoolTest {

  @Rule
  public Timeout timeout = Timeout.seconds(60);

  /**
   * Returns a task that records its worker, counts down started and then blocks until gate opens,
   * so the test decides when that worker is free again.
   */
  private static Runnable blockOn(CountDownLatch started, CountDownLatch gate, Set<Thread> workers) {
    return () -> {
      workers.add(Thread.currentThread());
      started.countDown();
      try {
        gate.await();
      }
      catch (InterruptedException ie) {
      }
    };
  }

  /**
   * Posts from a new thread, so a post that blocks on a full queue can be watched rather than
   * hanging the test.
   */
  private static Thread post(ThreadPool pool, Runnable task) {
    Thread poster = new Thread(() -> pool.postTaskForExecution(task));
    poster.start();
    return poster;
  }

  @Test
  public void eachPostedTaskRunsOnceOnAWorker() throws Exception {
    ThreadPool pool = new ThreadPool(1, 3, 1000, 10);
    int n = 50;
    // One counter per task index, so a lost or repeated run shows up as a count other than 1.
    AtomicIntegerArray runs = new AtomicIntegerArray(n);
    Set<Thread> workers = ConcurrentHashMap.newKeySet();
    CountDownLatch done = new CountDownLatch(n);
    for (int i = 0; i < n; ++i) {
      int index = i;
      pool.postTaskForExecution(() -> {
        workers.add(Thread.currentThread());
        runs.incrementAndGet(index);
        done.countDown();
      });
    }
    assertTrue(done.await(Waits.BOUND_MS, TimeUnit.MILLISECONDS));
    for (int i = 0; i < n; ++i) {
      assertEquals(1, runs.get(i));
    }
    // With max 3, no more than three distinct threads may have run the tasks.
    assertTrue(!workers.contains(Thread.currentThread()) && workers.size() <= 3);
    pool.stop();

    // A task that leaves its worker interrupted does not cost a pool at min its worker.
    ThreadPool single = new ThreadPool(1, 1, -1, 10);
    Set<Thread> interrupted = ConcurrentHashMap.newKeySet();
    CountDownLatch after = new CountDownLatch(1);
    single.postTaskForExecution(() -> {
      interrupted.add(Thread.currentThread());
      Thread.currentThread().interrupt();
    });
    // WAITING means the interrupted worker went back to wait for work; a dead worker is also
    // accepted, as long as the next task still runs.
    Waits.until("the worker idles or ends",
        () -> interrupted.stream().anyMatch(w -> w.getState() == Thread.State.WAITING || !w.isAlive()));
    single.postTaskForExecution(after::countDown);
    assertTrue(after.await(Waits.BOUND_MS, TimeUnit.MILLISECONDS));
    single.stop();
  }

  @Test
  public void statsShowThePoolGrownToMaxWithTheRestQueued() throws Exception {
    ThreadPool pool = new ThreadPool(1, 2, 5000, 5);
    CountDownLatch started = new CountDownLatch(2), gate = new CountDownLatch(1);
    Set<Thread> workers = ConcurrentHashMap.newKeySet();
    // Two tasks occupy both allowed workers and the third stays queued, which gives poolSize=2 and
    // queueSize=1 below.
    for (int i = 0; i < 3; ++i) {
      pool.postTaskForExecution(blockOn(started, gate, workers));
    }
    assertTrue(started.await(Waits.BOUND_MS, TimeUnit.MILLISECONDS));
    assertEquals("min=1\nmax=2\ntimeOut=5000\nqueueMax=5\nqueueSize=1\nstopped=false\npoolSize=2\n",
        pool.getStats().toString());
    pool.stop();
    assertTrue(pool.getStats().stopped);
    // Opens the gate after stop() so the two blocked workers can finish.
    gate.countDown();
  }

  @Test
  public void aFullQueueBlocksThePosterUntilAWorkerTakesATask() throws Exception {
    ThreadPool pool = new ThreadPool(1, 1, -1, 1);
    CountDownLatch started = new CountDownLatch(1), gate = new CountDownLatch(1), done = new CountDownLatch(2);
    pool.postTaskForExecution(blockOn(started, gate, ConcurrentHashMap.newKeySet()));
    assertTrue(started.await(Waits.BOUND_MS, TimeUnit.MILLISECONDS));
    // Fills the one-slot queue while the single worker is blocked, so the next post must wait.
    pool.postTaskForExecution(done::countDown);
    Thread poster = post(pool, done::countDown);
    Waits.until("the poster waits for room", () -> poster.getState() == Thread.State.WAITING);
    // Neither the queued task nor the waiting poster's task has run while the worker is held.
    assertEquals(2, done.getCount());
    gate.countDown();
    Waits.ended(poster);
    assertTrue(done.await(Waits.BOUND_MS, TimeUnit.MILLISECONDS));
    pool.stop();
  }

  @Test
  public void aWorkerAboveMinEndsAfterIdlingTimeOut() throws Exception {
    // Two blocking tasks make the pool grow to 2; once they finish, the worker above min idles for
    // 200 ms and ends.
    ThreadPool pool = new ThreadPool(1, 2, 200, 10);
    CountDownLatch started = new CountDownLatch(2), gate = new CountDownLatch(1);
    pool.postTaskForExecution(blockOn(started, gate, ConcurrentHashMap.newKeySet()));
    pool.postTaskForExecution(blockOn(started, gate, ConcurrentHashMap.newKeySet()));
    assertTrue(started.await(Waits.BOUND_MS, TimeUnit.MILLISECONDS));
    assertEquals(2, pool.getStats().poolSize);
    gate.countDown();
    Waits.until("the pool shrinks to min", () -> pool.getStats().poolSize == 1);
    pool.stop();
  }

  @Test
  public void stopReleasesABlockedPosterDropsLaterTasksAndEndsEveryWorker() throws Exception {
    // One worker busy and one task waiting fill the queue, so the next poster blocks.
    ThreadPool busy = new ThreadPool(1, 1, -1, 1);
    CountDownLatch started = new CountDownLatch(1), gate = new CountDownLatch(1);
    Set<Thread> workers = ConcurrentHashMap.newKeySet();
    AtomicInteger ran = new AtomicInteger();
    busy.postTaskForExecution(blockOn(started, gate, workers));
    assertTrue(started.await(Waits.BOUND_MS, TimeUnit.MILLISECONDS));
    busy.postTaskForExecution(ran::incrementAndGet);
    Thread poster = post(busy, ran::incrementAndGet);
    Waits.until("the poster waits for room", () -> poster.getState() == Thread.State.WAITING);
    busy.stop();
    Waits.ended(poster);
    // Posted after stop(); the zero count below shows that this task, the queued task and the
    // blocked poster's task all never ran.
    busy.postTaskForExecution(ran::incrementAndGet);
    gate.countDown();
    Waits.ended(workers.iterator().next());
    assertEquals(0, ran.get());

    // Workers that went idle with no time-out end too.
    ThreadPool idle = new ThreadPool(0, 2, -1, 10);
    // both serves as both latches: each task waits until the other has started, which only happens
    // when two workers run at once.
    CountDownLatch both = new CountDownLatch(2), done = new CountDownLatch(2);
    Set<Thread> idlers = ConcurrentHashMap.newKeySet();
    for (int i = 0; i < 2; ++i) {
      idle.postTaskForExecution(() -> {
        blockOn(both, both, idlers).run();
        done.countDown();
      });
    }
    assertTrue(done.await(Waits.BOUND_MS, TimeUnit.MILLISECONDS));
    // With timeOut -1 the idle workers wait without a time limit, hence WAITING rather than
    // TIMED_WAITING.
    Waits.until("the workers idle", () -> idlers.stream().allMatch(w -> w.getState() == Thread.State.WAITING));
    idle.stop();
    for (Thread worker : idlers) {
      Waits.ended(worker);
    }
  }
}
