/*
 * Returns the local host name resolved through InetAddress; if resolution fails it logs a warning
 * and falls back to "localhost", so callers get a name rather than an exception.
 */
package com.ixvovex.pro.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostUtils {

    private static final Logger logger = LoggerFactory.getLogger(HostUtils.class);

    /**
     * @return the host name of this machine
     */
    public static String AWSlocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.warn("Could not determine the host name, using localhost", e);
            return "localhost";
        }
    }
}
