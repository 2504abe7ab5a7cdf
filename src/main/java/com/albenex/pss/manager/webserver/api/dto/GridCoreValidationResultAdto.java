package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class GridCoreValidationResultAdto {
    public H3T.GridCoreValidationResultAdto_valid valid;
    public GridCoreValidationResultAdto() {
    }
}
