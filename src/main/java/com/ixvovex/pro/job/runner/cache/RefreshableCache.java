package com.ixvovex.pro.job.runner.cache;

/**
 * CacheService refreshes every bean implementing this when a cache topic message arrives.
 */
public interface RefreshableCache {

    /**
     * Refresh the cache of the implementing class
     * @param dnsName optional if you don't want to clear cache of all resources
     */
    void refreshCache(String dnsName);
}
