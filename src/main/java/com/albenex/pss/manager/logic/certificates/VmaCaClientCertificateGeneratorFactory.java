/*
 * Holds no state and builds client certificate generators on demand, so callers go through an
 * instance method instead of the constructor.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.create.VmAppClientCertificateGenerator;
import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.PrivateKey;

import org.bouncycastle.asn1.x500.X500Name;

public class VmaCaClientCertificateGeneratorFactory
{
    public VmAppClientCertificateGenerator get(StoredCertificate issuer,
                                               PrivateKey issuerPrivateKey,
                                               X500Name x500Name,
                                               String publicWebUriOrNull)
    {
        // Each call returns a new generator, and all four arguments reach the constructor as
        // given, including a null URI.
        return new VmAppClientCertificateGenerator(issuer, issuerPrivateKey, x500Name, publicWebUriOrNull);
    }
}
