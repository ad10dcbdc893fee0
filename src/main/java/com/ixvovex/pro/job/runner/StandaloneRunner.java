/*
 * Serves as the process entry point: it starts the metrics service and then the Spring context
 * from the standalone XML file. A JVM shutdown hook stops the two in reverse order.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.web.metrics.BasicMetricsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneRunner {

    private static final Logger logger = LoggerFactory.getLogger(StandaloneRunner.class);

    private static final SpringRunner springRunner = new SpringRunner("StandaloneJobRunner", "spring-job-runner-standalone.xml");
    private static final BasicMetricsService metricsService = new BasicMetricsService();

    public static void main(String[] args) throws Exception {
        // The hook is registered before anything starts, so it also runs when a failed context
        // start calls System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread(StandaloneRunner::shutdown));
        metricsService.start("JobRunner");
        springRunner.start();
    }

    /**
     * Spring is stopped before metrics. Any throwable stops the sequence, so metrics may stay
     * running until the halt.
     */
    public static void shutdown() {
        try {
            logger.info("Shutting down...");
            springRunner.stop();
            metricsService.stop();
            logger.info("Stopped successfully.");
        } catch (Throwable e) {
            logger.error("Error during shutdown", e);
            Runtime.getRuntime().halt(-1); // exit would block: this runs in the shutdown hook
        }
    }
}
