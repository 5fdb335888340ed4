/*
 * Signpost OAuthException for a failed exchange with the service provider, either wrapping the
 * cause or carrying a message with the provider's response body.
 */
package com.welsanix.sky.grabsdk;

import oauth.signpost.exception.OAuthException;

public class OAuthCommunicationException extends OAuthException {

    private String responseBody;

    /**
     * Here responseBody stays null.
     */
    public OAuthCommunicationException(Exception e) {
        super("Communication with the service provider failed: " + e.getLocalizedMessage(), e);
    }

    public OAuthCommunicationException(String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
