// Stand-in for the Uber rides SDK's ride request (not served in a form with these obfuscated
// names, which the code uses): it hands the ride to Uber through a web link, which opens the Uber
// app where it is installed and Uber's mobile site elsewhere.
package com.uber.sdk.android.rides;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.uber.sdk.core.a.c;

public class b {

    private final Context context;
    private final Uri uri;

    b(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Builds the request.
     */
    public static class a {

        private final Context context;
        private c session;
        private RideParameters ride;

        public a(Context context) {
            this.context = context;
        }

        public a a(c session) {
            this.session = session;
            return this;
        }

        public a a(RideParameters ride) {
            this.ride = ride;
            return this;
        }

        public b a() {
            Uri.Builder link = Uri.parse("https://m.uber.com/ul/").buildUpon()
                    .appendQueryParameter("action", "setPickup")
                    .appendQueryParameter("client_id", session.getClientId());
            if (ride.pickupAtMyLocation) {
                link.appendQueryParameter("pickup", "my_location");
            }
            link.appendQueryParameter("dropoff[latitude]", String.valueOf(ride.dropoffLatitude))
                    .appendQueryParameter("dropoff[longitude]", String.valueOf(ride.dropoffLongitude))
                    .appendQueryParameter("dropoff[nickname]", ride.dropoffNickname)
                    .appendQueryParameter("dropoff[formatted_address]", ride.dropoffAddress);
            return new b(context, link.build());
        }
    }

    /**
     * Opens the ride request.
     */
    public void a() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.w("Uber", "No app opens " + uri, e);
        }
    }
}
