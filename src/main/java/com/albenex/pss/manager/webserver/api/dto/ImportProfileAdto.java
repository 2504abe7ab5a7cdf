package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class ImportProfileAdto {
    public H3T.ImportProfileAdto_profile profile;
    public H3T.ImportProfileAdto_name name;
    public H3T.ImportProfileAdto_description description;
    public H3T.ImportProfileAdto_automatic automatic;
    public H3T.ImportProfileAdto_commitFilePathTemplate commitFilePathTemplate;
    public H3T.ImportProfileAdto_confirmFilePathTemplate confirmFilePathTemplate;
    public H3T.ImportProfileAdto_confirmFileTemplate confirmFileTemplate;
    public H3T.ImportProfileAdto_id id;
    public H3T.ImportProfileAdto_authKey authKey;
    public H3T.ImportProfileAdto_secret secret;
    public ImportProfileAdto() {
    }
}
