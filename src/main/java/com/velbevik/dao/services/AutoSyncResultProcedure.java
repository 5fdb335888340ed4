/*
 * Procedure callback that casts its argument to JSONObject and hands it to the owning service's
 * saveGrabAirports; any other argument type throws ClassCastException.
 */
package com.velbevik.dao.services;

import com.welsanix.sky.grabsdk.Procedure;

import org.json.JSONObject;

final class AutoSyncResultProcedure implements Procedure
{

    private final AutoSyncManadgerIntentService owner;

    public AutoSyncResultProcedure(AutoSyncManadgerIntentService owner)
    {
        this.owner = owner;
    }

    @Override
    public final void execute(Object obj)
    {
        owner.saveGrabAirports((JSONObject)obj);
    }
}
