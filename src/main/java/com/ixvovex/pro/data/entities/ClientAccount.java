/*
 * JPA entity of a client account: its name, DNS name, full version string and the memory, CPU and
 * instance limits of its external services. The id comes from the database identity column, so it
 * stays null until the row is inserted.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

@Entity
public class ClientAccount {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * ProcessServiceAzure passes this name through AzureConfig.safeString to the job service when
	 * it starts a session.
	 */
	private String name;

	private String dnsName;

	// full version such as 1.127.3.5
	private String version;

	/**
	 * The three limits are primitive ints, so they are 0 until set.
	 */
	private int externalServiceMemory;

	private int externalServiceCpu;

	private int externalServiceInstanceLimit;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDnsName() {
		return dnsName;
	}

	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getExternalServiceMemory() {
		return externalServiceMemory;
	}

	public void setExternalServiceMemory(int externalServiceMemory) {
		this.externalServiceMemory = externalServiceMemory;
	}

	public int getExternalServiceCpu() {
		return externalServiceCpu;
	}

	public void setExternalServiceCpu(int externalServiceCpu) {
		this.externalServiceCpu = externalServiceCpu;
	}

	public int getExternalServiceInstanceLimit() {
		return externalServiceInstanceLimit;
	}

	public void setExternalServiceInstanceLimit(int externalServiceInstanceLimit) {
		this.externalServiceInstanceLimit = externalServiceInstanceLimit;
	}
}
