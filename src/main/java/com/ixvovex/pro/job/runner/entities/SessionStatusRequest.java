/*
 * Asks for the status of a session: a state change request fixed to STATUS that also carries the
 * session type and account id. Both constructors set STATUS. The two-argument one fills type and
 * account, while the no-argument one leaves them null for the setters. The session id comes only
 * from the inherited setter.
 */
package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.SessionType;

import java.io.Serializable;

/**
 * Message type to request the state of an session on the job runner
 */
public class SessionStatusRequest extends SessionStateChangeRequest implements Serializable {
	private SessionType sessionType;
	private Long accountId;

	public SessionStatusRequest() {
		super(RequestSessionState.STATUS);
	}

	public SessionStatusRequest(SessionType sessionType, Long accountId) {
		super(RequestSessionState.STATUS);
		this.sessionType = sessionType;
		this.accountId = accountId;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public Long getAccountId() {
		return accountId;
	}

	@Override
	public String toString() {
		return "SessionStatusRequest{" +
				"sessionId=" + getSessionId() + "" +
				"sessionType=" + sessionType +
				", accountId=" + accountId +
				'}';
	}
}
