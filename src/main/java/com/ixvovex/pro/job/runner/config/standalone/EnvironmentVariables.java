/*
 * Names the environment variables the standalone job runner reads; each constant's get() returns
 * that variable's value, or null when it is unset.
 */
package com.ixvovex.pro.job.runner.config.standalone;

public enum EnvironmentVariables {
	DB_URI,
	DB_USERNAME,
	DB_PASSWORD,

	BROKER_URI,
	BROKER_USERNAME,
	BROKER_PASSWORD,

	CLUSTER_NAME,

	DOCKER_REPOSITORY,
	DOCKER_SECRETS_NAME,

	FAILURE_TOPIC_ARN,

	SESSION_LOG_GROUP_NAME,

	COMPONENT_VERSION,
	PACKING_MODE,
	AZURE_CONTAINER_REGISTRY_NAME,
	;

	public String get() {
		return System.getenv(this.name());
	}
}
