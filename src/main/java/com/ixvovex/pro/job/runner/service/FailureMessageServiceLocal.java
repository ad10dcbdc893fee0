/*
 * Delivers each failure message by writing it at error level to this class's static logger.
 */
package com.ixvovex.pro.job.runner.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailureMessageServiceLocal implements FailureMessageService {

	private static Logger logger = LoggerFactory.getLogger(FailureMessageServiceLocal.class);
	
    @Override
	public void sendFailureMessage(String msg) {
		logger.error(msg);
	}
}
