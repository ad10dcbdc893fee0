/*
 * Reserves and frees per-account capacity for sessions. For lease, solver and rest sessions,
 * describeSessionResource lists the resource named by the session's worker profile followed by
 * each of its parents. acquireSessionResources then raises usage on each of those ids; for
 * external-service sessions it instead checks the running count against the account limit.
 * releaseResources parses the acquired-resources string on the session, lowers usage on each id
 * and then clears that string. Each transactional method runs in its own new transaction.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.dao.SessionInfoDao;
import com.ixvovex.pro.data.dao.SessionResourceDao;
import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages resources used by client sessions.
 * 
 */
@Component
public class SessionResourcesService {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	SessionResourceDao sessionResourceDao;

	@Autowired
	SessionInfoDao sessionInfoDao;

	@Autowired
	ClientAccountDao clientAccountDao;

	public SessionResourceDescriptor describeSessionResource(final SessionInfo sessionInfo) {
		SessionResourceDescriptor srd = new SessionResourceDescriptor(sessionInfo.getAccountId(),
				sessionInfo.getSessionType());
		// External-service sessions get an empty id list; their limit is enforced at acquire time
		// by counting running sessions instead.
		switch (sessionInfo.getSessionType()) {
		case LEASE:
		case SOLVER:
		case REST:
			srd.setResourceIds(enumerateSolverResources(sessionInfo));
			break;
		case EXTERNAL_SERVICE:
		default:
			// Nothing to do, but do the check in acquireSessionResources
		}
		return srd;
	}

	@Transactional( propagation = Propagation.REQUIRES_NEW )
	public boolean acquireSessionResources(final SessionResourceDescriptor srd) {

		switch (srd.getSessionType()) {
		case LEASE:
		case SOLVER:
		case REST:
			return acquireExternalSolverResources(srd);
		case EXTERNAL_SERVICE:
			return acquireExternalServiceResources(srd);
		// Any other session type needs no capacity and is always accepted.
		default:
			return true;
		}
	}

	@Transactional( propagation = Propagation.REQUIRES_NEW )
	public void releaseResources(final SessionInfo sessionInfo) {

		String acquiredResourcesString = sessionInfo.getAcquiredSessionResources();

		if (acquiredResourcesString == null) {

			// In any state other than the four listed, only a warning is logged and no usage
			// counts change.
			switch (sessionInfo.getState()) {
			case NEW:
			case SCHEDULED:
			case QUEUED:
			case PROCESSING:
				// Assume processing has not yet started, so everything is OK
				break;
			default:
				logger.warn("Attempted to release not acquired resources for session '{}', which is in state '{}'",
						sessionInfo, sessionInfo.getState());
			}
			// This attribute is not set if the session is in the NEW, SCHEDULED,
			// QUEUED or PROCESSING state, all other states should have it
		} else {
			SessionResourceDescriptor acquiredResources = SessionResourceDescriptor
					.fromResourceString(acquiredResourcesString);
			// An unparsable string falls back to recomputing the descriptor from the session's
			// current type and worker profile rather than from what was stored.
			if (acquiredResources == null) {
				logger.warn("Could not convert from '{}' to SessionResourceDescriptor for session '{}', reconstructing",
						acquiredResourcesString, sessionInfo.getSessionId());
				// As a backup solution, do it again and check compared to the current situation
				acquiredResources = describeSessionResource(sessionInfo);
			}
			logger.info("Releasing resources '{}' for session '{}'", acquiredResources, sessionInfo);

			releaseSessionResources(acquiredResources);
			// Clearing the string means a second call on the same object finds null and releases
			// nothing again.
			sessionInfo.setAcquiredSessionResources(null);
		}
	}

	/**
	 * Release a set of resources
	 */
	@Transactional( propagation = Propagation.REQUIRES_NEW )
	public void releaseSessionResources(final SessionResourceDescriptor srd) {

		for(Long resourceId: srd.getResourceIds()) {
			// A failed decrease is only logged, so the remaining ids are still released.
			if(!sessionResourceDao.decreaseUsage(resourceId)) {
				logger.error("Could not decrease usage of resource with id {}, continueing with next resources", resourceId);
			}
		}
	}

	private List<Long> enumerateSolverResources(final SessionInfo sessionInfo) {

		List<Long> solverResources = new ArrayList<>();
		SessionResource current = getSessionResource(sessionInfo);
		// Walks from the worker-profile resource up through its parents, so ids run from the most
		// specific resource to the root; a profile resource 12 under parent 4 yields [12, 4].
		while (current != null) {
			
			solverResources.add(current.getId());
			current = current.getParent();
		}

		return solverResources;
	}

	private boolean acquireExternalSolverResources(final SessionResourceDescriptor srd) {
		List<Long> requiredResources = srd.getResourceIds();
		List<Long> reserved = new ArrayList<>();

		boolean success = true;
		for (Long resourceId : requiredResources) {
			logger.info("trying acquireExternalSolverResources for {}", resourceId);
			success = sessionResourceDao.increaseUsage(resourceId);
			logger.info("acquireExternalSolverResources for {}, success={}", resourceId, success);
			if(!success) {
				// Failed
				break;
			} else {
				reserved.add(resourceId);
			}
		}

		// On failure only the ids already raised are lowered again, so for ids [12, 4] with 4
		// full, 12 is raised, 4 fails, then 12 is lowered back.
		if(!success) {
			// Clean up
			reserved.stream().forEach(id -> {sessionResourceDao.decreaseUsage(id);});
		}
		return success;
	}

	/**
	 * In the case of external services there are no 'resources' per se. However
	 * there is a limit on the number of running instances of an external
	 * service per account.
	 */
	private boolean acquireExternalServiceResources(final SessionResourceDescriptor srd) {
		ClientAccount account = clientAccountDao.findById(srd.getAccountId());
		Long runningSessions = sessionInfoDao.getCountRunning(account, SessionType.EXTERNAL_SERVICE, ComponentVersion.getComponentVersion());
		// Strict less-than: with a limit of 2 and 2 running sessions, acquiring fails.
		return runningSessions < account.getExternalServiceInstanceLimit();
	}

	/**
	 * This is only valid for lease/solver/rest sessions
	 */
	private SessionResource getSessionResource(final SessionInfo sessionInfo) {
		
			String workerProfile = sessionInfo.getWorkerProfile( IxvovexSessionAttributes.WORKER_PROFILE.name());
			// A missing resource for this account and profile throws IllegalStateException, which
			// propagates out of describeSessionResource and the fallback in releaseResources.
			return sessionResourceDao.findByAccountAndName(sessionInfo.getAccountId(), workerProfile)
					.orElseThrow(() -> new IllegalStateException("Could not find session resource for client "
							+ sessionInfo.getAccountId() + " and name " + workerProfile));
	}

	public SessionResourceDao getSessionResourceDao() {
		return sessionResourceDao;
	}

}
