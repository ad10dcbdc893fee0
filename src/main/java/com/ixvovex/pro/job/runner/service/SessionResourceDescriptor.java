/*
 * Holds the account, session type and ordered resource ids a session needs, and converts them to
 * and from a semicolon-separated string stored on the session. toString writes the account id,
 * then the type, then each resource id. fromResourceString splits that string and rebuilds the
 * descriptor, returning null on any parse failure. Equality and hashing cover all three fields,
 * and the order of resource ids matters.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.data.entities.SessionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes all the ClientAccount limited resources needed by a session. These
 * can include: - LEASE - SOLVER - REST (lumped together with LEASE) -
 * EXTERNAL_SERVICE
 * 
 */
public class SessionResourceDescriptor {

	// Only used for preserving the current state in the session info
	private static final String resourceSeparator = ";";

	private Long accountId;
	private SessionType sessionType;
	private List<Long> resourceIds;

	SessionResourceDescriptor(final Long accountId, final SessionType sessionType) {
		this.accountId = accountId;
		this.sessionType = sessionType;
		this.resourceIds = new ArrayList<>();
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes the caller makes to that
	 * list show up in this descriptor.
	 */
	SessionResourceDescriptor(final Long accountId, final SessionType sessionType, final List<Long> resourceIds) {
		this.accountId = accountId;
		this.sessionType = sessionType;
		this.resourceIds = resourceIds;
	}

	public List<Long> getResourceIds() {
		return resourceIds;
	}

	public void setResourceIds(final List<Long> resourceIds) {
		this.resourceIds = resourceIds;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(final SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(final Long accountId) {
		this.accountId = accountId;
	}

	/**
	 * Creates a string with current state. This only creates the unique list of
	 * account resources and is not meant for user displays
	 */
	@Override
	public String toString() {
		StringBuilder acquiredResources = new StringBuilder();
		acquiredResources.append(accountId);
		acquiredResources.append(resourceSeparator);
		acquiredResources.append(sessionType);

		// Example: account 7 with ids [3, 5] gives "7;T;3;5", where T is the type's string form;
		// with no ids the result is "7;T" with no trailing separator.
		if (!resourceIds.isEmpty()) {
			acquiredResources.append(resourceSeparator);
			for (int i = 0;;) {
				acquiredResources.append(resourceIds.get(i));
				i++;
				if (i < resourceIds.size()) {
					acquiredResources.append(resourceSeparator);
				} else {
					break;
				}
			}
		}
		return acquiredResources.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountId == null) ? 0 : accountId.hashCode());
		result = prime * result + ((sessionType == null) ? 0 : sessionType.hashCode());
		// Ids are folded in list order, matching equals, which compares the lists element by
		// element.
		for(Long resourceId : resourceIds) {
		    result = prime * result + resourceId.hashCode();
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SessionResourceDescriptor other = (SessionResourceDescriptor) obj;
        // accountId and sessionType are expected to be non-null on this object; a null here raises
        // NullPointerException instead of returning false.
        if (!accountId.equals(other.accountId))  {
            return false;
        }
        if (!sessionType.equals(other.sessionType)) {
            return false;
        }

        if (resourceIds.size() == other.resourceIds.size()) {
			for (int i = 0; i < resourceIds.size(); i++) {
				if (!resourceIds.get(i).equals(other.resourceIds.get(i))) {
					return false;
				}
			}
        } else {
        	return false;
        }

        return true;
	}
	
	/**
	 * Simple parser for the acquired resources, using the format from
	 * SessionResourceDescriptor.toString(); returns null if the string cannot be parsed
	 */
	public static SessionResourceDescriptor fromResourceString(final String acquiredResources) {
		try {
			if (acquiredResources == null || acquiredResources.isEmpty()) {
				return null;
			}

			// Round trip: "7;T;3;5" splits into four parts, the first two give the account and
			// type, and the rest become ids [3, 5]; the type part must be an enum constant name
			// for valueOf to accept it.
			String[] parts = acquiredResources.split(resourceSeparator);
			int i = 0;

			Long accountId = Long.parseLong(parts[i++]);
			SessionType sessionType = SessionType.valueOf(parts[i++]);

			List<Long> resourceIds = new ArrayList<>();
			while (i < parts.length) {
				resourceIds.add(Long.parseLong(parts[i++]));
			}

			return new SessionResourceDescriptor(accountId, sessionType, resourceIds);
		} catch (Exception e) {
			return null;
		}
	}
}
