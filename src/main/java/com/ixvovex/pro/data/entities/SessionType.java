/*
 * Kinds of session, each with a display title and seven flags set by the constructor in the order
 * given above the constants. For example, WEBUI exposes a port and can be restarted but cannot be
 * queued. LEASE is the only virtual type.
 */
package com.ixvovex.pro.data.entities;

public enum SessionType {
	// title, isVirtual, consumesResources, isREST, exposesPort, isIxvovexSession, canBeQueued, canBeRestarted
	SOLVER("Solver", false, true, false, true, true, true, false),
	REST("REST", false, true, true, false, true, true, false),
	WEBUI("WebUI", false, false, false, true, true, false, true),
	/**
	 * EXTERNAL_SERVICE is the only non-virtual type that is not an Ixvovex session, so
	 * ProcessDecoratorAzure gives it no environment variables.
	 */
	EXTERNAL_SERVICE("ExternalService", false, false, false, true, false, false, true),
	/**
	 * LEASE is virtual yet consumes resources: it takes licences of its account with no process
	 * behind it.
	 */
	LEASE("Lease", true, true, false, false, false, false, false);

	/**
	 * title is a public final field; the flags are read only through the methods below.
	 */
	public final String title;
	private final boolean virtual;
	private final boolean consumesResources;
	private final boolean rest;
	private final boolean exposesPort;
	private final boolean ixvovexSession;
	private final boolean canBeQueued;
	private final boolean canBeRestarted;

	SessionType(String title, boolean virtual, boolean consumesResources, boolean rest, boolean exposesPort,
			boolean ixvovexSession, boolean canBeQueued, boolean canBeRestarted) {
		this.title = title;
		this.virtual = virtual;
		this.consumesResources = consumesResources;
		this.rest = rest;
		this.exposesPort = exposesPort;
		this.ixvovexSession = ixvovexSession;
		this.canBeQueued = canBeQueued;
		this.canBeRestarted = canBeRestarted;
	}

	/** No process is started or stopped for a virtual session */
	public boolean isVirtual() {
		return virtual;
	}

	/** The session takes session resources (licences) of its account */
	public boolean consumesResources() {
		return consumesResources;
	}

	public boolean isREST() {
		return rest;
	}

	/** The session listens on its DOCKER_PORT */
	public boolean exposesPort() {
		return exposesPort;
	}

	public boolean isIxvovexSession() {
		return ixvovexSession;
	}

	public boolean canBeQueued() {
		return canBeQueued;
	}

	public boolean canBeRestarted() {
		return canBeRestarted;
	}
}
