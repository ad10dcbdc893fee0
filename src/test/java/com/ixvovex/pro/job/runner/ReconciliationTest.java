/*
 * Calls the reconciliation tasks of the runner's reconciliationService bean directly and checks
 * their effect on stored sessions, cluster jobs and resource usage.
 */
package com.ixvovex.pro.job.runner;

import static com.ixvovex.pro.job.runner.JobRunnerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;
import com.ixvovex.pro.job.runner.reconciliation.ReconciliationService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The minute's reconciliation and the scheduled clean-up tasks, called on the runner's reconciliationService bean.
 */
class ReconciliationTest {

    private static ReconciliationService reconciliation;

    @BeforeAll
    static void startRunner() throws Exception {
        JobRunnerHarness.start();
        reconciliation = bean("reconciliationService", ReconciliationService.class);
    }

    /**
     * Sends the start request and returns the stored session once it is RUNNING, with its process
     * id.
     */
    private static SessionInfo run(StartSessionRequest request) {
        send(request);
        return awaitState(request.getSessionId(), SessionState.RUNNING);
    }

    @Test
    void reconciliationEndsTimedOutAndCrashedSessionsAndSetsUsageBack() throws Exception {
        long account = account(VERSION + ".0.0");
        resource(account, "reconcile", 5, 0);
        StartSessionRequest timingOut = startRequest(account, SessionType.SOLVER, "reconcile");
        // A 500 ms timeout, passed by the 600 ms sleep before reconciling.
        timingOut.setTimeout(500L);
        SessionInfo timedOut = run(timingOut);
        SessionInfo crashed = run(startRequest(account, SessionType.SOLVER, "reconcile"));
        SessionInfo healthy = run(startRequest(account, SessionType.SOLVER, "reconcile"));
        // Usage 3 with no session behind it, and usage 2 on a resource of another account that
        // shares the name reconcile; both are expected to drop to 0.
        long idle = resource(account, "reconcile-idle", 5, 3);
        long sameNameIdle = resource(account(VERSION + ".0.0"), "reconcile", 5, 2);
        // Deleting the job behind a running session is what reconciliation must report as CRASHED.
        deleteJob(crashed.getProcessId());
        sleep(600);

        reconciliation.reconcileSessions();
        assertEquals(SessionState.TIMED_OUT, session(timedOut.getSessionId()).get().getState());
        assertNull(job(timedOut.getProcessId()));
        assertEquals(SessionState.CRASHED, session(crashed.getSessionId()).get().getState());
        assertEquals(SessionState.RUNNING, session(healthy.getSessionId()).get().getState());

        // reconcileUsage is expected to return true here, before its usage results are checked.
        assertTrue(reconciliation.reconcileUsage());
        assertEquals(0, usage(idle));
        assertEquals(0, usage(sameNameIdle));
    }

    @Test
    void cleanUpRemovesOldFinishedSessionsAndTimesOutLeases() {
        long account = account(VERSION + ".0.0");
        long now = System.currentTimeMillis();
        // The finished rows differ only in scheduledAt, three days against one day ago: only the
        // older is expected to be removed.
        insertSession(jdbc, "finished-3-days-ago", account, SessionType.SOLVER, SessionState.FINISHED,
                new Date(now - TimeUnit.DAYS.toMillis(3)), null);
        insertSession(jdbc, "finished-yesterday", account, SessionType.SOLVER, SessionState.FINISHED,
                new Date(now - TimeUnit.DAYS.toMillis(1)), null);
        // Two running leases, one past its timesOutAt and one a minute short of it; only the first
        // is expected to be timed out, with a TIMED_OUT callback.
        insertSession(jdbc, "lease-timed-out", account, SessionType.LEASE, SessionState.RUNNING, new Date(now - 60000),
                new Date(now - 1000));
        insertSession(jdbc, "lease-in-time", account, SessionType.LEASE, SessionState.RUNNING, new Date(now - 60000),
                new Date(now + 60000));

        reconciliation.cleanSessions();
        assertFalse(session("finished-3-days-ago").isPresent());
        assertTrue(session("finished-yesterday").isPresent());

        reconciliation.terminateTimedOutVirtualSessions();
        awaitCallback("lease-timed-out", SessionState.TIMED_OUT);
        assertEquals(SessionState.TIMED_OUT, session("lease-timed-out").get().getState());
        assertEquals(SessionState.RUNNING, session("lease-in-time").get().getState());
    }
}
