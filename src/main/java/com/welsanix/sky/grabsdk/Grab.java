/*
 * Acts as the process-wide entry point of the SDK: one static instance, replaced on each
 * initialize call, holds the host context, the pluggable menu, checkout, login and map managers,
 * styles and partner flags that static getters and setters read and write. Creating the instance
 * starts two independent asynchronous steps: a Google Play services location connection that picks
 * the nearest airport, and a partner-settings request that stores legal URLs and flags in shared
 * preferences. Completion listeners fire only once both steps have finished. The start methods
 * write airport, POI or waypoint keys to shared preferences and then launch activities from the
 * application context with a new-task flag. Network calls go through lazily built Volley queues,
 * and https requests to listed hosts use a socket factory backed by CursusTrustManager.
 */
package com.welsanix.sky.grabsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.welsanix.sky.grabsdk.commonclasses.CursusTrustManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both Google API client callback interfaces so buildGoogleApiClient can register this
 * instance, which routes connection results into onConnected, onConnectionSuspended and
 * onConnectionFailed below.
 */
public class Grab implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds the one live instance, and every initialize overload and every constructor overwrites
     * it. Anything set through the static setters belongs to the current instance only and is lost
     * when initialize runs again. Most static accessors dereference it without a null check, so
     * they throw NullPointerException if called before any initialize.
     */
    public static Grab shared = null;

    /**
     * The constructor overwrites this with the client code passed in, which is null when
     * initialize(Context) is used, so getClientCode can return null even though the field starts
     * as an empty string.
     */
    private String mClientCode = "";

    public interface OnInitalizeCompleteListener {
        void onInitalizeComplete();
    };

    public interface OnGrabScreenLoadedListener {
        void onGrabScreenLoaded(JSONObject jsonResponse);
    }

    public interface OnGrabOrderListener {
        void onGrabOrderSuccessful(JSONObject orderResponse);
    }

    private GrabMenuInterface menuManager;
    private GrabCheckoutInterface checkoutManager;
    private GrabLoginInterface loginManager;
    private GrabMapInterface mapManager;
    private GrabStyles grabStyles;

    private Class<?> clsShoppingActivityStart;

    private final String TAG =  "com.welsanix.sky.cursus.Grab";
    private RequestQueue mRequestQueueGrab;
    private RequestQueue mRequestQueueGeneral;
    private ImageLoader mImageLoader;
    public Context context;

    private HostnameVerifier defaultHostNameVerify;
    private AppCompatActivity currentActivity = null;

    public AppCompatActivity getCurrentActivity() {
        return this.currentActivity;
    }

    public void setCurrentActivity(AppCompatActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    private OnGrabOrderListener onGrabOrderListener;
    /**
     * The order and screen-loaded listener accessors check shared for null. Before initialize the
     * getter returns null and the setter silently drops the listener, unlike the partner-login
     * accessors further down, which throw.
     */
    public static OnGrabOrderListener getOnGrabOrderListener() { return (null != shared ? shared.onGrabOrderListener : null); }
    public static void setOnGrabOrderListener(OnGrabOrderListener listener) {
        if (null != shared) { shared.onGrabOrderListener = listener; }
    }

    private OnGrabScreenLoadedListener onGrabScreenLoadedListener;
    public static OnGrabScreenLoadedListener getOnGrabScreenLoadedListener() { return (null != shared ? shared.onGrabScreenLoadedListener : null); }
    public static void setOnGrabScreenLoadedListener(OnGrabScreenLoadedListener listener) {
        if (null != shared) { shared.onGrabScreenLoadedListener = listener; }
    }

    private String mAirportIdent = "";
    /**
     * handleLocation sets this when the nearest airport lies outside the geofence radius and real
     * airport data was used; startGrabShopping reads it to open the airport selector on top of the
     * home screen.
     */
    private Boolean mLaunchAirportSelector = false;
    /**
     * This flag and mPartnerSettingsInitialized track the two asynchronous halves of start-up, the
     * location step and the partner-settings request; whichever finishes second sees both true and
     * notifies the completion listeners.
     */
    private Boolean mInitialized = false;
    private Boolean mPartnerSettingsInitialized = false;

    public static Boolean getPostCheckoutContinueHidden() {
        return shared.mPostCheckoutContinueHidden;
    }

    public static void setPostCheckoutContinueHidden(Boolean hidePostCheckoutContinue) {
        shared.mPostCheckoutContinueHidden = hidePostCheckoutContinue;
    }

    private Boolean mPostCheckoutContinueHidden = false;

    public static Boolean getPostCheckoutLeaveGrab() {
        return shared.mPostCheckoutLeaveGrab;
    }

    public static void setPostCheckoutLeaveGrab(Boolean leaveGrabAfterCheckout) {
        shared.mPostCheckoutLeaveGrab = leaveGrabAfterCheckout;
    }

    private Boolean mPostCheckoutLeaveGrab = false;

    public static void setSuppoortsSingleSignOn(Boolean ssoSuppoorted) {
        shared.mSupportsSingleSignOn = ssoSuppoorted;
    }

    public static Boolean shouldShowWhenToOrderConfirmationMessage() {
        return shared.mShowWhenToOrderConfirmationMessage;
    }

    public static void setShowWhenToOrderConfirmationMessage(Boolean showMessage) {
        shared.mShowWhenToOrderConfirmationMessage = showMessage;
    }

    public static Boolean getSuppoortsSingleSignOn() {
        return shared.mSupportsSingleSignOn;
    }

    private Boolean mSupportsSingleSignOn = false;

    private Boolean mShowWhenToOrderConfirmationMessage = true;

    /**
     * onConnected sets this when neither fine nor coarse location permission is granted;
     * startGrabShopping then passes it to the home screen as an intent extra, but only when no
     * airport was given.
     */
    private Boolean mLocationPermissionsNeeded = false;

    private OnPartnerLoginRequestedListener onPartnerLoginRequestedListener;

    public static OnPartnerLoginRequestedListener getOnPartnerLoginRequestedListener() {
        return shared.onPartnerLoginRequestedListener;
    }

    public static void setOnPartnerLoginRequestedListener(OnPartnerLoginRequestedListener listener) {
        shared.onPartnerLoginRequestedListener = listener;
    }

    private OnPartnerLoginCreatedListener onPartnerLoginCreatedListener;

    public static OnPartnerLoginCreatedListener getOnPartnerLoginCreatedListener() {
        return shared.onPartnerLoginCreatedListener;
    }

    public static void setOnPartnerLoginCreatedListener(OnPartnerLoginCreatedListener listener) {
        shared.onPartnerLoginCreatedListener = listener;
    }

    public static String getSSOLoginText() {
        return shared.mSSOLoginText;
    }

    /**
     * Marks the text as partner-supplied so the partner-settings callback in the constructor keeps
     * it instead of formatting its own text from the partner name.
     */
    public static void setSSOLoginText(String ssoLoginText) {
        shared.mSSOLoginText = ssoLoginText;
        shared.mLoginTextSetByPartner = true;
    }

    private String mSSOLoginText = "";

    private Boolean mLoginTextSetByPartner = false;

    /**
     * Completion listeners registered before start-up finishes wait here until notifyListeners
     * walks the list in insertion order.
     */
    private final ArrayList<OnInitalizeCompleteListener> onInitializeCompleteListeners = new ArrayList<>();

    public static GrabMenuInterface getMenuManager() {
        return shared.menuManager;
    }

    public static GrabCheckoutInterface getCheckoutManager() {
        return shared.checkoutManager;
    }

    public static GrabLoginInterface getLoginManager() {
        return shared.loginManager;
    }

    public static GrabMapInterface getMapManager() {
        return shared.mapManager;
    }

    public static GrabStyles getGrabStyles() {
        return shared.grabStyles;
    }

    /**
     * Each start method overwrites this with the activity it launches, so the value reflects the
     * most recent launch.
     */
    public static Class<?> getShoppingActivityStartClass() {
        return shared.clsShoppingActivityStart;
    }
    public static void setShoppingActivityStartClass(Class<?> cls) {
        shared.clsShoppingActivityStart = cls;
    }

    public static String getClientCode() {
        return shared.mClientCode;
    }

    public static boolean isGrabApp() {
        // The constant sits on the left of the case-insensitive comparison, so a null client code
        // yields false instead of throwing.
        return "grab".equalsIgnoreCase(shared.mClientCode);
    }

    protected static Context getApplicationContext() {
        // Returns null before initialize, while getResources and getSystemService below
        // dereference shared directly and throw instead.
        if (null != shared) { return shared.context.getApplicationContext(); }
        return null;
    }
    protected static Resources getResources() { return shared.context.getResources(); }
    protected static Object getSystemService(String serviceName) {
        return shared.context.getSystemService(serviceName);
    }

    protected static Grab getInstance() {
        return shared;
    }

    public static void initialize(Context context) {
        // Uses the two-argument constructor with a null client code and the default disabled
        // managers, and registers no completion listener, so nothing is launched automatically.
        shared = new Grab(context, null);
    }

    public static void initialize(Context context, String clientCode, GrabStyles grabStyles, OnInitalizeCompleteListener completeListener) {
        // Fills in the disabled menu, login and map managers and the guest checkout manager. The
        // listener is registered after the constructor returns: it fires at once only if both
        // start-up steps have already completed, and otherwise it is queued.
        shared = new Grab(context, clientCode, new GrabMenuManagerDisabled(), new GrabCheckoutManagerGuest(), new GrabLoginManagerDisabled(), new GrabMapManagerDisabled(), grabStyles);
        shared.registerOnIntializeComleteListener(completeListener);
    }

    public static void initialize(Context context, String clientCode, GrabMenuInterface grabMenuManager, GrabCheckoutInterface grabCheckoutManager, GrabLoginInterface grabLoginManager, GrabMapInterface grabMapManager, GrabStyles grabStyles, OnInitalizeCompleteListener completeListener) {
        shared = new Grab(context, clientCode, grabMenuManager, grabCheckoutManager, grabLoginManager, grabMapManager, grabStyles);
        shared.registerOnIntializeComleteListener(completeListener);
    }

    public static void initializeAndStart(Context context, String clientCode) {
        shared = new Grab(context, clientCode);
        // Queues a listener that opens the home screen with no airport once start-up completes, so
        // the airport comes from the location step or from the selector.
        shared.registerOnIntializeComleteListener(new OnInitalizeCompleteListener() {
            @Override
            public void onInitalizeComplete() {
                startGrabShopping("");
            }
        });
    }
    /**
     * Clears any POI and waypoint left from an earlier store launch, then stores the airport
     * identifier only when one is given; an empty identifier leaves the saved airport key
     * untouched. It then chooses between two launch paths.
     */
    public static void startGrabShopping(String airportIdent) {
        // clear existing POI and waypoint info in storage (if it exists)
        SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
        SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentPoiId, "");
        SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentPoiProvider, "");
        SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentWaypointId, "");
        SharedPreferencesKeys.remove(editor, SharedPreferencesKeys.refreshHomeActivityOnResume);
        if (!StringHelpers.isNullOrEmpty(airportIdent)) {
            SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentAirportIdentifierKey, airportIdent);
        }
        editor.apply();
        shared.clsShoppingActivityStart = CursusHomeActivity.class;
        Intent intent;
        // The selector path needs all three conditions: no airport passed, the menu manager
        // reporting menus enabled, and the flag set by handleLocation. Example:
        // startGrabShopping("") after a location fix outside the geofence, with menus enabled,
        // builds a two-activity stack. Home sits below and the airport selector, with
        // showNotAtAirportModal set, sits on top, so backing out of the selector lands on home.
        if(StringHelpers.isNullOrEmpty(airportIdent) && getMenuManager().menuEnabled() && shared.mLaunchAirportSelector) {
            intent = new Intent(getApplicationContext(), CursusHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent airportSelectorIntent = new Intent(getApplicationContext(), AirportSelectorActivity.class);
            airportSelectorIntent.putExtra("showNotAtAirportModal", true);
            TaskStackBuilder.create(getApplicationContext()).addNextIntent(intent)
                    .addNextIntent(airportSelectorIntent).startActivities();
        } else {
            intent = new Intent(shared.context, CursusHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The permission extra is added only when no airport was passed, since an explicit
            // airport needs no location.
            if (StringHelpers.isNullOrEmpty(airportIdent) && shared.mLocationPermissionsNeeded) {
                intent.putExtra("locationPermissionsNeeded", true);
            }
            getApplicationContext().startActivity(intent);
        }
    }

    public static final String POI_PROVIDER_LOCUS = "LOCUS";
    public static final String POI_PROVIDER_POINTR = "POINTR";

    /**
     * Behaves exactly like startStoreShoppingWithLocusLabsPOI; both tag the POI with the LOCUS
     * provider.
     */
    public static void startStoreShopping(String airportIdent, String locusLabsPOIId) {
        Grab.startShoppingWithPOIAndProvider(airportIdent, locusLabsPOIId, Grab.POI_PROVIDER_LOCUS);
    }

    public static void startStoreShoppingWithLocusLabsPOI(String airportIdent, String locusLabsPOIId) {
        Grab.startShoppingWithPOIAndProvider(airportIdent, locusLabsPOIId, Grab.POI_PROVIDER_LOCUS);
    }

    public static void startStoreShoppingWithPointrPOI(String airportIdent, String pointrPOIId) {
        Grab.startShoppingWithPOIAndProvider(airportIdent, pointrPOIId, Grab.POI_PROVIDER_POINTR);
    }

    /**
     * Does nothing beyond setting the start class when either the airport or the POI id is null or
     * empty. Otherwise it stores the airport, POI and provider and blanks any waypoint left by an
     * earlier waypoint launch. It then starts the home screen with FLAG_ACTIVITY_NO_HISTORY, which
     * keeps that activity out of the back stack once the user leaves it.
     */
    private static void startShoppingWithPOIAndProvider(String airportIdent, String poiId, String poiProvider) {
        shared.clsShoppingActivityStart = CursusHomeActivity.class;
        if (!StringHelpers.isNullOrEmpty(airportIdent) && !StringHelpers.isNullOrEmpty(poiId)) {
            SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
            SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentAirportIdentifierKey, airportIdent);
            SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentPoiId, poiId);
            SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentPoiProvider, poiProvider);
            SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentWaypointId, "");
            SharedPreferencesKeys.remove(editor, SharedPreferencesKeys.refreshHomeActivityOnResume);
            editor.apply();
            Intent intent = new Intent(shared.context, CursusHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Mirrors startShoppingWithPOIAndProvider: it stores the waypoint and blanks POI and provider.
     * It is likewise a no-op, apart from setting the start class, when either argument is null or
     * empty.
     */
    public static void startStoreShoppingWithWaypointID(String airportIdent, String waypointID) {
        // start Grab activity with the waypoint
        shared.clsShoppingActivityStart = CursusHomeActivity.class;
        if (!StringHelpers.isNullOrEmpty(airportIdent) && !StringHelpers.isNullOrEmpty(waypointID)) {
            SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
            SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentAirportIdentifierKey, airportIdent);
            SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentWaypointId, waypointID);
            SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentPoiId, "");
            SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentPoiProvider, "");
            SharedPreferencesKeys.remove(editor, SharedPreferencesKeys.refreshHomeActivityOnResume);
            editor.apply();
            Intent intent = new Intent(shared.context, CursusHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Adapts the provider's response wrapper to a plain JSON callback: the handler receives the
     * response object on success and null when the response carries an error, so callers must
     * null-check.
     */
    public static void getGrabActiveAirports(final Procedure<JSONObject> handler) {
        new AirportProvider().grabActiveAirports(null, false, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> httpResponse) {
                if (httpResponse.Error == null) {
                    handler.execute(httpResponse.ResponseObject);
                } else {
                    handler.execute(null);
                }
            }
        });
    }

    /**
     * Same success-or-null contract as getGrabActiveAirports; isEnabled is passed through to the
     * provider unchanged.
     */
    public static void getGrabActiveStoresByAirport(String airportIdent, boolean isEnabled, final Procedure<JSONObject> handler) {
        new AirportProvider().getGrabActiveStoresByAirport(null, airportIdent, isEnabled, false, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> httpResponse) {
                if (httpResponse.Error == null) {
                    handler.execute(httpResponse.ResponseObject);
                } else {
                    handler.execute(null);
                }
            }
        });
    }

    public static boolean deviceHasGrabOrderHistoryLocal() {
        return OrderHelper.deviceHasGrabOrderHistoryLocal();
    }

    public static void startGrabLocalOrderHistory() {
        shared.clsShoppingActivityStart = OrdersHistoryActivity.class;
        Intent intent = new Intent(getApplicationContext(), OrdersHistoryActivity.class);
        // Tells the order history screen to load orders from the local cache, matching the
        // local-history check above.
        intent.putExtra("loadOrdersFromCache", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    private Grab() {
        shared = this;
    }

    private Grab(Context context, String clientCode) {
        this(context, clientCode, new GrabMenuManagerDisabled(), new GrabCheckoutManagerGuest(), new GrabLoginManagerDisabled(), new GrabMapManagerDisabled(), new GrabStyles());
    }

    /**
     * Runs on the caller's thread and returns before either asynchronous step completes. The
     * previous instance's location client is disconnected before shared is replaced, because after
     * the replacement no static reference is left to reach it.
     */
    private Grab(Context context, final String clientCode, GrabMenuInterface grabMenuInterface, GrabCheckoutInterface grabCheckoutInterface, GrabLoginInterface grabLoginInterface, GrabMapInterface grabMapInterface, GrabStyles grabStyles) {
        this.context = context;
        this.menuManager = grabMenuInterface;
        this.checkoutManager = grabCheckoutInterface;
        this.loginManager = grabLoginInterface;
        this.mapManager = grabMapInterface;
        this.grabStyles = grabStyles;

        if (null != shared) {
            shared.stopGoogleApiClient();
        }

        shared = this;
        mClientCode = clientCode;

        // turn off Volley debug logging
        VolleyLog.DEBUG = false;

        // The client is built with this instance as its callback target; connect is asynchronous,
        // and its outcome arrives in onConnected or onConnectionFailed.
        buildGoogleApiClient();
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        PartnerProvider partnerProvider = new PartnerProvider();
        // Loads partner settings for the client code and writes them to the common shared
        // preferences. On a service error a fixed set of defaults is written instead, so after the
        // callback has run these keys are present either way.
        partnerProvider.getPrivacyPolicyEulaUrl(null, mClientCode, false, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> httpResponse) {
                String partnerName = "";
                SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();

                if (httpResponse.Error == null) {
                    try {
                        // This key is read first, so if partnerName is missing the JSONException
                        // skips every later key and partnerName stays empty. The empty name then
                        // appears in the formatted login text.
                        partnerName = httpResponse.ResponseObject.getString("partnerName");
                        SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.grabPartnerName, partnerName);
                        SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.privacyPolicyURL, httpResponse.ResponseObject.getString("urlPrivacyPolicy"));
                        SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.eulaURL, httpResponse.ResponseObject.getString("urlEULA"));
                        SharedPreferencesKeys.putBoolean(editor, SharedPreferencesKeys.wsProductionFlag, httpResponse.ResponseObject.getBoolean("bProd"));
                        SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.paymentMessage, httpResponse.ResponseObject.getString("paymentMessage"));
                        SharedPreferencesKeys.putBoolean(editor, SharedPreferencesKeys.showEULegal, httpResponse.ResponseObject.getBoolean("showEULegal"));
                        SharedPreferencesKeys.putBoolean(editor, SharedPreferencesKeys.showEULegalLocationCheckbox, httpResponse.ResponseObject.getBoolean("showEULegalLocationCheckbox"));
                        SharedPreferencesKeys.putBoolean(editor, SharedPreferencesKeys.showEULegalPromosCheckbox, httpResponse.ResponseObject.getBoolean("showEULegalPromosCheckbox"));
                    } catch (JSONException exc) {
                        // ignored - values read so far are kept
                    }
                } else {
                    partnerName = "Default Partner";
                    String defaultPrivacyPolicyURL = "https://api-main.example/airportinformation/privacypolicy/PrivacyPolicy.html";
                    String defaulteulaURL = "https://api-main.example/airportinformation/eula/MobileApplicationEndUserLicenseAgreement.html";
                    boolean defaultwsProductionFlag = true;
                    String defaultpaymentMessage = "";
                    boolean defaultshowEULegal = false;
                    boolean defaultshowEULegalLocationCheckbox = true;
                    boolean defaultshowEULegalPromosCheckbox = true;
                    SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.grabPartnerName, partnerName);
                    SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.privacyPolicyURL, defaultPrivacyPolicyURL);
                    SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.eulaURL, defaulteulaURL);
                    SharedPreferencesKeys.putBoolean(editor, SharedPreferencesKeys.wsProductionFlag, defaultwsProductionFlag);
                    SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.paymentMessage, defaultpaymentMessage);
                    SharedPreferencesKeys.putBoolean(editor, SharedPreferencesKeys.showEULegal, defaultshowEULegal);
                    SharedPreferencesKeys.putBoolean(editor, SharedPreferencesKeys.showEULegalLocationCheckbox, defaultshowEULegalLocationCheckbox);
                    SharedPreferencesKeys.putBoolean(editor, SharedPreferencesKeys.showEULegalPromosCheckbox, defaultshowEULegalPromosCheckbox);
                }
                // Runs on both paths, including after a JSONException, so keys written before the
                // failing field are committed.
                editor.apply();

                // Set whether the request succeeded or not, so a failed request never holds back
                // the completion listeners.
                Grab.this.mPartnerSettingsInitialized = true;

                if (!Grab.this.mLoginTextSetByPartner) {
                    // Formats the resource string with the partner name, which is the default name
                    // on an error response; skipped when setSSOLoginText already ran for this
                    // instance.
                    Grab.this.mSSOLoginText = String.format(context.getString(R.string.guest_checkout_login_with_button_format), partnerName);
                }

                if (Grab.this.mInitialized && Grab.this.mPartnerSettingsInitialized) {
                    notifyListeners();
                }
            }
        });

        // clear the shopping cart at the start of the new app session
        GrabCartHelper.clearShoppingCart();
    }

    /**
     * Listeners registered after both steps have completed are called at once and not stored;
     * earlier ones are queued for notifyListeners.
     */
    private void registerOnIntializeComleteListener(OnInitalizeCompleteListener onInitalizeCompleteListener) {
        if (mInitialized && mPartnerSettingsInitialized) {
            onInitalizeCompleteListener.onInitalizeComplete();
        } else {
            onInitializeCompleteListeners.add(onInitalizeCompleteListener);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private final String[] cursusBaseUrls = {"api-main.example", "api-staging.example", "api-backup.example"};
    /**
     * Tests whether the lower-cased base URL contains any of the listed hosts as a substring. A
     * base URL containing the second listed host matches, whatever its scheme or path, while any
     * other host returns false.
     */
    private boolean isCursusUrl() {
        for(String baseUrl : cursusBaseUrls) {
            if (WebserviceHandler.getBaseURL().toLowerCase().contains(baseUrl)) {
                return true;
            }
        }
        return false;
    }

    protected GoogleApiClient mGoogleApiClient;
    private void stopGoogleApiClient() {
        // Only a connected client is disconnected; a client still in the middle of connecting is
        // left as it is.
        if (mGoogleApiClient.isConnected()) { mGoogleApiClient.disconnect(); }
    }

    /**
     * Shares mRequestQueueGeneral with getRequestQueue, so whichever runs first creates it with a
     * default HurlStack and the other reuses it.
     */
    public RequestQueue getNonPinnedRequestQueue() {
        if (this.mRequestQueueGeneral == null) {
            defaultHostNameVerify = HttpsURLConnection.getDefaultHostnameVerifier();
            HurlStack hurlStack = new HurlStack();
            this.mRequestQueueGeneral = Volley.newRequestQueue(this.context, hurlStack);
        }
        return this.mRequestQueueGeneral;
    }

    /**
     * Builds both queues lazily but picks one on each call: the general queue, unless the current
     * base URL contains "https:" and a listed host. Example: an http URL for a listed host, or an
     * https URL for another host, both go to the general queue.
     */
    public RequestQueue getRequestQueue() {
        if (this.mRequestQueueGeneral == null) {
            defaultHostNameVerify = HttpsURLConnection.getDefaultHostnameVerifier();
            HurlStack hurlStack = new HurlStack();
            this.mRequestQueueGeneral = Volley.newRequestQueue(this.context, hurlStack);
        }
        if (this.mRequestQueueGrab == null) {
            defaultHostNameVerify = HttpsURLConnection.getDefaultHostnameVerifier();
            HurlStack hurlStack;
            // The stack for the dedicated queue is chosen once, when the queue is first created.
            // If the base URL later changes, the check at the end of this method switches queues,
            // but this stack is not rebuilt.
            if (!WebserviceHandler.getBaseURL().toLowerCase().contains("https:") || !isCursusUrl()) {
                hurlStack = new HurlStack();
            }
            else {
                try {
                    WebserviceHandler.getBaseURL();
                    SSLSocketFactory sslSocketFactory = getSSLSocketFactory(this.context);
                    hurlStack = new HurlStack(null, sslSocketFactory);
                } catch (Exception exc) {
                    hurlStack = new HurlStack();
                }
            }
            this.mRequestQueueGrab = Volley.newRequestQueue(this.context, hurlStack);
        }

        if (!WebserviceHandler.getBaseURL().toLowerCase().contains("https:") || !isCursusUrl()) {
            return this.mRequestQueueGeneral;
        }
        else {
            return this.mRequestQueueGrab;
        }
    }

    /**
     * Builds a TLS context whose only trust manager is a CursusTrustManager, with no client key
     * managers and the default random source, so checking the server certificate is left to that
     * class.
     */
    private SSLSocketFactory getSSLSocketFactory(Context context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        // Create a TrustManager array holding the CursusTrustManager
        TrustManager[] trustManagers = new TrustManager[1];

        // load up the CursusTrustManager instance
        trustManagers[0] = new CursusTrustManager(context);

        // Create an SSLContext that uses the TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");

        // initialize the SSL context with the trust managers
        sslContext.init(null, trustManagers, null);

        SSLSocketFactory sSLSocketFactory;
        try {
            // API levels 16 to 19 get the context wrapped in TLSSocketFactory, and other levels
            // use the context's own factory; a failure here returns null instead of throwing.
            if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
                new TLSSocketFactory(sslContext);
                sSLSocketFactory = new TLSSocketFactory(sslContext);
            } else {
                sSLSocketFactory = sslContext.getSocketFactory();
            }
            return sSLSocketFactory;
        } catch (Exception exception) {
            exception.getMessage();
            return null;
        }
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to TAG, the same tag the one-argument overload below
        // always uses.
        request.setTag((TextUtils.isEmpty(tag) ? TAG : tag));
        getRequestQueue().add(request);
    }

    /**
     * Throws if initialize has not run, since shared is dereferenced directly.
     */
    public static ImageLoader getImageLoaderStatic() {
        return shared.getImageLoader();
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            ImageLoader.ImageCache mImageCache = new ImageLoader.ImageCache() {
                // LruCache's default size per entry is one, so the limit of 20 counts bitmaps, not
                // bytes: twenty large images are kept as readily as twenty small ones.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };

            // Image requests always use the general queue, never the one with the custom socket
            // factory.
            mImageLoader = new ImageLoader(getNonPinnedRequestQueue(), mImageCache);
        }
        return this.mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Cancels the tag in both queues because getRequestQueue may have routed matching requests to
     * either one; a queue not yet created is skipped.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueueGrab != null) {
            mRequestQueueGrab.cancelAll(tag);
        }
        if (mRequestQueueGeneral != null) {
            mRequestQueueGeneral.cancelAll(tag);
        }
    }


    public static final int _MAX_LOCATION_TIME_INTERVAL = 3600; // seconds = 1 hr

    /**
     * Asks for balanced power accuracy, with updates about every 2 minutes and never faster than
     * every 30 seconds.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        // 120 seconds.
        mLocationRequest.setInterval(60L*2*1000);
        // 30 seconds
        mLocationRequest.setFastestInterval(30L*1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return mLocationRequest;
    }
    protected Location mLastLocation;
    /**
     * Settles the current airport by trying three cases in order: a recent saved location, missing
     * permission, then the client's last known location. Each case ends in finishInitialization,
     * and so does a JSONException from reading the airport data.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            // See if we can get a location
            boolean bUseDefaultAirports = false;
            SharedPreferences prefs = SharedPreferencesKeys.getSharedPreferencesCommon();
            // Double.MIN_VALUE, the smallest positive double, marks a coordinate that was never
            // saved.
            Double mostRecentLocationLatitude = SharedPreferencesKeys.getDouble(prefs, SharedPreferencesKeys.mostRecentLocationLatitudeKey, Double.MIN_VALUE);
            Double mostRecentLocationLongitude = SharedPreferencesKeys.getDouble(prefs, SharedPreferencesKeys.mostRecentLocationLongitudeKey, Double.MIN_VALUE);
            Date mostRecentLocationTimestamp = SharedPreferencesKeys.getDate(prefs, SharedPreferencesKeys.mostRecentLocationTimestamp);
            JSONArray cursusAirports = null;
            // The 1600 default applies only when the airport data file is missing, and the file's
            // geoFenceAirportProximity value replaces it. A missing key there throws
            // JSONException, which finishes initialization with the airport unchanged.
            float geoFenceAirportProximity = 1600; // 1.6 km -> 1 mile default
            // if the cursus data file doesn't exist then use the default airport data
            if (!CursusData.fileExists(context, "cursus")) {
                bUseDefaultAirports = true;
                cursusAirports = CursusData.getInitialDefaultCursusAirports();
            } else {
                JSONObject cursusJson = new JSONObject(CursusData.readFromFile(context, "cursus"));
                cursusAirports = cursusJson.getJSONArray("cursusAirports");
                geoFenceAirportProximity = (float)cursusJson.getInt("geoFenceAirportProximity");
            }

            // The saved location is used only when both coordinates and the timestamp exist and it
            // is under _MAX_LOCATION_TIME_INTERVAL seconds old. Example: a fix saved 1800 seconds
            // ago passes and picks the nearest airport with no proximity argument. A fix saved
            // 3600 seconds ago fails and falls through to the permission check. This path never
            // sets mLaunchAirportSelector.
            if (mostRecentLocationLatitude != Double.MIN_VALUE
                    && mostRecentLocationLongitude != Double.MIN_VALUE
                    && mostRecentLocationTimestamp != null
                    && TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mostRecentLocationTimestamp.getTime()) < _MAX_LOCATION_TIME_INTERVAL) {
                JSONObject closestAirportObj = CursusData.getNearestCursusAirportToLatLon(cursusAirports, mostRecentLocationLatitude, mostRecentLocationLongitude);
                // within 1 hr of now - use this instead of going to the GPS
                mAirportIdent = closestAirportObj.getString("airportIdent");
                finishInitialization();
                return;
            }

            int checkLocationAccessResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

            // Stops here only when both the fine and the coarse permission are missing; holding
            // either one lets handleLocation run.
            if (checkLocationAccessResult != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // no location permission: flag it for the home screen and finish without a location
                Grab.shared.mLocationPermissionsNeeded = true;
                finishInitialization();
                return;
            }
            handleLocation(cursusAirports, bUseDefaultAirports, geoFenceAirportProximity);
        } catch (JSONException e) { finishInitialization(); }
    }

    /**
     * Without a last known location the airport stays unchanged and the geo preferences are not
     * updated, but initialization still finishes. With a location and a non-empty airport list, it
     * picks the nearest airport within the geofence radius, for example 1600 metres when the data
     * file is missing, in which case the selector flag stays off. A location with an empty list
     * still updates the geo preferences with the previous airport.
     */
    private void handleLocation(JSONArray cursusAirports, boolean bUseDefaultAirports, float geoFenceAirportProximity) throws JSONException, SecurityException {
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null && cursusAirports != null && cursusAirports.length() > 0) {
            JSONObject closestAirportObj = CursusData.getNearestCursusAirportToLatLon(cursusAirports, mLastLocation.getLatitude(), mLastLocation.getLongitude(), geoFenceAirportProximity);
            mAirportIdent = closestAirportObj.getString("airportIdent");
            // automatically launch the airport selector if the found airport is not within the geofence radius and the default airport list is not in use
            if (!closestAirportObj.getBoolean("withinGeofenceRadius") && !bUseDefaultAirports) {
                mLaunchAirportSelector = true;
            }
        }
        if (mLastLocation != null) {
            CursusData.UpdateGeoPrefs(mAirportIdent, mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
        finishInitialization();
    }


    /**
     * Disconnecting the client right after marking the step done means the location is read once
     * for each connection that reaches here.
     */
    private void finishInitialization() {
        mInitialized = true;
        stopGoogleApiClient();
        // listeners are notified only once the partner settings have been loaded as well
        if (mInitialized && mPartnerSettingsInitialized) {
            notifyListeners();
        }
    }

    /**
     * Calls every queued listener in order and does not clear the list afterwards.
     */
    private void notifyListeners() {
        for (OnInitalizeCompleteListener listener : onInitializeCompleteListeners) {
            listener.onInitalizeComplete();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects after a suspension; a later onConnected runs the whole airport decision
        // again.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Counts a failed connection as a finished location step, leaving the airport empty and the
     * selector flag unset; the client is not disconnected here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // we're done initializing even if the connection fails
        mInitialized = true;

        if (mInitialized && mPartnerSettingsInitialized) {
            notifyListeners();
        }
    }

    /**
     * Returns a string constant typed as Object, so callers need toString or a cast to use it as
     * text.
     */
    public static Object getVersionString() {
        return "1.1.16";
    }

}
