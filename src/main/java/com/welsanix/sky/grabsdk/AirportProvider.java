/*
 * Wraps three GET calls of the Cursus service. Each method builds a parameter map with the KOBP
 * value, the JSON message format and its own arguments. It then has addCustomerInfoParams add the
 * shared fields, appends the service name to the base URL, and runs the request through a new
 * WebserviceHandler that delivers the reply to the given procedure. Only the airport-information
 * call returns its handler.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Airport calls of the Cursus service: the airports where ordering is active, the stores active
 * at one airport, and the full information (terminals, waypoints, stores) of one airport.
 */
public class AirportProvider extends CursusBaseProvider {

    public AirportProvider() {
        super();
    }

    /**
     * The reply lists the active airports under "airportIdents".
     */
    public void grabActiveAirports(FragmentActivity activity, boolean showProgressDialog, Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        // Flags (false, false, true, true): only the device type and SDK version are added; no
        // customer email and no location.
        addCustomerInfoParams(params, false, false, true, true);

        String url = WebserviceHandler.getBaseURL() + "Cursus_GetGrabActiveAirports";
        // No handle is returned here, unlike the airport-information call.
        new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure)
                .execute(new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

    public void getGrabActiveStoresByAirport(FragmentActivity activity, String airportIdent, boolean isEnabled, boolean showProgressDialog, Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("airportIdent", airportIdent);
        // Sent as the text "true" or "false".
        params.put("isEnabled", String.valueOf(isEnabled));
        addCustomerInfoParams(params, false, false, true, true);

        String url = WebserviceHandler.getBaseURL() + "Cursus_GetGrabActiveStoresByAirport";
        new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure)
                .execute(new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

    public WebserviceHandler<JSONObject> getAirportInformationByAirportIdentV3(FragmentActivity activity, String email, String airportIdent, int airportVersion,
                                                                               boolean showProgressDialog, Procedure<HttpGenericResponse<JSONObject>> procedure) {
        // Delegates with a null request tag.
        return getAirportInformationByAirportIdentV3(activity, email, airportIdent, airportVersion, showProgressDialog, null, procedure);
    }

    /**
     * @param airportVersion the version of the airport that the device holds in its cache (0 for none)
     * @param requestTag     queue tag of the call
     * @return the running call, so that the caller can cancel it
     */
    public WebserviceHandler<JSONObject> getAirportInformationByAirportIdentV3(FragmentActivity activity, String email, String airportIdent, int airportVersion,
                                                                               boolean showProgressDialog, String requestTag, Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("airportIdent", airportIdent);
        // Sent as text, e.g. a cached version 3 becomes "3", and 0 when nothing is cached.
        params.put("grabAirportVersion", String.valueOf(airportVersion));
        // Unlike the two calls above, this one also sends the last stored location fix, when both
        // coordinates exist.
        addCustomerInfoParams(params, false, true, true, true);

        String url = WebserviceHandler.getBaseURL() + "Cursus_GetAirportInformationByAirportIdentV3";
        WebserviceHandler<JSONObject> handler = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        // Only this call passes the extra Boolean.TRUE to the request and a tag to execute, so the
        // tag can identify the queued call.
        handler.execute(new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET, Boolean.TRUE), requestTag);
        return handler;
    }
}
