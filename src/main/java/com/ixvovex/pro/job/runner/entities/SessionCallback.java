/*
 * Serializable message that carries a session's id, client id, type, state, optional text and
 * listen address. Every field is set through a setter and may be null. toString prints each field,
 * with the address as host:port.
 */
package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;

import java.io.Serializable;

/**
 * Reports the state of a session to the back end.
 */
public class SessionCallback implements Serializable {
	public static final long serialVersionUID = 1L;

	private String sessionId;
	private Long clientId;
	private SessionType sessionType;
	private SessionState state;
	private String message;
	/**
	 * Null when no address is reported; toString then prints listenUri=null.
	 */
	private ListenUri listenUri;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Long getClientId() {
		return clientId;
	}

	public void setClientId(Long clientId) {
		this.clientId = clientId;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ListenUri getListenUri() {
		return listenUri;
	}

	public void setListenUri(ListenUri listenUri) {
		this.listenUri = listenUri;
	}

	@Override
	public String toString() {
		return "SessionCallback{" +
				"sessionId='" + sessionId + '\'' +
				", clientId=" + clientId +
				", sessionType=" + sessionType +
				", state=" + state +
				", message='" + message + '\'' +
				", listenUri=" + listenUri +
				'}';
	}
}
