package com.albenex.pss.manager.webserver.api.dto;

import java.time.Instant;

/**
 * Web API JSON for the vm ca create.
 */
public class VmCaCreateAdto {

    public VmCertificateDistinguishedNameAdto subject;
    public Instant expiryDate;
}
