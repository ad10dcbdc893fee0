/*
 * Builds Spring JMS listener adapters and containers that share one injected connection factory,
 * message converter and exception handler. An adapter converts each message's payload and passes
 * it to the named method on a delegate object. A container consumes from a queue or topic by name
 * and hands each message to its listener. CommonConfig builds the adapter first and then wraps it
 * in a container.
 */
package com.ixvovex.pro.job.runner.config;

import com.ixvovex.pro.job.runner.jms.ExceptionHandler;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.Session;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.stereotype.Component;

@Component
public class JmsListenerFactory {

    @Autowired
    private ConnectionFactory connectionFactory;

    @Autowired
    protected MessageConverter messageConverter;

    @Autowired
    private ExceptionHandler exceptionHandler;

    /**
     * Convenience form that sets no default response queue or topic.
     */
    public MessageListenerAdapter messageListenerAdapter(Object delegate, String listenerMethod) {
        return messageListenerAdapter(delegate, listenerMethod, Optional.empty(), Optional.empty());
    }

    public MessageListenerAdapter messageListenerAdapter(Object delegate, String listenerMethod, Optional<String> defaultResponseQueue, Optional<String> defaultResponseTopic) {
        MessageListenerAdapter messageListenerAdapter = new MessageListenerAdapter(delegate);
        messageListenerAdapter.setDefaultListenerMethod(listenerMethod);
        messageListenerAdapter.setMessageConverter(messageConverter);
        // Response destinations are set only when present. With neither set, a non-null return
        // from the delegate needs a reply-to on the incoming message.
        defaultResponseQueue.ifPresent(messageListenerAdapter::setDefaultResponseQueueName);
        defaultResponseTopic.ifPresent(messageListenerAdapter::setDefaultResponseTopicName);
        return messageListenerAdapter;
    }

    public DefaultMessageListenerContainer messageListenerContainer(Object messageListener, String destinationName, boolean isTopic) {
        // Defaults the concurrency to "1", which gives a single consumer.
        return messageListenerContainer(messageListener, destinationName, isTopic, "1");
    }

    public DefaultMessageListenerContainer messageListenerContainer(Object messageListener, String destinationName, boolean isTopic, String concurrency) {
        DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.setExceptionListener(exceptionHandler);
        container.setDestinationName(destinationName);
        // In CLIENT_ACKNOWLEDGE mode the container acknowledges a message only after the listener
        // returns normally. A thrown exception leaves the message unacknowledged.
        container.setSessionAcknowledgeMode(Session.CLIENT_ACKNOWLEDGE);
        // A receive timeout of 0 makes each receive block with no time limit until a message
        // arrives.
        container.setReceiveTimeout(0);
        // True resolves destinationName as a topic, false as a queue.
        container.setPubSubDomain(isTopic);
        container.setMessageListener(messageListener);
        container.setConcurrency(concurrency);
        return container;
    }
}
