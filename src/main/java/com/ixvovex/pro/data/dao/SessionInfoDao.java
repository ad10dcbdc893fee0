/*
 * Queries session records by state, session type, timing and component version. Every query except
 * getCountRunning declares an :accountIds parameter and runs through getWithExistingAccounts, so
 * only sessions whose account id belongs to an existing account are returned, and an empty list
 * comes back when no account exists. getCountRunning counts for a single account directly. Session
 * types are grouped once into virtual, resource-consuming and REST lists using SessionType's own
 * predicates, and those lists feed the type filters.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;

import jakarta.persistence.TypedQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class SessionInfoDao extends AccountAwareDao<SessionInfo> {

	/**
	 * Built once when the class loads; a type can appear in more than one list if it satisfies
	 * several predicates.
	 */
	private final static List<SessionType>VIRTUAL_TYPES = Arrays.stream(SessionType.values()).filter(SessionType::isVirtual).collect(Collectors.toList());
	private final static List<SessionType>RESOURCE_TYPES = Arrays.stream(SessionType.values()).filter(SessionType::consumesResources).collect(Collectors.toList());
	private final static List<SessionType>REST_TYPES = Arrays.stream(SessionType.values()).filter(SessionType::isREST).collect(Collectors.toList());

	/**
	 * RUNNING sessions claimed by the given runner and not of a virtual type, for one component
	 * version.
	 */
	public List<SessionInfo> getRealRunning(final String runningBy, final int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where state = :running and runningBy = :runningBy and sessionType not in :virtual and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("running", SessionState.RUNNING);
		query.setParameter("runningBy", runningBy);
		query.setParameter("virtual", VIRTUAL_TYPES);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

	/**
	 * Same as above but for any runner: only RUNNING sessions with a non-null runningBy qualify.
	 */
	public List<SessionInfo> getRealRunning(int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where state = :running and runningBy is not null and sessionType not in :virtual and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("running", SessionState.RUNNING);
		query.setParameter("virtual", VIRTUAL_TYPES);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

	public List<SessionInfo> getAllScheduled(int componentVersion) {
		return getAll(Collections.singletonList(SessionState.SCHEDULED), componentVersion);
	}

	public List<SessionInfo> getAllQueued(int componentVersion) {
		return getAll(Collections.singletonList(SessionState.QUEUED), componentVersion);
	}

	/**
	 * NEW and QUEUED sessions together, in the same priority order as the other getAll callers.
	 */
	public List<SessionInfo> getAllReadyToRun(int componentVersion) {
		return getAll(Arrays.asList(SessionState.NEW,SessionState.QUEUED), componentVersion);
	}

	/**
	 * Counts directly without the existing-account filter; account must not be null because its id
	 * is read.
	 */
	public Long getCountRunning(final ClientAccount account, SessionType sessionType, int componentVersion) {
		TypedQuery<Long> query = em.createQuery("SELECT COUNT(o) FROM " + type.getSimpleName() + " o where state = :state and sessionType = :sessionType and accountId = :accountId  and componentVersion = :compVer", Long.class);
		query.setParameter("state", SessionState.RUNNING);
		query.setParameter("sessionType", sessionType);
		query.setParameter("accountId", account.getId());
		query.setParameter("compVer", componentVersion);
		return query.getSingleResult();
	}

	/**
	 * Shared by the state-list getters: lowest priority value comes first, and among equal
	 * priorities the earliest scheduledAt, e.g. priority 1 at 10:00, then priority 1 at 11:00,
	 * then priority 2 at 09:00.
	 */
	private List<SessionInfo> getAll(final List<SessionState> states, int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where state in :states and accountId in (:accountIds) and componentVersion = :compVer order by priority asc, scheduledAt asc", type);
		query.setParameter("states", states);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

    /**
     * Finished sessions scheduled at or before oldDate (inclusive), at most maxResults of them;
     * which states count as finished comes from SessionState.finishedStates().
     */
    public List<SessionInfo> getFinishedSessionsOlderThan(Date oldDate, int componentVersion, int maxResults) {
		TypedQuery<SessionInfo> query = em.createQuery("from " + type.getSimpleName() + " o where scheduledAt <= :oldDate and state in :states and accountId in (:accountIds) and componentVersion = :compVer", SessionInfo.class);
		query.setParameter("oldDate", oldDate);
		query.setParameter("states", SessionState.finishedStates());
		query.setParameter("compVer", componentVersion);
		query.setMaxResults(maxResults);
		return getWithExistingAccounts(query);
    }

	/**
	 * The cutoff is the time of the call; because the comparison is strict, a session timing out
	 * exactly now is not yet included. Sessions of every type qualify.
	 */
	public List<SessionInfo> getTimedOutRunning(int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where timesOutAt < :now and state = :running and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("now", new Date());
		query.setParameter("running", SessionState.RUNNING);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

	/**
	 * Like getTimedOutRunning but limited to virtual types, so for the same instant its results
	 * are a subset of that method's.
	 */
	public List<SessionInfo> getVirtualTimedOutRunning(int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where timesOutAt < :now and state = :running and sessionType in :virtual and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("now", new Date());
		query.setParameter("running", SessionState.RUNNING);
		query.setParameter("virtual", VIRTUAL_TYPES);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

	/**
	 * RUNNING sessions whose type consumes resources.
	 */
	public List<SessionInfo> getAllRunningResourceSessions(int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where state = :state and sessionType in (:sessionType) and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("state", SessionState.RUNNING);
		query.setParameter("sessionType", RESOURCE_TYPES);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

	/**
	 * PROCESSING sessions of REST types; the REST list is passed as the sessionType parameter.
	 */
	public List<SessionInfo> getAllProcessingRESTSessions(int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where state = :state and sessionType in (:sessionType) and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("state", SessionState.PROCESSING);
		query.setParameter("sessionType", REST_TYPES);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

	/**
	 * Combines the two previous queries into one: RUNNING resource-type sessions or PROCESSING
	 * REST-type sessions.
	 */
	public List<SessionInfo> getAllRunningResourceSessionsAndAllProcessingRESTSessions(int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where ( (state = :state and sessionType in (:sessionType) ) or ( state = :processingState and sessionType in (:restSessionType) ) ) and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("state", SessionState.RUNNING);
		query.setParameter("sessionType", RESOURCE_TYPES);
		query.setParameter("processingState", SessionState.PROCESSING);
		query.setParameter("restSessionType", REST_TYPES);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

	/**
	 * Only SOLVER sessions still SCHEDULED with scheduledAt strictly before limit; other types are
	 * never returned here.
	 */
	public List<SessionInfo> getExpiredScheduled(final Date limit, int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where state = :state and sessionType = :sessionType and scheduledAt < :scheduledAt and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("state", SessionState.SCHEDULED);
		query.setParameter("sessionType", SessionType.SOLVER);
		query.setParameter("scheduledAt", limit);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

	/**
	 * FINISHED sessions whose finishesAt is strictly before limit; unlike
	 * getFinishedSessionsOlderThan, it uses only the FINISHED state and has no result cap.
	 */
	public List<SessionInfo> getExpiredFinished(final Date limit, int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where state = :state and finishesAt < :finishesAt and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("state", SessionState.FINISHED);
		query.setParameter("finishesAt", limit);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}

	/**
	 * PROCESSING sessions of any type whose processing began strictly before limit.
	 */
	public List<SessionInfo> getExpiredProcessing(final Date limit, int componentVersion) {
		TypedQuery<SessionInfo> query = em.createQuery("FROM " + type.getSimpleName() + " o where state = :state and processingStartedAt < :processing_started_at and accountId in (:accountIds) and componentVersion = :compVer", type);
		query.setParameter("state", SessionState.PROCESSING);
		query.setParameter("processing_started_at", limit);
		query.setParameter("compVer", componentVersion);
		return getWithExistingAccounts(query);
	}
}
