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

    private AppSettings(){}
    public static void setCity(String city, Context ctx){
        SettingsStore preferences = SettingsStore.getInstance(ctx);
        preferences.putString("",city);
        if(city!=null) {
            city = city.toLowerCase(Locale.getDefault());
        }
        AppSettings.city = city;
        isSpecialCity=("budapest".equalsIgnoreCase(city) || "prague".equalsIgnoreCase(city));

    }

    @Deprecated
    public static void setCategoryId(int id, Context ctx){
        SettingsStore preferences = SettingsStore.getInstance(ctx);
        preferences.setInt("PREF_C_A3",id);
    }

    public static void setPoiTranslated(boolean status, Context ctx){
        poiTranslated = status;
        SettingsStore preferences = SettingsStore.getInstance(ctx);
        preferences.setBoolean("KY_IS_CATEGORY_POI_TRANSLATED",status);
    }

    public static AppSettings getInstance(Context ctx){
        if(instance==null){
            instance = new AppSettings();
        }
        if(city==null && ctx!=null) city = ctx.getString(R.string.app_name).toLowerCase(Locale.getDefault());
        return instance;
    }
    public static boolean isPoiTranslated(Context ctx){
        if(poiTranslated==null ) {
            poiTranslated = SettingsStore.getInstance(ctx).getBoolean("KY_IS_CATEGORY_POI_TRANSLATED");
        }
        return poiTranslated;
    }

    public static void setFilterCityPoiTranslated(boolean value, Context ctx) {
        filterCityPoiTranslated = value;
        SettingsStore.getInstance(ctx).putBoolean("KY_IS_FILTER_CITY_POI_TRANSLATED", value);
    }

    public static int getCategoryId(Context ctx){
        return SettingsStore.getInstance(ctx).getInt("PREF_C_A3",-1);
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
