/*
 * Static crypto helpers for the vault connection. Key pair and CSR generation serve registration.
 * The key store, the TLS client factory and JWS signing read the stored TLS and signing material
 * back through CCVaultHelper getters and turn it into Java and Jetty objects.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.device.conf.Cert;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.CertUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;

public class CCVaultUtil {

    /**
     * Builds a client-side Jetty SSL context whose key store holds the vault TLS key and chain, so
     * the client can present that certificate.
     */
    public static SslContextFactory createSslContextFactory(CCVaultHelper vault) throws Exception {
        SslContextFactory sslContextFactory = new SslContextFactory.Client();

        final KeyStore sks = getKeyStoreWithCertAndKey(vault);

        sslContextFactory.setKeyStore(sks);

        return sslContextFactory;
    }

    /**
     * @return A key store initialised with the 'vault' certificate and private key
     */
    static KeyStore getKeyStoreWithCertAndKey(CCVaultHelper vault) throws Exception {

        final KeyStore sks;
        // load(null, null) initialises an empty store, which must happen before any entry can be
        // set.
        sks = KeyStore.getInstance("PKCS12", "BC");
        sks.load(null, null);

        // The single entry under alias "vault" pairs the TLS private key with its certificate
        // chain. Its password is made from the device secret's bytes read as ISO-8859-1
        // characters.
        sks.setKeyEntry("vault", CertUtil.loadPrivateKey(vault.getTlsKey()), ArrayUtil.tocharArray(vault.getDeviceSecret().getBytes(), "ISO-8859-1"), loadCertificateChain(vault));

        return sks;
    }


    static Certificate[] loadCertificateChain(CCVaultHelper vault) throws IOException, CertificateException {
        return CertUtil.loadCertificateChain(vault.getTlsCert());
    }

    public static X509Certificate loadCert(CCVaultHelper vault) throws Exception {
        return CertUtil.loadCert(vault.getSigningCert());
    }

    public static JsonWebSignature createJws(CCVaultHelper vault, String payload) throws Exception {
        // Signing
        JsonWebSignature jsonWebSignature = new JsonWebSignature();
        jsonWebSignature.setPayload(payload);
        // The x5c header carries only the signing certificate, and RS256 with the stored signing
        // key makes the signature; the returned object is already signed.
        jsonWebSignature.setCertificateChainHeaderValue(new X509Certificate[]{loadCert(vault)});
        jsonWebSignature.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        final PrivateKey privateKey = CertUtil.loadPrivateKey(vault.getSigningKey());
        jsonWebSignature.setKey(privateKey);
        jsonWebSignature.sign();
        return jsonWebSignature;
    }

    public static KeyPair generateRSAKeyPair() throws NoSuchAlgorithmException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call yields a fresh 2048-bit RSA pair; the registrator calls it once for TLS and
        // once for signing.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String generateCSR(Cert certConfig, String commonName, KeyPair keyPair) throws IOException, OperatorCreationException {

        X500NameBuilder x500NameBld = new X500NameBuilder();
        // The subject is built in the order C, ST, L, O, OU, CN. The first five come from the
        // Cert's name attributes and only the CN from the caller, which the registrator sets to
        // the device id.
        x500NameBld.addRDN(BCStyle.C, certConfig.nameattrs.country);
        x500NameBld.addRDN(BCStyle.ST, certConfig.nameattrs.st);
        x500NameBld.addRDN(BCStyle.L, certConfig.nameattrs.l);
        x500NameBld.addRDN(BCStyle.O, certConfig.nameattrs.o);
        x500NameBld.addRDN(BCStyle.OU, certConfig.nameattrs.ou);
        x500NameBld.addRDN(BCStyle.CN, commonName);

        X500Name subjectX500Name = x500NameBld.build();

        PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
            subjectX500Name, keyPair.getPublic());

        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256WITHRSA");
        // The request is signed with SHA256withRSA by the private half of the same key pair whose
        // public key it carries.
        PKCS10CertificationRequest p10 = p10Builder.build(csBuilder.build(keyPair.getPrivate()));

        // PEM-encodes the DER request under the CERTIFICATE REQUEST label; closing the writer
        // flushes it before the string is read.
        PemObject pemObject = new PemObject("CERTIFICATE REQUEST", p10.getEncoded());

        StringWriter str = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(str);
        pemWriter.writeObject(pemObject);
        pemWriter.close();
        str.close();

        return str.toString();
    }
}
