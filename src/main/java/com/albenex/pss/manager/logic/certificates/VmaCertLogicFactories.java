/*
 * Bundles four certificate factories into one immutable value, so they can be handed around
 * together as a single argument.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProviderFactory;

public record VmaCertLogicFactories(GenerateKeySpecProviderFactory generateKeySpecProviderFactory,
        VmaCaCvmSigningCertificateGeneratorFactory vmCaCvmSigningCertificateGeneratorFactory,
        VmaCaClientCertificateGeneratorFactory vmaCaClientCertificateGeneratorFactory,
        CertificateX500NameDecoderFactory certificateX500NameDecoderFactory) {}
