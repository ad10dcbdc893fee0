package com.ixvovex.pro.job.runner.process;

import com.ixvovex.pro.job.runner.entities.ListenUri;

/**
 * Interface used for providers
 */
public interface ProcessService {
    // Start a process and return a single process object for further processing
    public SingleProcess startSession(ProcessInfo sessionInfo) throws Exception;

	public void terminateSession(String sessionId);

	/**
	 * Takes both the session id and its ProcessInfo, and may throw any exception.
	 */
	public ListenUri getListenUri(String sessionId, ProcessInfo sessionInfo) throws Exception;
}
