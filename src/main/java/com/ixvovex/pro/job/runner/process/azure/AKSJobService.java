package com.ixvovex.pro.job.runner.process.azure;

import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.entities.ListenUri;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.util.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring bean that starts and deletes Kubernetes jobs from inside the cluster and lets callers
 * wait until a job's pod is Running to get its IP and port. One background thread polls pods on
 * behalf of all waiting callers.
 */
public class AKSJobService  implements InitializingBean, DisposableBean
{
	private static Logger logger = LoggerFactory.getLogger(AKSJobService.class);
	
	private static String AKS_RUNNING_STATUS_STRING = "Running";
	private static String AKS_PENDING_STATUS_STRING = "Pending";
	
	/**
	 * Page size for pod listings; longer results are fetched through the continue token.
	 */
	private static final int MaxNumberListedPodsInOneAPICall = 128;
	
	// the jobid is a concatenation of the namespace length, the namespace and the job name
	// this is the easiest, as we also need to know the namespace in which to find the job.
	// There is a separator between the namespace length and the concatenated namespace and job name:
	private static String JOB_ID_NAMESPACE_LENGTH_SEPARATOR = "#";
	
	private static class JobNamespaceNameTuple
	{
		public final String Namespace;
		public final String Name;
		
		public JobNamespaceNameTuple(String namespace, String name)
		{
			Namespace = namespace;
			Name = name;
		}
	}
	
	private ApiClient aksApiClient;
	private BatchV1Api aksBatchApi;
	private CoreV1Api aksCoreApi;
	
	/**
	 * Fair lock that guards keepOnRunning and the three collections below. cndNewMapEntry wakes
	 * the refresh thread, and cndUpdateMapEntry wakes the waiters in WaitAndGetListenURI.
	 */
	private final ReentrantLock mtxState = new ReentrantLock(true);
	private final Condition cndNewMapEntry = mtxState.newCondition();
	private final Condition cndUpdateMapEntry = mtxState.newCondition();

	private Thread executeThread;
	private boolean keepOnRunning = false;
	
	// contains jobNames and their listening ports we are currently waiting for
	private Map<String, Integer> pendingWaitForPodListeningPort = new TreeMap<String, Integer>();

	// in the refresh thread, the following member is the collection of jobs that just finished waiting
	// After they were returned from the refresh thread, they are removed from this member
	private Map<String, ListenUri> completedWaitForListenURI = new TreeMap<String, ListenUri>();
	
	// sometimes, if we wait for a pod to get up while the client leaves, we need to make sure we don't
	// keep on asking.
	private List<String> cancelledStart = new ArrayList<String>();
	
	public AKSJobService()
	{
	}
	
	@Override
	public void destroy() throws Exception
	{
		stopRefreshThread();
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		// The client must exist before the APIs that wrap it, and both must exist before the
		// refresh thread starts polling.
		InitAksApiClient();
		InitAksCoreApi();
		InitAksBatchApi();
		
		startRefreshThread();
	}
	
	private void InitAksApiClient() throws IOException
	{
		aksApiClient = null;
		try
		{
			// note that here we don't use the cached .kube/config, we actually
			// check within the AKS cluster
			aksApiClient = Config.fromCluster();
		}
		catch (IOException e1)
		{
			logger.error("Exception when calling one of the AksAPIs");
			logger.error("Stacktrace: ", e1);
			logger.error("Reason: " + e1.getMessage());
			throw e1;
		}		
	}
		
	private void InitAksCoreApi()
	{
		aksCoreApi = new CoreV1Api(aksApiClient);
	}

	private void InitAksBatchApi()
	{
		aksBatchApi = new BatchV1Api(aksApiClient);
	}
		
	void startRefreshThread()
	{
		logger.info("start");
		
		mtxState.lock();
		try
		{
			keepOnRunning = true;
			executeThread = new Thread(
					() -> {
						threadMain();
					});
			executeThread.start();
		}
		finally
		{
			mtxState.unlock();
		}
	}

	/**
	 * Stops the refresh thread and waits until it has ended.
	 */
	void stopRefreshThread()
	{
		logger.info("stop");
		
		mtxState.lock();
		try
		{
			keepOnRunning = false;
			// Wakes the thread if it is idle on cndNewMapEntry. If it is sleeping or polling, it
			// sees the flag once that round ends.
			cndNewMapEntry.signalAll();
		}
		finally
		{
			mtxState.unlock();
		}
		
		try
		{
			// If this join is interrupted, the interrupt status is restored and executeThread
			// stays set.
			executeThread.join();
		}
		catch(InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			return;
		}
		
		executeThread = null;
	}
	
	/**
	 * Holds mtxState for the whole loop except inside refreshPendingJobs and during the sleep. It
	 * idles on cndNewMapEntry while nothing is pending, then polls about every 200 ms until the
	 * pending map is empty.
	 */
	private void threadMain()
	{
		Thread.currentThread().setName("AzureJobService");

		logger.info("started");
		
		mtxState.lock();
		try
		{
			while (keepOnRunning)
			{
				if(pendingWaitForPodListeningPort.isEmpty())
				{
					try
					{
						// Interrupts and spurious wakeups just loop back to recheck keepOnRunning
						// and the pending map.
						cndNewMapEntry.await();
					}
					catch (InterruptedException e)
					{
						// first check if we still is running, if not, simply continue, which will stop the main loop.
						// Otherwise, execution should simply continue.
					}
					
					continue;
				}

				refreshPendingJobs();
				
				if(!pendingWaitForPodListeningPort.isEmpty())
				{
					mtxState.unlock(); // callers and stop must not wait for the sleep
					try
					{
						Thread.sleep(AzureExponentialBackoff.minimumWaitTimeMs);
					}
					catch (InterruptedException e)
					{
						// first check if we still is running, if not, simply continue, which will stop the main loop.
						// Otherwise, execution should simply continue.
					}
					finally
					{
						mtxState.lock();
					}
				}
			}
		}
		finally
		{
			mtxState.unlock();
		}
		
		logger.info("stopped");
	}
		
	/**
	 * Must be called with mtxState held and returns with it held, but releases it around the
	 * Kubernetes calls. The pending map is swapped for a fresh one first, so names that
	 * WaitAndGetListenURI adds while unlocked land in the new map and are not lost. Unmatched
	 * names are merged back afterwards.
	 */
	private void refreshPendingJobs()
	{
		// move current set of jobs to local
		Map<String, Integer> pendingLocalWaitForPodListeningPort = pendingWaitForPodListeningPort;
		
		// and allow next new entries to form a new map
		pendingWaitForPodListeningPort = new TreeMap<String, Integer>();
		
		// now, while we are looking in Kubernetes for already running pods, unlock the locked mutex,
		// because that can take a long time:
		mtxState.unlock();

		Map<String, ListenUri> justCompletedWaitForListenURI = new TreeMap<String, ListenUri>();

		try
		{
			// get a list of pods that are running, if any (looking in the names of the jobs,
			// notice that two jobs within one cluster cannot have the same name, so that the job names
			// are a unique identification)
			// note: the list of running pods can be much longer than the list of pending jobs,
			// so we only check for the list of pending jobs.
			Map<String, V1Pod> jobNamesToRunningPodsMap = getJobsWithRunningPodsMap(pendingLocalWaitForPodListeningPort);
			
			for(Map.Entry<String, V1Pod> entry: jobNamesToRunningPodsMap.entrySet())
			{
				String jobName = entry.getKey();
				V1Pod runningPod = entry.getValue();
				String podIP = runningPod.getStatus().getPodIP();
				
				Integer containerPort = GetContainerPort(pendingLocalWaitForPodListeningPort.get(jobName));
				
				if(null != containerPort)
				{
					ListenUri listenUri = new ListenUri(podIP, containerPort);
					
					logger.info("LISTENURI: job={}, uri={}", jobName, listenUri);
					
					justCompletedWaitForListenURI.put(jobName, listenUri);
				}
				
				// and remove these entries because they do not need to be examined any longer
				pendingLocalWaitForPodListeningPort.remove(jobName);
			}
		}
		catch(Exception ex)
		{
			// On any failure, including a RuntimeException when listing retries run out, the
			// unmatched names stay in the local map. They are merged back and polled again next
			// round, and matches already recorded are still delivered.
			logger.error("caught exception: ", ex);
		}
		finally
		{
			// again, lock, so that next steps, using conditions, can be performed
			mtxState.lock();
		}
		
		// now, again add all old ones that are not being found to the new "Additional" collection:
		pendingWaitForPodListeningPort.putAll(pendingLocalWaitForPodListeningPort);
		
		// finally, clear all jobs for which the start was canceled (if any) list, so that these jobs aren't been looked at any longer
		for(String cancelledJob: cancelledStart)
		{
			// Cancellations are applied after the merge. A job whose waiter timed out during the
			// unlocked phase is therefore dropped, even if its pod was found in this round.
			pendingWaitForPodListeningPort.remove(cancelledJob);
			justCompletedWaitForListenURI.remove(cancelledJob);
		}
		
		// Cleared every round, because a cancellation only has to cover the one round that may
		// have been in flight when the waiter gave up.
		cancelledStart.clear();
		
		// Results stay here until the waiter for that job name takes them out.
		completedWaitForListenURI.putAll(justCompletedWaitForListenURI);
		
		// and signal for any changes to the completed jobs entries. Some may have been dropped because
		// they were stopped in the meantime, so that the set of completed jobs may have changed.
		// but this is signaled anyway, in case any other new jobs have been completed in the meantime.
		cndUpdateMapEntry.signalAll();
	}

	private Integer GetContainerPort(Integer originalPortRequest)
	{
		// no port mapping is needed, the requested port is used as is
		return originalPortRequest;
	}
	
	/**
	 * returns a map that contains <jobName, V1Pod> of the currently running Pods for the given job names
	 * @param pendingLocalJobNamesToPortsMap 
	 */
	private Map<String, V1Pod> getJobsWithRunningPodsMap(Map<String, Integer> pendingLocalJobNamesToPortsMap)
	{
		Map<String, V1Pod> result = new HashMap<String, V1Pod>();

		// setup for pagination, assuming it will be needed:
		String continuation = null;
		do
		{ 
			String currentContinuation = continuation;
			// Each page is retried on its own. If retries run out, a RuntimeException reaches
			// refreshPendingJobs.
			final V1PodList list = AzureExponentialBackoff.execute(() -> RepeatTryListAzureK8sPods(currentContinuation));

			// first collect all names of the jobs that are currently running:
			for (V1Pod item : list.getItems())
			{
				String correspondingPendingJobName = getCorrespondingPendingJobNameForRunningPod(item, pendingLocalJobNamesToPortsMap);
				if(null != correspondingPendingJobName)
				{
					result.put(correspondingPendingJobName, item);
				}
			}
	
			// if all information was returned in one call, the following will be null
			continuation = list.getMetadata().getContinue();
		}
		while(continuation != null);
		
		return result;
	}

	private V1PodList RepeatTryListAzureK8sPods(String continuation) throws ApiException {
		return aksCoreApi.listNamespacedPod("pro", null, null, continuation, null, null, MaxNumberListedPodsInOneAPICall, null, null, null, null, null);
	}
	
	/**
	 * 
	 * @param request
	 * @param startedBy
	 * @return the jobId that the job will get in the system
	 */
	public String StartNewJob(V1Job request, String startedBy)
	{
		logger.debug("StartNewJob {} by {}", request, startedBy); 
		ReliablyLaunchNewJob(request, startedBy);

		return getJobId(request);
	}
	
	public String StartNewJobWithService(V1Job job, V1Service service, String startedBy)
	{
		ReliablyLaunchNewJob(job, startedBy);

		if (service != null)
		{
			ReliablyCreateServiceForJob(service, job, startedBy);
		}

		return getJobId(job);
	}

	private String getJobId(V1Job request)
	{
		String namespace = request.getMetadata().getNamespace();
		String jobName = request.getMetadata().getName();
		return getJobId(namespace, jobName);
	}
	
	/**
	 * Example: namespace "pro" and job "worker-1" give "3#proworker-1". The length prefix marks
	 * where the namespace ends, since namespace and name are joined with no separator.
	 */
	private String getJobId(String namespace, String jobName)
	{
		// format: namespace.length + separator + namespace + JobName
		return namespace.length() + JOB_ID_NAMESPACE_LENGTH_SEPARATOR + namespace + jobName;
	}

	private String getJobUID(String namespace, String jobName) throws ApiException {
		var k8sJob = aksBatchApi.readNamespacedJob(jobName, namespace, null);
		return k8sJob.getMetadata().getUid();
	}

	/**
	 * Reverses getJobId. Returns null for malformed ids, such as no "#", a non-numeric prefix, or
	 * a length longer than the remainder. Only the first "#" splits, so the job name may itself
	 * contain "#".
	 */
	private JobNamespaceNameTuple getNamespaceNameFromJobId(String jobId)
	{
		try
		{
			String[] temp = jobId.split(JOB_ID_NAMESPACE_LENGTH_SEPARATOR, 2);
			
			int length = Integer.parseInt(temp[0]);

			String namespace = temp[1].substring(0, length);
			String name = temp[1].substring(length);

			return new JobNamespaceNameTuple(namespace, name);
		}
		catch (Exception e)
		{
			logger.warn("JobNamespaceNameTuple has thrown an exception: " + e.getMessage());
			logger.warn("{}", e); // asynch logging obscures exception stacktrace when log level is set to "WARN"
		}
		
		return null;
	}
	
	private void ReliablyLaunchNewJob(V1Job request, String startedBy)
	{
		AzureExponentialBackoff.execute(() -> LaunchNewJob(request, startedBy));
		return;
	}
	
	/**
	 * Launches a new Kubernetes job
	 * @param request
	 * @return
	 * @throws ApiException
	 */
	private boolean LaunchNewJob(V1Job request, String startedBy) throws ApiException
	{
		String pretty = "false";
		String dryRun = null;
		String fieldManager = startedBy;
		String namespace = request.getMetadata().getNamespace();
		
		try
		{
			aksBatchApi.createNamespacedJob(namespace, request, pretty, dryRun, fieldManager, null);
		}
		catch(ApiException e)
		{
			if(JobHasAlreadyStarted(e))
			{
				return true;
			}
			else
			{
				throw e;
			}
		}
		
		return true;
	}

	/**
	 * Makes the job the controlling owner of the service, so Kubernetes garbage-collects the
	 * service when the job is deleted. This needs the job's UID, so the job must already exist.
	 * Returns false only when interrupted, and the backoff passes that back as a result without
	 * retrying.
	 */
	private boolean CreateServiceForJob(V1Service service, V1Job job, String startedBy) throws ApiException
	{
		String pretty = null;
		String dryRun = null;
		String fieldManager = startedBy;

		String namespace = job.getMetadata().getNamespace();
		String jobName = job.getMetadata().getName();
		String jobUID = getJobUID(namespace, jobName);
		String serviceName = service.getMetadata().getName();

		V1OwnerReference ownerRef = new V1OwnerReference()
				.apiVersion("batch/v1")
				.kind("Job")
				.name(jobName)
				.uid(jobUID)
				.controller(true)
				.blockOwnerDeletion(true);

		if (service.getMetadata() == null)
			service.setMetadata(new V1ObjectMeta());

		service.getMetadata().setOwnerReferences(Collections.singletonList(ownerRef));

		try {
			// Pre-flight: if existing service present, delete it then wait until gone to avoid immediate conflicts on recreate.
			V1Service existing = aksCoreApi.readNamespacedService(serviceName, namespace, null);
			// readNamespacedService throws a 404 ApiException when the service is absent, and the
			// outer catch turns that into a plain create.
			if (existing != null) {
				logger.info("Service {} already exists. Deleting it first.", serviceName);
				aksCoreApi.deleteNamespacedService(serviceName, namespace, pretty, dryRun, null, null, null, null);
				// poll deletion (max ~5s)
				Thread.sleep(250);
				boolean deleted = false;
				// After a 250 ms pause, polls up to 10 times, 500 ms apart: about 5.25 s before
				// creating anyway.
				for (int i = 0; i < 10; i++) {
					try {
						aksCoreApi.readNamespacedService(serviceName, namespace, null);
						Thread.sleep(500);
					} catch (ApiException ex) {
						if (ex.getCode() == 404) {
							deleted = true;
							break;
						}
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						return false; // abort creation
					}
				}
				if (!deleted) {
					logger.warn("Service {} deletion not confirmed, proceeding anyway.", serviceName);
				}
			}

			aksCoreApi.createNamespacedService(namespace, service, pretty, dryRun, fieldManager, null);
			logger.info("Service {} created successfully.", serviceName);
		} catch (ApiException e) {
			// A 409 on create is taken as the service already existing and counts as success. An
			// ApiException from the create in this branch goes on to the backoff.
			if (e.getCode() == 404) {
				// the service did not exist yet, so just create it
				aksCoreApi.createNamespacedService(namespace, service, pretty, dryRun, fieldManager, null);
				logger.info("Service {} created (was not found).", serviceName);
			} else if (e.getCode() == 409) {
				logger.warn("Conflict while creating service {} — already exists.", serviceName);
			} else {
				throw e;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false; // abort creation
		}

		return true;
	}

	private void ReliablyCreateServiceForJob(V1Service service, V1Job job, String startedBy)
	{
		AzureExponentialBackoff.execute(() -> CreateServiceForJob(service, job, startedBy));
		return;
	}

	/**
	 * Stops pods/jobs through Kubernetes APIs
	 * @param jobId
	 * @param newState
	 */
	public void StopJob(String jobId, SessionState newState)
	{
		// An unparsable jobId is logged and ignored, not thrown.
		JobNamespaceNameTuple namespaceNameTuple = getNamespaceNameFromJobId(jobId);
	
		if(null == namespaceNameTuple)
		{   
			logger.warn("ATTENTION: StopJob: could not get namespace/name tuple from jobId {}", jobId);
			return;
		}
		
		logger.info("Stopping job {} in namespace {} because it was moved to state {}", namespaceNameTuple.Name, namespaceNameTuple.Namespace, newState);
		
		ReliablyDeleteAzureK8sJob(namespaceNameTuple.Name, namespaceNameTuple.Namespace);
		
		logger.info("Stopped job {} in namespace {}", namespaceNameTuple.Name, namespaceNameTuple.Namespace);
	}

	public void ReliablyDeleteAzureK8sJob(String jobName, String namespace)
	{
		AzureExponentialBackoff.execute(() -> DeleteAzureK8sJob(jobName, namespace));
		return;
	}
	
	/**
	 * Deletes a job
	 * @param jobName
	 * @param namespace
	 * @return
	 * @throws ApiException
	 */
	public boolean DeleteAzureK8sJob(String jobName, String namespace) throws ApiException
	{
		// Treating "Not Found" as success makes deleting an already deleted job, or repeating a
		// delete that went through, a no-op.
		try
		{
			// Grace period 0 with orphanDependents false, so the job's pods are deleted along with
			// it.
			aksBatchApi.deleteNamespacedJob(jobName, namespace, null, null, 0, false, null, null);
		}
		catch(ApiException e)
		{
			// if the job is already deleted, we do not care
			if(JobIsAlreadyDeleted(e))
			{
				return true;
			}
			else
			{
				throw e;
			}
		}
		
		return true;
	}

	/**
	 * Wait till the pod has become running and return it's listening URI
	 * 
	 * @param jobId
	 * @param containerPort
	 * @return
	 * @throws Exception 
	 */
	public ListenUri WaitAndGetListenURI(String jobId, int containerPort) throws Exception
	{
		JobNamespaceNameTuple namespaceNameTuple = getNamespaceNameFromJobId(jobId);
	
		if(null == namespaceNameTuple)
		{
			logger.warn("ATTENTION: GetListenURI: could not get namespace/name tuple from jobId {}", jobId);
			throw new jakarta.jms.IllegalStateException("could not get namespace/name tuple from jobId");
		}
		
		logger.info("GetListenURI jobId={} namespace: {}, jobName: {}", jobId, namespaceNameTuple.Namespace, namespaceNameTuple.Name);
		
		String jobName = namespaceNameTuple.Name;
		
		mtxState.lock();
		try
		{
			// Results are keyed by job name only. Concurrent waiters for the same name share one
			// entry, and only the first to see the result gets it.
			pendingWaitForPodListeningPort.put(jobName, containerPort);
			
			// due to the previous code, we need to signal in all cases, the first time when the return map 
			// is still empty and the refresh thread was waiting for jobs to be added
			cndNewMapEntry.signal();

			long nanos = TimeUnit.MINUTES.toNanos(3); // 3 minutes = maximum amount of time to wait 

			// The loop guards against spurious wakeups. awaitNanos returns the time left, so the
			// total wait stays at 3 minutes however often other jobs complete.
			while (!completedWaitForListenURI.containsKey(jobName))
			{
				if (nanos <= 0L)
				{
					// this job will not be returned, so remove it from the set of pending jobs
					pendingWaitForPodListeningPort.remove(jobName);
					
					// also remember that we should not try to "finish" this job
					cancelledStart.add(jobName);
					
					String msg = "Pod was not running after 3 minutes";
					logger.error(msg);
					throw new jakarta.jms.IllegalStateException(msg);
				}
				// wait for results
				nanos = cndUpdateMapEntry.awaitNanos(nanos);
			}
			
			ListenUri result = completedWaitForListenURI.get(jobName);
			completedWaitForListenURI.remove(jobName);
			// A key mapped to null is handled like a timeout: the job is withdrawn and any later
			// result for it is discarded.
			if(null == result)
			{
				pendingWaitForPodListeningPort.remove(jobName);
				cancelledStart.add(jobName);

				throw new jakarta.jms.IllegalStateException("session went away");
			}
			
			return result;
		}
		finally
		{
			mtxState.unlock();
		}
	}
	
	/**
	 * This list will only contain job ids that are still running or pending; jobs that still exist in the kubernetes cluster
	 * but have been stopped or faulted due to some reason have been removed from the list (i.e. will start no pods),
	 * but their corresponding pod instance can be found in the NonRunningJobsMap. So, the jobs in the map should be stopped
	 * so that they can not keep the resources busy within the AKS cluster, although they idle already.
	 * @param nonRunningJobsMap - jobIds and corresponding pods of jobs that are not running but whose corresponding kubernetes jobs 
	 * still exist in the cluster; can be null. Yes, there can be many jobs for one job Id; but currently upon restart of the service,
	 * we just run the job again and don't know anything about before the restart, so this (scenario) is "handled" after a restart by 
	 * completely cleaning up in the Kubernetes cluster.
	 * @return
	 */
	public List<String> getAllRunningJobIdsAndFillNonRunningJobsMap(Map<String, V1Pod> nonRunningJobsMap)
	{
		// A job with several pods can appear more than once in the result, and in
		// nonRunningJobsMap the last listed pod per jobId wins. Ids are built from each pod's own
		// namespace.
		List<String> result = new LinkedList<String>();
		
		// setup for pagination
		String continuation = null;
		do
		{ 
			String currentContinuation = continuation;

			final V1PodList list = AzureExponentialBackoff.execute(() -> RepeatTryListAzureK8sPods(currentContinuation));
			
			// first collect all names of the jobs that are currently running:
			for (V1Pod item : list.getItems())
			{
				String jobId = getCorrespondingJobIdForAksPod(item);
				
				if(null != jobId)
				{
					// Pending counts as running here. Succeeded, Failed and any other phase go to
					// the map.
					if(podIsRunning(item) || podIsPending(item))
					{
						result.add(jobId);
					}
					else
					{
						// this one is not running, so it should not be added; but it shall also be stopped, as it
						// was put into the cluster, so we wanna get rid of the corresponding pod.
						if(null != nonRunningJobsMap)
						{
							nonRunningJobsMap.put(jobId, item);
						}
					}
				}
			}
	
			// if all information was returned in one call, the following will be null
			continuation = list.getMetadata().getContinue();
		}
		while(continuation != null);
		
		return result;
	}

	private String getCorrespondingJobIdForAksPod(V1Pod aksPod)
	{
		Map<String, String> runningPodLabels = aksPod.getMetadata().getLabels();
		
		if(null == runningPodLabels)
			return null;
		
		String correspondingJobName = runningPodLabels.get(AKSJobBuilder.IXVOVEX_PRO_JOB_NAME_LABEL);
		
		if(null != correspondingJobName)
		{
			String namespace = aksPod.getMetadata().getNamespace();
			return getJobId(namespace, correspondingJobName);
		}
		
		return null;
	}
	
	private String getCorrespondingPendingJobNameForRunningPod(V1Pod aksPod, Map<String, Integer> pendingLocalJobsMap)
	{
		Map<String, String> runningPodLabels = aksPod.getMetadata().getLabels();
		
		if(null == runningPodLabels)
			return null;
		
		String correspondingJobName = runningPodLabels.get(AKSJobBuilder.IXVOVEX_PRO_JOB_NAME_LABEL);
		
		if(null != correspondingJobName)
		{
			String runningPodName = aksPod.getMetadata().getName(); 
			String runningPodNamespace = aksPod.getMetadata().getNamespace();

			logger.debug("examining running pod {} in namespace {} started by job {}", runningPodName, runningPodNamespace, correspondingJobName);
			
			Integer expectedListeningPort = pendingLocalJobsMap.get(correspondingJobName); 
			
			if(null != expectedListeningPort)
			{ 
				// Unlike the job listing, only Running matches here, because the caller builds the
				// URI from the pod IP.
				if(podIsRunning(aksPod))
				{
					logger.info("MATCHED: job={}, pod={}, namespace={}", correspondingJobName, runningPodName, runningPodNamespace);
					return correspondingJobName;
				}
			}
		}
		
		return null;
	}
	
	
	private boolean podIsRunning(V1Pod aksPod)
	{
		if( (null != aksPod.getStatus())
			&&
			(null != aksPod.getStatus().getPhase())
			&&  
			(aksPod.getStatus().getPhase().equals(AKS_RUNNING_STATUS_STRING))
		)
		{
			return true;
		}
		
		return false;
	}

	private boolean podIsPending(V1Pod aksPod)
	{
		if( (null != aksPod.getStatus())
			&&
			(null != aksPod.getStatus().getPhase())
			&&  
			(aksPod.getStatus().getPhase().equals(AKS_PENDING_STATUS_STRING))
		)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Relies on the exception message containing "Conflict", not on the status code.
	 */
	private boolean JobHasAlreadyStarted(ApiException e)
	{
		if(e.getMessage().contains("Conflict"))
			return true;
		
		return false;
	}
	
	/**
	 * Relies on the exception message containing "Not Found", not on the status code.
	 */
	private boolean JobIsAlreadyDeleted(ApiException e)
	{
		if(e.getMessage().contains("Not Found"))
			return true;
		
		return false;
	}
}
