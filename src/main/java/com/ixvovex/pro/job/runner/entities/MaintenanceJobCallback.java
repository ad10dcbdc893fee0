/*
 * Holds the outcome of one maintenance job as a serializable message: the account id, the run key
 * and a MaintenanceJobStates value. Both constructors and all setters accept null for every field
 * without checks. The no-argument constructor leaves all three null for later population through
 * the setters, and toString renders runKey in single quotes.
 */
package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.MaintenanceJobStates;

import java.io.Serializable;

public class MaintenanceJobCallback implements Serializable {
	public static final long serialVersionUID = 1L;

	private Long accountId;
	private String runKey;
	private MaintenanceJobStates state;

	public MaintenanceJobCallback() {

	}

	public MaintenanceJobCallback(Long accountId,
								  String runKey,
								  MaintenanceJobStates state) {
		this.accountId = accountId;
		this.runKey = runKey;
		this.state = state;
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

	public MaintenanceJobStates getState() {
		return state;
	}

	public void setState(MaintenanceJobStates state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "MaintenanceJobCallback{" +
			"accountId=" + accountId +
			", runKey='" + runKey + '\'' +
			", state=" + state +
			'}';
	}
}
