/*
 * Sends each session callback through an injected JMS template, which converts the object to a
 * message for the template's default destination.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.job.runner.entities.SessionCallback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

public class SessionCallbackServiceLocal implements SessionCallbackService {

	@Autowired
	private JmsTemplate sessionCallbackJmsTemplateProduce;

	@Override
	public void convertAndSend(SessionCallback sessionCallback) {
		
		sessionCallbackJmsTemplateProduce.convertAndSend(sessionCallback);
	}
}
