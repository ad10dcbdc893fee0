/*
 * Looks up a client account by id, runs its stored version through VersionParser.parseVersion and
 * returns the parsed value's string form. The session id is used only in the debug log.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.job.runner.config.VersionParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ClientAccountVersionService {

	private static final Logger logger = LoggerFactory.getLogger(ClientAccountVersionService.class);

	@Autowired
	private ClientAccountDao accountDao;

	/**
	 * The result depends on clientId alone, so two sessions of the same account get the same
	 * version string.
	 */
	public String getClientAccountVersion(final Long clientId, final String sessionId) {
		final ClientAccount clientAccount = accountDao.findById(clientId);
		// The raw stored version is not returned; callers get the toString of the parsed value.
		final String clientVersion = VersionParser.parseVersion(clientAccount.getVersion()).toString();
		logger.debug("Session {} belongs to account {} with version {} (string version is {})", sessionId, clientAccount.getName(), clientAccount.getVersion(), clientVersion);
		return clientVersion;
	}

}
