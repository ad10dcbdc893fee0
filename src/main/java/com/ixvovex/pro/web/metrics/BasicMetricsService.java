/*
 * Registers the JVM metrics with the default Prometheus registry and serves them over HTTP on port
 * 9400 until stop closes the server.
 */
package com.ixvovex.pro.web.metrics;

import io.prometheus.metrics.exporter.httpserver.HTTPServer;
import io.prometheus.metrics.instrumentation.jvm.JvmMetrics;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the JVM's metrics in Prometheus' text format at http://host:PORT/metrics.
 */
public class BasicMetricsService {

    private static final Logger logger = LoggerFactory.getLogger(BasicMetricsService.class);

    public static final int PORT = 9400;

    private HTTPServer server;

    public void start(String name) throws IOException {
        JvmMetrics.builder().register();
        // buildAndStart binds the port at once; if the port is taken it throws IOException and
        // server stays null.
        server = HTTPServer.builder().port(PORT).buildAndStart();
        logger.info("Serving the metrics of {} at port {}", name, PORT);
    }

    public void stop() {
        // stop before start, or after a failed start, does nothing because server is still null.
        if (server != null) {
            server.close();
        }
    }
}
