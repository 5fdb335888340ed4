/*
 * Keeps the stored Firebase instance token in step with the current one and starts a sync refresh
 * only when it changes; the comparison ignores case and treats a missing stored token as empty.
 */
package com.velbevik.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    @Override
    public final void onTokenRefresh() {
        super.onTokenRefresh();
        try {
            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            AppPreferences sharedPreferences = AppPreferences.getInstance(getApplicationContext());
            String fcmToken = sharedPreferences.getString("UFT_WEROIGER");
            // If getToken returns null, equalsIgnoreCase yields false, so the null is stored and a
            // sync starts.
            if (!StringUtils.nullToEmpty(fcmToken).equalsIgnoreCase(refreshedToken)) {
                sharedPreferences.setString2("UFT_WEROIGER", refreshedToken);
                // token changed: start a sync
                AutoSyncLauncher.startSyncRefresh(getApplicationContext());
            }

        } catch (Exception e) {
            AppUtils.logException(e, false);
        }

    }
}
