/*
 * Answers whether certificates or connection info can be signed right now, and exposes the two
 * live certificate caches it was given. Certificate signing takes one of two paths: when the
 * install is set to connect to a server and its init settings say the VM CA is driven by the CVM,
 * it needs a connected site and a true result from the injected supplier; otherwise it needs a
 * usable key encryptor and an issuing VM CA chain.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.model.vds.VdsStatusMonitor;

import java.util.function.Supplier;

public class VmcaStatusChecker {

  private final SettingsController settingsController;
  private final InitSettings initSettings;
  private final KeyEncryptor keyEncryptor;
  private final VdsStatusMonitor vdsStatusMonitor;
  private final Supplier<Boolean> cvmSupplyingCertificatesCheck;
  private final LiveCertificateCache vmcaCertificate;
  private final LiveCertificateCache signingCertificate;

  public VmcaStatusChecker(InitSettings initSettings, SettingsController settingsController, KeyEncryptor keyEncryptor,
      VdsStatusMonitor vdsStatusMonitor, Supplier<Boolean> cvmSupplyingCertificatesCheck,
      LiveCertificateCache vmcaCertificate, LiveCertificateCache signingCertificate) {
    this.initSettings = initSettings;
    this.settingsController = settingsController;
    this.keyEncryptor = keyEncryptor;
    this.vdsStatusMonitor = vdsStatusMonitor;
    this.cvmSupplyingCertificatesCheck = cvmSupplyingCertificatesCheck;
    this.vmcaCertificate = vmcaCertificate;
    this.signingCertificate = signingCertificate;
  }

  public boolean isVmcaReady() {
    return vmcaCertificate.getIssuing() != null;
  }

  /**
   * Every call goes through isCvmIssuingCerts, so it also refreshes the VM CA cache's local-key
   * flag before choosing a path.
   */
  public boolean canSignCertificatesRightNow() {
    return isCvmIssuingCerts() ? canSignCertificatesRightNowAsSite() : canSignCertificatesRightNowAsCvm();
  }

  public boolean canSignConnectionInfoRightNow() {
    if (!keyEncryptor.isKeyOk()) {
      return false;
    }
    // Connection info needs only a usable key and at least one signer in the signing cache; the
    // CVM mode plays no part here.
    return !signingCertificate.getSigners().isEmpty();
  }

  public LiveCertificateCache getVmca() {
    return vmcaCertificate;
  }

  public LiveCertificateCache getSigning() {
    return signingCertificate;
  }

  /**
   * Returns null when the VM CA cache has no issuing chain yet, the same case in which isVmcaReady
   * is false.
   */
  public StoredCertificate getVmRootStoredCertificate() {
    StoredCertificateChain vmRoot = vmcaCertificate.getIssuing();
    if (vmRoot == null) {
      return null;
    }
    return vmRoot.getLeafCert();
  }

  public boolean isCvmIssuingCerts() {
    boolean isSite = settingsController.getVdsConnectToServer();
    boolean cvmIssuesCerts = isSite && initSettings.isVmCaDrivenByCvm();
    // Side effect on every check: the cache is told to use a local private key exactly when the
    // CVM is not issuing, so an install not set to connect to a server always passes true.
    vmcaCertificate.updateLocalPrivateKey(!cvmIssuesCerts);
    return cvmIssuesCerts;
  }

  private boolean canSignCertificatesRightNowAsCvm() {
    if (!keyEncryptor.isKeyOk()) {
      return false;
    }
    return isVmcaReady();
  }

  private boolean canSignCertificatesRightNowAsSite() {
    if (!vdsStatusMonitor.isState(VdsStatus.SITE_CONNECTED)) {
      return false;
    }
    return cvmSupplyingCertificatesCheck.get();
  }

}
