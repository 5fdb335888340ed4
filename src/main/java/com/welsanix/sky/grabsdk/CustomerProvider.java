/*
 * Wraps a set of remote "Cursus_" endpoints for customer accounts, promotions, login, SMS
 * verification and tracking, with one method per endpoint that builds a request and hands it off.
 * Each method follows the same path: it joins WebserviceHandler.getBaseURL() with an endpoint name
 * and packs the inputs. GET requests carry a parameter map, and POST requests carry a string body.
 * It then creates a new JSONObject-typed WebserviceHandler around the caller's activity and
 * procedure and calls execute. No method keeps state between calls, so every request gets its own
 * handler and none is shared. Results reach the caller only through the procedure, since every
 * method returns void.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Declares no fields of its own, so its methods can be called in any order and any number of times
 * without affecting one another.
 */
public class CustomerProvider extends CursusBaseProvider {

    /**
     * Sends the email as a GET parameter next to the "kobp" and "messageFormat" entries that every
     * GET in this class carries. The same showProgressDialog value goes into both the third and
     * fourth handler arguments, while the last two handler arguments are false in every method
     * here.
     */
    public void getCustomer (final FragmentActivity activity, String email, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        // "kobp" is read from WebserviceHandler on each call rather than stored, so a value
        // changed there is used by the next request.
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);

        String url = WebserviceHandler.getBaseURL() + "Cursus_GetCustomer";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        // execute is called once on a freshly built handler, and neither the handler nor the
        // request is kept afterwards, so nothing in this class can cancel or repeat the call.
        wsClient.execute(requestGeneric);
    }

    /**
     * Uses the same parameter set and handler setup as getCustomer, and only the endpoint name
     * differs, so a change to the shared parameters has to be repeated in each of these methods.
     */
    public void getCustomerFavorite (final FragmentActivity activity, final String email, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);

        String url = WebserviceHandler.getBaseURL() + "Cursus_GetCustomerFavorite";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Login is sent as a POST with no parameter map: Gson serializes the whole request object into
     * the body, so the field names of CursusLoginRequest become the JSON keys, and no "kobp" or
     * "messageFormat" entry is added here.
     */
    public void customerLoginCursusAccount_POST (final FragmentActivity activity, CursusLoginRequest request, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        String url = WebserviceHandler.getBaseURL() + "Cursus_CustomerLoginCursusAccount_POST";

        Gson gson = new Gson();
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        // A null parameter map plus a string body is how every POST in this class is formed; the
        // GETs do the reverse, with a map and a null body.
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, null, gson.toJson(request), HttpRequestGeneric.RequestType.HTTP_POST);
        wsClient.execute(requestGeneric);
    }

    /**
     * Sends only the email with the two fixed entries, and the JSON reply is passed to procedure
     * without being read by this class.
     */
    public void customerPasswordResetRequest (final FragmentActivity activity, final String email, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);

        String url = WebserviceHandler.getBaseURL() + "Cursus_CustomerPasswordResetRequest";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Sends the three string values as given and turns the isAppliedToAccount flag into literal
     * text.
     */
    public void validateCustomerPromotion (final FragmentActivity activity, String email, String promotionCode, String storeWaypointID, boolean isAppliedToAccount, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("promotionCode", promotionCode);
        params.put("storeWaypointID", storeWaypointID);
        // For example, isAppliedToAccount = false puts the entry isAppliedToAccount with the value
        // "false" into the map, and true gives "true".
        params.put("isAppliedToAccount", isAppliedToAccount ? "true" : "false");

        String url = WebserviceHandler.getBaseURL() + "Cursus_ValidatePromotion";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Creation and the update below both take a CursusCreateAccountRequest and serialize it the
     * same way; only the endpoint name differs between them.
     */
    public void customerCreateCursusAccount_POST (final FragmentActivity activity, CursusCreateAccountRequest request, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        String url = WebserviceHandler.getBaseURL() + "Cursus_CustomerCreateCursusAccount_POST";

        Gson gson = new Gson();
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, null, gson.toJson(request), HttpRequestGeneric.RequestType.HTTP_POST);
        wsClient.execute(requestGeneric);
    }

    /**
     * Takes the create-request type, so any field added to CursusCreateAccountRequest is sent by
     * both the create and the update call.
     */
    public void customerUpdateCursusAccount_POST (final FragmentActivity activity, CursusCreateAccountRequest request, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        String url = WebserviceHandler.getBaseURL() + "Cursus_CustomerUpdateCursusAccount_POST";

        Gson gson = new Gson();
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, null, gson.toJson(request), HttpRequestGeneric.RequestType.HTTP_POST);
        wsClient.execute(requestGeneric);
    }

    /**
     * The three preference values are strings forwarded as given, unlike
     * validateCustomerPromotion, which turns a boolean into "true" or "false", so the caller
     * decides the exact text sent.
     */
    public void saveCustomerMessagePreference (final FragmentActivity activity, final String email, String bTextMessage, String bNotificationMessage, String notificationID, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("bTextMessage", bTextMessage);
        params.put("bNotificationMessage", bNotificationMessage);
        params.put("notificationID", notificationID);

        String url = WebserviceHandler.getBaseURL() + "Cursus_SaveCustomerMessagePreference";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Has no showProgressDialog argument; the handler is built with true in both of those
     * positions, the same as the other GETs called with showProgressDialog = true.
     */
    public void getCustomerQuickValidation (final FragmentActivity activity, String email, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);

        String url = WebserviceHandler.getBaseURL() + "Cursus_GetCustomerQuickValidation";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, true, true, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
   }

    /**
     * The signature lists promotionAppDisplayID before phoneCountry, the reverse of the order they
     * are put in the map. Since every argument here is a String, two swapped arguments would still
     * compile and be sent under the wrong keys, so callers must follow the signature.
     */
    public void customerAuthenticateFacebook (final FragmentActivity activity, String email, String firstName, String lastName, String facebookUserID, String mobilePhone, String promotionAppDisplayID, String phoneCountry, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("facebookUserID", facebookUserID);
        params.put("mobilePhone", mobilePhone);
        params.put("phoneCountry",phoneCountry);
        params.put("promotionAppDisplayID",promotionAppDisplayID);

        // The endpoint name ends in "V3", and changing it points every caller of this method at a
        // different server endpoint.
        String url = WebserviceHandler.getBaseURL() + "Cursus_CustomerAuthenticateFacebookV3";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Sends email and facebookUserID together. HashMap accepts a null value for either, and how a
     * null entry is encoded is left to WebserviceHandler.
     */
    public void customerMobilePhoneByFacebookV3 (final FragmentActivity activity, String email, String facebookUserID, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("facebookUserID", facebookUserID);

        String url = WebserviceHandler.getBaseURL() + "Cursus_GetCustomerMobilePhoneByFacebookV3";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Of all the GETs in this class, this is the only one whose parameters leave out the email;
     * facebookUserID is the sole value the caller supplies.
     */
    public void checkForExistingFacebookEmail (final FragmentActivity activity, String facebookUserID, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("facebookUserID", facebookUserID);

        String url = WebserviceHandler.getBaseURL() + "Cursus_CheckForExistingFacebookEmail";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Sends a raw, non-JSON body made of accountId and image joined by a single "|". For example,
     * accountId "42" and image "abc" become the body "42|abc". Nothing in either string is escaped
     * or encoded here.
     */
    public void saveAccountImage (final FragmentActivity activity, String accountId, String image, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {

        String data = accountId + "|" + image;
        String url = WebserviceHandler.getBaseURL() + "Cursus_SaveAccountImage";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, null, data, HttpRequestGeneric.RequestType.HTTP_POST);
        wsClient.execute(requestGeneric);
    }

    /**
     * Has no showProgressDialog argument and passes false in all four boolean handler positions,
     * the same as the other methods called with showProgressDialog = false.
     */
    public void customer_Track_SaveCreateCustomerID (final FragmentActivity activity, String email, String deviceUniqueKey, String deviceType, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("deviceUniqueKey", deviceUniqueKey);
        params.put("deviceType", deviceType);

        String url = WebserviceHandler.getBaseURL() + "Cursus_Track_SaveCreateCustomerID";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, false, false, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Sends customerID along with email and deviceUniqueKey, while the method above sends
     * deviceType in that place.
     */
    public void customer_Track_UpdateEmailByCustomerID (final FragmentActivity activity, String email, String deviceUniqueKey, String customerID, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("deviceUniqueKey", deviceUniqueKey);
        params.put("customerID", customerID);

        String url = WebserviceHandler.getBaseURL() + "Cursus_Track_UpdateEmailByCustomerID";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, false, false, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Unlike the other POSTs, the body is the caller's own JSONObject with "kobp" written into it
     * in place. The caller's object still holds that key after the call, and any "kobp" value it
     * already had is overwritten.
     */
    public void customer_Track_SaveTrackByCustomerID (final FragmentActivity activity, JSONObject user, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        String url = WebserviceHandler.getBaseURL() + "Cursus_Track_SaveTrackByCustomerID";
        // An exception from put is caught and ignored, so the request is still sent, without the
        // key if the put failed.
        try {
            user.put("kobp",WebserviceHandler.getKOBP());
        } catch (Exception e) {}
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, false, false, false, false, procedure);
        // This is the only request in this class built with the five-argument HttpRequestGeneric
        // constructor and a trailing true; what that flag changes is decided inside
        // HttpRequestGeneric.
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, null, user.toString(), HttpRequestGeneric.RequestType.HTTP_POST, true);
        wsClient.execute(requestGeneric);
    }

    /**
     * Sends both permission flags as "true"/"false" text. For example, locationPermission true and
     * receivePromotions false yield locationPermission=true and receivePromotions=false. The
     * handler flags are fixed at false because there is no showProgressDialog argument.
     */
    public void cursus_EULegalAcceptanceWithEmail (FragmentActivity activity, String email, boolean locationPermission, boolean receivePromotions, Procedure<HttpGenericResponse<JSONObject>> procedure) {
        String url = WebserviceHandler.getBaseURL() + "Cursus_EULegalAcceptance";
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("locationPermission", locationPermission ? "true" : "false");
        params.put("receivePromotions", receivePromotions ? "true" : "false");
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, false, false, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Sends the phone as two separate values, country and number, next to the email, to an
     * endpoint whose name ends in "_V2".
     */
    public void CustomerSendVerificationRequestSMS (final FragmentActivity activity, String email, String mobilePhoneCountry, String mobilePhone, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("mobilePhoneCountry", mobilePhoneCountry);
        params.put("mobilePhone", mobilePhone);

        String url = WebserviceHandler.getBaseURL() + "Cursus_CustomerSendVerificationRequestSMS_V2";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * Carries the same email and phone fields as CustomerSendVerificationRequestSMS plus
     * validationCodeMobilePhone, so both calls take the phone values in the same argument order.
     */
    public void CustomerValidateVerificationSMS (final FragmentActivity activity, String email, String mobilePhoneCountry, String mobilePhone, String validationCodeMobilePhone, boolean showProgressDialog, final Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("mobilePhoneCountry", mobilePhoneCountry);
        params.put("mobilePhone", mobilePhone);
        params.put("validationCodeMobilePhone", validationCodeMobilePhone);

        String url = WebserviceHandler.getBaseURL() + "Cursus_CustomerValidateVerificationSMS";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

    /**
     * bOptInYes is a String passed as given rather than converted from a boolean, and all four
     * handler flags are false because there is no showProgressDialog argument.
     */
    public void CustomerSaveAirportMarketingMessageOptIn (final FragmentActivity activity, String email, String airportIdent, String firstName, String lastName, String bOptInYes, Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        params.put("airportIdent", airportIdent);
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("bOptInYes", bOptInYes);

        String url = WebserviceHandler.getBaseURL() + "Cursus_SaveAirportMarketingMessageOptIn";
        WebserviceHandler<JSONObject> wsClient = new WebserviceHandler<JSONObject>(JSONObject.class, activity, false, false, false, false, procedure);
        HttpRequestGeneric requestGeneric = new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET);
        wsClient.execute(requestGeneric);
    }

}
