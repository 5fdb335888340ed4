package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Provides access to Promotion data stored in the Cursus Servers
 */
public class PromotionProvider extends CursusBaseProvider {
	
	public PromotionProvider(){
		super();
	}
	
	/**
	 * Performs a /Cursus_GetCustomerPromotions to the CursusServers
	 * 
	 * @param fragmentActivity
	 * @param email
	 * @param storeWaypointID
	 * @param showProgressDialog
	 * @param callback
	 * 
	 */
	public void getCustomerPromotionsByEmail(FragmentActivity fragmentActivity, String email, String storeWaypointID, boolean showProgressDialog, 
			final Procedure<HttpGenericResponse<JSONObject>> callback) 
	{

		// The endpoint name is appended directly to the base URL.
		String webServiceToExecute = "Cursus_GetCustomerPromotions";
		
		// KOBP is required fields 
		Map<String,String> queryParameters = new HashMap<String,String>();
		queryParameters.put("kobp", WebserviceHandler.getKOBP());
		queryParameters.put("messageFormat", "JSON");
		queryParameters.put("email", email);
		queryParameters.put("storeWaypointID", storeWaypointID);
		// Adds the customer fields on top of kobp, format, email and store; what the four flags
		// select is defined in the base provider.
		super.addCustomerInfoParams(queryParameters, true, true, true, true);

		String url = WebserviceHandler.getBaseURL() + webServiceToExecute;
		// The same flag drives both of the first two booleans of the handler, so both follow
		// showProgressDialog.
		new WebserviceHandler<JSONObject>(JSONObject.class, fragmentActivity, showProgressDialog, showProgressDialog, false, false, callback).execute(new HttpRequestGeneric(url, queryParameters, null, HttpRequestGeneric.RequestType.HTTP_GET));
	}
	
	/**
	 * Performs a /Cursus_RemoveEmployeePromotion to the CursusServers
	 * 
	 * @param fragmentActivity
	 * @param removeEmail
	 * @param showProgressDialog
	 * @param callback
	 * 
	 */
	public void removeEmployeePromotionByEmail(FragmentActivity fragmentActivity, String removeEmail, boolean showProgressDialog, 
			final Procedure<HttpGenericResponse<JSONObject>> callback) 
	{
		// Same request shape as getCustomerPromotionsByEmail, but without storeWaypointID.
		String webServiceToExecute = "Cursus_RemoveEmployeePromotion";
		
		// KOBP is required fields 
		Map<String,String> queryParameters = new HashMap<String,String>();
		queryParameters.put("kobp", WebserviceHandler.getKOBP());
		queryParameters.put("messageFormat", "JSON");
		queryParameters.put("email", removeEmail);
		super.addCustomerInfoParams(queryParameters, true, true, true, true);

		String url = WebserviceHandler.getBaseURL() + webServiceToExecute;
		new WebserviceHandler<JSONObject>(JSONObject.class, fragmentActivity, showProgressDialog, showProgressDialog, false, false, callback).execute(new HttpRequestGeneric(url, queryParameters, null, HttpRequestGeneric.RequestType.HTTP_GET));
	}
}
