/*
 * Contract for handing a RestartSessionRequest on so the session can start.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.job.runner.entities.RestartSessionRequest;

public interface SessionRestartRequestService {

	void requestSessionStart(RestartSessionRequest restartSessionRequest);

}
