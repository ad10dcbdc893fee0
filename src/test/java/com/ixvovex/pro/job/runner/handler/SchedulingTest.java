/*
 * Tests the ordering of PendingJob and the timing rules of DateScheduledExecutor. Jobs run by date
 * with submission order on ties, cancelled jobs never run, and fixed-rate jobs keep repeating
 * through exceptions until cancelled. The tests rely on sleeps, so each expected order leaves a
 * few hundred milliseconds of slack.
 */
package com.ixvovex.pro.job.runner.handler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SchedulingTest {

    /**
     * JUnit makes a new test instance per method by default, so each test gets its own executor,
     * started before it and stopped after it.
     */
    private final DateScheduledExecutor executor = new DateScheduledExecutor();
    /**
     * Runs are added on the executor's thread and read on the test thread, so the list must be
     * thread-safe.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() {
        executor.start();
    }

    @AfterEach
    void stop() {
        executor.stop();
    }

    private static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Test
    void pendingJobsByPriorityThenArrival() {
        PriorityQueue<PendingJob> queue = new PriorityQueue<>();
        // A smaller second argument comes first and the third breaks ties. Early and late share 1,
        // and early's 2 beats late's 3; low, with 5, comes last despite its 1.
        queue.add(new PendingJob("late", 1, 3));
        queue.add(new PendingJob("low", 5, 1));
        queue.add(new PendingJob("early", 1, 2));
        List<String> order = new ArrayList<>();
        while (!queue.isEmpty()) {
            order.add(queue.poll().getSessionId());
        }
        assertEquals(List.of("early", "late", "low"), order);
    }

    @Test
    void runsByDateAndFirstInFirstOutOnEqualDates() throws Exception {
        long now = System.currentTimeMillis();
        Date same = new Date(now + 200);
        // Scheduled out of date order on purpose. submit runs at once, the two jobs at +200 ms
        // keep their submission order, and the +400 ms job runs last, leaving 300 ms of slack
        // before the check.
        executor.schedule(new Date(now + 400), "t", "last", () -> ran.add("last"));
        executor.schedule(same, "t", "first", () -> ran.add("first"));
        executor.schedule(same, "t", "second", () -> ran.add("second"));
        executor.submit("t", "now", () -> ran.add("now"));
        sleep(700);
        assertEquals(List.of("now", "first", "second", "last"), ran);
    }

    @Test
    void cancelledRunnableDoesNotRun() throws Exception {
        executor.schedule(new Date(System.currentTimeMillis() + 200), "t", "cancelled", () -> ran.add("cancelled"));
        assertTrue(executor.cancel("t", "cancelled"));
        // The first cancel removed the job, so a second cancel of the same id finds nothing and
        // gives false.
        assertFalse(executor.cancel("t", "cancelled"));
        sleep(400);
        assertTrue(ran.isEmpty());
    }

    @Test
    void fixedRateRepeatsAndSurvivesExceptions() throws Exception {
        // With no delay and a 50 ms period, about ten runs fit in 500 ms. Four are enough to show
        // that the exception thrown on each run does not stop the repeats.
        executor.scheduleFixedRate(0, 50, "t", "repeat", () -> {
            ran.add("repeat");
            throw new IllegalStateException("a failing run");
        });
        sleep(500);
        assertTrue(ran.size() >= 4, ran.toString());
        // A negative initial delay and a zero period are both rejected.
        assertThrows(IllegalArgumentException.class, () -> executor.scheduleFixedRate(-1, 50, "t", "x", () -> {}));
        assertThrows(IllegalArgumentException.class, () -> executor.scheduleFixedRate(0, 0, "t", "x", () -> {}));
    }

    @Test
    void fixedRateCancelledWhileRunningDoesNotRepeat() throws Exception {
        List<Boolean> cancelled = new CopyOnWriteArrayList<>();
        // The job cancels itself on its first run. Any later run would add a second entry, which
        // would be false, so the single true entry proves it ran once.
        executor.scheduleFixedRate(0, 50, "t", "self", () -> cancelled.add(executor.cancel("t", "self")));
        sleep(300);
        assertEquals(List.of(true), cancelled);
    }
}
