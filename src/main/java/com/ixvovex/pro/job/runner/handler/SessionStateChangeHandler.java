/*
 * Drives job sessions through their lifecycle in response to status, start, finish, terminate and
 * mark-as-error requests. Each request is submitted to dateScheduledExecutor under a task name and
 * the session id. The handlers persist SessionInfo through sessionInfoService and report
 * transitions through sessionCallbackService; a failed update is treated as another job runner
 * owning the session. A start creates or replaces the session record and schedules resource
 * acquisition at its scheduledAt time. The session is then either launched on a separate thread
 * pool or parked in a per-resource priority queue when no license is free. Ending a session
 * releases its resources and re-runs every queue, and a periodic reconcile task does the same
 * whenever usage changes.
 */
package com.ixvovex.pro.job.runner.handler;

import com.ixvovex.pro.common.HostUtils;
import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.dao.SessionInfoDao;
import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.entities.SessionStateChangeRequest;
import com.ixvovex.pro.job.runner.entities.SessionStatusRequest;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;
import com.ixvovex.pro.job.runner.process.CloudResourceLimitException;
import com.ixvovex.pro.job.runner.process.ProcessInfo;
import com.ixvovex.pro.job.runner.process.ProcessService;
import com.ixvovex.pro.job.runner.process.SingleProcess;
import com.ixvovex.pro.job.runner.reconciliation.ReconciliationService;
import com.ixvovex.pro.job.runner.service.FailureMessageService;
import com.ixvovex.pro.job.runner.service.SessionCallbackService;
import com.ixvovex.pro.job.runner.service.SessionInfoService;
import com.ixvovex.pro.job.runner.service.SessionRequestConvertor;
import com.ixvovex.pro.job.runner.service.SessionResourceDescriptor;
import com.ixvovex.pro.job.runner.service.SessionResourcesService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SessionStateChangeHandler {

    private static final Logger logger = LoggerFactory.getLogger(SessionStateChangeHandler.class);

    @Autowired
    private SessionInfoDao sessionInfoDao;

    @Autowired
    private ProcessService processService;

    @Autowired
    private SessionCallbackService sessionCallbackService;

    @Autowired
    private SessionInfoService sessionInfoService ;

    @Autowired
    private ReconciliationService reconciliationService;

    @Autowired
    private SessionResourcesService sessionResourcesService;

    @Autowired
    private ClientAccountDao clientAccountDao;

    @Autowired
    private FailureMessageService failureMessageService;

    /**
     * Delay before retrying a session whose process start hit a cloud resource limit.
     */
    private static final long ONE_MINUTE_IN_MILLIS = 60000;

    /**
     * Runs every handler; tasks are keyed by a name and a session id, which is how
     * unscheduleSession cancels a pending AcquireResources task.
     */
    private final DateScheduledExecutor dateScheduledExecutor = new DateScheduledExecutor();

    // insertion order counter for queued jobs, so jobs with equal priority keep their arrival order
    private int queueOrderEntry = 1;

    /**
     * One priority queue of waiting sessions per resource descriptor. Queues are created lazily by
     * enqueueJob and are emptied but never removed, and lookups depend on
     * SessionResourceDescriptor's equals and hashCode. The pooled work in startProcess never
     * touches this map; it hands its results back through dateScheduledExecutor instead.
     */
    private Map<SessionResourceDescriptor, PriorityQueue<PendingJob>> queuedJobResources = new HashMap<>();

    /**
     * Cached pool used only by startProcess, so launching a process happens outside the
     * dateScheduledExecutor tasks.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();

    // expressions matching the version number in the bootstrap script url and in the endpoint url
    private static final Pattern patternBootstrap = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)");

    /**
     * Example: in an endpoint 'svc-1-2-3-4.host' the match is '1-2-3-4.', trailing dot included,
     * so the replacement has to add that dot back.
     */
    private static final Pattern patternEndpoint = Pattern.compile("(\\d+\\-\\d+\\-\\d+\\-\\d+)\\.");

    /**
     * Entry point for incoming messages: dispatches on the requested state by submitting the
     * matching handler to dateScheduledExecutor, labelled with a task name and the session id.
     */
    public void handleSessionStateChangeRequest(SessionStateChangeRequest request) {
        try {
            logger.info("Got message {}", request);

            switch (request.getSessionState()) {
            case STATUS:
                // STATUS and START requests are cast to their subclasses, so a request reporting
                // these states must be a SessionStatusRequest or a StartSessionRequest.
                dateScheduledExecutor.submit("SessionStatus", request.getSessionId(), () -> handleSessionStatusRequest((SessionStatusRequest)request));
                break;
            case START:
                dateScheduledExecutor.submit("StartSession", request.getSessionId(), () -> handleStartSessionRequest((StartSessionRequest)request));
                break;
            case FINISH:
                dateScheduledExecutor.submit("FinishSession", request.getSessionId(), () -> handleFinishSessionRequest(request));
                break;
            case TERMINATE:
                dateScheduledExecutor.submit("TerminateSession", request.getSessionId(), () -> handleTerminateSessionRequest(request));
                break;
            case ERROR:
                dateScheduledExecutor.submit("MarkAsErrorSession", request.getSessionId(), () -> handleMarkAsErrorSessionRequest(request));
                break;
            default:
                logger.error("Don't know how to handle session request {}", request);
                // An unhandled state is thrown here and, like any failure from submit, is caught
                // below and rethrown wrapped in a second IllegalStateException.
                throw new IllegalStateException("Don't know how to handle session request" + request.getSessionState());
            }
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions reach the caller only as an
            // IllegalStateException carrying the original as its cause.
            logger.error("Could not process message in SessionStateChangeHandler", e);
            throw new IllegalStateException("Could not process message in SessionStateChangeHandler", e);
        }
    }

    /**
     * Answers a status query with a callback carrying the stored session. When no session is
     * stored, it builds an unsaved SessionInfo in state UNKNOWN from the request's id, type and
     * account, and this object is never persisted.
     */
    private void handleSessionStatusRequest(SessionStatusRequest request) {
        SessionInfo session;
        Optional<SessionInfo> found = sessionInfoService.find(request.getSessionId());
        if (found.isPresent()) {
            session = found.get();
            logger.debug("Found session {} in state {}", session.getSessionId(), session.getState());
        } else {
            logger.info("Session {} not found, returning state {}", request.getSessionId(), SessionState.UNKNOWN);
            session = new SessionInfo();
            session.setSessionId(request.getSessionId());
            session.setSessionType(request.getSessionType());
            session.setAccountId(request.getAccountId());
            session.setState(SessionState.UNKNOWN);
        }
        sessionCallbackService.sendCallback(session, "request for status update");
    }

    /**
     * Handles a start request. The branches below decide whether a stored session with the same id
     * blocks this request, is replaced by it, or is reused for it, before a NEW record is created
     * and scheduled.
     */
    private void handleStartSessionRequest(StartSessionRequest request) {
        String sessionId = request.getSessionId();
        SessionInfo sessionInfo = SessionRequestConvertor.convert(request);

        // are we aware of this sessionId before and have we scheduled a timer?
        Optional<SessionInfo> existing = sessionInfoService.find(sessionId);
        if (existing.isPresent()) {
            SessionInfo existingInfo = existing.get();
            logger.info("found existing session {} with state {}", sessionId, existingInfo.getState());
            // Finished sessions are restarted only if their session type allows it; the old record
            // is then deleted so that createNow below can insert a fresh one.
            if (existingInfo.getState().isFinished()) {
                if (!existingInfo.getSessionType().canBeRestarted()) {
                    logger.warn("Existing session {} with state {} won't be restarted", sessionId, existingInfo.getState());
                    return;
                } else {
                    logger.info("Removing existing session {} with state {} because it can be restarted", sessionId, existingInfo.getState());
                    sessionInfoService.deleteNow(sessionId);
                }
            } else if (!existingInfo.getState().isRunning()) {
                // Of the states that are neither finished nor running, only SCHEDULED is handled:
                // the stored record is overwritten with this request's data as NEW and scheduled
                // again. Any other such state drops the request.
                if (existingInfo.getState() == SessionState.SCHEDULED) {
                    sessionInfo.setState(SessionState.NEW);
                    // Carries the stored version over for updateNow; if that update fails, the
                    // request is dropped without scheduling.
                    sessionInfo.setVersion(existingInfo.getVersion());
                    sessionInfo.setComponentVersion(ComponentVersion.getComponentVersion());
                    if (sessionInfoService.updateNow(sessionInfo)) {
                        schedule(sessionInfo);
                    } else {
                        logger.error("dropping session with id {} because not knowing what to do", sessionId);
                    }
                    return;
                } else {
                    logger.error("dropping session with id {} because not knowing what to do in its current state {}", sessionId, existingInfo.getState());
                    return;
                }
            } else if (reconciliationService.checkSessionRunning(existingInfo, null)) {

                // A running session confirmed by reconciliation is never started twice. The
                // started callback is resent only when the account ids match; otherwise the
                // request is ignored with a warning.
                if (sessionInfo.getAccountId().equals(existingInfo.getAccountId())) {
                    logger.info("Sending session has started to the backend");
                    sessionCallbackService.sendSessionStarted(sessionInfo, new ListenUri(existingInfo.getListenHost(), existingInfo.getListenPort()));
                } else {
                    logger.warn("Existing session has accoundId {}, start new session request has accountId {}", existingInfo.getAccountId(),
                            sessionInfo.getAccountId());
                }
                return;
            } else {
                // Recorded as running but not confirmed by reconciliation: the session is treated
                // as crashed, its record is deleted and a new one is created below.
                logger.info("Existing session {} has crashed, creating a new one", existingInfo);
                sessionInfoService.deleteNow(sessionId);
            }
        }

        // persist
        if (sessionInfo.getScheduledAt() == null) {
            // run now
            sessionInfo.setScheduledAt(new Date(0));
        }
        // schedule and updateAndStartProcess both test for exactly Date(0) as the run-now marker.
        // New records always start as NEW with old state UNKNOWN and the current component
        // version, which startProcessing checks later.
        sessionInfo.setState(SessionState.NEW);
        sessionInfo.setOldState(SessionState.UNKNOWN);
        sessionInfo.setComponentVersion(ComponentVersion.getComponentVersion());
        // Scheduling works on the instance returned by createNow, not on the converted request
        // object.
        sessionInfo = sessionInfoService.createNow(sessionInfo);
        schedule(sessionInfo);
    }

    /**
     * Schedules resource acquisition for a session at its scheduledAt time. A run-now session is
     * instead queued directly when other sessions already wait for the same resource.
     */
    private void schedule(SessionInfo sessionInfo) {
        SessionResourceDescriptor srd = sessionResourcesService.describeSessionResource(sessionInfo);
        PriorityQueue<PendingJob> queuedJobs = queuedJobResources.get(srd);

        // if jobs are already queued for this resource and the session should run now, queue it
        Date scheduledAtDate = sessionInfo.getScheduledAt();
        Date startOfEpochDate = new Date(0);
        boolean isScheduled = true;
        // Only an exact epoch date counts as run now; a null scheduledAt is not equal to Date(0)
        // and so counts as scheduled.
        if (startOfEpochDate.equals(scheduledAtDate)) {
            isScheduled = false;
        }

        // A run-now session goes behind the sessions already waiting for this resource rather than
        // trying to acquire a license ahead of them. It moves straight from NEW to QUEUED without
        // passing through SCHEDULED.
        if (queuedJobs != null && !queuedJobs.isEmpty() && !isScheduled) {
            logger.info("Schedule: no more licenses {} available for session {}", srd, sessionInfo.getSessionId());
            enqueueJob(queuedJobs, sessionInfo, srd);
            return;
        }
       
        changeState(sessionInfo, SessionState.SCHEDULED,"First time scheduling"); //$NON-NLS-1$ $NON-NLS-2$
        // The task key is AcquireResources plus the session id, the same key unscheduleSession
        // cancels. When the task fires it looks the session up again by id rather than using this
        // object.
        dateScheduledExecutor.schedule(sessionInfo.getScheduledAt(), "AcquireResources", sessionInfo.getSessionId(), () -> acquireResourcesAndRun(sessionInfo.getSessionId())); //$NON-NLS-1$
    }

    /**
     * Timer callback: reloads the session so it acts on the stored state, and stops with a warning
     * if the session was deleted in the meantime.
     */
    private void acquireResourcesAndRun(String sessionId) {
        Optional<SessionInfo> found = sessionInfoService.find(sessionId);
        if (!found.isPresent()) {
           logger.warn("acquireResources: could not find session with id '{}'", sessionId); //$NON-NLS-1$
           return;
        }
        SessionInfo sessionInfo = found.get();
        SessionResourceDescriptor srd = sessionResourcesService.describeSessionResource(sessionInfo);
        acquireResourcesAndRun(sessionInfo, srd);
    }

    /**
     * Claims the session, tries to acquire the resource described by srd and, on success, records
     * the acquired resource and launches the process. Without a free license, queueable sessions
     * are queued and all others end as CRASHED.
     */
    private void acquireResourcesAndRun(SessionInfo sessionInfo, SessionResourceDescriptor srd) {
        if (!startProcessing(sessionInfo)) {
            return;
        }

        logger.info("acquireResourcesAndRun for session {}", sessionInfo.getSessionId()); //$NON-NLS-1$

        if (!sessionResourcesService.acquireSessionResources(srd)) {
            if (sessionInfo.getSessionType().canBeQueued()) {
                logger.info("schedule: no more licenses {} available for session {}", srd, sessionInfo.getSessionId()); //$NON-NLS-1$
                enqueueJob(sessionInfo, srd);
            } else {
                logger.warn("acquireResourcesAndRun for session {}; Not enough licenses to start the process", sessionInfo.getSessionId()); //$NON-NLS-1$
                changeState(sessionInfo, SessionState.CRASHED, "Not enough licenses to start the process");
            }
            return;
        } else {
            logger.info("acquireResourcesAndRun for session {}; has acquired Resources", sessionInfo.getSessionId()); //$NON-NLS-1$
        }
        // Stores srd as text on the record. A failed update is only logged, and the process is
        // started anyway.
        sessionInfo.setAcquiredSessionResources(srd.toString());
        if (!sessionInfoService.updateNow(sessionInfo)) {
            logger.error("acquireResourcesAndRun: cannot update database with latest sessionInfo for session {}", sessionInfo.getSessionId()); //$NON-NLS-1$
        }        
        updateAndStartProcess(sessionInfo);
    }

    /**
     * Claims a session for this host before any work starts. Sessions stamped with another
     * component version are skipped, and a failed updateNow is taken to mean another job runner
     * owns the session. On success the session moves to PROCESSING and true is returned; callers
     * start nothing when false comes back.
     */
    private boolean startProcessing(SessionInfo sessionInfo) {
        if (sessionInfo.getComponentVersion() != ComponentVersion.getComponentVersion()) {
            logger.warn("startProcessing: session with id '{}' is now owned by version {}, discarding", sessionInfo.getSessionId(),
                    sessionInfo.getComponentVersion());
            return false;
        }
    
        sessionInfo.setProcessingStartedAt(new Date());
        sessionInfo.setRunningBy(HostUtils.AWSlocalHostName().toLowerCase());
    
        if (!sessionInfoService.updateNow(sessionInfo)) {
            logger.warn("startProcessing: not handling queued session with id '{}' assuming another jobrunner is handling it", //$NON-NLS-1$
                       sessionInfo.getSessionId());
            return false;
        }

        changeState(sessionInfo, SessionState.PROCESSING,"Preparing to launch session"); 
        return true;
    }

    /**
     * Last step before launch. Sessions with a real scheduledAt, rather than the epoch run-now
     * marker, first get the account's current version written into their bootstrap script URL and
     * endpoint parameter; then a ProcessInfo is built from the session and started.
     */
    private void updateAndStartProcess(SessionInfo sessionInfo) {

        String acquiredResources = sessionInfo.getAcquiredSessionResources();
        logger.info("updateAndStartProcess for session {}; acquiredResources={}", sessionInfo.getSessionId(), acquiredResources); //$NON-NLS-1$

        if (acquiredResources == null || acquiredResources.isEmpty()) {
            logger.error("updateAndStartProcess: cannot update database with latest sessionInfo for session {}", sessionInfo.getSessionId()); //$NON-NLS-1$
        }

        // only sessions with an explicit schedule get their server versions updated
        Date scheduledAtDate = sessionInfo.getScheduledAt();
        Date startOfEpochDate = new Date(0);
        if (!startOfEpochDate.equals(scheduledAtDate)) {
            logger.debug("potentially updating server versions"); 
            updateAccountVersion(sessionInfo);
        } else {
            logger.debug("not updating server versions"); 
        }
        startProcess(new ProcessInfo(sessionInfo));
    }

    /**
     * Looks up or creates the queue for srd, then delegates; a newly created queue stays in the
     * map for later sessions.
     */
    private void enqueueJob(SessionInfo sessionInfo, SessionResourceDescriptor srd) {
        PriorityQueue<PendingJob> queuedJobs = queuedJobResources.get(srd);

        if (queuedJobs == null) {
            queuedJobs = new PriorityQueue<>();
            queuedJobResources.put(srd, queuedJobs);
        }
        enqueueJob(queuedJobs, sessionInfo, srd);
    }

    /**
     * Each entry takes the next order number from queueOrderEntry, e.g. with the counter at 4 this
     * entry gets 5; the session then moves to QUEUED with a callback.
     */
    private void enqueueJob(PriorityQueue<PendingJob> queuedJobs, SessionInfo sessionInfo, SessionResourceDescriptor srd) {
        logger.info("enqueueJob: add '{}' to {} queued jobs for license '{}'", sessionInfo.getSessionId(), queuedJobs.size(), srd); //$NON-NLS-1$    
        queuedJobs.add(new PendingJob(sessionInfo.getSessionId(), sessionInfo.getPriority(), ++queueOrderEntry));
        changeState(sessionInfo, SessionState.QUEUED, "Not enough licenses to start the process"); //$NON-NLS-1$
    }

    // runs action in executor, which calls back to dateScheduledExecutor
    private void startProcess(final ProcessInfo processInfo) {
        // Runs on a pooled thread. All SessionInfo changes are left to handlers submitted back to
        // dateScheduledExecutor with the values gathered here.
        executor.execute(() -> {
            SingleProcess singleProcess = null;
            try {
                // Virtual sessions get a SingleProcess with an empty log link, and no process is
                // started for them or terminated later.
                if (processInfo.getSessionType().isVirtual()) {
                    singleProcess = new SingleProcess(processInfo.getSessionId(), "");
                } else {
                    singleProcess = processService.startSession(processInfo);
                }
                // Sessions that expose no port report host '' and port 0.
                ListenUri listenUri = new ListenUri("", 0);
                if (processInfo.getSessionType().exposesPort() && (singleProcess != null)) {
                    listenUri = processService.getListenUri(singleProcess.getProcessId(), processInfo);
                }
                
                // The values are copied out so the submitted handler receives new ListenUri and
                // SingleProcess objects built from them.
                String listenHost = listenUri.getHost();
                Integer listenPort = listenUri.getPort();
                String processId = singleProcess.getProcessId();
                String logfileLink = singleProcess.getLogfileLink();

                dateScheduledExecutor.submit("HandleSessionIsRunning", processInfo.getSessionId(), () -> handleSessionIsRunning(processInfo.getSessionId(),
                        new ListenUri(listenHost, listenPort), new SingleProcess(processId, logfileLink)));
            } catch (CloudResourceLimitException e) {
                // A cloud resource limit is retried for queueable sessions through
                // handleNoCloudResourceFailure; other sessions get a failure message and are
                // cleaned up as crashed. This catch has to come before the general Exception
                // catch.
                logger.warn("startProcess: CloudResourceLimitException caught"); //$NON-NLS-1$
                if (processInfo.getSessionType().canBeQueued()) {
                    dateScheduledExecutor.submit("HandleNoCloudResourceFailure", processInfo.getSessionId(),
                            () -> handleNoCloudResourceFailure(processInfo.getSessionId()));
                } else {
                    failureMessageService.sendFailureMessage(
                             "Session " + processInfo.getSessionId() + " ("+processInfo.getSessionType() +
                                     ") could not be scheduled because of lack of resources");
                    logger.error("startProcess: could not run session '" + processInfo.getSessionId()+"'", e); //$NON-NLS-1$
                    cleanupFailedSession(processInfo, singleProcess, "CloudResourceLimitException for non queuable session");
                }
            } catch (Exception e) {
                // Uses the exception's class name as the crash message when the exception carries
                // no message.
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                logger.error("startProcess: could not run session '" + processInfo.getSessionId()+"'", e); //$NON-NLS-1$
               
                cleanupFailedSession(processInfo, singleProcess, msg);                
            }
        });
    }

    /**
     * Stops a real process that was already started, then marks the session crashed through
     * handleSessionRunFailed on dateScheduledExecutor.
     */
    private void cleanupFailedSession(final ProcessInfo processInfo, SingleProcess singleProcess, String msg) {
        if (!processInfo.getSessionType().isVirtual() && singleProcess != null) {
            processService.terminateSession(singleProcess.getProcessId());
        }
        dateScheduledExecutor.submit("HandleSessionRunFailed", processInfo.getSessionId(), () -> handleSessionRunFailed(processInfo.getSessionId(),msg));
    }

    /**
     * Retry path after a cloud limit. Only a session still in PROCESSING is touched, so one that
     * was terminated or moved on in the meantime is left alone. Its resources are released, it
     * returns to SCHEDULED, and a new AcquireResources task fires one minute later to repeat the
     * whole acquire-and-start sequence.
     */
    private void handleNoCloudResourceFailure(String sessionId) {
        Optional<SessionInfo> found = sessionInfoService.find(sessionId);
        if (!found.isPresent()) {
            logger.error("handleNoCloudResourceFailure: could not find session with id '{}'", sessionId); //$NON-NLS-1$
            return;
        }
        logger.info("handleNoCloudResourceFailure called for sessionId: {}; will reschedule in 1min", sessionId); //$NON-NLS-1$
        
        SessionInfo sessionInfo = found.get();

        if (sessionInfo.getState() != SessionState.PROCESSING) {
            // The session is not in the expected state PROCESSING
            logger.warn("handleNoCloudResourceFailure: expecting session " + sessionId + " to be in PROCESSING state; instead in " + sessionInfo.getState().name());
            return;
        }

        sessionResourcesService.releaseResources(sessionInfo);
        logger.info("handleNoCloudResourceFailure called for sessionId: {}; released licenses", sessionId); //$NON-NLS-1$
        changeState(sessionInfo, SessionState.SCHEDULED, "Scheduled after resource allocation failed"); //$NON-NLS-1$
        if (!sessionInfoService.updateNow(sessionInfo)) {
            logger.error("handleNoCloudResourceFailure: cannot update database with latest sessionInfo"); //$NON-NLS-1$
        }        
             
        Date newScheduledDate = ScheduleOneMinuteLater();
        SendFailureNotification(sessionInfo, newScheduledDate);
        dateScheduledExecutor.schedule(newScheduledDate, "AcquireResources", sessionInfo.getSessionId(), () -> acquireResourcesAndRun(sessionInfo.getSessionId())); //$NON-NLS-1$    
    }

    /**
     * Sends a lack-of-resources message only near the start of queueing. queuedAt is set on the
     * first call and kept afterwards, and a message goes out while the new schedule is less than
     * 120000 ms after queuedAt. Example: queuedAt 0 and new schedule 60000 gives 60000, so a
     * message is sent; a retry scheduled at 180000 gives 180000 and sends nothing.
     */
    private void SendFailureNotification(SessionInfo sessionInfo, Date newScheduledDateTime)
    {
        Date startQueuingDateTime = sessionInfo.getQueuedAt();
        if(null == startQueuingDateTime)
        {
            startQueuingDateTime = new Date();
            logger.info("SendFailureNotification: setting start queueing time to {}", startQueuingDateTime);
            sessionInfo.setQueuedAt(startQueuingDateTime);
            sessionInfoService.updateNow(sessionInfo);
        }

        final long msecSinceEpochStart = startQueuingDateTime.getTime();
        final long msecSinceEpochNewSchedule = newScheduledDateTime.getTime();   
        
        logger.info("SendFailureNotification: start millis: {}, current millis: {}", msecSinceEpochStart, msecSinceEpochNewSchedule);
        
        if((msecSinceEpochNewSchedule-msecSinceEpochStart) < 120000) {
            failureMessageService.sendFailureMessage(
                              "Session " + sessionInfo.getSessionId() +
                                      " could not be scheduled because of lack of resources");
            logger.info("SendFailureNotification: notification sent for {}", sessionInfo.getSessionId());
        }
    }
    
    /**
     * Absolute retry time: the current wall clock plus ONE_MINUTE_IN_MILLIS.
     */
    private static Date ScheduleOneMinuteLater() {
        return new Date(System.currentTimeMillis() + ONE_MINUTE_IN_MILLIS);
    }

    /**
     * Final step of a failed start: releases the resources held by the session and moves it to
     * CRASHED, with the failure text as the callback message.
     */
    private void handleSessionRunFailed(String sessionId, String msg) {
        Optional<SessionInfo> found = sessionInfoService.find(sessionId);
        if (!found.isPresent()) {
            logger.error("handleSessionRunFailed: could not find session with id '{}'", sessionId); //$NON-NLS-1$
            return;
        }
        SessionInfo sessionInfo = found.get();
        sessionResourcesService.releaseResources(sessionInfo);
        changeState(sessionInfo, SessionState.CRASHED, msg);
    }

    /**
     * Records where the started process listens, its process id, its log link and its start time.
     * It then sets RUNNING directly rather than through changeState, so the only notification is
     * sendSessionStarted, sent only if the update succeeded.
     */
    private void handleSessionIsRunning(String sessionId, ListenUri listenUri, SingleProcess singleProcess) {
        Optional<SessionInfo> found = sessionInfoService.find(sessionId);
        if (!found.isPresent()) {
            logger.error("handleSessionIsRunning: could not find session with id '{}'", sessionId); //$NON-NLS-1$
            return;
        }
        SessionInfo sessionInfo = found.get();

        sessionInfo.setListenHost(listenUri.getHost());
        sessionInfo.setListenPort(listenUri.getPort());
        sessionInfo.setProcessId(singleProcess.getProcessId());
        sessionInfo.setLogLink(singleProcess.getLogfileLink());
        Date now = new Date(); 
        sessionInfo.setStartedAt(now);
        // The timeout is added in milliseconds, e.g. a timeout of 3600000 started at t gives
        // timesOutAt t plus one hour. A null or non-positive timeout leaves timesOutAt unchanged.
        if (sessionInfo.getTimeout() != null && sessionInfo.getTimeout() > 0 ) {
            sessionInfo.setTimesOutAt(new Date(now.getTime()+sessionInfo.getTimeout()));
        }
        sessionInfo.setState(SessionState.RUNNING);
        if (sessionInfoService.updateNow(sessionInfo)) {
            logger.info("markSessionRunning: session '{}' started", sessionInfo.getSessionId()); //$NON-NLS-1$    
            sessionCallbackService.sendSessionStarted(sessionInfo, listenUri);
        } else {
            logger.warn("markSessionRunning: could not update database sessionInfo object for '{}', assuming reconcilliation will fix this", sessionInfo.getSessionId()); //$NON-NLS-1$
        }
    }

    private void handleTerminateSessionRequest(SessionStateChangeRequest request) {
        terminateSession(request.getSessionId(), SessionState.TERMINATED);
    }

    private void handleMarkAsErrorSessionRequest(SessionStateChangeRequest request) {
        terminateSession(request.getSessionId(), SessionState.ERROR);
    }

    /**
     * Shared by terminate and mark-as-error. Writing STOPPING first acts as a claim: only the
     * runner whose update succeeds kills the process and ends the session. The state read before
     * that write tells endSession whether a timer or a queue entry has to be removed.
     */
    private void terminateSession(String sessionId, SessionState newSessionState) {
        Optional<SessionInfo> optSessionInfo = sessionInfoService.find(sessionId);
        if (!optSessionInfo.isPresent()) {
            logger.warn("Could not find session to process {} to state {}", sessionId, newSessionState);
            return;
        }

        logger.info("Marking session {} as {}", sessionId, newSessionState);

        SessionInfo sessionInfo = optSessionInfo.get();
        SessionState previousState = sessionInfo.getState();
        sessionInfo.setState(SessionState.STOPPING);
        if (sessionInfoService.updateNow(sessionInfo)) {
            terminateSessionProcess(sessionInfo);
            endSession(sessionInfo, previousState, newSessionState);
        } else {
            logger.info("Could not update session '{}' state to STOPPING, assuming another job runner is working on this session", sessionId); //$NON-NLS-1$
        }
    }

    private void terminateSessionProcess(SessionInfo sessionInfo) {
        // Only non-virtual sessions with a non-empty recorded process id have a process to
        // terminate.
        if (!sessionInfo.getSessionType().isVirtual() && sessionInfo.getProcessId() != null && !sessionInfo.getProcessId().isEmpty()) {
            processService.terminateSession(sessionInfo.getProcessId());
        }
    }

    /**
     * Finishing skips both the STOPPING claim and process termination. It sets finishesAt five
     * minutes ahead (300000 ms) and ends the session from its current state. finishesAt is
     * persisted by the updateNow inside changeState, and only when the state actually changes.
     */
    private void handleFinishSessionRequest(SessionStateChangeRequest request) {
        Optional<SessionInfo> sessionInfo = sessionInfoService.find(request.getSessionId());
        if (!sessionInfo.isPresent()) {
            logger.warn("Could not find session to process {}", request);
            return;
        }      
        SessionInfo info = sessionInfo.get();
        info.setFinishesAt(new Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)));

        endSession(info, info.getState(), SessionState.FINISHED);
    }

    /**
     * Cancels the pending AcquireResources task of a session that is still SCHEDULED.
     */
    private void unscheduleSession(String sessionId) {
        dateScheduledExecutor.cancel("AcquireResources", sessionId);
    }

    // Removes all queued entries of the given session from the queue of its
    // session resource.
    private void dequeueSession(String sessionId) {
        // The queue is found from the session's resource description, so the session record has to
        // still exist.
        Optional<SessionInfo> found = sessionInfoService.find(sessionId);
        if (!found.isPresent()) {
            logger.error("handleSessionIsRunning: could not find session with id '{}'", sessionId); //$NON-NLS-1$
            return;
        }
        SessionInfo sessionInfo = found.get();

        SessionResourceDescriptor srd = sessionResourcesService.describeSessionResource(sessionInfo);
        PriorityQueue<PendingJob> queuedJobs = queuedJobResources.get(srd);
        if (queuedJobs == null || queuedJobs.isEmpty()) {
            // sessions was already dropped from queue?
            return;
        }
        logger.info("dequeueSession: remove '{}' from {} queued jobs on license '{}'", sessionId, queuedJobs.size(), srd); //$NON-NLS-1$    

        // move all pending jobs that do not belong to sessionId back into the queue
        List<PendingJob> pendingJobs = new ArrayList<>();
        // The queue is rebuilt rather than removed from, so every entry for the session goes,
        // duplicates included, while the other entries keep their original order numbers.
        pendingJobs.addAll(queuedJobs);
        queuedJobs.clear();
        
        for (PendingJob pendingJob : pendingJobs) {
            if (!pendingJob.getSessionId().equals(sessionId)){
                queuedJobs.add(pendingJob);
            }
        }
    }

    /**
     * Common ending for terminate, error and finish. previousState selects which scheduling
     * bookkeeping to undo; resources are released whatever the previous state was, and then the
     * new state is written. A session that was PROCESSING or RUNNING has no timer or queue entry
     * to undo.
     */
    private void endSession(SessionInfo sessionInfo, SessionState previousState, SessionState newState) {
        // we stop the current session
        switch (previousState) {
        case SCHEDULED:
            unscheduleSession(sessionInfo.getSessionId());
            break;
        case QUEUED:
            dequeueSession(sessionInfo.getSessionId());
            break;
        default:
            break;
        }
        sessionResourcesService.releaseResources(sessionInfo);
        changeState(sessionInfo, newState,"Ending session"); 

        // and we check if something, or more jobs, waiting for the license we
        // freed up
        runAllQueued();
    }

    /**
     * Uses a generic 'Session is now in state' text as the callback message.
     */
    private void changeState(SessionInfo sessionInfo, SessionState newState) {
        changeState(sessionInfo, newState, "Session is now in state "+newState); 
    }

    private void changeState(SessionInfo sessionInfo, SessionState newState, String msg) {
        changeState(sessionInfo, newState, msg, true);
    }

    /**
     * Single place that writes state transitions. Moving to the current state does nothing and
     * sends no callback. Finished states are terminal: the state is kept, but when sendCallback is
     * true the callback still reports the unchanged session with msg.
     */
    private void changeState(SessionInfo sessionInfo, SessionState newState, String msg, boolean sendCallback) {
        if( sessionInfo.getState() == newState ) {
            logger.debug("Session {} is already in desired state {}", sessionInfo.getSessionId(), sessionInfo.getState());
            return ;
        }
        
        logger.info("Changing state for session {} from {} to {}", sessionInfo.getSessionId(), sessionInfo.getState(), newState);
        if(sessionInfo.getState().isFinished())
        {
            logger.warn("Will not move session {} to state {}: session is already in state {}", sessionInfo.getSessionId(), newState, sessionInfo.getState());
        } else {
            sessionInfo.setState(newState);
            if(sessionInfoService.updateNow(sessionInfo))
            {
              logger.info("Session {} is now in state {}", sessionInfo.getSessionId(), sessionInfo.getState()); //$NON-NLS-1$
            }
        }
        
        if( sendCallback )
                sessionCallbackService.sendCallback(sessionInfo, msg);
    }

    
    /**
     * Order matters: the scheduler is started before anything is scheduled, then persisted
     * sessions of this component version are rescheduled, and only after that is the periodic
     * reconcile task installed.
     */
    public void init() {
        logger.info("starting"); 
        dateScheduledExecutor.start();
        // read both lists first: scheduling a ready session makes it SCHEDULED, and it must not be scheduled twice
        List<SessionInfo> scheduled = sessionInfoDao.getAllScheduled(ComponentVersion.getComponentVersion());
        sessionInfoDao.getAllReadyToRun(ComponentVersion.getComponentVersion()).forEach(this::schedule);
        scheduled.forEach(this::schedule);
        initReconcile();
    }

    public void destroy() {
        logger.info("stopping"); //$NON-NLS-1$
        dateScheduledExecutor.stop();
    }

    /**
     * Every 60000 ms, after a first delay of 60000 ms, reconciles sessions and usage under the
     * fixed key reconcile/1. When any session was removed or usage changed, freed licenses are
     * offered to every queue.
     */
    private void initReconcile() {
        logger.debug("[debug] initReconcile()"); //$NON-NLS-1 //$NON-NLS-1$
        dateScheduledExecutor.scheduleFixedRate(60000, 60000, "reconcile", "1", () -> {
            int deleted = reconciliationService.reconcileSessions();
            boolean anyCurrentUsageChanged = reconciliationService.reconcileUsage();
            if (deleted > 0 || anyCurrentUsageChanged) {
                logger.info("Changed session resources allocation: removed {} sessions, anyCurrentUsageChanged={}, now running queued sessions", deleted,
                        anyCurrentUsageChanged);
                runAllQueued();
            }
        });
    }

    // check whether we can free up a queued job and put it in running state
    private void runAllQueued() {
        // Offers freed resources to every queue in turn; the elapsed time is only logged.
        long start = System.nanoTime();

        // keep sorting of queued jobs consistent, but resets as soon as 
        // all jobs in the queue are processed
        queueOrderEntry = 1;

        // run through all job queues, which are per license type
        for (Map.Entry<SessionResourceDescriptor, PriorityQueue<PendingJob>> kv : queuedJobResources.entrySet()) {
            SessionResourceDescriptor srd = kv.getKey();
            PriorityQueue<PendingJob> queuedJobs = kv.getValue();
            if (queuedJobs.isEmpty()) {
                continue;
            }

            logger.info("runAllQueued[{}]: processing {} jobs to acquire licenses", srd, queuedJobs.size()); //$NON-NLS-1$   

            runAllQueued(srd, queuedJobs);

            logger.info("runAllQueued[{}]: {} jobs are left in queue", srd, queuedJobs.size()); //$NON-NLS-1$    
        }
        logger.info("runAllQueued took {} millis", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)); //$NON-NLS-1$  
    }

    // TODO: most items that are polled from priorityQueue are then added again if there are not enough resources,
    //       but that is not a very efficient approach.
    //       Perhaps introduce a separate LookAhead method on priorityQueue, so we know when we should or
    //       should not poll an item from the queue?
    //
    private void runAllQueued(SessionResourceDescriptor srd, PriorityQueue<PendingJob> queuedJobs) {
        // "take" all queuedJobs and put it in our localQueuedJob
        // as long as there are resources, it would always be queuedJobs that grows 
        // (and localQueuedJob that shrinks).
        PriorityQueue<PendingJob> localQueuedJobs = new PriorityQueue<>();
        // Working on a local copy lets jobs that cannot start be put back into the shared queue
        // while the copy is drained in priority order.
        localQueuedJobs.addAll(queuedJobs);
        queuedJobs.clear();
      
        boolean resourcesAvailable = true;
        
        // Stops at the first failed acquisition, because resourcesAvailable never turns true again
        // and later jobs are not tried. Example: queue A, B, C with one free license: A is
        // acquired and started, B fails and is re-inserted, and C is re-inserted by the loop
        // below.
        while (resourcesAvailable && !localQueuedJobs.isEmpty()) {
            String sessionId = localQueuedJobs.poll().getSessionId();
            
            Optional<SessionInfo> found = sessionInfoService.find(sessionId);
            if (!found.isPresent()) {
                // the session no longer exists, so it is dropped from the queue
                logger.warn("runAllQueued[{}][{}]: could not find session, did the session got cancelled?", srd, sessionId);
                // A missing session simply disappears from the queue without a license attempt
                // being made for it.
                continue;
            }
            SessionInfo sessionInfo = found.get();
           
            resourcesAvailable = resourcesAvailable && sessionResourcesService.acquireSessionResources(srd);
            
            // we could acquire the resource, so run the queued session)
            if (resourcesAvailable) {
                // Each failure path releases the license so that a dropped job does not keep what
                // it just acquired; dropped jobs are not queued again.
                if (!startProcessing(sessionInfo)) {
                    // Could not start processing, so drop it and move onto the next
                    sessionResourcesService.releaseSessionResources(srd);
                    logger.warn("runAllQueued[{}][{}]: Could not start processing queued job, dropping it", srd, sessionInfo.getSessionId());
                    continue;
                }
  
                sessionInfo.setAcquiredSessionResources(srd.toString());
                if (!sessionInfoService.updateNow(sessionInfo)) {
                    sessionResourcesService.releaseSessionResources(srd);
                    logger.error("runAllQueued[{}][{}]: cannot update database with latest sessionInfo, dropping it", srd, sessionInfo.getSessionId()); //$NON-NLS-1$
                    continue;
                }
                updateAndStartProcess(sessionInfo);
          
                continue;
            } else {
                // license is not available it seems let's re-insert into queue
                logger.info("runAllQueued[{}][{}]: license is not available, re-inserting into queue", srd, sessionInfo.getSessionId());
                // Re-inserted with a new order number, so among equal priorities the jobs keep the
                // order in which they are re-inserted in this pass.
                queuedJobs.add(new PendingJob(sessionInfo.getSessionId(), sessionInfo.getPriority(), ++queueOrderEntry));
            }
        }
      
        logger.info("runAllQueued[{}]: skip processing {} remaining jobs, re-inserting them also into queue", srd, localQueuedJobs.size());
        // if resources are not available for the queue, then all
        // jobs from local queue are to be added to queue
        while (!localQueuedJobs.isEmpty()) {
            // The remaining jobs come out in priority order and get increasing order numbers, so
            // their relative order is kept.
            PendingJob oldJob = localQueuedJobs.poll();
            queuedJobs.add(new PendingJob(oldJob.getSessionId(), oldJob.getPriority(), ++queueOrderEntry));
        }
    }
    
    // Replaces the version number in the bootstrap script url and in the
    // --endpoint parameter of the sessionInfo with the version of the account.
    private void updateAccountVersion(SessionInfo sessionInfo) 
    {
        // Any RuntimeException while looking up the account or rewriting the values is logged and
        // swallowed, so the session still starts with whatever values were already changed.
        try
        {   
            ClientAccount account = clientAccountDao.findById(sessionInfo.getAccountId());
            // An account without a version skips both rewrites.
            String newVersion = account.getVersion();
            
            if(newVersion == null || newVersion.isEmpty()) {
                logger.warn("could not determine account version, skipping update account info");
                return;
            }
           // update bootstrap script with new version
            String currentBootscript = sessionInfo.getAttributes().get(IxvovexSessionAttributes.BOOTSTRAP_SCRIPT_URL.name());
            if( currentBootscript != null )
            {
                Matcher matcherBootstrap = patternBootstrap.matcher(currentBootscript);
                String newBootstrapScript = matcherBootstrap.replaceAll(newVersion);
                                
                if( !newBootstrapScript.equals(currentBootscript)) {
                    logger.info("Updating bootstrap script from '{}' to '{}'", currentBootscript, newBootstrapScript); //$NON-NLS-1$   
                    sessionInfo.getAttributes().put(IxvovexSessionAttributes.BOOTSTRAP_SCRIPT_URL.name(), newBootstrapScript);
                }
            } else {
                logger.warn("bootstrap script url was not found, skipping");
            }
            
            // update endpoint with new version number
            boolean endpointFound = false;
            // Looks for the first '--endpoint' followed by a value and rewrites that value. A
            // trailing '--endpoint' with no value counts as found but changes nothing.
            for(int i=0; i<sessionInfo.getParameters().size(); i++)
            {
                String currentParameter = sessionInfo.getParameters().get(i);
                if(currentParameter.equals("--endpoint")) { //$NON-NLS-1$
                    // get next element
                    endpointFound = true;
                    if(i+1<sessionInfo.getParameters().size()) {
                        String currentEndpoint = sessionInfo.getParameters().get(i+1);
                        Matcher matcherEndpoint = patternEndpoint.matcher(currentEndpoint);
                        if(matcherEndpoint != null)
                        {
                            String newEndpoint = matcherEndpoint.replaceAll(newVersion.replace('.', '-') + ".");
                            
                            if( !newEndpoint.equals(currentEndpoint)) {
                                logger.info("Updating backend endpoint from '{}' to '{}'", currentEndpoint, newEndpoint); //$NON-NLS-1$   
                                sessionInfo.getParameters().set(i+1, newEndpoint);
                            }
                        } else {
                            logger.warn("endpoint did not contain a versioned string");
                        }
                        break;
                    }
                }
            }
            if(!endpointFound)
            {
                logger.warn("did not find endpoint url to update");
            }
        }
        catch(RuntimeException ex)
        {
            logger.error("exception occured:", ex);
        }
    }
}
