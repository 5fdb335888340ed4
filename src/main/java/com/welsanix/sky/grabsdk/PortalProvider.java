/*
 * Sends three logging calls to the portal service: a view of an inventory item, a held order, and
 * an order cancelled in the app. Each builds a GET query from the shared kobp value, JSON format,
 * the store key and one item-specific value, adds customer information, and runs one
 * WebserviceHandler request whose JSON reply goes to the callback. The methods differ only in the
 * endpoint name and in whether the second value is an inventory item key or an order detail.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PortalProvider extends CursusBaseProvider {

    /**
     * Log a view of an inventory item.
     * @param callingActivity Activity invoked
     * @param storeWaypointID Key of store.
     * @param inventoryItemID Key of inventory item.
     * @param showProgress Whether or not you want to show a progress bar on the UI.
     * @param cb Result callback.
     */
    public void logInventoryItemView(FragmentActivity callingActivity, String storeWaypointID, String inventoryItemID, boolean showProgress, Procedure<HttpGenericResponse<JSONObject>> cb) {
        Map<String, String> params = new HashMap<>();

        // kobp is read from WebserviceHandler.getKOBP() on every call, so it follows whatever
        // value the handler holds when the request is built.
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");

        params.put("storeWaypointID", storeWaypointID);
        params.put("inventoryItemID", inventoryItemID);

        // Only the last customer-info flag is set here, unlike the partner call that sets all
        // four; the other two log methods make the same choice.
        addCustomerInfoParams(params, false, false, false, true);

        String endpoint = WebserviceHandler.getBaseURL() + "CursusPortal_LogInventoryItemView";
        // showProgress drives two handler flags at once; the remaining two are always false in all
        // three methods.
        WebserviceHandler<JSONObject> serviceHandler = new WebserviceHandler<JSONObject>(JSONObject.class, callingActivity, showProgress, showProgress, false, false, cb);
        serviceHandler.execute(new HttpRequestGeneric(endpoint, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

    /**
     * Log a held order.
     * @param callingActivity Activity invoked
     * @param storeWaypointID Key of store.
     * @param encodedOrderDetail Order detail.
     * @param showProgress If you wish to show a UI spinner during call.
     * @param cb Result callback.
     */
    public void saveLogHoldOrder(FragmentActivity callingActivity, String storeWaypointID, String encodedOrderDetail, boolean showProgress, Procedure<HttpGenericResponse<JSONObject>> cb) {
        Map<String, String> params = new HashMap<>();

        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");

        params.put("storeWaypointID", storeWaypointID);
        // The value goes into the query unchanged; this method does no encoding of its own.
        params.put("orderDetail", encodedOrderDetail);
        addCustomerInfoParams(params, false, false, false, true);

        // Held orders and app cancels send the same parameter set and differ only in this endpoint
        // name.
        String endpoint = WebserviceHandler.getBaseURL() + "CursusPortal_SaveLogHoldOrder";
        WebserviceHandler<JSONObject> serviceHandler = new WebserviceHandler<JSONObject>(JSONObject.class, callingActivity, showProgress, showProgress, false, false, cb);
        serviceHandler.execute(new HttpRequestGeneric(endpoint, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

    /**
     * Log an order cancelled in the app.
     * @param callingActivity   Activity invoked
     * @param storeWaypointID   Key of store.
     * @param encodedOrderDetail Order detail.
     * @param showProgress Whether or not you want to show a progress bar on the UI.
     * @param cb Result callback.
     */
    public void saveLogAppCancel(FragmentActivity callingActivity, String storeWaypointID, String encodedOrderDetail, boolean showProgress, Procedure<HttpGenericResponse<JSONObject>> cb) {
        Map<String, String> params = new HashMap<>();

        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");

        params.put("storeWaypointID", storeWaypointID);
        // Same orderDetail key as saveLogHoldOrder, so the two logs are told apart by endpoint
        // alone.
        params.put("orderDetail", encodedOrderDetail);

        addCustomerInfoParams(params, false, false, false, true);

        String endpoint = WebserviceHandler.getBaseURL() + "CursusPortal_SaveLogAppCancel";
        WebserviceHandler<JSONObject> serviceHandler = new WebserviceHandler<JSONObject>(JSONObject.class, callingActivity, showProgress, showProgress, false, false, cb);
        serviceHandler.execute(new HttpRequestGeneric(endpoint, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }
}
