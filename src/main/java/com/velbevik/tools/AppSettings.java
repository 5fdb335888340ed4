package com.velbevik.tools;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;

import java.util.Locale;

public final class AppSettings {
    private static AppSettings instance;

    private static String city;
    private static Boolean poiTranslated;
    public static boolean isSpecialCity; //Flag special cities (Budapest and Prague)
    private static Boolean filterCityPoiTranslated;
    /** The place form edits an existing place rather than adding one. */
    public boolean editMode;
    /** The place being saved cannot be changed. */
    public boolean isReadOnly;

    private AppSettings(){}
    public static void setCity(String city, Context ctx){
        AppPreferences preferences = AppPreferences.getInstance(ctx);
        preferences.putString("",city);
        if(city!=null) {
            city = city.toLowerCase(Locale.getDefault());
        }
        AppSettings.city = city;
        isSpecialCity=("budapest".equalsIgnoreCase(city) || "prague".equalsIgnoreCase(city));

    }

    @Deprecated
    public static void setCategoryId(int id, Context ctx){
        AppPreferences preferences = AppPreferences.getInstance(ctx);
        preferences.setInt("PREF_C_A3",id);
    }

    public static void setPoiTranslated(boolean status, Context ctx){
        poiTranslated = status;
        AppPreferences preferences = AppPreferences.getInstance(ctx);
        preferences.setBoolean("KY_IS_CATEGORY_POI_TRANSLATED",status);
    }

    public static AppSettings getInstance(Context ctx){
        if(instance==null){
            instance = new AppSettings();
        }
        if(city==null && ctx!=null) city = ctx.getString(R.string.app_name).toLowerCase(Locale.getDefault());
        return instance;
    }
    /**
     * Makes sure the settings exist, with the default city when none is set.
     */
    public static void init(Context ctx){
        getInstance(ctx);
    }

    /**
     * The settings as they are, without setting a default city.
     */
    public static AppSettings getInstance(){
        return getInstance(null);
    }

    /**
     * The in-app product of a guide is named after its city, as the purchase flows name it.
     */
    public static String getInAppProductId(Context ctx){
        return getCityName(ctx);
    }

    public static String getAppId(Context ctx){
        return getCityName(ctx);
    }

    public static boolean isPoiTranslated(Context ctx){
        if(poiTranslated==null ) {
            poiTranslated = AppPreferences.getInstance(ctx).getBoolean("KY_IS_CATEGORY_POI_TRANSLATED");
        }
        return poiTranslated;
    }

    public static void setFilterCityPoiTranslated(boolean value, Context ctx) {
        filterCityPoiTranslated = value;
        AppPreferences.getInstance(ctx).putBoolean("KY_IS_FILTER_CITY_POI_TRANSLATED", value);
    }

    public static int getCategoryId(Context ctx){
        return AppPreferences.getInstance(ctx).getInt("PREF_C_A3",-1);
    }

    /**
     * Returns the current city, or an empty string without a context
     */
    public static String getCityName(Context context){
        return valueOrEmpty(context, city);
    }

    public static String getInstallKey(){
        return buildInstallKey(city);
    }

    public static String buildInstallKey(String city){
        return "F_install_".concat(String.valueOf(city));
    }

    public static String getCity(){
        return city;
    }

    public static String valueOrEmpty(Context context, final String value){
        if(context==null) return "";
        return value;
    }
}
