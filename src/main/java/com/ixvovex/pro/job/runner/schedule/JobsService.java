/*
 * Creates one maintenance job per account for each clock hour and sends its start request over
 * JMS. runMaintenanceJobs first marks any NEW or RUNNING job left from an earlier run key as
 * ERROR, then creates a record for each account under the current hour's key, sends the request
 * and sets the record to RUNNING. Because the key only changes each hour, a repeat call in the
 * same hour finds existing records and skips those accounts. Callbacks and failures all pass
 * through updateState, which adds the account name to the log for ERROR before delegating the
 * stored change.
 */
package com.ixvovex.pro.job.runner.schedule;

import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.entities.MaintenanceJob;
import com.ixvovex.pro.data.entities.MaintenanceJobStates;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.entities.MaintenanceJobCallback;
import com.ixvovex.pro.job.runner.entities.StartMaintenanceJobRequest;
import com.ixvovex.pro.job.runner.service.FailureMessageService;
import com.ixvovex.pro.job.runner.service.ScheduledTaskWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.hibernate.HibernateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

public class JobsService
{
	private static Logger logger = LoggerFactory.getLogger(JobsService.class);

	@Autowired
	private ClientAccountDao clientAccountDao;

	@Autowired
	private MaintenanceJobService maintenanceJobService;

	@Autowired
	private JmsTemplate maintenanceJobRequestJmsTemplate;

	@Autowired
	private FailureMessageService failureMessageService;

	/**
	 * Any exception from either phase is reported through the failure message service, using the
	 * exception class when there is no message.
	 */
	public void runMaintenanceJobs()
	{
		ScheduledTaskWrapper.execute(() -> {
			try
			{
				logger.debug("Starting...");

				// The earlier-jobs check excludes the current run key, so jobs created by
				// runNewJobs this hour are never flagged as hung by this call.
				checkPreviousJobs();

				runNewJobs();

				logger.debug("Finished.");
			}
			catch (Exception e)
			{
				String msg = "Could not run maintenance jobs: " + (e.getMessage() != null ? e.getMessage() : e.getClass());
				failureMessageService.sendFailureMessage(msg);
			}
		});
	}

	private void runMaintenanceJob(Long accountId, String runKey)
	{
		try
		{
			// A false result means either that the record already exists or that creating it
			// threw, so both cases are skipped without being marked ERROR.
			if (createMaintenanceJob(accountId, runKey))
			{
				logger.info("Creating and sending maintenance job for account {} and run key {}", accountId, runKey);

				StartMaintenanceJobRequest request = new StartMaintenanceJobRequest(accountId, runKey);
				maintenanceJobRequestJmsTemplate.convertAndSend(request);

				// The state becomes RUNNING only after the send returns; if the send throws, the
				// catch below marks the job ERROR instead.
				updateState(accountId, runKey, MaintenanceJobStates.RUNNING, "");

				logger.debug("Sent maintenance job for account {} and run key {}", accountId, runKey);
			}
			else
			{
				logger.debug("Maintenance job for account {} and run key {} already exists, skipping.", accountId, runKey);
			}
		}
		catch (Exception e)
		{
			logger.error("Exception while running maintenance job " + accountId + "/" + runKey, e);
			updateState(accountId, runKey, MaintenanceJobStates.ERROR, e.getMessage() != null ? e.getMessage() : e.getClass().getName());
		}
	}

	/**
	 * Turns any creation failure into false after logging it, so a single account cannot stop the
	 * loop over all accounts.
	 */
	private boolean createMaintenanceJob(Long accountId, String runKey)
	{
		try
		{
			return maintenanceJobService.createMaintenanceJob(accountId, runKey);
		}
		catch (HibernateException e)
		{
			logger.error("Got error {} for account {}", e.getMessage(), accountId);
			return false;
		}
		catch (Exception e)
		{
			logger.error("Got error for account " + accountId, e);
		}
		return false;
	}

	public void handleMaintenanceJobCallback(MaintenanceJobCallback callback)
	{
		logger.info("Got callback {}", callback);
		updateState(callback.getAccountId(), callback.getRunKey(), callback.getState(), "see backend log for details");
	}

	private void checkPreviousJobs()
	{
		String currentRunKey = getKey();
		// loop as long as we get new or running results from the previous runs
		List<MaintenanceJob> unfinishedJobs = maintenanceJobService.getUnfinishedJobs(currentRunKey);
		// Each query returns at most one capped batch, so this repeats until none remain. Marking
		// every job in a batch ERROR takes it out of the next query's NEW/RUNNING filter.
		while (!unfinishedJobs.isEmpty())
		{
			// we got results from the previous run: this job is in error
			unfinishedJobs.forEach(job -> {
				long accountId = job.getPk().getAccountId();
				String runKey = job.getPk().getRunKey();
				logger.error("Maintenance Job {}/{} is in state {}, it seems to be hanged, marking it as error", accountId, runKey, job.getState());
				updateState(accountId, runKey, MaintenanceJobStates.ERROR, "job has hanged");
			});

			unfinishedJobs = maintenanceJobService.getUnfinishedJobs(currentRunKey);
		}
	}

	private void runNewJobs()
	{
		String runKey = getKey();
		logger.debug("Run key is {}", runKey);

		String version = ComponentVersion.getComponentVersionString();
		clientAccountDao.getAllAccoundtIds(version).forEach(id -> {
			runMaintenanceJob(id, runKey);
		});
	}

	/**
	 * The pattern keeps only the date and hour in the JVM's default time zone, so all calls within
	 * the same clock hour share one key.
	 */
	private String getKey()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH").format(new Date());
	}

	private void updateState(Long accountId, String runKey, MaintenanceJobStates state, String errorMsg)
	{
		// Only ERROR is logged here, and the account is looked up by id to put its name in the
		// message.
		if (state == MaintenanceJobStates.ERROR)
		{
			// error condition so log it
			String msg = "Error while running maintenance job for account '" + clientAccountDao.findById(accountId).getName() + "' (accountId " + accountId
					+ ") and run key '" + runKey + "': " + errorMsg;
			logger.error(msg);
		}

		maintenanceJobService.updateState(accountId, runKey, state);
	}
}
