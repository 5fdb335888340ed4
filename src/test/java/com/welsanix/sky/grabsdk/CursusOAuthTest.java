/*
 * Checks OAuth HMAC-SHA1 signing with fixed keys, secrets, nonce and timestamp whose signature is
 * known in advance. The first test goes through CursusOAuth, which signs an HttpRequestGeneric and
 * writes the Authorization header. The second calls HmacSha1MessageSigner directly on a request
 * adapter with the full parameter set. Both must arrive at the same signature.
 */
package com.welsanix.sky.grabsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import oauth.signpost.http.HttpParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CursusOAuthTest {

	/**
	 * The worked HMAC-SHA1 example of the OAuth 1.0 specification (photos.example.net): the
	 * request is signed into its Authorization header with the specification's signature.
	 */
	@Test
	public void signsTheRequestIntoItsAuthorizationHeader() throws Exception {
		// The Grab SDK is initialized with an empty completion listener before CursusOAuth is
		// built on the application context.
		Grab.initialize(RuntimeEnvironment.getApplication(), "partner", new GrabStyles(), new Grab.OnInitalizeCompleteListener() {
			@Override
			public void onInitalizeComplete() {
			}
		});

		CursusOAuth consumer = new CursusOAuth("dpf43f3p2l4k3l03", "kd24iq12o263ja94", RuntimeEnvironment.getApplication());
		consumer.setTokenWithSecret("nnpp935s01sl7vtp", "pfsferu6ol9j7j98");
		HttpParameters fixed = new HttpParameters();
		fixed.put("oauth_nonce", "kllo9940pd9333jh");
		fixed.put("oauth_timestamp", "1191242096");
		// Fixing the nonce and timestamp makes the signature repeatable; without them signpost
		// would generate new ones each run and the expected value could not match.
		consumer.setAdditionalParameters(fixed);

		// The file and size query parameters are part of what gets signed; the second test
		// supplies them as parameters instead and still reaches the same signature.
		HttpRequestGeneric request = new HttpRequestGeneric("http://photos.example.net/photos?file=vacation.jpg&size=original",
				new HashMap<String, String>(), null, HttpRequestGeneric.RequestType.HTTP_GET);
		consumer.sign(request);

		String header = request.getHeaderParams().get("Authorization");
		assertTrue(header, header.startsWith("OAuth "));
		assertTrue(header, header.contains("oauth_consumer_key=\"dpf43f3p2l4k3l03\""));
		assertTrue(header, header.contains("oauth_token=\"nnpp935s01sl7vtp\""));
		// In the header the signature is percent-encoded: "+" becomes %2B, "/" becomes %2F and "="
		// becomes %3D, giving the raw Base64 value that the other test expects.
		assertTrue(header, header.contains("oauth_signature=\"tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D\""));
	}

	@Test
	public void sdkSignerGivesTheSpecificationSignature() throws Exception {
		HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
		signer.setConsumerSecret("kd24iq12o263ja94");
		signer.setTokenSecret("pfsferu6ol9j7j98");
		HttpParameters params = new HttpParameters();
		params.put("oauth_consumer_key", "dpf43f3p2l4k3l03");
		params.put("oauth_token", "nnpp935s01sl7vtp");
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", "1191242096");
		params.put("oauth_nonce", "kllo9940pd9333jh");
		params.put("oauth_version", "1.0");
		params.put("file", "vacation.jpg");
		params.put("size", "original");

		// The URL has no query here, so file and size reach the signature only through params.
		String signature = signer.sign(new CursusHttpRequestGenericAdapter(new HttpRequestGeneric("http://photos.example.net/photos",
				null, null, HttpRequestGeneric.RequestType.HTTP_GET)), params);

		// The signer returns raw Base64 without percent-encoding.
		assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", signature);
	}
}
