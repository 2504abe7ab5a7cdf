package com.albenex.pss.manager.logic.certificates.csrgeneration;

import java.util.Map;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * The extensions of a device's key: not a CA, used for digital signatures.
 */
public class DeviceKeyExtensionsGenerator extends KeyExtensionsGenerator {

    @Override
    public Map<String, String> generate() throws KeySpecGenerationException {
        return extensions(new BasicConstraints(false), new KeyUsage(KeyUsage.digitalSignature));
    }
}
