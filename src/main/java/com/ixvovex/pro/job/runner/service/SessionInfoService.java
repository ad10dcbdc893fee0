package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.data.dao.SessionInfoDao;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.job.runner.config.ComponentVersion;

import jakarta.persistence.OptimisticLockException;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * This service provides transactional support around SessionInfoDao operations
 * 
 */
@Component
public class SessionInfoService {
	
	private static Logger logger = LoggerFactory.getLogger(SessionInfoService.class);
	
	@Autowired
	private SessionInfoDao sessionInfoDao;
	
    /**
	 * Creates a sessionInfo in the db
	 */
    @Transactional( propagation = Propagation.REQUIRES_NEW )
    public SessionInfo createNow(final SessionInfo sessionInfo) {
    	// REQUIRES_NEW makes this create commit on its own, apart from any transaction the caller
    	// has open.
    	return sessionInfoDao.create(sessionInfo);
    }
	
	/**
	 * Updates the sessionInfo.  
	 * 
	 * If the update fails with a concurrency exception this method will simply return false. 
	 * In that case it makes sense to retry the operation, for instance by rereading the sessionInfo and applying the update again.
	 * 
	 * In case of any other error a runtime exception will be thrown. 
	 *  
	 * @param sessionInfo
	 * @return boolean: true for success false for concurrency issue.
	 */
	@Transactional( propagation = Propagation.REQUIRES_NEW )
	public boolean updateNow(final SessionInfo sessionInfo){
		
		try{
			logger.debug("Updating session {} with version  {}" , sessionInfo.getSessionId() , sessionInfo.getVersion());
			SessionInfo updated = sessionInfoDao.update(sessionInfo);
			// The new version is copied back so the caller's object can be updated again without a
			// lock conflict.
			sessionInfo.setVersion(updated.getVersion());
			logger.debug("Updated session {} to version  {}" , sessionInfo.getSessionId() , sessionInfo.getVersion());
		}
		catch( OptimisticLockException e) {
			// Only optimistic lock conflicts turn into false; any other exception propagates and
			// rolls back this transaction.
			logger.error("Could not update session {}: {}", sessionInfo, e.getMessage());
			return false;
		}
		return true;
	}
	
	@Transactional( propagation = Propagation.REQUIRES_NEW, readOnly = true )
    public Optional<SessionInfo> find(final String sessionId) {
		// Null or empty ids return empty without touching the database.
		if(StringUtils.isEmpty(sessionId)) {
			return Optional.empty();
		}
		
    	return sessionInfoDao.findOptional(sessionId);
    }
	
    
    /**
	 * Removes done tasks that are older than given limit. This method deletes
	 * at most maxAtOnce rows at once.
     * @param date - finished sessions older than this date will be removed
	 * 
	 * @return Number of removed done tasks
	 */
    @Transactional( propagation = Propagation.REQUIRES_NEW )
    public int removeFinishedSessionsOlderThan(final Date date, final int maxAtOnce) {
    	// Only sessions of the running component version are selected, at most maxAtOnce; each is
    	// deleted by id, so the count is the list size.
    	List<SessionInfo> sessions = sessionInfoDao.getFinishedSessionsOlderThan(date, ComponentVersion.getComponentVersion() , maxAtOnce);
    	sessions.forEach(s -> sessionInfoDao.delete(s.getSessionId()));
    	return sessions.size();
    }
    
    @Transactional( propagation = Propagation.REQUIRES_NEW)
    public void deleteNow(final String sessionId) { 	
		sessionInfoDao.delete(sessionId);
    }
}
