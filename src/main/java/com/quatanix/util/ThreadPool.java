package com.quatanix.util;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/** A class which manages a pool of threads.  It allows you to
  * limit the number of threads running at a time.
  */


public class ThreadPool {

  private int       _min;
  private int       _max;
  private long      _timeOut;
  private int       _maxQueue;
  private LinkedList _threadList = new LinkedList();
  private LinkedList _queue      = new LinkedList();
  private boolean   _stopped = false;
  private Object    _stopLock = new Object();
  private void _debug(String msg) {
  }


  public class Stat {

    /** The minimum number of threads to have in the pool.
      */

    public int  min;

    /** The maximum number of threads that will be in the pool.
      */

    public int  max;

    public long sleepTime;

    /** The time out after which a thread in the pool will be
      * killed.
      */
    
    public long timeOut;

    /** The maximum size of the task queue
      */

    public int queueMax;

    /** The current size of the queue
      */

    public int queueSize;

    /** Whether the pool has been stopped
      */

    public boolean stopped;

    /** The current size of the worker pool.
      */

    public int poolSize;


    private Stat() {
    }

    public String toString() {
      StringBuffer buf = new StringBuffer();

      buf.append("min="+min+"\n");
      buf.append("max="+max+"\n");
      buf.append("timeOut="+timeOut+"\n");
      buf.append("queueMax="+queueMax+"\n");
      buf.append("queueSize="+queueSize+"\n");
      buf.append("stopped="+stopped+"\n");
      buf.append("poolSize="+poolSize+"\n");

      return buf.toString();
    }

  }

  /** Class to manage pooled threads. */

  static class PoolThread extends Thread {
    private final ThreadPool pool;
    private long _waitingFlag;
    private Object _waitingLock;
    private Object _waitOn;

    PoolThread(ThreadPool pool) {
      this.pool = pool;
      _waitingFlag = -1;
      _waitingLock = new Object();
      _waitOn = new Object();
    }

    public long isWaiting() {
      synchronized (_waitingLock) {
        return _waitingFlag;
      }
    }

    public void run() {
      try {

        pool._debug("PoolThread.run()");

        long totalWait = 0;

        while (true) {
          // Locks are always taken in the order _threadList, then _queue, then _stopLock. Keep
          // that order to avoid deadlock.
          synchronized(pool._threadList) {
            synchronized(pool._stopLock) {
              if (pool._stopped) {
                pool._debug("STOP");
                pool._removeMe();
                return;
              }
            }
          }
          Runnable task = null;
          boolean timeOutReached = false;
          long waitStart = 0;
          int qSize;
          synchronized(pool._queue) {
            qSize = pool._queue.size();
            if (qSize != 0) {
              task = (Runnable) (pool._queue.get(0));
              pool._queue.remove(0);
              // Wakes posters blocked on a full queue.
              pool._queue.notifyAll();
            }
          }
          pool._debug("QUEEU_SIZE="+qSize);
          if (qSize == 0) {
            try {
              pool._debug("WAITING");
              synchronized(_waitingLock) {
                // The wall-clock time the thread went idle, or -1 while busy. The smallest value
                // marks the longest-idle thread.
                _waitingFlag = new Date().getTime();
                waitStart = _waitingFlag;
              }
              synchronized(_waitOn) {
                boolean skipWait;
                synchronized(pool._queue) {
                  synchronized(pool._stopLock) {
                    // A task posted or a stop() since the queue was found empty is seen here. One
                    // that comes later finds the waiting flag set, or this thread waiting, and
                    // notifies it.
                    skipWait = pool._queue.size() != 0 || pool._stopped;
                  }
                }
                if (skipWait) {
                  // No wait: the next pass takes the task or sees _stopped.
                }
                else if (pool._timeOut < 0) {
                  _waitOn.wait();
                }
                else {

                  // Waits only for what remains of the idle timeout. For example, with timeOut
                  // 5000 and 3000 ms already idle, it waits 2000. Math.abs keeps the argument
                  // non-negative, which wait() requires.
                  _waitOn.wait(Math.abs(pool._timeOut-totalWait));
                }
                // This is set on any wakeup, timed or notified, so the next pass polls the queue
                // again instead of running a task.
                timeOutReached = true;
              }
            }
            catch (InterruptedException ie) {
              synchronized(_waitingLock) {
                // Reset before taking _threadList, which a poster may hold while it waits for this.
                _waitingFlag = -1;
              }
              synchronized (pool._threadList) {
                pool._debug("Interrupted");
                pool._removeMe();
                // A thread that _removeMe() keeps at _min goes on, as after a wakeup.
                timeOutReached = true;
                if (!pool._threadList.contains(this)) {
                  return;
                }
              }
            }
            finally {
              // Idle time adds up across wakeups and is reset only after a task runs.
              totalWait += new Date().getTime()-waitStart;
              synchronized(_waitingLock) {
                _waitingFlag = -1;
              }
            }
          }
          if (timeOutReached) {
            synchronized (pool._threadList) {
              pool._debug("WAITING FOR QUEUE LOCK 4");
              synchronized(pool._queue) {
                pool._debug("GOT QUEUE LOCK 4");
                // A thread retires only after a full timeout of idling, with the queue empty and
                // the pool above _min.
                if (totalWait >= pool._timeOut && pool._queue.size() == 0 && pool._threadList.size() > pool._min) {
                  pool._debug("TIMEOUT");
                  pool._removeMe();
                  return;
                }
              }
            }
            pool._debug("RUN AGAIN");
          }
          else {
            totalWait = 0;
            pool._debug("RUNNING TASK");
            task.run();
            pool._debug("TASK DONE");
          }
        }
      }
      catch (Throwable t) {
        t.printStackTrace();
      }

    }
  }

  /**
   * Callers must hold the _threadList monitor, since this changes the list and calls notify() on
   * it.
   */
  private void _removeMe() {
    if (_threadList.size() > _min) {
      _debug("REMOVING THREAD "+Thread.currentThread().getName());
      for (Iterator it = _threadList.iterator(); it.hasNext(); ) {
        Thread t = (Thread) it.next();
        if (t == Thread.currentThread()) {
          it.remove();
        }
      }
      _threadList.notify();
    }
  }

  public ThreadPool(int min, int max, long timeOut, int maxQueue) {
    _min = min;
    _max = max;
    _timeOut = timeOut;
    _maxQueue = maxQueue;
    for (int i = 0; i < _min; ++i) {
      PoolThread pt = new PoolThread(this);
      _threadList.add(pt);
      pt.start();
    }
  }

  public void postTaskForExecution(Runnable task) {

    _debug("ThreadPool.postTaskForExecution(Runnable task)");

    _debug("WAITING FOR QUEUE LOCK 1");
    synchronized (_queue) {
      _debug("GOT QUEUE LOCK");
      // This blocks while the queue is full, and interrupts are ignored. If the pool is stopped,
      // the task is dropped. With maxQueue of 0 or less, this only ends through stop().
      while (_queue.size() >= _maxQueue) {
        synchronized (_stopLock) {
          if (_stopped) {
            return;
          }
        }
        try {
          _debug("WAITING FOR QUEUE TO GET SMALLER");
          _queue.wait();
        }
        catch (InterruptedException ie) {
        }
      }
      _queue.add(task);
      _queue.notifyAll();
      _debug("TASK IN QUEUE");
    }
    synchronized(_threadList) {
      _debug("GOT THREAD LIST LOCK");
      _debug("LOOP");
      synchronized(_stopLock) {
        if (_stopped) {
          return;
        }
      }
      _debug("PAST STOP LOCK");
      int   index = -1;
      long time = -1;

      // pick the idle thread that has been waiting the longest
      for (int i=0; i<_threadList.size(); ++i) {
        PoolThread pt = (PoolThread) _threadList.get(i);
        long t = pt.isWaiting();
        if ((time == -1 || t < time) && (t != -1)) {
          time = t;
          index = i;
        }
      }
      _debug("index="+index);

      if (index != -1) {
        PoolThread pt = (PoolThread) _threadList.get(index);
        _debug("WAITING FOR QUEUE LOCK 2");
        boolean doNotify = false;
        synchronized(_queue) {
          _debug("QUEUE LOCK GOT");
          // A worker that just finished a task may already have taken this one, so no wakeup is
          // needed.
          if (_queue.size() > 0) {
            _debug("NOTIFY POOLED THREAD");
            doNotify = true;
          }
        }
        if (doNotify) {
          // The worker publishes its waiting flag before it enters _waitOn.wait(), so one notify
          // can land before the wait starts and be lost. Notifying until the flag goes back to -1
          // makes sure the thread actually wakes.
          while (pt.isWaiting() != -1) { 
            synchronized(pt._waitOn) {
              pt._waitOn.notify();
            }
          }
        }
        _debug("RETURN");
        return;
      }
      else {
        // At _max with no idle thread, the task stays queued for a busy worker.
        if (_threadList.size() < _max) {
          boolean isDone = false;
          _debug("GET QUEUE LOCK NEXT");
          synchronized(_queue) {
            _debug("GOT QUEUE LOCK AGAIN");
            if (_queue.size() == 0) {
              isDone = true;
            }
          }
          if (!isDone) {
            PoolThread pt = new PoolThread(this);
            _debug("CREATING AND STARTING NEW POOLED THREAD "+pt.getName());
            _threadList.add(pt);
            pt.start();
          }
          else {
            _debug("TASK ALREADY RAN");
          }
          _debug("RETURN");
          return;
        }
      }
    }
  }

  public void stop() {
    synchronized(_stopLock) {
      _stopped = true;
    }
    synchronized(_queue) {
      // Releases posters waiting for room so they see _stopped.
      _queue.notifyAll();
    }
    synchronized(_threadList) {
      // Wakes idle workers so they see _stopped and end; busy ones see it once their task is done.
      for (Iterator it = _threadList.iterator(); it.hasNext(); ) {
        PoolThread pt = (PoolThread) it.next();
        synchronized(pt._waitOn) {
          pt._waitOn.notify();
        }
      }
    }
  }

  /**
   * Each field is read under its own lock, so the result is not one atomic snapshot.
   */
  public Stat getStats() {
    Stat ret = new Stat();
    ret.max = _max;
    ret.min = _min;
    ret.timeOut = _timeOut;
    ret.queueMax = _maxQueue;
    synchronized (_threadList) {
      ret.poolSize = _threadList.size();
    }
    synchronized (_stopLock) {
      ret.stopped = _stopped;
    }
    synchronized (_queue) {
      ret.queueSize = _queue.size();
    }

    return ret;
  }
}
