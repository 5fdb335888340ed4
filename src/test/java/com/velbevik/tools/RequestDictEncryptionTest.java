/*
 * For each endpoint, StringUtils.buildKey joins three string resources into a secret.
 * StringUtils.encrypt or encryptBytes encrypts the data with it, and Base64Codec.encode turns the
 * result into text. The private decrypt() reverses this with only the JDK and android.util.Base64,
 * so the tests fix the wire format itself, not just a round trip through StringUtils.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.Kurdistan_tourism.guide.R;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request-dictionary header's value as the sync code builds it: the endpoint's key triple
 * joined, the JSON encrypted, the result in Base64.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestDictEncryptionTest {

    /**
     * Reads the input as a 16-byte IV followed by the ciphertext. The key is the SHA-256 of the
     * secret's UTF-8 bytes, which gives a 32-byte AES key for CBC with PKCS5 padding.
     */
    private static byte[] decrypt(String header, String secret) throws Exception {
        // NO_WRAP decoding matches a header encoded on a single line.
        byte[] all = Base64.decode(header, Base64.NO_WRAP);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOfRange(all, 0, 16)));
        return cipher.doFinal(Arrays.copyOfRange(all, 16, all.length));
    }

    @Test
    public void dictHeaderDecryptsWithTheEndpointKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The dictionary mixes string and number values, so the test also checks that toString()
        // output survives unchanged.
        JSONObject dict = new JSONObject().put("guide_sku", "kurdistan").put("udid", "abc").put("guide_id", 123);
        String secret = StringUtils.buildKey(context.getString(R.string.LPUOKTYJRTHERGYT_sk),
                context.getString(R.string.LPUOKTYJRTHERGYT_em), context.getString(R.string.LPUOKTYJRTHERGYT_ss));

        String header = Base64Codec.encode(StringUtils.encrypt(dict.toString().getBytes("UTF-8"), secret));

        // a header value must stay on one line
        assertFalse(header.contains("\n"));
        // Decrypting with the same secret must give back exactly the JSON text that was encrypted.
        assertEquals(dict.toString(), new String(decrypt(header, secret), "UTF-8"));
    }

    @Test
    public void anotherEndpointKeyCannotReadTheDict() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = "{\"email\":\"a@b.example\"}".getBytes("UTF-8");
        String accounts = StringUtils.buildKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                context.getString(R.string.GNVBOAKREWQGTEQO_em), context.getString(R.string.GNVBOAKREWQGTEQO_ss));
        String voyages = StringUtils.buildKey(context.getString(R.string.PLGRGNNDDAR_sk),
                context.getString(R.string.PLGRGNNDDAR_em), context.getString(R.string.PLGRGNNDDAR_ss));
        // Each endpoint's resources must give a different secret.
        assertNotEquals(accounts, voyages);

        // encryptBytes output is read by the same decrypt(), so it shares the IV-then-ciphertext
        // layout.
        byte[] encrypted = StringUtils.encryptBytes(data, accounts);
        assertArrayEquals(data, decrypt(Base64Codec.encode(encrypted), accounts));
        try {
            // With the wrong key, CBC decryption usually fails the padding check and throws. If
            // the padding happens to look valid, the bytes must still differ from the data.
            assertFalse(Arrays.equals(data, decrypt(Base64Codec.encode(encrypted), voyages)));
        } catch (javax.crypto.BadPaddingException expected) {
            // the wrong key is refused
        }
    }
}
