package com.ixvovex.pro.job.runner.entities;

/**
 * The different states a session can be requested to transit to.
 */
public enum RequestSessionState {
	/**
	 * SessionStatusRequest uses STATUS to query the state rather than change it.
	 */
	STATUS,
	START,
	FINISH,
	TERMINATE,
	ERROR,
}
