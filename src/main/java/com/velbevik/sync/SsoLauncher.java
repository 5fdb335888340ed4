/*
 * Calls a partner SSO link with the current user's token, adding an optional username and
 * destination URL as query parameters. It returns the HTTP response, or null when building or
 * executing the request throws.
 */
package com.velbevik.sync;

import android.content.Context;

import java.net.URLEncoder;

import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

public final class SsoLauncher {

    public static HttpResponse<String> openSsoLogin(Context ctx, String customData, String targetUrl) {
        HttpResponse<String> result=null;
        try {
            AppPreferences prefs = AppPreferences.getInstance(ctx);            
            // The token comes from the account's getShareText and is appended to the URL as is.
            String userToken = prefs.getUserAccount(ctx).getShareText(ctx);
            
            String url = "https://links.tourapp.example/partner_custom_sso?token=" + userToken;
            // URLEncoder uses form encoding, so "a b" becomes "a+b".
            if(!StringUtils.isEmpty(customData)) url += "&username="+URLEncoder.encode(customData, "UTF-8");
            
            if(!StringUtils.isEmpty(targetUrl)) {
                url += "&destination_url="+URLEncoder.encode(targetUrl, "UTF-8");
            }
            
            result = HttpClient.execute(url, null, ctx);
        }
        catch (Exception e) {
            // The failure is only logged; result stays null for the caller to check.
            AppUtils.logError(e,false);
        }
        return result;
    }
}
