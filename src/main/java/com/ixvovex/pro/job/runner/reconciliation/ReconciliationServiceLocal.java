package com.ixvovex.pro.job.runner.reconciliation;

import com.ixvovex.pro.common.HostUtils;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.process.local.ProcessRunner;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reconciles sessions on this host against the local ProcessRunner records instead of a cloud
 * process list.
 */
public class ReconciliationServiceLocal extends ReconciliationServiceAbstract
{
	@Autowired
	private ProcessRunner processRunner;

	/**
	 * Check if a session is marked as running in the DB, but the process is finished for example due to a crash. Then remove the session.
	 * 
	 * @return number of sessions removed
	 */
	private int checkCrashedSessions()
	{
		int result = 0;

		// Only sessions of this host, with the host name lowercased, and of this component version
		// are checked.
		List<SessionInfo> sessions = sessionInfoDao.getRealRunning(HostUtils.AWSlocalHostName().toLowerCase(), ComponentVersion.getComponentVersion());

		for (SessionInfo session : sessions)
		{
			String sessionId = session.getSessionId();
			// find out if the process exists
			if (processRunner.isFinished(sessionId))
			{
				// Whether the runner still has a record is logged for diagnosis before
				// removeSession drops it.
				logger.warn("Session {} is finished. Process runner record exists: {}", sessionId, processRunner.exists(sessionId));
				removeSession(session, SessionState.CRASHED);
				result++;
			}
		}

		return result;
	}

	/**
	 * Get any processes that are finished and remove for each the internal process map object as well as the session reference in the DB.
	 * 
	 * @return number of removed sessions
	 */
	private int checkFinishedSessions()
	{
		// An AtomicInteger is used because the lambda cannot increment a local int.
		AtomicInteger result = new AtomicInteger(0);
		processRunner.getFinishedProcessIds().forEach(sessionId -> {
			Optional<SessionInfo> optSession = sessionInfoDao.findOptional(sessionId);
			if (optSession.isPresent())
			{
				SessionInfo session = optSession.get();
				// The session is already finished, so only the runner record is dropped and
				// nothing is counted.
				if (session.getState().isFinished())
				{
					// session is not running, remove any process crap just to be sure
					logger.info("Removing session {} in state {}", sessionId, session.getState());
					processRunner.remove(sessionId);
				}
				else
				{
					// process terminated, but session still not closed
					logger.warn("Process is finished for session {} but the session is still in state {}", sessionId, session.getState());
					SessionState newState = SessionState.CRASHED;
					// TIMED_OUT takes precedence over CRASHED when the runner flags a timeout.
					if (processRunner.isTimedout(sessionId))
					{
						newState = SessionState.TIMED_OUT;
					}
					removeSession(session, newState);
					result.incrementAndGet();
				}
			}
			else
			{
				// A process record without a session is discarded and not counted.
				logger.info("Could not find session of process with id {}, discarding it", sessionId);
				processRunner.remove(sessionId);
			}
		});

		return result.get();
	}

	/**
	 * Get the finished sessions that timed out and check if the process still exists. If so then kill it. this is not supposed to happen.
	 * 
	 * @return the number of sessions where the process still existed, i.e. an error situation
	 */
	private int checkHangedFinishedSessions()
	{
		AtomicInteger result = new AtomicInteger(0);

		// get the finished sessions that timed out
		List<SessionInfo> finishedTimedOutSessions = sessionInfoDao.getExpiredFinished(new Date(), ComponentVersion.getComponentVersion());
		finishedTimedOutSessions.forEach(s -> {
			// see if the process still exists
			String sessionId = s.getSessionId();
			if (processRunner.exists(sessionId))
			{
				// Only processes still running are counted. Finished leftover records are removed
				// without counting.
				if (!processRunner.isFinished(sessionId))
				{
					logger.warn("Process still exists for session {}, killing it", sessionId);
					result.incrementAndGet();
				}
				// process exists so remove it
				processRunner.remove(sessionId);
			}

			// the expired finished sessions contain the sessions found during the hangs query, just set the expiry time to null now since it not more warnings for
			// them
			s.setFinishesAt(null);
			sessionInfoService.updateNow(s);
		});

		return result.get();
	}

	/**
	 * Every removal path, including checkSessionRunning, clears the runner record before the base
	 * removal.
	 */
	@Override
	void removeSession(SessionInfo session, SessionState newState)
	{
		// make sure also to remove the process
		processRunner.remove(session.getSessionId());

		super.removeSession(session, newState);
	}

	/**
	 * Order matters: checkCrashedSessions removes runner records through removeSession before
	 * checkFinishedSessions lists finished processes.
	 */
	@Override
	public int reconcileSessions()
	{
		int result = 0;

		// crashed sessions set state to crashed
		result += checkCrashedSessions();

		// finished processes whose session is still open set state to crashed or timed out
		result += checkFinishedSessions();

		// finished sessions that are too long running termination pending: error condition
		result += checkHangedFinishedSessions();

		return result;
	}

	/**
	 * allRunningProcessIds is ignored here, and the runner alone decides. A finished process is
	 * removed as CRASHED.
	 */
	@Override
	public boolean checkSessionRunning(SessionInfo session, List<String> allRunningProcessIds)
	{
		boolean isFinished = processRunner.isFinished(session.getSessionId());
		if (isFinished)
		{
			removeSession(session, SessionState.CRASHED);
		}
		return !isFinished;
	}

	@Override
	public boolean reconcileUsage()
	{
		// There is no usage reconciliation locally, so this always returns false.
		return false;
	}
}
