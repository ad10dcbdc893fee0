package com.ixvovex.pro.job.runner.process.azure;

import io.kubernetes.client.openapi.ApiException;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retries a Kubernetes call with growing, jittered sleeps until one succeeds or the summed sleeps
 * reach 30 s. Time spent inside the calls is not counted.
 */
public final class AzureExponentialBackoff {

	private static Logger logger = LoggerFactory.getLogger(AzureExponentialBackoff.class);

    private static final long maximumWaitTime = TimeUnit.SECONDS.toMillis(30);
    public static final long minimumWaitTimeMs = 200;
    private static final int randomRangeMs = 200;
    private static final double backoffFactor = 1.8;

    private AzureExponentialBackoff() {
    }

    /**
     * Only ApiException is retried; any other exception becomes a RuntimeException without its
     * cause. Without jitter the sleeps are 200, 360, 648, 1166, 2098, 3776, 6796, 12232 and 22017
     * ms. The ninth pushes the sum past 30 s, so at most nine calls are made, over about 49 s,
     * before giving up.
     */
    public static <T> T execute(AzureExponentialBackoffFunction<T> fn) {
        long currentWaitTime = 0;
        long waitTime = minimumWaitTimeMs;
        int nTries = 0;
        boolean notified = false;
        while (currentWaitTime < maximumWaitTime) {
            try {
                return fn.execute();
            }
            catch (Exception ase) {

                if(IsK8sApiException(ase))
                {
                	// log the exception, unless it is one of the expected ones
                    LogUnexpectedExceptionMessage(ase);
                    
                    currentWaitTime += doWait(waitTime);
                                        
                    nTries++;

                    // print a warning once, after 8 tries
                    if ((nTries >= 8) && (!notified))
                    {
                        logger.warn("Tried 8 times to execute, will keep on trying for a maximum of {} more seconds", TimeUnit.MILLISECONDS.toSeconds(maximumWaitTime-currentWaitTime));
                        notified = true;
                    }
                    
                    // The compound assignment truncates to long: 1166 * 1.8 = 2098.8 becomes 2098.
                    waitTime *= backoffFactor;
                }
                else // will not continue to wait
                {
                    logger.error("Unexpected exception type: {}; message: {}", ase.getClass(), ase.getMessage());
                	throw new RuntimeException("Unexpected exception type.");
                }
            }
        }

        // just throw this, in order not to silently continue on
    	throw new RuntimeException("Maximum wait time of throttled retries exceeded.");
    }

    private static boolean IsK8sApiException(Exception e)
    {
    	// anything else will be a "non-continue" exception
        if(e instanceof ApiException) {
        	return true;
        }
        else {
        	logger.error("IsExpectedException: False - not ApiException: " + e.getMessage());
        }

        return false;
    }
    
    /**
     * Timeouts and EOF are treated as routine and not logged. Other messages are logged with the
     * response body.
     */
    private static void LogUnexpectedExceptionMessage(Exception e)
    {
    	if( e instanceof ApiException ) {
            ApiException ase = (ApiException)e;

        	if(null == ase.getMessage()) {
                logger.warn("CheckIsExpectedException: NOT EXPECTED: ApiException message is null");
        		return;
        	}
        	
        	// everything else except timeout will be put into the log file
        	if(
	        		ase.getMessage().contains("timeout")  // this catches "connect timeout" and others
	        		|| ase.getMessage().contains("Read timed out")
	        		|| ase.getMessage().contains("onnect timed out") // catches "Connect timed out" and also "connect timed out"
        			|| ase.getMessage().contains("EOFException")
        	) {
            	return;
        	}

        	logger.warn("CheckIsExpectedException NOT EXPECTED: message is: " + ase.getMessage());

  			if(null != ase.getResponseBody())
        		logger.warn("CheckIsExpectedException NOT EXPECTED: resp body is: " + ase.getResponseBody());
    	}
    }

    private static long doWait(long waitTime) {
        // An interrupt ends the retry loop, with a RuntimeException thrown out of execute.
        try {
            // nextInt(200) adds 0 to 199 ms, so callers failing together do not retry in step.
            long actualWaitTime = waitTime + ThreadLocalRandom.current().nextInt(randomRangeMs);
            Thread.sleep(actualWaitTime);
            return actualWaitTime;
        }
        catch (InterruptedException e) {
            // In the unlikely event that the thread sleep was interrupted,
            // rethrow it as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
