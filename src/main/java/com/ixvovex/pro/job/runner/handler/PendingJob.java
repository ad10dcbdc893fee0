/*
 * Sortable record of a pending session whose natural order compares requested priority first, then
 * queue order.
 */
package com.ixvovex.pro.job.runner.handler;

public class PendingJob implements Comparable<PendingJob> {
	private final String sessionId;
	private final int priority;
	private final int queueOrder;
    
	public PendingJob(String sessionId, int priority, int queueOrder) {
		this.sessionId = sessionId;
		this.priority = priority;
		this.queueOrder = queueOrder;
	}

	@Override
	public int compareTo(PendingJob o) {
		// Priorities 1 and 3 give -2, so the priority-1 job sorts first; equal priorities fall
		// back to queueOrder, keeping FIFO order among them.
		int diff = priority - o.priority;
		return diff == 0 ? queueOrder - o.queueOrder : diff;
	}

	/**
	 * Get session id
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Get requested priority
	 */
	public int getPriority() {
		return priority;
	}
}
