/*
 * Brings database session records in line with the ECS tasks that are actually running.
 * reconcileSessions runs three passes in order (timed-out, crashed, then hung-finished sessions)
 * and returns their combined count. Crash detection compares sessions of the current component
 * version against the running task ARNs and moves the missing ones to CRASHED. After that removal,
 * their stop reasons are fetched from ECS and logged. removeSessions can also stop the ECS task of
 * each non-virtual session before removing it.
 */
package com.ixvovex.pro.job.runner.reconciliation;

import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.process.aws.EcsTaskService;
import com.ixvovex.pro.job.runner.service.LoggerHelper;
import com.amazonaws.services.ecs.model.Container;
import com.amazonaws.services.ecs.model.Task;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/** Synchronizes information from cloud and database. */
public class ReconciliationServiceAws extends ReconciliationServiceCloudImplementation {

  @Autowired private EcsTaskService ecsTaskService;

  @Override
  public int reconcileSessions() {
    int timedOutCount = terminateTimedOutSessions();
    LoggerHelper.logIfInfoPositive(logger, "Timed out sessions count: {}", timedOutCount);
    int crashedCount = removeCrashedSessions();
    LoggerHelper.logIfInfoPositive(logger, "Crashed sessions count: {}", crashedCount);
    // Passes a fresh list of running task ARNs, taken after the crashed sessions have already been
    // removed.
    int hangedFinishedCount = removeHangedFinished(getAllRunningProcesses());
    LoggerHelper.logIfInfoPositive(logger, "Hanged finished sessions count: {}", hangedFinishedCount);

    return timedOutCount + crashedCount + hangedFinishedCount;
  }

  @Override
  public boolean checkSessionRunning(SessionInfo session, List<String> allRunningProcessIds) {
    // Queries ECS for the current ARNs rather than using allRunningProcessIds, then moves a
    // session missing from that list to CRASHED.
    List<String> allRunningArns = ecsTaskService.getAllRunningTaskArns();
    boolean isRunning = allRunningArns.contains(session.getProcessId());
    if (!isRunning) {
      removeSession(session, SessionState.CRASHED);
    }
    return isRunning;
  }

  /**
   * Removes all sessions from the database for which the corresponding ECS/Fargate task, running a
   * session, has crashed/terminated. In this case the session gets a 'crashed' status.
   *
   * @return The number of crashed sessions.
   */
  private int removeCrashedSessions() {
    List<SessionInfo> activeSessions =
        sessionInfoDao.getRealRunning(ComponentVersion.getComponentVersion());
    LoggerHelper.logIfDebugPositive(logger, "Got {} active sessions", activeSessions.size());

    List<String> allRunningProcessIds = ecsTaskService.getAllRunningTaskArns();
    List<SessionInfo> crashedSessions =
        activeSessions
            .stream()
            .filter(s -> !allRunningProcessIds.contains(s.getProcessId())) // crashed if not running
            .collect(Collectors.toList());
    LoggerHelper.logIfInfoPositive(logger, "Got {} crashed sessions", crashedSessions.size());
    // removeFromEcs is false because these tasks are already absent from the running list, so
    // there is nothing to stop.
    int result = removeSessions(crashedSessions, SessionState.CRASHED, false);

    // do some logging
    logCrashedReasons(crashedSessions);
    return result;
  }

  private void logCrashedReasons(List<SessionInfo> crashedSessions) {
    if (crashedSessions.isEmpty()) {
      return;
    }
    // Keyed by process id, which is also the task ARN; Collectors.toMap throws
    // IllegalStateException if two crashed sessions share one.
    Map<String, SessionInfo> crashedMap =
        crashedSessions.stream().collect(Collectors.toMap(SessionInfo::getProcessId, s -> s));
    List<String> loggedTaskArns = new LinkedList<>();
    List<Task> tasks = ecsTaskService.geTasks(crashedMap.keySet());
    // For a stopped reason "X" and two containers with reasons "a" and "b", the reason built below
    // is "X; a,b".
    tasks.forEach(
        task -> {
          // in task original error
          String reason =
              task.getStoppedReason()
                  + "; "
                  + task.getContainers()
                      .stream()
                      .map(Container::getReason)
                      .collect(Collectors.joining(","));
          SessionInfo sessionInfo = crashedMap.get(task.getTaskArn());

          // Tasks stopped because their essential container exited are logged as info.
          if (reason.contains("Essential container in task exited")) {
            logger.info(
                "Task {} for session {} was stopped with reason {}",
                task.getTaskArn(),
                sessionInfo,
                reason);
          } else {
            logger.error(
                "Task {} for session {} was stopped with reason {}",
                task.getTaskArn(),
                sessionInfo,
                reason);
          }
          loggedTaskArns.add(task.getTaskArn());
        });
    // Any crashed session whose task ECS did not return is logged as an error without a reason.
    crashedMap
        .keySet()
        .stream()
        .filter(c -> !loggedTaskArns.contains(c))
        .forEach(c -> logger.error("Could not find crash reason for {}", crashedMap.get(c)));
  }

  @Override
  protected int removeSessions(
      List<SessionInfo> sessions, SessionState newState, boolean removeFromEcs) {

    // A session's ECS task is stopped first only when removeFromEcs is set and the session type is
    // not virtual; every session is then removed with the new state.
    sessions.forEach(
        s -> {
          if (removeFromEcs) {
            if (!s.getSessionType().isVirtual()) {
              ecsTaskService.stopTaskByArn(s.getProcessId(), newState);
            }
          }
          removeSession(s, newState);
        });
    // The count is the input size, so every session passed in counts as moved.
    int moved = sessions.size();
    if (moved > 0) {
      logger.info("Moved {} session to state {}", moved, newState);
    } else {
      logger.debug("No sessions moved to state {}", newState);
    }
    return moved;
  }

  public List<String> getAllRunningProcesses() {
    // The same ARN list that the crash checks compare process ids against.
    return ecsTaskService.getAllRunningTaskArns();
  }
}
