/*
 * Builds session callback objects from a stored SessionInfo and hands them to convertAndSend, the
 * one method an implementation must supply. Both send methods create a callback, set its listen
 * URI and message, copy the session id, account id and session type through addDetails, and then
 * send it. The started variant takes the listen URI from the caller and sets no state.
 * sendCallback builds the URI from the session's listen host and port and also copies the
 * session's state.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.job.runner.entities.SessionStartedCallback;

public interface SessionCallbackService {
	
	public default void sendSessionStarted(final SessionInfo sessionInfo,
			final ListenUri listenUri) {
		
		final SessionStartedCallback sessionCallback = new SessionStartedCallback();
		sessionCallback.setListenUri(listenUri);
		sessionCallback.setMessage( "Session started and listening at "
				+ listenUri);
		addDetails(sessionInfo, sessionCallback);
		convertAndSend(sessionCallback);
	}

	public default void sendCallback(final SessionInfo sessionInfo, final String msg) {
		
		SessionCallback sessionCallback = new SessionCallback();
		ListenUri listenUri = new ListenUri();
		listenUri.setHost(sessionInfo.getListenHost());
		listenUri.setPort(sessionInfo.getListenPort());
		sessionCallback.setListenUri(listenUri);
		sessionCallback.setState(sessionInfo.getState());
		sessionCallback.setMessage(msg);
		addDetails(sessionInfo, sessionCallback);
		convertAndSend(sessionCallback);
	}
	
	public default void addDetails(final SessionInfo sessionInfo, final SessionCallback sessionCallback) {
	
		sessionCallback.setSessionId(sessionInfo.getSessionId());
		// The account id is carried in the callback's client id field.
		sessionCallback.setClientId(sessionInfo.getAccountId());
		sessionCallback.setSessionType(sessionInfo.getSessionType());
	}
	
	public void convertAndSend(final SessionCallback sessionCallback);
}
