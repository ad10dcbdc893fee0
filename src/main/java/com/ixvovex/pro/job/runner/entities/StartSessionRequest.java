/*
 * Request to start a session, a SessionStateChangeRequest whose constructor passes
 * RequestSessionState.START to the superclass. It carries the session type, account, priority,
 * optional time-out and start time, and the session's parameter list and attribute map. All fields
 * are plain setter-filled values with no checks.
 */
package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.SessionType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Request to start a session, now or at scheduledAt.
 */
public class StartSessionRequest extends SessionStateChangeRequest implements Serializable {
	public static final long serialVersionUID = 1L;

	private Long timeout;
	private SessionType sessionType;
	private Long accountId;
	private Date scheduledAt;
	/**
	 * Primitive, so a request that never sets a priority has 0.
	 */
	private int priority;
	/**
	 * Unlike in SessionInfo, parameters and attributes start as null here, so a request that never
	 * sets them carries null, not empty collections.
	 */
	private List<String> parameters;
	private Map<String, String> attributes;

	public StartSessionRequest() {
		super(RequestSessionState.START);
	}

	/**
	 * @return the time-out of the session in milliseconds
	 */
	public Long getTimeout() {
		return timeout;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	/**
	 * @return when the session should start; null means now
	 */
	public Date getScheduledAt() {
		return scheduledAt;
	}

	public void setScheduledAt(Date scheduledAt) {
		this.scheduledAt = scheduledAt;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public List<String> getParameters() {
		return parameters;
	}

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
	 * Leaves out parameters and attributes; the session id comes from the superclass getter.
	 */
	@Override
	public String toString() {
		return "StartSessionRequest{" +
				"sessionId=" + getSessionId() +
				", sessionType=" + sessionType +
				", accountId=" + accountId +
				", scheduledAt=" + scheduledAt +
				", priority=" + priority +
				", timeout=" + timeout +
				'}';
	}
}
