/*
 * Sends account and coupon requests to remote endpoints: account creation, confirmation resend,
 * password reset, login, and promo-code validation and consumption. Each method builds a JSON
 * dictionary of device info, udid and request fields, encrypts its UTF-8 bytes with a key from
 * StringUtils.buildKey over three string resources, Base64-encodes the result and sends it as a
 * request header. Results come back as integer codes, mostly the HTTP status, with -1 or 800
 * standing for a local failure. Successful account and login responses are copied into the stored
 * ShareSettings through AppPreferences. A validated promo code is kept in a preference that a
 * successful consume later removes.
 */
package com.velbevik.sync;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpHeader;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.net.HttpClientProvider;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.ShareSettings;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Codec;
import com.velbevik.tools.StringUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; several methods call OkHttp's synchronous execute(), which blocks the
 * calling thread until a response arrives or a timeout expires.
 */
public final class AccountApi {

    /**
     * Returns -1 when email or password is null or empty, or when anything throws; otherwise it
     * returns the server's status code, after storing the account for the codes that reach the
     * account-saving branch.
     */
    public static int createAccount(Context context, int mode, String username, String email,
                                    String password) {
    	
    	try {
        	JSONObject dict=new JSONObject();
			dict.put("device_type",
					AppPreferences.getInstance(context).deviceInfo);
			dict.put("username",username);
			dict.put("guide_id",123);
			dict.put("udid",AppUtils.getUdid(context));
			dict.put("language",AppPreferences.normalizeLanguage(AppPreferences.getLocale(context).getLanguage()));
			
			// The check runs after the common fields are added, so an empty email or password
			// returns -1 without any request being sent.
			if(email==null||email.length()<=0||
					password==null||password.length()<=0){
	            return -1;
	        }else{
	        	dict.put("email",email);
				dict.put("password",password);
	        }

            // The account, login, resend and reset calls all derive their key from this same trio
            // of resources, while the coupon calls use a different trio.
            String secret = StringUtils.buildKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                    context.getString(R.string.GNVBOAKREWQGTEQO_em),
                    context.getString(R.string.GNVBOAKREWQGTEQO_ss));
            byte[] enc = StringUtils.encryptBytes(dict.toString().getBytes("UTF-8"), secret);

            HttpResponse response = HttpClient.request("https://accounts.example/create_new_user_account",
                    true, null, new HttpHeader("X-mTrip-Dict", Base64Codec.encode(enc)), context);
	        int code=response.code;
	        
	        switch(code) {
	        case 200:
	        case 201:
	        case 203:
	        	// Mode 55 stops at the created codes without touching the stored account; any
	        	// other mode falls through. For example, code 201 with mode 0 saves the account
	        	// and returns 201, while 201 with mode 55 returns 201 immediately.
	        	if (mode == 55) {
	        		return code;
	        	}
	            // no break
	        case 208:
	        case 202:
	        	// Codes 202 and 208 always reach this point, whatever the mode.
	        	ShareSettings shareSettings = AppPreferences.getInstance(context).getUserAccount(context);
	            // The body must be a JSON string with every key read below; a missing key makes
	            // getString throw, the outer catch returns -1, and saveUserAccount is never
	            // reached, so nothing is persisted.
	            JSONObject body=new JSONObject((String) response.body);
	            shareSettings.setShareText(body.getString("authentication_token"), context);
	            shareSettings.setSharePlatform(body.getString("first_name"), context);
	            shareSettings.setUserName(body.getString("last_name"), context);
	            shareSettings.setEmail(body.getString("username"), context);
	            shareSettings.setAccountId(body.getString("email"), context);
	            shareSettings.setPhone(body.getString("urlname"), context);
	            shareSettings.setAccountToken(body.getString("avatar"), context);
	            // The numeric id goes into the public rating field directly rather than through a
	            // setter taking the context.
	            shareSettings.rating=body.getInt("id");
	            AppPreferences.getInstance(context).saveUserAccount(shareSettings, context);
	            return code;
	        default:
	            return code;
	        }
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		
    	return -1;
    }
    
    /**
     * The result stays -1 when building the request or executing it throws, since responseCode is
     * only set from a completed response.
     */
    public static int resendConfirmation(String email, Context context) {
    	int responseCode = -1;    	
        String confirmationUrl="https://accounts.example/resend_user_confirmation";
        try {
		        JSONObject dict=new JSONObject();
				dict.put("device_type",AppPreferences.getInstance(context).deviceInfo);
				dict.put("udid",AppUtils.getUdid(context));
				dict.put("guide_id",123);
				dict.put("email",email);
				
                String secret = StringUtils.buildKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                        context.getString(R.string.GNVBOAKREWQGTEQO_em),
                        context.getString(R.string.GNVBOAKREWQGTEQO_ss));
                byte[] enc = StringUtils.encryptBytes(dict.toString().getBytes("UTF-8"), secret);

                Request request = new Request.Builder().url(confirmationUrl)
                        .addHeader("X-mTrip-Dict", Base64Codec.encode(enc)).build();

                // A derived client keeps the shared provider's configuration but raises both the
                // read and connect timeouts to 60 × 1000 = 60,000 ms.
                OkHttpClient client1 = HttpClientProvider.getClient().newBuilder()
                        .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS).build();
                // Try-with-resources closes the response; only the status code is read and the
                // body is ignored.
                try (Response response = client1.newCall(request).execute()) {
                    responseCode = response.code();
                } catch (Throwable e) {
                    AppUtils.logError(e, false);
                }
            
			
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
        // Analytics is logged on every path, including -1 failures.
        AnalyticsEvents.logResendFailure(responseCode);
        return responseCode;
    }
    
	/**
	 * Works the same way as resendConfirmation with a different endpoint, and reports the
	 * resulting code to a separate analytics event.
	 */
	public static int sendPasswordReset(String email, Context context) {
        int responseCode = -1;
        String resetUrl="https://accounts.example/send_reset_password";
        try {
	        JSONObject dict=new JSONObject();
			dict.put("device_type",
					AppPreferences.getInstance(context).deviceInfo);
			dict.put("udid",AppUtils.getUdid(context));
			dict.put("email",email);
			dict.put("guide_id",123);
			
            String secret = StringUtils.buildKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                    context.getString(R.string.GNVBOAKREWQGTEQO_em),
                    context.getString(R.string.GNVBOAKREWQGTEQO_ss));
            byte[] enc = StringUtils.encryptBytes(dict.toString().getBytes("UTF-8"), secret);

            Request request = new Request.Builder().url(resetUrl)
                    .addHeader("X-mTrip-Dict", Base64Codec.encode(enc)).build();
            OkHttpClient client1 = HttpClientProvider.getClient().newBuilder()
                    .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS).build();
            try (Response response = client1.newCall(request).execute()) {
                responseCode = response.code();
            } catch (Throwable e) {
                AppUtils.logError(e, true);
            }
			
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
        AnalyticsEvents.logPasswordReset(responseCode);
        
        return responseCode;
	}
	/**
	 * Returns 200 for a matching coupon, 801 for an empty or non-matching 200 response, 800 when
	 * anything throws, and the raw HTTP status for any other response.
	 */
	public static Integer validateCoupon(final String promoCode,String product,String guideSku,Context context) {
		   try {
		        JSONObject dict=new JSONObject();
				dict.put("device_type",
						AppPreferences.getInstance(context).deviceInfo);
				dict.put("promo_code",promoCode);
				dict.put("product",product);
				dict.put("guide_sku",guideSku);
				dict.put("udid",AppUtils.getUdid(context));

                String secret = StringUtils.buildKey(
                        context.getString(R.string.AFGNBJOKEWRWMSDF_sk),
                        context.getString(R.string.AFGNBJOKEWRWMSDF_em),
                        context.getString(R.string.AFGNBJOKEWRWMSDF_ss));
                byte[] key = StringUtils.encryptBytes(dict.toString().getBytes("UTF-8"), secret);
                Request request = new Request.Builder()
                        .url("https://coupons.example/validate_in_app_coupon")
                        .addHeader("X-mTrip-Dict", Base64Codec.encode(key)).build();
                OkHttpClient client1 = HttpClientProvider.getClient().newBuilder()
                        .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS).build();
                try (Response response = client1.newCall(request).execute()) {
                    ResponseBody body = response.body();
                    if (response.code() == 200 && body != null) {
                        String result = body.string();
                        // A 200 with a blank body counts as an invalid coupon (801), not as a
                        // transport error.
                        if (StringUtils.isEmpty(result)) {
                            return 801;
                        }else{
                        	JSONObject obj=new JSONObject(result);
                        	// An empty JSON object such as "{}" is also treated as invalid.
                        	if(obj.length()<=0){
                        		return 801;
                        	}
                        	JSONObject coupon=obj.optJSONObject("promo_code");
                        	// Both comparisons ignore case: a returned key "summer10" with product
                        	// "Guide" matches promoCode "SUMMER10" and product "guide".
                        	if(!StringUtils.isEmpty(coupon.toString()) && 
                        			coupon.optString("key").equalsIgnoreCase(promoCode) &&
                        			obj.optString("product").equalsIgnoreCase(product)){
                        		// The validated code is stored under this preference key so that
                        		// consumeCoupon can clear it once the server confirms consumption.
                        		AppPreferences.getInstance(context).setString("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY",promoCode);
                        		return 200;
                        	}else{
                        		return 801;
                        	}
                        }
                    }
                    // Reached for any non-200 status or a null body; a 404, for example, is
                    // returned to the caller as 404.
                    return response.code();
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    // A failure during the call or while parsing the response lands here and
                    // reports 800.
                    return 800;
                }
			
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
        return 800;		
	}
	/**
	 * Unlike validateCoupon, this goes through HttpClient.request, and every outcome other than
	 * success or mismatch collapses to 800: an unsuccessful status, an empty body, or an
	 * exception.
	 */
	public static Integer consumeCoupon(final String promoCode,String product,String guideSku,Context context) {
		   try {
		        JSONObject dict=new JSONObject();
				dict.put("device_type",
						AppPreferences.getInstance(context).deviceInfo);
				dict.put("promo_code",promoCode);
				dict.put("product",product);
				dict.put("guide_sku",guideSku);
				dict.put("udid",AppUtils.getUdid(context));

                String secret = StringUtils.buildKey(
                        context.getString(R.string.AFGNBJOKEWRWMSDF_sk),
                        context.getString(R.string.AFGNBJOKEWRWMSDF_em),
                        context.getString(R.string.AFGNBJOKEWRWMSDF_ss));
				
				byte[] key = StringUtils.encryptBytes(dict.toString().getBytes("UTF-8"), secret);
				HttpResponse response = HttpClient.request("https://coupons.example/consume_in_app_coupon",
                        true, null, new HttpHeader("X-mTrip-Dict", Base64Codec.encode(key)),
                        context);
                if (response.isSuccessful()) {
                    if (StringUtils.isEmpty((String) response.body)) {
                        return 800;
                    } else {
                        JSONObject obj = new JSONObject((String) response.body);
                        JSONObject coupon = obj.optJSONObject("promo_code");
                        if (!StringUtils.isEmpty(coupon.toString()) &&
                                coupon.optString("key").equalsIgnoreCase(promoCode) &&
                                obj.optString("product").equalsIgnoreCase(product)) {
                            // Clearing the key set by validateCoupon marks the code as used
                            // locally.
                            AppPreferences.getInstance(context)
                                    .removeKey("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY");
                            return 200;
                        } else {
                            return 801;
                        }
                    }
                }
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
        // Reached for an unsuccessful response as well as for any exception.
        return 800;
	}

	/**
	 * Only the access token is sent; every other credential argument is an empty string and is
	 * therefore left out of the payload.
	 */
	public static int loginWithFacebook(Context context, String user_facebook_access_token, DatabaseManager db){
    	return verifyLogin(context, user_facebook_access_token, "", "","","","","","", db, "verifyUserLoginFacebook");
    }

	/**
	 * Shared by all login entry points: optional credentials are included only when non-empty,
	 * loginFrom selects the endpoint and the analytics label, and only status 200 updates the
	 * stored account.
	 */
	private static int verifyLogin(Context context, String user_facebook_access_token, String user_name_or_email,
			String user_password,String first_name,String last_name,String booking_reference,String id,String authentication_token,
			DatabaseManager db,String loginFrom){
        
		HttpResponse response = null;
    	int responseCode=-1;
        try {
	        JSONObject dict=new JSONObject();
			dict.put("device_type",AppPreferences.getInstance(context).deviceInfo);
			dict.put("language",AppPreferences.normalizeLanguage(AppPreferences.getLocale(context).getLanguage()));
			dict.put("udid",AppUtils.getUdid(context));
			dict.put("guide_id",123);
            // Push registration details are attached only when a binding payload could be built.
            JSONObject pushBinding = PushBindings.buildBindingPayload(context);
            if (pushBinding != null) {
                dict.put("push_notification_info", pushBinding);
            }
            // Empty or null fields are omitted rather than sent as empty strings, so each
            // wrapper's unused positional arguments never reach the server.
            if (!StringUtils.isEmpty(first_name)) {
                dict.put("first_name", first_name);
            }
            if (!StringUtils.isEmpty(last_name)) {
                dict.put("last_name", last_name);
            }
            if (!StringUtils.isEmpty(booking_reference)) {
                dict.put("booking_reference", booking_reference);
            }
            if (!StringUtils.isEmpty(id)) {
                dict.put("id", id);
            }
            if (!StringUtils.isEmpty(authentication_token)) {
                dict.put("authentication_token", authentication_token);
            }
            if (!StringUtils.isEmpty(user_name_or_email)) {
                dict.put("user_name_or_email", user_name_or_email);
            }
            if (!StringUtils.isEmpty(user_password)) {
                dict.put("user_password", user_password);
            }
            if (!StringUtils.isEmpty(user_facebook_access_token)) {
                dict.put("user_facebook_access_token", user_facebook_access_token);
            }
            String mtrip_verify_user_login_url;
			// Only a loginFrom of "booking_id" (compared without regard to case) selects the
			// password-less endpoint; the three wrappers in this class pass other values, so they
			// always use the standard endpoint.
			if("booking_id".equalsIgnoreCase(loginFrom)){
	            mtrip_verify_user_login_url = "https://accounts.example/verify_user_login_without_password";
			}else{
	            mtrip_verify_user_login_url = "https://accounts.example/verify_user_login";
			}
            String secret = StringUtils.buildKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                    context.getString(R.string.GNVBOAKREWQGTEQO_em),
                    context.getString(R.string.GNVBOAKREWQGTEQO_ss));
            byte[] enc = StringUtils.encryptBytes(dict.toString().getBytes("UTF-8"), secret);

            response = HttpClient.request(mtrip_verify_user_login_url, true, null,
                    new HttpHeader("X-mTrip-Dict", Base64Codec.encode(enc)), context);
	
            // On the password-less route, 202 and 203 are rewritten to 230 before the main switch,
            // so those callers see 230 and the account is not stored.
            if("booking_id".equalsIgnoreCase(loginFrom)){
		        switch(response.code){
		        	case 202:
		        	case 203:
		        		response.code=230;
		        		break;
		        	default:
		        		break;
		        }		        	
	        }
        // Only 200 changes local state; every other code is simply passed back to the caller.
        switch(response.code){
        case 200:
        	AppPreferences appPrefs=AppPreferences.getInstance(context);
            ShareSettings account = appPrefs.getUserAccount(context);
            JSONObject body = new JSONObject((String) response.body);
            account.setShareText(body.getString("authentication_token"), context);
            account.setSharePlatform(body.getString("first_name"), context);
            account.setUserName(body.getString("last_name"), context);
            account.setEmail(body.getString("username"), context);
            account.setAccountId(body.getString("email"), context);
            account.setPhone(body.getString("urlname"), context);
            account.setAccountToken(body.getString("avatar"), context);
            account.rating = body.getInt("id");
            // Group infos are parsed from the same body and saved only when a database manager was
            // supplied.
            JSONArray groupInfoArray = body.optJSONArray("group_infos_array");
            if(db!=null){
            	GroupInfo.saveFromJson(db, groupInfoArray, "-1", -1, true);
            }
			try {
				if (account.rating > 0) {
					// the built user id is not used further
					new StringBuilder("user_").append(account.rating);
					new StringBuilder("user_").append(account.rating);
				}
			} catch (Exception e) {
				 AppUtils.logError(e, false);	
			}
            // The account is persisted after the group infos, so a failure while saving groups
            // leaves the stored account unchanged.
            appPrefs.saveUserAccount(account, context);
        	break;
        default:
            break;
        }
        // This is reached only when no step above throws. If the server answers 200 but the body
        // lacks "avatar", the method returns -1 while analytics still records success with code
        // 200.
        responseCode=response.code;
        
		} catch (Throwable e) {
			AppUtils.logError(e, true);
		}finally{
				// Runs on every path; -501 marks the case where no response was obtained at all.
				AnalyticsEvents.logLogin(loginFrom, response != null && response.code == 200,
						response != null ? response.code : -501);
		}
    	return responseCode;    
    }
	
	
    /**
     * The branch id is sent as the "id" field and the unified channel as "authentication_token",
     * because arguments are passed by position.
     */
    public static int loginWithBranch(Context context, String branchId, String unifiedChannel, DatabaseManager db){
    	return verifyLogin(context, "", "","","","","",branchId,unifiedChannel, db,"branch");
    }
    
    /**
     * The email value is sent in the "user_name_or_email" field together with the password.
     */
    public static int loginWithEmailPassword(Context context, String email, String password, DatabaseManager db){
    	return verifyLogin(context, "", email,password,"","","","","", db,"email_password");
    }    
}
