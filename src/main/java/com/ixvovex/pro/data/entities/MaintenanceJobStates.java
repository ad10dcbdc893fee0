/*
 * States of a maintenance job run, stored by name, so renaming a constant leaves existing rows
 * unreadable.
 */
package com.ixvovex.pro.data.entities;

public enum MaintenanceJobStates {
	NEW,
	RUNNING,
	FINISHED,
	ERROR,
}
