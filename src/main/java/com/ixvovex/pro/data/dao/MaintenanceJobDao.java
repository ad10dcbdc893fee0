/*
 * Fetches maintenance jobs in given states for existing accounts, skipping one run key.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.MaintenanceJob;
import com.ixvovex.pro.data.entities.MaintenanceJobStates;

import jakarta.persistence.TypedQuery;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MaintenanceJobDao extends AccountAwareDao<MaintenanceJob> {

	public List<MaintenanceJob> findByStateAndExcludeKey(final String runKeyToExclude, int maxResults, MaintenanceJobStates... states) {
		// Returns jobs in any of the given states whose run key differs from runKeyToExclude,
		// capped at maxResults; getWithExistingAccounts fills :accountIds and returns an empty
		// list when no account exists.
		TypedQuery<MaintenanceJob> query = em.createQuery("FROM " + type.getSimpleName() + " o where state in :states and pk.runKey <> :runKeyToExclude and pk.accountId in (:accountIds)", type);
		query.setParameter("states", Arrays.asList(states));
		query.setParameter("runKeyToExclude", runKeyToExclude);
		query.setMaxResults(maxResults);
		return getWithExistingAccounts(query);
	}

}
