/*
 * Fetches the website address used for both the privacy policy and the EULA, as a GET request
 * whose JSON reply is handed to the callback.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PartnerProvider extends CursusBaseProvider {

    public PartnerProvider() {
        super();
    }

    /**
     * Get the URL for website endpoint for both Privacy Policy
     * and EULA.
     *
     * @param callingActivity   Activity invoked
     * @param customerCode      Key of the customer.
     * @param showProgress      Show progress on UI.
     * @param cb                Callback to receive results.
     */
    public void getPrivacyPolicyEulaUrl(FragmentActivity callingActivity, String customerCode, boolean showProgress, Procedure<HttpGenericResponse<JSONObject>> cb) {
        Map<String, String> params = new HashMap<>();

        // Unlike the other providers, kobp is the fixed string "grab" here rather than
        // WebserviceHandler.getKOBP().
        params.put("kobp", "grab");
        params.put("messageFormat", "JSON");

        params.put("customerCode", customerCode);

        // All four addCustomerInfoParams flags are set for this call.
        addCustomerInfoParams(params, true, true, true, true);

        // The base URL comes from CursusData.retrievePRODBaseURL, not
        // WebserviceHandler.getBaseURL, so this call does not follow the base URL the handler
        // uses.
        String endpoint = CursusData.retrievePRODBaseURL() + "CursusAdmin_GetPrivacyPolicyEulaUrl";
        WebserviceHandler<JSONObject> serviceHandler = new WebserviceHandler<JSONObject>(JSONObject.class, callingActivity, showProgress, showProgress, false, false, cb);
        serviceHandler.execute(new HttpRequestGeneric(endpoint,params,null, HttpRequestGeneric.RequestType.HTTP_GET));
    }

}
