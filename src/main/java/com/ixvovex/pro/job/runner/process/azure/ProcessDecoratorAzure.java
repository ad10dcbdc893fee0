/*
 * Builds the Kubernetes environment variables of a session from its attributes. For Ixvovex
 * session types it adds four variables: RUNTIME, BOOTSTRAP_SCRIPT_URL, RUNNING_IN_CLOUD and
 * IXVOVEX_VERSION, in that order. Each takes its value from the session attribute named after the
 * matching IxvovexSessionAttributes constant. Other types get an empty list.
 */
package com.ixvovex.pro.job.runner.process.azure;

import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.process.ProcessInfo;

import io.kubernetes.client.openapi.models.V1EnvVar;

import java.util.LinkedList;
import java.util.List;

public class ProcessDecoratorAzure {

    static final String RUNTIME_ENV_VARIABLE = "RUNTIME";
    static final String BOOTSTRAP_SCRIPT_URL_VARIABLE = "BOOTSTRAP_SCRIPT_URL";
    static final String RUNNING_IN_CLOUD_VARIABLE = "RUNNING_IN_CLOUD";
    static final String IXVOVEX_VERSION_VARIABLE = "IXVOVEX_VERSION";

    /** Collects the values of the environment variables of the session as V1EnvVars */
    public static List<V1EnvVar> getEnvironment(ProcessInfo sessionInfo) {
        List<V1EnvVar> environment = new LinkedList<>();
        // An EXTERNAL_SERVICE or LEASE session fails this test and gets the empty list.
        if (sessionInfo.getSessionType().isIxvovexSession()) {
            // The attribute is looked up by the enum constant's name; a missing attribute still
            // yields a variable, with a null value.
            environment.add(new V1EnvVar().name(RUNTIME_ENV_VARIABLE)
                    .value(sessionInfo.getAttributes().get(IxvovexSessionAttributes.RUNTIME.name())));
            environment.add(new V1EnvVar().name(BOOTSTRAP_SCRIPT_URL_VARIABLE)
                    .value(sessionInfo.getAttributes().get(IxvovexSessionAttributes.BOOTSTRAP_SCRIPT_URL.name())));
            environment.add(new V1EnvVar().name(RUNNING_IN_CLOUD_VARIABLE)
                    .value(sessionInfo.getAttributes().get(IxvovexSessionAttributes.RUNNING_IN_CLOUD.name())));
            environment.add(new V1EnvVar().name(IXVOVEX_VERSION_VARIABLE)
                    .value(sessionInfo.getAttributes().get(IxvovexSessionAttributes.IXVOVEX_VERSION.name())));
        }
        return environment;
    }
}
