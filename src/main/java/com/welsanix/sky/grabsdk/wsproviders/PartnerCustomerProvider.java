/*
 * Two partner calls built on WebserviceHandler, each expecting a JSONObject reply: a POST whose
 * JSON body is the serialised login request plus kobp, and a GET carrying kobp, messageFormat and
 * email as query parameters. Neither call is signed or raises an error alert, and every outcome
 * goes straight to the given procedure.
 */
package com.welsanix.sky.grabsdk.wsproviders;

import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.welsanix.sky.grabsdk.CursusBaseProvider;
import com.welsanix.sky.grabsdk.CursusPartnerLoginRequest;
import com.welsanix.sky.grabsdk.HttpGenericResponse;
import com.welsanix.sky.grabsdk.HttpRequestGeneric;
import com.welsanix.sky.grabsdk.Procedure;
import com.welsanix.sky.grabsdk.WebserviceHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Partner single sign-on calls: log a partner's customer in (creating the Cursus customer on the
 * first login), and confirm that the partner has recorded the created customer.
 */
public class PartnerCustomerProvider extends CursusBaseProvider {

    public void cursusPartnerLogin_POST(FragmentActivity activity, CursusPartnerLoginRequest request, boolean showProgressDialog, Procedure<HttpGenericResponse<JSONObject>> procedure) {
        String body;
        try {
            // Gson's output is read back as a JSONObject only so that kobp can be added to it.
            JSONObject json = new JSONObject(new Gson().toJson(request));
            json.put("kobp", WebserviceHandler.getKOBP());
            body = json.toString();
        } catch (JSONException e) {
            // If that fails, the plain Gson JSON is sent without kobp.
            body = new Gson().toJson(request);
        }
        String url = WebserviceHandler.getBaseURL() + "Cursus_PartnerCustomerLogin_POST";
        // showProgressDialog also sets cancelable, so a shown dialog can always cancel the login.
        new WebserviceHandler<JSONObject>(JSONObject.class, activity, showProgressDialog, showProgressDialog, false, false, procedure)
                .execute(new HttpRequestGeneric(url, null, body, HttpRequestGeneric.RequestType.HTTP_POST));
    }

    public void cursusConfirmPartnerCustomerCreated(FragmentActivity activity, String email, Procedure<HttpGenericResponse<JSONObject>> procedure) {
        Map<String, String> params = new HashMap<>();
        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");
        params.put("email", email);
        String url = WebserviceHandler.getBaseURL() + "Cursus_ConfirmPartnerCustomerCreated";
        // No dialog here. buildUrl encodes the params into the URL, and a null email is sent as an
        // empty value.
        new WebserviceHandler<JSONObject>(JSONObject.class, activity, false, false, false, false, procedure)
                .execute(new HttpRequestGeneric(url, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
    }
}
