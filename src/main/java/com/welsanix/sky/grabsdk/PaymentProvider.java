package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentProvider extends CursusBaseProvider {
	

    /**
     * Method used to add a new credit card using POST instead of GET.
     * @param callingActivity Activity invoked
     * @param cclm Credit card information.
     * @param showProgress If you wish to show progress on the UI.
     * @param cb Result callback.
     */
    public void saveNewCreditCard_POST(FragmentActivity callingActivity, CursusAddCreditCardRequest cclm, boolean showProgress, Procedure<HttpGenericResponse<JSONObject>> cb) {
        String endpoint = WebserviceHandler.getBaseURL() + "Cursus_SaveNewCreditCard_POST";

        Gson gson = new Gson();

        WebserviceHandler<JSONObject> serviceHandler = new WebserviceHandler<JSONObject>(JSONObject.class, callingActivity, showProgress, showProgress, false, false, cb);
        serviceHandler.execute(new HttpRequestGeneric(endpoint, null, gson.toJson(cclm), HttpRequestGeneric.RequestType.HTTP_POST));
    }

    public void editCreditCard(FragmentActivity callingActivity, String email, String cardholderName, String zipCode, String expiration, String expirationFormat,
                               String cvv, String btCardToken, boolean showProgress, Procedure<HttpGenericResponse<JSONObject>> cb) {
        Map<String, String> params = new HashMap<>();

        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");

        params.put("email", email);

        params.put("cardholderName", cardholderName);
        params.put("zipcode", zipCode);
        params.put("expiration", expiration);
        params.put("cardDescription", expirationFormat);
        params.put("cvv", cvv);

        params.put("btCardToken", btCardToken);

        String endpoint = WebserviceHandler.getBaseURL() + "Cursus_EditCreditCardV2";
        WebserviceHandler<JSONObject> serviceHandler = new WebserviceHandler<JSONObject>(JSONObject.class, callingActivity, showProgress, showProgress, false, false, cb);
        serviceHandler.execute(new HttpRequestGeneric(endpoint, null, new JSONObject(params).toString(), HttpRequestGeneric.RequestType.HTTP_POST));
    }
	
    /**
     * Delete a user's credit card.
     * @param callingActivity Activity invoked.
     * @param email User email.
     * @param btCardToken Credit card identifier.
     * @param showProgress Whether or not you want to show a progress bar on the UI.
     * @param cb Result callback.
     */
    public void deleteCreditCard(FragmentActivity callingActivity, String email, String btCardToken, boolean showProgress, Procedure<HttpGenericResponse<JSONObject>> cb) {
		Map<String, String> params = new HashMap<String, String>();

        params.put("kobp", WebserviceHandler.getKOBP());
        params.put("messageFormat", "JSON");

        params.put("email", email);

        params.put("btCardToken", btCardToken);
				
		String endpoint = WebserviceHandler.getBaseURL() + "Cursus_DeleteCreditCard";
        WebserviceHandler<JSONObject> serviceHandler = new WebserviceHandler<JSONObject>(JSONObject.class, callingActivity, showProgress, showProgress, false, false, cb);
        serviceHandler.execute(new HttpRequestGeneric(endpoint, params, null, HttpRequestGeneric.RequestType.HTTP_GET));
	}

	
}
