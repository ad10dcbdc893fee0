/*
 * Builds the ECS task-definition registration request for one session, containing a family name
 * and a single essential container. The container's CPU and memory limits, command and exposed
 * port come from ProcessDecoratorCloud, its environment from ProcessDecoratorAws. Its image is the
 * session's image attribute prefixed with the configured Docker repository. Output goes through
 * the awslogs driver to the configured log group, with a stream prefix made from account and
 * session type. EcsTaskService.startNewTask registers and runs the resulting request.
 */
package com.ixvovex.pro.job.runner.process.aws;

import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.job.runner.config.AwsConfig;
import com.ixvovex.pro.job.runner.config.standalone.EnvironmentVariables;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.process.ProcessDecoratorCloud;
import com.ixvovex.pro.job.runner.process.ProcessInfo;
import com.amazonaws.services.ecs.model.ContainerDefinition;
import com.amazonaws.services.ecs.model.KeyValuePair;
import com.amazonaws.services.ecs.model.LogConfiguration;
import com.amazonaws.services.ecs.model.LogDriver;
import com.amazonaws.services.ecs.model.PortMapping;
import com.amazonaws.services.ecs.model.RegisterTaskDefinitionRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcsTaskBuilder {
    private static Logger logger = LoggerFactory.getLogger(EcsTaskBuilder.class);

    public RegisterTaskDefinitionRequest buildTaskRequest(ProcessInfo session, ClientAccount account) throws Exception {

        // Exceptions from the resource and command lookups propagate to the caller.
        return new RegisterTaskDefinitionRequest()
                .withFamily(getFamily(session, account))
                .withContainerDefinitions(getProLibraryContainerDefinition(session, account));    }

    public String getFamily(ProcessInfo session, ClientAccount account) {
        // Example: title "Train", account "Acme Co", session "a.1" give "train-acme_co-a_1"; the
        // result is cut to at most 255 characters.
        return StringUtils.substring(AwsConfig.saferString(session.getSessionType().title + "-" + account.getName() + "-" + session.getSessionId()).toLowerCase(), 0, 255);
    }

    private ContainerDefinition getProLibraryContainerDefinition(ProcessInfo session, ClientAccount account) throws Exception {
        Integer cpu = ProcessDecoratorCloud.GetCpuReservation(session, account);
        Integer memoryReservation = ProcessDecoratorCloud.GetMemoryReservation(session, account);
        Integer memoryLimit = ProcessDecoratorCloud.GetMemoryLimit(session, account);
        Collection<KeyValuePair> environment = ProcessDecoratorAws.getEnvironment(session);
        // The full environment, values included, is written to the info log.
        logger.info("Running with environment {}", environment.stream().map(k -> k.getName() + "=" + k.getValue()).collect(Collectors.joining("; ")));
        Collection<String> command = ProcessDecoratorCloud.GetCommand(session);
        logger.info("Running with command {}", command.stream().collect(Collectors.joining(" ")));
        logger.info("Limits: cpu={}, memSoft={}, memHard={}", cpu, memoryReservation, memoryLimit);

        // Docker labels tag the container with its session id and account name.
        Map<String, String> labels = new HashMap<>();
        labels.put("sessionId", session.getSessionId());
        labels.put("account", account.getName());

        // The container name is the session id, and the image comes from the session attribute
        // keyed by DOCKER_IMAGE's name.
        ContainerDefinition result = new ContainerDefinition()
                .withEssential(true)
                .withImage(getFullImageName(session.getAttributes().get(IxvovexSessionAttributes.DOCKER_IMAGE.name())))
                .withName(session.getSessionId())
                .withCpu(cpu)
                .withMemoryReservation(memoryReservation)
                .withMemory(memoryLimit)
                .withLogConfiguration(getLogConfiguration(session, account))
                .withCommand(command)
                .withEnvironment(environment)
                .withDockerLabels(labels);

        if (session.getSessionType().exposesPort()) {
            // Host port 0 lets ECS pick a free host port at run time, which is why EcsTaskService
            // reads the actual port from the task's network bindings.
            result.withPortMappings(new PortMapping().withContainerPort(ProcessDecoratorCloud.GetExposedPort(session)).withHostPort(0));
        }
        return result;
    }

    private LogConfiguration getLogConfiguration(ProcessInfo session, ClientAccount account) {
        LogConfiguration logConfiguration = new LogConfiguration();
        logConfiguration.setLogDriver(LogDriver.Awslogs);
        Map<String, String> options = new HashMap<>();
        options.put("awslogs-group", getLogGroup());
        // The log region follows the same resolved region the AWS clients use.
        options.put("awslogs-region", AwsConfig.region());
        options.put("awslogs-stream-prefix", getStreamPrefix(session, account));
        logConfiguration.setOptions(options);
        return logConfiguration;
    }

    String getStreamPrefix(ProcessInfo session, ClientAccount account) {
        // Each part is sanitized separately and joined with a slash: account "Acme Co" and title
        // "Train" give "acme_co/train", then it is cut to at most 50 characters.
        return StringUtils.substring(Arrays.asList(account.getName(), session.getSessionType().title).stream().map(AwsConfig::saferString).collect(Collectors.joining("/")), 0, 50);
    }

    String getLogGroup() {
        return EnvironmentVariables.SESSION_LOG_GROUP_NAME.get();
    }

    private String getFullImageName(String image) {
        // Example: repository "repo.example" and image "worker:1" give "repo.example/worker:1".
        String fullImageName = EnvironmentVariables.DOCKER_REPOSITORY.get() + "/" + image;
        logger.debug("Full image name is {}", fullImageName);
        return fullImageName;
    }

}
