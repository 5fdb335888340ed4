// Stand-in for the Play licensing library's obfuscated preferences (com.android.vending.licensing,
// Google Play's, not served). It keeps the app's preferences in the SharedPreferences it is given,
// every value encrypted with the PreferenceKeyCipher it is given. An entry is plain or private:
// a private entry is stored under a name hidden by the cipher, so one name can hold a plain and a
// private value. Values read are kept decrypted in memory until clearCache().
package com.android.vending.licensing;

import android.content.SharedPreferences;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ObfuscatedPreferences {

    private static final String TAG = "ObfuscatedPreferences";
    private final SharedPreferences preferences;
    private final PreferenceKeyCipher cipher;
    // stored name -> decrypted value; a null name is a name too, as in Android's preferences
    private final Map<String, String> cache = Collections.synchronizedMap(new HashMap<String, String>());

    public ObfuscatedPreferences(SharedPreferences preferences, PreferenceKeyCipher cipher) {
        this.preferences = preferences;
        this.cipher = cipher;
    }

    private String storedName(String key, boolean secure) {
        return secure ? cipher.obfuscateName(key) : key;
    }

    /**
     * The entry's value, or null when it is missing or can't be decrypted with this cipher.
     */
    private String read(String key, boolean secure) {
        String name = storedName(key, secure);
        String value = cache.get(name);
        if (value == null) {
            String stored = preferences.getString(name, null);
            if (stored == null) {
                return null;
            }
            try {
                value = cipher.decrypt(stored);
            } catch (GeneralSecurityException e) {
                Log.w(TAG, "Unreadable value for " + key, e);
                return null;
            }
            cache.put(name, value);
        }
        return value;
    }

    /**
     * A null value removes the entry.
     */
    private void write(String key, String value, boolean secure) {
        String name = storedName(key, secure);
        if (value == null) {
            cache.remove(name);
            preferences.edit().remove(name).apply();
        } else {
            preferences.edit().putString(name, cipher.encrypt(value)).apply();
            cache.put(name, value);
        }
    }

    public String getString(String key, String defValue, boolean secure) {
        String value = read(key, secure);
        return value == null ? defValue : value;
    }

    public void putString(String key, String value, boolean secure) {
        write(key, value, secure);
    }

    public boolean getBoolean(String key, boolean defValue, boolean secure) {
        String value = read(key, secure);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value, boolean secure) {
        write(key, String.valueOf(value), secure);
    }

    public int getInt(String key, int defValue, boolean secure) {
        String value = read(key, secure);
        try {
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void putInt(String key, int value, boolean secure) {
        write(key, String.valueOf(value), secure);
    }

    public float getFloat(String key, float defValue) {
        String value = read(key, false);
        try {
            return value == null ? defValue : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void putFloat(String key, float value) {
        write(key, String.valueOf(value), false);
    }

    public long getLong(String key, long defValue) {
        String value = read(key, false);
        try {
            return value == null ? defValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void putLong(String key, long value) {
        write(key, String.valueOf(value), false);
    }

    /**
     * The private string entry, or null when there is none.
     */
    public String getSecureString(String key) {
        return read(key, true);
    }

    /**
     * The private string entry, or "" when there is none.
     */
    public String getSecureStringSafe(String key) {
        String value = read(key, true);
        return value == null ? "" : value;
    }

    /**
     * Whether the plain entry exists.
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void remove(String key, boolean secure) {
        write(key, null, secure);
    }

    /**
     * Removes the plain or the private entries of the keys, written at once (commit) or in the
     * background.
     */
    public void removeKeys(boolean secure, boolean commit, String... keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            String name = storedName(key, secure);
            cache.remove(name);
            editor.remove(name);
        }
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Removes both the plain and the private entry of each key.
     */
    public void removeKeys(String... keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            for (String name : new String[] { key, storedName(key, true) }) {
                cache.remove(name);
                editor.remove(name);
            }
        }
        editor.apply();
    }

    public void clear() {
        cache.clear();
        preferences.edit().clear().apply();
    }

    public void clearCache() {
        cache.clear();
    }
}
