/*
 * Bundles the four factories used for VM certificate work into one immutable record, so they
 * travel together as a single constructor or method argument.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProviderFactory;

public record VmCertLogicFactories(GenerateKeySpecProviderFactory generateKeySpecProviderFactory,
    VmcaCvmSigningCertificateGeneratorFactory vmCaCvmSigningCertificateGeneratorFactory,
    VmCaClientCertificateGeneratorFactory vmCaClientCertificateGeneratorFactory,
    CertificateX500NameDecoderFactory certificateX500NameDecoderFactory) {

}
