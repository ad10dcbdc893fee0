/*
 * Lifecycle states of a session. FINISHED, TERMINATED, ERROR, CRASHED and TIMED_OUT count as
 * finished; only RUNNING counts as running.
 */
package com.ixvovex.pro.data.entities;

import java.util.Arrays;
import java.util.List;

public enum SessionState {
	NEW,
	SCHEDULED,
	QUEUED,
	PROCESSING,
	RUNNING,
	STOPPING,
	FINISHED,
	TERMINATED,
	ERROR,
	CRASHED,
	TIMED_OUT,
	UNKNOWN;

	/**
	 * Arrays.asList gives a fixed-size list, so callers of finishedStates cannot add or remove
	 * states.
	 */
	private static final List<SessionState> FINISHED_STATES = Arrays.asList(FINISHED, TERMINATED, ERROR, CRASHED, TIMED_OUT);

	public static List<SessionState> finishedStates() {
		return FINISHED_STATES;
	}

	public boolean isFinished() {
		return FINISHED_STATES.contains(this);
	}

	public boolean isRunning() {
		return this == RUNNING;
	}
}
