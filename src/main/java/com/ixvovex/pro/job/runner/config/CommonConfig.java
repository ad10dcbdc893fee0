package com.ixvovex.pro.job.runner.config;

import com.ixvovex.pro.cache.CacheConfig;
import com.ixvovex.pro.job.runner.cache.CacheService;
import com.ixvovex.pro.job.runner.jms.ExceptionHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;
import org.springframework.jms.support.converter.MappingJackson2MessageConverter;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.MessageType;

/**
 * Common configuration that most job processors need. It creates:
 * 1. An instance of a {@link MessageConverter} Bean.
 * 2. An instance of a {@link ExceptionHandler} Bean.
 * 3. Instances of {@link JmsTemplate} Beans to send messages to the maintenance job request queue and to the session state change queue (i.e. starting/stopping).
 * 4. A {@link DefaultMessageListenerContainer} together with {@link MessageListenerAdapter} that consumes messages from the {@link CacheConfig#CACHE_TOPIC} via the {@link CacheService}
 */
public class CommonConfig {

    /**
     * Used by every listener container as its JMS exception listener.
     */
    @Bean
    public ExceptionHandler exceptionHandler() {
        return new ExceptionHandler();
    }

    @Bean
    public MessageConverter messageConverter() {
        MappingJackson2MessageConverter messageConverter = new MappingJackson2MessageConverter();
        // Payloads are written as JSON in TextMessages.
        messageConverter.setTargetType(MessageType.TEXT);
        // The Java type id travels in the "_type" property. Senders and receivers must use the
        // same property name, or the receiver cannot pick the target class.
        messageConverter.setTypeIdPropertyName("_type");
        return messageConverter;
    }

    @Bean(name = "maintenanceJobRequestJmsTemplate")
    public JmsTemplate maintenanceJobRequestJmsTemplate(JmsTemplateFactory jmsTemplateFactory) {
        // false means a queue. The name includes the QueuesAndTopics suffix at bean creation time,
        // so init must run before this context refreshes.
        return jmsTemplateFactory.jmsTemplate(QueuesAndTopics.MAINTENANCE_JOB_REQUEST_QUEUE.get(), false);
    }

    @Bean(name = "sessionStateChangeRequestJmsTemplate")
    public JmsTemplate sessionStateChangeRequestJmsTemplate(JmsTemplateFactory jmsTemplateFactory) {
        return jmsTemplateFactory.jmsTemplate(QueuesAndTopics.SESSION_STATE_CHANGE_REQUEST_QUEUE.get(), false);
    }

    @Bean(name = "cacheMessageListener")
    public MessageListenerAdapter cacheMessageListener(JmsListenerFactory jmsListenerFactory, CacheService cacheService) {
        // "refreshCache" is resolved by name on CacheService at runtime. The converted message
        // body becomes the dnsName argument.
        return jmsListenerFactory.messageListenerAdapter(cacheService, "refreshCache");
    }

    @Bean(name = "cacheMessageListenerContainer")
    public DefaultMessageListenerContainer cacheMessageListenerContainer(JmsListenerFactory jmsListenerFactory, MessageListenerAdapter cacheMessageListener) {
        // true marks a topic. CACHE_TOPIC gets no suffix, only the subscriber postfix path when
        // one is set.
        return jmsListenerFactory.messageListenerContainer(cacheMessageListener, QueuesAndTopics.getTopicForSubscribe(CacheConfig.CACHE_TOPIC), true);
    }
}
