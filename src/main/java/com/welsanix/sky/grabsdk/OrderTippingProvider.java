/*
 * Sends an order's tipping outcome or star rating to the web service. Each of the three methods
 * builds its request data and appends a service name to WebserviceHandler's base URL. It then runs
 * a WebserviceHandler with the same flags, passing along the caller's procedure to receive the
 * JSON response. The no-tip and star-rating calls send query parameters over GET, while the tip
 * call posts a JSON body.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTippingProvider extends CursusBaseProvider {


    /////////////////////////
    //// public methods /////
    /////////////////////////

    public void saveNoTipping(FragmentActivity fa, String orderID, String email,
                                          Procedure<HttpGenericResponse<JSONObject>> postExecuteProcedure)
    {
        // The kobp value from WebserviceHandler goes with every request this class builds,
        // alongside the customer email and the order ID.
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("email", email);
        params.put("orderID", orderID);

        String abusiveLanguageURL = WebserviceHandler.getBaseURL() + "Cursus_SaveOrderNoTipping";

        new WebserviceHandler<>(JSONObject.class, fa, true, true, false, false, postExecuteProcedure)
                .execute(new HttpRequestGeneric(abusiveLanguageURL, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

    public void saveTipping(FragmentActivity fa, float tipPercentage, float storeTipAmount,
                            String tipTokenID, String orderID, String email,
                            Procedure<HttpGenericResponse<JSONObject>> postExecuteProcedure)
    {
        JSONObject tippingJSON = new JSONObject();
        try {
            // The value is formatted with two decimals and a US period, then substring drops the
            // first character, so 0.15 becomes "0.15" and is sent as ".15".
            String percentage = String.format(Locale.US, "%1$.02f", tipPercentage);
            percentage = percentage.substring(1, percentage.length());
            tippingJSON.put("kobp", WebserviceHandler.getKOBP());
            tippingJSON.put("tipPercentage", percentage);
            // Always sent with two decimals, so 3.5 is sent as "3.50"; the format always uses a
            // period as the decimal separator, whatever the default locale.
            tippingJSON.put("tipAmount", String.format(Locale.US, "%1$.02f", storeTipAmount));
            tippingJSON.put("btCardToken", tipTokenID);
            tippingJSON.put("orderID", orderID);
            tippingJSON.put("btNonce", "");
            tippingJSON.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestURL = WebserviceHandler.getBaseURL() + "Cursus_SaveOrderTipping";

        // Unlike the GET calls, params are null and the JSON text is sent as the body, with an
        // extra Boolean.TRUE argument to the request.
        new WebserviceHandler<>(JSONObject.class, fa, true, true, false, false, postExecuteProcedure)
                .execute(new HttpRequestGeneric(requestURL, null, tippingJSON.toString(), HttpRequestGeneric.RequestType.HTTP_POST,
                Boolean.TRUE));
    }

    public void saveOrderStarRating(FragmentActivity fa, String customerEmailAddress, String orderID,
                                           String storeWaypointId, String storeRating, String storeComment,
                                           Procedure<HttpGenericResponse<JSONObject>> postExecuteProcedure)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        // Besides the rating and the comment, only this call sends messageFormat "JSON" and the
        // store's waypoint ID.
        params.put("messageFormat", "JSON");
        params.put("email", customerEmailAddress);
        params.put("orderID", orderID);
        params.put("storeWaypointID", storeWaypointId);
        params.put("storeRating", storeRating );
        params.put("storeComment", storeComment);

        String ordersURL = WebserviceHandler.getBaseURL() + "Cursus_SaveOrderStarRating";

        new WebserviceHandler<>(JSONObject.class, fa, true, true, false, false, postExecuteProcedure)
                .execute(new HttpRequestGeneric(ordersURL, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

}
