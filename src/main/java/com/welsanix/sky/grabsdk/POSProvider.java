/*
 * Asks the server whether one inventory item is available at a given store. Parameters go as a GET
 * query with the shared kobp value and JSON format, and the JSON reply reaches the caller through
 * the callback handed to WebserviceHandler.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class POSProvider extends CursusBaseProvider {
	

    /**
     * Check the availability of a specific item.
     * @param callingActivity Activity invoked
     * @param storeWaypointID Key of the store.
     * @param inventoryItemID Key of the item.
     * @param showProgress Show progress on the UI.
     * @param cb Result callback.
     */
    public void checkInventoryAvailability(FragmentActivity callingActivity, String storeWaypointID, String inventoryItemID, boolean showProgress, Procedure<HttpGenericResponse<JSONObject>> cb) {
        Map<String, String> params = new HashMap<>();

        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");

        params.put("storeWaypointID", storeWaypointID);
        params.put("inventoryItemID", inventoryItemID);

        String endpoint = WebserviceHandler.getBaseURL() + "CursusPOS_CheckInventoryAvailability";
        // showProgress is passed for two of the handler's flags, so one switch controls both; the
        // other two flags are always false.
        WebserviceHandler<JSONObject> serviceHandler = new WebserviceHandler<JSONObject>(JSONObject.class, callingActivity, showProgress, showProgress, false, false, cb);
        serviceHandler.execute(new HttpRequestGeneric(endpoint, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }


}
