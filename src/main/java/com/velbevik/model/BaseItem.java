/*
 * Abstract base type combining SyncTask and ProgressListener; it adds no members of its own.
 */
package com.velbevik.model;

import com.velbevik.dao.services.SyncTask;
import com.velbevik.listeners.ProgressListener;

public abstract class BaseItem implements SyncTask, ProgressListener {
}
