/*
 * Builds country records from the platform's ISO region codes, adding a localized name, the
 * international calling code and a nationally formatted example number from libphonenumber.
 * getAllCountries creates a fresh list sorted by display name on every call, and getCountryByCode
 * searches such a list by code. getDrawable finds a flag image by deriving a drawable resource
 * name from the code.
 */
package com.welsanix.sky.grabsdk.countryselector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.welsanix.sky.grabsdk.StringHelpers;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CursusCountry {

    private final static String TAG = "CursusCountry";

    public String countryName;
    public String countryCode;
    public String countryCallCode;

    public String countryPhoneExample;

    public static List<CursusCountry> getAllCountries() {
        List<CursusCountry> countries = new ArrayList<>();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Each entry is a two-letter region code, which is what both Locale and libphonenumber
        // expect.
        for (String isoCode : Locale.getISOCountries()) {
            CursusCountry country = new CursusCountry();

            country.countryCode = isoCode;

            Locale locale = new Locale("", isoCode);
            // The name comes from the device's default locale, so the sort order and the
            // selector's letter sections follow the device language.
            country.countryName = locale.getDisplayCountry();
            // libphonenumber returns 0 for a region it does not know, which becomes the string
            // "0".
            country.countryCallCode = String.valueOf(phoneUtil.getCountryCodeForRegion(isoCode));

            if (!StringHelpers.isNullOrEmpty(isoCode)) {
                // getExampleNumber returns null when the library has no example for the region; an
                // empty string is stored instead, so the field is set for every country.
                Phonenumber.PhoneNumber phoneExample = phoneUtil.getExampleNumber(isoCode);
                if (phoneExample != null) {
                    country.countryPhoneExample = PhoneNumberUtil.getInstance().format(phoneExample,
                            PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                } else {
                    country.countryPhoneExample = "";
                }
            } else {
                country.countryPhoneExample = "";
            }

            countries.add(country);
        }

        Collections.sort(countries, new Comparator<CursusCountry>() {
            @Override
            public final int compare(CursusCountry c1, CursusCountry c2) {
                return c1.countryName.compareTo(c2.countryName);
            }
        });

        return countries;
    }

    /**
     * Rebuilds and sorts the whole list on each call, then returns the first case-insensitive code
     * match, or null when no country matches.
     */
    public static CursusCountry getCountryByCode(String countryCode) {

        List<CursusCountry> countries = getAllCountries();
        if (countries == null) {
            return null;
        }

        for (CursusCountry country : countries) {
            if (country.countryCode.equalsIgnoreCase(countryCode)) {
                return country;
            }
        }

        return null;
    }

    public Drawable getDrawable(Context context) {
        if (!StringHelpers.isNullOrEmpty(countryCode)) {
            Resources resources = context.getResources();
            // For example "DE" becomes "flag_de". Lowercasing with Locale.US keeps the result
            // independent of the device locale, where rules such as Turkish dotted i could change
            // the letters.
            String resourceName = "flag_" + countryCode.toLowerCase(Locale.US);
            final int resourceId = resources.getIdentifier(resourceName, "drawable", context.getPackageName());

            // getIdentifier returns 0 when no drawable has that name, so regions without a flag
            // image yield null.
            if (resourceId != 0) {
                return ContextCompat.getDrawable(context, resourceId);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
