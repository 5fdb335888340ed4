// Stand-in for the Play licensing library's preference cipher (com.android.vending.licensing,
// Google Play's, not served). It encrypts the values of the app's private preferences and hides
// the names of its private entries, with a key drawn from the salt, the application id and the
// device id it is given. The algorithm is an AES transformation such as "AES/CBC/PKCS5Padding";
// a mode that takes an IV gets a fresh one for each value, stored in front of it.
package com.android.vending.licensing;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PreferenceKeyCipher {

    private static final String UTF8 = "UTF-8";
    private final String algorithm;
    private final SecretKeySpec key;
    private final SecretKeySpec nameKey;

    public PreferenceKeyCipher(byte[] salt, String applicationId, String deviceId, String algorithm) {
        this.algorithm = algorithm;
        try {
            // 32 bytes for the values' AES key, 32 for the names' HMAC key
            byte[] material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 512)).getEncoded();
            key = new SecretKeySpec(material, 0, 32, algorithm.split("/")[0]);
            nameKey = new SecretKeySpec(material, 32, 32, "HmacSHA256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot make the preference key", e);
        }
    }

    /**
     * The stored name of a private entry: the same for the same name, and not readable.
     */
    public String obfuscateName(String name) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(nameKey);
            return Base64.encodeToString(mac.doFinal(name.getBytes(UTF8)), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot hide the preference name", e);
        }
    }

    public String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            String data = Base64.encodeToString(cipher.doFinal(value.getBytes(UTF8)), Base64.NO_WRAP);
            return iv == null ? data : Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + data;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt the preference", e);
        }
    }

    /**
     * @throws GeneralSecurityException when the value was not encrypted with this key
     */
    public String decrypt(String stored) throws GeneralSecurityException {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            int colon = stored.indexOf(':');
            if (colon < 0) {
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(stored.substring(0, colon), Base64.NO_WRAP)));
            }
            return new String(cipher.doFinal(Base64.decode(stored.substring(colon + 1), Base64.NO_WRAP)), UTF8);
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            throw new GeneralSecurityException("Not a stored preference value", e);
        }
    }
}
