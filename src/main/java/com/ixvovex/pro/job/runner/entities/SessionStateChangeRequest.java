package com.ixvovex.pro.job.runner.entities;

import java.io.Serializable;

/**
 * Request to change the state of a particular session.
 */
public class SessionStateChangeRequest implements Serializable {
	public static final long serialVersionUID = 1L;
	private String sessionId;
	/**
	 * Each subclass constructor fixes this field and it is final, so the request type decides the
	 * state. Only sessionId can change.
	 */
	private final RequestSessionState sessionState;

	/**
	 * Protected, so requests are created through subclasses that each pass their own state.
	 */
	protected SessionStateChangeRequest(RequestSessionState sessionState) {
		this.sessionState = sessionState;
	}

	/**
	 * @return get the session for which a change is requested
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId set the session for which a change is requested
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the requested session state
	 */
	public RequestSessionState getSessionState() {
		return sessionState;
	}

	@Override
	public String toString() {
		return "SessionStateChangeRequest{" +
				"sessionId='" + sessionId + '\'' +
				", sessionState=" + sessionState +
				'}';
	}
}
