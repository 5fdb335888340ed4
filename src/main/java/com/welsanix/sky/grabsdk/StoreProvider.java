/*
 * Sends the store inventory request to the Cursus service. The caller's email, the store waypoint
 * and the shared request fields go out as query parameters, and the parsed JSON reply is handed to
 * the caller's procedure.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Store calls of the Cursus service.
 */
public class StoreProvider extends CursusBaseProvider {

    public StoreProvider() {
        super();
    }

    /**
     * The reply is the store with its categories, inventory titles and items.
     */
    public void getStoreInventory(FragmentActivity activity, String email, String storeWaypointID, boolean showProgressDialog, Procedure<HttpGenericResponse<JSONObject>> procedure) {
        // The parameters are sent as an HTTP GET. The addCustomerInfoParams flags choose which
        // customer details are added on top of the fixed fields. The showProgressDialog flag is
        // passed to the handler twice, so one caller choice drives both of those handler settings.
        Map<String, String> params = new HashMap<>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("storeWaypointID", storeWaypointID);
        addCustomerInfoParams(params, false, false, true, true);

        String url = WebserviceHandler.getBaseURL() + "Cursus_GetStoreInventoryV3";
        new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure)
                .execute(new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET, Boolean.TRUE));
    }
}
