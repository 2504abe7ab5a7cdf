/*
 * Converts between encoded forms and Java or Bouncy Castle objects, and issues certificates. Every
 * certificate it builds goes through the private sign step, which picks a SHA-256 signature
 * algorithm from the signing key's algorithm and decodes the result again into a JDK
 * X509Certificate. Serial numbers for all issued certificates come from one counter shared by
 * every thread of the process. CSR creation and CSR signing connect through the PKCS#9 extension
 * request attribute: createCsr writes the requested extensions there, and signCsr reads them back
 * and copies them into the issued certificate. The name helpers map between X500Name and the API
 * subject DTO through CN, O and OU only.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Certificate helpers on Bouncy Castle and the JDK: decoding and PEM encoding of certificates,
 * keys and CSRs, key pair and certificate creation, CSR creation and signing, and conversions of
 * X.500 names. Keys are EC P-256 keys. In a key spec, X.500 names are given by BCStyle attribute
 * name, and extensions by OID with the lowercase hex of the DER value.
 */
public final class CertificateUtil {

    /**
     * Holds the last serial handed out; it starts at zero, so the first serial equals the start
     * time in epoch milliseconds.
     */
    private static final AtomicLong LAST_SERIAL = new AtomicLong();

    private CertificateUtil() {
    }

    /**
     * Thrown when a PKCS#12 file cannot be read; isValidP12 tells a real PKCS#12 file with a wrong
     * password from data that is not PKCS#12 at all.
     */
    public static class DecodeP12Exception extends GeneralSecurityException {

        private static final long serialVersionUID = 1L;

        /**
         * True when the data was recognised as PKCS#12, which covers a wrong password and a
         * failure after loading; false when the data is not PKCS#12 or the PKCS12 store type is
         * unavailable.
         */
        private final boolean validP12;

        public DecodeP12Exception(String message, Throwable cause, boolean validP12) {
            super(message, cause);
            this.validP12 = validP12;
        }

        public boolean isValidP12() {
            return validP12;
        }
    }

    /** Decodes one certificate, DER or PEM. */
    public static X509Certificate decodeCert(byte[] certificate) throws GeneralSecurityException {
        // A new factory is made on each call; a parse failure surfaces as CertificateException,
        // which is a GeneralSecurityException.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate));
    }

    /** Decodes all certificates in the data (DER, PEM or PKCS#7), in order. */
    public static List<X509Certificate> decodeCerts(byte[] certificates) throws GeneralSecurityException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<X509Certificate> result = new ArrayList<>();
        for (Certificate c : cf.generateCertificates(new ByteArrayInputStream(certificates))) {
            result.add((X509Certificate) c);
        }
        return result;
    }

    /**
     * Reads a PKCS#12 file: the first key entry's chain and private key, or, without a key entry,
     * the certificates it holds.
     */
    public static CertificateChainWithKey decodeP12(byte[] p12, char[] password) throws DecodeP12Exception {
        KeyStore store;
        try {
            // Nothing has been read at this point, so validP12 is false.
            store = KeyStore.getInstance("PKCS12");
        } catch (GeneralSecurityException e) {
            throw new DecodeP12Exception("PKCS#12 is not supported", e, false);
        }
        try {
            // Loading checks the password; an IOException caused by UnrecoverableKeyException is
            // read as a wrong password on a real PKCS#12 file, and any other IOException as data
            // that is not PKCS#12.
            store.load(new ByteArrayInputStream(p12), password);
        } catch (IOException e) {
            boolean wrongPassword = e.getCause() instanceof UnrecoverableKeyException;
            throw new DecodeP12Exception(wrongPassword ? "Wrong PKCS#12 password" : "Not a PKCS#12 file", e, wrongPassword);
        } catch (GeneralSecurityException e) {
            throw new DecodeP12Exception("Cannot read PKCS#12 file", e, true);
        }
        try {
            List<X509Certificate> certs = new ArrayList<>();
            // Only the first key entry in the store's alias order is used; its key is read with
            // the store password, and its chain is returned leaf first, or as an empty list when
            // the entry has no chain.
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    PrivateKey key = (PrivateKey) store.getKey(alias, password);
                    Certificate[] chain = store.getCertificateChain(alias);
                    if (chain != null) {
                        for (Certificate c : chain) {
                            certs.add((X509Certificate) c);
                        }
                    }
                    return new CertificateChainWithKey(certs, key);
                }
            }
            // This loop is reached only when there is no key entry; it collects every X.509
            // certificate entry and returns them with a null key.
            for (String alias : Collections.list(store.aliases())) {
                Certificate c = store.getCertificate(alias);
                if (c instanceof X509Certificate x) {
                    certs.add(x);
                }
            }
            return new CertificateChainWithKey(certs, null);
        } catch (GeneralSecurityException e) {
            // Failures after a successful load, such as an entry key that cannot be recovered,
            // still count as a real PKCS#12 file.
            throw new DecodeP12Exception("Cannot read PKCS#12 key", e, true);
        }
    }

    /** Decodes a PKCS#8 private key of the given algorithm. */
    public static PrivateKey decodePrivateKey(byte[] pkcs8, String algorithm) throws GeneralSecurityException {
        // The algorithm must match the key, for example "EC" for keys from createKeyPair; a
        // mismatch throws InvalidKeySpecException.
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /** Decodes a PEM certificate signing request. */
    public static PKCS10CertificationRequest decodeCsr(String pem) throws IOException {
        // Only the first PEM block is read, and its label is not checked; the
        // PKCS10CertificationRequest constructor decides whether the content is a request.
        try (PemReader reader = new PemReader(new StringReader(pem))) {
            PemObject obj = reader.readPemObject();
            if (obj == null) {
                throw new IOException("No PEM data in CSR");
            }
            return new PKCS10CertificationRequest(obj.getContent());
        }
    }

    /** PEM text of DER bytes (a certificate, or a CSR's encoding). */
    public static String certToPem(byte[] der) {
        return toPem(new PemObject("CERTIFICATE", der));
    }

    public static String certToPem(X509Certificate certificate) {
        try {
            // An encoding failure becomes an unchecked IllegalArgumentException, so callers handle
            // no checked exception.
            return certToPem(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Cannot encode certificate", e);
        }
    }

    /** PEM (PKCS#8) text of a private key. */
    public static String keyToPem(PrivateKey key) {
        return toPem(new PemObject("PRIVATE KEY", key.getEncoded()));
    }

    /** PEM (PKCS#8) text of the encoded bytes of a private key. */
    public static String keyToPem(byte[] pkcs8) {
        return toPem(new PemObject("PRIVATE KEY", pkcs8));
    }

    private static String toPem(PemObject obj) {
        // The text is read from the StringWriter only after try-with-resources has closed the PEM
        // writer, which flushes its buffered output; reading inside the block could give
        // incomplete text.
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(sw)) {
            writer.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sw.toString();
    }

    /** The SHA-1 hash of the DER encoding, as lowercase hex. */
    public static String createThumbprint(byte[] der) {
        try {
            // Every Java platform must provide SHA-1, so this checked exception cannot occur in
            // practice and is raised as an Error. The 20-byte digest gives 40 hex characters.
            return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(der));
        } catch (GeneralSecurityException e) {
            throw new Error(e);
        }
    }

    /** A new EC key pair on the P-256 curve. */
    public static KeyPair createKeyPair() throws GeneralSecurityException {
        // secp256r1 is P-256; the private key's algorithm is "EC", which
        // getSignatureAlgorithmForKey maps to SHA256withECDSA.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    public static String getSignatureAlgorithmForKey(String keyAlgorithm) {
        // Any algorithm other than RSA or DSA, "EC" included, falls through to ECDSA, so EC keys
        // need no case of their own.
        return switch (keyAlgorithm) {
            case "RSA" -> "SHA256withRSA";
            case "DSA" -> "SHA256withDSA";
            default -> "SHA256withECDSA";
        };
    }

    /**
     * A serial number based on the start time, never repeated by this process.
     */
    public static long getNextSerial(Instant start) {
        // The serial is the larger of the start time in milliseconds and the previous serial plus
        // one. The counter is updated atomically, so concurrent callers get distinct, increasing
        // values. Example: with last at 0 and start at 1000 the result is 1000; a second call with
        // start 1000 gives 1001; a later call with start 900 gives 1002.
        long wanted = start.toEpochMilli();
        return LAST_SERIAL.updateAndGet(last -> Math.max(last + 1, wanted));
    }

    /**
     * A CSR for the key pair with the subject and extensions of a key spec.
     */
    public static PKCS10CertificationRequest createCsr(Map<String, String> x500NameMap, Map<String, String> extensionsMap, KeyPair keyPair)
            throws OperatorCreationException, IOException {
        // Attribute names such as CN or O are resolved through BCStyle, and an unknown name makes
        // attrNameToOID throw IllegalArgumentException. Entries are added in the map's iteration
        // order, which sets the RDN order of the subject.
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        if (x500NameMap != null) {
            for (Map.Entry<String, String> e : x500NameMap.entrySet()) {
                nameBuilder.addRDN(BCStyle.INSTANCE.attrNameToOID(e.getKey()), e.getValue());
            }
        }
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(nameBuilder.build(), keyPair.getPublic());
        if (extensionsMap != null && !extensionsMap.isEmpty()) {
            ExtensionsGenerator generator = new ExtensionsGenerator();
            for (Map.Entry<String, String> e : extensionsMap.entrySet()) {
                // Each key is an OID in dotted form, and each value is the hex of the extension's
                // DER value, decoded and parsed back to ASN.1.
                ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(e.getKey());
                // Only basic constraints and key usage are marked critical; every other requested
                // extension is non-critical.
                boolean critical = Extension.basicConstraints.equals(oid) || Extension.keyUsage.equals(oid);
                generator.addExtension(oid, critical, ASN1Primitive.fromByteArray(Hex.decode(e.getValue())));
            }
            // The extensions go into the PKCS#9 extension request attribute, which
            // getExtensionsFromCsr reads back when the CSR is signed.
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, generator.generate());
        }
        // The CSR is signed with the requester's own private key, with the algorithm chosen from
        // that key's type.
        ContentSigner signer = new JcaContentSignerBuilder(getSignatureAlgorithmForKey(keyPair.getPrivate().getAlgorithm())).build(keyPair.getPrivate());
        return builder.build(signer);
    }

    /**
     * The extensions a CSR asks for, or null if it asks for none.
     */
    public static Extensions getExtensionsFromCsr(PKCS10CertificationRequest csr) throws GeneralSecurityException {
        try {
            // Only the first extension request attribute that has a value is used.
            // Extensions.getInstance throws IllegalArgumentException on a malformed value, which
            // is rethrown as GeneralSecurityException.
            for (org.bouncycastle.asn1.pkcs.Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                ASN1Encodable[] values = attribute.getAttributeValues();
                if (values.length > 0) {
                    return Extensions.getInstance(values[0]);
                }
            }
            return null;
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Invalid extension request in CSR", e);
        }
    }

    /**
     * Issues a certificate for the CSR's subject and key, with the extensions it asks for, signed
     * by the issuer.
     */
    public static X509Certificate signCsr(PKCS10CertificationRequest csr, X509Certificate issuer, PrivateKey issuerKey, Instant start, Instant end)
            throws GeneralSecurityException, IOException, OperatorCreationException {
        // The issuer name comes from the issuer certificate's subject; the subject and public key
        // are taken unchanged from the CSR, and the serial comes from the shared counter.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(getNextSerial(start)),
                Date.from(start), Date.from(end), csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey());
        Extensions extensions = getExtensionsFromCsr(csr);
        if (extensions != null) {
            // Every requested extension is copied with its requested criticality, and none is
            // added or dropped, so the CSR alone sets the constraints and usages of the issued
            // certificate.
            for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                Extension extension = extensions.getExtension(oid);
                builder.addExtension(oid, extension.isCritical(), extension.getParsedValue());
            }
        }
        return sign(builder, issuerKey);
    }

    /** A self-signed CA certificate for the key pair, allowing the given extended key usage. */
    public static X509Certificate createSelfSignedCaCertificate(X500Name name, KeyPurposeId purpose, KeyPair keyPair, Instant start, Instant end)
            throws GeneralSecurityException {
        try {
            // Subject and issuer are the same name, and the certificate is signed with its own
            // private key, which makes it self-signed.
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(getNextSerial(start)),
                    Date.from(start), Date.from(end), name, keyPair.getPublic());
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            // A CA with no path length limit, so it may sign other CA certificates, such as those
            // from createSigningCertificate.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
            // The extended key usage is non-critical and holds only the given purpose.
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
            builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keyPair.getPublic()));
            return sign(builder, keyPair.getPrivate());
        } catch (IOException | OperatorCreationException e) {
            throw new GeneralSecurityException("Failed to create certificate", e);
        }
    }

    /** An intermediate CA certificate (it may sign end certificates only), signed by the issuer. */
    public static X509Certificate createSigningCertificate(X500Name subject, PublicKey publicKey, X500Name issuer, PrivateKey issuerKey,
            Instant start, Instant end) throws GeneralSecurityException {
        try {
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(getNextSerial(start)),
                    Date.from(start), Date.from(end), subject, publicKey);
            // Path length 0 lets this CA issue end certificates but no further CA certificates.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
            builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey));
            return sign(builder, issuerKey);
        } catch (IOException | OperatorCreationException e) {
            throw new GeneralSecurityException("Failed to create certificate", e);
        }
    }

    /** A TLS client certificate, signed by the issuer. */
    public static X509Certificate createClientCertificate(X500Name subject, PublicKey publicKey, X500Name issuer, PrivateKey issuerKey,
            Instant start, Instant end) throws GeneralSecurityException {
        try {
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(getNextSerial(start)),
                    Date.from(start), Date.from(end), subject, publicKey);
            // Not a CA; the key usage allows signatures, key encipherment and key agreement, and
            // the extended key usage allows only TLS client authentication.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
            return sign(builder, issuerKey);
        } catch (IOException | OperatorCreationException e) {
            throw new GeneralSecurityException("Failed to create certificate", e);
        }
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey signingKey)
            throws GeneralSecurityException, OperatorCreationException, IOException {
        // The signature algorithm follows the signing key's algorithm, not the algorithm of the
        // subject's key.
        ContentSigner signer = new JcaContentSignerBuilder(getSignatureAlgorithmForKey(signingKey.getAlgorithm())).build(signingKey);
        X509CertificateHolder holder = builder.build(signer);
        // The Bouncy Castle holder is encoded and decoded again by the JDK factory, so callers get
        // a standard X509Certificate.
        return decodeCert(holder.getEncoded());
    }

    public static X500Name convertX500PrincipalToX500Name(X500Principal principal) {
        // The conversion goes through the DER encoding, so the principal's attribute order and
        // value encodings are kept.
        return X500Name.getInstance(principal.getEncoded());
    }

    /** The values of the attribute in the name, joined with commas; null if it has none. */
    public static String getX500NameString(X500Name name, ASN1ObjectIdentifier attribute) {
        // Each matching RDN contributes only its first value; for example, a name with OU=a and
        // OU=b gives "a,b", and a name with no OU gives null.
        RDN[] rdns = name.getRDNs(attribute);
        if (rdns == null || rdns.length == 0) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (RDN rdn : rdns) {
            values.add(IETFUtils.valueToString(rdn.getFirst().getValue()));
        }
        return String.join(",", values);
    }

    /** The first value of the attribute in the name, or null. */
    public static String getFirstRDNValue(X500Name name, ASN1ObjectIdentifier attribute) {
        RDN[] rdns = name.getRDNs(attribute);
        // Same lookup, but only the first match is returned; for OU=a and OU=b it gives "a".
        return rdns == null || rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    public static VmCertificateDistinguishedNameAdto convertX500NameToSubjectAdto(X500Name name) {
        // Only CN, O and OU are copied, each by its first value; other attributes are dropped, and
        // absent ones stay null.
        VmCertificateDistinguishedNameAdto adto = new VmCertificateDistinguishedNameAdto();
        adto.commonName = getFirstRDNValue(name, BCStyle.CN);
        adto.org = getFirstRDNValue(name, BCStyle.O);
        adto.orgUnit = getFirstRDNValue(name, BCStyle.OU);
        return adto;
    }

    public static X500Name convertSubjectAdtoToX500Name(VmCertificateDistinguishedNameAdto adto) {
        // Empty fields are skipped, and the RDNs are added in CN, O, OU order, so converting back
        // with convertX500NameToSubjectAdto gives the same three values.
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        if (!StringUtil.isEmpty(adto.commonName)) {
            builder.addRDN(BCStyle.CN, adto.commonName);
        }
        if (!StringUtil.isEmpty(adto.org)) {
            builder.addRDN(BCStyle.O, adto.org);
        }
        if (!StringUtil.isEmpty(adto.orgUnit)) {
            builder.addRDN(BCStyle.OU, adto.orgUnit);
        }
        return builder.build();
    }
}
