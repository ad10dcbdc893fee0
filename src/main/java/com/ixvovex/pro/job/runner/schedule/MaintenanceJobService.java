/*
 * Stores maintenance job records keyed by account id plus run key and changes their state.
 * createMaintenanceJob and updateState each run in a new transaction, so their writes commit
 * independently of any caller's transaction. getUnfinishedJobs returns a capped batch of NEW or
 * RUNNING jobs from other run keys, which the caller loops over.
 */
package com.ixvovex.pro.job.runner.schedule;

import com.ixvovex.pro.data.dao.MaintenanceJobDao;
import com.ixvovex.pro.data.entities.MaintenanceJob;
import com.ixvovex.pro.data.entities.MaintenanceJobPK;
import com.ixvovex.pro.data.entities.MaintenanceJobStates;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class MaintenanceJobService
{
	/**
	 * Caps each unfinished-jobs query, so callers must repeat the query to reach more jobs.
	 */
	private static final int MAX_RESULTS = 100;

	private static Logger logger = LoggerFactory.getLogger(MaintenanceJobService.class);

	@Autowired
	private MaintenanceJobDao maintenanceJobDao;

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public boolean createMaintenanceJob(Long accountId, String runKey)
	{
		MaintenanceJobPK pk = new MaintenanceJobPK(accountId, runKey);
		if (maintenanceJobDao.findOptional(pk).isPresent())
		{
			return false;
		}

		MaintenanceJob maintenanceJob = new MaintenanceJob();
		maintenanceJob.setPk(pk);
		maintenanceJob.setState(MaintenanceJobStates.NEW);
		maintenanceJob.setLastChange(new Date());

		maintenanceJobDao.create(maintenanceJob);

		return true;
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void updateState(Long accountId, String runKey, MaintenanceJobStates state)
	{
		MaintenanceJobPK pk = new MaintenanceJobPK(accountId, runKey);
		Optional<MaintenanceJob> job = maintenanceJobDao.findOptional(pk);
		if (job.isPresent())
		{
			MaintenanceJob maintenanceJob = job.get();
			logger.info("Updating {} to state {}", maintenanceJob, state);
			maintenanceJob.setLastChange(new Date());
			maintenanceJob.setState(state);
			maintenanceJobDao.update(maintenanceJob);
		}
		else
		{
			logger.warn("Could not find job with pk {} in order to update it to state {}", pk, state);
		}

	}

	/**
	 * Both NEW and RUNNING count as unfinished, and jobs under the given key are left out.
	 */
	List<MaintenanceJob> getUnfinishedJobs(String keyToExclude)
	{
		return maintenanceJobDao.findByStateAndExcludeKey(keyToExclude, MAX_RESULTS, MaintenanceJobStates.NEW, MaintenanceJobStates.RUNNING);
	}

}
