package com.ixvovex.pro.job.runner.reconciliation;

import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.service.LoggerHelper;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Base for cloud reconciliation. Subclasses decide how sessions are removed and whether the cloud
 * side is removed too.
 */
public abstract class ReconciliationServiceCloudImplementation extends ReconciliationServiceAbstract
{
	/**
	 * Logs elapsed time at debug level, measured with nanoTime so clock changes do not skew it. If
	 * the action throws, nothing is logged.
	 */
	protected void logDuration(String actionName, Runnable action)
	{
		long start = System.nanoTime();
		action.run();
		long duration = System.nanoTime() - start;
		logger.debug("{} took {} millis", actionName, TimeUnit.NANOSECONDS.toMillis(duration));
	}

	protected int terminateTimedOutSessions()
	{
		List<SessionInfo> timedOutRunningSessions = sessionInfoDao.getTimedOutRunning(ComponentVersion.getComponentVersion());
		LoggerHelper.logIfInfoPositive(logger, "Got {} timed out running sessions", timedOutRunningSessions.size());

		return removeSessions(timedOutRunningSessions, SessionState.TIMED_OUT, true);
	}

	/**
	 * Counts as hanged only expired finished sessions whose process id is still in
	 * allRunningProcessIds. The return value is whatever removeSessions reports for those.
	 */
	protected int removeHangedFinished(List<String> allRunningProcessIds)
	{
		// get the finished sessions that timed out
		AtomicReference<List<SessionInfo>> finishedTimedOutSessions = new AtomicReference<>();
		// An AtomicReference is used only because the lambda cannot assign a local variable.
		logDuration("removeHangedFinished.getExpiredFinished", () -> {
			finishedTimedOutSessions.set(sessionInfoDao.getExpiredFinished(new Date(), ComponentVersion.getComponentVersion()));
			LoggerHelper.logIfInfoPositive(logger, "Got {} finished timed out sessions", finishedTimedOutSessions.get().size());
		});

		// keep only the ones whose process is still in the list of running processes
		List<SessionInfo> hangedFinishedSessions = finishedTimedOutSessions.get().stream().filter(s -> allRunningProcessIds.contains(s.getProcessId()))
				.collect(Collectors.toList());

		LoggerHelper.logIfInfoPositive(logger, "Got {} hanged finished sessions", hangedFinishedSessions.size());

		// the expired finished sessions contain the sessions found during the hangs query, just set the expiry time to null now since it not more warnings for them
		finishedTimedOutSessions.get().forEach(s -> {
			s.setFinishesAt(null);
			sessionInfoService.updateNow(s);
		});

		// Hanged sessions stay FINISHED and are also removed from the cloud.
		return removeSessions(hangedFinishedSessions, SessionState.FINISHED, true);
	}

	protected abstract int removeSessions(List<SessionInfo> sessions, SessionState newState, boolean removeFromCloud);
}
