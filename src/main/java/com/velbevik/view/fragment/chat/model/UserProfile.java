package com.velbevik.view.fragment.chat.model;

import com.velbevik.tools.StringUtils;

import java.util.Map;

public class UserProfile {

	/**
	 * Model class
	 * <p>
	 * Represents the stored information about users (inside the 'users' node of the Firestore Database
	 */

	public String firstName;
	public String lastName;
	public String userName;
	public String uid;
	public Map<String, Map<String, Object>> threads;
	public Map<String, Boolean> hasLoggedIn;

	public UserProfile(String firstName, String lastName, String username, String uid, Map<String, Boolean> hasLoggedIn) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.userName = username;
		this.uid = uid;
		this.hasLoggedIn = hasLoggedIn;
	}

	public UserProfile() {
		// Default constructor required for deserialization of Firestore documents
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Map<String, Map<String, Object>> getThreads() {
		return threads;
	}

	public void setThreads(Map<String, Map<String, Object>> threads) {
		this.threads = threads;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UserProfile) {
			UserProfile other = (UserProfile) o;

			// Identity is the uid, case-insensitive. A null uid on this side compares as "", and a
			// null uid on the other side never matches, because equalsIgnoreCase returns false for
			// null.
			return StringUtils.nullToEmpty(uid).equalsIgnoreCase(other.uid);
		}

		return false;
	}

	/**
	 * Is the current user a tour leader?
	 *
	 * @param voyageID The DB id of the current voyage
	 * @return True if the thread entry stored under the voyage ID has the value 2. False otherwise
	 */
	public boolean isTourLeader(String voyageID) {
		// threads maps voyageID -> (threadID -> number). The entry whose thread key equals the
		// voyage ID itself is read as the wall entry; createChatThread writes 1 for ordinary
		// entries, and 2 marks a tour leader.
		if (threads != null) {
			Map<String, Object> currentVoyageThreads = threads.get(voyageID);
			if (currentVoyageThreads == null) {
				return false;
			}

			Object wallThreadID = currentVoyageThreads.get(voyageID);
			if (wallThreadID == null) {
				return false;
			}

			// Going through toString accepts any numeric type Firestore returns (usually Long). A
			// non-numeric value throws NumberFormatException.
			return Long.valueOf(wallThreadID.toString()) == 2L;
		}

		return false;
	}
}
