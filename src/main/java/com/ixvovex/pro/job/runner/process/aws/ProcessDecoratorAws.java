/*
 * Turns a session's attributes into the environment variable list handed to an ECS task. Only
 * sessions whose type reports isIxvovexSession get entries, and every other session yields an
 * empty list.
 */
package com.ixvovex.pro.job.runner.process.aws;

import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.process.ProcessInfo;
import com.amazonaws.services.ecs.model.KeyValuePair;

import java.util.Collection;
import java.util.LinkedList;

public class ProcessDecoratorAws {

  /**
   * These are the variable names the container sees, and each is paired with the session attribute
   * keyed by the matching IxvovexSessionAttributes constant name.
   */
  static final String RUNTIME_ENV_VARIABLE = "RUNTIME";
  static final String BOOTSTRAP_SCRIPT_URL_VARIABLE = "BOOTSTRAP_SCRIPT_URL";
  static final String RUNNING_IN_CLOUD_VARIABLE = "RUNNING_IN_CLOUD";
  static final String IXVOVEX_VERSION_VARIABLE = "IXVOVEX_VERSION";



  /** Collects the values of the environment variables of the session as KeyValuePairs */
  public static Collection<KeyValuePair> getEnvironment(ProcessInfo sessionInfo) {
    // A new mutable list is built on every call, so the caller owns it.
    Collection<KeyValuePair> environment = new LinkedList<>();
    if (sessionInfo.getSessionType().isIxvovexSession()) {
      // Attribute keys are enum constant names, so the RUNTIME variable reads the attribute stored
      // under "RUNTIME". Entries go in the fixed order RUNTIME, BOOTSTRAP_SCRIPT_URL,
      // RUNNING_IN_CLOUD, IXVOVEX_VERSION.
      environment.add(
          new KeyValuePair()
              .withName(RUNTIME_ENV_VARIABLE)
              .withValue(
                  sessionInfo.getAttributes().get(IxvovexSessionAttributes.RUNTIME.name())));
      environment.add(
          new KeyValuePair()
              .withName(BOOTSTRAP_SCRIPT_URL_VARIABLE)
              .withValue(
                  sessionInfo.getAttributes().get(IxvovexSessionAttributes.BOOTSTRAP_SCRIPT_URL.name())));
      environment.add(
          new KeyValuePair()
              .withName(RUNNING_IN_CLOUD_VARIABLE)
              .withValue(
                  sessionInfo.getAttributes().get(IxvovexSessionAttributes.RUNNING_IN_CLOUD.name())));
      environment.add(
          new KeyValuePair()
              .withName(IXVOVEX_VERSION_VARIABLE)
              .withValue(
                  sessionInfo.getAttributes().get(IxvovexSessionAttributes.IXVOVEX_VERSION.name())));
    }
    return environment;
  }

}
