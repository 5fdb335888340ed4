/*
 * Persists the single current cart as a Gson JSON string under one shared preferences key and
 * rebuilds it on demand. Loading gives null when nothing is stored. updateCart refills the store
 * and user fields from saved store data and empties the items before saving, refreshCartEmail
 * changes only the email, and clearing writes an empty string.
 */
package com.welsanix.sky.grabsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabCartHelper {

    /**
     * Returns null when no cart is saved or the saved value is empty, so callers must handle a
     * missing cart. Otherwise a new object is built from the JSON on each call.
     */
    public static GrabCart getShoppingCart() {

        GrabCart grabCart = null;
        SharedPreferences sharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon();
        String grabCartJsonString = sharedPreferences.getString(SharedPreferencesKeys.shoppingCartKey, "");
        if (grabCartJsonString != null && grabCartJsonString!="") {
            Gson gson = new Gson();
            grabCart = gson.fromJson(grabCartJsonString, GrabCart.class);
        }
        return grabCart;
    }

    public static void storeShoppingCart(GrabCart grabCart) {

        Gson gson = new Gson();
        String grabCartJsonString = gson.toJson(grabCart);

        if (grabCartJsonString != null && grabCartJsonString!="") {

            SharedPreferences sharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(SharedPreferencesKeys.shoppingCartKey, grabCartJsonString);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new value for the next read.
            editor.apply();
        }
    }

    public static void refreshCartEmail(Context context) {

        SharedPreferences sharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon(context);
        String grabCartJsonString = sharedPreferences.getString(SharedPreferencesKeys.shoppingCartKey, "");
        if (grabCartJsonString != null && !grabCartJsonString.isEmpty())
        {
            Gson gson = new Gson();
            GrabCart grabCart =  gson.fromJson(grabCartJsonString, GrabCart.class);
            String email = Grab.getLoginManager().getUserEmail(context);
            grabCart.setUserEmail(email);
            storeShoppingCart(grabCart);

        }
    }

    /**
     * Fields are set one after another, so if the stored store JSON lacks a key, the fields set
     * before that point remain and the cart is still saved. Each run that gets past the store
     * fields replaces the items with a new empty list.
     */
    public static void updateCart(GrabCart grabCart, Activity activity) {

        SharedPreferences sharedPreferences =
                activity.getApplication().getSharedPreferences(SharedPreferencesKeys.commonStoreName, Context.MODE_PRIVATE);

        String airportIdentifier = sharedPreferences.getString(SharedPreferencesKeys.currentAirportIdentifierKey, "");
        grabCart.setAirportIdentifier(airportIdentifier);

        try {
            // With no current store saved the string is empty and parsing throws at once, so only
            // the airport identifier is updated.
            JSONObject storeData = new JSONObject(sharedPreferences.getString(SharedPreferencesKeys.currentStoreKey, ""));
            grabCart.setStoreWaypointID(storeData.getString("storeWaypointID"));
            grabCart.setStoreName(storeData.getString("storeName"));
            grabCart.setStoreNearGate(storeData.getString("nearGate"));
            grabCart.setStorePrepTime(storeData.getString("storePrepTime"));

            grabCart.setStoreID(storeData.getString("storeID"));
            grabCart.setStoreWaypointDescription(storeData.getString("storeWaypointDescription"));
            grabCart.setMealPreparationTime(storeData.getInt("prepTimeMax"));
            grabCart.setOrderItems(new ArrayList<GrabOrderItem>());

            grabCart.setUserEmail(Grab.getLoginManager().getUserEmail(activity));

            if (grabCart.getOrderItems() == null)
                grabCart.setOrderItems(new ArrayList<>());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        storeShoppingCart(grabCart);
    }

    public static void clearShoppingCart() {
        SharedPreferences sharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // An empty string is written rather than the key being removed, and getShoppingCart then
        // returns null.
        editor.putString(SharedPreferencesKeys.shoppingCartKey, "");
        editor.apply();
    }
}
