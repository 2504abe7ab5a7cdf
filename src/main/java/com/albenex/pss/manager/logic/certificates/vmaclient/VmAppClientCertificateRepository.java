/*
 * Declares one lookup that returns the currently active stored certificate.
 */
package com.albenex.pss.manager.logic.certificates.vmaclient;

import com.albenex.pss.manager.model.security.StoredCertificate;

public interface VmAppClientCertificateRepository {
    StoredCertificate getActive();
}
