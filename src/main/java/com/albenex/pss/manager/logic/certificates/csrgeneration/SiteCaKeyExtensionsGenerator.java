package com.albenex.pss.manager.logic.certificates.csrgeneration;

import java.util.Map;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * The extensions of a site's intermediate CA key: a CA that may issue end certificates only.
 */
public class SiteCaKeyExtensionsGenerator extends KeyExtensionsGenerator {

    @Override
    public Map<String, String> generate() throws KeySpecGenerationException {
        return extensions(new BasicConstraints(0), new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
    }
}
