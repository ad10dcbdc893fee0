package com.ixvovex.pro.data.entities;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.util.Date;

/**
 * One run of the maintenance job of an account, keyed by account and run key (the hour it ran in).
 */
@Entity
public class MaintenanceJob {

	@EmbeddedId
	private MaintenanceJobPK pk;

	@Enumerated(EnumType.STRING)
	private MaintenanceJobStates state;

	private Date lastChange;

	public MaintenanceJobPK getPk() {
		return pk;
	}

	public void setPk(MaintenanceJobPK pk) {
		this.pk = pk;
	}

	public MaintenanceJobStates getState() {
		return state;
	}

	public void setState(MaintenanceJobStates state) {
		this.state = state;
	}

	public Date getLastChange() {
		return lastChange;
	}

	public void setLastChange(Date lastChange) {
		this.lastChange = lastChange;
	}

	@Override
	public String toString() {
		return "MaintenanceJob{pk=" + pk + ", state=" + state + ", lastChange=" + lastChange + '}';
	}
}
