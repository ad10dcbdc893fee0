/*
 * Serves as both a JMS exception listener and a Spring error handler, so both kinds of failure end
 * up as the same error log entry.
 */
package com.ixvovex.pro.job.runner.jms;

import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ErrorHandler;

/**
 * Handles error when there is a JMS error event
 */
public class ExceptionHandler implements ExceptionListener, ErrorHandler {
  private static Logger logger = LoggerFactory.getLogger (ExceptionHandler.class);
  
  @Override
  public void onException(JMSException e) {
    // Routed through handleError so JMS and Spring errors log identically.
    handleError(e);
  }

  @Override
  public void handleError(Throwable t) {
    logger.error("An error in JMS services", t);    
  }  
}
