/*
 * Contract for delivering a failure report given as a plain text message.
 */
package com.ixvovex.pro.job.runner.service;

public interface FailureMessageService {

	public void sendFailureMessage(String msg);
}
