/*
 * Serializable host-and-port pair that can be filled through setters after the no-argument
 * constructor or built in one step.
 */
package com.ixvovex.pro.job.runner.entities;

import java.io.Serializable;

/**
 * The host and port a session listens on.
 */
public class ListenUri implements Serializable {
	public static final long serialVersionUID = 1L;

	private String host;
	private Integer port;

	public ListenUri() {
	}

	public ListenUri(String host, Integer port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
