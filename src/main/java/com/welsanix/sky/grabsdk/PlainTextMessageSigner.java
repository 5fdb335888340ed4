/*
 * Produces an OAuth PLAINTEXT signature: the percent-encoded consumer secret and token secret
 * joined by '&', ignoring the request and its parameters.
 */
package com.welsanix.sky.grabsdk;

import oauth.signpost.OAuth;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.OAuthMessageSigner;

public class PlainTextMessageSigner extends OAuthMessageSigner {

	@Override
	public String sign(HttpRequest request, HttpParameters requestParams)
			throws OAuthMessageSignerException {
        return OAuth.percentEncode(getConsumerSecret()) + '&' + OAuth.percentEncode(getTokenSecret());
	}

	@Override
	public String getSignatureMethod() {
		return "PLAINTEXT";
	}

}
