package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class GridCoreAdto {
    public H3T.GridCoreAdto_name name;
    public H3T.GridCoreAdto_primary primary;
    public H3T.GridCoreAdto_wsAddress wsAddress;
    public H3T.GridCoreAdto_webAddress webAddress;
    public GridCoreAdto() {
    }
    public GridCoreAdto(com.albenex.pss.manager.model.GridCore p0, boolean p1, boolean p2) {
    }
}
