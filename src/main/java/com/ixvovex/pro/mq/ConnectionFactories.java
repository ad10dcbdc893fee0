package com.ixvovex.pro.mq;

import com.ixvovex.pro.job.runner.jms.ExceptionHandler;

import jakarta.jms.ConnectionFactory;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.springframework.stereotype.Component;

/**
 * Creates the JMS connection factories of the broker: AMQP 1.0, which Azure Service Bus speaks.
 */
@Component
public class ConnectionFactories {

    public ConnectionFactory connectionFactory(String username, String password, String uri, ExceptionHandler exceptionHandler) {
        JmsConnectionFactory connectionFactory = new JmsConnectionFactory(username, password, uri);
        connectionFactory.setExceptionListener(exceptionHandler);
        return connectionFactory;
    }
}
