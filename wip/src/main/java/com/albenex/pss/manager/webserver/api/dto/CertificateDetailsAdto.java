package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the certificate details.
 */
public class CertificateDetailsAdto {

    public ListenAddressConfigAdto.CertificateStatus clientCertificateStatus;
    public String clientCertificateDetails;
}
