/*
 * Wraps a SessionInfo and exposes only the fields process handling needs (id, account, type,
 * parameters, attributes, timeout), with each getter delegating to the wrapped object.
 */
package com.ixvovex.pro.job.runner.process;

import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionType;

import java.util.List;
import java.util.Map;

public class ProcessInfo {
	private final SessionInfo sessionInfo;
	
	public ProcessInfo(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
	
	public String getSessionId() {
		return sessionInfo.getSessionId();
	}
	
	public Long getAccountId() {
		return sessionInfo.getAccountId();
	}
	
	public SessionType getSessionType() {
		return sessionInfo.getSessionType();
	}
	
	public List<String> getParameters(){
		return sessionInfo.getParameters();
	}
	
	/**
	 * Returns the map SessionInfo holds; ProcessDecoratorCloud reads limit and port values from it
	 * by attribute name.
	 */
	public Map<String, String> getAttributes() {
		return sessionInfo.getAttributes();
	}
	
	public Long getTimeout() {
	  return sessionInfo.getTimeout();
	}
}
