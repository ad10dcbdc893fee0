/*
 * Immutable pair of an executor-specific process id and a log file link, returned by
 * ProcessService when a session is started.
 */
package com.ixvovex.pro.job.runner.process;

public class SingleProcess {
    private final String processId;
    private final String logfileLink;
    /**
     * processId
     * Executer specific identification for the session
     */
    public SingleProcess(String processId, String logfileLink) {
        this.processId = processId;
        this.logfileLink = logfileLink;
    }

    public String getProcessId() {
        return processId;
    }

    public String getLogfileLink() {
        return logfileLink;
    }
}
