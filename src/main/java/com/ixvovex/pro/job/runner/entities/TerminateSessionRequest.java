/*
 * Session state change request fixed to TERMINATE by its constructor; the session id is set
 * afterwards through the inherited setter.
 */
package com.ixvovex.pro.job.runner.entities;

import java.io.Serializable;

public class TerminateSessionRequest extends SessionStateChangeRequest implements Serializable {
    public static final long serialVersionUID = 1L;
    public TerminateSessionRequest() {
        super(RequestSessionState.TERMINATE);
    }
}
