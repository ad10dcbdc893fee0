/*
 * Shared reconciliation behaviour for session runners. It moves a session to a new state with its
 * resources released and a callback sent, purges finished sessions older than two days, times out
 * virtual sessions and reconciles resource usage. Collaborators are injected by Spring.
 * reconcileSessions and checkSessionRunning are left to subclasses, which reuse removeSession.
 */
package com.ixvovex.pro.job.runner.reconciliation;

import com.ixvovex.pro.data.dao.SessionInfoDao;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.service.LoggerHelper;
import com.ixvovex.pro.job.runner.service.ScheduledTaskWrapper;
import com.ixvovex.pro.job.runner.service.SessionCallbackService;
import com.ixvovex.pro.job.runner.service.SessionInfoService;
import com.ixvovex.pro.job.runner.service.SessionResourcesService;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ReconciliationServiceAbstract implements ReconciliationService {
    /**
     * Negative because it is added to the current date to move the cutoff back two days.
     */
    private static final int REMOVE_SESSIONS_DAYS = -2;  // how old sessions need to be before we clean them out of the database
    final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    SessionInfoDao sessionInfoDao;

    @Autowired
    SessionCallbackService sessionCallbackService;

    @Autowired
    SessionResourcesService sessionResourcesService;

    @Autowired
    protected SessionInfoService sessionInfoService;

    /**
     * Resources are released before the new state is stored. The callback goes out only when
     * updateNow reports success; otherwise the failure is logged and the resources stay released.
     */
    void removeSession(SessionInfo session, SessionState newState) {
        logger.info("Moved session {} to state {}; released resources: {}", session.getSessionId(), newState);
        sessionResourcesService.releaseResources(session);
        session.setState(newState);
        if (sessionInfoService.updateNow(session)) {
            sessionCallbackService.sendCallback(session, "Session moved to state " + newState + " by reconciliation process");
        }
        else {
            logger.error("unable to update session information");
        }
    }

    @Override
    public void cleanSessions() {
        ScheduledTaskWrapper.execute( () -> {
            logger.debug("Removing finished sessions");
            // remove all finished sessions that are more than two days old
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, REMOVE_SESSIONS_DAYS);
            int totalDeleted = 0;
            int deleted = 0;
            // Calls removeFinishedSessionsOlderThan repeatedly until it reports zero deletions,
            // summing the counts.
            do {
                deleted = sessionInfoService.removeFinishedSessionsOlderThan(cal.getTime(), 5);
                totalDeleted += deleted;
                // Progress is logged only when the running total lands exactly on a nonzero
                // multiple of 50.
                if (totalDeleted % 50 == 0 && totalDeleted > 0) {
                    logger.info("Removed {} finished sessions ...", totalDeleted);
                }
            } while (deleted > 0);

            if (totalDeleted > 0) {
                logger.info("Removed {} finished sessions", totalDeleted);
            }
        });
    }

    @Override
    public void terminateTimedOutVirtualSessions(){
        ScheduledTaskWrapper.execute( () -> {
            List<SessionInfo> sessions = sessionInfoDao.getVirtualTimedOutRunning(ComponentVersion.getComponentVersion());
            // The count is the number fetched, taken before any update, so sessions whose
            // updateNow fails are still counted.
            int removed = sessions.size();

            sessions.forEach(session -> removeSession(session, SessionState.TIMED_OUT));
            LoggerHelper.logIfInfoPositive(logger, "Removed {} timed out virtual sessions", removed);
        });
    }

    @Override
    public boolean reconcileUsage(){
        // A new reconciler per call starts with empty maps and sets, since the reconciler fills
        // them without clearing.
        return new CurrentUsageReconciler(this.sessionInfoDao,this.sessionResourcesService).reconcileCurrentUsage();
    }
}
