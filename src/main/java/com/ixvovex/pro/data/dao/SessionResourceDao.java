/*
 * Manages session resources that have a capacity and a currentUsage counter. The counter is
 * changed only through single update statements, each in its own new transaction, so a change is
 * committed when the method returns, whatever the caller's transaction does later. Listing methods
 * either filter to existing accounts, optionally by component version, or, in findByAccount, query
 * one account directly.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.SessionResource;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SessionResourceDao extends AccountAwareDao<SessionResource> {

	public Optional<SessionResource> findByAccountAndName(final Long accountId, final String name) {
		TypedQuery<SessionResource> query = em.createQuery("FROM " + type.getSimpleName() + " o where o.accountId = :accountId and name = :name", type);
		query.setParameter("accountId", accountId);
		query.setParameter("name", name);
		return getSingle(query.getResultList(), "account " + accountId + " and name " + name);
	}

	/**
	 * Tries to increase current usage. Returns true on success, false if the resource is already full
	 *
	 * @param id The resource ID
	 * @return True if successful
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public boolean increaseUsage(final Long id) {
		// The capacity check and the increment are a single statement rather than a read followed
		// by a write; zero rows updated means the id is unknown or usage already equals capacity.
		Query query = em.createQuery("update " + type.getSimpleName() + " set currentUsage = currentUsage + 1 where id = :id and currentUsage < capacity");
		query.setParameter("id", id);
		return query.executeUpdate() > 0;
	}

	/**
	 * Tries to decrease current usage. Returns true on success, false if the resource is already empty
	 *
	 * @param id The resource ID
	 * @return True if successful
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public boolean decreaseUsage(final Long id) {
		// Zero rows updated means the id is unknown or usage is already 0, so this method never
		// takes the counter below zero.
		Query query = em.createQuery("update " + type.getSimpleName() + " set currentUsage = currentUsage - 1 where id = :id and currentUsage > 0");
		query.setParameter("id", id);
		return query.executeUpdate() > 0;
	}

	public Integer getOldUsage(final Long id) {
		Query query = em.createQuery("select currentUsage from " + type.getSimpleName() + " where id = :id");
		query.setParameter("id", id);
		// getSingleResult throws NoResultException when no resource has this id.
		return (Integer) query.getSingleResult();
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public boolean updateCurrentUsage(final Long id, final Integer currentUsage) {
		// Overwrites the counter with no capacity or range check; returns false only if no row has
		// this id.
		Query query = em.createQuery("update " + type.getSimpleName() + " set currentUsage = :currentUsage where id = :id");
		query.setParameter("id", id);
		query.setParameter("currentUsage", currentUsage);
		return query.executeUpdate() > 0;
	}

	/**
	 * Unlike getAll, this does not check that the account still exists.
	 */
	public List<SessionResource> findByAccount(final Long accountId) {
		TypedQuery<SessionResource> query = em.createQuery("FROM " + type.getSimpleName() + " o where o.accountId = :accountId", type);
		query.setParameter("accountId", accountId);
		return query.getResultList();
	}

	public List<SessionResource> getAll() {
		TypedQuery<SessionResource> query = em.createQuery("FROM " + type.getSimpleName() + " o where accountId in (:accountIds)", type);
		return getWithExistingAccounts(query);
	}


	public List<SessionResource> getAllForComponentVersion(int version) {
		// -1 means no version filter; any other value, e.g. 2005, keeps only resources of accounts
		// whose version is "2.5" or starts with "2.5.".
		if (version == -1) {
			return getAll();
		}
		TypedQuery<SessionResource> query = em.createQuery("FROM " + type.getSimpleName() + " o where accountId in (:accountIds)", type);
		return getWithAccountsWithVersion(query,version);
	}
}
