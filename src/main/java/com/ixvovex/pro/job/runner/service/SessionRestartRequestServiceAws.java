/*
 * Routes each restart request to the JMS queue that QueuesAndTopics gives for the client account's
 * version string.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.entities.RestartSessionRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

public class SessionRestartRequestServiceAws implements  SessionRestartRequestService{

	@Autowired
	private JmsTemplate queueJmsTemplate;

	@Autowired
	private ClientAccountVersionService clientAccountVersionService;

	@Override
	public void requestSessionStart(final RestartSessionRequest restartSessionRequest) {
		// The version must be resolved first because it picks the destination, and it costs an
		// account lookup per request.
		final String version = clientAccountVersionService.getClientAccountVersion(restartSessionRequest.getClientId(), restartSessionRequest.getSessionId());
		// The request is converted by the template's message converter before sending.
		queueJmsTemplate.convertAndSend(QueuesAndTopics.SESSION_START_REQUEST_QUEUE.get(version), restartSessionRequest);
	}
}
