/*
 * Requests journeys inside an airport from a remote web service, with one public method per way of
 * describing the start, an optional middle point and the end. Every method follows the same path.
 * It builds a query map with the KOBP value, a JSON message format and the airport and location
 * fields, then lets addCustomerInfoParams extend it. It joins the base URL with a fixed service
 * name and runs a GET through a new WebserviceHandler, which passes a JSONObject response to the
 * callback.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JourneyProvider extends CursusBaseProvider {

    /**
     * Start and end are both waypoint descriptions. The customer-info flags are false, true, true,
     * true, a pattern shared with the other start-waypoint method; the two coordinate methods pass
     * false, false, true, true instead.
     */
    public void getJourneyByStartWaypointToEndWaypointV10(final FragmentActivity fa, final String airportIdent, final String startWaypointDescription,
                                                          final String endWaypointDescription, boolean post, final Procedure<HttpGenericResponse<JSONObject>> callback)  {
        Map<String, String> queryParams;
        // fills the params HashMap
        queryParams = new HashMap<String, String>();

        // HashMap keeps no key order, so the order of these puts does not matter. The values
        // travel as the request's query parameters.
        queryParams.put("kobp", WebserviceHandler.getKOBP());
        queryParams.put("messageFormat", "JSON");
        queryParams.put("airportIdent",airportIdent);
        queryParams.put("startWaypointDescription", startWaypointDescription);
        queryParams.put("endWaypointDescription",endWaypointDescription);
        // Runs after the map is filled, receiving the same map instance along with the four flags.
        addCustomerInfoParams(queryParams, false, true, true, true);
        // build the url
        String baseURL = WebserviceHandler.getBaseURL();
        String webService = "Cursus_GetJourneyByStartWaypointToEndWaypointV10";
        // The service name is appended with no separator. A base URL ending in "/svc/" therefore
        // gives ".../svc/Cursus_GetJourneyByStartWaypointToEndWaypointV10".
        final String url = baseURL + webService;
        // create the client
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<>(JSONObject.class, fa, post, post, false, false, callback);
        // executes the request
        wsClient.execute(new HttpRequestGeneric(url, queryParams, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

    /**
     * Starts from a coordinate pair instead of a named waypoint. Latitude and longitude go out as
     * the strings given, with no parsing or range check here.
     */
    public void getJourneyByLatitudeLongitudeToEndWaypointV10(final FragmentActivity fa, final String airportIdent, final String latitude,
                                                              final String longitude, final String endWaypointDescription, boolean post, final Procedure<HttpGenericResponse<JSONObject>> callback) {
        Map<String, String> queryParams;
        // fills the params HashMap
        queryParams = new HashMap<String, String>();

        queryParams.put("kobp", WebserviceHandler.getKOBP());
        queryParams.put("messageFormat", "JSON");
        queryParams.put("airportIdent",airportIdent);
        queryParams.put("latitude", latitude);
        queryParams.put("longitude", longitude);
        queryParams.put("endWaypointDescription",endWaypointDescription);
        addCustomerInfoParams(queryParams, false, false, true, true);

        // build the url
        String baseURL = WebserviceHandler.getBaseURL();
        String webService = "Cursus_GetJourneyByLatitudeLongitudeToEndWaypointV10";
        final String url = baseURL + webService;
        // create the client
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<>(JSONObject.class, fa, post, post, false, false, callback);
        // executes the request
        wsClient.execute(new HttpRequestGeneric(url, queryParams, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

    /**
     * Adds a middle waypoint between the coordinate start and the end waypoint; otherwise the
     * steps match the two-point coordinate request.
     */
    public void getJourneyByLatitudeLongitudeToMiddleWaypointToEndWaypointV10(final FragmentActivity fa, final String airportIdent,
                                                                              final String latitude, final String longitude,
                                                                              final String middleWaypointDescription, final String endWaypointDescription,
                                                                              boolean post, final Procedure<HttpGenericResponse<JSONObject>> callback) {
        Map<String, String> queryParams;
        // fills the params HashMap
        queryParams = new HashMap<String, String>();

        queryParams.put("kobp", WebserviceHandler.getKOBP());
        queryParams.put("messageFormat", "JSON");
        queryParams.put("airportIdent",airportIdent);
        queryParams.put("latitude", latitude);
        queryParams.put("longitude", longitude);
        queryParams.put("middleWaypointDescription",middleWaypointDescription);
        queryParams.put("endWaypointDescription",endWaypointDescription);
        addCustomerInfoParams(queryParams, false, false, true, true);

        // build the url
        String baseURL = WebserviceHandler.getBaseURL();
        String webService = "Cursus_GetJourneyByLatitudeLongitudeToMiddleWaypointToEndWaypointV10";
        final String url = baseURL + webService;
        // create the client
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<>(JSONObject.class, fa, post, post, false, false, callback);
        // executes the request
        wsClient.execute(new HttpRequestGeneric(url, queryParams, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

    /**
     * Three-waypoint form of the first method. Its service name has no V10 suffix, unlike the
     * other three.
     */
    public void getJourneyByStartWaypointToMiddleWaypointToEndWaypoint(final FragmentActivity fa, final String airportIdent,
                                                                       final String startWaypointDescription,
                                                                       final String middleWaypointDescription,
                                                                       final String endWaypointDescription,
                                                                       boolean post, final Procedure<HttpGenericResponse<JSONObject>> callback) {
        Map<String, String> queryParams;
        // fills the params HashMap
        queryParams = new HashMap<String, String>();

        queryParams.put("kobp", WebserviceHandler.getKOBP());
        queryParams.put("messageFormat", "JSON");
        queryParams.put("airportIdent",airportIdent);
        queryParams.put("startWaypointDescription", startWaypointDescription);
        queryParams.put("middleWaypointDescription",middleWaypointDescription);
        queryParams.put("endWaypointDescription",endWaypointDescription);
        addCustomerInfoParams(queryParams, false, true, true, true);

        // build the url
        String baseURL = WebserviceHandler.getBaseURL();
        String webService = "Cursus_GetJourneyByStartWaypointToMiddleWaypointToEndWaypoint";
        final String url = baseURL + webService;
        // create the client
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<>(JSONObject.class, fa, post, post, false, false, callback);
        // executes the request
        wsClient.execute(new HttpRequestGeneric(url, queryParams, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }
}
