package com.ixvovex.pro.job.runner.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionParser {

    private static final Logger logger = LoggerFactory.getLogger(VersionParser.class);

    /**
     * When a version string is given, parse it and return the version
     * in the format of [major*1000+minor]. So 1.127.0 will result in 1127.
     * @param version version string like 1.127.0, 2.112.2, 3.4, etc
     * @return single integer representation of the version, [major*1000 + minor], or null if it has no dot
     */
    public static Integer parseVersion(String version) {
        // "1.127.0" gives 1127. Input with no dot, such as "3", null or "", gives null.
        logger.debug("Parsing {}", version);
        String shortVersion = parseString(version);
        logger.debug("Got {} out of {}", shortVersion, version);
        Integer result = parseInt(shortVersion);
        logger.debug("Got {} out of {} (parsed from {})", result, shortVersion, version);
        return result;
    }

    /**
     * When a version string is given, parse it and return the version
     * as [major.minor]. So for 1.127.0 it will result in 1.127. In case of 3.4 it will return 3.4.
     * @param version version string like 1.127.0, 2.112.2, 3.4, etc
     * @return the version cut off before its second dot, or an empty string for null or empty input
     */
    public static String parseString(String version) {
        if (version == null || version.isEmpty()) { return ""; }
        int firstDot = version.indexOf('.');
        // Input with no dot, or whose only dot is the last character, is returned whole.
        if (firstDot <0 || firstDot == version.length() -1) { return version; }
        int secondDot = version.indexOf('.', firstDot+1);
        if (secondDot > -1) {
            return version.substring(0, secondDot);
        } else {
            return version;
        }
    }

    @SuppressWarnings("WeakerAccess")
    static Integer parseInt(String version) {
        int idx = version.indexOf('.');
        if (idx < 0) {
            return null;
        }
        int major = Integer.parseInt(version.substring(0, idx));
        int minor = Integer.parseInt(version.substring(idx + 1));
        // Ordering holds only while minor stays below 1000. 1.1000 and 2.0 both give 2000. A
        // non-numeric part throws NumberFormatException.
        return major * 1000 + minor;
    }
}
