/*
 * Runs a call and retries it only while the AWS SDK reports throttling, sleeping a random 200 to
 * 399 ms before each retry. Any other SDK exception is rethrown at once. Once the summed sleep
 * reaches 30 seconds, a RuntimeException is thrown instead of retrying. The ECS service wraps
 * every AWS request it makes in execute.
 */
package com.ixvovex.pro.job.runner.process.aws;

import com.amazonaws.SdkBaseException;
import com.amazonaws.retry.RetryUtils;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AwsExponentialBackOff {
    private static Logger logger = LoggerFactory.getLogger(AwsExponentialBackOff.class);
    private static final long maximumWaitTime = TimeUnit.SECONDS.toMillis(30);
    public static final long minimumWaitTimeMs = 200;
    private static final int randomRangeMs = 200;

    private AwsExponentialBackOff() {}

    public static <T> T execute(AWSExponentialBackOffFunction<T> fn) {
        long currentWaitTime = 0;
        int nTries = 0;
        boolean notified = false;

        // Only time spent sleeping is counted, not time inside fn; at about 300 ms per wait this
        // allows roughly 100 throttled tries.
        while (currentWaitTime < maximumWaitTime) {
            try {
                return fn.execute();
            } catch (SdkBaseException ase) {
                if (RetryUtils.isThrottlingException(ase)) {
                    currentWaitTime += doWait();
                    ++nTries;
                    // The warning is logged once, on the tenth throttled try, with the remaining
                    // budget in whole seconds.
                    if (nTries >= 10 && !notified) {
                        logger.warn("Tried 10 times to execute, will keep on trying for a maximum of {} more seconds", TimeUnit.MILLISECONDS.toSeconds(maximumWaitTime - currentWaitTime));
                        notified = true;
                    }
                } else {
                    throw ase;
                }
            }
        }
        throw new RuntimeException("Maximum wait time of throttled retries exceeded.");
    }

    private static long doWait() {
        try {
            // nextInt(200) yields 0 to 199, so each wait is 200 to 399 ms and does not grow
            // between tries.
            long waitTime = minimumWaitTimeMs + ThreadLocalRandom.current().nextInt(randomRangeMs);
            Thread.sleep(waitTime);
            return waitTime;
        } catch (InterruptedException e) {
            // An interrupt during the sleep ends all retries with a RuntimeException wrapping it.
            throw new RuntimeException(e);
        }
    }
}
