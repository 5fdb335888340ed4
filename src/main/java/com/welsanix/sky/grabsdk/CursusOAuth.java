/*
 * Signpost OAuth consumer built from a consumer key and secret that signs through
 * CursusAuthorizationHeaderSigningStategy. When the login manager reports a logged-in user, the
 * stored access token and secret are attached, so requests are signed for that user. wrap accepts
 * only HttpRequestGeneric and adapts it with CursusHttpRequestGenericAdapter.
 */
package com.welsanix.sky.grabsdk;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

import android.content.Context;

public class CursusOAuth extends AbstractOAuthConsumer
{
	private String consumerKey;

	public CursusOAuth(String consumerKey, String consumerSecret, Context context)
	{
		super(consumerKey, consumerSecret);
		setSigningStrategy(new CursusAuthorizationHeaderSigningStategy());
		this.consumerKey = consumerKey;
		if (Grab.getLoginManager().isUserLoggedIn(context))
		{
			setTokenWithSecret(Grab.getLoginManager().getAccessToken(context), Grab.getLoginManager().getTokenSecret(context));
		}
	}

	@Override
	protected HttpRequest wrap(Object request)
	{
		// support generic only
		if (!(request instanceof HttpRequestGeneric))
		{
			throw new IllegalArgumentException("The default consumer expects requests of type HttpRequestGeneric");
		}
		return new CursusHttpRequestGenericAdapter((HttpRequestGeneric) request);
	}

}
