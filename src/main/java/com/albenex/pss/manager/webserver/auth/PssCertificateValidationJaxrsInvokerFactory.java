/*
 * Builds the JAX-RS invoker that validates client certificates, wiring a certificate provider to a
 * validator whose trust roots come from ClientTrustRootProvider.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateProviderImpl;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidatorImpl;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientTrustRootProvider;

import org.apache.cxf.jaxrs.JAXRSInvoker;

public class PssCertificateValidationJaxrsInvokerFactory {
    public JAXRSInvoker create(Logic logic) {
        // The status checker is resolved from the logic's dependency resolver and handed to the
        // trust root provider, which reads signers from it.
        VmcaStatusChecker vmcaStatusChecker = logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class);
        return new PssCertificateValidationJaxrsInvoker(new ClientCertificateProviderImpl(),
                new ClientCertificateValidatorImpl(new ClientTrustRootProvider(logic, vmcaStatusChecker)));
    }
}
