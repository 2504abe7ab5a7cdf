package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for one certificate: whether it is new or unchanged, and its details.
 */
public class CertificateDetailsAdto {

    public ListenAddressConfigAdto.CertificateStatus clientCertificateStatus;
    public SSLDetailAdto clientCertificateDetails;
}
