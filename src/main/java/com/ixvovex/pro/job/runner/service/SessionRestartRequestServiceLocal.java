/*
 * Sends the restart request through a JmsTemplate without naming a destination, so it goes to that
 * template's default destination with no version lookup.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.job.runner.entities.RestartSessionRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

public class SessionRestartRequestServiceLocal implements  SessionRestartRequestService {

	@Autowired
	private JmsTemplate sessionStartRequestJmsTemplate;

	@Override
	public void requestSessionStart(final RestartSessionRequest restartSessionRequest) {
		sessionStartRequestJmsTemplate.convertAndSend(restartSessionRequest);
	}


}
