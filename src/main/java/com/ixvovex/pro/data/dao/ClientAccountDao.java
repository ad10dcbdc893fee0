/*
 * Looks up client accounts by name, DNS name, id or component version, caching most results in one
 * Spring cache that refreshCache empties completely.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.job.runner.cache.RefreshableCache;

import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class ClientAccountDao extends GenericDao<ClientAccount>  implements RefreshableCache {

	private static final Logger logger = LoggerFactory.getLogger(ClientAccountDao.class);
	private static final String CACHE_NAME = "ClientAccount";

	@Cacheable(value = CACHE_NAME, key = "'name:' + #name")
	public Optional<ClientAccount> findByName(final String name) {
		// Both sides are lowercased, so "Foo" and "FOO" find the same account, but the cache key
		// uses the name as given, so those two lookups are cached separately.
		TypedQuery<ClientAccount> query = em.createQuery("FROM " + type.getSimpleName() + " s where lower(s.name) = lower(:name)", type);
		query.setParameter("name", name);
		return getSingle(query.getResultList(), "name = " + name);
	}

	@Cacheable(value = CACHE_NAME, key = "'dnsName:' + #dnsName")
	public Optional<ClientAccount> findByDnsName(final String dnsName) {
		TypedQuery<ClientAccount> query = em.createQuery("FROM " + type.getSimpleName() + " s where lower(s.dnsName) = lower(:dnsName)", type);
		query.setParameter("dnsName", dnsName);
		return getSingle(query.getResultList(), "dnsName = " + dnsName);
	}

	@Cacheable(CACHE_NAME)
	public ClientAccount findById(final Long id){
		logger.debug("Finding account by id {}",id);
		return find(id);
	}

	/**
	 * Takes no arguments, so every call shares one cache entry until it is evicted.
	 */
	@Cacheable(CACHE_NAME)
	public List<Long> getAllAccountIds() {
		return em.createQuery(
			"select id FROM " + ClientAccount.class.getSimpleName(),
			Long.class).getResultList();
	}

	/**
	 * Evicts every entry in the cache, whatever dnsName is passed.
	 */
	@Override
	@CacheEvict(value = CACHE_NAME, allEntries = true)
	public void refreshCache(String dnsName) {
		logger.debug("Cache evicted");
	}

	/**
	 * Prefix match on dot boundaries: for "2.5" it compares the first four characters of version
	 * plus "." with "2.5.", so "2.5" and "2.5.3" match but "2.50" does not. Results are not
	 * cached.
	 */
	public List<Long> getAllAccoundtIds(String version) {
		return em.createQuery(
			"select id FROM " + ClientAccount.class.getSimpleName()+" "+
			"WHERE SUBSTRING(CONCAT(version, '.'),1,"+(version.length()+1)+") = :theVersion ",
			Long.class).setParameter("theVersion", version + ".").getResultList();
	}
}
