package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;

/**
 * Makes the key spec a device or site is asked to create a key and CSR for: EC P-256, with the
 * subject and extensions of its generators.
 */
public class GenerateKeySpecProvider {

    private final X500NameGenerator x500NameGenerator;

    private final KeyExtensionsGenerator keyExtensionsGenerator;

    public GenerateKeySpecProvider(X500NameGenerator x500NameGenerator, KeyExtensionsGenerator keyExtensionsGenerator) {
        this.x500NameGenerator = x500NameGenerator;
        this.keyExtensionsGenerator = keyExtensionsGenerator;
    }

    public GenerateKeySpecAdto generate() throws KeySpecGenerationException {
        GenerateKeySpecAdto spec = new GenerateKeySpecAdto();
        spec.algorithm = GenerateKeySpecAdto.KeyAlgorithm.EC_prime256v1;
        spec.x500NameMap = x500NameGenerator.generate();
        spec.extensionsMap = keyExtensionsGenerator.generate();
        return spec;
    }
}
