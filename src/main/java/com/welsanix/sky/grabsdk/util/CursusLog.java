/*
 * Records customer tracking events in a JSON dictionary saved to a local file, and syncs it with
 * the customer track service through CustomerProvider. Each public method first reloads the
 * dictionary from the file into the shared dictTracks field and keeps the caller's activity in
 * logActivity, which the asynchronous callbacks later use to rewrite the file.
 * getCustomerTrackDictionary fills in device and customer keys and creates the empty "arrTracks"
 * array. logCustomerAction appends events to that array, and sendCustomerLog uploads the
 * dictionary and empties the array once the service answers. updateCustomerTrack sends the current
 * email with the stored customer ID and device key, then stores the returned customer ID.
 */
package com.welsanix.sky.grabsdk.util;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.welsanix.sky.grabsdk.CursusBaseProvider;
import com.welsanix.sky.grabsdk.CursusData;
import com.welsanix.sky.grabsdk.CustomerProvider;
import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.HttpGenericResponse;
import com.welsanix.sky.grabsdk.Procedure;
import com.welsanix.sky.grabsdk.StringHelpers;
import com.welsanix.sky.grabsdk.WebserviceHandler;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements customer event tracking. Tracked events are stored on file and sent to the
 * customer track service. */
public class CursusLog extends CursusBaseProvider {
	
	private Context context;
	/**
	 * Cached copy of the file contents, replaced at the start of every API method. Callbacks
	 * modify this field when a response arrives, so they act on whatever dictionary it holds at
	 * that moment.
	 */
	private JSONObject dictTracks = null;
	private FragmentActivity logActivity;

	// Track IDs
	public final String TRACK_Onboard_View_1 = "1";
	/**
	 * Each value is passed as trackID to logCustomerAction; they are numbered from "1" to "68".
	 * They are instance fields, not static, so callers need a CursusLog object to read them.
	 */
	public final String TRACK_Onboard_View_2 = "2";
	public final String TRACK_Onboard_View_3 = "3";
	public final String TRACK_Onboard_View_4 = "4";
	public final String TRACK_Airport_View = "5";
	public final String TRACK_Store_View = "6";
	public final String TRACK_Inventory_Item_View = "7";
	public final String TRACK_Upsale_View = "8";
	public final String TRACK_Upsale_Addition = "9";
	public final String TRACK_Upsale_Cancel = "10";
	public final String TRACK_Featured_Item_In_Cart = "11";
	public final String TRACK_Featured_Item_Tapped_Added_To_Cart = "12";
	public final String TRACK_Favorites_View = "13";
	public final String TRACK_Favorites_Add_From_Star = "14";
	public final String TRACK_Favorites_Add_To_Cart = "15";
	public final String TRACK_Settings_View = "16";
	public final String TRACK_Settings_Change_Name = "17";
	public final String TRACK_Settings_Change_Mobile_Phone = "18";
	public final String TRACK_Login_Grab = "19";
	public final String TRACK_Logout_Grab = "20";
	public final String TRACK_Payment_View = "21";
	public final String TRACK_Payment_Addition = "22";
	public final String TRACK_Payment_Removal = "23";
	public final String TRACK_Help_View = "24";
	public final String TRACK_Help_View_Grab_FAQ = "25";
	public final String TRACK_Help_Open_Ticket = "26";
	public final String TRACK_Help_View_Tickets = "27";
	public final String TRACK_EULA_View = "28";
	public final String TRACK_Privacy_Policy_View = "29";
	public final String TRACK_Search_View = "30";
	public final String TRACK_Filter_View = "31";
	public final String TRACK_Map_View = "32";
	public final String TRACK_Invite_Share_View = "33";
	public final String TRACK_Inventory_Options_View = "34";
	public final String TRACK_Inventory_Options_Quantity_Change = "35";
	public final String TRACK_Store_Menu_Category_Selection = "36";
	public final String TRACK_Cart_View = "37";
	public final String TRACK_Cart_Add_More = "38";
	public final String TRACK_Cart_Remove_Item = "39";
	public final String TRACK_Checkout_View = "40";
	public final String TRACK_Checkout_Add_Promo_Code = "41";
	public final String TRACK_Checkout_Add_New_Payment_Method = "42";
	public final String TRACK_Checkout_Place_Order = "43";
	public final String TRACK_Checkout_Hold_Order = "44";
	public final String TRACK_Checkout_Cancel_Order = "45";
	public final String TRACK_Checkout_Which_Should_I_Choose = "46";
	public final String TRACK_Order_History_View = "47";
	public final String TRACK_Order_History_Place_Order = "48";
	public final String TRACK_Order_History_Cancel_Order = "49";
	public final String TRACK_Order_History_Take_Me_There = "50";
	public final String TRACK_Settings_Change_Text = "51";
	public final String TRACK_Settings_Change_Notifications = "52";
	public final String TRACK_Favorites_Removed = "53";
	public final String TRACK_Favorites_Added = "54";
	public final String TRACK_Payment_CardIO = "55";
	public final String TRACK_Shopping_Food_Button_Selected = "56";
	public final String TRACK_Shopping_Retail_Button_Selected = "57";
	public final String TRACK_Shopping_Services_Button_Selected = "58";
	public final String TRACK_Ratings_View = "59";
	public final String TRACK_Ratings_View_Star_Comment_Selected = "60";
	public final String TRACK_Ratings_View_Save_Review = "61";
	public final String TRACK_Ratings_View_Continue_Shopping_Button = "62";
	public final String TRACK_Store_Menu_Info_Button_Selected = "63";
	public final String TRACK_Store_Menu_Gate_Button_Selected = "64";
	public final String TRACK_Invite_Share_Button_Selected = "65";
	public final String TRACK_Settings_Change_Photo = "66";
	public final String TRACK_Place_Order_Result = "67";
	public final String TRACK_Home_Button_Pressed = "68";

	//API
	public boolean logCustomerAction(FragmentActivity activity, String trackID, String trackData) {
		// Kept in a field so the callbacks in the other methods can pass it to CursusData as the
		// context for file access.
		logActivity = activity;
		
		// Obtain previous track dictionaries from file
		try {
			// A missing file or text that does not parse as JSON leaves an empty dictionary
			// instead of failing the call.
			String stringTracks = CursusData.readFromFile(logActivity, "dictSisense");
			dictTracks = new JSONObject(stringTracks);
		} catch (Exception e) {
			dictTracks = new JSONObject();
		}
		
		// Add new track to array in track dictionary and save record to file
		try {            			
			// Uses the default locale's date-time style, so the stored timestamp text depends on
			// the device locale; only the time zone is pinned.
			DateFormat df = DateFormat.getDateTimeInstance(); //java.text.DateFormat
			df.setTimeZone(TimeZone.getTimeZone("gmt"));
			String gmtTime = df.format(new Date()); //formats the current time in GMT
			
			// Each event becomes an object such as {"trackDateTimeUTC": time, "trackID": "7",
			// "trackData": data}, appended in call order.
			JSONObject jsonTrack = new JSONObject();
			jsonTrack.put("trackDateTimeUTC", gmtTime);
			jsonTrack.put("trackID", trackID);
			jsonTrack.put("trackData", trackData);
			(dictTracks.getJSONArray("arrTracks")).put(jsonTrack);			
			String stringTracks = dictTracks.toString();
			CursusData.writeToFile(logActivity, stringTracks, "dictSisense");
		} catch (Exception ex) {}
		
		// Returns true whether or not the event was stored.
		return true;
	}		
	
	//API
	/** 
	 * Sends the customer track log stored on file to the customer track service. */ 
	public boolean sendCustomerLog(FragmentActivity activity) {
		logActivity = activity;
		
		// Obtain previous track dictionaries from file
		try {
			String stringTracks = CursusData.readFromFile(logActivity, "dictSisense");
			dictTracks = new JSONObject(stringTracks);
		} catch (Exception e) {
			dictTracks = new JSONObject();
		}

		// The whole dictionary is sent, including the device and customer keys, not just the event
		// array.
		CustomerProvider provider = new CustomerProvider();
		Procedure procedure = new Procedure<HttpGenericResponse<JSONObject>>() {
			@Override
			public void execute(HttpGenericResponse<JSONObject> response) {
				// The array is cleared only when the response has no error and a non-empty body;
				// on any failure the events stay on file for the next send.
				if (response != null && response.Error == null && !StringHelpers.isNullOrEmpty(response.ResponseString)) {
					try {
						// Removing and re-adding "arrTracks" leaves an empty array in place, so
						// later logCustomerAction calls can still append.
						dictTracks.remove("arrTracks");
						JSONArray juarrTracks = new JSONArray();
						dictTracks.put("arrTracks",juarrTracks);
					} catch (JSONException e) {
					}
					String stringTracks= dictTracks.toString();
					CursusData.writeToFile(logActivity, stringTracks, "dictSisense");
				}
			}
		};	

		provider.customer_Track_SaveTrackByCustomerID(logActivity, dictTracks, procedure);
		
		// Returns before the response arrives, so true means only that the request was started.
		return true;
	}

	//API
	public boolean updateCustomerTrack(FragmentActivity activity) {
		logActivity = activity;
		
		// Pull previous track dictionaries from file
		try {
			String stringTracks = CursusData.readFromFile(logActivity, "dictSisense");
			dictTracks = new JSONObject(stringTracks);
	    } catch (Exception e1) {
			// The fallback is wrapped again so any failure while creating the empty dictionary
			// makes the method return false.
			try {
				dictTracks = new JSONObject();
			} catch (Exception e) {return false;}
	    }
		
		String customerEmail = "";
		try {
			// Get user email if available
			try {
				// If the login manager throws, the email stays "" and is sent as empty.
				customerEmail = Grab.getLoginManager().getUserEmail(logActivity);
			} catch (Exception e) {}
			
			String customerID = "";
			String oldDeviceKey ="";
			try {
				// If "customerID" is missing, getString throws before the device key is read, so
				// both values are sent as "".
				customerID = dictTracks.getString("customerID");
				oldDeviceKey = dictTracks.getString("deviceUniqueKey");
			} catch(JSONException e) {}
			
			CustomerProvider provider = new CustomerProvider();
			Procedure procedure = new Procedure<HttpGenericResponse<JSONObject>>() {
				@Override
				public void execute(HttpGenericResponse<JSONObject> response) {
					try {
						if (response != null && response.Error == null && !StringHelpers.isNullOrEmpty(response.ResponseString)) {
							JSONObject jsonObj  = new JSONObject(response.ResponseString);
							// A non-empty customer ID in the reply replaces the stored ID and
							// email. An empty reply or a failed request removes both the ID and
							// the device key, so the next getCustomerTrackDictionary call creates
							// a new key and asks for a new ID.
							if (!jsonObj.isNull("customerID") && jsonObj.getString("customerID").length() > 0) {
								String newCustomerID = jsonObj.getString("customerID");
								// getString throws if the reply has no "email"; the JSONException
								// is caught and the file is not rewritten.
								String newEmail = jsonObj.getString("email");
								dictTracks.remove("customerID");
								dictTracks.put("customerID", newCustomerID);
								dictTracks.remove("email");
								dictTracks.put("email", newEmail);
							} else {
								dictTracks.remove("customerID");
								dictTracks.remove("deviceUniqueKey");
							}
						} else {
							dictTracks.remove("customerID");
							dictTracks.remove("deviceUniqueKey");
						}

						// The file is rewritten after success and after failure, so removed keys
						// are also removed on disk.
						String stringTracks= dictTracks.toString();
						CursusData.writeToFile(logActivity, stringTracks, "dictSisense");
					} catch (JSONException e) {
					}
				}
			};	
			
			provider.customer_Track_UpdateEmailByCustomerID(logActivity, customerEmail, oldDeviceKey, customerID, procedure);
            // Returns true once the request is started, even though the stored values change only
            // later in the callback.
            return true;
		} catch (Exception ex) {return false;}
		
	}
	
	//API
	/** Returns dictionary with customer info
	 * @param activity Current activity.
	 */
	public JSONObject getCustomerTrackDictionary(final FragmentActivity activity) throws JSONException {
		logActivity = activity;
		
		// Pull previous track dictionaries from file
		try {
			String stringTracks = CursusData.readFromFile(logActivity, "dictSisense");
			dictTracks = new JSONObject(stringTracks);
	    } catch (Exception e1) {
			dictTracks = new JSONObject();
	    }
		
		String customerEmail = "";
		try {
			// Get user email if available and add it to track dictionary when missing
			try {
				customerEmail = Grab.getLoginManager().getUserEmail(logActivity);
			} catch (Exception e) {}
			
			// isNull is true both for a missing key and for a JSON null, so existing values are
			// never overwritten. An email saved here stays as it was even if the login changes
			// later.
			if (dictTracks.isNull("email")) {
				dictTracks.put("email", customerEmail);
			}
			
			// add KOBP value to track dictionary
			if (dictTracks.isNull("kobp")) {
				String kobp = WebserviceHandler.getKOBP();
				dictTracks.put("kobp", kobp);
			} 
			
			// add unique device key and add to track dictionary
			if (dictTracks.isNull("deviceUniqueKey")) {
				// The random UUID is generated only once and then reused. It is written to the
				// file only by the callback below, or by a later logCustomerAction or
				// sendCustomerLog.
				UUID uuid = UUID.randomUUID();
				String myRandom = uuid.toString();
				dictTracks.put("deviceUniqueKey", myRandom);
			}
			
			// add device type and add to track dictionary
			if (dictTracks.isNull("deviceType")) {
				// Joins the three Build fields with hyphens, for example manufacturer "A", product
				// "B", model "C" gives "A-B-C".
				String deviceType = new StringBuilder().append(Build.MANUFACTURER).append("-").append(Build.PRODUCT).append("-").append(Build.MODEL).toString();
				dictTracks.put("deviceType", deviceType);
			}
			
			// initialize track array and add to track dictionary
			if (dictTracks.isNull("arrTracks")) {
				JSONArray juarrTracks = new JSONArray();
				dictTracks.put("arrTracks",juarrTracks);
			}
			
			// A new customer ID is requested only while none is stored or the stored one is empty,
			// so later calls skip the network request.
			if (dictTracks.isNull("customerID") || dictTracks.getString("customerID").length() == 0) {
				CustomerProvider provider = new CustomerProvider();
				Procedure procedure = new Procedure<HttpGenericResponse<JSONObject>>() {
					@Override
					public void execute(HttpGenericResponse<JSONObject> response) {
						try {
							if (response != null && response.Error == null && !StringHelpers.isNullOrEmpty(response.ResponseString)) {
								JSONObject jsonObj  = new JSONObject(response.ResponseString);
								if (!jsonObj.isNull("customerID") && jsonObj.getString("customerID").length() > 0) {
									String customerID = jsonObj.getString("customerID"); 
									dictTracks.remove("customerID");
									dictTracks.put("customerID",customerID);
								} else {
									// An empty ID in the reply also drops the device key, so the
									// next call generates a fresh UUID before asking again.
									dictTracks.remove("customerID");
									dictTracks.remove("deviceUniqueKey");
								}
								// Unlike updateCustomerTrack, the file is written only when the
								// request succeeded; on failure nothing is saved and the next call
								// tries again.
								String stringTracks= dictTracks.toString();
								CursusData.writeToFile(logActivity, stringTracks, "dictSisense");	
							}
						} catch (JSONException e) {
						}
					}
				};
				
				// Both keys exist at this point because the steps above filled them in.
				provider.customer_Track_SaveCreateCustomerID(activity, customerEmail, dictTracks.getString("deviceUniqueKey"), dictTracks.getString("deviceType"), procedure);
			}		
		} catch (Exception ex) {}
		
		// Returned without waiting for the request, so the dictionary may not yet contain
		// "customerID".
		return dictTracks;
	}
}
