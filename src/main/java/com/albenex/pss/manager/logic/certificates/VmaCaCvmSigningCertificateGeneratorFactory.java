/*
 * Holds no state and builds CVM signing certificate generators on demand through an instance
 * method instead of a direct constructor call.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.create.VmaCaCvmSigningCertificateGenerator;

import java.security.PrivateKey;
import java.time.Duration;

import org.bouncycastle.asn1.x500.X500Name;

public class VmaCaCvmSigningCertificateGeneratorFactory
{
    public VmaCaCvmSigningCertificateGenerator get(Duration duration,
                                                   PrivateKey issuerPrivateKey,
                                                   X500Name x500Name,
                                                   String publicWebUriOrNull)
    {
        // Unlike the client factory, this one takes no issuer certificate, only its private key,
        // and passes the Duration first.
        return new VmaCaCvmSigningCertificateGenerator(duration, issuerPrivateKey, x500Name, publicWebUriOrNull);
    }
}
