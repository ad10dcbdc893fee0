package com.ixvovex.pro.job.runner.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We use the ScheduledTaskWrapper to make sure a scheduled task is NEVER terminated due to an exception;
 * any exception is logged and suppressed.
 */
public interface ScheduledTaskWrapper {
	Logger logger = LoggerFactory.getLogger(ScheduledTaskWrapper.class);
	
	/**
	 * Call with a lambda or method reference; any Exception is logged with its stack trace and not
	 * rethrown.
	 */
	public static void execute(ScheduledTaskWrapper wrapper) {
		try {
			wrapper.execute();
		} catch (Exception e) {
			logger.error("Error while executing scheduled task", e);
		}
	}
	
	public void execute();
}
