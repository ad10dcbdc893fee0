/*
 * Creates a new JmsTemplate on each call, all sharing the injected connection factory and message
 * converter. One public overload fixes a default destination name. The other sets none, so each
 * send through that template must name its destination.
 */
package com.ixvovex.pro.job.runner.config;

import jakarta.jms.ConnectionFactory;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.stereotype.Component;

@Component
public class JmsTemplateFactory {

    @Autowired
    private ConnectionFactory connectionFactory;

    @Autowired
    private MessageConverter messageConverter;

    private JmsTemplate jmsTemplate(Optional<String> destination, boolean isTopic) {
        JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory);
        jmsTemplate.setMessageConverter(messageConverter);
        jmsTemplate.setPubSubDomain(isTopic);
        // The default destination is set only when present. With Optional.empty() the template
        // keeps none.
        destination.ifPresent(jmsTemplate::setDefaultDestinationName);
        return jmsTemplate;
    }

    public JmsTemplate jmsTemplate(String destination, boolean isTopic) {
        return jmsTemplate(Optional.of(destination), isTopic);
    }

    public JmsTemplate jmsTemplate(boolean isTopic) {
        return jmsTemplate(Optional.empty(), isTopic);
    }

}
