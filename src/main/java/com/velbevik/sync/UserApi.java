/*
 * Static wrappers around the user profile API for sign-up, password reset, login and guide lookup.
 * Each builds a JSON body and a JSON object of header names and values, then sends them through
 * HttpClient. Each returns the response, or null if anything throws on the way, since every
 * Throwable is logged and dropped. All URLs are built from getBaseUrl, which reads the shared
 * apiBaseUrl field.
 */
package com.velbevik.sync;

import android.content.Context;
import android.os.Build;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.Locale;

import org.json.JSONObject;

public final class UserApi {

    /**
     * Public and mutable, so other code can point every request at another host; getBaseUrl falls
     * back when it is null or empty.
     */
    public static String apiBaseUrl = "https://prod-profile.travel-app.example/api/v1";

    // ──────────────────────────────────────────────────────────────────────
    // Register a new account
    // ──────────────────────────────────────────────────────────────────────

    public static HttpResponse<String> signUp(String first, String last, String password, String country, String city, String email, boolean promo, Context ctx) {
        HttpResponse<String> result=null;
        try {                   
            JSONObject account = new JSONObject();
            account.put("email", email);
            account.put("first_name", first);
            account.put("last_name", last);
            account.put("password", password);
            account.put("home_city", city);
            account.put("country", country);
            // Sent as a JSON boolean, not a string.
            account.put("subscribed", promo);
            
            // The device block has the same keys as in authenticate, including the sign-up
            // campaign text.
            JSONObject device = new JSONObject();
            device.put("udid", AppUtils.getDeviceId(ctx));
            device.put("system", "mobile_app");
            device.put("platform", "android");
            device.put("type", (AppUtils.isTablet(ctx) ? "tablet" : "phone"));
            device.put("campaign", "mobile app sign up - android");
            // Locale.toString includes the country, for example "en_US", unlike the bare language
            // code used for push bindings.
            device.put("locale", Locale.getDefault().toString());
            
            JSONObject payload = new JSONObject();
            payload.put("user", account);
            payload.put("device", device);
            
            String url = getBaseUrl() + "/user";
            JSONObject headers = new JSONObject();
            headers.put("X-API-KEY", "YOUR_API_KEY");
            // The version shown to users comes from string resources; only sign-up sends these
            // app-* headers.
            headers.put("app-version", ctx.getString(R.string.userDisplayedVersion));
            headers.put("app-os", "android");
            headers.put("app-os-version", Build.VERSION.RELEASE);
            headers.put("app-fbMode", "standard");
            
            // The body is JSON with the "user" and "device" objects nested, sent with method
            // "POST".
            result = HttpClient.execute(url, payload, headers, true, "POST", ctx);
        }
        catch(Throwable e) {
            AppUtils.logError(e,true);
        }
        return result;
    }

    private static String getBaseUrl() {
        if(!StringUtils.isEmpty(UserApi.apiBaseUrl)) return UserApi.apiBaseUrl;
        return "https://prod-profile.travel-app.example/api/v1";
    }
    
    /**
     * Only the email is sent, with the API key as the sole header.
     */
    public static HttpResponse<String> requestPasswordReset(String email, Context ctx) {
        HttpResponse<String> resp = null;
        try {            
            String url = getBaseUrl() + "/user/request_user_password_reset";
            JSONObject data = new JSONObject();
            data.put("email", email);

            JSONObject header = new JSONObject();
            header.put("X-API-KEY", "YOUR_API_KEY");
            
            resp = HttpClient.execute(url, data, header, true, "POST", ctx);
        }
        catch(Throwable e) {
            AppUtils.logError(e,true);
        }
        return resp;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Login
    // ──────────────────────────────────────────────────────────────────────
    
    public static HttpResponse<String> authenticate(String email, String password, Context ctx) {
        
        HttpResponse<String> result=null;
        try {
            
            JSONObject credentials = new JSONObject();
            credentials.put("email", email);
            credentials.put("password", password);
            
            JSONObject device = new JSONObject();
            device.put("udid", AppUtils.getDeviceId(ctx));
            device.put("system", "mobile_app");
            device.put("platform", "android");
            device.put("type", (AppUtils.isTablet(ctx) ? "tablet" : "phone"));
            device.put("locale", Locale.getDefault().toString());
            device.put("campaign", "mobile app sign up - android");
            
            JSONObject payload = new JSONObject();
            // Credentials go under "auth_request", where signUp used "user".
            payload.put("auth_request", credentials);
            payload.put("device", device);
            
            String url=getBaseUrl()+"/user/auth";
            JSONObject headers = new JSONObject();
            headers.put("X-API-KEY", "YOUR_API_KEY");
            
            result=HttpClient.execute(url,payload,headers,true,"POST",ctx);
        }
        catch(Throwable e) {
            AppUtils.logError(e,true);
        }
        return result;
    }
    
    // ──────────────────────────────────────────────────────────────────────
    // Fetch the user's guides
    // ──────────────────────────────────────────────────────────────────────
    
    public static HttpResponse<String> fetchGuides(String token, String udid, Context ctx) {
        HttpResponse<String> result=null;
        try {            
            String url = getBaseUrl() + "/user/guides";

            JSONObject headers = new JSONObject();            
            headers.put("X-API-KEY", "YOUR_API_KEY");
            // The uuid header uses the caller's udid argument, not AppUtils.getDeviceId.
            headers.put("uuid", udid);
            headers.put("user-auth-token", token);
            headers.put("User-Agent", "Android");
            
            // This overload receives an empty string as the body and "GET" as the method.
            result = HttpClient.execute(url, "", headers, "GET", ctx);
        }
        catch(Throwable e) {
            AppUtils.logError(e,true);
        }
        return result;
    }
}
