/*
 * Starts, locates and stops session processes as ECS tasks. startSession loads the client account,
 * has EcsTaskBuilder build the task definition request, runs it through EcsTaskService, and
 * returns the first task's ARN as the process id together with a CloudWatch console log link. That
 * same ARN is what terminateSession and getListenUri later receive. Failed launches split into two
 * kinds: resource-limit failures surface as CloudResourceLimitException, and all others are
 * reported through FailureMessageService before a RuntimeException.
 */
package com.ixvovex.pro.job.runner.process.aws;

import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.AwsConfig;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.process.CloudResourceLimitException;
import com.ixvovex.pro.job.runner.process.ProcessDecoratorCloud;
import com.ixvovex.pro.job.runner.process.ProcessInfo;
import com.ixvovex.pro.job.runner.process.ProcessService;
import com.ixvovex.pro.job.runner.process.SingleProcess;
import com.ixvovex.pro.job.runner.service.FailureMessageService;
import com.amazonaws.services.ecs.model.Failure;
import com.amazonaws.services.ecs.model.RegisterTaskDefinitionRequest;
import com.amazonaws.services.ecs.model.RunTaskResult;
import com.amazonaws.services.ecs.model.Task;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.exec.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessServiceAws implements ProcessService {
  private static Logger logger = LoggerFactory.getLogger(ProcessServiceAws.class);

  @Autowired private EcsTaskBuilder ecsTaskBuilder;

  @Autowired private EcsTaskService ecsTaskService;

  @Autowired private ClientAccountDao accountDao;

  @Autowired private FailureMessageService failureMessageService;

  @Override
  public SingleProcess startSession(ProcessInfo session) throws Exception {
    String sessionId = session.getSessionId();
    ClientAccount account = accountDao.findById(session.getAccountId());
    RegisterTaskDefinitionRequest request = ecsTaskBuilder.buildTaskRequest(session, account);
    // The account name passes through AwsConfig.saferString before it reaches the task service.
    RunTaskResult runTaskResult =
        ecsTaskService.startNewTask(request, AwsConfig.saferString(account.getName()));

    // A launch counts as failed if ECS reported any failure or returned no task at all. With no
    // failures but no task, the failures string is empty.
    if (!runTaskResult.getFailures().isEmpty() || runTaskResult.getTasks().isEmpty()) {
      String failures =
          runTaskResult
              .getFailures()
              .stream()
              .map(f -> f.getReason() + " at " + f.getArn())
              .collect(Collectors.joining("; "));
      String taskDescription = request.toString();
      logger.error(
          "Failure while running {}: tasks empty: {}. Failures: {}",
          taskDescription,
          runTaskResult.getTasks().isEmpty(),
          failures);
      // Resource-limit failures are thrown before the failure message is sent, so they trigger no
      // notification here.
      if (checkForResourceLimitsFailures(runTaskResult)) {
        logger.warn("startSession has detected some resource limits failures");
        throw new CloudResourceLimitException(failures);
      }
      String msg = "Could not start task " + taskDescription + "\n\n" + "Failed to run tasks: " + failures;
      failureMessageService.sendFailureMessage(msg);
      throw new RuntimeException(failures);
    }

    // Only the first returned task becomes the session's process.
    Task task = runTaskResult.getTasks().get(0);
    String taskArn = task.getTaskArn();
    String logLink = getLogLink(session, account, taskArn);
    logger.info("Session {} started with task {} with logfile {}", sessionId, taskArn, logLink);

    return new SingleProcess(taskArn, logLink);
  }

  private boolean checkForResourceLimitsFailures(RunTaskResult runTaskResult) {
    // Returns true as soon as any failure reason mentions a CPU or memory shortage, for example a
    // reason containing "RESOURCE:MEMORY".
    for(Failure f : runTaskResult.getFailures()) {
        String reason = f.getReason();
        if(reason.contains("RESOURCE:CPU") || reason.contains("RESOURCE:MEMORY")) {
          return true;
        }
    }
    return false;
  }

  private String getLogLink(ProcessInfo session, ClientAccount account, String processId) {
    // The region appears twice, once in the console host and once as the query parameter. The
    // stream part is the builder's prefix, then the session id, then the task id.
    return new StringBuilder("https://")
        .append(AwsConfig.region())
        .append(".console.aws.amazon.com/cloudwatch/home?region=")
        .append(AwsConfig.region())
        .append("#logEventViewer:group=")
        .append(ecsTaskBuilder.getLogGroup())
        .append(";stream=")
        .append(ecsTaskBuilder.getStreamPrefix(session, account))
        .append("/")
        .append(session.getSessionId())
        .append("/")
        .append(getTaskId(processId))
        .toString();
  }

  private String getTaskId(String processId) {
    // Takes the segment after the last slash, so "a/b/c" gives "c". An id with no slash comes back
    // whole, and one that splits into nothing yields the literal "error".
    String split[] = StringUtils.split(processId, "/");
    int last = split.length - 1;
    if (last >= 0) {
      return split[last];
    }
    logger.error("Could not extract taskId from taskARN='{}'", processId);
    return "error";
  }

  @Override
  public void terminateSession(String processId) {
    logger.info("Terminating session {}", processId);
    // A null process id is only logged; otherwise the task is stopped with TERMINATED as its
    // recorded state.
    if (processId != null) {
      ecsTaskService.stopTaskByArn(processId, SessionState.TERMINATED);
    }
  }

  @Override
  public ListenUri getListenUri(String processId, ProcessInfo processInfo) throws Exception {
    // Delegates to EcsTaskService, asking for the host mapping of the port that
    // ProcessDecoratorCloud derives from the session.
    return ecsTaskService.waitAndGetHostPort(
        processId, ProcessDecoratorCloud.GetExposedPort(processInfo));
  }

  public List<String> getAllSessionProcessIds() {
    return ecsTaskService.getAllRunningTaskArns();
  }
}
