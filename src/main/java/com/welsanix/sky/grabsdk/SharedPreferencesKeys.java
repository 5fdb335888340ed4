/*
 * Provides the app's common SharedPreferences store, the key names used in it, and static helpers
 * that read and write typed values. The put helpers only stage changes on an Editor supplied by
 * the caller and return it for chaining, except remove, which returns nothing. The caller must
 * still apply or commit. Doubles are stored as the long bits of the value and dates as GMT text,
 * and each getter reverses its matching put.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SharedPreferencesKeys {
    /**
     * The private constructor blocks instances, since the class holds only static members.
     */
    private SharedPreferencesKeys() {
    }

    /**
     * Needs Grab's application context to be available; the overload below takes any Context and
     * opens the same private store, named by commonStoreName.
     */
    public static SharedPreferences getSharedPreferencesCommon() {
        return getSharedPreferencesCommon(Grab.getApplicationContext());
    }

    public static SharedPreferences getSharedPreferencesCommon(Context context) {
        return context.getSharedPreferences(commonStoreName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor putDouble(SharedPreferences.Editor preferencesEditor, final String key, final double value) {
        // SharedPreferences has no double type, so the 64 raw bits of the value go into a long and
        // getDouble turns them back, which gives the exact value on read.
        return preferencesEditor.putLong(key, Double.doubleToRawLongBits(value));
    }
    public static SharedPreferences.Editor putString(SharedPreferences.Editor preferencesEditor, final String key, final String value) {
        return preferencesEditor.putString(key, value);
    }
    public static void remove(SharedPreferences.Editor preferencesEditor, final String key) {
        preferencesEditor.remove(key);
    }
    public static SharedPreferences.Editor putBoolean(SharedPreferences.Editor preferencesEditor, final String key, final boolean value) {
        return preferencesEditor.putBoolean(key, value);
    }
    public static SharedPreferences.Editor putDate(SharedPreferences.Editor preferencesEditor, String key, Date date) {
        String dateString = "";
        try {
            // Only whole seconds are kept, so the stored Date's milliseconds are lost. The zone is
            // fixed to GMT so the text reads back as the same moment in any device time zone. If
            // formatting fails, e.g. for a null date, an empty string is stored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy h:m:s a");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateString = simpleDateFormat.format(date);
        } catch (Exception e) {}
        return preferencesEditor.putString(key, dateString);
    }

    public static double getDouble(final SharedPreferences sharedPreferences, final String key, final double defValue) {
        // The default goes through the same bit conversion, so it comes back unchanged when the
        // key is missing; a key holding a non-long value makes SharedPreferences throw
        // ClassCastException.
        return Double.longBitsToDouble(sharedPreferences.getLong(key, Double.doubleToLongBits(defValue)));
    }
    public static String getString(final SharedPreferences sharedPreferences, final String key) {
        // Returns null when the key is missing.
        return getString(sharedPreferences, key, null);
    }
    public static String getString(final SharedPreferences sharedPreferences, final String key, final String defaultString) {
        return sharedPreferences.getString(key, defaultString);
    }
    public static boolean getBoolean(final SharedPreferences sharedPreferences, final String key, final boolean defaultBoolean) {
        return sharedPreferences.getBoolean(key, defaultBoolean);
    }
    /**
     * Uses the same pattern and zone as putDate. A missing key, the empty string putDate writes on
     * failure, or any text that does not parse all give null.
     */
    public static Date getDate(SharedPreferences sharedPreferences, String key) {
        Date date = null;
        try {
            String dateString = sharedPreferences.getString(key, null);
            if (dateString != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy h:m:s a");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                date = simpleDateFormat.parse(dateString);
            }
        } catch (Exception e) {}
        return date;
    }

    // Keys

    public static String wsProductionFlag = "wsProductionFlag";
    /**
     * Each field from here down holds the text used as a stored key, and several differ from their
     * field names, e.g. currentStoreKey stores under "currStore", so saved data must be looked up
     * by the string.
     */
    public static String wsProductionFlagOverride = "wsProductionFlagOverride";
    public static String wsUseStage = "wsUseStage";

    public static String currentStoreKey = "currStore";
    public static String currentItemKey = "currItem";
    public static String grabStartActivityClassName = "grabStartActivityClassName";
    public static String currentWaypointId = "shared_pref_key_currWaypointId";
    public static String currentPoiId = "shared_pref_key_currPoiId";
    public static String currentPoiProvider = "shared_pref_key_currPoiProvider";
    public static String shoppingCartKey = "shoppingCartKey";
    public static String openSnackbarForOrderID = "openSnackbarForOrderID";
    public static String geoFenceKey = "geoFenceKey";

    public static String grabPRODBaseURL = "grabPRODBaseURL";
    public static String grabSTAGEBaseURL = "grabSTAGEBaseURL";
    public static String grabClientTimeout = "grabClientTimeout";
    public static String grabClientLONGTimeout = "grabClientLONGTimeout";
    public static String grabForceLogout = "grabForceLogout";

    public static String grabPRODImageURL = "grabPRODImageURL";
    public static String grabSTAGEImageURL = "grabSTAGEImageURL";
    public static String grabPartnerName = "grabPartnerName";
    public static String currentCapturedProfilePicPath = "currentCapturedProfilePicPath";

    /**
     * Unlike the fields around it, this names the preferences file itself, opened by
     * getSharedPreferencesCommon, rather than a key within it.
     */
    public static String commonStoreName = "cursusCommonStore";
    public static String pushToken = "cursusPushToken";
    public static String firstTimeEntry = "firstTimeEntryKey";
    public static String refreshHomeActivityOnResume = "refreshHomeActivityOnResume";
    public static String paymentMessage = "paymentMessage";
    public static String currentAirportIdentifierKey = "currAirportIdent";
    public static String currentAirportVersionKey = "currentAirportVersion";
    public static String airportMessageVersions = "airportMessageVersions";

    public static String showEULegal = "showEULegal";
    public static String showEULegalPromosCheckbox = "showEULegalPromosCheckbox";
    public static String showEULegalLocationCheckbox = "showEULegalLocationCheckbox";
    public static String eulaURL = "eulaURL";
    public static String privacyPolicyURL = "privacyPolicyURL";

    public static String currentAirportCurrencySymbolKey = "currentAirportCurrencySymbolKey";
    public static String appTitleVersionID = "appTitleVersionKey";

    public static String grabCacheFeaturedItem = "grabCacheFeaturedItem";

    public static String mostRecentLocationTimestamp = "mostRecentLocationTimestamp";
    public static String mostRecentLocationLatitudeKey = "mostRecentLocationLatitude";
    public static String mostRecentLocationLongitudeKey = "mostRecentLocationLongitude";

    public static String buyAgainOrderDictionary = "buyAgainOrderDictionary";
    public static String hasLoggedIn = "shared_pref_key_hasLoggedIn";
    public static String poiDB = "shared_pref_key_poidb";

    public static String cachedGrabUserFirstName = "cachedGrabUserFirstName";
    public static String cachedGrabUserPhone = "cachedGrabUserPhone";
    public static String cachedGrabUserEmail = "cachedGrabUserEmail";
    public static String cachedGrabUserLastName = "cachedGrabUserLastName";
    public static String cachedGrabUserPhoneCountry = "cachedGrabUserPhoneCountry";
}
