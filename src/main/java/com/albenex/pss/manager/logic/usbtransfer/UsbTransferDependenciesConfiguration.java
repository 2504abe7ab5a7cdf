/*
 * Spring configuration that wires the transfer-agent components used for USB transfer: config
 * building, CSR templates, certificate issuing, a registration repository and request
 * authentication. The tenant id and access code are read from HTTP request headers through the
 * injected header provider each time the providers are asked. Because the class is a
 * @Configuration, calls from one @Bean method to another go through Spring's proxy and return the
 * shared singleton beans. As a result, the manager and the authenticator work with the same
 * repository and access-code provider.
 */
package com.albenex.pss.manager.logic.usbtransfer;

import com.albenex.pss.manager.logic.certificates.X509Decoder;
import com.albenex.pss.manager.logic.certificates.X509ToPemEncoder;
import com.albenex.pss.manager.logic.certificates.signing.AppCertificateSigner;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettingsBuilderFactory;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.CsrTemplateBuilder;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentCertificateProvider;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigBuilder;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigFormatter;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentCsrTemplateProvider;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentInMemoryRepository;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentMachineInfoProvider;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentMachineInfoProviderImpl;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentManager;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentManagerImpl;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentRegistrationCodeGenerator;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentRepository;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.usbtransfer.TransferAgentAuthenticator;
import com.albenex.pss.spring.ProvidersConfiguration;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UsbTransferDependenciesConfiguration {

    private final Logic logic;
    private final ProvidersConfiguration.HttpRequestHeaderValueProvider httpRequestHeaderValueProvider;
    private final Supplier<String> usernameProvider;

    public UsbTransferDependenciesConfiguration(
        Logic logic,
        ProvidersConfiguration.HttpRequestHeaderValueProvider httpRequestHeaderValueProvider,
        ProvidersConfiguration.UsernameProvider usernameProvider
    ) {
        this.logic = logic;
        this.httpRequestHeaderValueProvider = httpRequestHeaderValueProvider;
        // Stored as a plain Supplier<String>; UsernameProvider is accepted here, so it must be
        // one.
        this.usernameProvider = usernameProvider;
    }

    @Bean
    TransferAgentConfigBuilder transferAgentConfigBuilder() {
        // The CSR template provider and registration code generator are built by direct
        // constructor calls, so they are separate instances from the beans declared below.
        return new TransferAgentConfigBuilder(
            logic.getSettings(),
            new TransferAgentCsrTemplateProvider(logic.getInitSettings(), usernameProvider),
            new TransferAgentRegistrationCodeGenerator()
        );
    }

    @Bean
    Supplier<Map<String, String>> transferAgentCsrTemplateProvider() {
        return new TransferAgentCsrTemplateProvider(logic.getInitSettings(), usernameProvider);
    }

    @Bean
    TransferAgentConfigFormatter transferAgentConfigFormatter() {
        // Through the configuration proxy this call returns the singleton csrTemplateBuilder bean
        // rather than a new one.
        return new TransferAgentConfigFormatter(csrTemplateBuilder());
    }

    @Bean
    TransferAgentRegistrationCodeGenerator transferAgentRegistrationCodeGenerator() {
        return new TransferAgentRegistrationCodeGenerator();
    }

    @Bean
    TransferAgentMachineInfoProvider transferAgentMachineInfoProvider() {
        return new TransferAgentMachineInfoProviderImpl();
    }

    @Bean
    TransferAgentCertificateProvider transferAgentCertificateProvider(AppCertificateSigner appCertificateSigner) {
        return new TransferAgentCertificateProvider(appCertificateSigner, new X509Decoder(), new X509ToPemEncoder());
    }

    @Bean
    TransferAgentManager transferAgentManager(AppCertificateSigner appCertificateSigner) {
        // Each nested call resolves to the matching singleton bean, so the repository passed here
        // is the one the authenticator later checks registration codes against.
        return new TransferAgentManagerImpl(
            transferAgentConfigBuilder(),
            transferAgentMachineInfoProvider(),
            transferAgentRepository(),
            transferAgentCertificateProvider(appCertificateSigner),
            transferAgentAccessCodeProvider()
        );
    }

    @Bean
    TransferAgentRepository transferAgentRepository() {
        return new TransferAgentInMemoryRepository();
    }

    @Bean
    UsbTransferDependenciesConfiguration.TransferAgentTenantIdProvider transferAgentTenantIdProvider() {
        // Returns null when the header is absent; a present value that is not a valid UUID makes
        // UUID.fromString throw IllegalArgumentException.
        return () -> {
            String value = httpRequestHeaderValueProvider.apply("X-WG-Tenant-Id");
            return value != null ? UUID.fromString(value) : null;
        };
    }

    @Bean
    UsbTransferDependenciesConfiguration.TransferAgentAccessCodeProvider transferAgentAccessCodeProvider() {
        // The header value is passed through unchanged, with no parsing or validation here.
        return () -> httpRequestHeaderValueProvider.apply("x-msi-access-code");
    }

    @Bean
    TransferAgentAuthenticator transferAgentAuthenticator() {
        return new TransferAgentAuthenticator(
            logic.getSettings(),
            transferAgentTenantIdProvider(),
            transferAgentAccessCodeProvider(),
            x -> transferAgentRepository().hasRegistrationCode(x)
        );
    }

    @Bean
    CsrTemplateBuilder csrTemplateBuilder() {
        return new CsrTemplateBuilder();
    }

    @Bean
    EcmsAppSettingsBuilderFactory ecmsAppSettingsBuilderFactory() {
        return new EcmsAppSettingsBuilderFactory(logic);
    }

    /**
     * Distinct interface types let Spring inject each provider by type without clashing with other
     * Supplier beans, such as the CSR template provider.
     */
    public interface TransferAgentTenantIdProvider extends Supplier<UUID> {

    }

    public interface TransferAgentAccessCodeProvider extends Supplier<String> {

    }
}
