package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the vds site csr.
 */
public class VdsSiteCsrAdto {

    public String csr;
    public VdsSiteCsrPurpose purpose;
}
