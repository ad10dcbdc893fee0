/*
 * Starts, lists and stops ECS tasks in the configured cluster, and finds the private IP and
 * dynamic host port at which a started task listens. A caller of waitAndGetHostPort puts a task
 * ARN and container port into a pending map and blocks. The background thread started by
 * afterPropertiesSet takes the pending map in batches, describes the tasks, maps their container
 * instances to EC2 private IPs and posts each result, or null for a stopped task, into a completed
 * map before waking all waiters. The shared maps, the cancellation list and the running flag are
 * guarded by one fair lock, which the worker releases while calling AWS and while sleeping between
 * rounds. afterPropertiesSet must run before any method that calls AWS, and destroy stops and
 * joins the worker.
 */
package com.ixvovex.pro.job.runner.process.aws;

import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.AwsConfig;
import com.ixvovex.pro.job.runner.config.standalone.EnvironmentVariables;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.amazonaws.SdkBaseException;
import com.amazonaws.retry.RetryUtils;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ecs.AmazonECS;
import com.amazonaws.services.ecs.AmazonECSClientBuilder;
import com.amazonaws.services.ecs.model.ClientException;
import com.amazonaws.services.ecs.model.Container;
import com.amazonaws.services.ecs.model.ContainerInstance;
import com.amazonaws.services.ecs.model.DescribeContainerInstancesRequest;
import com.amazonaws.services.ecs.model.DescribeContainerInstancesResult;
import com.amazonaws.services.ecs.model.DescribeTasksRequest;
import com.amazonaws.services.ecs.model.DesiredStatus;
import com.amazonaws.services.ecs.model.ListTasksRequest;
import com.amazonaws.services.ecs.model.ListTasksResult;
import com.amazonaws.services.ecs.model.NetworkBinding;
import com.amazonaws.services.ecs.model.PlacementStrategy;
import com.amazonaws.services.ecs.model.RegisterTaskDefinitionRequest;
import com.amazonaws.services.ecs.model.RegisterTaskDefinitionResult;
import com.amazonaws.services.ecs.model.RunTaskRequest;
import com.amazonaws.services.ecs.model.RunTaskResult;
import com.amazonaws.services.ecs.model.StopTaskRequest;
import com.amazonaws.services.ecs.model.StopTaskResult;
import com.amazonaws.services.ecs.model.Task;
import com.amazonaws.services.ecs.model.TaskDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/*
 * This is a class that can be used to start and stop ECS tasks. It has a single async thread that resolves the listen URIs
 * of tasks requested from many threads, so that the lookups for all pending tasks are combined in few calls to the ECS service.
 */
public class EcsTaskService implements InitializingBean, DisposableBean
{
    private static Logger logger = LoggerFactory.getLogger(EcsTaskService.class);
    private AmazonECS ecsClient;
    private AmazonEC2 ec2Client;

    /**
     * Fair, so threads waiting for the lock get it in arrival order; it guards keepOnRunning and
     * the three collections below.
     */
    private final ReentrantLock mtxState = new ReentrantLock(true);
    /**
     * Signalled when a caller adds a pending ARN or a stop is requested; the worker waits on it
     * while nothing is pending.
     */
    private final Condition cndNewMapEntry = mtxState.newCondition();
    /**
     * Signalled after every refresh round; each waiting caller then checks whether its own ARN has
     * been completed.
     */
    private final Condition cndUpdateMapEntry = mtxState.newCondition();
    private Thread executeThread;
    private boolean keepOnRunning = false;
    /* pendingWaitForContainerPort and CompletedWaitForListenURI are the "xchange-points"; every call to waitAndGetHostPort will add a task arn to pending and
     * the thread will resolve all pending ones. When a task is complete, either resolved in a ListenURI or null for cancelled
     */
    private Map<String, Integer> pendingWaitForContainerPort = new TreeMap<>();
    /**
     * A null value means the task stopped before its port was found.
     */
    private Map<String, ListenUri> completedWaitForListenURI = new TreeMap<>();
    private List<String> cancelledStart = new ArrayList<>(); // Cancelled tasks are removed from pendingWait and put in the cancelledstart list

    @Override
    public void afterPropertiesSet() throws Exception {
        // credentials() is called once per client, so each client gets its own provider.
        ecsClient = AmazonECSClientBuilder.standard()
                .withCredentials(AwsConfig.credentials())
                .withRegion(AwsConfig.region())
                .build();
        ec2Client = AmazonEC2ClientBuilder.standard()
                .withCredentials(AwsConfig.credentials())
                .withRegion(AwsConfig.region())
                .build();
        // The worker starts only after both clients exist, since its first round uses them.
        startRefreshThread();
    }

    @Override
    public void destroy() throws Exception {
        stopRefreshThread();
    }

    void startRefreshThread() {
        logger.info("start");
        mtxState.lock();
        try {
            // Set under the lock so the worker's first loop check sees true.
            keepOnRunning = true;
            executeThread = new Thread(this::threadMain);
            executeThread.start();
        } finally {
            mtxState.unlock();
        }
    }

    void stopRefreshThread() {
        logger.info("stop");
        mtxState.lock();
        try {
            keepOnRunning = false;
            // Wakes the worker if it is waiting on an empty map so it can see the flag; a worker
            // that is sleeping sees it at its next loop check.
            cndNewMapEntry.signalAll();
        } finally {
            mtxState.unlock();
        }
        try {
            // Joined outside the lock, because the worker needs the lock to leave its loop.
            executeThread.join();
        } catch (InterruptedException e) {
            // If interrupted, the flag is restored and executeThread is left set.
            Thread.currentThread().interrupt();
            return;
        }
        executeThread = null;
    }

    private void threadMain() {
        Thread.currentThread().setName("EcsTaskService");
        logger.info("started");
        mtxState.lock();
        try {
            while (keepOnRunning) {
                // An interrupt while waiting only leads back to the loop check.
                if (pendingWaitForContainerPort.isEmpty()) {
                    try {
                        cndNewMapEntry.await();
                    } catch (InterruptedException e) {
                        /* do nothing */
                    }
                } else {
                    // Returns with the lock held again, and may leave ARNs pending when ECS has
                    // not yet reported their ports.
                    refreshPendingTasks();
                    if (!pendingWaitForContainerPort.isEmpty()) {
                        mtxState.unlock(); // callers and stop must not wait for the sleep
                        try {
                            // Sleep the minimum amount of backoff time, before trying again
                            Thread.sleep(AwsExponentialBackOff.minimumWaitTimeMs);
                        } catch (InterruptedException e) {
                            /* do nothing */
                        } finally {
                            // Relocked in finally so the loop check and the outer unlock always
                            // run with the lock held.
                            mtxState.lock();
                        }
                    }
                }
            }
        } finally {
            mtxState.unlock();
        }
        logger.info("stopped");
    }

    // This is the heart of the service. Pending means that there are items in pendingWaitForContainerPort.
    // This method gets the new statuses of these pending tasks
    private void refreshPendingTasks() {
        // Must be entered with the lock held. The pending map is swapped for an empty one and the
        // lock is released, so callers can add ARNs while this round talks to AWS.
        Map<String, Integer> pendingLocalWaitForContainerPort = pendingWaitForContainerPort;
        pendingWaitForContainerPort = new TreeMap<>();
        mtxState.unlock();
        Map<String, ListenUri> justCompletedWaitForListenURI = new TreeMap<>();
        try {
            List<String> pendingLocal = new ArrayList<>();
            pendingLocal.addAll(pendingLocalWaitForContainerPort.keySet());
            // One DescribeTasks call covers all ARNs taken this round; ARNs that ECS does not
            // return stay in the local map and are put back below.
            List<Task> tasks = geTasks(pendingLocal);
            Set<String> containerInstanceArns = new HashSet<>();
            // First gather all running tasks' container instanceArns, so we can resolve these with one AWS call
            for (Task task : tasks) {
                // First pass: only tasks not yet stopped and already bound to the requested port
                // contribute a container instance ARN, and the set removes duplicates.
                if (!task.getLastStatus().equalsIgnoreCase(DesiredStatus.STOPPED.toString())) {
                    Integer containerPort = pendingLocalWaitForContainerPort.get(task.getTaskArn());
                    Optional<Integer> port = getTaskHostPort(task, containerPort);
                    if (port.isPresent()) {
                        containerInstanceArns.add(task.getContainerInstanceArn());
                    }
                }
            }
            // Then resolve
            Map<String, String> containerInstance2IpAddress = containerInstanceArns.isEmpty()
                    ? new TreeMap<>() : resolveIpAddresses(containerInstanceArns);
            // Second pass repeats the port lookup and builds the ListenUri; tasks still without a
            // binding stay in the local map for the next round.
            for (Task task : tasks) {
                if (!task.getLastStatus().equalsIgnoreCase(DesiredStatus.STOPPED.toString())) {
                    Integer containerPort = pendingLocalWaitForContainerPort.get(task.getTaskArn());
                    Optional<Integer> port = getTaskHostPort(task, containerPort);
                    if (port.isPresent()) { // Done, we may call the callback with the listenUri next cycle, so move from pendingWait to callback
                        // The IP may be null if either AWS lookup did not return the instance.
                        String ipAddress = containerInstance2IpAddress.get(task.getContainerInstanceArn());
                        justCompletedWaitForListenURI.put(task.getTaskArn(), new ListenUri(ipAddress, port.get()));
                        pendingLocalWaitForContainerPort.remove(task.getTaskArn());
                    }
                } else {
                    // ECS might stop a task, e.g. if it runs out of memory. We cannot wait until the whole thing times out, but move it out.
                    // The awaitNanos in waitAndGetHostPort will return immediately and fail on the process start
                    justCompletedWaitForListenURI.put(task.getTaskArn(), null);
                    // Joins the task's stop reason with each container's reason, separated by
                    // commas.
                    String reason = task.getStoppedReason() + "; " + task.getContainers().stream().map(Container::getReason).collect(Collectors.joining(","));
                    logger.error("Task {} was stopped with reason {}", task.getTaskArn(), reason);
                }
            }
        } catch (SdkBaseException ase) {
            if (RetryUtils.isThrottlingException(ase)) {
                logger.warn("caught throttling exception");
            } else {
                logger.error("caught exception: ", ase);
            }
        } catch (Exception ex) {
            logger.error("caught exception: ", ex);
        } finally {
            // Relocked before shared state is touched; threadMain expects this method to return
            // with the lock held.
            mtxState.lock();
        }
        // ARNs still unresolved join those that callers added during this round.
        pendingWaitForContainerPort.putAll(pendingLocalWaitForContainerPort);
        for (String cancelledArn : cancelledStart) { // Remove arns cancelled while we were waiting on ecs
            pendingWaitForContainerPort.remove(cancelledArn);
            justCompletedWaitForListenURI.remove(cancelledArn);
        }
        // Cleared every round, because each cancellation only has to cover ARNs held locally
        // during the round in which it was made.
        cancelledStart.clear();
        completedWaitForListenURI.putAll(justCompletedWaitForListenURI); // Put them in the callback box
        cndUpdateMapEntry.signalAll(); // And signal the callback thread that it may call back
    }

    /**
     * Two AWS calls: DescribeContainerInstances maps each container instance ARN to its EC2
     * instance id, then DescribeInstances maps ids to private IPs. Every input ARN gets an entry,
     * whose value is null when either lookup misses it.
     */
    Map<String, String> resolveIpAddresses(Collection<String> constainerArns) {
        logger.info("resolving IP addressed for {} containers", constainerArns.size());
        DescribeContainerInstancesResult containerInstancesResult = AwsExponentialBackOff.execute(() -> this.ecsClient.describeContainerInstances(new DescribeContainerInstancesRequest().withCluster(EnvironmentVariables.CLUSTER_NAME.get()).withContainerInstances(constainerArns)));
        Set<String> ec2InstanceIds = new HashSet<>();
        Map<String, String> containerInstance2Ec2 = new TreeMap<>();

        for (ContainerInstance ci : containerInstancesResult.getContainerInstances()) {
            containerInstance2Ec2.put(ci.getContainerInstanceArn(), ci.getEc2InstanceId());
            ec2InstanceIds.add(ci.getEc2InstanceId());
        }
        logger.info("resolving IP addresses for {} ec2 instances on which the containers run", ec2InstanceIds.size());
        DescribeInstancesResult describeInstancesResult = AwsExponentialBackOff.execute(() -> this.ec2Client.describeInstances(new DescribeInstancesRequest().withInstanceIds(ec2InstanceIds)));
        Map<String, String> ec2Instance2IpAddress = new TreeMap<>();
        for (Reservation res : describeInstancesResult.getReservations()) {
            for (Instance instance : res.getInstances()) {
                ec2Instance2IpAddress.put(instance.getInstanceId(), instance.getPrivateIpAddress());
            }
        }
        Map<String, String> containerInstance2IpAddress = new TreeMap<>();
        for (String containerArn : constainerArns) {
            String ec2Instance = containerInstance2Ec2.get(containerArn);
            String ipAddress = ec2Instance2IpAddress.get(ec2Instance);
            containerInstance2IpAddress.put(containerArn, ipAddress);
        }
        logger.info("resolved IP adresses for {} containers ", containerInstance2IpAddress.size());
        return containerInstance2IpAddress;
    }

    /**
     * Registers a new task-definition revision from the request on every call, then runs one copy
     * of it; both calls are retried while throttled.
     */
    public RunTaskResult startNewTask(RegisterTaskDefinitionRequest request, String startedBy) throws Exception {

        RegisterTaskDefinitionResult result = AwsExponentialBackOff.execute(() -> ecsClient.registerTaskDefinition(request));
        TaskDefinition taskDefinition = result.getTaskDefinition();

        // Example: startedBy "abc" puts the task in group "job-runner-abc".
        RunTaskRequest runTaskRequest = new RunTaskRequest()
                .withCluster(EnvironmentVariables.CLUSTER_NAME.get())
                .withTaskDefinition(taskDefinition.getTaskDefinitionArn())
                .withStartedBy(startedBy)
                .withCount(1)
                .withGroup("job-runner-" + startedBy);
        // When using 'binpack' try to pack as many tasks as possible on a single EC2 instance, by memory
        // Otherwise 'spread' the tasks over availability zones and instances
        if (EnvironmentVariables.PACKING_MODE.get().equals("binpack")) {
            runTaskRequest = runTaskRequest.withPlacementStrategy(new PlacementStrategy().withType("binpack").withField("memory"));
        } else {
            runTaskRequest = runTaskRequest.withPlacementStrategy(new PlacementStrategy().withType("spread").withField("attribute:ecs.availability-zone"),
                                                                  new PlacementStrategy().withType("spread").withField("instanceId"));
        }
        // The lambda needs an effectively final variable, and runTaskRequest is reassigned above.
        RunTaskRequest rtr = runTaskRequest;
        // The RunTaskResult is returned as is, including any failures ECS lists in it.
        return AwsExponentialBackOff.execute(() -> ecsClient.runTask(rtr));
    }

    /**
     * Only ClientException is caught and logged; other exceptions, including the exhausted
     * throttling budget, reach the caller.
     */
    public void stopTaskByArn(String taskArn, SessionState newState) {
        try {
            logger.info("Stopping task {} because it was moved to state {}", taskArn, newState);
            StopTaskRequest request = new StopTaskRequest()
                    .withCluster(EnvironmentVariables.CLUSTER_NAME.get())
                    .withTask(taskArn)
                    .withReason("Stopped by job-runner: " + newState);
            StopTaskResult result = AwsExponentialBackOff.execute(() -> ecsClient.stopTask(request));
            logger.debug("Result: {}", result);
        } catch (ClientException e) {
            logger.warn("Could not stop task {}, reason: {}", taskArn, e.getMessage());
        }
    }

    /**
     * Pages through ListTasks for tasks whose desired status is RUNNING, collecting ARNs until ECS
     * returns no next token.
     */
    public List<String> getAllRunningTaskArns() {
        List<String> taskArns = new LinkedList<>();

        String nextToken = null;
        // The first request carries a null token and so asks for the first page.
        do {
            ListTasksRequest request = new ListTasksRequest()
                    .withCluster(EnvironmentVariables.CLUSTER_NAME.get())
                    .withNextToken(nextToken)
                    .withDesiredStatus(DesiredStatus.RUNNING);

            ListTasksResult result = AwsExponentialBackOff.execute(() -> ecsClient.listTasks(request));
            taskArns.addAll(result.getTaskArns());
            nextToken = result.getNextToken();
        } while (nextToken != null);

        return taskArns;
    }

    /**
     * Blocks for up to one minute and returns the task's private IP and host port for the given
     * container port. It throws jakarta.jms.IllegalStateException on timeout or when the task
     * stops first.
     */
    public ListenUri waitAndGetHostPort(String taskArn, int containerPort) throws Exception {
        logger.info("waitAndGetHostPort('{}',{})", taskArn, containerPort);
        mtxState.lock();
        try {
            // A repeated ARN overwrites its port; the signal wakes the worker if it is waiting on
            // an empty map.
            pendingWaitForContainerPort.put(taskArn, containerPort);
            cndNewMapEntry.signal();
            long nanos = TimeUnit.MINUTES.toNanos(1); // 1 minute should be enough for AWS to return  a listen uri
            // The loop tests the completed map rather than trusting a wakeup, since each round
            // wakes every waiter, most of them for other ARNs.
            while (!completedWaitForListenURI.containsKey(taskArn)) {
                // On timeout the ARN is dropped from the shared map and added to cancelledStart,
                // so a round that holds it locally discards its result.
                if (nanos <= 0) {
                    pendingWaitForContainerPort.remove(taskArn);
                    cancelledStart.add(taskArn);
                    String msg = "Port was not available after 1 minute";
                    logger.error(msg);
                    throw new jakarta.jms.IllegalStateException(msg);
                }
                // awaitNanos returns the time still left, which the check above counts down to
                // zero.
                nanos = cndUpdateMapEntry.awaitNanos(nanos);
            }
            ListenUri result = completedWaitForListenURI.get(taskArn);
            // Removed so the map does not grow and a later wait for the same ARN cannot see a
            // stale result.
            completedWaitForListenURI.remove(taskArn);
            if (result == null) {
                // Null means the worker saw the task stopped, and the ARN is withdrawn the same
                // way as on timeout.
                pendingWaitForContainerPort.remove(taskArn);
                cancelledStart.add(taskArn);
                throw new jakarta.jms.IllegalStateException("session went away");
            }
            return result;
        } finally {
            mtxState.unlock();
        }
    }

    /**
     * Gathers the network bindings of all containers and returns the host port of any binding for
     * containerPort; it stays empty until ECS reports bindings. Example: a binding from 8080 to
     * 32768 gives 32768 for containerPort 8080.
     */
    public Optional<Integer> getTaskHostPort(Task task, int containerPort) {
        logger.trace("Getting host port for container port {} of task {}", containerPort, task);
        List<NetworkBinding> networkBindings = new LinkedList<>();
        task.getContainers().forEach(c -> networkBindings.addAll(c.getNetworkBindings()));
        return
                networkBindings.stream()
                        .filter(t -> t.getContainerPort().equals(containerPort))
                        .map(NetworkBinding::getHostPort)
                        .findAny();
    }

    /**
     * One DescribeTasks call for all given ARNs in the configured cluster, retried while
     * throttled.
     */
    public List<Task> geTasks(Collection<String> taskArns) {
        return AwsExponentialBackOff.execute(() -> ecsClient.describeTasks(new DescribeTasksRequest().withCluster(EnvironmentVariables.CLUSTER_NAME.get()).withTasks(taskArns))).getTasks();
    }

}
