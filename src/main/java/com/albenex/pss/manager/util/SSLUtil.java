package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.manager.webserver.api.dto.SSLEntityAdto;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * SSL helpers: the protocols and cipher suites this JVM supports, the details of an X.509
 * certificate for display, and opening PKCS#12 certificate files with their password.
 */
public class SSLUtil {

    private static final Log LOG = Log.makeLog();

    /** The protocols and cipher suites that the JVM's default SSL context supports. */
    public static class SslInfo {
        public final String[] availableProtocols;
        public final String[] availableCiphers;

        public SslInfo(String[] availableProtocols, String[] availableCiphers) {
            this.availableProtocols = availableProtocols;
            this.availableCiphers = availableCiphers;
        }
    }

    public static SslInfo getSslInfo() {
        try {
            SSLParameters supported = SSLContext.getDefault().getSupportedSSLParameters();
            return new SslInfo(supported.getProtocols(), supported.getCipherSuites());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No default SSL context", e);
        }
    }

    /** The subject, issuer and validity of the certificate; null if there is none or it can't be read. */
    public static SSLDetailAdto getCertificateDetails(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        try {
            SSLDetailAdto adto = new SSLDetailAdto();
            adto.validFrom = cert.getNotBefore();
            adto.validTo = cert.getNotAfter();
            adto.subject = toEntity(cert.getSubjectX500Principal().getName());
            adto.issuer = toEntity(cert.getIssuerX500Principal().getName());
            return adto;
        } catch (InvalidNameException | RuntimeException e) {
            LOG.warn("Can't read certificate details: %s", e.getMessage());
            return null;
        }
    }

    private static SSLEntityAdto toEntity(String dn) throws InvalidNameException {
        SSLEntityAdto e = new SSLEntityAdto();
        for (Rdn rdn : new LdapName(dn).getRdns()) {
            String value = rdn.getValue() == null ? null : rdn.getValue().toString();
            switch (rdn.getType().toUpperCase()) {
                case "CN" -> e.commonName = value;
                case "OU" -> e.orgUnit = value;
                case "O" -> e.org = value;
                case "L" -> e.locality = value;
                case "ST" -> e.state = value;
                case "C" -> e.country = value;
                case "UID", "0.9.2342.19200300.100.1.1" -> e.uid = value;
                case "EMAILADDRESS", "1.2.840.113549.1.9.1" -> e.email = value;
                default -> {
                }
            }
        }
        return e;
    }

    private static KeyStore open(byte[] pkcs12, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(pkcs12), password);
        return ks;
    }

    /**
     * The alias of the first key entry of the store; with allowCertAlias, of the first
     * certificate entry if the store has no key (as in a trust store); null if there is none.
     */
    private static String findAlias(KeyStore ks, boolean allowCertAlias) throws Exception {
        String certAlias = null;
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                return alias;
            }
            if (certAlias == null && ks.isCertificateEntry(alias)) {
                certAlias = alias;
            }
        }
        return allowCertAlias ? certAlias : null;
    }

    /** The details of the certificate of a PKCS#12 file; null if the password doesn't open it. */
    public static SSLDetailAdto loadCertificate(byte[] pkcs12, char[] passphrase) {
        try {
            KeyStore ks = open(pkcs12, passphrase);
            String alias = findAlias(ks, true);
            Certificate cert = alias == null ? null : ks.getCertificate(alias);
            return cert instanceof X509Certificate x509 ? getCertificateDetails(x509) : null;
        } catch (Exception e) {
            LOG.warn("Can't open certificate: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Opens a PKCS#12 file with the password; null if it does not open or holds no key entry
     * (nor, with allowCertAlias, a certificate entry).
     */
    public static VdsCertificate unlockCertificate(byte[] pkcs12, char[] password, boolean allowCertAlias) {
        try {
            KeyStore ks = open(pkcs12, password);
            String alias = findAlias(ks, allowCertAlias);
            if (alias == null) {
                return null;
            }
            byte[] passphrase = new String(password).getBytes(StandardCharsets.ISO_8859_1);
            return new VdsCertificate(pkcs12, passphrase, alias);
        } catch (Exception e) {
            LOG.warn("Can't unlock certificate: %s", e.getMessage());
            return null;
        }
    }
}
