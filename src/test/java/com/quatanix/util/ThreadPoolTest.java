/*
 * Each test builds a ThreadPool from the same arguments, posts Runnables with postTaskForExecution
 * and waits on a CountDownLatch that a task counts down. A task that never runs then shows as a
 * failed timed await rather than a hang. Every test ends by calling stop.
 */
package com.quatanix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A pool of one thread, as sqld and httpd post to it: one task after another.
 */
public class ThreadPoolTest {
   /**
    * Gives a task whose only work is releasing its latch.
    */
   private static Runnable countDown(final CountDownLatch done) {
      return new Runnable() {
         public void run() { done.countDown(); }
      };
   }

   @Test(timeout = 30000)
   public void tasksPostedOneAfterAnotherAllRun() throws Exception {
      ThreadPool pool = new ThreadPool(1, 1, -1, 10);
      // Each task must finish before the next is posted; the 30 second timeout bounds all 1000
      // rounds together, not each 5 second await.
      for (int i = 0; i < 1000; i++) {
         CountDownLatch done = new CountDownLatch(1);
         pool.postTaskForExecution(countDown(done));
         assertTrue("task " + i, done.await(5, TimeUnit.SECONDS));
      }
      pool.stop();
   }

   @Test
   public void aFailingTaskLeavesItsThreadToTheNext() throws Exception {
      ThreadPool pool = new ThreadPool(1, 1, -1, 10);
      // The throwing task goes first, so the second one can only run if the single worker goes on
      // after the exception.
      pool.postTaskForExecution(new Runnable() {
         public void run() { throw new IllegalStateException("task failed"); }
      });
      CountDownLatch done = new CountDownLatch(1);
      pool.postTaskForExecution(countDown(done));
      assertTrue(done.await(5, TimeUnit.SECONDS));
      pool.stop();
   }

   @Test
   public void stopEndsIdleThreads() throws Exception {
      ThreadPool pool = new ThreadPool(1, 1, -1, 10);
      // A one-slot array lets the anonymous task hand its thread back to the test.
      final Thread[] worker = new Thread[1];
      final CountDownLatch done = new CountDownLatch(1);
      pool.postTaskForExecution(new Runnable() {
         public void run() {
            worker[0] = Thread.currentThread();
            done.countDown();
         }
      });
      assertTrue(done.await(5, TimeUnit.SECONDS));
      while (worker[0].getState() != Thread.State.WAITING) Thread.sleep(10);
      pool.stop();
      // Joins for up to 5 seconds; isAlive false then shows stop ended the worker.
      worker[0].join(5000);
      assertFalse(worker[0].isAlive());
   }
}
