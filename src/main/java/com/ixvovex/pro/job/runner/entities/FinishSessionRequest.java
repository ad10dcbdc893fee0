/*
 * Session state change request that carries the FINISH state, fixed at construction with no
 * setter.
 */
package com.ixvovex.pro.job.runner.entities;

import java.io.Serializable;

public class FinishSessionRequest extends SessionStateChangeRequest implements Serializable {
	public static final long serialVersionUID = 1L;

	public FinishSessionRequest() {
		super(RequestSessionState.FINISH);
	}
}
