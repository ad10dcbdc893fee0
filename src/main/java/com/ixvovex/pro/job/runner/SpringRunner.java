/*
 * Wraps one XML-configured Spring application context and gives it logged start and stop steps.
 */
package com.ixvovex.pro.job.runner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericXmlApplicationContext;

public class SpringRunner {

    private static final Logger logger = LoggerFactory.getLogger(SpringRunner.class);

    private final GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
    private final String name;
    private final String configFile;

    public SpringRunner(String name, String configFile) {
        this.name = name;
        this.configFile = configFile;
    }

    /**
     * Loads the config file and then refreshes, which is the step that creates the beans. Any
     * failure in either step is logged and ends the process with status -1 instead of returning to
     * the caller.
     */
    public void start() {
        logger.info("Starting {} with config file {}...", name, configFile);
        try{
            this.ctx.load(configFile);
            this.ctx.refresh();
            logger.info("Started {}", name);
        } catch(Exception ex) {
            logger.error(ex.toString(), ex);
            System.exit (-1);
        }
    }

    public void stop() {
        logger.info("Shutting down {} with config file {}...", name, configFile);
        // The stop call runs only while the context is active, meaning it has been refreshed and
        // not yet closed. A context that failed to start is skipped.
        if(this.ctx.isActive()) {
            this.ctx.stop();
        }
        logger.info("Stopped {}", name);
    }

}
