/*
 * Shared fixture for the job runner tests: start seeds the database, boots the runner once per
 * JVM, keeps its Spring context and collects everything published on the callback topic, and most
 * helpers then work through that context. Data helpers write rows with SQL as the back end would,
 * the await helpers poll the runner's service or the collected callbacks until a condition holds,
 * and the cluster helpers read or delete the Kubernetes job behind a process id. Test classes call
 * start in @BeforeAll.
 */
package com.ixvovex.pro.job.runner;

import static org.junit.jupiter.api.Assertions.fail;

import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.config.VersionParser;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;
import com.ixvovex.pro.job.runner.service.SessionInfoService;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.util.Config;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Session;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.support.converter.MessageConverter;

/**
 * Starts the job runner once per test JVM through StandaloneRunner.main, against the hosts of stubs/, and talks to it
 * as the back end does: JSON messages with "_type" on its queues, callbacks read from its callback topic.
 */
final class JobRunnerHarness {

    /**
     * Both come from the COMPONENT_VERSION environment variable: the number is stored with each
     * inserted session, the string prefixes every account version the tests create, as in VERSION
     * + ".0.0".
     */
    static final int COMPONENT_VERSION = VersionParser.parseVersion(System.getenv("COMPONENT_VERSION"));
    static final String VERSION = VersionParser.parseString(System.getenv("COMPONENT_VERSION"));
    /**
     * Goes into the DOCKER_PORT attribute; tests expect it back as the port of the started
     * session's listen URI.
     */
    static final String DOCKER_PORT = "12345";
    // sessions stored before the start, which the runner must pick up (recovery at start)
    static final String RECOVERED_NEW = "recovered-new";
    static final String RECOVERED_SCHEDULED = "recovered-scheduled";

    /**
     * Null until start has run; start uses it as the once-per-JVM guard.
     */
    static GenericXmlApplicationContext ctx;
    static JdbcTemplate jdbc;
    /**
     * Filled by the JMS listener thread while tests stream over it, hence the copy-on-write list;
     * it is never cleared, so lookups filter by session id.
     */
    static final List<SessionCallback> callbacks = new CopyOnWriteArrayList<>();
    private static ApiClient kubernetes;

    private JobRunnerHarness() {
    }

    /**
     * Synchronized and idempotent, so test classes running in one JVM share one runner; the rows
     * are written before StandaloneRunner.main so the runner finds them when it starts.
     */
    static synchronized void start() throws Exception {
        if (ctx != null) {
            return;
        }
        // Uses its own DataSource from DB_URI, DB_USERNAME and DB_PASSWORD because the runner's
        // context does not exist yet.
        JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(System.getenv("DB_URI"), System.getenv("DB_USERNAME"),
                System.getenv("DB_PASSWORD")));
        // Removes rows of earlier runs; it runs only once per JVM, so rows one test leaves behind
        // stay visible to the next.
        db.execute("TRUNCATE co_tool.SessionInfoParameter, co_tool.SessionInfoAttribute, co_tool.SessionInfo, "
                + "co_tool.MaintenanceJob, co_tool.SessionResource, co_tool.ClientAccount");
        long account = account(db, VERSION + ".0.1");
        resource(db, account, "recovery", 2, 0);
        // A NEW session due at the epoch and a SCHEDULED one due now, both stored with runningBy
        // 'elsewhere', for the runner to pick up when it starts.
        insertSession(db, RECOVERED_NEW, account, SessionType.SOLVER, SessionState.NEW, new Date(0), null);
        insertSession(db, RECOVERED_SCHEDULED, account, SessionType.SOLVER, SessionState.SCHEDULED, new Date(), null);
        for (String id : List.of(RECOVERED_NEW, RECOVERED_SCHEDULED)) {
            attributes(account, "recovery").forEach((k, v) -> db.update(
                    "INSERT INTO co_tool.SessionInfoAttribute (sessionId, attributeName, attributeValue) VALUES (?, ?, ?)", id, k, v));
        }

        StandaloneRunner.main(new String[0]);
        // The runner keeps its context in the private static field springRunner and that object's
        // ctx field; get(null) reads the static field.
        Field runner = StandaloneRunner.class.getDeclaredField("springRunner");
        runner.setAccessible(true);
        Field context = SpringRunner.class.getDeclaredField("ctx");
        context.setAccessible(true);
        ctx = (GenericXmlApplicationContext) context.get(runner.get(null));
        jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
        kubernetes = Config.fromCluster();

        MessageConverter converter = ctx.getBean(MessageConverter.class);
        // The connection and session stay open for the JVM; no message reaches the listener before
        // connection.start.
        Connection connection = ctx.getBean(ConnectionFactory.class).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(session.createTopic(QueuesAndTopics.SESSION_CALLBACK_TOPIC.get()))
                .setMessageListener(m -> {
                    try {
                        callbacks.add((SessionCallback) converter.fromMessage(m));
                    } catch (Exception e) {
                        // A message the converter cannot read is not recorded and the exception
                        // leaves the listener.
                        throw new IllegalStateException(e);
                    }
                });
        connection.start();
    }

    static <T> T bean(String name, Class<T> type) {
        return ctx.getBean(name, type);
    }

    /** A JmsTemplate on the runner's broker and message converter, as the back end has one. */
    static JmsTemplate backEnd(String destination, boolean topic) {
        // Each call builds a new template on the runner's connection factory; receive calls wait
        // at most 10 s and return null on timeout.
        JmsTemplate template = new JmsTemplate(ctx.getBean(ConnectionFactory.class));
        template.setMessageConverter(ctx.getBean(MessageConverter.class));
        template.setPubSubDomain(topic);
        template.setDefaultDestinationName(destination);
        template.setReceiveTimeout(10000);
        return template;
    }

    static void send(Object request) {
        // Every session request, whatever its type, goes to the state change request queue.
        backEnd(QueuesAndTopics.SESSION_STATE_CHANGE_REQUEST_QUEUE.get(), false).convertAndSend(request);
    }

    // --- data of a test, made in the database as the back end makes it

    static long account(String version) {
        long id = account(jdbc, version);
        // Refreshes the runner's account cache so the row inserted with SQL is seen by the
        // runner's lookups.
        ctx.getBean(ClientAccountDao.class).refreshCache(null);
        return id;
    }

    private static long account(JdbcTemplate db, String version) {
        // The name is "Account" plus eight characters of a random UUID, and the dnsName its
        // lower-case form plus ".example.com", e.g. Account1a2b3c4d gives
        // account1a2b3c4d.example.com.
        String name = "Account" + UUID.randomUUID().toString().substring(0, 8);
        return db.queryForObject("INSERT INTO co_tool.ClientAccount (name, dnsName, version, externalServiceMemory, "
                + "externalServiceCpu, externalServiceInstanceLimit) VALUES (?, ?, ?, 512, 256, 1) RETURNING id", Long.class,
                name, name.toLowerCase() + ".example.com", version);
    }

    static long resource(long account, String name, int capacity, int usage) {
        return resource(jdbc, account, name, capacity, usage);
    }

    private static long resource(JdbcTemplate db, long account, String name, int capacity, int usage) {
        return db.queryForObject("INSERT INTO co_tool.SessionResource (accountId, name, capacity, currentUsage) VALUES (?, ?, ?, ?) "
                + "RETURNING id", Long.class, account, name, capacity, usage);
    }

    static int usage(long resource) {
        return jdbc.queryForObject("SELECT currentUsage FROM co_tool.SessionResource WHERE id = ?", Integer.class, resource);
    }

    static void insertSession(JdbcTemplate db, String id, long account, SessionType type, SessionState state, Date scheduledAt,
            Date timesOutAt) {
        // version and priority start at 0 and runningBy at 'elsewhere'; timesOutAt may be null,
        // scheduledAt may not.
        db.update("INSERT INTO co_tool.SessionInfo (sessionId, version, accountId, sessionType, state, priority, scheduledAt, "
                + "timesOutAt, componentVersion, runningBy) VALUES (?, 0, ?, ?, ?, 0, ?, ?, ?, 'elsewhere')", id, account,
                type.name(), state.name(), new Timestamp(scheduledAt.getTime()),
                timesOutAt == null ? null : new Timestamp(timesOutAt.getTime()), COMPONENT_VERSION);
    }

    /**
     * The profile goes into WORKER_PROFILE; tests pass the name of the SessionResource they
     * created, and that resource's usage counts the session.
     */
    static Map<String, String> attributes(long account, String profile) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(IxvovexSessionAttributes.WORKER_PROFILE.name(), profile);
        attributes.put(IxvovexSessionAttributes.DOCKER_IMAGE.name(), "ixvovex/solver:1");
        attributes.put(IxvovexSessionAttributes.DOCKER_PORT.name(), DOCKER_PORT);
        attributes.put(IxvovexSessionAttributes.MEMORY_SOFT_LIMIT.name(), "512");
        attributes.put(IxvovexSessionAttributes.MEMORY_HARD_LIMIT.name(), "1024");
        attributes.put(IxvovexSessionAttributes.CPU_SOFT_LIMIT.name(), "256");
        attributes.put(IxvovexSessionAttributes.CPU_HARD_LIMIT.name(), "512");
        attributes.put(IxvovexSessionAttributes.BOOTSTRAP_SCRIPT_URL.name(), "https://cdn.example.com/1.127.0.0/bootstrap.sh");
        return attributes;
    }

    static StartSessionRequest startRequest(long account, SessionType type, String profile) {
        StartSessionRequest request = new StartSessionRequest();
        request.setSessionId("session-" + UUID.randomUUID());
        request.setAccountId(account);
        request.setSessionType(type);
        // Timeout of one hour in milliseconds; the parameters list is wrapped in an ArrayList so
        // it can be modified.
        request.setTimeout(3600000L);
        request.setParameters(new ArrayList<>(List.of("--endpoint", "https://account-1-127-0-0.backend.example.com/api")));
        request.setAttributes(attributes(account, profile));
        return request;
    }

    // --- what the runner reports and keeps

    static <T> T await(String what, Supplier<T> probe) {
        // Polls every 100 ms for up to 30 s; null and Boolean.FALSE mean not yet, any other value,
        // such as TRUE or an entity, is returned.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // An exception or failed assertion inside the probe is not caught and ends the wait at
            // once.
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            sleep(100);
        }
        // fail always throws; its generic return type only lets it stand as the result.
        return fail("Timed out waiting for " + what);
    }

    static SessionCallback awaitCallback(String sessionId, SessionState state) {
        return await("callback " + state + " of " + sessionId, () -> callbacks.stream()
                .filter(c -> c.getSessionId().equals(sessionId) && c.getState() == state).findFirst().orElse(null));
    }

    static long callbackCount(String sessionId, SessionState state) {
        return callbacks.stream().filter(c -> c.getSessionId().equals(sessionId) && c.getState() == state).count();
    }

    static Optional<SessionInfo> session(String sessionId) {
        return ctx.getBean(SessionInfoService.class).find(sessionId);
    }

    static SessionInfo awaitState(String sessionId, SessionState state) {
        return await(sessionId + " in state " + state, () -> session(sessionId).filter(s -> s.getState() == state).orElse(null));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- the cluster, as the Kubernetes stand-in holds it; a process id is <length of namespace>#<namespace><job name>

    private static String jobName(String processId) {
        // Splits at the first #: with namespace pro, "3#prosolver-x" gives the length 3 and
        // "prosolver-x", whose first 3 characters are skipped, leaving "solver-x".
        String[] parts = processId.split("#", 2);
        return parts[1].substring(Integer.parseInt(parts[0]));
    }

    static V1Job job(String processId) throws ApiException {
        try {
            return new BatchV1Api(kubernetes).readNamespacedJob(jobName(processId), "pro", null);
        } catch (ApiException e) {
            // A missing job is reported as null so tests can assert it was deleted.
            if (e.getCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    static List<V1Pod> pods(String processId) throws ApiException {
        return new CoreV1Api(kubernetes).listNamespacedPod("pro", null, null, null, null,
                "ixvovex-pro-job-name=" + jobName(processId), null, null, null, null, null, null).getItems();
    }

    static void deleteJob(String processId) throws ApiException {
        // Deletes with a grace period of 0; the reconciliation test uses this to make a running
        // session end up CRASHED.
        new BatchV1Api(kubernetes).deleteNamespacedJob(jobName(processId), "pro", null, null, 0, false, null, null);
    }
}
