package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.SessionState;

import java.io.Serializable;

/**
 * A session started callback is a session callback when the session has started successfully.
 */
public class SessionStartedCallback extends SessionCallback implements Serializable {
	/**
	 * Senders and receivers must share this serialVersionUID, or deserializing the callback fails.
	 */
	public static final long serialVersionUID = 3L;

	/**
	 * Construct the callback in the RUNNING state.
	 */
	public SessionStartedCallback() {
		setState(SessionState.RUNNING);
	}

	@Override
	public String toString() {
		return "SessionStartedCallback{" +
				super.toString() +
				'}';
	}
}
