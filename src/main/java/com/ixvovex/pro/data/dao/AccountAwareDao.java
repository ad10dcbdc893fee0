/*
 * Restricts subclass queries to ids of existing client accounts: each query must declare an
 * :accountIds parameter, which is filled from ClientAccountDao, optionally only with accounts
 * matching a component version.
 */
package com.ixvovex.pro.data.dao;

import jakarta.persistence.TypedQuery;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

abstract class AccountAwareDao<T> extends GenericDao<T> {

	@Autowired
	private ClientAccountDao clientAccountDao;

	List<T> getWithExistingAccounts(final TypedQuery<T> query) {

		List<Long> accountIds = clientAccountDao.getAllAccountIds();

		// With no accounts nothing could match, so the query is never run.
		if (accountIds.isEmpty()) {
			return Collections.emptyList();
		}

		query.setParameter("accountIds", accountIds);

		return query.getResultList();
	}

	List<T> getWithAccountsWithVersion(final TypedQuery<T> query, int version) {
		// version is encoded as major * 1000 + minor
		int major = version / 1000;
		int minor = (version % 1000);
		// For 2005 this yields "2.5"; 2050 yields "2.50".
		final String versionString = major + "." + minor;
		List<Long> accountIds = clientAccountDao.getAllAccoundtIds(versionString);

		if (accountIds.isEmpty()) {
			return Collections.emptyList();
		}

		query.setParameter("accountIds", accountIds);

		return query.getResultList();
	}

}
