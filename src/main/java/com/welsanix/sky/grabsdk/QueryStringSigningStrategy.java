/*
 * Writes OAuth parameters, including the computed signature, into the request URL's query string
 * rather than a header; the new URL is set on the request and also returned.
 */
package com.welsanix.sky.grabsdk;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.SigningStrategy;

import java.util.Iterator;

public class QueryStringSigningStrategy implements SigningStrategy {

	private static final long serialVersionUID = 1L;

	@Override
	public String writeSignature(String signature, HttpRequest request,
			HttpParameters oAuthParams) {
		final HttpParameters parameters = oAuthParams.getOAuthParameters();
		
		parameters.put("oauth_signature", signature, true);
		String currentParamKey;
		Iterator<String> iterator = parameters.keySet().iterator();
		// The set has at least one key here, since oauth_signature was just put in.
		currentParamKey = iterator.next();

		// OAuth.addQueryString joins the first pair with "?" or "&" depending on whether the URL
		// already has a query; later pairs always use "&".
		StringBuilder requestURL = new StringBuilder(OAuth.addQueryString(request.getRequestUrl(), parameters.getAsQueryString(currentParamKey)));

		while (iterator.hasNext()) {
			currentParamKey = iterator.next();
			requestURL.append("&");
			requestURL.append(parameters.getAsQueryString(currentParamKey));
		}
		
		String requestUrl = requestURL.toString();
		
		request.setRequestUrl(requestUrl);
		
		return requestUrl;
	}

}
