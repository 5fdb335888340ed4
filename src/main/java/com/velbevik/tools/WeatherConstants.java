/*
 * Holds a weather preference key and a one-character symbol built from a hexadecimal code.
 */
package com.velbevik.tools;

public final class WeatherConstants {
    public static String weatherShowNowKey = "WEATHER_SHOW_NOW";
    public static final String symbol = String.valueOf((char) Integer.parseInt("1003", 16));
}
