/*
 * Checks a signing request's subject against a map from BCStyle attribute names to required
 * values. A first pass resolves each name to its identifier, compares the subject's value for it
 * and records the identifier. A second pass then requires every attribute in the subject to be one
 * of those recorded. A null or empty map therefore accepts only a subject with no attributes.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Checks that a CSR's subject has exactly the attributes of a key spec (by BCStyle attribute name)
 * with exactly the given values, and nothing else.
 */
public class X500NameVerifier {

    private final Map<String, String> x500NameMap;

    public X500NameVerifier(Map<String, String> x500NameMap) {
        this.x500NameMap = x500NameMap;
    }

    public void verify(PKCS10CertificationRequest csr) throws CertificateLogic.CertificateSigningException {
        X500Name name = csr.getSubject();
        // Identifiers the map allows, filled by the first pass and read by the second.
        Set<ASN1ObjectIdentifier> expected = new HashSet<>();
        if (x500NameMap != null) {
            for (Map.Entry<String, String> entry : x500NameMap.entrySet()) {
                ASN1ObjectIdentifier oid;
                try {
                    oid = BCStyle.INSTANCE.attrNameToOID(entry.getKey());
                } catch (IllegalArgumentException e) {
                    // attrNameToOID throws IllegalArgumentException for a name BCStyle does not
                    // know, so an unknown name in the spec rejects every request.
                    throw new CertificateLogic.CertificateSigningException("Unexpected identifier in subject name: " + entry.getKey(), e);
                }
                String value = CertificateUtil.getX500NameString(name, oid);
                if (!StringUtil.areEqual(entry.getValue(), value)) {
                    throw new CertificateLogic.CertificateSigningException("Value for " + entry.getKey()
                            + " in certificate request subject name is invalid. Expected " + entry.getValue() + " but got " + value);
                }
                expected.add(oid);
            }
        }
        // Each attribute of a multi-valued RDN is checked on its own. For example, a subject with
        // CN and OU fails when the map lists only CN, even if the CN value matched.
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                ASN1ObjectIdentifier type = atv.getType();
                if (!expected.contains(type)) {
                    throw new CertificateLogic.CertificateSigningException(
                            "Certificate signing request contains unexpected RDN of type " + type.getId() + " [ " + name + " ]");
                }
            }
        }
    }
}
