/*
 * Starts the job runner harness once and checks what starting it does. Sessions stored as new or
 * scheduled are brought to RUNNING. Every queue and topic and this host's cache subscription
 * answer 200 at localhost when asked with a shared access signature. The metrics endpoint serves
 * JVM memory metrics. Both tests share the one runner, so neither may stop it or depend on running
 * after the other.
 */
package com.ixvovex.pro.job.runner;

import static com.ixvovex.pro.job.runner.JobRunnerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvovex.pro.cache.CacheConfig;
import com.ixvovex.pro.common.HostUtils;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.config.AzureConfig;
import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.web.metrics.BasicMetricsService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What StandaloneRunner.main does at start.
 */
class StartTest {

    /**
     * Runs once before any test, so the harness starts a single time for the class; JUnit requires
     * the method to be static under its default per-method lifecycle.
     */
    @BeforeAll
    static void startRunner() throws Exception {
        JobRunnerHarness.start();
    }

    @Test
    void storedNewAndScheduledSessionsAreScheduledAtStart() {
        // Both recovered sessions, the new one and the scheduled one alike, must reach RUNNING
        // after start with nothing further sent by the test.
        awaitState(RECOVERED_NEW, SessionState.RUNNING);
        awaitState(RECOVERED_SCHEDULED, SessionState.RUNNING);
    }

    /**
     * Returns only the status code. The body is read as a string and then dropped, and a null
     * authorization sends no Authorization header at all.
     */
    private static int get(String url, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        // A new HttpClient is built for each call, so no connection state carries over between
        // probes.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void startRegistersTheServiceBusEntitiesAndServesMetrics() throws Exception {
        String signature = "SharedAccessSignature sr=test";
        // The subscriber name is the host name passed through safeString, which lowercases and
        // turns underscores and dots into dashes, as "A_b.C" becomes "a-b-c".
        String subscriber = AzureConfig.safeString(HostUtils.AWSlocalHostName());
        for (QueuesAndTopics entity : QueuesAndTopics.values()) {
            // get appends the given suffix to each entity name, and the entity's name is passed as
            // the failure message so the failing entity is named.
            assertEquals(200, get("https://localhost/" + entity.get("1127"), signature), entity.name());
        }
        assertEquals(200, get("https://localhost/" + CacheConfig.CACHE_TOPIC + "/subscriptions/" + subscriber, signature));
        // getTopicForSubscribe builds its path from the topic and the same safe host name that the
        // probe above uses.
        assertEquals(CacheConfig.CACHE_TOPIC + "/Subscriptions/" + subscriber, QueuesAndTopics.getTopicForSubscribe(CacheConfig.CACHE_TOPIC));

        // Metrics come over plain http at BasicMetricsService.PORT and need no Authorization
        // header.
        HttpResponse<String> metrics = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + BasicMetricsService.PORT + "/metrics")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, metrics.statusCode());
        assertTrue(metrics.body().contains("jvm_memory"));
    }
}
