/*
 * Hooks that run on account events; a registration hands over to AutoSyncLauncher.
 */
package com.velbevik;

import android.content.Context;

import com.velbevik.dao.services.AutoSyncLauncher;

/**
 * The user's session with the guide accounts (sync.UserApi).
 */
public final class UserSession {

    private UserSession() {
    }

    /**
     * A new account was registered: its data starts syncing when the user keeps auto sync on.
     */
    public static void onRegistered(Context context) {
        // Only the application context goes to the launcher, never the caller's own context.
        AutoSyncLauncher.startAutoSyncIfEnabled(context.getApplicationContext());
    }
}
