package com.ixvovex.pro.job.runner.process.aws;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StableRateLimiterTest {

    @Test
    void stopReleasesACallerWaitingForAPermit() throws Exception {
        StableRateLimiter limiter = new StableRateLimiter(1);
        limiter.start();
        Thread.sleep(100);
        limiter.acquire(); // the permit of this second
        Thread waiting = new Thread(() -> assertThrows(IllegalStateException.class, limiter::acquire));
        waiting.start();
        while (waiting.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        limiter.stop();
        waiting.join(2000);
        assertFalse(waiting.isAlive());
    }
}
