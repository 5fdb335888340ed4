/*
 * Wraps the order endpoints of a remote web service. Each method builds an endpoint URL from
 * WebserviceHandler.getBaseURL() plus a fixed endpoint name and attaches the kobp value and the
 * call's parameters. It then runs a WebserviceHandler that hands the parsed JSONObject response to
 * the caller's callback. The two save methods and getShoppingCartTaxFree POST a JSON body; the
 * others send a string map through an HTTP GET. Only getShoppingCartTaxFree inspects the response,
 * writing the returned cost and cart token into the cart before the callback runs.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderProvider extends CursusBaseProvider {
    /**
     * Adds kobp to the caller's own object, replacing any earlier value under that key, so the
     * caller sees the change. The object must be non-null, because its toString() becomes the
     * request body.
     */
    public void saveOrderV2(FragmentActivity activity, JSONObject object, boolean cancelable,
                            Procedure<HttpGenericResponse<JSONObject>> callBack) {
        String method = WebserviceHandler.getBaseURL() + "Cursus_SaveOrderV3";
        
        // Any exception from put is swallowed, so the request is still sent, in that case without
        // kobp.
        try {
	                object.put("kobp", WebserviceHandler.getKOBP());
	        } catch (Exception ex) {}
        
        
        // The cancelable flag fills both of the handler's first two boolean options.
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,activity, cancelable, cancelable, false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, null, object.toString(), HttpRequestGeneric.RequestType.HTTP_POST, Boolean.TRUE);
        svc.execute(h);
    }

    /**
     * Same flow as saveOrderV2 against the guest-checkout endpoint, including adding kobp to the
     * caller's object.
     */
    public void saveGuestCheckoutOrderV2(FragmentActivity activity, JSONObject object, boolean cancelable,
                                         Procedure<HttpGenericResponse<JSONObject>> callBack) {
        String method = WebserviceHandler.getBaseURL() + "Cursus_SaveGuestCheckoutOrderV3";
        
        try {
                object.put("kobp", WebserviceHandler.getKOBP());
        } catch (Exception ex) {}
        
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                activity, cancelable, cancelable,
                false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, null, object.toString(), HttpRequestGeneric.RequestType.HTTP_POST, Boolean.TRUE);
        svc.execute(h);
    }

    /**
     * Sends kobp, the JSON message format, the email and the order id as GET parameters; the map
     * keys must match the names the endpoint reads, such as orderID.
     */
    public void cancelHoldOrder(FragmentActivity activity, String email, String orderId, boolean cancelable,
                                Procedure<HttpGenericResponse<JSONObject>> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("kobp", WebserviceHandler.getKOBP());
        map.put("messageFormat", "JSON");
        map.put("email", email);
        map.put("orderID", orderId);
        String method = WebserviceHandler.getBaseURL() + "Cursus_CancelHoldOrder";
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                activity, cancelable, cancelable,
                false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, map, null, HttpRequestGeneric.RequestType.HTTP_GET);
        svc.execute(h);
    }

    /**
     * Differs from cancelHoldOrder only in the endpoint name.
     */
    public void SaveHoldOrderToActiveOrder(FragmentActivity activity, String email, String orderId, boolean cancelable,
                                           Procedure<HttpGenericResponse<JSONObject>> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("kobp", WebserviceHandler.getKOBP());
        map.put("messageFormat", "JSON");
        map.put("email", email);
        map.put("orderID", orderId);
        String method = WebserviceHandler.getBaseURL() + "Cursus_SaveHoldOrderToActiveOrderV3";
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                activity, cancelable, cancelable,
                false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, map, null, HttpRequestGeneric.RequestType.HTTP_GET);
        svc.execute(h);
    }

    /**
     * Requests order history by email alone, with no paging parameters.
     */
    public void getOrderHistoryV2(FragmentActivity activity, String email, boolean cancelable, Procedure<HttpGenericResponse<JSONObject>> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("kobp", WebserviceHandler.getKOBP());
        map.put("messageFormat", "JSON");
        map.put("email", email);
        String method = WebserviceHandler.getBaseURL() + "Cursus_GetOrderHistoryV2";
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                activity, cancelable, cancelable,
                false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, map, null, HttpRequestGeneric.RequestType.HTTP_GET);
        svc.execute(h);
    }

    /**
     * Paged variant that sends both numbers as decimal strings. For example, start index 20 with
     * 10 records sends orderHistoryStartIndex=20 and orderHistoryRequestedNumberOfRecords=10. No
     * range check is made here, so zero or negative values go to the server unchanged.
     */
    public void getOrderHistoryV3(FragmentActivity activity, String email, int orderHistoryStartIndex, int numberOfRecords, boolean cancelable, Procedure<HttpGenericResponse<JSONObject>> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("kobp", WebserviceHandler.getKOBP());
        map.put("messageFormat", "JSON");
        map.put("email", email);
        map.put("orderHistoryStartIndex", Integer.toString(orderHistoryStartIndex));
        map.put("orderHistoryRequestedNumberOfRecords", Integer.toString(numberOfRecords));
        String method = WebserviceHandler.getBaseURL() + "Cursus_GetOrderHistoryV3";
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                activity, cancelable, cancelable,
                false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, map, null, HttpRequestGeneric.RequestType.HTTP_GET);
        svc.execute(h);
    }

    /**
     * Same parameters as getOrderHistoryV2, sent to the active-order endpoint.
     */
    public void getActiveOrderHistoryV3(FragmentActivity activity, String email, boolean cancelable, Procedure<HttpGenericResponse<JSONObject>> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("kobp", WebserviceHandler.getKOBP());
        map.put("messageFormat", "JSON");
        map.put("email", email);
        String method = WebserviceHandler.getBaseURL() + "Cursus_GetActiveOrderHistoryV3";
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                activity, cancelable, cancelable,
                false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, map, null, HttpRequestGeneric.RequestType.HTTP_GET);
        svc.execute(h);
    }

    /**
     * Looks orders up by id instead of email; arrOrderIDs is sent as one parameter exactly as
     * given, so the caller is responsible for formatting the id list.
     */
    public void getActiveOrderHistoryV3_LocalOrderHistory(FragmentActivity activity, String arrOrderIDs, boolean cancelable, Procedure<HttpGenericResponse<JSONObject>> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("kobp", WebserviceHandler.getKOBP());
        map.put("messageFormat", "JSON");
        map.put("arrOrderIDs", arrOrderIDs);
        String method = WebserviceHandler.getBaseURL() + "GetActiveOrderHistoryV3_LocalOrderHistory";
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                activity, cancelable, cancelable,
                false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, map, null, HttpRequestGeneric.RequestType.HTTP_GET);
        svc.execute(h);
    }

    /**
     * Same parameters as getActiveOrderHistoryV3_LocalOrderHistory, sent to the order-array
     * endpoint.
     */
    public void getOrderHistoryByOrderArray(FragmentActivity activity, String arrOrderIDs, boolean cancelable, Procedure<HttpGenericResponse<JSONObject>> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("kobp", WebserviceHandler.getKOBP());
        map.put("messageFormat", "JSON");
        map.put("arrOrderIDs", arrOrderIDs);
        String method = WebserviceHandler.getBaseURL() + "Cursus_GetOrderHistoryByOrderArrayV3";
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                activity, cancelable, cancelable,
                false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, map, null, HttpRequestGeneric.RequestType.HTTP_GET);
        svc.execute(h);
    }

    /**
     * The context must be a FragmentActivity, because it is cast to one for the handler, and both
     * boolean options that other methods take from cancelable are fixed to true. The callback and
     * cart are held through weak references inside the response handler, so the handler does
     * nothing once either has been garbage-collected.
     */
    public void getShoppingCartTaxFree(Context context, GrabCart cart, Procedure<HttpGenericResponse<JSONObject>> callBack) {
        final WeakReference<Procedure<HttpGenericResponse<JSONObject>>> weakCallback = new WeakReference<Procedure<HttpGenericResponse<JSONObject>>>(callBack);
        final WeakReference<GrabCart> weakCart = new WeakReference<GrabCart>(cart);
        String method = WebserviceHandler.getBaseURL() + "Cursus_GetShoppingCartTaxFee";
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                (FragmentActivity) context, true, true,
                false, false, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> jsonObjectHttpGenericResponse) {
                // On success (Error is null), the cart's order cost is replaced with one parsed
                // from the response and the cart token is copied from it. The callback then
                // receives the response whether the call succeeded or failed.
                if (weakCallback.get() != null && weakCart.get() != null) {
                    if (jsonObjectHttpGenericResponse.Error == null) {
                        GrabCart cart = weakCart.get();
                        cart.setOrderCost(new GrabOrderCostTaxFee(jsonObjectHttpGenericResponse.ResponseObject));
                        cart.setCartToken(cart.getOrderCost().getCartToken());
                    }
                    callBack.execute(jsonObjectHttpGenericResponse);
                }
            }
        });
        // The body is built from the cart as it stands when this method runs; changes made to the
        // cart afterwards are not sent.
        HttpRequestGeneric h = new HttpRequestGeneric(method, null, cart.buildOrderRequest(false, null).toString(), HttpRequestGeneric.RequestType.HTTP_POST, Boolean.TRUE);
        svc.execute(h);
    }

    /**
     * Unlike the lookup methods, sends no messageFormat parameter. The boolean flag is sent as the
     * literal string true or false, and the handler's two boolean options are fixed to true.
     */
    public void sendOrderConfirmation(FragmentActivity activity, String email, String orderID, boolean bExpensifyCC, Procedure<HttpGenericResponse<JSONObject>> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("kobp", WebserviceHandler.getKOBP());
        map.put("email", email);
        map.put("orderID", orderID);
        map.put("bExpensifyCC", bExpensifyCC ? "true" : "false");
        String method = WebserviceHandler.getBaseURL() + "Cursus_SendCustomerOrderConfirmation";
        WebserviceHandler<JSONObject> svc = new WebserviceHandler<JSONObject>(JSONObject.class,
                activity, true, true,
                false, false, callBack);
        HttpRequestGeneric h = new HttpRequestGeneric(method, map, null, HttpRequestGeneric.RequestType.HTTP_GET);
        svc.execute(h);
    }
}
