/*
 * Composite key of a maintenance job run: account id plus run key. equals and hashCode compare
 * both fields with null-safe Objects calls, so two keys built separately match, as an embedded id
 * requires. JPA also requires the key class to be Serializable.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

@Embeddable
public class MaintenanceJobPK implements Serializable {
	public static final long serialVersionUID = 1L;

	private Long accountId;

	private String runKey;

	/**
	 * No-argument constructor for JPA, which creates the key and then sets its fields.
	 */
	public MaintenanceJobPK() {
	}

	public MaintenanceJobPK(Long accountId, String runKey) {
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
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MaintenanceJobPK)) {
			return false;
		}
		MaintenanceJobPK other = (MaintenanceJobPK) o;
		return Objects.equals(accountId, other.accountId) && Objects.equals(runKey, other.runKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountId, runKey);
	}

	@Override
	public String toString() {
		return "MaintenanceJobPK{" +
			"accountId=" + accountId +
			", runKey='" + runKey + '\'' +
			'}';
	}
}
