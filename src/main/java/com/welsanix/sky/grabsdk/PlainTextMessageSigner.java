package com.welsanix.sky.grabsdk;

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
