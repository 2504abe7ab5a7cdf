package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the vm ca import remote.
 */
public class VmCaImportRemoteAdto {

    public String certificateUid;
    public String certificatePassphrase;
}
