/*
 * With one permit per second, the first acquire after start returns at once. A second caller
 * blocks, and stop wakes it with IllegalStateException. The timeouts keep a hung limiter from
 * hanging the test.
 */
package com.ixvovex.pro.job.runner.process.aws;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class StableRateLimiterTest {

    @Test
    void aPermitIsGivenAtOnceAfterStartAndStopReleasesAWaitingCaller() throws Exception {
        StableRateLimiter limiter = new StableRateLimiter(1);
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> {
            limiter.start();
            limiter.acquire(); // the permit of this second, asked for at once
        });
        IllegalStateException[] thrown = new IllegalStateException[1];
        // The one-slot array carries the exception out of the waiting thread so the test thread
        // can check it after join.
        Thread waiting = new Thread(() -> thrown[0] = assertThrows(IllegalStateException.class, limiter::acquire));
        waiting.start();
        // Polls until the thread is parked in WAITING, so stop is tested against a caller that is
        // really blocked, not one that has yet to call acquire.
        while (waiting.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        limiter.stop();
        // The join is bounded; if stop did not release the caller, the thread would still be alive
        // here.
        waiting.join(2000);
        assertFalse(waiting.isAlive());
        assertNotNull(thrown[0]);
    }
}
