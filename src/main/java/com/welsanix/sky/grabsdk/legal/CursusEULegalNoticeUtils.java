/*
 * Decides whether the EU legal notice should be shown and records that it has been seen. Showing
 * needs the showEULegal preference set to true and no seen flag for the current version. The
 * signed-in user's phone country must not be US, and the phone number must not parse to country
 * calling code 1. setEULegalNoticeActivityAsSeen writes that flag, so later checks in the same
 * version return false, and two getters report whether each checkbox row should be shown,
 * defaulting to true.
 */
package com.welsanix.sky.grabsdk.legal;

import android.content.Context;
import android.content.SharedPreferences;

import com.welsanix.sky.grabsdk.SharedPreferencesKeys;
import com.welsanix.sky.grabsdk.StringHelpers;
import com.welsanix.sky.grabsdk.commonclasses.CursusUser;
import com.welsanix.sky.grabsdk.countryselector.CursusCountry;
import com.welsanix.sky.grabsdk.login.CursusUserDataObject;
import com.welsanix.sky.grabsdk.util.sharedpreferences.OnceInVersionPreferences;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class CursusEULegalNoticeUtils {

    private static final String ONCE_TOKEN_KEY = "CursusEULegalNoticeUtils.ONCE_TOKEN_KEY";

    public static boolean shouldShowLegalNoticeActivity(Context context) {
        CursusUserDataObject userInfo = CursusUser.getSignedInInfo(context);
        if(!shouldShowLegalNotificationActivity(userInfo.getPhoneCountry(), userInfo.getPhone())) {
            return false;
        }

        return true;
    }

    public static boolean shouldShowLegalNotificationActivity(String phoneCountry, String phoneNumber) {
        SharedPreferences sharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon();

        // The flag defaults to false, so nothing is shown until it has been stored as true.
        if(!sharedPreferences.getBoolean(SharedPreferencesKeys.showEULegal, false)) {
            return false;
        }

        if(OnceInVersionPreferences.wrapPreferences(sharedPreferences).flagExistsForCurrentVersion(ONCE_TOKEN_KEY)) {
            return false;
        }

        if (isUSACountryCode(phoneCountry)) {
            return false;
        }

        if (isUSAPhoneNumber(phoneNumber, phoneCountry)) {
            return false;
        }

        return true;
    }

    public static boolean shouldShowReceiveInformationChecbox() {
        return SharedPreferencesKeys.getSharedPreferencesCommon().getBoolean(SharedPreferencesKeys.showEULegalPromosCheckbox, true);
    }

    public static boolean shouldShowLocationPermisisonCheckbox() {
        return SharedPreferencesKeys.getSharedPreferencesCommon().getBoolean(SharedPreferencesKeys.showEULegalLocationCheckbox, true);
    }

    public static void setEULegalNoticeActivityAsSeen() {
        SharedPreferences sharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon();
        OnceInVersionPreferences.wrapPreferences(sharedPreferences).setFlagForCurrentVersion(ONCE_TOKEN_KEY);
    }

    /**
     * Case-insensitive, so "US" and "us" both match, and null or empty never matches.
     */
    private static boolean isUSACountryCode(String countryCode) {
        if (StringHelpers.isNullOrEmpty(countryCode)) {
            return false;
        }

        return countryCode.equalsIgnoreCase("us");
    }

    /**
     * Parses with the given country as region, or with the device locale country when the code is
     * empty or unknown to CursusCountry. Calling code 1 counts as USA. A parse failure returns
     * false, which leaves the notice eligible to be shown.
     */
    private static boolean isUSAPhoneNumber(final String phoneNumber, final String countryCode) {
        String correctCountryCode = countryCode;
        if (StringHelpers.isNullOrEmpty(countryCode) || CursusCountry.getCountryByCode(countryCode) == null) {
            correctCountryCode = Locale.getDefault().getCountry();
        }

        int phoneNumberType;
        try {
            phoneNumberType = PhoneNumberUtil.getInstance().parse(phoneNumber, correctCountryCode).getCountryCode();
        } catch (NumberParseException ex) {
            return false;
        }

        return phoneNumberType == 1;
    }
}
