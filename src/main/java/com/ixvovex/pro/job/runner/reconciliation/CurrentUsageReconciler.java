/*
 * Recomputes each session resource's current usage from the running sessions that consume
 * resources and writes corrections back through SessionResourceDao. reconcileCurrentUsage drives
 * one run. It loads every resource for the component version and groups sessions by account id and
 * worker profile. Each group becomes a resource whose in-memory usage is the group size, filed
 * under its parent. Children and parents are then written, and finally resources that no session
 * touched are zeroed. The fields carry state between these steps; the maps and sets are filled
 * without being cleared, so a second run on the same instance sees entries left by the first.
 */
package com.ixvovex.pro.job.runner.reconciliation;

import com.ixvovex.pro.data.dao.SessionInfoDao;
import com.ixvovex.pro.data.dao.SessionResourceDao;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.job.runner.config.ComponentVersion;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.service.SessionResourcesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentUsageReconciler {

    SessionInfoDao sessionInfoDao;

    SessionResourcesService sessionResourcesService;

    SessionResourceDao sessionResourceDao;

    final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Read once at construction; every DAO query in a run filters by this same version.
     */
    final int componentVersion = ComponentVersion.getComponentVersion();

    // group all sessions by accountId and profile
    Map<Pair<Long, String>, List<SessionInfo>> solverAndRESTSessionsForAccountIdsAndProfiles = null;

    // maps each resource without a parent, or parent resource, to its child resources that have running sessions
    Map<SessionResource, List<SessionResource>> sessionResourcesForParentResources = new HashMap<>();

    /**
     * Set at the start of reconcileCurrentUsage and scanned again by the reset step, which needs
     * every resource and not only those with sessions.
     */
    List<SessionResource> allResourcesForComponentVersion = null;

    // this is a set of account ids and resource names (not profiles) that don't have any sessions;
    //  their current usage should be reset to 0
    Set<Pair<Long, String>> namesOfResourcesWithoutSessions = new HashSet<>();

    // this is a list of resource id + old currentUsage in case we have to rollback
    List<Pair<Long, Integer>> resourceIdAndOldUsageForRollback = new ArrayList<>();

    public CurrentUsageReconciler(SessionInfoDao sessionInfoDao, SessionResourcesService sessionResourcesService) {
        this.sessionInfoDao = sessionInfoDao;
        this.sessionResourcesService = sessionResourcesService;
        this.sessionResourceDao = sessionResourcesService.getSessionResourceDao();
    }

    /**
     * Writes back the usage recorded for each child changed in the current parent's update. A
     * failed restore is only logged and the loop keeps going, so stored values can stay partly
     * changed.
     */
    void rollbackUsage() {
        logger.warn("updateCurrentUsageForChildrenAndParent() failed, rolling back");
        this.resourceIdAndOldUsageForRollback.stream().forEach( pair -> {
            logger.debug("rollbackUsage: {} loop: {}", pair);
            if (!this.sessionResourceDao.updateCurrentUsage(pair.getValue0(), pair.getValue1())) {
                logger.error("Could not rollback currentUsage for resource with id '{}' to '{}'", pair.getValue0(), pair.getValue1());
            }
        });
    }

    /**
     * Recomputes one parent's usage as its own sessions plus the session counts of its children,
     * lowering any child whose stored usage is above its count. Example: the parent has 2 direct
     * sessions, child A has 3 sessions and is stored as 5, child B has 1 session and is stored as
     * 0. A is written down to 3, and B stays at 0 because only decreases are written. The parent
     * is written as 2+3+1 = 6. Returns true only when some child was lowered and the parent write
     * succeeded.
     */
    boolean updateCurrentUsageForChildrenAndParent(SessionResource parent, List<SessionResource> children) {
        Integer sumUsage = 0;
        boolean success = true;
        boolean hasDataChanged = false;
        String parentName = parent.getName();
        Long parentAccountId = parent.getAccountId();
        Pair<Long, String> parentKey = new Pair<>(parentAccountId, parentName);
        // Clearing here keeps one parent's failure from undoing children already committed under
        // an earlier parent.
        this.resourceIdAndOldUsageForRollback.clear(); // roll back this parent's children only

        // first, check if we saw a parent resource in our session list
        if (this.solverAndRESTSessionsForAccountIdsAndProfiles.containsKey(parentKey)) {
            // Session groups are keyed by worker profile, which getSessionResource matches against
            // resource names, so the parent's own name finds its direct sessions here.
            Integer realParentUsage = this.solverAndRESTSessionsForAccountIdsAndProfiles.get(parentKey).size();
            logger.info("updateCurrentUsageForChildrenAndParent parent {} has so many real sessions: {};", parent, realParentUsage);
            List<SessionInfo> parentSessionList = this.solverAndRESTSessionsForAccountIdsAndProfiles.get(parentKey);
            for (SessionInfo si: parentSessionList){
                logger.info("updateCurrentUsageForChildrenAndParent parent session: {}", si.getSessionId());
            }
            // When the parent has no direct sessions the sum starts at zero and holds only the
            // children.
            sumUsage = realParentUsage;
        }
        logger.debug("updateCurrentUsageForChildrenAndParent parent: {}; actualUsage: {}; initial sum: {}",
                        parent, parent.getCurrentUsage(), sumUsage);

        for (SessionResource resource : children) {
            // The value from getOldUsage is unboxed in the comparisons below, so it must not be
            // null.
            Integer oldUsage = this.sessionResourceDao.getOldUsage(resource.getId());
            logger.debug("updateCurrentUsageForChildrenAndParent loop: {}; child: {}; oldUsage: {}; actualUsage: {}",
                    parent, resource, oldUsage, resource.getCurrentUsage());
            // Every child's count goes into the parent sum, whether or not the child's stored
            // value gets written.
            sumUsage += resource.getCurrentUsage();
            // Only a stored value above the count is lowered; a lower stored value is logged and
            // kept.
            if (oldUsage > resource.getCurrentUsage()) {
                logger.info("SessionResource id: {}; currentUsage: {} doesn't match actual currentUsage: {}, reconciling",
                        resource.getId(), oldUsage, resource.getCurrentUsage());
                if (!this.sessionResourceDao.updateCurrentUsage(resource.getId(), resource.getCurrentUsage())) {
                    logger.warn("Could not update currentUsage for resource '{}'", resource);
                    success = false;
                    // Stopping at the first failed write leaves later children unread and
                    // unwritten; the else branch below rolls back the earlier ones.
                    break;
                }
                // Recorded only after the write succeeds, so the rollback list never names a child
                // whose write failed.
                this.resourceIdAndOldUsageForRollback.add(Pair.with(resource.getId(), oldUsage));
                logger.debug("updateCurrentUsageForChildrenAndParent loop: incremented sum usage: {}", sumUsage);
                hasDataChanged = true;
            } else if (oldUsage < resource.getCurrentUsage()) {
                logger.info("SessionResource id: {}; currentUsage: {} doesn't match actual currentUsage: {}, NOT reconciling",
                        resource.getId(), oldUsage, resource.getCurrentUsage());
            }
        }

        if (success) {
            logger.debug("updateCurrentUsageForChildrenAndParent updating parent, sum usage: {}", sumUsage);
            // Unlike the children, the parent is written with the sum even when that raises its
            // stored value.
            if (!this.sessionResourceDao.updateCurrentUsage(parent.getId(), sumUsage)) {
                logger.warn("Could not update currentUsage for parent resource '{}'", parent);
                rollbackUsage();
                // The children were restored, so this parent reports no change.
                hasDataChanged = false;
            } else {
                logger.debug("updateCurrentUsageForChildrenAndParent updating parent, setCurrentUsage: {}", sumUsage);
                // Keeps the in-memory parent in step with what was stored.
                parent.setCurrentUsage(sumUsage);
            }
        } else {
            rollbackUsage();
            hasDataChanged = false;
        }
        return hasDataChanged;
    }

    /**
     * Walks every map entry. A resource with no children gets the same lower-only correction used
     * for children, while a resource with children goes through
     * updateCurrentUsageForChildrenAndParent. A one-element array lets the lambda set the flag,
     * since captured locals must be effectively final.
     */
    boolean updateCurrentUsage(){
        boolean[] hasDataChanged = {false};

        this.sessionResourcesForParentResources.entrySet().stream().forEach( e -> {

            List<SessionResource> children = e.getValue();
            SessionResource resource = e.getKey();
            if (children.isEmpty()) {
                Integer oldUsage = this.sessionResourceDao.getOldUsage(resource.getId());
                logger.debug("[debug] updateCurrentUsage() loop: key(resource): {}: no children; oldUsage: {}, currentUsage: {}",
                        resource, oldUsage, resource.getCurrentUsage());
                if (oldUsage > resource.getCurrentUsage()) {
                    logger.info("SessionResource id: {}; currentUsage: {} doesn't match actual currentUsage: {}, reconciling",
                            resource.getId(), oldUsage, resource.getCurrentUsage());
                    // A failed write here is neither retried nor rolled back; it only leaves the
                    // flag unchanged.
                    if (this.sessionResourceDao.updateCurrentUsage(resource.getId(), resource.getCurrentUsage()))
                        hasDataChanged[0] = true;
                } else if (oldUsage < resource.getCurrentUsage()) {
                    logger.info("SessionResource id: {}; currentUsage: {} doesn't match actual currentUsage: {}, NOT reconciling",
                            resource.getId(), oldUsage, resource.getCurrentUsage());
                }
            }
            else {
                logger.debug("updateCurrentUsage() loop: key(resource): {}: calling updateCurrentUsageForChildrenAndParent()", resource);
                // The call sits first in the OR so it still runs for every parent after an earlier
                // one has reported a change.
                hasDataChanged[0] = updateCurrentUsageForChildrenAndParent(resource, children) || hasDataChanged[0];
            }
        });

        return hasDataChanged[0];
    }

    /**
     * Removing a pair that was never added has no effect, so this can be called for any resource.
     */
    void maybeRemoveResourceName(Long accountId, String name){
        this.namesOfResourcesWithoutSessions.remove(Pair.with(accountId, name));
    }

    // this method adds a resource with running sessions to the HashMap, under its parent if it has one
    void addToSessionResourcesForParentResourcesMap(SessionResource resource){
        List<SessionResource> children;

        // A child makes its parent a key and joins that parent's list. A resource with no parent
        // becomes a key with an empty list, unless a key with its account id and name already
        // exists, as when one of its children was seen first.
        SessionResource parent = resource.getParent();
        if (null != parent ) {
            logger.debug("addToSessionResourcesForParentResourcesMap(): parent != null");
            // first check if we saw the parent already, otherwise add it to the map
            if (this.checkSessionResourceIsParentResourcesMapKey(parent)) {
                children = this.sessionResourcesForParentResources.get(parent);
                logger.debug("addToSessionResourcesForParentResourcesMap(): get children");
            } else {
                children = new ArrayList<>();
                this.sessionResourcesForParentResources.put(parent, children);
                logger.debug("addToSessionResourcesForParentResourcesMap(): create children");
            }
            children.add(resource);
            // remove the parent name from the list of resources without sessions
            this.maybeRemoveResourceName(parent.getAccountId(), parent.getName());
            logger.debug("addToSessionResourcesForParentResourcesMap(): add resource: {}; parent: {}", resource, parent);
        } else {
            // check whether the resource has already been seen (as a parent), if not,
            // add it to the hash with an empty list of children
            if (this.checkSessionResourceIsParentResourcesMapKey(resource)) {
                logger.debug("addToSessionResourcesForParentResourcesMap(): resource already seen {} (no parent); NOT adding it", resource);
            } else {
                this.sessionResourcesForParentResources.put(resource, new ArrayList<>());
                logger.debug("addToSessionResourcesForParentResourcesMap(): add resource {} (no parent)", resource);
            }
        }
        // The resource itself also leaves the reset set, so the reset step never zeroes a resource
        // that has sessions.
        this.maybeRemoveResourceName(resource.getAccountId(), resource.getName());
    }

    /**
     * Turns each session group into its resource, sets the group size as in-memory usage and files
     * it under its parent. Nothing is written here, so an IllegalStateException from a failed
     * lookup stops the run before any usage changes.
     */
    void updateSolverSessionsForAccountIdsAndProfilesMap(){

        this.solverAndRESTSessionsForAccountIdsAndProfiles.entrySet().stream().forEach(e -> {
            List<SessionInfo> runningSessions = e.getValue();
            // groupingBy only creates groups holding at least one session, so the get(0) below
            // always finds an element, and every session in a group shares the account and
            // profile.
            Integer currentUsage = runningSessions.size();
            logger.debug("loop: (accountId, profile): {}: currentUsage: {}", e.getKey(), currentUsage);

            // pick the right session resource
            SessionResource resource = getSessionResource(runningSessions.get(0));

            // set the number of running solver sessions as the current usage of resources
            resource.setCurrentUsage(currentUsage);
            logger.debug("loop: (accountId, profile): resource: {} after setCurrentUsage()", e.getKey(), resource);

            this.addToSessionResourcesForParentResourcesMap(resource);
        });
    }

    /**
     * Looks the resource up by the session's account id and its worker-profile attribute used as
     * the resource name, throwing IllegalStateException when none matches.
     */
    private SessionResource getSessionResource(SessionInfo sessionInfo) {
        String workerProfile = sessionInfo.getWorkerProfile(IxvovexSessionAttributes.WORKER_PROFILE.name());
        return this.sessionResourceDao
                .findByAccountAndName(sessionInfo.getAccountId(),workerProfile)
                .orElseThrow( () ->  new IllegalStateException("Could not find session resource for client " + sessionInfo.getAccountId() + " and name " + workerProfile));
    }

    /**
     * Compares account id and name with equals instead of relying on map key lookup, scanning
     * every key, so each call takes time linear in the map size.
     */
    private boolean checkSessionResourceIsParentResourcesMapKey(SessionResource target){
        logger.debug("checkSessionResourceIsParentResourcesMapKey, len(sessionResourcesForParentResources) = {} checking for {}",
                this.sessionResourcesForParentResources.size(), target);
        for (SessionResource sr: this.sessionResourcesForParentResources.keySet()) {
            logger.debug("checkSessionResourceIsParentResourcesMapKey, examining {}", sr);
            if (target.getAccountId().equals(sr.getAccountId()) && target.getName().equals(sr.getName())) {
                logger.debug("checkSessionResourceIsParentResourcesMapKey() matched: {} agains {}", target, sr);
                return true;
            }
        }
        return false;
    }

    // For all resources w/o sessions: make sure the currentUsage is set to 0
    boolean resetCurrentUsageForProfilesWithoutRunningSessions(){
        logger.debug("resetResourcesForProfilesTracked current usage is 0; UPDATING...");
        // An int array lets the lambda count. The count is of writes attempted, since the result
        // of updateCurrentUsage is not checked here.
        int[] count = {0};
        this.allResourcesForComponentVersion.stream()
                .filter(r -> this.namesOfResourcesWithoutSessions.contains(Pair.with(r.getAccountId(), r.getName())))
                .forEach( r -> {
                    Integer oldUsage = this.sessionResourceDao.getOldUsage(r.getId());
                    logger.debug("[debug]resetResourcesForProfilesTracked oldUsage: {}", oldUsage);
                    // Resources already at zero are skipped, so a run with nothing to reset
                    // returns false. Example: (7, gpu) is stored at 3 with no sessions and (7,
                    // cpu) has two sessions. Only cpu left the set, so only gpu is written to 0.
                    if (oldUsage != 0) {
                        this.sessionResourceDao.updateCurrentUsage(r.getId(), 0);
                        count[0]++;
                    }
                });
        logger.debug("UPDATED #{} resources", count[0]);
        return count[0] > 0;
    }

    /**
     * Returns true when either the session-based update or the reset step changed stored usage.
     */
    public boolean reconcileCurrentUsage() {

        boolean hasDataChanged = false;
        long start = System.nanoTime();
        this.allResourcesForComponentVersion = sessionResourceDao.getAllForComponentVersion(componentVersion);
        // Every resource starts in the reset set; later steps remove those with sessions and
        // parents whose children have sessions.
        this.allResourcesForComponentVersion.stream().forEach(r -> this.namesOfResourcesWithoutSessions.add(Pair.with(r.getAccountId(), r.getName())));
        // Only sessions whose type consumes resources count, grouped by account id and worker
        // profile.
        this.solverAndRESTSessionsForAccountIdsAndProfiles = sessionInfoDao.getAllRunningResourceSessionsAndAllProcessingRESTSessions(componentVersion).stream()
                .filter(s -> s.getSessionType().consumesResources())
                .collect(Collectors.groupingBy(s -> Pair.with(s.getAccountId(), s.getWorkerProfile(IxvovexSessionAttributes.WORKER_PROFILE.name()))));

        // With no sessions the map steps are skipped and every resource stays in the reset set, so
        // each nonzero usage is zeroed.
        if (!this.solverAndRESTSessionsForAccountIdsAndProfiles.isEmpty()) {
            updateSolverSessionsForAccountIdsAndProfilesMap();
            hasDataChanged = updateCurrentUsage();
        }

        boolean hasCurrentUsageBeenReset = this.resetCurrentUsageForProfilesWithoutRunningSessions();

        logger.info("reconcileCurrentUsage took {} millis", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        if (!hasDataChanged && !hasCurrentUsageBeenReset)
            return false;

        logger.info("reconcileCurrentUsage: hasDataChanged={}, hasCurrentUsageBeenReset={}",
                hasDataChanged, hasCurrentUsageBeenReset);
        return true;
    }
}
