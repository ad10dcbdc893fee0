/*
 * Publishes failure messages to an AWS SNS topic. afterPropertiesSet builds the SNS client from
 * AwsConfig credentials and region. sendFailureMessage then publishes each message to the topic
 * ARN held in FAILURE_TOPIC_ARN and logs the message id SNS returns.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.job.runner.config.AwsConfig;
import com.ixvovex.pro.job.runner.config.standalone.EnvironmentVariables;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class FailureMessageServiceAws implements InitializingBean, FailureMessageService {

    private static Logger logger = LoggerFactory.getLogger(FailureMessageServiceAws.class);
    /**
     * Set only in afterPropertiesSet, so it stays null until that has run.
     */
    private AmazonSNS snsClient;

    public void afterPropertiesSet() {
        snsClient = AmazonSNSClientBuilder.standard().withCredentials(AwsConfig.credentials()).withRegion(AwsConfig.region()).build();
    }

    @Override
    public void sendFailureMessage(String msg) {
        PublishRequest publishRequest = new PublishRequest(EnvironmentVariables.FAILURE_TOPIC_ARN.get(), msg);
        // If SNS rejects the publish, the SDK throws, so no log line is written for that message.
        PublishResult publishResult = snsClient.publish(publishRequest);
        logger.info("Published message '{}' with message id {} to {}", msg, publishResult.getMessageId(), EnvironmentVariables.FAILURE_TOPIC_ARN.get());
    }
}
