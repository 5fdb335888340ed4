/*
 * Implements the Signpost signing strategy that puts the signature in a header. It writes the
 * realm first when one is present, then every OAuth parameter together with the signature as
 * comma-separated header elements. It sets the result as the Authorization header and returns the
 * same string.
 */
package com.welsanix.sky.grabsdk;

import java.util.Iterator;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.SigningStrategy;

/**
 * Writes the OAuth parameters and the signature into the request's Authorization header
 * ("OAuth oauth_consumer_key=\"...\", ..., oauth_signature=\"...\"").
 */
public class CursusAuthorizationHeaderSigningStategy implements SigningStrategy {

    /**
     * Fixes the serialized-form version of this strategy.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public String writeSignature(String signature, HttpRequest request, HttpParameters requestParameters) {
        StringBuilder header = new StringBuilder("OAuth ");

        // The realm is written as given; the other elements are percent-encoded.
        if (requestParameters.containsKey("realm")) {
            header.append(requestParameters.getAsHeaderElement("realm"));
            header.append(", ");
        }

        // Only the oauth_ parameters are taken, so the request's other parameters stay out of the
        // header.
        HttpParameters oauthParams = requestParameters.getOAuthParameters();
        // The true flag percent-encodes the signature before it is added.
        oauthParams.put(OAuth.OAUTH_SIGNATURE, signature, true);

        Iterator<String> iterator = oauthParams.keySet().iterator();
        while (iterator.hasNext()) {
            header.append(oauthParams.getAsHeaderElement(iterator.next()));
            // The separator goes only between elements, e.g. two parameters give a="1", b="2" with
            // no trailing comma.
            if (iterator.hasNext()) {
                header.append(", ");
            }
        }

        String value = header.toString();
        request.setHeader(OAuth.HTTP_AUTHORIZATION_HEADER, value);
        return value;
    }
}
