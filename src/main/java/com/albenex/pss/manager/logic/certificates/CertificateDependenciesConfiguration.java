/*
 * Spring configuration that supplies the client certificate repository bean. The repository
 * receives a function that maps a read-only flag to the read-only or the normal Logic context, and
 * it opens contexts through that function.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.vmaclient.VmAppClientCertificateRepository;
import com.albenex.pss.manager.logic.certificates.vmaclient.VmAppClientCertificateRepositoryImpl;
import com.albenex.pss.manager.model.Logic;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Beans required by certificate-related components created elsewhere. */
@Configuration
public class CertificateDependenciesConfiguration {
  private final Logic logic;

  public CertificateDependenciesConfiguration(Logic logic) {
    this.logic = logic;
  }


  @Bean
  public VmAppClientCertificateRepository vmaClientCertificateRepository() {
    return new VmAppClientCertificateRepositoryImpl(ro -> ro ? logic.getReadOnlyContext() : logic.getContext());
  }
}
