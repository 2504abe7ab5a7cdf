/*
 * Rejects a certificate signing request unless every extension named in the map is present with
 * exactly the configured value. verify reads the request's extensions, turns each map key into an
 * object identifier, re-encodes the found value as DER and compares its lowercase hex with the map
 * value. The first missing or differing extension stops the check, and read or encoding errors
 * come out as a signing exception.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.ObjectUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Checks that a CSR asks for each extension of a key spec (by OID) with exactly the given value
 * (lowercase hex of its DER encoding). A null spec checks nothing.
 */
public class KeyExtensionVerifier {

    private final Map<String, String> extensionsMap;

    public KeyExtensionVerifier(Map<String, String> extensionsMap) {
        this.extensionsMap = extensionsMap;
    }

    public void verify(PKCS10CertificationRequest csr) throws CertificateLogic.CertificateSigningException {
        // A null map means no requirements. An empty map still needs the request to carry some
        // extensions, because the null check below runs before the loop.
        if (extensionsMap == null) {
            return;
        }
        try {
            Extensions extensions = CertificateUtil.getExtensionsFromCsr(csr);
            if (extensions == null) {
                throw new CertificateLogic.CertificateSigningException("No extensions found in CSR");
            }
            for (Map.Entry<String, String> entry : extensionsMap.entrySet()) {
                // The constructor throws IllegalArgumentException for a malformed dotted
                // identifier, and that exception passes the catch below unchanged.
                ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(entry.getKey());
                Extension extension = extensions.getExtension(oid);
                if (extension == null) {
                    throw new CertificateLogic.CertificateSigningException("Extension missing from certificate: " + entry.getKey());
                }
                // Parsing and re-encoding as DER gives one fixed form, so the map value must be
                // the hex of the extension's inner value only, without its identifier or critical
                // flag.
                String actual = Hex.toHexString(extension.getParsedValue().toASN1Primitive().getEncoded("DER"));
                if (!ObjectUtil.areEqual(actual, entry.getValue())) {
                    throw new CertificateLogic.CertificateSigningException("Invalid extension " + oid.getId()
                            + ": expected " + entry.getValue() + " and got " + actual);
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            // Wraps read and encoding failures so callers see only the signing exception, with the
            // cause kept.
            throw new CertificateLogic.CertificateSigningException("Failed to read extensions from CSR", e);
        }
    }
}
