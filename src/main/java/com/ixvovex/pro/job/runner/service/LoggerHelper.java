/*
 * Static helpers that log a message with one numeric argument, at info or debug level, only when
 * that number is above zero.
 */
package com.ixvovex.pro.job.runner.service;

import org.slf4j.Logger;

/**
 * Helper class for easier logging.
 */
public class LoggerHelper {
    private LoggerHelper(){

    }


    /**
     * A count of zero or any negative value produces no log line at all.
     */
    public static void logIfInfoPositive(final Logger logger, final String msg, final int number) {
        if (number > 0) {
            logger.info(msg, number);
        }
    }

    public static void logIfDebugPositive(final Logger logger, final String msg, final int number) {
        if (number > 0) {
            logger.debug(msg, number);
        }
    }
}
