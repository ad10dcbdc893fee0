/*
 * Serializable request to start one maintenance job, identified by an account id and a run key;
 * either constructor may leave fields null, since nothing validates them, and toString quotes the
 * run key.
 */
package com.ixvovex.pro.job.runner.entities;

import java.io.Serializable;

public class StartMaintenanceJobRequest implements Serializable {

	public static final long serialVersionUID = 1L;

	private Long accountId;
	private String runKey;

	public StartMaintenanceJobRequest() {

	}

	public StartMaintenanceJobRequest(Long accountId, String runKey) {
		this.accountId = accountId;
		this.runKey = runKey;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getRunKey() {
		return runKey;
	}

	public void setRunKey(String runKey) {
		this.runKey = runKey;
	}

	@Override
	public String toString() {
		return "StartMaintenanceJobRequest{" +
			"accountId=" + accountId +
			", runKey='" + runKey + '\'' +
			'}';
	}
}
