/*
 * Keeps the signed-in user's profile as one JSON object in a file read and written through
 * CursusData under a fixed name. Each reader parses the whole file on every call and falls back to
 * an empty string or false when the file or the key is missing. Each writer either changes single
 * keys in the stored object or builds a complete new object and overwrites the file. The
 * saveLoginCredentials overloads are the main write path. They keep or replace the stored tokens,
 * refresh the cart email and notify sign-in listeners when the stored email changes between empty
 * and non-empty. logout clears the cart and writes a blank profile through that same path.
 */
package com.welsanix.sky.grabsdk.commonclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.welsanix.sky.grabsdk.CursusData;
import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.GrabCartHelper;
import com.welsanix.sky.grabsdk.GrabLoginInterface;
import com.welsanix.sky.grabsdk.SharedPreferencesKeys;
import com.welsanix.sky.grabsdk.StringHelpers;
import com.welsanix.sky.grabsdk.login.CursusUserDataObject;
import com.welsanix.sky.grabsdk.util.CursusLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CursusUser {
    /**
     * Shared by every method here; all of them read and write this one file.
     */
    private static String USER_FILE_NAME = "cursususer";

    /**
     * Builds a data object from the stored profile. If the file is missing or fails to parse, it
     * writes a blank profile and returns a fresh default object. org.json getString throws when a
     * key is absent, so email, firstName, facebookID, lastName, facebookImage, phoneNumber,
     * referralCode and both notification flags must all be present. Otherwise the catch resets the
     * profile.
     */
    public static CursusUserDataObject getSignedInInfo(Context context){
        CursusUserDataObject userData = new CursusUserDataObject();
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            try {
                String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);

                JSONObject json_data = new JSONObject(userProfile);
                String email = json_data.getString("email");
                if(email != null){
                    userData.setEmail(email);
                }else{
                    userData.setEmail("");
                }
                // Signed in means an email longer than one character: "a@b" gives true, while ""
                // or "x" gives false; isLoggedIn applies the same rule.
                if(email.length() > 1){
                    userData.setIslogedIn(true);
                }else{
                    userData.setIslogedIn(false);
                }
                String val = json_data.getString("firstName");
                if(val != null){
                    userData.setFirstName(val);
                }else{
                    userData.setFirstName("");
                }
                val = json_data.getString("facebookID");
                if(val != null){
                    userData.setFaceBookID(val);
                }else{
                    userData.setFaceBookID("");
                }
                val = json_data.getString("lastName");
                if(val != null){
                    userData.setLastName(val);
                }else{
                    userData.setLastName("");
                }
                val = json_data.getString("facebookImage");
                if(val != null){
                    userData.setEncodedFaceBookImage(val);
                }else{
                    userData.setEncodedFaceBookImage("");
                }
                val = json_data.getString("phoneNumber");
                if(val != null){
                    userData.setPhone(val);
                }else{
                    userData.setPhone("");
                }
                // phoneCountry may be absent (the overload taking explicit tokens never writes
                // it), so a missing key is caught here and becomes "" instead of resetting the
                // whole profile.
                try {
                    val = json_data.getString("phoneCountry");
                }catch (Exception e){
                    val = null;
                }
                if(val != null){
                    userData.setPhoneCountry(val);
                }else{
                    userData.setPhoneCountry("");
                }
                val = json_data.getString("referralCode");
                if(val != null){
                    userData.setReferralCode(val);
                }else{
                    userData.setReferralCode("");
                }
                userData.setEnablePushNotifications(json_data.getBoolean("pushNotifications"));
                userData.setEnableTextNotifications(json_data.getBoolean("textNotifications"));
                // Tokens are optional; when absent the object's own defaults stand.
                if (json_data.has("accessToken")) {
                    val = json_data.getString("accessToken");
                    if (val != null) {
                        userData.setAccessToken(val);
                    } else {
                        userData.setAccessToken("");
                    }
                }
                if (json_data.has("tokenSecret")) {
                    val = json_data.getString("tokenSecret");
                    if (val != null) {
                        userData.setTokenSecret(val);
                    } else {
                        userData.setTokenSecret("");
                    }
                }
                // optBoolean gives false when the key is missing or not a boolean, so older files
                // still load.
                userData.setIsEmployee(json_data.optBoolean("isAirEmployee", false));
            } catch (JSONException e) {
                e.printStackTrace();
                userData  = new CursusUserDataObject();
                // This goes through the logOut=false overload, so if the file was valid JSON
                // missing a required key, the stored tokens survive the reset. If the stored email
                // was non-empty, listeners also get a sign-out.
                saveLoginCredentials(context, "", "", "", "", null, "", "", "", false, false, false);
            }
        }else{
            userData  = new CursusUserDataObject();
            // With no file the old email is empty and the new one is empty, so no listener fires;
            // the call only creates a blank profile.
            saveLoginCredentials(context, "", "", "", "", null, "", "", "", false, false, false);
        }
        return userData;
    }

    /**
     * Returns "" when the file is missing, is not valid JSON or has no "email" key (getString
     * throws, the catch keeps the initial value). The other single-field getters below follow the
     * same pattern.
     */
    public static String getEmail(Context context){
        String val = "";
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            try {
                String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);

                JSONObject json_data = new JSONObject(userProfile);
                val = json_data.getString("email");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public static String getFirstName(Context context){
        String val = "";
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            try {
                String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);

                JSONObject json_data = new JSONObject(userProfile);
                val = json_data.getString("firstName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public static String getLastName(Context context){
        String val = "";
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            try {
                String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);

                JSONObject json_data = new JSONObject(userProfile);
                val = json_data.getString("lastName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * Unlike the getters, checks has("email") first, so a missing key simply yields false.
     */
    public static boolean isLoggedIn(Context context){
        boolean isLogged = false;
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            try {
                String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);
                JSONObject json_data = new JSONObject(userProfile);
                if (json_data.has("email")) {
                    if (json_data.getString("email").length() > 1) {
                        isLogged = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isLogged;
    }

    public static String getReferralCode(Context context){
        String val = "";
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            try {
                String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);
                JSONObject json_data = new JSONObject(userProfile);
                val = json_data.getString("referralCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * Returns "" when the key is absent; the key is written as "" after logout, so an empty result
     * also means signed out.
     */
    public static String getAccessToken(Context context) {
        String token = "";
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            try {
                String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);
                JSONObject json_data = new JSONObject(userProfile);
                if (json_data.has("accessToken")) {
                    token = json_data.getString("accessToken");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return token;
    }

    public static String getTokenSecret(Context context) {
        String tokenSecret = "";
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            try {
                String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);
                JSONObject json_data = new JSONObject(userProfile);
                if (json_data.has("tokenSecret")) {
                    tokenSecret = json_data.getString("tokenSecret");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tokenSecret;
    }

    /**
     * Changes only the isAirEmployee key and keeps the rest of the profile. It also sets the
     * common refreshHomeActivityOnResume flag, with apply() writing it in the background. Returns
     * true only when the file existed and parsed; with no file nothing is written and the result
     * is false.
     */
    public static boolean updateEmployeeStatus(Context context, boolean isEmployee) {
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);
            try {
                JSONObject json_data = new JSONObject(userProfile);
                json_data.put("isAirEmployee", isEmployee);

                CursusData.writeToFile(context, json_data.toString(), USER_FILE_NAME);
                SharedPreferences sp = SharedPreferencesKeys.getSharedPreferencesCommon();
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(SharedPreferencesKeys.refreshHomeActivityOnResume, true);
                editor.apply();
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Replaces only facebookImage. A missing or empty file, or content that is not JSON, leaves
     * everything unchanged without any signal to the caller.
     */
    public static void updateFBImage(Context context, String fbImage){
        if (CursusData.fileExists(context, USER_FILE_NAME)) {
            String userProfile = CursusData.readFromFile(context, USER_FILE_NAME);
            if(!StringHelpers.isNullOrEmpty(userProfile)) {
                try {
                    JSONObject json_data = new JSONObject(userProfile);
                    json_data.put("facebookImage", fbImage);
                    CursusData.writeToFile(context, json_data.toString(), USER_FILE_NAME);
                }catch (JSONException e){
                }
            }
        }
    }

    /**
     * Passes logOut=false, so any tokens already stored are carried into the new profile.
     */
    public static boolean saveLoginCredentials(final Context context, String firstName, final String lastName,
                                               String email, final String fbID, final String encodedFaceBookImage,
                                               String _phone, String _phoneCountry, String referralCode, boolean isPushEnabled,
                                               boolean isTextNotificationsEnabled, boolean isEmployee){
        return saveLoginCredentials(context, firstName, lastName, email, fbID, encodedFaceBookImage, _phone,
                _phoneCountry, referralCode, isPushEnabled, isTextNotificationsEnabled, false, isEmployee);
    }

    /**
     * Rewrites the whole profile from the arguments. The old file is read only for its tokens and
     * email; a null image is stored as "". email must not be null, because it is dereferenced in
     * the listener check. Returns true once the file is written.
     */
    public static boolean saveLoginCredentials(final Context context, String firstName, final String lastName,
                                               String email, final String fbID, final String encodedFaceBookImage,
                                               String _phone, String _phoneCountry, String referralCode, boolean isPushEnabled,
                                               boolean isTextNotificationsEnabled, boolean logOut, boolean isEmployee){
        String fbImageStr = "";
        if(encodedFaceBookImage != null){
            fbImageStr = encodedFaceBookImage;
        }
        try {
            String existingUserFile = "";
            String newUserProfile = "";
            String token = "";
            String tknSecret = "";
            String oldEmail = "";

            if (CursusData.fileExists(context, USER_FILE_NAME)) {
                existingUserFile = CursusData.readFromFile(context, USER_FILE_NAME);
            }

            // Keep the stored tokens unless the user is logging out
            if(!logOut && !StringHelpers.isNullOrEmpty(existingUserFile)) {
                try {
                // If the old file is not valid JSON, the tokens and old email stay empty, so the
                // old state is treated as signed out.
                JSONObject existingJSONData = new JSONObject(existingUserFile);

                if (existingJSONData.has("accessToken")) {
                    token = existingJSONData.getString("accessToken");
                }

                if (existingJSONData.has("tokenSecret")) {
                    tknSecret = existingJSONData.getString("tokenSecret");
                }

                if (existingJSONData.has("email")) {
                    oldEmail = existingJSONData.getString("email");
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The new object is built from scratch, so any key in the old file not listed here is
            // dropped; forceLogout records the current SDK version string.
            JSONObject json_data = new JSONObject();
            json_data.put("firstName", firstName);
            json_data.put("lastName", lastName);
            json_data.put("email", email);
            json_data.put("facebookID", fbID);
            json_data.put("facebookImage", fbImageStr);
            json_data.put("phoneNumber", _phone);
            json_data.put("phoneCountry", _phoneCountry);
            json_data.put("pushNotifications", isPushEnabled);
            json_data.put("textNotifications", isTextNotificationsEnabled);
            json_data.put("referralCode", referralCode);
            json_data.put("accessToken", StringHelpers.isNullOrEmpty(token) ? "" : token);
            json_data.put("tokenSecret", StringHelpers.isNullOrEmpty(tknSecret) ? "" : tknSecret);
            json_data.put("forceLogout", Grab.getVersionString());
            json_data.put("isAirEmployee", isEmployee);

            newUserProfile = json_data.toString();
            CursusData.writeToFile(context, newUserProfile, USER_FILE_NAME);

            // Runs after the new profile is on disk.
            GrabCartHelper.refreshCartEmail(context);

            // Listeners fire only on a change between empty and non-empty email, or on logout. Old
            // "" and new "a@b" sends true, old "a@b" and new "" sends false, and "a@b" to "c@d"
            // sends nothing. On logout the email is "" so listeners get false.
            if ((oldEmail.equalsIgnoreCase("") && !email.equalsIgnoreCase(""))
                    || (!oldEmail.equalsIgnoreCase("") && email.equalsIgnoreCase(""))
                    || logOut) {
                List<GrabLoginInterface.OnSignedInStatusChangedListener> onSignedInStatusChangedListenerList = Grab.getLoginManager().getOnSignedInStatusChangedListeners();
                if (onSignedInStatusChangedListenerList != null) {
                    for (GrabLoginInterface.OnSignedInStatusChangedListener listener : onSignedInStatusChangedListenerList) {
                        listener.onSignedInStatusChanged(!StringHelpers.isNullOrEmpty(email));
                    }
                }
            }


            return true;

        }catch(JSONException e){}
        return false;
    }

    /**
     * Same rebuild as above, but the caller supplies the tokens, which replace any stored ones
     * (null or empty becomes ""). There is no logout path, so listeners fire only on an
     * empty/non-empty email change.
     */
    public static boolean saveLoginCredentials(final Context context, String firstName, final String lastName,
                                                  String email, final String fbID, final String encodedFaceBookImage,
                                                  String _phone, String _phoneCountry, String referralCode, boolean isPushEnabled,
                                                  boolean isTextNotificationsEnabled, String token, String tknSecret,
                                                  boolean isEmployee){
      String fbImageStr = "";
      if(encodedFaceBookImage != null){
          fbImageStr = encodedFaceBookImage;
      }
      try {
          String existingUserFile = "";
          String newUserProfile = "";
          String oldEmail = "";

          if (CursusData.fileExists(context, USER_FILE_NAME)) {
              existingUserFile = CursusData.readFromFile(context, USER_FILE_NAME);
          }

          if(!StringHelpers.isNullOrEmpty(existingUserFile)) {
              try {
              JSONObject existingJSONData = new JSONObject(existingUserFile);

              if (existingJSONData.has("email")) {
                  oldEmail = existingJSONData.getString("email");
              }
              } catch (JSONException e) {
                  e.printStackTrace();
              }
          }
          JSONObject json_data = new JSONObject();
          json_data.put("firstName", firstName);
          json_data.put("lastName", lastName);
          json_data.put("email", email);
          json_data.put("facebookID", fbID);
          json_data.put("facebookImage", fbImageStr);
          json_data.put("phoneNumber", _phone);
          json_data.put("pushNotifications", isPushEnabled);
          json_data.put("textNotifications", isTextNotificationsEnabled);
          json_data.put("referralCode", referralCode);
          json_data.put("accessToken", StringHelpers.isNullOrEmpty(token) ? "" : token);
          json_data.put("tokenSecret", StringHelpers.isNullOrEmpty(tknSecret) ? "" : tknSecret);
          json_data.put("forceLogout", Grab.getVersionString());
          json_data.put("isAirEmployee", isEmployee);

          newUserProfile = json_data.toString();
          CursusData.writeToFile(context, newUserProfile, USER_FILE_NAME);

          GrabCartHelper.refreshCartEmail(context);

          if ((oldEmail.equalsIgnoreCase("") && !email.equalsIgnoreCase(""))
                  || (!oldEmail.equalsIgnoreCase("") && email.equalsIgnoreCase(""))) {
              List<GrabLoginInterface.OnSignedInStatusChangedListener> onSignedInStatusChangedListenerList = Grab.getLoginManager().getOnSignedInStatusChangedListeners();
              if (onSignedInStatusChangedListenerList != null) {
                  for (GrabLoginInterface.OnSignedInStatusChangedListener listener : onSignedInStatusChangedListenerList) {
                      listener.onSignedInStatusChanged(!StringHelpers.isNullOrEmpty(email));
                  }
              }
          }
          return true;

      }catch(JSONException e){}
      return false;
  }

    /**
     * The customer action is logged only when the context is a FragmentActivity. Failures in
     * logging and in clearing the cart are swallowed so the profile reset below still runs. That
     * reset passes logOut=true, which drops the stored tokens and always notifies listeners with
     * false. The return value is that of saveLoginCredentials.
     */
    public static boolean logout(Context context){

        if(context instanceof FragmentActivity) {
            try {
                CursusLog log = new CursusLog();
                log.logCustomerAction((FragmentActivity) context, "20", "");
            }catch (Exception e){

            }
        }

        try {
            GrabCartHelper.clearShoppingCart();
        }catch (Exception e){

        }
        return saveLoginCredentials(context, "", "", "", "", null, "", "",
                "", false, false, true, false);
    }
}
