/*
 * Holds a journal's fields. Its creation time is fixed when the object is built and can be read
 * but not changed.
 */
package com.velbevik.model;

import java.util.Date;

/**
 * A travel journal (ZJOURNAL), the book the journal entries belong to.
 */
public final class TripJournal {
	public int id;
	public String name;
	public boolean isMain;
	public int userId;
	public int idShare;
	public Date sharedAt;
	private final long createdAt = System.currentTimeMillis();

	public long getCreatedAt() {
		return createdAt;
	}
}
