/*
 * JPA entity for one session as the job runner tracks it. It holds the account, type, state and
 * previous state, and priority. It also holds the times of scheduling, queueing, processing,
 * start, time-out and finish, the process that runs it and where it listens. The session id is
 * given by the caller, not generated. Parameters and attributes live in two side tables keyed by
 * sessionId and are read eagerly with the row, so they are usable after the entity manager closes.
 * The version field gives optimistic locking: an update from a stale copy fails instead of
 * overwriting.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Version;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session as the job runner keeps it. Parameters and attributes are loaded eagerly: sessions are handled outside transactions.
 */
@Entity
public class SessionInfo {

	/**
	 * No generator, so the id must be set before persist, and an id that already exists makes the
	 * insert fail.
	 */
	@Id
	private String sessionId;

	/**
	 * JPA raises this on each update. Merging a copy with an older version than the row fails with
	 * an optimistic lock exception, so two concurrent writers cannot overwrite each other
	 * unnoticed. GenericDao.update flushes, so the returned entity carries the new value.
	 */
	@Version
	private Integer version;

	private Long accountId;

	@Enumerated(EnumType.STRING)
	private SessionType sessionType;

	@Enumerated(EnumType.STRING)
	private SessionState state;

	/**
	 * setState leaves this untouched; it changes only through setOldState.
	 */
	@Enumerated(EnumType.STRING)
	private SessionState oldState;

	/**
	 * Primitive, so a session that never gets a priority has 0.
	 */
	private int priority;

	private Date scheduledAt;

	private Date queuedAt;

	private Date processingStartedAt;

	private Date startedAt;

	private Date timesOutAt;

	private Date finishesAt;

	// in milliseconds
	private Long timeout;

	private int componentVersion;

	private String runningBy;

	/**
	 * ProcessServiceAzure.terminateSession and getListenUri take an id of this kind, the job id
	 * that its startSession returns.
	 */
	private String processId;

	private String logLink;

	private String listenHost;

	/**
	 * Integer, so null means no port is known.
	 */
	private Integer listenPort;

	private String acquiredSessionResources;

	/**
	 * OrderColumn stores each parameter's position in parameterIndex, so the list comes back in
	 * saved order, duplicates included.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "SessionInfoParameter", joinColumns = @JoinColumn(name = "sessionId"))
	@OrderColumn(name = "parameterIndex")
	@Column(name = "parameter")
	private List<String> parameters = new ArrayList<>();

	/**
	 * A map keyed by attributeName holds one value per name, so putting a name again replaces its
	 * value.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "SessionInfoAttribute", joinColumns = @JoinColumn(name = "sessionId"))
	@MapKeyColumn(name = "attributeName")
	@Column(name = "attributeValue")
	private Map<String, String> attributes = new HashMap<>();

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public SessionState getState() {
		return state;
	}

	public void setState(SessionState state) {
		this.state = state;
	}

	public SessionState getOldState() {
		return oldState;
	}

	public void setOldState(SessionState oldState) {
		this.oldState = oldState;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getScheduledAt() {
		return scheduledAt;
	}

	public void setScheduledAt(Date scheduledAt) {
		this.scheduledAt = scheduledAt;
	}

	public Date getQueuedAt() {
		return queuedAt;
	}

	public void setQueuedAt(Date queuedAt) {
		this.queuedAt = queuedAt;
	}

	public Date getProcessingStartedAt() {
		return processingStartedAt;
	}

	public void setProcessingStartedAt(Date processingStartedAt) {
		this.processingStartedAt = processingStartedAt;
	}

	public Date getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(Date startedAt) {
		this.startedAt = startedAt;
	}

	public Date getTimesOutAt() {
		return timesOutAt;
	}

	public void setTimesOutAt(Date timesOutAt) {
		this.timesOutAt = timesOutAt;
	}

	public Date getFinishesAt() {
		return finishesAt;
	}

	public void setFinishesAt(Date finishesAt) {
		this.finishesAt = finishesAt;
	}

	public Long getTimeout() {
		return timeout;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

	public int getComponentVersion() {
		return componentVersion;
	}

	public void setComponentVersion(int componentVersion) {
		this.componentVersion = componentVersion;
	}

	public String getRunningBy() {
		return runningBy;
	}

	public void setRunningBy(String runningBy) {
		this.runningBy = runningBy;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getLogLink() {
		return logLink;
	}

	public void setLogLink(String logLink) {
		this.logLink = logLink;
	}

	public String getListenHost() {
		return listenHost;
	}

	public void setListenHost(String listenHost) {
		this.listenHost = listenHost;
	}

	public Integer getListenPort() {
		return listenPort;
	}

	public void setListenPort(Integer listenPort) {
		this.listenPort = listenPort;
	}

	public String getAcquiredSessionResources() {
		return acquiredSessionResources;
	}

	public void setAcquiredSessionResources(String acquiredSessionResources) {
		this.acquiredSessionResources = acquiredSessionResources;
	}

	public List<String> getParameters() {
		return parameters;
	}

	/**
	 * Replaces the list object itself; the field starts as an empty list, but a null passed here
	 * is kept and returned by getParameters.
	 */
	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * @param key the attribute that names the worker profile (IxvovexSessionAttributes.WORKER_PROFILE)
	 * @return the worker profile, the name of the session resource the session uses
	 */
	public String getWorkerProfile(String key) {
		// A plain map lookup that returns null when the attribute is absent; the caller supplies
		// the key.
		return attributes.get(key);
	}

	/**
	 * Leaves out parameters, attributes and times, which keeps log lines short.
	 */
	@Override
	public String toString() {
		return "SessionInfo{sessionId='" + sessionId + "', accountId=" + accountId + ", sessionType=" + sessionType + ", state=" + state
				+ ", processId='" + processId + "', version=" + version + '}';
	}
}
