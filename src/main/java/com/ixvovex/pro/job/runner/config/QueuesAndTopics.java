package com.ixvovex.pro.job.runner.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps logical queues and topics to broker destination names, built from a base name plus a suffix
 * shared by the whole process. It also builds topic subscription paths from a shared postfix. Both
 * values are static and are read at call time, so init and setTopicSubscriberPostfix must run
 * before names are taken. Any earlier read uses neither.
 */
public enum QueuesAndTopics {
    SESSION_CALLBACK_TOPIC("SessionTaskCallbackTopic"),
    SESSION_STATE_CHANGE_REQUEST_QUEUE("SessionTaskStateChangeRequestQueue"),
    MAINTENANCE_JOB_REQUEST_QUEUE("MaintenanceJobRequestQueue"),
    MAINTENANCE_JOB_CALLBACK_QUEUE("MaintenanceJobCallbackQueue");

    private final static Logger logger = LoggerFactory.getLogger(QueuesAndTopics.class);

    private static String suffixToUse = "";
    private static String topicSubscriptionPostFix = "";

    public static void init(String suffix) {
        suffixToUse = suffix;
        logger.info("QueuesAndTopics suffix is {}", suffixToUse);
    }

    public static void setTopicSubscriberPostfix(String postfix) {
        topicSubscriptionPostFix = postfix;
        logger.info("QueuesAndTopics topicSubscriptionPostFix is {}", topicSubscriptionPostFix);
    }

    final String baseName;
    QueuesAndTopics(String baseName) {
        this.baseName = baseName;
    }

    public String get() {
        return get(suffixToUse);
    }

    public String getForSubscribe() {
        return getTopicForSubscribe(get(suffixToUse));
    }

    public String get(String suffix) {
        // For example, base "MaintenanceJobRequestQueue" with suffix "dev" gives
        // "MaintenanceJobRequestQueue.dev". An empty suffix adds nothing, and a null suffix throws
        // NullPointerException.
        String result = baseName + (suffix.isEmpty() ? "" : "." + suffix);
        logger.debug("Name is {} for {}", result, name());
        return result;
    }

    public static String getTopicForSubscribe(String topicName) {
        // For topics, we use a subscription
        if (topicSubscriptionPostFix != null && !topicSubscriptionPostFix.isEmpty()) {
            // For example, "SessionTaskCallbackTopic" with postfix "worker1" becomes
            // "SessionTaskCallbackTopic/Subscriptions/worker1". A null or empty postfix leaves the
            // name unchanged.
            return topicName + "/Subscriptions/" + topicSubscriptionPostFix;
        }
        return topicName;
    }
}
