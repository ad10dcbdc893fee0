/*
 * Reconciles stored sessions against jobs running in an AKS cluster. reconcileSessions first times
 * out overdue sessions, then takes one snapshot of running job ids while collecting non-running
 * pods by job id. Every real running session whose process id is missing from that snapshot is
 * marked crashed, with the pod details logged, and hanged finished sessions are handled against
 * the same snapshot. checkSessionRunning applies the same membership test to a single session.
 */
package com.ixvovex.pro.job.runner.reconciliation;

import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.process.azure.AKSJobService;
import com.ixvovex.pro.job.runner.service.LoggerHelper;

import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class ReconciliationServiceAzure extends ReconciliationServiceCloudImplementation {

    @Autowired
    private AKSJobService aksJobService;

    @Override
    public int reconcileSessions() {
        // Atomic holders let the lambdas passed to logDuration hand back results, since captured
        // locals must be effectively final. Later steps read these holders, so each block must
        // have run before logDuration returns.
        AtomicInteger timedOutCount = new AtomicInteger(0);
        AtomicInteger crashedCount = new AtomicInteger(0);
        AtomicInteger hangedFinishedCount = new AtomicInteger(0);

        logDuration("reconcileSessions.terminateTimedOutSessions", () -> {
            timedOutCount.set(terminateTimedOutSessions());
            LoggerHelper.logIfInfoPositive(logger, "TimedOut sessions count: {}", timedOutCount.get());
        });

        // Filled by the job service call below and read only when logging crash reasons.
        Map<String, V1Pod> allNonRunningJobIdsPodsMap = new HashMap<>();
        AtomicReference<List<String>> allRunningJobsList = new AtomicReference<>();
        logDuration("reconcileSessions.getAllRunningJobs", () ->
                allRunningJobsList.set(aksJobService.getAllRunningJobIdsAndFillNonRunningJobsMap(allNonRunningJobIdsPodsMap)));

        logDuration("reconcileSessions.removeCrashedSessions", () -> {
            crashedCount.set(removeCrashedSessions(allNonRunningJobIdsPodsMap, allRunningJobsList.get()));
            LoggerHelper.logIfInfoPositive(logger, "Crashed sessions count: {}", crashedCount.get());
        });

        logDuration("reconcileSessions.removeHangedFinished", () -> {
            hangedFinishedCount.set(removeHangedFinished(allRunningJobsList.get()));
            LoggerHelper.logIfInfoPositive(logger, "Hanged finished sessions count: {}", hangedFinishedCount.get());
        });

        // Example: 1 timed out, 2 crashed and 0 hanged finished sessions give 3.
        return timedOutCount.get() + crashedCount.get() + hangedFinishedCount.get();
    }

    @Override
    public boolean checkSessionRunning(SessionInfo session, List<String> allRunningProcessIds) {
        List<String> allRunningJobIds = allRunningProcessIds;
        // Without a caller-supplied list a fresh one is fetched, passing null because no pod map
        // is needed.
        if (allRunningJobIds == null) {
            allRunningJobIds = aksJobService.getAllRunningJobIdsAndFillNonRunningJobsMap(null);
        }

        final boolean isRunning = allRunningJobIds.contains(session.getProcessId());
        logger.info("Checking session is running: {}, result: {}", session.getProcessId(), isRunning);
        // A session missing from the job list is moved to CRASHED at once, which releases its
        // resources and sends a callback.
        if (!isRunning) {
            removeSession(session, SessionState.CRASHED);
        }
        return isRunning;
    }

    protected int removeCrashedSessions(Map<String, V1Pod> allNonRunningJobIdsPodsMap,
                                        List<String> allRunningJobsList) {
        AtomicReference<List<SessionInfo>> activeSessions = new AtomicReference<>();
        logDuration("reconcileSessions.removeCrashedSessions.getRealRunning", () -> {
            activeSessions.set(sessionInfoDao.getRealRunning(ComponentVersion.getComponentVersion()));
            LoggerHelper.logIfDebugPositive(logger, "Got {} active sessions", activeSessions.get().size());
        });

        // A session counts as crashed when its process id is not among the running job ids, so the
        // job list must be non-null here.
        List<SessionInfo> crashedSessions = activeSessions.get().stream()
                .filter(s -> !allRunningJobsList.contains(s.getProcessId()))
                .collect(Collectors.toList());
        LoggerHelper.logIfInfoPositive(logger, "Got {} crashed sessions", crashedSessions.size());

        // removeFromAks is false, so no StopJob is issued; these sessions' ids are already absent
        // from the running list.
        int result = removeSessions(crashedSessions, SessionState.CRASHED, false);

        logCrashedReasons(crashedSessions, allNonRunningJobIdsPodsMap);

        return result;
    }

    /**
     * Logs one error per crashed session, saying whether a non-running pod was found for its
     * process id and whether that pod has a status.
     */
    protected void logCrashedReasons(List<SessionInfo> crashedSessions, Map<String, V1Pod> allNonRunningJobIdsPodsMap) {
        if (crashedSessions.isEmpty()) {
            return;
        }

        crashedSessions.forEach(crashedSession -> {
            V1Pod crashedPod = allNonRunningJobIdsPodsMap.get(crashedSession.getProcessId());
            if (null != crashedPod) {
                V1PodStatus crashedPodStatus = crashedPod.getStatus();
                if (null == crashedPodStatus) {
                    logger.error("Crashed pod {} for session {} has no status", crashedPod, crashedSession);
                } else {
                    logger.error("Crashed pod for session {} has status", crashedSession);
                }
            } else {
                logger.error("Crashed session {} has no corresponding AKS pod", crashedSession);
            }
        });
    }

    @Override
    protected int removeSessions(List<SessionInfo> sessions, SessionState newState, boolean removeFromAks) {
        // When removeFromAks is set, non-virtual sessions have their AKS job stopped before the
        // database update; virtual sessions never get a job stop. The returned count is the list
        // size, not the number of successful updates.
        AtomicInteger removedCount = new AtomicInteger(0);
        logDuration("reconcileSessions.removeSessions", () -> {
            sessions.forEach(s -> {
                if (removeFromAks && !s.getSessionType().isVirtual()) {
                    aksJobService.StopJob(s.getProcessId(), newState);
                }
                removeSession(s, newState);
            });
            int moved = sessions.size();
            if (moved > 0) {
                logger.info("Moved {} session to state {}", moved, newState);
            } else {
                logger.debug("No sessions moved to state {}", newState);
            }
            removedCount.set(moved);
        });
        return removedCount.get();
    }
}
