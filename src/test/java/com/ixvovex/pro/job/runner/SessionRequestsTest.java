/*
 * Sends each kind of session request to the runner's request queue and checks the callbacks,
 * stored state, resource usage and cluster job that result. Each test makes its own account and a
 * resource whose name is also the worker profile, so the tests do not share capacity in the common
 * database.
 */
package com.ixvovex.pro.job.runner;

import static com.ixvovex.pro.job.runner.JobRunnerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.entities.FinishSessionRequest;
import com.ixvovex.pro.job.runner.entities.MarkAsErrorSessionRequest;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.job.runner.entities.SessionStartedCallback;
import com.ixvovex.pro.job.runner.entities.SessionStateChangeRequest;
import com.ixvovex.pro.job.runner.entities.SessionStatusRequest;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;
import com.ixvovex.pro.job.runner.entities.TerminateSessionRequest;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1EnvVar;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The session state change requests, sent to the running job runner as the back end sends them.
 */
class SessionRequestsTest {

    @BeforeAll
    static void startRunner() throws Exception {
        JobRunnerHarness.start();
    }

    /**
     * Sets the session id on any request type and returns it typed as given, so the calls chain.
     */
    private static <T extends SessionStateChangeRequest> T request(T request, String sessionId) {
        request.setSessionId(sessionId);
        return request;
    }

    /**
     * Waits for both the RUNNING callback and the stored RUNNING state, and returns the stored
     * row, which holds the process id.
     */
    private static SessionInfo startAndAwaitRunning(StartSessionRequest request) {
        send(request);
        awaitCallback(request.getSessionId(), SessionState.RUNNING);
        return awaitState(request.getSessionId(), SessionState.RUNNING);
    }

    @Test
    void startRunsSessionNow() throws Exception {
        long account = account(VERSION + ".0.0");
        long resource = resource(account, "solver-now", 2, 0);
        StartSessionRequest start = startRequest(account, SessionType.SOLVER, "solver-now");
        send(start);

        SessionCallback started = awaitCallback(start.getSessionId(), SessionState.RUNNING);
        assertInstanceOf(SessionStartedCallback.class, started);
        assertEquals("127.0.0.1:" + DOCKER_PORT, started.getListenUri().toString());
        SessionInfo session = awaitState(start.getSessionId(), SessionState.RUNNING);
        // Capacity 2 with usage 0 before; one running session counts 1.
        assertEquals(1, usage(resource));
        assertNotNull(job(session.getProcessId()));
        assertEquals("Running", pods(session.getProcessId()).get(0).getStatus().getPhase());
    }

    @Test
    void scheduledStartRunsAtItsTimeWithTheAccountVersion() throws Exception {
        long account = account(VERSION + ".4.2");
        resource(account, "solver-later", 1, 0);
        StartSessionRequest start = startRequest(account, SessionType.SOLVER, "solver-later");
        // Three seconds ahead: the first callback is SCHEDULED, and the session may not start
        // before at.
        Date at = new Date(System.currentTimeMillis() + 3000);
        start.setScheduledAt(at);
        send(start);

        awaitCallback(start.getSessionId(), SessionState.SCHEDULED);
        assertEquals(SessionState.SCHEDULED, session(start.getSessionId()).get().getState());
        // startAndAwaitRunning sends the same request again before waiting; the run is then
        // checked against the scheduled time.
        SessionInfo session = startAndAwaitRunning(start);
        assertFalse(session.getStartedAt().before(at));
        V1Container container = job(session.getProcessId()).getSpec().getTemplate().getSpec().getContainers().get(0);
        // The job's env must hold the bootstrap URL with the account's version rather than the one
        // in the request's attributes.
        String bootstrap = "https://cdn.example.com/" + VERSION + ".4.2/bootstrap.sh";
        assertTrue(container.getEnv().stream().map(V1EnvVar::getValue).anyMatch(bootstrap::equals), container.getEnv().toString());
        // The endpoint argument carries the account version with dots as dashes: for a VERSION of
        // 2.5 it would read account-2-5-4-2.backend.example.com.
        assertTrue(container.getArgs().contains("https://account-" + VERSION.replace('.', '-') + "-4-2.backend.example.com/api"),
                container.getArgs().toString());
    }

    @Test
    void fullResourceQueuesSolverAndCrashesLease() {
        long account = account(VERSION + ".0.0");
        long resource = resource(account, "solver-full", 1, 0);
        StartSessionRequest first = startRequest(account, SessionType.SOLVER, "solver-full");
        startAndAwaitRunning(first);

        // With capacity 1 taken, a second solver waits as QUEUED while a lease is answered with
        // CRASHED.
        StartSessionRequest queued = startRequest(account, SessionType.SOLVER, "solver-full");
        send(queued);
        awaitState(queued.getSessionId(), SessionState.QUEUED);
        StartSessionRequest lease = startRequest(account, SessionType.LEASE, "solver-full");
        send(lease);
        awaitCallback(lease.getSessionId(), SessionState.CRASHED);

        // Finishing the first session lets the queued one run, so usage is back at 1 and not 2.
        send(request(new FinishSessionRequest(), first.getSessionId()));
        awaitState(queued.getSessionId(), SessionState.RUNNING);
        assertEquals(1, usage(resource));
    }

    @Test
    void statusReportsTheStateOrUnknown() {
        long account = account(VERSION + ".0.0");
        resource(account, "solver-status", 1, 0);
        StartSessionRequest start = startRequest(account, SessionType.SOLVER, "solver-status");
        // Scheduled an hour ahead so it stays SCHEDULED during the test.
        start.setScheduledAt(new Date(System.currentTimeMillis() + 3600000));
        send(start);
        awaitState(start.getSessionId(), SessionState.SCHEDULED);

        send(request(new SessionStatusRequest(SessionType.SOLVER, account), start.getSessionId()));
        // A status request repeats the current state, giving a second SCHEDULED callback.
        await("status callback", () -> callbackCount(start.getSessionId(), SessionState.SCHEDULED) == 2);
        send(request(new SessionStatusRequest(SessionType.SOLVER, account), "never-started"));
        // An unknown session id is answered with UNKNOWN and the account from the request as
        // client id.
        assertEquals(account, awaitCallback("never-started", SessionState.UNKNOWN).getClientId());
    }

    @Test
    void finishReleasesTheResource() {
        long account = account(VERSION + ".0.0");
        long resource = resource(account, "solver-finish", 1, 0);
        StartSessionRequest start = startRequest(account, SessionType.SOLVER, "solver-finish");
        startAndAwaitRunning(start);
        assertEquals(1, usage(resource));

        // Finishing releases the single slot, usage 1 to 0.
        send(request(new FinishSessionRequest(), start.getSessionId()));
        awaitCallback(start.getSessionId(), SessionState.FINISHED);
        assertEquals(0, usage(resource));
    }

    @Test
    void terminateDeletesTheJob() throws Exception {
        long account = account(VERSION + ".0.0");
        long resource = resource(account, "solver-terminate", 1, 0);
        StartSessionRequest start = startRequest(account, SessionType.SOLVER, "solver-terminate");
        SessionInfo running = startAndAwaitRunning(start);

        // Terminate is expected to delete the cluster job and release the slot.
        send(request(new TerminateSessionRequest(), start.getSessionId()));
        awaitState(start.getSessionId(), SessionState.TERMINATED);
        assertNull(job(running.getProcessId()));
        assertEquals(0, usage(resource));
    }

    @Test
    void markAsErrorDeletesTheJob() throws Exception {
        long account = account(VERSION + ".0.0");
        resource(account, "solver-error", 1, 0);
        StartSessionRequest start = startRequest(account, SessionType.SOLVER, "solver-error");
        SessionInfo running = startAndAwaitRunning(start);

        // Marking as error reports ERROR and deletes the job.
        send(request(new MarkAsErrorSessionRequest(), start.getSessionId()));
        awaitCallback(start.getSessionId(), SessionState.ERROR);
        assertNull(job(running.getProcessId()));
    }

    @Test
    void startOfAKnownSession() {
        long account = account(VERSION + ".0.0");
        resource(account, "solver-again", 1, 0);
        StartSessionRequest solver = startRequest(account, SessionType.SOLVER, "solver-again");
        startAndAwaitRunning(solver);
        // Resending the start of a running solver is answered with a second RUNNING callback.
        send(solver);
        await("second started callback", () -> callbackCount(solver.getSessionId(), SessionState.RUNNING) == 2);

        // No SessionResource named webui is created for this WEBUI session.
        StartSessionRequest webUi = startRequest(account, SessionType.WEBUI, "webui");
        startAndAwaitRunning(webUi);
        send(request(new FinishSessionRequest(), webUi.getSessionId()));
        awaitState(webUi.getSessionId(), SessionState.FINISHED);
        // Once FINISHED, a resent WebUI start is taken as a new session: a second SCHEDULED
        // callback, then RUNNING again.
        send(webUi);
        await("the WebUI made anew", () -> callbackCount(webUi.getSessionId(), SessionState.SCHEDULED) == 2);
        awaitState(webUi.getSessionId(), SessionState.RUNNING);
    }
}
