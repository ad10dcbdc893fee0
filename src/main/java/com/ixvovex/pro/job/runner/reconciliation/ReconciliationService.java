package com.ixvovex.pro.job.runner.reconciliation;

import com.ixvovex.pro.data.entities.SessionInfo;

import java.util.List;

public interface ReconciliationService {

    // Check status of processes and sessions stored in the database
    //   reconcile the difference (by setting the session store to 'crashed')
    // Returns the number of removed sessions
    int reconcileSessions();

    // Remove old finished sessions
    void cleanSessions();

    void terminateTimedOutVirtualSessions();

    /**
     * A null list makes the implementation fetch the running process ids itself.
     */
    boolean checkSessionRunning(SessionInfo sessionInfo, List<String> allRunningProcessIds);

    /**
     * Returns true when any stored current usage was changed.
     */
    boolean reconcileUsage();
}
