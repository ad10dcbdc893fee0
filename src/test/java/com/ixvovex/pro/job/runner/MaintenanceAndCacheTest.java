/*
 * Drives the runner's maintenance scheduling and account cache directly: runMaintenanceJobs is
 * called on the jobsService bean rather than awaited, requests are read back from the maintenance
 * request queue, and the cache is refreshed by a message on the cache topic.
 */
package com.ixvovex.pro.job.runner;

import static com.ixvovex.pro.job.runner.JobRunnerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvovex.pro.cache.CacheConfig;
import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.entities.MaintenanceJobStates;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.entities.MaintenanceJobCallback;
import com.ixvovex.pro.job.runner.entities.StartMaintenanceJobRequest;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;
import com.ixvovex.pro.job.runner.schedule.JobsService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jms.core.JmsTemplate;

/**
 * The hourly maintenance jobs and the account cache refreshed on request.
 */
class MaintenanceAndCacheTest {

    @BeforeAll
    static void startRunner() throws Exception {
        JobRunnerHarness.start();
    }

    /**
     * Null when the account has no row for that run key.
     */
    private static String state(long account, String runKey) {
        List<String> states = jdbc.queryForList("SELECT state FROM co_tool.MaintenanceJob WHERE accountId = ? AND runKey = ?",
                String.class, account, runKey);
        return states.isEmpty() ? null : states.get(0);
    }

    @Test
    void maintenanceJobsAreSentRecordedAndChecked() {
        long account = account(VERSION + ".3.0");
        long otherVersion = account("1.1.0.0");
        long longerMinor = account(VERSION + "0.0.0");
        SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH");
        // Run keys name the hour, formatted yyyy-MM-dd HH; earlierKey is the hour 3600000 ms
        // before.
        String runKey = hour.format(new Date());
        String earlierKey = hour.format(new Date(System.currentTimeMillis() - 3600000));
        // A job left RUNNING in the previous hour, expected to be set to ERROR by the run.
        jdbc.update("INSERT INTO co_tool.MaintenanceJob (accountId, runKey, state, lastChange) VALUES (?, ?, 'RUNNING', ?)",
                account, earlierKey, new Timestamp(System.currentTimeMillis()));

        bean("jobsService", JobsService.class).runMaintenanceJobs();
        JmsTemplate requests = backEnd(QueuesAndTopics.MAINTENANCE_JOB_REQUEST_QUEUE.get(), false);
        // Each receive waits up to 10 s; requests for other accounts in the shared database make
        // the probe return false and are skipped, while an empty queue fails assertNotNull at
        // once.
        await("the maintenance job request", () -> {
            StartMaintenanceJobRequest request = (StartMaintenanceJobRequest) requests.receiveAndConvert();
            assertNotNull(request);
            return request.getAccountId() == account && runKey.equals(request.getRunKey());
        });
        assertEquals("RUNNING", state(account, runKey));
        assertEquals("ERROR", state(account, earlierKey));
        assertNull(state(otherVersion, runKey));
        assertNull(state(longerMinor, runKey));

        // A FINISHED callback on the callback queue must update the stored row.
        backEnd(QueuesAndTopics.MAINTENANCE_JOB_CALLBACK_QUEUE.get(), false)
                .convertAndSend(new MaintenanceJobCallback(account, runKey, MaintenanceJobStates.FINISHED));
        await("the callback's state", () -> "FINISHED".equals(state(account, runKey)));
    }

    // the BOOTSTRAP_SCRIPT_URL that reaches the job of a scheduled session
    private static String bootstrapOfScheduled(long account) throws Exception {
        // The session is scheduled 500 ms ahead so it is started on schedule; the URL is read from
        // the env of the job's first container.
        StartSessionRequest start = startRequest(account, SessionType.SOLVER, "cached");
        start.setScheduledAt(new Date(System.currentTimeMillis() + 500));
        send(start);
        SessionInfo session = awaitState(start.getSessionId(), SessionState.RUNNING);
        return job(session.getProcessId()).getSpec().getTemplate().getSpec().getContainers().get(0).getEnv().stream()
                .filter(v -> v.getName().equals("BOOTSTRAP_SCRIPT_URL")).findFirst().get().getValue();
    }

    @Test
    void cacheRefreshMakesTheNextSessionUseTheNewVersion() throws Exception {
        long account = account(VERSION + ".1.1");
        resource(account, "cached", 5, 0);
        assertTrue(bootstrapOfScheduled(account).contains(VERSION + ".1.1"));
        jdbc.update("UPDATE co_tool.ClientAccount SET version = ? WHERE id = ?", VERSION + ".2.2", account);
        // The SQL change alone does not reach the runner: the next session still gets the cached
        // version.
        assertTrue(bootstrapOfScheduled(account).contains(VERSION + ".1.1"));

        // The payload matches no account made here, yet the test expects the refreshed version.
        bean("topicJmsTemplate", JmsTemplate.class).convertAndSend(QueuesAndTopics.getTopicForSubscribe(CacheConfig.CACHE_TOPIC),
                "account.example.com");
        ClientAccountDao accounts = bean("clientAccountDao", ClientAccountDao.class);
        await("the cache refresh", () -> accounts.findById(account).getVersion().equals(VERSION + ".2.2"));
        assertTrue(bootstrapOfScheduled(account).contains(VERSION + ".2.2"));
    }

    @Test
    void lookupsByNameAndByDnsNameAreCachedApart() {
        ClientAccountDao accounts = bean("clientAccountDao", ClientAccountDao.class);
        // Looking the name up as a dnsName must find nothing, so a cached name lookup may not
        // answer a dnsName lookup.
        String name = accounts.findById(account(VERSION + ".0.0")).getName();
        assertTrue(accounts.findByName(name).isPresent());
        assertFalse(accounts.findByDnsName(name).isPresent());
    }
}
