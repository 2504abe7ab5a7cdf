/*
 * Builds the certificate services as Spring beans, all from one shared Logic instance. It creates
 * two live certificate caches (CA and signing), a status checker that reads both, the
 * connection-info service, encoder and decoder helpers, and a set of CSR signers that share the
 * same local, remote and audit handler factories. Because the class is a full @Configuration, a
 * call from one @Bean method to another returns the container's single instance. So every signer
 * shares one status checker, one cache of each kind and one handler factory of each kind. Validity
 * lengths and other settings are read from Logic once, when each bean is created.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoGenerator;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoServiceImpl;
import com.albenex.pss.manager.logic.certificates.signing.AppCertificateSigner;
import com.albenex.pss.manager.logic.certificates.signing.CsrSignerAuditHandlerFactory;
import com.albenex.pss.manager.logic.certificates.signing.CsrSignerDbHandlerFactory;
import com.albenex.pss.manager.logic.certificates.signing.DeviceAtSiteCertificateSigner;
import com.albenex.pss.manager.logic.certificates.signing.DeviceCertificateSigner;
import com.albenex.pss.manager.logic.certificates.signing.DeviceCertificateSigningInfoProvider;
import com.albenex.pss.manager.logic.certificates.signing.DeviceSigningCertificateSigner;
import com.albenex.pss.manager.logic.certificates.signing.LocalCsrSigningHandlerFactory;
import com.albenex.pss.manager.logic.certificates.signing.RemoteCsrSigningHandlerFactory;
import com.albenex.pss.manager.logic.certificates.signing.SigningAtSiteCertificateSigner;
import com.albenex.pss.manager.logic.certificates.signing.SiteFootageSigningCaSigner;
import com.albenex.pss.manager.logic.vds.csr.VdsCsrSignerFactory;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CertificatesConfiguration {

    /**
     * Supplies settings, database contexts and the other logic services that every bean here is
     * wired from.
     */
    private final Logic logic;

    public CertificatesConfiguration(Logic logic) {
        this.logic = logic;
    }

    @Bean
    CertificateX500NameDecoder certificateX500NameDecoder() {
        return new CertificateX500NameDecoder();
    }

    public static final String LIVE_CERTIFICATE_CACHE_BEAN = "liveVmcaCertificateCache";

    @Bean
    LiveCertificateCache liveVmcaCertificateCache() {
        // The cache is made with the VMA certificate logic (EncryptorSublogicSet), so the logic
        // and the beans share one instance.
        return logic.certificateLogic().vmaCertLogic().getLiveCertificate();
    }

    /**
     * Must stay equal to the name of the signing-cache bean method, for the same reason as the CA
     * cache constant.
     */
    public static final String SIGNING_CERTIFICATE_CACHE_BEAN = "liveSigningCertificateCache";

    @Bean
    LiveCertificateCache liveSigningCertificateCache() {
        return logic.certificateLogic().vmaCertLogic().getLiveSigningCertificate();
    }

    @Bean
    VmcaStatusChecker vmcaStatusChecker() {
        // The CVM capability is passed as a lambda, so canCvmIssueCertificates is evaluated
        // whenever the checker asks rather than once at startup. Both caches come from their bean
        // methods, so the checker sees the same instances the signers use.
        return new VmcaStatusChecker(logic.getInitSettings(), logic.getSettings(), 
            logic.getKeyEncryptor(), logic.getVdsClient().getVdsStatusMonitor(), 
            () -> logic.replicationLogic().canCvmIssueCertificates(),
            liveVmcaCertificateCache(), liveSigningCertificateCache());
    }

    @Bean
    ConnectionInfoService connectionInfoService() {
        ConnectionInfoGenerator connectionInfoGenerator = new ConnectionInfoGenerator(logic.certificateLogic(), vmcaStatusChecker());
        // The reload callback lets the service trigger the dock controller's connection-info
        // reload without holding that logic object itself.
        return new ConnectionInfoServiceImpl(connectionInfoGenerator, () -> logic.dockControllerLogic().connectionInfoReload());
    }

    @Bean
    X509PemEncoder x509PemEncoder() {
        return new X509PemEncoder();
    }    

    @Bean
    DeviceCertificateSigningInfoProvider deviceCertificateSigningInfoProvider() {
        return new DeviceCertificateSigningInfoProvider(logic);
    }

    @Bean
    CsrSignerDbHandlerFactory csrSignerDbHandlerFactory() {
        return new CsrSignerDbHandlerFactory(logic);
    }    

    @Bean
    LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory() {
        // Every signer below shares this one factory. It combines the DB handler factory bean, new
        // X509 and private-key decoders, and the certificate logic's encryptor.
        return new LocalCsrSigningHandlerFactory(csrSignerDbHandlerFactory(), new X509Decoder(), new PrivateKeyDecoder(), logic.certificateLogic().getEncryptor());
    }    

    @Bean
    RemoteCsrSigningHandlerFactory remoteCsrSigningHandlerFactory() {
        return new RemoteCsrSigningHandlerFactory(logic);
    }
    
    @Bean
    CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory() {
        return new CsrSignerAuditHandlerFactory(logic.auditLogic());
    }

    @Bean
    DeviceCertificateSigner deviceCertificateSigner() {
        // The device signer receives both the local and the remote signing factories together with
        // the status checker. Its validity length in days is read once here, so a later settings
        // change does not reach this bean.
        return new DeviceCertificateSigner(deviceCertificateSigningInfoProvider(), vmcaStatusChecker(), localCsrSigningHandlerFactory(), 
            remoteCsrSigningHandlerFactory(), csrSignerAuditHandlerFactory(), logic.getInitSettings().getDeviceClientCertificateLengthDays());
    }    

    @Bean
    DeviceAtSiteCertificateSigner deviceAtSiteCertificateSigner() {
        // The at-site signer is given the VMCA cache directly instead of the status checker, and
        // it receives no remote factory.
        return new DeviceAtSiteCertificateSigner(liveVmcaCertificateCache(), localCsrSigningHandlerFactory(), 
            csrSignerAuditHandlerFactory(), logic.getInitSettings().getDeviceClientCertificateLengthDays());
    }

    @Bean
    SigningAtSiteCertificateSigner signingAtSiteCertificateSigner() {
        return new SigningAtSiteCertificateSigner(vmcaStatusChecker(), localCsrSigningHandlerFactory(), csrSignerAuditHandlerFactory(),
            logic.getInitSettings().getVmSigningCertificateLengthDays());
    }    

    @Bean
    DeviceSigningCertificateSigner deviceSigningCertificateSigner() {
        // Both footage signers take the footage-signing certificate logic instead of the status
        // checker, each with its own validity-length setting.
        return new DeviceSigningCertificateSigner(logic.certificateLogic().footageSigningCertLogic(), deviceCertificateSigningInfoProvider(), 
            localCsrSigningHandlerFactory(), csrSignerAuditHandlerFactory(), logic.getInitSettings().getDeviceFootageSigningCertificateLengthDays());
    }   

    @Bean
    SiteFootageSigningCaSigner siteFootageSigningCaSigner() {
        return new SiteFootageSigningCaSigner(logic.certificateLogic().footageSigningCertLogic(), localCsrSigningHandlerFactory(), csrSignerAuditHandlerFactory(), 
            logic.getInitSettings().getSiteFootageSigningCaCertificateLengthDays());
    }

    @Bean
    AppCertificateSigner appCertificateSigner() {
        return new AppCertificateSigner(vmcaStatusChecker(), localCsrSigningHandlerFactory(), remoteCsrSigningHandlerFactory(), csrSignerAuditHandlerFactory(),
            logic.getInitSettings().getVMATransferAgentClientCertificateLengthDays());
    }    

    @Bean
    VdsCsrSignerFactory vdsCsrSignerFactory() {
        // Built from the three at-site signer beans, so it shares their single instances.
        return new VdsCsrSignerFactory(deviceAtSiteCertificateSigner(), signingAtSiteCertificateSigner(), siteFootageSigningCaSigner());
    }
}
