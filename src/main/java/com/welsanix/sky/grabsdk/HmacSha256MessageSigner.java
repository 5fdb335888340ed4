/*
 * Computes OAuth 1.0 request signatures with HMAC-SHA256 for the Signpost library. It works the
 * same way as HmacSha1MessageSigner and differs only in the MAC algorithm and in the method name
 * it reports.
 */
package com.welsanix.sky.grabsdk;

import oauth.signpost.OAuth;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.OAuthMessageSigner;
import oauth.signpost.signature.SignatureBaseString;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HMAC-SHA256 signature method uses the HMAC-SHA256 signature algorithm.
 */
public class HmacSha256MessageSigner extends OAuthMessageSigner {

    private static final String MAC_NAME = "HmacSHA256";

    @Override
    public String sign(HttpRequest request, HttpParameters requestParameters) throws OAuthMessageSignerException {
        try {
            // The consumer and token secrets are each percent-encoded and joined with '&' to form
            // the HMAC key, the same way as in the SHA-1 signer.
            final String keyString = OAuth.percentEncode(getConsumerSecret()) + '&' + OAuth.percentEncode(getTokenSecret());
            final byte[] keyBytes = keyString.getBytes("UTF-8");

            SecretKeySpec key = new SecretKeySpec(keyBytes, MAC_NAME);
            // Any GeneralSecurityException from looking up or initializing the MAC is rethrown
            // below as OAuthMessageSignerException.
            Mac mac = Mac.getInstance(MAC_NAME);
            mac.init(key);

            // Build the signature base string
            final String sbs = new SignatureBaseString(request, requestParameters).generate();

            // The generated base string is logged through Signpost's debug output before it is
            // signed.
            OAuth.debugOut("SBS", sbs);

            byte[] text = sbs.getBytes("UTF-8");

            // The 32-byte HMAC-SHA256 digest is Base64 encoded, and the result is trimmed of
            // surrounding whitespace.
            return base64Encode(mac.doFinal(text)).trim();
        } catch (GeneralSecurityException e) {
            throw new OAuthMessageSignerException(e);
        } catch (UnsupportedEncodingException e) {
            throw new OAuthMessageSignerException(e);
        }
    }

    @Override
    public String getSignatureMethod() {
        // This name must agree with the HmacSHA256 algorithm above so the server verifies with the
        // same method.
        return "HMAC-SHA256";
    }
}
