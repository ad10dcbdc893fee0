/*
 * Starts, stops and locates sessions run as Kubernetes jobs. startSession loads the account and
 * builds a job and a service for the session. It starts both, passing the account name through
 * AzureConfig.safeString, and returns the job id together with a log link. That job id is the
 * process id that terminateSession and getListenUri take.
 */
package com.ixvovex.pro.job.runner.process.azure;

import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.AzureConfig;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.process.ProcessDecoratorCloud;
import com.ixvovex.pro.job.runner.process.ProcessInfo;
import com.ixvovex.pro.job.runner.process.ProcessService;
import com.ixvovex.pro.job.runner.process.SingleProcess;

import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs sessions as Kubernetes jobs on AKS.
 */
public class ProcessServiceAzure implements ProcessService {

    private static Logger logger = LoggerFactory.getLogger(ProcessServiceAzure.class);

    @Autowired
    private AKSJobService aksJobService;

    @Autowired
    private ClientAccountDao accountDao;

    @Override
    public SingleProcess startSession(ProcessInfo session) throws Exception {
        ClientAccount account = accountDao.findById(session.getAccountId());
        AKSJobBuilder builder = new AKSJobBuilder(session, account);
        // Job and service are both built before anything starts, so a failure while building
        // leaves nothing running.
        V1Job job = builder.BuildAKSJob();
        V1Service service = builder.BuildAKSJobService();

        String jobId = aksJobService.StartNewJobWithService(job, service, AzureConfig.safeString(account.getName()));
        // The log link comes from the built job object, after the start call has returned the job
        // id.
        String logLink = builder.GetLogLink(job);
        logger.info("Session {} started with job {}", session.getSessionId(), jobId);

        return new SingleProcess(jobId, logLink);
    }

    @Override
    public void terminateSession(String processId) {
        logger.info("Terminating session {}", processId);
        // A null process id, for example from a session that never got a job, is only logged.
        if (processId != null) {
            aksJobService.StopJob(processId, SessionState.TERMINATED);
        }
    }

    @Override
    public ListenUri getListenUri(String processId, ProcessInfo processInfo) throws Exception {
        // The port to wait for comes from ProcessDecoratorCloud for this session; the waiting
        // itself is left to the job service.
        return aksJobService.WaitAndGetListenURI(processId, ProcessDecoratorCloud.GetExposedPort(processInfo));
    }
}
