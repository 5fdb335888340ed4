/*
 * Joins SyncCallback and Runnable in one type without adding members.
 */
package com.velbevik.dao.services;

public interface SyncTask
	extends SyncCallback, Runnable {
	

}
