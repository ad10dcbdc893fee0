/*
 * Hands out at most permitsPerSecond permits per second, using one background thread and a single
 * permit flag. acquire takes the flag and wakes the thread, which waits 1/permitsPerSecond seconds
 * and then sets the flag again. An unused permit stays available but never accumulates beyond one.
 * start must come before acquire, and stop wakes every waiter so blocked acquire calls throw.
 */
package com.ixvovex.pro.job.runner.process.aws;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class StableRateLimiter {

  /**
   * Fair lock, so waiting acquire calls obtain the lock roughly in arrival order.
   */
  private final ReentrantLock mtxState = new ReentrantLock(true);

  private final Condition cndAcquire = mtxState.newCondition();
  private final Condition cndSetTimer = mtxState.newCondition();
  private Thread executeThread;

  private long permitsPerSecond;

  private boolean canExecute = false;
  private boolean keepRunning = false;

  public StableRateLimiter(long permitsPerSecond) {
    this.permitsPerSecond = permitsPerSecond;
  }

  public void start() {
    mtxState.lock();
    try {
      if (executeThread != null) {
        throw new IllegalStateException("StableRateLimiter is already running");
      }

      executeThread = new Thread(() -> mainThread());
      executeThread.start();
      keepRunning = true;

    } finally {
      mtxState.unlock();
    }
  }

  public void stop() {
    mtxState.lock();
    try {
      if (executeThread == null) {
        throw new IllegalStateException("StableRateLimiter is not running");
      }

      keepRunning = false;
      cndSetTimer.signalAll();
      cndAcquire.signalAll();
    } finally {
      mtxState.unlock();
    }

    // no locks allowed on join, deadlock risk!
    try {
      executeThread.join();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return;
    }
    // Reached only after a successful join. An interrupted join leaves executeThread set, so a
    // later start still throws.
    executeThread = null;
  }

  public void acquire() {
    mtxState.lock();
    try {
      waitForExecute();

      // Before start or after stop, keepRunning is false, so the wait returns at once and the call
      // throws instead of blocking.
      if (keepRunning) {
        canExecute = false;
        cndSetTimer.signal();
      } else {
        throw new IllegalStateException("StableRateLimiter is shutting down");
      }

    } finally {
      mtxState.unlock();
    }
  }

  private void mainThread() {
    Thread.currentThread().setName("StableRateLimiter");
    mtxState.lock();

    canExecute = true;
    cndAcquire.signal(); // an acquire that came before this thread took the lock waits for it
    try {
      while (keepRunning) {
        if (waitForNoExecute()) {
          if (waitForTimer()) {
            canExecute = true;
            cndAcquire.signal();
          }
        }
      }

    } finally {
      mtxState.unlock();
    }
  }

  private boolean waitForTimer() {
    // With 20 permits per second this is 1,000,000,000 / 20 = 50,000,000 ns, which is 50 ms
    // between grants; permitsPerSecond must be positive.
    long nanos = TimeUnit.SECONDS.toNanos(1) / permitsPerSecond;

    while (keepRunning) {
      if (nanos <= 0) return true;

      try {
        // awaitNanos returns the time still left, so a spurious wake-up resumes with the remainder
        // instead of restarting the full interval.
        nanos = cndSetTimer.awaitNanos(nanos);
      } catch (InterruptedException e) {
        // Do nothing
      }
    }
    return false;
  }

  private boolean waitForNoExecute() {
    while (keepRunning && canExecute) {
      try {
        cndSetTimer.await();
      } catch (InterruptedException e) {
        // Do nothing
      }
    }
    // Returns false only when stop woke the thread while the permit was still unclaimed.
    return !canExecute;
  }

  private boolean waitForExecute() {
    while (keepRunning && !canExecute) {
      try {
        cndAcquire.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException("interrupted while waiting for StableRateLimiter", e);
      }
    }
    return canExecute;
  }
}
