package com.ixvovex.pro.cache;

/**
 * The topic on which the back end announces changed accounts; the cache manager and annotation-driven caching are in
 * spring-job-runner-standalone.xml.
 */
public class CacheConfig {

    public static final String CACHE_TOPIC = "CacheRefreshTopic";
}
