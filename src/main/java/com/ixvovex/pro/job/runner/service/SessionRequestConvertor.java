/*
 * Maps a start-session request onto a new SessionInfo by copying each request field across one to
 * one.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Trivial convertor
 */
public class SessionRequestConvertor {

	public static SessionInfo convert(final StartSessionRequest request) {
		
    	SessionInfo sessionInfo = new SessionInfo();
    	sessionInfo.setSessionId(request.getSessionId());
		sessionInfo.setTimeout(request.getTimeout());
		sessionInfo.setSessionType(request.getSessionType());
		sessionInfo.setAccountId(request.getAccountId());
		sessionInfo.setScheduledAt(request.getScheduledAt());
		sessionInfo.setPriority(request.getPriority());
        // Parameters and attributes are copied into new collections, so later changes to the
        // request's list or map do not reach the SessionInfo; a null collection makes these
        // constructors throw NullPointerException.
        sessionInfo.setParameters(new LinkedList<String>(request.getParameters()));
        sessionInfo.setAttributes(new HashMap<>(request.getAttributes()));
        
        return sessionInfo;
	}
}
