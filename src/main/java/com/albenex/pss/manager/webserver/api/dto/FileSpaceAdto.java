package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class FileSpaceAdto {
    public H3T.FileSpaceAdto_statusDetail statusDetail;
    public FileSpaceAdto() {
    }
}
