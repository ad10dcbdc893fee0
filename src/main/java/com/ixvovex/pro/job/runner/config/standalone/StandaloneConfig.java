/*
 * Builds the Spring configuration for the standalone job runner. The constructor first logs each
 * environment variable with the two passwords masked. It then reads the profile system property
 * and publishes the parsed component version. Under an AZURE profile it also initialises queue and
 * topic names and registers them on Azure Service Bus, all before any bean method runs. The bean
 * methods wire the broker connection factory from environment variables, service implementations,
 * JMS templates, and two listener containers whose destination names are read from
 * QueuesAndTopics.
 */
package com.ixvovex.pro.job.runner.config.standalone;

import com.ixvovex.pro.cache.CacheConfig;
import com.ixvovex.pro.cloud.azure.servicebus.manager.AzureServiceBus;
import com.ixvovex.pro.job.runner.config.CommonConfig;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.config.JmsListenerFactory;
import com.ixvovex.pro.job.runner.config.JmsTemplateFactory;
import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.config.VersionParser;
import com.ixvovex.pro.job.runner.handler.SessionStateChangeHandler;
import com.ixvovex.pro.job.runner.jms.ExceptionHandler;
import com.ixvovex.pro.job.runner.process.ProcessService;
import com.ixvovex.pro.job.runner.process.azure.AKSJobService;
import com.ixvovex.pro.job.runner.process.azure.ProcessServiceAzure;
import com.ixvovex.pro.job.runner.reconciliation.ReconciliationService;
import com.ixvovex.pro.job.runner.reconciliation.ReconciliationServiceAzure;
import com.ixvovex.pro.job.runner.schedule.JobsService;
import com.ixvovex.pro.job.runner.schedule.MaintenanceJobService;
import com.ixvovex.pro.job.runner.service.FailureMessageService;
import com.ixvovex.pro.job.runner.service.FailureMessageServiceLocal;
import com.ixvovex.pro.job.runner.service.SessionCallbackService;
import com.ixvovex.pro.job.runner.service.SessionCallbackServiceLocal;
import com.ixvovex.pro.mq.ConnectionFactories;

import jakarta.jms.ConnectionFactory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;

@Import({CommonConfig.class})
public class StandaloneConfig {

	private static final Logger logger = LoggerFactory.getLogger(StandaloneConfig.class);
	// Set only by ParseIxvovexProfile during construction and read later by aksJobService, so
	// every bean method sees the profile decided at startup.
	boolean isAzure = false;

	/**
	 * Construct the Runtime configuration for the standalone item.
	 *
	 */
	public StandaloneConfig() {
		// Log the environment variables before parsing. This is helpful to debug things.
		// Password values are masked.
		for (EnvironmentVariables v : EnvironmentVariables.values()) {
			// Only an unset variable (null) triggers the warning and startup continues; a variable
			// set to an empty string is logged with its value.
			if(v.get() == null) {
				logger.warn("Environment variable " + v.name() + " is empty");
			} else if (v == EnvironmentVariables.DB_PASSWORD || v == EnvironmentVariables.BROKER_PASSWORD) {
				// Masking is keyed on these two constants, so any other secret added to the enum
				// would be logged in clear unless added to this condition.
				logger.info("Env {} = ****", v.name());
			} else {
				logger.info("Env {} = {}", v.name(), v.get());
			}
		}

		// Must run before the isAzure check below; it throws when the profile property is absent,
		// which aborts construction of the whole configuration.
		ParseIxvovexProfile();

		final String jobRunnerVersion = EnvironmentVariables.COMPONENT_VERSION.get();

		logger.info("jobRunnerVersion = {}", jobRunnerVersion);

		final String shortVersion = VersionParser.parseString(jobRunnerVersion);
		final Integer version = VersionParser.parseVersion(jobRunnerVersion);

		// Both forms are stored through ComponentVersion's static setters, making them
		// process-wide state rather than state of this instance.
		ComponentVersion.setComponentVersion(version);
		ComponentVersion.setComponentVersionString(shortVersion);

		if(isAzure) {
			// Calling version.toString() means a null parse result would throw a
			// NullPointerException here; the queue and topic names depend on the numeric version.
			QueuesAndTopics.init(version.toString());

			try {
				final AzureServiceBus asb = AzureServiceBus.init();
				// register all AzureServiceBus based queues and topics
				asb.registerTopic(QueuesAndTopics.SESSION_CALLBACK_TOPIC.get());
				// The cache topic is registered as a subscription, unlike the session callback
				// topic, which is registered as a topic to publish to.
				asb.registerTopicSubscriber(CacheConfig.CACHE_TOPIC);
				asb.registerQueue(QueuesAndTopics.SESSION_STATE_CHANGE_REQUEST_QUEUE.get());
				asb.registerQueue(QueuesAndTopics.MAINTENANCE_JOB_REQUEST_QUEUE.get());
				asb.registerQueue(QueuesAndTopics.MAINTENANCE_JOB_CALLBACK_QUEUE.get());
				// Runs after all registrations, taking the subscriber id from the same bus
				// instance that registered the subscription.
				QueuesAndTopics.setTopicSubscriberPostfix(asb.getSubscriberId());
			} catch (IOException e) {
				// Wrapping the checked IOException makes construction fail, so the Spring context
				// does not start without a working service bus.
				throw new RuntimeException("Could not initialize the AzureServiceBus", e);
			}
		}
	}

	private void ParseIxvovexProfile()
	{
		// A missing property yields "UNKNOWN", which the next check turns into an exception.
		final String profile = System.getProperty("com.ixvovex.pro.Profile", "UNKNOWN");

		logger.info("Profile: {}", profile);

		if(profile.contains("UNKNOWN"))
			throw new IllegalArgumentException("com.ixvovex.pro.Profile is not set");

		// Matching is by substring, so "AZURE_PROD" enables Azure mode, and any profile containing
		// "UNKNOWN" is rejected above.
		if(profile.contains("AZURE")) {
			logger.info("Running on AZURE");
			isAzure = true;
		}
	}

	@Bean
	public ConnectionFactory connectionFactory(ConnectionFactories connectionFactories, ExceptionHandler exceptionHandler) {
		// Credentials and broker URI come straight from the environment; the argument order is
		// username, password, then URI.
		return connectionFactories.connectionFactory(
				EnvironmentVariables.BROKER_USERNAME.get(),
				EnvironmentVariables.BROKER_PASSWORD.get(),
				EnvironmentVariables.BROKER_URI.get(),
				exceptionHandler
		);
	}


	@Bean
	public ProcessService processService() {
		// Returns the Azure implementation whatever the profile is.
		return new ProcessServiceAzure();
	}

	@Bean
	public AKSJobService aksJobService() {
		logger.info("AKSJobServiceBean called, isAzure={}", isAzure);
		if(isAzure)
			return new AKSJobService();

		// Outside an AZURE profile no AKSJobService instance is created.
		return null;
	}

	@Bean
	public ReconciliationService reconciliationServiceImplementation() {
		return new ReconciliationServiceAzure();
	}

	@Bean
	public FailureMessageService failureMessageService() { return new FailureMessageServiceLocal(); }

	@Bean
	public PropertyPlaceholderConfigurer propertyPlaceholderConfigurer() {
		// Supplies the jdbc.* placeholder values built in StandaloneConfigService's constructor.
		return new StandaloneConfigService();
	}


	@Bean
	public JmsTemplate queueJmsTemplate(JmsTemplateFactory jmsTemplateFactory) {
		// The boolean is the only difference from topicJmsTemplate: false here, true there.
		return jmsTemplateFactory.jmsTemplate(false);
	}


	@Bean
	public JmsTemplate topicJmsTemplate(JmsTemplateFactory jmsTemplateFactory) {
		return jmsTemplateFactory.jmsTemplate(true);
	}

	@Bean
	public SessionCallbackService sessionCallbackService() {
		return new SessionCallbackServiceLocal();
	}

	@Bean(name = "sessionCallbackJmsTemplateProduce")
	public JmsTemplate sessionCallbackJmsTemplateProduce(JmsTemplateFactory jmsTemplateFactory) {
		// Bound to the session callback topic name, which QueuesAndTopics.init sets in the
		// constructor.
		return jmsTemplateFactory.jmsTemplate(QueuesAndTopics.SESSION_CALLBACK_TOPIC.get(), true);
	}

	@Bean(name = "sessionStateChangeListener")
	public MessageListenerAdapter sessionStateChangeListener(JmsListenerFactory jmsListenerFactory, SessionStateChangeHandler sessionStateChangeHandler) {
		// MessageListenerAdapter invokes the handler method by this name via reflection, so
		// renaming handleSessionStateChangeRequest breaks delivery silently at runtime.
		return jmsListenerFactory.messageListenerAdapter(sessionStateChangeHandler, "handleSessionStateChangeRequest");
	}

	@Bean(name = "sessionStateChangeListenerContainer")
	public DefaultMessageListenerContainer sessionStateChangeListenerContainer(JmsListenerFactory jmsListenerFactory,
																			   MessageListenerAdapter sessionStateChangeListener) {
		// Listens on the session state change request queue with the same false flag that
		// queueJmsTemplate uses.
		return jmsListenerFactory.messageListenerContainer(sessionStateChangeListener, QueuesAndTopics.SESSION_STATE_CHANGE_REQUEST_QUEUE.get(), false);
	}

	@Bean
	public JobsService jobsService() {
		return new JobsService();
	}

	@Bean(name = "maintenanceJobCallbackListener")
	public MessageListenerAdapter maintenanceJobCallbackListener(JmsListenerFactory jmsListenerFactory,
															   JobsService jobsService) {

		// Dispatches by name to JobsService.handleMaintenanceJobCallback on the JobsService bean
		// from jobsService().
		return jmsListenerFactory.messageListenerAdapter(jobsService, "handleMaintenanceJobCallback");
	}


	@Bean(name = "maintenanceJobCallbackListenerContainer")
	public DefaultMessageListenerContainer maintenanceJobCallbackListenerContainer(JmsListenerFactory jmsListenerFactory,
																			   MessageListenerAdapter maintenanceJobCallbackListener) {

		// Only this container passes the extra "1-16" range argument; the session state container
		// omits it.
		return jmsListenerFactory.messageListenerContainer(maintenanceJobCallbackListener, QueuesAndTopics.MAINTENANCE_JOB_CALLBACK_QUEUE.get(), false, "1-16");
	}

	@Bean
	public MaintenanceJobService maintenanceJobService() {
		return new MaintenanceJobService();
	}
}
