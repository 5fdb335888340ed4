/*
 * Pins TLS server connections to a small set of RSA public keys taken from certificates bundled as
 * raw resources. checkServerTrusted rejects a null or empty chain and any non-RSA auth type. It
 * then derives a hex string from the leaf certificate's key and compares it, case-insensitively,
 * with strings derived the same way from four bundled certificates, stopping at the first match.
 * Reading a resource, parsing a certificate or casting a key can fail, and any such failure counts
 * as no match. With no match the method throws CertificateException, which makes the handshake
 * fail. parseCertificate and encodedPin turn a PEM text resource into a certificate and into its
 * key string.
 */
package com.welsanix.sky.grabsdk.commonclasses;

import android.content.Context;
import android.util.Base64;

import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.WebserviceHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.X509TrustManager;

public final class CursusTrustManager implements X509TrustManager {

    /**
     * Used only to open the raw resources that hold the pinned certificates.
     */
    private Context _context;

    public CursusTrustManager(Context context) {
        _context = context;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        /* We only want to pin our server certificates. */
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException  {
        boolean trustedKey = false;
        String productionPublicKey = "";
        String stagePublicKey = "";
        String certPublicKey = "";
        if (chain == null) {
            throw new CertificateException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new CertificateException("checkServerTrusted: X509Certificate is empty");
        }

        // The check is a case-insensitive substring test: "ECDHE_RSA" passes, "ECDHE_ECDSA"
        // throws.
        if (!(null != authType && authType.toLowerCase().contains("rsa"))) {
            throw new CertificateException("checkServerTrusted: AuthType is not RSA");
        }

        // Compare the server's public key with the keys of the bundled certificates
        try {
            _context.getResources().openRawResource(R.raw.grabmobilewebtop).available();
            InputStream productionCertInputStream = _context.getResources().openRawResource(R.raw.grabmobilewebtop2016);
            byte[] b = new byte[productionCertInputStream.available()];
            productionCertInputStream.read(b);
            String productionCertString = new String(b);
            X509Certificate productionCert = (X509Certificate) parseCertificate(productionCertString);

            // getEncoded gives the DER bytes of the key, BigInteger(1, ...) reads them as a
            // positive number, and toString(16) prints it as lowercase hex; both sides of every
            // comparison use this same derivation, so equal keys give equal strings.
            productionPublicKey = new BigInteger(1, ((RSAPublicKey)productionCert.getPublicKey()).getEncoded()).toString(16);

            InputStream europeanCertInputStream = _context.getResources().openRawResource(R.raw.grabmobilewebtopeu1);
            byte[] b2 = new byte[europeanCertInputStream.available()];
            europeanCertInputStream.read(b2);
            String europeanCertString = new String(b2);
            X509Certificate europeanCert = (X509Certificate) parseCertificate(europeanCertString);
            String europeanPublicKey = new BigInteger(1, ((RSAPublicKey) europeanCert.getPublicKey()).getEncoded()).toString(16);

            InputStream stageCertInputStream = _context.getResources().openRawResource(R.raw.grabmobilestagev2);
            byte[] b3 = new byte[stageCertInputStream.available()];
            stageCertInputStream.read(b3);
            String stageCertString = new String(b3);
            X509Certificate stageCert = (X509Certificate) parseCertificate(stageCertString);

            stagePublicKey = new BigInteger(1, ((RSAPublicKey)stageCert.getPublicKey()).getEncoded()).toString(16);

            // Only the first chain entry, the server's own certificate, is compared. The pins are
            // on public keys, so a reissued certificate keeping the same key still matches.
            certPublicKey = new BigInteger(1, ((RSAPublicKey)chain[0].getPublicKey()).getEncoded()).toString(16);

            trustedKey = productionPublicKey.equalsIgnoreCase(certPublicKey);

            if (!trustedKey) {
                trustedKey = europeanPublicKey.equalsIgnoreCase(certPublicKey);
            }

            if (!trustedKey) {
                trustedKey = stagePublicKey.equalsIgnoreCase(certPublicKey);
            }
            // The fourth pin goes through encodedPin, which does the same read, parse and derive
            // steps for one resource.
            if (!trustedKey) {
                trustedKey = encodedPin(R.raw.grabmobilemirror).equalsIgnoreCase(certPublicKey);
            }
        } catch (Exception e) {
            // A missing resource, malformed PEM or a non-RSA key (ClassCastException on the cast)
            // all land here and count as untrusted.
            trustedKey = false;
        }

        if (!trustedKey) {
            WebserviceHandler.getBaseURL();
            new StringBuilder("Expected public key (hash): PROD-").append(productionPublicKey).append(" | STAGE-").append(stagePublicKey).append(", got public key: ").append(certPublicKey);
            // Key strings not reached before a failure are still empty in this message.
            throw new CertificateException("checkServerTrusted: watch out. Expected public key (hash): PROD-" + productionPublicKey + " | STAGE-" + stagePublicKey + ", got public key: " + certPublicKey);
        }
    }

    /**
     * Strips the PEM marker lines so only the Base64 body is decoded; the resulting DER bytes are
     * parsed by the standard X.509 CertificateFactory, which throws CertificateException on bad
     * input.
     */
    private X509Certificate parseCertificate(String cert) throws CertificateException {
        cert = cert.replaceAll("-----BEGIN CERTIFICATE-----","");
        cert = cert.replaceAll("-----END CERTIFICATE-----", "");
        byte[] decoded = Base64.decode(cert, Base64.DEFAULT);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decoded));
        return c;
    }

    /**
     * Returns the hex key string for one raw PEM resource, derived exactly as in
     * checkServerTrusted; any read, parse or cast error propagates to the caller.
     */
    private  String encodedPin(int resourceId) throws Exception{
        InputStream is = _context.getResources().openRawResource(resourceId);
        byte[] b = new byte[is.available()];
        is.read(b);
        String certString = new String(b);
        X509Certificate cert = (X509Certificate) parseCertificate(certString);
        String pubKey = new BigInteger(1, ((RSAPublicKey)cert.getPublicKey()).getEncoded()).toString(16);
        is.close();
        return pubKey;
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
