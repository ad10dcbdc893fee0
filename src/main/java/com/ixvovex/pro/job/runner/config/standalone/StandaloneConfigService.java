/*
 * Supplies fixed JDBC driver and schema values plus the database URL, user and password from
 * environment variables as placeholder properties, so ${jdbc.*} placeholders resolve to them.
 */
package com.ixvovex.pro.job.runner.config.standalone;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Retrieve the configuration values for the standalone environment.
 */
public class StandaloneConfigService extends PropertyPlaceholderConfigurer {

	/**
	 * Construct the class.
	 */
	public StandaloneConfigService() {
		final Properties properties = new Properties();

		// JDBC configuration
		properties.setProperty("jdbc.driverClassName", "org.postgresql.Driver");
		properties.setProperty("jdbc.defaultSchema", "co_tool");

		// Properties rejects null values with a NullPointerException, so an unset DB_URI,
		// DB_USERNAME or DB_PASSWORD fails construction.
		properties.setProperty("jdbc.url", EnvironmentVariables.DB_URI.get());
		properties.setProperty("jdbc.username", EnvironmentVariables.DB_USERNAME.get());
		properties.setProperty("jdbc.password", EnvironmentVariables.DB_PASSWORD.get());

		setProperties(properties);
	}
}
