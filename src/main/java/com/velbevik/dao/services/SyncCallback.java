/*
 * Callback pairing a readiness check with delivery of ids, a city and a GuideFileStatus.
 */
package com.velbevik.dao.services;

import com.velbevik.dao.db.GuideFileStatus;

public interface SyncCallback
{
    boolean isReady();

    void onDataReady(int[] id, String city, GuideFileStatus result);
}
