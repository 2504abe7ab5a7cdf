/*
 * Builds a fresh RSA key pair and a one-day certificate signed with its own key. It hands the
 * certificate to the first trust manager from HttpUtil.getOpenTrustManager and expects
 * checkServerTrusted to throw CertificateException.
 */
package com.albenex.pss.util.http;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpUtilTest {

    /** A server's self-signed certificate, which no trusted authority issued, is refused. */
    @Test
    void trustManagerRefusesAnUntrustedServerCertificate() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=server.example.org");
        // Issuer and subject are the same name, and 86,400,000 ms is 24 hours, so the certificate
        // is valid from now for one day and its dates are not what fails it.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        // The cast relies on the first element of the returned array being an X509TrustManager.
        X509TrustManager trustManager = (X509TrustManager) HttpUtil.getOpenTrustManager()[0];
        assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(new X509Certificate[] {certificate}, "RSA"));
    }
}
