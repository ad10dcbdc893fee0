/*
 * Turns strings into lowercase letters, digits and hyphens.
 */
package com.ixvovex.pro.job.runner.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureConfig {

    private static final Logger logger = LoggerFactory.getLogger(AzureConfig.class);

    /**
     * For example, "My_Queue.1" becomes "my-queue-1". Null input throws NullPointerException.
     */
    public static String safeString(String original) {
        return original.replaceAll("[^a-zA-Z0-9-]", "-").toLowerCase();
    }
}
