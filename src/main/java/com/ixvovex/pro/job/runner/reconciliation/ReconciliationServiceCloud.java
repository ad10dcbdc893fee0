/*
 * Delegates reconcileSessions, cleanSessions, terminateTimedOutVirtualSessions and
 * checkSessionRunning to an injected ReconciliationService. reconcileUsage is not overridden, so
 * it runs the inherited reconciler with this bean's own DAOs.
 */
package com.ixvovex.pro.job.runner.reconciliation;

import com.ixvovex.pro.data.entities.SessionInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ReconciliationServiceCloud extends ReconciliationServiceAbstract {

	/**
	 * The cleanSessions and terminateTimedOutVirtualSessions overrides replace the inherited
	 * bodies, so those tasks run only in this delegate.
	 */
	@Autowired
	ReconciliationService reconciliationServiceImplementation;

	@Override
	public int reconcileSessions() {
		return reconciliationServiceImplementation.reconcileSessions();
	}

	@Override
	public void cleanSessions() {
		reconciliationServiceImplementation.cleanSessions();
	}

	@Override
	public void terminateTimedOutVirtualSessions() {
		reconciliationServiceImplementation.terminateTimedOutVirtualSessions();
	}

	@Override
	public boolean checkSessionRunning(SessionInfo sessionInfo, List<String> allRunningProcessIds) {
		return reconciliationServiceImplementation.checkSessionRunning(sessionInfo, allRunningProcessIds);
	}
}
