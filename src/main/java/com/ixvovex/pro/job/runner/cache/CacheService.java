/*
 * Sends a cache refresh to every RefreshableCache bean that Spring injects, logging each bean's
 * class before calling it with the same dnsName.
 */
package com.ixvovex.pro.job.runner.cache;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CacheService {

    private static Logger logger = LoggerFactory.getLogger(CacheService.class);

    @Autowired
    private List<RefreshableCache> refreshableCaches;

    public void refreshCache(String dnsName) {
        // Caches are refreshed one after another on the caller's thread. An exception from one
        // cache skips all the caches after it.
        refreshableCaches.forEach(c -> {
            logger.info("Refreshing cache at {} for dnsName {}", c.getClass().getName(), dnsName);
            c.refreshCache(dnsName);
        });
    }
}
