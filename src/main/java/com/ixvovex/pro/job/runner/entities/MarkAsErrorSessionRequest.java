/*
 * Session state change request fixed to the ERROR state, which its no-argument constructor passes
 * to the superclass.
 */
package com.ixvovex.pro.job.runner.entities;

import java.io.Serializable;

public class MarkAsErrorSessionRequest extends SessionStateChangeRequest implements Serializable {
	public static final long serialVersionUID = 1L;

	public MarkAsErrorSessionRequest() {
		super(RequestSessionState.ERROR);


	}
}
