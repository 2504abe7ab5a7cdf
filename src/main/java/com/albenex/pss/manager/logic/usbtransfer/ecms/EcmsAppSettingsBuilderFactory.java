/*
 * Assembles an EcmsAppSettingsBuilder from the shared Logic: each create call wires a new
 * certificate repository, a certificate provider built on that repository plus VM certificate
 * logic and the VMCA status checker, and a config generator, together with the init settings.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.model.Logic;

/**
 * Factory that bundles the various dependencies for building EcmsAppSettings.
 */
public class EcmsAppSettingsBuilderFactory {
    private final Logic logic;

    public EcmsAppSettingsBuilderFactory(Logic logic) {
        this.logic = logic;
    }

    public EcmsAppSettingsBuilder create() {
        // The context is passed as the method reference logic::getContext, so logic.getContext()
        // is called on every save rather than once here.
        EcmsCertificateRepositoryImpl ecmsCertificateRepository = new EcmsCertificateRepositoryImpl(logic.auditLogic(), logic::getContext);
        VmcaStatusChecker vmcaStatusChecker = logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class);
        EcmsCertificateProviderImpl vmaCertificateProvider = new EcmsCertificateProviderImpl(logic.certificateLogic().vmCertLogic(), ecmsCertificateRepository, vmcaStatusChecker);
        EcmsConfigGenerator ecmsConfigGenerator = new EcmsConfigGenerator();
        return new EcmsAppSettingsBuilder(logic.getInitSettings(), vmaCertificateProvider, ecmsConfigGenerator);
    }
}
