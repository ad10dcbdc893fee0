/*
 * Holds a version for the whole process as an int and as a string in static fields. Any caller can
 * set or read them.
 */
package com.ixvovex.pro.job.runner.config;

public class ComponentVersion {

    /**
     * Reads as -1 until setComponentVersion is called. The string field likewise stays empty until
     * it is set.
     */
    private static int componentVersion = -1;
    private static String componentVersionString = "";

    public static void setComponentVersion(int newComponentVersion) {
        componentVersion = newComponentVersion;
    }

    public static int getComponentVersion() {
        return componentVersion;
    }

    public static void setComponentVersionString(String versionString) {
        componentVersionString = versionString;
    }

    public static String getComponentVersionString() {
        return componentVersionString;
    }

}
