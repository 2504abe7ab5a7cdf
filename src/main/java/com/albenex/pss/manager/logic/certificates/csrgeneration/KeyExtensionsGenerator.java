package com.albenex.pss.manager.logic.certificates.csrgeneration;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Hex;

/**
 * Base of the generators of the extensions a key spec asks a CSR to carry: extension OID to the
 * lowercase hex of the DER encoded value, the form the CSR verifiers compare.
 */
public abstract class KeyExtensionsGenerator {

    public abstract Map<String, String> generate() throws KeySpecGenerationException;

    protected static Map<String, String> extensions(BasicConstraints basicConstraints, KeyUsage keyUsage) throws KeySpecGenerationException {
        Map<String, String> map = new LinkedHashMap<>();
        put(map, Extension.basicConstraints, basicConstraints);
        put(map, Extension.keyUsage, keyUsage);
        return map;
    }

    private static void put(Map<String, String> map, ASN1ObjectIdentifier oid, ASN1Encodable value) throws KeySpecGenerationException {
        try {
            map.put(oid.getId(), Hex.toHexString(value.toASN1Primitive().getEncoded("DER")));
        } catch (IOException e) {
            throw new KeySpecGenerationException("Cannot encode extension " + oid.getId(), e);
        }
    }
}
