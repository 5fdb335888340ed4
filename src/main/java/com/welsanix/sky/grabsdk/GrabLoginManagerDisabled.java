/*
 * Answers the login interface straight from CursusUser: notification flags, email, login state,
 * access token and token secret are looked up again on each call, and logout is passed through. No
 * state is held here, so results follow CursusUser at once. Push token and player name return
 * null, adding or removing a listener does nothing, and the listener list getter returns null, so
 * callers must check for null before iterating it.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;

import com.welsanix.sky.grabsdk.commonclasses.CursusUser;

import java.util.List;

public class GrabLoginManagerDisabled implements GrabLoginInterface {
    @Override
    public boolean getTextEnabled(Context context) {
        return CursusUser.getSignedInInfo(context).isEnableTextNotifications();
    }

    @Override
    public boolean getPushEnabled(Context context) {
        return CursusUser.getSignedInInfo(context).isEnablePushNotifications();
    }

    @Override
    public String getUserEmail(Context context) {
        return CursusUser.getEmail(context);
    }

    @Override
    public boolean isUserLoggedIn(Context context) {
        return CursusUser.isLoggedIn(context);
    }

    @Override
    public void logout(Context context) {
        CursusUser.logout(context);
    }

    @Override
    public String getAccessToken(Context context) {
        return CursusUser.getSignedInInfo(context).getAccessToken();
    }

    @Override
    public String getTokenSecret(Context context) {
        return CursusUser.getSignedInInfo(context).getTokenSecret();
    }

    @Override
    public String getPushToken(Context context) {
        return null;
    }

    @Override
    public void addOnSignedInStatusChangedListener(OnSignedInStatusChangedListener listener) {

    }

    @Override
    public void removeOnSignedInStatusChangedListener(OnSignedInStatusChangedListener listener) {

    }

    @Override
    public List<OnSignedInStatusChangedListener> getOnSignedInStatusChangedListeners() {
        return null;
    }

    @Override
    public String getPlayerFullName(Context context) {
        return null;
    }
}
