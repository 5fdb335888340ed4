/*
 * Maps the start and progress calls onto SyncCallback's onDataReady, and the enabled and cancelled
 * checks onto isReady.
 */
package com.velbevik.listeners;

import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.SyncCallback;

/**
 * Receives the progress of a long job as {total, done} pairs, and the steps of extracting a
 * downloaded archive.
 */
public interface ProgressListener extends SyncCallback {

    void onExtracting(int total, GuideFileStatus status);

    void onExtractingProgress(int total, int done, GuideFileStatus status);

    /**
     * True while the job may go on.
     */
    default boolean isEnabled() {
        return isReady();
    }

    /**
     * Always the opposite of isEnabled().
     */
    default boolean isCancelled() {
        return !isReady();
    }

    default void onStart(int total, String title) {
        onDataReady(new int[] { total, 0 }, title, null);
    }

    /**
     * Note the order: onProgress(3, 10, t) sends {10, 3}, total first.
     */
    default void onProgress(int done, int total, String title) {
        onDataReady(new int[] { total, done }, title, null);
    }
}
